/*
 * Describes one source type: its type string, name and settings resource ids, implementation class
 * and settings dialog class, plus an optional global config class. The setters return this so they
 * can be chained after the constructor. The support flags are computed once, at the moment they
 * are set, from the callback's result.
 */
package miv.astudio.modules.sources;

import miv.astudio.base.A;
import miv.astudio.common.calls.CallObj;
import miv.astudio.common.calls.CallRetBool;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class SourceParams {

    private final String type;
    private final int nameId;
    private final int settingsId;
    private final Class<? extends DialogFragmentEx> uiSettingsDialogClass;
    private final Class<?> implClass;
    private Class<?> cfgGlobalClass;
    /**
     * A source counts as supported and without audio until the setters say otherwise.
     */
    private boolean supportedFlag = true;
    private boolean audioSupportedFlag = false;

    public SourceParams(String type, int nameId, int settingsId, Class<?> implClass, Class<? extends DialogFragmentEx> uiSettingsDialogClass){
        this.type = type;
        this.nameId = nameId;
        this.settingsId = settingsId;
        this.implClass = implClass;
        this.uiSettingsDialogClass = uiSettingsDialogClass;
    }

    public SourceParams setCfgGlobalClass(Class<?> cfgGlobalClass){
        this.cfgGlobalClass = cfgGlobalClass;
        return this;
    }

    public SourceParams setSupported(CallRetBool supported)
    {
        // The callback is called here, once; later changes in what it would return are not seen.
        supportedFlag = supported.back();
        return this;
    }
    public SourceParams setAudioSupported(CallRetBool result) {
        audioSupportedFlag = result.back();
        return this;
    }


    public String getType(){
        return type;
    }
    public String getName(){
        // Resolves the name resource on every call.
        return A.s(nameId);
    }

    public Class<?> getGlobalConfigClass() {
        return cfgGlobalClass;
    }


    public void getLayerConfig(CallObj callBack)
    {
        // Always answers with null.
        callBack.back(null);
    }
    public Class<? extends DialogFragmentEx> getUiSettingsDialogClass() {
        return uiSettingsDialogClass;
    }
    public Class<?> getImplClass(){
        return implClass;
    }

    public boolean isSupported(){
        return supportedFlag;
    }
    public boolean isAudioSupported() {
        return audioSupportedFlag;
    }
    public int getSettingsName(){
        return settingsId;
    }
    /**
     * Both capability checks always return true.
     */
    public boolean isCropable() {
        return true;
    }
    public boolean isFitLayerSupport() {
        return true;
    }
}
