/*
 * Stages icon buttons in a pending list from any thread and applies them to a ButtonsMenu on the
 * activity handler. rebuildButtons takes the pending list and, on that thread, removes the buttons
 * of the previous rebuild before inserting the new ones. State and status updates are posted the
 * same way. close clears workFlag, after which queued and new UI work is dropped.
 */
package miv.astudio.ui.btnmenu;

import java.util.LinkedList;

import miv.astudio.base.Modules;
import miv.astudio.common.calls.Call;
import miv.astudio.common.thread.MessagesHandler;

/**
 * Control class for default buttons menu
 */
public class ButtonsMenuCtrl {

    protected ButtonsMenu buttonsMenu; // protected for inheritance
    /**
     * Cleared only by close, on the activity thread; every posted task checks it again because
     * close may run between posting and running.
     */
    protected boolean workFlag = true; // protected for inheritance
    /**
     * Buttons added since the last rebuild, guarded by this.
     */
    private LinkedList<IconButton> addButtonsList = new LinkedList<>();
    /**
     * Buttons placed by the last rebuild, removed at the start of the next.
     */
    private LinkedList<IconButton> clearButtonsList = new LinkedList<>();
    private MessagesHandler activityHandler;

    public ButtonsMenuCtrl(ButtonsMenu buttonsMenu) {
        this.buttonsMenu = buttonsMenu;
        activityHandler = Modules.getActivityHandler();
        // The controller starts from an empty, hidden panel.
        buttonsMenu.clear();
    }

    public ButtonsMenu getButtonsMenu() {
        return buttonsMenu;
    }

    public IconButton addButton(IconButton.State iconButtonState, MessagesHandler messageHandler, Call call) {
        // The state is duplicated, so later changes to the caller's State object do not reach this
        // button. With a handler, the callback is posted there instead of running in the click
        // listener.
        IconButton iconButton = new IconButton(iconButtonState.dup(), () -> {
            if (messageHandler == null) {
                call.back(); // directly
            } else {
                messageHandler.post(call::back); // async
            }
        });

        synchronized (this) {
            addButtonsList.add(iconButton);
        }

        return iconButton;
    }

    public void setServiceState(int stateId) {
        if (workFlag) {
            activityHandler.post(() -> {
                if (workFlag) { // check flag again
                    buttonsMenu.setServiceState(stateId);
                }
            });
        }
    }

    public void updateButtonState(IconButton iconButton, IconButton.State state) {
        if (workFlag) {
            if (iconButton != null) {
                activityHandler.post(() -> {
                    if (workFlag) { // check flag again
                        iconButton.updateState(state);
                    }
                });
            }
        }
    }

    public void rebuildButtons() {
        synchronized (this) {
            LinkedList<IconButton> currentButtonsList = addButtonsList;
            // Buttons added after this point go to the fresh list and appear only on the next
            // rebuild.
            addButtonsList = new LinkedList<>();

            if (workFlag) {
                activityHandler.post(() -> {
                    if (workFlag) { // check flag again
                        synchronized (this) {
                            // remove previously added buttons
                            for (IconButton iconButton : clearButtonsList) {
                                iconButton.remove();
                            }

                            // Inserts from index 1, leaving the view at index 0 in front: two
                            // pending buttons A and B land at 1 and 2, pushing views already at
                            // index 1 or later further back.
                            int index = 1;
                            // add current list
                            for (IconButton iconButton : currentButtonsList) {
                                buttonsMenu.addButton(iconButton, index++);
                            }

                            clearButtonsList = currentButtonsList;
                        }
                    }
                });
            }
        }
    }

    public void close() {
        if (workFlag) {
            // The shutdown is posted rather than done at once, so UI tasks already queued on the
            // activity handler run first and still see workFlag set.
            activityHandler.post(() -> {
                if (workFlag) { // check flag again
                    workFlag = false;
                    buttonsMenu.clear();
                }
            });
        }
    }
}
