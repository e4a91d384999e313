/*
 * Runs the camera, screen-capture and picture sources inside the started app, driving them through
 * its dialogs and menu buttons. start() grants permissions, launches the app and attaches a frame
 * sink as the scene's consumer. The helpers find dialogs and views by their shown text or content
 * description. Waits are done by RunApp.run in fixed steps. The camera test checks the Camera
 * parameters the source sets. The screen test plays the host's side of projection consent. The
 * picture test tells pictures apart by the aspect ratio the scene reports for a layer, and checks
 * animated-PNG timing with a handler that records delays.
 */
package miv.astudio.sources;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import miv.astudio.R;
import miv.astudio.RunApp;
import miv.astudio.base.A;
import miv.astudio.base.MainActivity;
import miv.astudio.base.Modules;
import miv.astudio.common.geometry.Size;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.core.scene.Scene;
import miv.astudio.core.scene.cfg.LayerCfg;
import miv.astudio.core.streams.StreamEnd;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.config.RootCfg;
import miv.astudio.modules.sources.SourceI;
import miv.astudio.modules.sources.Sources;
import miv.astudio.sources.camera.DevCameraCfg;
import miv.astudio.sources.camera.camapi1.Camera1Cfg;
import miv.astudio.sources.camera.camapi1.Camera1Impl;
import miv.astudio.sources.camera.camapi1.ui.Camera1ExposureDialog;
import miv.astudio.sources.camera.camapi1.ui.Camera1ResolutionDialog;
import miv.astudio.sources.camera.camapi1.ui.CameraSettingsDialog;
import miv.astudio.sources.picture.PictureAnimated;
import miv.astudio.sources.picture.PictureParams;
import miv.astudio.sources.picture.ui.PictureListDialog;
import miv.astudio.sources.picture.ui.PictureSettingsDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The three sources in the running program. The scene draws its layers only for a consumer (the preview
 * surface or a service's video encoder); here a plain frame sink takes that place.
 */
@RunWith(RobolectricTestRunner.class)
public class SourcesTest {
    private MainActivity activity;
    private Scene scene;

    /**
     * The sink's 640x360, 30 fps entry drops every frame it is given; its only job is to make the
     * scene draw its layers.
     */
    private void start(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        activity = RunApp.start();
        scene = activity.getMainActivityCommon().getSceneCtrl().getScene();
        scene.addService(640, 360, 30, false, frame -> { });
    }

    /**
     * Returns the first shown fragment of the class, or fails the test.
     */
    private <T extends Fragment> T dialog(Class<T> c) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (c.isInstance(f)) return c.cast(f);
        throw new AssertionError(c.getSimpleName() + " not shown");
    }

    /**
     * Takes the first match; with no match, get(0) throws IndexOutOfBoundsException.
     */
    private static View view(View root, String text, int flags) {
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, text, flags);
        return views.get(0);
    }

    private static View inDialog(Fragment d, String text) {
        return view(RunApp.root(d), text, View.FIND_VIEWS_WITH_TEXT);
    }

    /** Waits up to 3 s for the layer to show the picture of that aspect ratio. */
    private void waitRatio(int layer, float ratio) {
        // Up to 30 steps of 100 ms. The ratio is compared exactly, and the assertion allows no
        // tolerance.
        for (int i = 0; i < 30 && scene.getSourceAspectRatio(layer) != ratio; i++) RunApp.run(100);
        assertEquals(ratio, scene.getSourceAspectRatio(layer), 0);
    }

    /** Clicks a list row of a dialog by its text. */
    private static void pick(Fragment d, String text) {
        ((View) inDialog(d, text).getParent()).performClick();
        // The 500 ms lets the dialog that the row opens appear.
        RunApp.run(500);
    }

    /** Presses a button of the main screen's menus by its description. */
    private void press(String desc) {
        // The description is matched only inside the menus' button layout, e.g. "Layer Settings"
        // built from two strings.
        view(activity.findViewById(R.id.buttonsMenusLayout), desc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        RunApp.run(700);
    }

    @Test
    public void cameraOpensWithItsConfigAndSettingsChangeIt() {
        start(Manifest.permission.CAMERA);
        Camera1Cfg.CameraCfg cfg = Config.getSourceCfg(DevCameraCfg.class).getCamera1Cfg().get(0);
        cfg.resIndex = 0; // 320x240 of the host camera's 320x240, 640x480
        cfg.fpsIndex = 1; // 10-30 of (15000,15000), (10000,30000)
        RunApp.run(1500); // the scene's camera layer opens the camera
        Camera.Parameters params = Camera1Impl.getCameraParameters();
        assertEquals(320, params.getPreviewSize().width);
        int[] fps = new int[2];
        params.getPreviewFpsRange(fps);
        // The fps range is in thousandths of a frame per second: 10000..30000 is 10..30 fps.
        assertArrayEquals(new int[]{10000, 30000}, fps);

        press(A.s(R.string.layer) + " " + A.s(R.string.settings));
        pick(dialog(CameraSettingsDialog.class), A.s(R.string.resolution));
        // Selecting the second resolution should reopen the camera at 640 wide.
        inDialog(dialog(Camera1ResolutionDialog.class), "640x480").performClick();
        RunApp.run(1000);
        assertEquals(640, Camera1Impl.getCameraParameters().getPreviewSize().width);

        pick(dialog(CameraSettingsDialog.class), A.s(R.string.exposure));
        SeekBar bar = RunApp.view(RunApp.root(dialog(Camera1ExposureDialog.class)), SeekBar.class);
        // Progress 8 on a bar starting at -6 gives -6 + 8 = 2, the compensation asserted below.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 8, true); // -6..6 in steps of 1
        RunApp.run(1000);
        assertEquals(2, Camera1Impl.getCameraParameters().getExposureCompensation());
    }

    @Test
    public void screenAsksConsentAndOpensProjection() {
        start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        activity.getMainActivityCommon().getSceneCtrl().addAndSwitchNewLayer(false, "screen");
        RunApp.run(1500);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Consent is asked through the system's projection permission activity, started for a
        // result.
        assertTrue(consent.intent.getComponent().getClassName().endsWith("MediaProjectionPermissionActivity"));

        // The host's side of a granted consent: the result carries the projection's binder.
        List<String> calls = new ArrayList<>();
        Binder projection = new Binder();
        // attachInterface makes the binder return this local object, so the app's start call is
        // recorded in-process rather than crossing a real IPC boundary.
        projection.attachInterface(new IMediaProjection.Default() {
            @Override
            public void start(IMediaProjectionCallback callback) {
                calls.add("start");
            }
        }, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // The binder goes under the extra key that the platform's projection result uses.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent().putExtras(extras));
        RunApp.run(1500);
        // A list with one entry shows start was called exactly once.
        assertEquals(List.of("start"), calls);
        // Index 1 is the first display after the default one, the virtual display made for the
        // capture.
        Display capture = ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()[1];
        assertEquals(A.s(R.string.app_name) + "_ScreenCapture", capture.getName());

        // Internal audio: a second consumer of the screen's sound keeps the running capture.
        SourceI source = Modules.getModule(Sources.class).getSource("screen");
        // The private fields are reached by reflection; "camera" holds the screen capture object.
        Object screen = ReflectionHelpers.getField(source, "camera");
        source.attachAudioStream(new StreamEnd());
        RunApp.run(1000);
        Object audio = ReflectionHelpers.getField(screen, "screenAudioCapture");
        assertNotNull(audio);
        source.attachAudioStream(new StreamEnd());
        RunApp.run(1000);
        // The same instance after the second attach shows the audio capture was not recreated.
        assertSame(audio, ReflectionHelpers.getField(screen, "screenAudioCapture"));
    }

    @Test
    public void pictureFolderStepsAndSlideshowAndAnimatedPng() throws Exception {
        // Three pictures told apart by their aspect ratio, which the layer's frames carry.
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures");
        folder.mkdirs();
        // With a height of 100, the three pictures have ratios 2, 1 and 3 in file-name order.
        int[] widths = {200, 100, 300};
        for (int i = 0; i < 3; i++)
            ImageIO.write(new BufferedImage(widths[i], 100, BufferedImage.TYPE_INT_RGB), "jpg", new File(folder, "p" + i + ".jpg"));
        start();
        activity.getMainActivityCommon().getSceneCtrl().addAndSwitchNewLayer(false, "picture");
        RunApp.run(300);
        inDialog(dialog(PictureListDialog.class), A.s(R.string.add_folder)).performClick();
        RunApp.run(500);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        // The picker's result is the folder's file Uri.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        RunApp.run(500);
        ((AlertDialog) dialog(PictureListDialog.class).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RunApp.run(1500);
        List<LayerCfg> layers = RootCfg.getShowSceneCfg().getLayers();
        // The picture layer is the last one added, so its id is at the end of the list.
        int layer = layers.get(layers.size() - 1).getId();
        waitRatio(layer, 2f);

        String picture = A.s(R.string.picture) + " ";
        press(picture + A.s(R.string.next));
        waitRatio(layer, 1f);
        press(picture + A.s(R.string.next));
        waitRatio(layer, 3f);
        // The third Next wraps around to p0, with ratio 2. Previous then returns to p2, with ratio
        // 3.
        press(picture + A.s(R.string.next)); // wraps to the first
        press(picture + A.s(R.string.previous));
        waitRatio(layer, 3f);

        press(A.s(R.string.layer) + " " + A.s(R.string.settings));
        ((EditText) inDialog(dialog(PictureSettingsDialog.class), "0")).setText("1"); // slideshow every second
        long shown = System.currentTimeMillis();
        waitRatio(layer, 2f);
        waitRatio(layer, 1f);
        // Going from ratio 3 to 2 to 1 takes two one-second steps. The 1900 ms bound leaves 100 ms
        // of slack.
        assertTrue(System.currentTimeMillis() - shown >= 1900);

        // An animated PNG: each frame decoded once into its own texture, shown for its delay, then replayed.
        File apng = new File(folder, "anim.png");
        // Three 50x100 frames at 5 fps give a 200 ms delay per frame. The exit code must be 0.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=50x100:rate=5",
                "-frames:v", "3", "-f", "apng", apng.getPath()).inheritIO().start().waitFor());
        // The "2" prefix marks the entry as a file path, and 640x360 is the layer size.
        PictureParams params = new PictureParams("2" + apng, null, null, new Size(640, 360));
        PictureAnimated animated = new PictureAnimated(params, PictureAnimated.getPictureAnimatedExt(params));
        assertEquals(new Size(50, 100), animated.getSize());
        List<Long> delays = new ArrayList<>();
        // Records each delay the animation asks for instead of scheduling it.
        MessagesHandler render = new MessagesHandler("render", null, false) {
            @Override
            public void sendDelayed(String tag, Messages m, long ms, Object... data) {
                delays.add(ms);
            }
        };
        int[] textures = new int[6];
        // Calls are 210 ms apart, just past the 200 ms frame delay, so each call lands on the next
        // frame. Six calls cover two full loops.
        for (int i = 0; i < 6; i++) {
            textures[i] = animated.getTextureId(render);
            Thread.sleep(210);
        }
        assertNotEquals(textures[0], textures[1]);
        assertNotEquals(textures[1], textures[2]);
        // The second loop returns the first loop's textures, so each frame is decoded into a
        // texture only once.
        assertArrayEquals(new int[]{textures[0], textures[1], textures[2]}, new int[]{textures[3], textures[4], textures[5]});
        // Each delay must lie in (100, 200] ms, no longer than the 200 ms frame time.
        for (long ms : delays) assertTrue(ms + " ms", ms > 100 && ms <= 200);
        animated.close();
    }
}
