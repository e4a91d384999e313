package miv.astudio.ui;

import android.view.WindowManager;
import android.widget.Toast;

import miv.astudio.base.A;
import miv.astudio.base.MainActivity;
import miv.astudio.common.L;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.debug.DebugInfo;
import miv.astudio.ui.btnmenu.IconButton;
import miv.astudio.ui.surface.GestureDetectors;
import miv.astudio.ui.surface.SceneRendererSink;
import miv.astudio.ui.utils.Dp;
import miv.astudio.ui.utils.UITools;

/**
 * Main screen: the preview sink, the button menus, the scene control and the gestures. They are
 * built once the service has initialized the modules; the activity start/stop is passed on to them.
 */
public class MainActivityCommon {
    private static final String TAG = "MainActivityCommon";

    private final MainActivity activity;
    private final MessagesHandler activityHandler;
    private boolean startedFlag = false;

    private SceneRendererSink sceneRendererSink;
    private MenuCtrl menuCtrl;
    private SceneCtrl sceneCtrl;
    private GestureDetectors gestureDetectors;

    /**
     * Labels of the menus and the debug text are refreshed once a second while the activity is
     * started.
     */
    private final Runnable updateTick = new Runnable() {
        @Override
        public void run() {
            try {
                if (menuCtrl != null) {
                    menuCtrl.updateLabels();
                }
                DebugInfo.update();
            } catch (Exception e) {
                L.e(TAG, "updateTick", e);
            }
            activityHandler.getHandler().postDelayed(this, 1000);
        }
    };

    /**
     * Modules may not exist yet here, so only the screen metrics and window flags are set.
     */
    public MainActivityCommon(MainActivity activity, MessagesHandler activityHandler) {
        this.activity = activity;
        this.activityHandler = activityHandler;
        Dp.scale = activity.getResources().getDisplayMetrics().density;
        IconButton.SIZE = Dp.dpToPx(44);
        IconButton.PADDING = Dp.dpToPx(8);
        IconButton.MARGIN = Dp.dpToPx(3);
        setActivitySettings();
    }

    public boolean isStarted() {
        return startedFlag;
    }

    /**
     * The first call builds the screen; later calls (every onStart after it) only refresh it.
     */
    public void initModulesMessage() {
        if (sceneCtrl == null) {
            sceneRendererSink = new SceneRendererSink(this, isStarted());
            menuCtrl = new MenuCtrl(this);
            sceneCtrl = new SceneCtrl(this);
            sceneCtrl.init();
            menuCtrl.initDefaultButtons();
            gestureDetectors = new GestureDetectors(sceneCtrl);
            if (Pref.getBool(P.SHOW_DEBUG_INFO)) {
                DebugInfo.open(activity);
            }
        } else {
            menuCtrl.updateState();
            menuCtrl.updateLabels();
            sceneRendererSink.getScreenSurfaceViewRenderer().resize();
        }
    }

    public void onStart() {
        startedFlag = true;
        A.getActivityStateListener().setActivityState(true);
        if (sceneRendererSink != null) {
            sceneRendererSink.setUpdate(true);
            sceneRendererSink.mandatoryRequest();
        }
        activityHandler.getHandler().removeCallbacks(updateTick);
        activityHandler.getHandler().postDelayed(updateTick, 1000);
    }

    public void onStop() {
        startedFlag = false;
        A.getActivityStateListener().setActivityState(false);
        if (sceneRendererSink != null) {
            sceneRendererSink.setUpdate(false);
        }
        activityHandler.getHandler().removeCallbacks(updateTick);
    }

    public void release() {
        activityHandler.getHandler().removeCallbacks(updateTick);
        if (sceneCtrl != null) {
            sceneCtrl.close();
        }
        if (sceneRendererSink != null) {
            sceneRendererSink.close();
        }
        DebugInfo.close(activity);
        A.getActivityState().setEnableEditor(false);
    }

    public SceneCtrl getSceneCtrl() {
        return sceneCtrl;
    }

    public MenuCtrl getMenuCtrl() {
        return menuCtrl;
    }

    public SceneRendererSink getVideoScreenRenderer() {
        return sceneRendererSink;
    }

    public void showHintMessage(String message) {
        UITools.showToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * Keeps the screen on while P.KEEP_SCREEN_ON is set (the default).
     */
    public void setActivitySettings() {
        if (Pref.getBool(P.KEEP_SCREEN_ON, true)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
