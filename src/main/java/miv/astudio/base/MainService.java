/*
 * Foreground service that hosts Modules and talks to the activity through its MessagesHandler.
 * onCreate builds the notification, with a channel on API 26+, and enters the foreground,
 * declaring media projection, camera and microphone types on API 29+. START creates Modules on the
 * handler. ACTtoSRV_CREATE_DESTROY attaches or detaches the activity's handler and replies with
 * SRVtoACT_INIT_MODULES. END tears everything down and terminates the process. Bound clients get
 * the handler through the BinderEx returned by onBind.
 */
package miv.astudio.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import miv.astudio.R;
import miv.astudio.common.L;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.common.thread.MessagesInterface;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.debug.Connections;

public class MainService extends Service implements MessagesInterface {
    private Notification.Builder notification = null;
    private static final String TAG = "MainService";

    @Override
    public void onCreate() {
        try {
            // The handler is created first inside the try; if a later notification step throws,
            // the exception is caught and the service keeps the handler but may never enter the
            // foreground.
            handler = new MessagesHandler(TAG, this, AppConfig.HANDLER_LOOPER);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id is the localized app name at creation time and also serves as the
                // channel's visible name.
                String NOTIFICATION_CHANNEL_ID = A.s(R.string.app_name);
                notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
                NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, A.s(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
                }
                notification.setChannelId(NOTIFICATION_CHANNEL_ID);
            } else {
                notification = new Notification.Builder(this);
            }
            // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is used on API 23+ and
            // no flags earlier.
            notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher)).setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

            notification.setSmallIcon(R.drawable.ic_notification);
            setNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The app_name resource id doubles as the notification id, which startForeground
                // requires to be nonzero.
                startForeground(R.string.app_name, notification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(R.string.app_name, notification.build());
            }

            L.i(TAG, "onCreate");

        } catch (Exception e) {
            L.e(TAG, "onCreate", e);
        }

    }


    private Modules modules;

    @Override
    public void messages(MessagesHandler handler, String sender, Messages message, Object... object) throws Exception {
        switch (message) {
            case START:
                handler.setThread("Main");
                // Modules exists only after START has been handled; until then the branches below
                // skip it.
                modules = new Modules(handler);
                break;
            case ACTtoSRV_CREATE_DESTROY:
                MessagesHandler ah = null;
                // With no argument ah stays null, so the modules' activity handler is cleared and
                // no init reply is sent; MainActivity sends a handler on connect and none on
                // destroy.
                if (object.length > 0) {
                    ah = (MessagesHandler) object[0];
                }
                if (modules != null)
                    modules.setActivityHandler(ah);
                if (ah != null) {
                    // The reply goes out even if modules is still null, as long as a handler was
                    // supplied.
                    ah.send(TAG, Messages.SRVtoACT_INIT_MODULES);
                }
                break;
            case END:
                // Teardown order: activity listeners are cleared, the foreground notification is
                // removed, modules are closed, the activity handler is ended, and then the process
                // exit is scheduled.
                A.getActivityStateListener().clearActivityListeners();
                stopForeground(true);
                if (modules != null)
                    modules.close();
                ah = Modules.getActivityHandler();
                if (ah != null) {
                    ah.end(TAG, true);
                }
                modules = null;
                // The exit thread sleeps 100 ms before System.exit(0), while stopSelf is called
                // right away on this thread.
                ThreadEx.start("Exit", () -> {
                    try {
                        Thread.sleep(100);
                        System.exit(0);
                    } catch (Exception e) {
                        L.e(TAG, "exit", e);
                    }
                });
                stopSelf();
        }


    }

    private void setNotification() {
        notification.setContentTitle(A.s(R.string.working));
    }

    @Override
    public void onDestroy() {
        // Connections is cleared here and also at application start in A.onCreate.
        Connections.clear();
        L.i(TAG, "onDestroy");
        handler.end(TAG);
    }


    private MessagesHandler handler;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new BinderEx, but every instance reads the same handler field of this
        // service.
        return new BinderEx();
    }


    public class BinderEx extends Binder {
        public MessagesHandler getHandler() {
            return handler;
        }
    }


}
