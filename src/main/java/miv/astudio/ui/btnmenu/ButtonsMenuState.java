/*
 * Keeps one button per constant of an enum class and lets callers show, hide or trigger each by
 * its constant. The states live here and are pushed to the menu through ButtonsMenuCtrl once
 * addMenu has attached one. Clicks and pressed calls reach the ButtonI callback through the given
 * handler, with the constant and its item.
 */
package miv.astudio.ui.btnmenu;

import java.util.HashMap;

import miv.astudio.base.A;
import miv.astudio.common.thread.MessagesHandler;

public class ButtonsMenuState {

    public interface ButtonI {
        void pressed(Object key, ButtonItem buttonItem);
    }

    /**
     * Pairs a button's wanted state with the button made for it; button stays null until addMenu
     * runs.
     */
    public static class ButtonItem {
        public IconButton button;
        public final IconButton.State state = new IconButton.State();

        public ButtonItem() {
            // Starts hidden and disabled after one click, so after each press a later show is
            // needed to enable it again.
            state.visibility = false;
            state.disableAfterClick = true;
        }
    }

    private ButtonsMenuCtrl buttonsMenuCtrl;
    private final MessagesHandler handler;
    private final Class<?> enumClazz;
    private final ButtonI buttonI;
    private final String menuName;
    private final HashMap<Object, ButtonItem> buttonsHash = new HashMap<>();

    public ButtonsMenuState(final MessagesHandler handler, final Class<?> enumClazz, final ButtonI buttonI, final int menuNameId) {
        this.handler = handler;
        this.enumClazz = enumClazz;
        this.buttonI = buttonI;
        this.menuName = A.s(menuNameId);
        // enumClazz must be an enum class, as getEnumConstants returns null otherwise.
        for (Object enumValue : enumClazz.getEnumConstants()) {
            buttonsHash.put(enumValue, new ButtonItem());
        }
    }

    public void addMenu(ButtonsMenuCtrl buttonsMenuCtrl) {
        this.buttonsMenuCtrl = buttonsMenuCtrl;

        synchronized (this) {
            for (Object enumValue : enumClazz.getEnumConstants()) {
                ButtonItem buttonItem = buttonsHash.get(enumValue);
                if (buttonItem != null) {
                    // Buttons only enter the controller's pending list and appear once its
                    // rebuildButtons runs. A copy of the current state is passed, so later show or
                    // hide calls reach the view only through update.
                    buttonItem.button = buttonsMenuCtrl.addButton(buttonItem.state.dup(), handler,() ->
                            buttonI.pressed(enumValue, buttonItem));
                }
            }
        }
    }

    public void show(Object key, int iconId, int descId) {
        synchronized (this) {
            ButtonItem buttonItem = buttonsHash.get(key);
            if (buttonItem != null) {
                buttonItem.state.iconId = iconId;
                // The description is the menu name and the given text joined by a space.
                buttonItem.state.desc = menuName + " " + A.s(descId);
                buttonItem.state.visibility = true;
                // This also re-enables a button that disableAfterClick turned off.
                buttonItem.state.enabled = true;
                update(buttonItem);
            }
        }
    }

    public void pressed(Object key) {
        synchronized (this) {
            ButtonItem buttonItem = buttonsHash.get(key);
            if (buttonItem != null) {
                // Runs the callback on the handler just as a click would, but leaves the button
                // enabled.
                handler.post(() -> buttonI.pressed(key, buttonItem));
            }
        }
    }

    public void hide(Object key) {
        synchronized (this) {
            ButtonItem buttonItem = buttonsHash.get(key);
            if (buttonItem != null) {
                buttonItem.state.visibility = false;
                update(buttonItem);
            }
        }
    }

    public void update(ButtonItem buttonItem) {
        // Does nothing before addMenu or for items without a button; the changed state is kept and
        // is what addMenu later copies.
        if (buttonsMenuCtrl != null && buttonItem.button != null) {
            buttonsMenuCtrl.updateButtonState(buttonItem.button, buttonItem.state);
        }
    }
}
