/*
 * Builds and drives the button menus of the main screen. The constructor inflates three menus;
 * each gets a callback that stores its open state, inverted into a hide flag, in the show task's
 * config under Config.apply(). Service menus are created through addServiceMenu into a column
 * under the main menu and tracked in serviceMenus. initDefaultButtons fills the main menu.
 * updateState refreshes the start/stop button, each service's button controller and the scene
 * menu. updateLabels is meant for a periodic tick. initEditorButtons reaches the scene control
 * through mainActivityCommon, so it works only after that control exists.
 */
package miv.astudio.ui;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.LinkedList;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.calls.CallBool;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServiceCfg;
import miv.astudio.core.task.Task;
import miv.astudio.core.task.TaskCfg;
import miv.astudio.modules.Core;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.config.RootCfg;
import miv.astudio.ui.btnmenu.ButtonsMenu;
import miv.astudio.ui.btnmenu.IconButton;
import miv.astudio.ui.btnmenu.MenuHParams;
import miv.astudio.ui.btnmenu.MenuHRParams;
import miv.astudio.ui.btnmenu.MenuParams;
import miv.astudio.ui.btnmenu.MenuVParams;
import miv.astudio.ui.btnmenu.ServiceButtonsMenuCtrl;
import miv.astudio.ui.dialogs.menumain.MainMenuDialog;

/**
 * Button menus of the main screen inside buttonsMenusLayout: the main menu with the service menus
 * under it (top left), the scene menu (top right) and the layer menu (bottom left). Each menu keeps
 * its open or closed state in the config.
 */
public class MenuCtrl {
    private final MainActivityCommon mainActivityCommon;
    /**
     * Vertical column under the main menu holding the service menus. moveServiceMenuDown works on
     * its child indexes.
     */
    private final LinearLayout servicesLayout;
    private final ButtonsMenu mainMenu;
    private final ButtonsMenu sceneMenu;
    private final ButtonsMenu layerMenu;
    /**
     * Kept in creation order; moveServiceMenuDown reorders only the views, not this list.
     */
    private final LinkedList<ButtonsMenu> serviceMenus = new LinkedList<>();
    private final ServiceCtrl serviceCtrl;
    private final MenuScene menuScene;
    /**
     * Null until initDefaultButtons runs, which is why updateState checks it.
     */
    private IconButton commonStartStopBtn;

    public MenuCtrl(MainActivityCommon mainActivityCommon) {
        this.mainActivityCommon = mainActivityCommon;
        FrameLayout frameLayout = A.getMainActivity().findViewById(R.id.buttonsMenusLayout);

        LinearLayout leftLayout = new LinearLayout(frameLayout.getContext());
        leftLayout.setOrientation(LinearLayout.VERTICAL);
        frameLayout.addView(leftLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        servicesLayout = new LinearLayout(frameLayout.getContext());
        servicesLayout.setOrientation(LinearLayout.VERTICAL);

        // Only the starting hide flags are read from this object. The callbacks look up the show
        // task's config again when clicked.
        TaskCfg taskCfg = RootCfg.getShowTaskCfg();
        mainMenu = createMenu(leftLayout, new MenuHParams(), taskCfg.isHideMainMenu(), open -> {
            synchronized (Config.apply()) {
                RootCfg.getShowTaskCfg().setHideMainMenu(!open);
            }
        });
        // Added after the main menu's view, so service menus stack below it.
        leftLayout.addView(servicesLayout);

        sceneMenu = createMenu(frameLayout, new MenuHRParams(), taskCfg.isHideSceneMenu(), open -> {
            synchronized (Config.apply()) {
                RootCfg.getShowTaskCfg().setHideSceneMenu(!open);
            }
        });
        ((FrameLayout.LayoutParams) sceneMenu.getView().getLayoutParams()).gravity = Gravity.TOP | Gravity.END;
        sceneMenu.messageToLeft();

        layerMenu = createMenu(frameLayout, new MenuVParams(), taskCfg.isHideLayerMenu(), open -> {
            synchronized (Config.apply()) {
                RootCfg.getShowTaskCfg().setHideLayerMenu(!open);
            }
        });
        ((FrameLayout.LayoutParams) layerMenu.getView().getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.START;
        layerMenu.messageToTop();

        // Created last: both take this, and MenuScene also needs sceneMenu, which updateState
        // uses.
        serviceCtrl = new ServiceCtrl(this);
        menuScene = new MenuScene(mainActivityCommon, this, sceneMenu);
    }

    /**
     * Inflates one menu into parent, closed from the start when hideFlag is set.
     */
    private ButtonsMenu createMenu(ViewGroup parent, MenuParams menuParams, boolean hideFlag, CallBool onClick) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.buttons_menu, parent, false);
        view.findViewById(R.id.buttonsShowHideButton).setBackgroundResource(menuParams.hideButtonId);
        parent.addView(view);
        ButtonsMenu buttonsMenu = new ButtonsMenu(view, menuParams, onClick);
        // A hidden menu is closed by toggling it once, as a click would.
        if (hideFlag) {
            buttonsMenu.onClick();
        }
        return buttonsMenu;
    }

