/*
 * Application subclass that creates the app-wide helpers once in onCreate and hands them out
 * through static getters, all of which read the single instance stored at the top of onCreate.
 * Static helpers turn string resource ids into text, either in the current locale or forced to
 * English. The show overloads funnel dialog requests to the activity held by ActivityInstance, and
 * exit ends the service handler and closes StartActivityForResult. Any getter that goes through
 * getInstance() throws NullPointerException if called before onCreate has set instance.
 */
package miv.astudio.base;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Locale;

import miv.astudio.BuildConfig;
import miv.astudio.common.DeviceId;
import miv.astudio.common.DeviceInfo;
import miv.astudio.common.L;
import miv.astudio.common.Pref;
import miv.astudio.common.Translate;
import miv.astudio.common.calls.CallObjs;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.core.gl.utils.GlBase;
import miv.astudio.core.service.ServicesParams;
import miv.astudio.debug.Connections;
import miv.astudio.debug.Debug;
import miv.astudio.modules.config.ConfigAppVersionMod;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.dialogs.impl.DialogFragmentParams;
import miv.astudio.ui.dialogs.impl.DialogsFragmentList;
import miv.astudio.ui.utils.ActivityInstance;
import miv.astudio.ui.utils.ActivityState;
import miv.astudio.ui.utils.ActivityStateListener;
import miv.astudio.ui.utils.PermissionsRequester;
import miv.astudio.ui.utils.StartActivityForResult;

public class A extends Application {
    public static long startTick = 0;
    private static final String TAG = "A";

    @Override
    public void onCreate() {
        // Assigned before any helper below is built, so a helper that calls the static getters or
        // s during its own construction finds instance already set.
        instance = this;
        startTick = System.nanoTime();
        Thread.currentThread().setName("Main");
        L.init();
        Pref.init(this);
        Debug.init();
        // The startup line joins version name, build type, device id, device name and supported
        // ABIs with single spaces; it is built here but written out only after super.onCreate.
        String eg = BuildConfig.VERSION_NAME + " " + BuildConfig.BUILD_TYPE + " " + DeviceId.getId() + " " + DeviceInfo.getDeviceName() + " " + Arrays.toString(Build.SUPPORTED_ABIS);
        ConfigAppVersionMod.init();
        GlBase.init();
        translate = new Translate();
        activityState = new ActivityState();
        dialogsFragmentList = new DialogsFragmentList();
        activityStateListener = new ActivityStateListener();
        startActivityForResult = new StartActivityForResult();
        activityInstance = new ActivityInstance();
        PermissionsRequester.init();
        Connections.clear();
        ServicesParams.init();

        // super.onCreate runs only after every helper above exists.
        super.onCreate();
        L.i(TAG, "######################################################################");
        L.i(TAG, "onCreate " + eg);

    }

    // DialogsFragmentList ---------------------------------------------------------------------------------------------
    private DialogsFragmentList dialogsFragmentList;

    /**
     * Like the other getters below, this dereferences getInstance() without a check.
     */
    public static DialogsFragmentList getDialogsFragmentList() {
        return getInstance().dialogsFragmentList;
    }


    // ActivityStateListener ---------------------------------------------------------------------------------------------
    private ActivityStateListener activityStateListener;

    public static ActivityStateListener getActivityStateListener() {
        return getInstance().activityStateListener;
    }

    // ActivityState ---------------------------------------------------------------------------------------------
    private ActivityState activityState;

    public static ActivityState getActivityState() {
        return getInstance().activityState;
    }

    // StartActivityForResult ---------------------------------------------------------------------------------------------
    private StartActivityForResult startActivityForResult;

    public static StartActivityForResult getStartActivityForResult() {
        return getInstance().startActivityForResult;
    }

    // ActivityInstance ---------------------------------------------------------------------------------------------
    private ActivityInstance activityInstance;

    public static ActivityInstance getActivityInstance() {
        return getInstance().activityInstance;
    }


    @Override
    public void onLowMemory() {
        L.i(TAG, "onLowMemory");
        super.onLowMemory();
    }

    // A ---------------------------------------------------------------------------------------------
    private static A instance;

