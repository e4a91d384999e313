package miv.astudio.sources;

import android.app.Activity;
import android.hardware.Camera;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import miv.astudio.R;
import miv.astudio.RunApp;
import miv.astudio.base.A;
import miv.astudio.base.MainActivity;
import miv.astudio.common.L;
import miv.astudio.core.scene.Scene;
import miv.astudio.core.scene.cfg.LayerCfg;
import miv.astudio.modules.config.Config;
import miv.astudio.core.scene.cfg.SceneCfg;
import miv.astudio.modules.config.RootCfg;
import miv.astudio.sources.picture.ui.PictureListDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    static View find(View root, String s) {
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, s, View.FIND_VIEWS_WITH_TEXT);
        return views.get(0);
    }

    static void click(View root, String desc) {
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, desc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        System.out.println("CLICK " + desc + " " + views.size());
        views.get(0).performClick();
        RunApp.run(700);
    }

    static <T extends Fragment> T dialog(MainActivity a, Class<T> c) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (c.isInstance(f)) return c.cast(f);
        return null;
    }

    static void pick(Fragment d, String text) {
        ArrayList<View> views = new ArrayList<>();
        ((DialogFragment) d).getDialog().getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        System.out.println("PICK " + text + " " + views);
        View v = views.get(0);
        if (v instanceof android.widget.RadioButton) v.performClick(); else ((View) v.getParent()).performClick();
        RunApp.run(700);
    }

    @Test
    public void camera() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        MainActivity activity = RunApp.start();
        miv.astudio.sources.camera.camapi1.Camera1Cfg.CameraCfg cc = Config.getSourceCfg(miv.astudio.sources.camera.DevCameraCfg.class).getCamera1Cfg().get(0);
        cc.resIndex = 0; cc.fpsIndex = 1;
        Scene scene = activity.getMainActivityCommon().getSceneCtrl().getScene();
        scene.addService(640, 360, 30, false, frame -> { });
        RunApp.run(1500);
        Camera.Parameters p = miv.astudio.sources.camera.camapi1.Camera1Impl.getCameraParameters();
        System.out.println("OPEN " + p.getPreviewSize().width + "x" + p.getPreviewSize().height + " " + java.util.Arrays.toString(getRange(p)));
        View menus = activity.findViewById(R.id.buttonsMenusLayout);
        click(menus, A.s(R.string.layer) + " " + A.s(R.string.settings));
        pick(dialog(activity, miv.astudio.sources.camera.camapi1.ui.CameraSettingsDialog.class), A.s(R.string.resolution));
        pick(dialog(activity, miv.astudio.sources.camera.camapi1.ui.Camera1ResolutionDialog.class), "640x480");
        RunApp.run(1000);
        p = miv.astudio.sources.camera.camapi1.Camera1Impl.getCameraParameters();
        System.out.println("RES " + p.getPreviewSize().width + "x" + p.getPreviewSize().height + " " + java.util.Arrays.toString(getRange(p)));
        System.out.println(L.getLogs());
    }

    static int[] getRange(Camera.Parameters p) { int[] r = new int[2]; p.getPreviewFpsRange(r); return r; }

    static class Out extends miv.astudio.core.output.OutputBase {
        Out(miv.astudio.core.service.Service s) { super(s); }
        void put(miv.astudio.core.streams.data.DataByteBuffer d) { buffer.add(d); }
    }

    @Test
    public void recorder() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = RunApp.start();
        System.out.println("DIRS " + miv.astudio.services.recorder.RecorderTools.getStorageDirs());
        miv.astudio.core.service.ServiceParams sp = miv.astudio.core.service.ServicesParams.findServiceCfgCustomClass(miv.astudio.services.recorder.RecorderCfg.class);
        miv.astudio.core.service.Service[] svc = new miv.astudio.core.service.Service[1];
        sp.getServiceCfg(cfg -> svc[0] = miv.astudio.base.Modules.getModule(miv.astudio.modules.Core.class).getTasksManager().getShowTask().getServicesManager().create(sp, null, cfg));
        RunApp.run(300);
        miv.astudio.core.service.Service service = svc[0];
        miv.astudio.services.recorder.RecorderCfg rc = service.getServiceCustomCfg();
        System.out.println("CFG " + rc.getStorage() + " out " + service.getServiceCfg().getOutputCfg() + " " + service.getTask().getId() + "_" + service.getServiceCfg().getId());
        rc.setSplitInterval(0);
        java.util.concurrent.LinkedBlockingQueue<Object> ev = new java.util.concurrent.LinkedBlockingQueue<>();
        miv.astudio.common.thread.MessagesHandler h = new miv.astudio.common.thread.MessagesHandler("rec", (hh, tag, m, data) -> { if (m != miv.astudio.common.thread.Messages.START) ev.add(m + " " + (data.length > 1 ? data[1] : "")); }, true);
        miv.astudio.services.recorder.RecorderOutputStream st = new miv.astudio.services.recorder.RecorderOutputStream(service, h);
        st.start();
        System.out.println("EV " + ev.poll(5, java.util.concurrent.TimeUnit.SECONDS));
        Out out = new Out(service);
        st.setStreamBuffer(out);
        out.put(new miv.astudio.core.streams.data.DataByteBufferConfigVideo("video/avc", 1000000, 320, 240, 1, null));
        out.put(new miv.astudio.core.streams.data.DataByteBufferConfigAudio("audio/mp4a-latm", 128000, 44100, 2));
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < 10; i++) {
                long t = 1000 + (k * 10 + i) * 100000L;
                out.put(new miv.astudio.core.streams.data.DataByteBufferVideo(t, i == 0 ? 1 : 0, java.nio.ByteBuffer.wrap(new byte[100])));
                out.put(new miv.astudio.core.streams.data.DataByteBufferAudio(t, 0, java.nio.ByteBuffer.wrap(new byte[50])));
            }
            Thread.sleep(1100);
        }
        st.close();
        Thread.sleep(1500);
        java.nio.file.Files.walk(new File(miv.astudio.services.recorder.RecorderTools.getStorageDirs().get(rc.getStorage()).getPath()).toPath()).forEach(f -> System.out.println("FILE " + f + " " + f.toFile().length()));
        System.out.println("EV " + ev);
        System.out.println(L.getLogs());
    }

    @Test
    public void screen() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        MainActivity activity = RunApp.start();
        Scene scene = activity.getMainActivityCommon().getSceneCtrl().getScene();
        scene.addService(640, 360, 30, false, frame -> { });
        activity.getMainActivityCommon().getSceneCtrl().addAndSwitchNewLayer(false, "screen");
        RunApp.run(1500);
        ShadowActivity.IntentForResult req;
        while ((req = shadowOf(activity).getNextStartedActivityForResult()) != null) {
        System.out.println("REQ " + req.intent + " " + req.requestCode + " " + req.intent.getExtras());
        break; }
        java.util.List<String> calls = new java.util.ArrayList<>();
        android.os.Binder b = new android.os.Binder();
        b.attachInterface(new android.media.projection.IMediaProjection.Default() {
            @Override public void start(android.media.projection.IMediaProjectionCallback c) { calls.add("start"); }
            @Override public void stop() { calls.add("stop"); }
        }, "android.media.projection.IMediaProjection");
        android.os.Bundle extras = new android.os.Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", b);
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, new Intent().putExtras(extras));
        RunApp.run(1500);
        System.out.println("CALLS " + calls);
        android.hardware.display.DisplayManager dm = (android.hardware.display.DisplayManager) activity.getSystemService(android.content.Context.DISPLAY_SERVICE);
        for (android.view.Display d : dm.getDisplays()) System.out.println("DISPLAY " + d.getName() + " " + d);
        System.out.println(L.getLogs());
    }

    @Test
    public void anim() throws Exception {
        RunApp.start();
        for (String fmt : new String[]{"apng", "gif"}) {
            File f = new File(Environment.getExternalStorageDirectory(), "a." + (fmt.equals("apng") ? "png" : "gif"));
            f.getParentFile().mkdirs();
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=50x100:rate=5", "-frames:v", "3", "-f", fmt, f.getPath()).inheritIO().start();
            p.waitFor();
            miv.astudio.sources.picture.PictureParams pp = new miv.astudio.sources.picture.PictureParams("2" + f.getPath(), null, null, new miv.astudio.common.geometry.Size(640, 360));
            miv.astudio.sources.picture.PictureAnimated pa = new miv.astudio.sources.picture.PictureAnimated(pp, miv.astudio.sources.picture.PictureAnimated.getPictureAnimatedExt(pp));
            System.out.println(fmt + " SIZE " + pa.getSize());
            java.util.List<Long> delays = new java.util.ArrayList<>();
            miv.astudio.common.thread.MessagesHandler h = new miv.astudio.common.thread.MessagesHandler("anim", null, false) {
                @Override public void sendDelayed(String t, miv.astudio.common.thread.Messages m, long d, Object... o) { delays.add(d); }
                @Override public void send(String t, miv.astudio.common.thread.Messages m, Object... o) { delays.add(0L); }
            };
            try {
                for (int i = 0; i < 6; i++) {
                    System.out.println(fmt + " TEX " + pa.getTextureId(h) + " " + delays);
                    Thread.sleep(210);
                }
            } catch (Throwable e) { e.printStackTrace(System.out); }
        }
        System.out.println(L.getLogs());
    }

    @Test
    public void picture() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "pics");
        dir.mkdirs();
        int[] w = {200, 100, 300};
        for (int i = 0; i < 3; i++)
            ImageIO.write(new BufferedImage(w[i], 100, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, (char) ('a' + i) + ".jpg"));
        MainActivity activity = RunApp.start();
        Scene scene = activity.getMainActivityCommon().getSceneCtrl().getScene();
        scene.addService(640, 360, 30, false, frame -> { });
        activity.getMainActivityCommon().getSceneCtrl().addAndSwitchNewLayer(false, "picture");
        RunApp.run(300);
        PictureListDialog d = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof PictureListDialog) d = (PictureListDialog) f;
        find(d.getDialog().getWindow().getDecorView(), A.s(R.string.add_folder)).performClick();
        RunApp.run(500);
        ShadowActivity.IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("REQ " + req.intent + " " + req.requestCode);
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
        RunApp.run(500);
        ((AlertDialog) d.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RunApp.run(2000);
        SceneCfg sc = RootCfg.getShowSceneCfg();
        for (LayerCfg l : sc.getLayers()) System.out.println("LAYER " + l.getType() + " " + l.getId() + " " + scene.getSourceAspectRatio(l.getId()));
        View menus = activity.findViewById(R.id.buttonsMenusLayout);
        int id = sc.getLayers().get(1).getId();
        click(menus, A.s(R.string.picture) + " " + A.s(R.string.next));
        System.out.println("NEXT " + scene.getSourceAspectRatio(id));
        click(menus, A.s(R.string.picture) + " " + A.s(R.string.next));
        System.out.println("NEXT " + scene.getSourceAspectRatio(id));
        click(menus, A.s(R.string.picture) + " " + A.s(R.string.next));
        System.out.println("NEXT " + scene.getSourceAspectRatio(id));
        click(menus, A.s(R.string.picture) + " " + A.s(R.string.previous));
        System.out.println("PREV " + scene.getSourceAspectRatio(id));
        click(menus, A.s(R.string.layer) + " " + A.s(R.string.settings));
        miv.astudio.sources.picture.ui.PictureSettingsDialog sd = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof miv.astudio.sources.picture.ui.PictureSettingsDialog) sd = (miv.astudio.sources.picture.ui.PictureSettingsDialog) f;
        ArrayList<View> edits = new ArrayList<>();
        sd.getDialog().getWindow().getDecorView().findViewsWithText(edits, "0", View.FIND_VIEWS_WITH_TEXT);
        System.out.println("EDITS " + edits);
        ((android.widget.EditText) edits.get(0)).setText("1");
        for (int i = 0; i < 8; i++) { RunApp.run(400); System.out.println("SLIDE " + scene.getSourceAspectRatio(id)); }
        System.out.println(L.getLogs());
    }
}