    /**
     * Main menu: the main menu dialog, the services and the common start/stop. The service menus
     * are built again by addToMainMenu, so the old ones are removed first.
     */
    public void initDefaultButtons() {
        // Iterates over a copy, since removeServiceMenu removes from serviceMenus during the loop.
        for (ButtonsMenu buttonsMenu : new LinkedList<>(serviceMenus)) {
            removeServiceMenu(buttonsMenu);
        }
        for (Service service : getShowTask().getServicesManager().getServicesList()) {
            ServiceButtonsMenuCtrl serviceButtonsMenuCtrl = service.getServiceButtonsMenuCtrl();
            if (serviceButtonsMenuCtrl != null) {
                serviceButtonsMenuCtrl.close();
            }
        }
        mainMenu.clear();
        mainMenu.addButton(R.drawable.ic_menu, R.string.main_menu, () -> A.show(MainMenuDialog.class));
        serviceCtrl.addToMainMenu(mainMenu);
        // A click flips the task's start-services state. It then lets the services manager act on
        // it and calls updateState to swap the icon.
        commonStartStopBtn = mainMenu.addButton(R.drawable.ic_play, R.string.play_stop, false, () -> {
            Task task = getShowTask();
            synchronized (Config.apply()) {
                task.getTaskCfg().setStartServicesState(!task.getTaskCfg().isStartingServices());
            }
            task.getServicesManager().updateSharedStartStop();
            updateState();
        });
        updateState();
    }

    public void initEditorButtons() {
        mainActivityCommon.getSceneCtrl().initEditerButtons(mainMenu);
    }

    public ButtonsMenu getLayerMenu() {
        return layerMenu;
    }

    public MenuScene getMenuScene() {
        return menuScene;
    }

    public ServiceCtrl getServiceCtrl() {
        return serviceCtrl;
    }

    public ButtonsMenu addServiceMenu(ServiceCfg serviceCfg) {
        // The new menu is appended at the bottom of the service column and starts closed when the
        // service's config says hidden.
        ButtonsMenu buttonsMenu = createMenu(servicesLayout, new MenuHParams(), serviceCfg.isHideMenu(), open -> {
            synchronized (Config.apply()) {
                serviceCfg.setHideMenu(!open);
            }
        });
        serviceMenus.add(buttonsMenu);
        return buttonsMenu;
    }

    public void removeServiceMenu(ButtonsMenu buttonsMenu) {
        serviceMenus.remove(buttonsMenu);
        servicesLayout.removeView(buttonsMenu.getView());
    }

    /**
     * Swaps the service menu at pos with the one below it.
     */
    public void moveServiceMenuDown(int pos) {
        // With 3 menus, pos 1 moves to index 2 and the old index-2 menu becomes 1. pos 2 has
        // nothing below, so nothing changes.
        if (pos + 1 < servicesLayout.getChildCount()) {
            View view = servicesLayout.getChildAt(pos);
            servicesLayout.removeViewAt(pos);
            servicesLayout.addView(view, pos + 1);
        }
    }

    /**
     * The common start/stop shows only while some service uses it; its icon follows the task's
     * start state. Then the service menus and the scene menu are refreshed.
     */
    public void updateState() {
        Task task = getShowTask();
        boolean commonStartFlag = false;
        // The loop does not stop at the first service using the common button, because every
        // service's button controller must also be updated.
        for (Service service : task.getServicesManager().getServicesList()) {
            if (service.getServiceCfg().useCommonStartButton()) {
                commonStartFlag = true;
            }
            service.updateServiceButtonsMenuCtrl();
        }
        if (commonStartStopBtn != null) {
            commonStartStopBtn.setVisibility(commonStartFlag);
            commonStartStopBtn.setImage(task.getTaskCfg().isStartingServices() ? R.drawable.ic_stop : R.drawable.ic_play);
        }
        menuScene.updateScene();
    }

    /**
     * Pulls the labels again; service and layer labels change while they work.
     */
    public void updateLabels() {
        sceneMenu.setUpdateLabelListener();
        layerMenu.setUpdateLabelListener();
        for (ButtonsMenu buttonsMenu : serviceMenus) {
            buttonsMenu.setUpdateLabelListener();
        }
    }

    /**
     * Looked up on every call, so the menus always act on the task currently shown.
     */
    private static Task getShowTask() {
        return Modules.getModule(Core.class).getTasksManager().getShowTask();
    }
}
