/*
 * Single activity that registers itself with ActivityInstance, creates its own MessagesHandler and
 * MainActivityCommon, then starts and binds MainService. On connection it sends its handler to the
 * service with ACTtoSRV_CREATE_DESTROY. The service replies with SRVtoACT_INIT_MODULES, and initUI
 * proceeds only once the service is connected, that reply has arrived and the activity is started.
 * Later service messages show toasts and error dialogs, request permissions and launch activities
 * for a result. onDestroy sends the same message with no handler to detach before unbinding.
 */
package miv.astudio.base;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import miv.astudio.R;
import miv.astudio.common.L;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.common.Utils;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.common.thread.MessagesInterface;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.debug.Debug;
import miv.astudio.modules.Core;
import miv.astudio.ui.MainActivityCommon;
import miv.astudio.ui.dialogs.common.ErrorDialog;
import miv.astudio.ui.dialogs.menumain.AboutDialog;
import miv.astudio.ui.dialogs.misc.ServerMsgDialog;
import miv.astudio.ui.utils.PermissionsRequester;
import miv.astudio.ui.utils.UITools;

public class MainActivity extends AppCompatActivity implements ServiceConnection, MessagesInterface {
    private static final String TAG = "MainActivity";

    private MainActivityCommon mainActivityCommon;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (Pref.getBool(P.SHOW_STATUS_BAR)) {
            UITools.showStatusBar(this);
        }
        // This registration is what A.runOnUiThread, A.show and A.getMainActivity reach; onDestroy
        // clears it first.
        A.getActivityInstance().setMainActivity(this);

        // Created before MainActivityCommon and bindService, because both the common helper and
        // onServiceConnected use it.
        handler = new MessagesHandler(TAG, this, AppConfig.HANDLER_LOOPER);