    public static A getInstance() {
        return instance;
    }


    // Strings ---------------------------------------------------------------------------------------------
    public static String s(final int resourceId) {
        // Id 0 yields the text "none". Any exception, such as an unknown id or a null instance, is
        // caught and the id comes back as decimal text, so 42 becomes "42".
        try {
            if (resourceId == 0) return "none";
            return instance.getResources().getString(resourceId);
        } catch (Exception e) {
            return resourceId + "";
        }
    }

    // Text of the resource in English, falls back to the current locale
    public static String l(int resourceId) {
        try {
            // The configuration is copied before setLocale, so the application's own Resources
            // keep their locale and only the derived context reads English.
            Configuration configuration = new Configuration(instance.getResources().getConfiguration());
            configuration.setLocale(new Locale("en"));
            Context engContext = instance.createConfigurationContext(configuration);
            return engContext.getText(resourceId).toString();
        } catch (Exception l) {
            L.e(TAG, "l", l);
            // Falling back through s means a failure here still yields a string ("none" or the id
            // as text) instead of throwing.
            return s(resourceId);
        }
    }

    // Dialogs ---------------------------------------------------------------------------------------------
    public static void show(@NonNull Class<? extends DialogFragmentEx> dialogClass, @Nullable Object... args) {
        // Passes a null CallObjs, so the result callback set on the dialog params is null.
        show(null, dialogClass, args);

    }

    public static void show(@Nullable final CallObjs objs, @NonNull Class<? extends DialogFragmentEx> dialogClass, @Nullable Object... args) {
        // This lambda is never null, so the third overload always calls it when a params object
        // comes back, handing it objs even when objs is null.
        DialogFragmentParams.CallDialogFragmentParams callDialogFragmentParams = dialogFragmentParams -> dialogFragmentParams.setResultCallBack(objs);
        show(dialogClass, callDialogFragmentParams, args);
    }

    public static void show(@NonNull Class<? extends DialogFragmentEx> dialogClass, DialogFragmentParams.CallDialogFragmentParams callDialogFragmentParams, @Nullable Object... args) {
        // The work is deferred to runOnUiThread, so show returns before the dialog exists, and
        // nothing happens if no main activity is registered.
        runOnUiThread("show", mainActivity -> {
            DialogFragmentParams dialogFragmentParams = DialogFragmentEx.show(mainActivity, null, dialogClass, args);
            // A null result from DialogFragmentEx.show skips the params callback.
            if (callDialogFragmentParams != null && dialogFragmentParams != null)
                callDialogFragmentParams.back(dialogFragmentParams);
        });
    }


    // ActivityInstance ---------------------------------------------------------------------------------------------
    public static void runOnUiThread(String tag, ActivityInstance.CallMainActivity message) {
        // The outer catch covers failures while scheduling, such as a null instance. The inner
        // catch covers exceptions thrown by message itself; both report the caller's tag.
        try {
            if (instance.activityInstance != null) {
                instance.activityInstance.runOnUiThread(mainActivity -> {
                    // A null main activity drops the message without calling it.
                    if (mainActivity == null)
                        return;
                    try {
                        message.back(mainActivity);
                    } catch (Exception runOnUiThread2) {
                        L.e(TAG, "runOnUiThread2 " + tag, runOnUiThread2);
                    }
                });
            }
        } catch (Exception runOnUiThread) {
            L.e(TAG, "runOnUiThread " + tag, runOnUiThread);
        }
    }

    @Nullable
    public static MainActivity getMainActivity() {
        // Unlike runOnUiThread, nothing catches here, so a null instance throws
        // NullPointerException.
        if (instance.activityInstance != null)
            return instance.activityInstance.getMainActivity();
        else return null;
    }

    public static Translate getTranslate() {
        return getInstance().translate;
    }

    private Translate translate;

    public void close() {
        startActivityForResult.close();
    }

    /**
     * instance.close() runs whether or not Modules returned a service handler.
     */
    public static void exit() {
        MessagesHandler handler = Modules.getServiceHandler();
        if (handler != null) {
            handler.end(TAG);
        }
        instance.close();
    }


}
