package miv.astudio;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import miv.astudio.base.A;
import miv.astudio.base.MainActivity;
import miv.astudio.base.MainService;
import miv.astudio.base.Modules;
import miv.astudio.common.L;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part and no more. Android (Robolectric) creates A from the manifest; here MainService's
 * binder is handed to bindService, MainActivity is built from the launch intent and resumed, MainService is created,
 * the activity is made visible (its service connects), and the main looper runs for -Drun.seconds. The host has a camera, and the encoders and buffer sizes a device has. Not part of the normal test run:
 * mvn -B test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    public static MainService service;
    public static MainActivity activity;

    public static MainActivity start() {
        RuntimeEnvironment.setQualifiers("+land"); // the manifest's landscape, as a device shows it
        addEncoder("c2.android.aac.encoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2));
        addEncoder("c2.android.avc.encoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080));
        addEncoder("c2.android.hevc.encoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MainService> serviceController = Robolectric.buildService(MainService.class);
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), service.onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // As on a device: the activity starts and binds the service, which Android creates after the activity's resume
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).create().start().postCreate(null).resume();
        serviceController.create();
        activity = controller.visible().topActivityResumed(true).get();
        run(100);
        return activity;
    }

    /** The newest shown dialog of class c, or null. */
    public static <T extends Fragment> T dlg(Class<T> c) {
        T d = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (c.isInstance(f) && ((DialogFragment) f).getDialog().isShowing()) d = c.cast(f);
        return d;
    }

    /** A shown dialog's window. */
    public static View root(Fragment d) {
        return ((DialogFragment) d).getDialog().getWindow().getDecorView();
    }

    /** The views in root showing exactly text (or so described), in screen order. */
    public static List<View> views(View root, String text) {
        ArrayList<View> vs = new ArrayList<>();
        root.findViewsWithText(vs, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        vs.removeIf(v -> !text.equals(String.valueOf(v.getContentDescription())) && !(v instanceof TextView && text.contentEquals(((TextView) v).getText())));
        return vs;
    }

    /** The first view of class c in v, or null. */
    public static <V extends View> V view(View v, Class<V> c) {
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V r = view(((ViewGroup) v).getChildAt(i), c);
            if (r != null) return r;
        }
        return null;
    }

    /** Taps v, or the row holding it where v itself takes no taps, and lets the program answer. */
    public static void tap(View v) {
        (v instanceof CompoundButton || v.hasOnClickListeners() ? v : (View) v.getParent()).performClick();
        run(100);
    }

    private static void addEncoder(String name, MediaFormat format) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(true);
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) { // Main profile, level 4.1: up to 1080p
            MediaCodecInfo.CodecProfileLevel main = new MediaCodecInfo.CodecProfileLevel();
            boolean avc = MediaFormat.MIMETYPE_VIDEO_AVC.equals(format.getString(MediaFormat.KEY_MIME));
            main.profile = avc ? MediaCodecInfo.CodecProfileLevel.AVCProfileMain : MediaCodecInfo.CodecProfileLevel.HEVCProfileMain;
            main.level = avc ? MediaCodecInfo.CodecProfileLevel.AVCLevel41 : MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel41;
            caps.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{main});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setCapabilities(caps.build()).build());
    }

    /** Exit ends in System.exit; while this is set, that call throws instead. */
    public static void noExit() {
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(java.security.Permission p) {}
            public void checkPermission(java.security.Permission p, Object c) {}
            public void checkExit(int status) { throw new SecurityException("exit"); }
        });
    }

    /** Ends the program as its process would end (A.exit), so that the next start is a fresh one. */
    public static void exit() throws InterruptedException {
        noExit();
        A.exit();
        run(300);
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("Exit")) t.join(5000);
        System.setSecurityManager(null);
    }

    /** Runs the main looper for ms of real time, its clock kept in step. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void run() {
        start();
        run(Long.getLong("run.seconds", 10) * 1000);
        System.out.println(L.getLogs());
        System.out.println("foreground notification: " + shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE)
                + "\nactivity handler at the service: " + (Modules.getActivityHandler() != null)
                + "\nmenus on the main screen: " + ((ViewGroup) activity.findViewById(R.id.buttonsMenusLayout)).getChildCount());
    }
}