        mainActivityCommon = new MainActivityCommon(this, handler);
        if (Pref.getBool(P.REVERSE_LANDSCAPE)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
        Debug.createActivity(this);
        // Starting the service as well as binding it means the unbind in onDestroy does not by
        // itself stop the service; on API 26+ MainService.onCreate must call startForeground,
        // which it does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, MainService.class));
        } else {
            startService(new Intent(this, MainService.class));
        }
        bindService(new Intent(this, MainService.class), this, BIND_AUTO_CREATE);
    }

    /**
     * Called from both onStart and the INIT_MODULES message, so whichever of the three conditions
     * is met last triggers the init. A later onStart with all three still true runs it again.
     */
    private void initUI() {
        if (serviceHandler != null && mainActivityCommon.isStarted() && initModulesFlag) {
            mainActivityCommon.initModulesMessage();
            Debug.initActivity(MainActivity.this);
            ServerMsgDialog.showServerUrl();
        }
    }

    private boolean initModulesFlag = false;

    @Override
    public void messages(MessagesHandler handler, String sender, Messages message, Object... o) throws Exception {
        switch (message) {
            // o[0] is the text; o[1] is the duration, parsed from its string form, e.g. "1"
            // becomes 1. No toast is shown while the activity is not started.
            case TOAST:
                if (mainActivityCommon.isStarted())
                    UITools.showToast(o[0].toString(), Integer.parseInt(o[1].toString()));

                break;
            case SRVtoACT_REQUEST_PERMISSIONS:
                // A first argument that is not a CallbackTimer throws ClassCastException out of
                // messages.
                PermissionsRequester.CallbackTimer callbackTimer = (PermissionsRequester.CallbackTimer) o[0];
                callbackTimer.requestPermissions(this);
                break;


            case SRVtoACT_INIT_MODULES:
                initModulesFlag = true;
                initUI();
                // These returns end the case just as the break would; the about dialog opens only
                // when the launching intent carries an "about" extra equal to "true", and only
                // after a 1000 ms delay.
                Intent intent = getIntent();
                if (intent == null) return;
                Bundle extras = intent.getExtras();
                if (extras == null) return;
                if (Utils.equals(extras.getString("about"), "true")) {
                    ThreadEx.startDelay("", 1000, () -> {
                        A.show(AboutDialog.class);
                    });
                }
                break;
            case SHOW_ERROR:
                // The third argument is optional: it is passed only when o has more than two items
                // and o[2] is non-null, otherwise null.
                if (ErrorDialog.isNeedToShow()) {
                    A.show(ErrorDialog.class, o[0].toString(), o[1].toString(), o.length > 2 && o[2] != null ? o[2].toString() : null);
                }
                break;

            case SRVtoACT_START_ACTIVITY_FOR_RESULT: {
                // Expects an Intent and a boxed Integer request code. The result comes back
                // through onActivityResult to the same StartActivityForResult helper.
                Intent startIntent = (Intent) o[0];
                Integer requestCode = (Integer) o[1];
                A.getStartActivityForResult().startActivityForResult(this, startIntent, requestCode);
            }
            break;

            case END:
                // Only an END with at least one argument finishes the activity; a bare END leaves
                // it open.
                if (o != null && o.length > 0) {
                    finish();
                }
                break;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsRequester.onRequestPermissionsResult(requestCode);
    }


    @Override
    public void onStart() {
        super.onStart();
        mainActivityCommon.onStart();
        // Placed after mainActivityCommon.onStart, whose started state initUI checks through
        // isStarted.
        initUI();
    }


    @Override
    public void onStop() {
        mainActivityCommon.onStop();
        super.onStop();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is forwarded to the shared helper before the superclass handles it.
        A.getStartActivityForResult().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public MainActivityCommon getMainActivityCommon() {
        return mainActivityCommon;
    }

    private MessagesHandler handler;

    @Override
    public void onDestroy() {
        // Unregistering first stops A.runOnUiThread from reaching this activity during teardown.
        // The message to the service carries no handler, which MainService treats as detaching the
        // activity. Exceptions from unbindService, such as when the service was never bound, are
        // ignored.
        A.getActivityInstance().setMainActivity(null);
        if (serviceHandler != null) {
            serviceHandler.send(TAG, Messages.ACTtoSRV_CREATE_DESTROY);
        }
        if (handler != null) {
            handler.end(TAG);
        }
        if (mainActivityCommon != null) {
            mainActivityCommon.release();
        }
        try {
            unbindService(this);
        } catch (Exception e) {
        }
        serviceHandler = null;
        super.onDestroy();
    }

    private long lastPressBackButtonTick = 0;
    private Toast exitToast;

    @Override
    public void onBackPressed() {

        // In editor mode Back only leaves edit mode.
        if (A.getActivityState().isEnableEditor()) {
            mainActivityCommon.getSceneCtrl().exitEditMode();
            return;
        }
        // a second press within 3 seconds confirms the exit
        if (System.nanoTime() - lastPressBackButtonTick > 3000000000L) {
            // The hint depends on whether tasks are working: with work running Back sends the app
            // to background, otherwise it exits. For example, a press at 0 s shows the toast, a
            // press at 2 s (2e9 ns, not above 3e9) falls through, and a press at 4 s shows the
            // toast again and restarts the window.
            exitToast = UITools.showToast(A.s(Modules.getModule(Core.class).getTasksManager().updateWorkingState() ? R.string.press_back_to_background : R.string.press_back_to_exit), Toast.LENGTH_LONG);
            lastPressBackButtonTick = System.nanoTime();
            return;
        } else if (exitToast != null) {
            exitToast.cancel();

        }
        // updateWorkingState is evaluated again here. With no working tasks the activity finishes
        // and A.exit ends the service; otherwise the default Back handling runs.
        if (!Modules.getModule(Core.class).getTasksManager().updateWorkingState()) {
            finish();
            A.exit();
        } else {
            super.onBackPressed();
        }

    }

    private MessagesHandler serviceHandler;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        // The cast holds because MainService.onBind returns a BinderEx. Sending this activity's
        // handler is what prompts the SRVtoACT_INIT_MODULES reply.
        serviceHandler = ((MainService.BinderEx) service).getHandler();
        serviceHandler.send(TAG, Messages.ACTtoSRV_CREATE_DESTROY, handler);


    }


    @Override
    public void onServiceDisconnected(ComponentName name) {
        L.e(TAG, "onServiceDisconnected");
    }

    /**
     * Updates the application's resources and then this activity's own, so onConfigurationChanged
     * runs twice.
     */
    public void setLocale(final Locale locale) {
        setLocale(locale, A.getInstance().getResources());
        setLocale(locale, getResources());
    }

    private void setLocale(Locale locale, Resources resources) {
        // Each Resources object is updated in its own try, so a failure on the application's
        // resources does not stop the activity's update.
        try {
            Configuration configuration = resources.getConfiguration();
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            onConfigurationChanged(configuration);
        } catch (Exception e) {
            L.e(TAG, "~setLocale3", e);
        }
    }
}
