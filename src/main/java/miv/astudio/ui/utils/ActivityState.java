package miv.astudio.ui.utils;

//Сохранение состояния формы для возвращения
public class ActivityState {

    private boolean enableEditorFlag = false;        //для возврата после прыжка

    /**
     * This is false until setEnableEditor is called. The field has no locking.
     */
    public boolean isEnableEditor() {
        return enableEditorFlag;
    }

    public void setEnableEditor(boolean flag) {
        this.enableEditorFlag = flag;
    }
}
