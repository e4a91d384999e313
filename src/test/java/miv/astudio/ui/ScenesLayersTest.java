/*
 * Drives the program under Robolectric from its real start (RunApp) through its menus, dialogs and
 * preview touches, then checks the configuration objects and the running scene that each action
 * changed. The test keeps the activity from RunApp.start in act, and the helpers read it, so they
 * work only after a test has started the program. @After ends the program, so each test starts
 * fresh. The touch helpers build MotionEvents on the preview frame and share downTime, so every
 * event of one gesture carries the time of its DOWN. Taps advance the main looper's clock with
 * clock, while drags and pinches wait with run after their events.
 */
package miv.astudio.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;

import javax.imageio.ImageIO;

import miv.astudio.R;
import miv.astudio.RunApp;
import miv.astudio.base.*;
import miv.astudio.core.scene.cfg.*;
import miv.astudio.modules.config.*;
import miv.astudio.sources.picture.ui.PictureListDialog;
import miv.astudio.ui.dialogs.common.ConfirmDialog;
import miv.astudio.ui.dialogs.scene.*;

import static android.view.MotionEvent.*;
import static miv.astudio.RunApp.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 (scenes) and 6 (layer editing) through the screen, from the program's start (RunApp). */
@RunWith(RobolectricTestRunner.class)
public class ScenesLayersTest {
    /**
     * Set by each test from RunApp.start. menu, touch and surface read it.
     */
    private MainActivity act;
    /**
     * Recorded by touch at ACTION_DOWN and reused for every later MOVE and UP, because all events
     * of one MotionEvent gesture must share the down time.
     */
    private long downTime;

    /** Each test ends the program as its process would end, so the next one starts afresh. */
    @After
    public void exitProgram() throws InterruptedException {
        RunApp.exit();
    }

    /** The shown view showing exactly text (or so described), or null. */
    private static View find(View root, String text) {
        // Returns the first match, or null when nothing shows the text. Callers such as
        // assertNull(menu(...)) use the null to check that a button is absent.
        List<View> vs = views(root, text);
        return vs.isEmpty() ? null : vs.get(0);
    }

    private static void tap(Fragment d, int id) {
        RunApp.tap(find(root(d), A.s(id)));
    }

    /**
     * Searches only the menu buttons container, so the same text in an open dialog is not found
     * here.
     */
    private View menu(String text) {
        return find(act.findViewById(R.id.buttonsMenusLayout), text);
    }

    private void tapMenu(int id) {
        RunApp.tap(menu(A.s(id)));
    }

    /** Picks item in the popup menu of a list row. */
    private static void popup(Fragment d, String row, int item) {
        ((View) find(root(d), row).getParent()).findViewById(R.id.listItemPopUpMenu).performClick();
        // The latest popup window recorded by the shadow application is the one that the
        // performClick above just opened. Its list items are MenuItems.
        ListView list = (ListView) shadowOf(getApplication()).getLatestPopupWindow().getContentView();
        // Clicks every item whose title matches. contentEquals is needed because a MenuItem title
        // is a CharSequence, not always a String.
        for (int i = 0; i < list.getCount(); i++)
            if (A.s(item).contentEquals(((MenuItem) list.getItemAtPosition(i)).getTitle())) list.performItemClick(null, i, 0);
        // Lets the picked menu action and any dialog it changes settle before the caller asserts.
        run(600);
    }

    @Test
    public void scenesCreateRenameReorderSwitchRemove() {
        act = RunApp.start();
        // The assertions below compare this same list object after UI actions, so they rely on it
        // showing the changes made through the dialogs.
        List<SceneCfg> scenes = Modules.getModule(Config.class).getRootCfg().getScenes();
        SceneCfg first = RootCfg.getShowSceneCfg();
        tapMenu(R.string.scenes);
        tap(dlg(ScenesManagerDialog.class), R.string.create_scene);
        ((EditText) root(dlg(SceneEditCreateDialog.class)).findFocus()).setText("intro");
        tap(dlg(SceneEditCreateDialog.class), R.string.create);
        // A new scene needs a source for its first layer. Once the cameras are picked, the new
        // scene is the one shown.
        tap(dlg(LayerSourceListDialog.class), R.string.device_cameras);
        SceneCfg second = RootCfg.getShowSceneCfg();
        // The new scene is appended after the existing one.
        assertEquals(List.of(first, second), scenes);
        // The scene controller's running scene must match the configuration, not only the menu.
        assertEquals(second.getId(), act.getMainActivityCommon().getSceneCtrl().getScene().getId());
        tapMenu(R.string._return);

        tapMenu(R.string.scene_settings);
        ((EditText) root(dlg(SceneEditCreateDialog.class)).findFocus()).setText("outro");
        tap(dlg(SceneEditCreateDialog.class), R.string.save);
        // The name is saved as "Outro" although "outro" was typed, and the menu button shows the
        // saved form.
        assertEquals("Outro", second.getName());
        assertNotNull(menu("Outro"));

        tapMenu(R.string.scenes);
        ScenesManagerDialog manager = dlg(ScenesManagerDialog.class);
        // The row is found by its shown name, so it must be "Outro" and not "outro".
        popup(manager, "Outro", R.string.move_up);
        assertEquals(List.of(second, first), scenes);
        // Tapping the row itself, not its popup, switches the shown scene.
        RunApp.tap(find(root(manager), first.getName())); // switch
        assertSame(first, RootCfg.getShowSceneCfg());
        assertEquals(first.getId(), act.getMainActivityCommon().getSceneCtrl().getScene().getId());

        tapMenu(R.string.scenes);
        popup(dlg(ScenesManagerDialog.class), "Outro", R.string.remove);
        // Removal waits for the confirm dialog. The list changes only after "yes".
        tap(dlg(ConfirmDialog.class), R.string.yes);
        assertEquals(List.of(first), scenes);
    }

    /** The host's part: the preview's surface is created and gets the view's size. */
    private void surface() {
        SurfaceView v = act.findViewById(R.id.screenSufaceView);
        // A Surface backed by a SurfaceTexture with texture name 1, standing in for the surface
        // that the host would create.
        Surface surface = new Surface(new SurfaceTexture(1));
        // The proxy answers only getSurface. Every other call returns null, so the callbacks may
        // rely on getSurface alone. A holder method with a primitive result would throw on the
        // null.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class[]{SurfaceHolder.class}, (p, m, a) -> m.getName().equals("getSurface") ? surface : null);
        // surfaceCreated goes to every callback registered on the view's fake holder. It comes
        // before surfaceChanged, as it would on a device.
        for (SurfaceHolder.Callback c : shadowOf(v).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(holder);
        // Format 0 with the view's laid-out size gives the preview its pixel size. The px to 65536
        // conversions in the layer test depend on this size.
        shadowOf(v).getFakeSurfaceHolder().emitSurfaceChanged(0, v.getWidth(), v.getHeight());
    }

    /** A touch on the preview (470x320 px, landscape) with one pointer per x,y pair. */
    private void touch(int action, float... xy) {
        // One pointer for each x,y pair. With an odd count, the last value is ignored.
        int n = xy.length / 2;
        PointerProperties[] pp = new PointerProperties[n];
        PointerCoords[] pc = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            (pp[i] = new PointerProperties()).id = i;
            (pc[i] = new PointerCoords()).x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        if (action == ACTION_DOWN) downTime = now;
        // Sent to the frame view over the surface. The obtain arguments are metaState 0,
        // buttonState 0, x and y precision 1, deviceId 0, edgeFlags 0, touchscreen source and
        // flags 0.
        act.findViewById(R.id.screenFrameView).dispatchTouchEvent(obtain(downTime, now, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** Taps are told apart by the looper's clock, scrolls and pinches by real time (run). */
    private static void clock(int ms) {
        // idleFor moves the paused main looper's clock forward by ms and runs the tasks that fall
        // due, such as a gesture detector's tap timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * For drag(235, 160, 59): DOWN at 235, MOVE to 264.5, MOVE to 294, UP at 294, all at y 160.
     */
    private void drag(float x, float y, float dx) {
        touch(ACTION_DOWN, x, y);
        touch(ACTION_MOVE, x + dx / 2, y); // past the touch slop
        // Real waiting between the two moves, as the drag is told apart by real time, not by the
        // looper clock.
        run(200);
        touch(ACTION_MOVE, x + dx, y);
        touch(ACTION_UP, x + dx, y);
        run(600);
    }

    /** Two fingers about x,y, vertically 200 px apart, then 280 (the pinch starts), then 420: 1.5 times. */
    private void pinch(float x, float y) {
        // Pointer 0 goes down 100 px above the centre.
        touch(ACTION_DOWN, x, y - 100);
        // With d = 100, pointer 1 goes down. The 1 << ACTION_POINTER_INDEX_SHIFT puts index 1 into
        // the action. The moves to 140 and 210 spread the two pointers symmetrically about y.
        for (int d : new int[]{100, 140, 210}) touch(d == 100 ? ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT : ACTION_MOVE, x, y - d, x, y + d);
        // Pointer 1 leaves first, then pointer 0 ends the gesture alone with one x,y pair.
        touch(ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, x, y - 210, x, y + 210);
        touch(ACTION_UP, x, y - 210);
        run(600);
    }

    private void tapAt(float x, float y) {
        // The DOWN and the UP are 30 ms apart on the looper clock, which is a short press and not
        // a long one.
        touch(ACTION_DOWN, x, y);
        clock(30);
        touch(ACTION_UP, x, y);
        // Only 100 ms of looper time pass after the UP. The test relies on two calls in a row
        // reading as one double tap, and on a further clock wait for a lone tap to count as a
        // single tap.
        clock(100);
    }

    @Test
    public void layerEditorGesturesSwitchMoveFocusZoomReset() throws Exception {
        File file = new File(getApplication().getFilesDir(), "p.jpg");
        // A 200x100 JPEG (an all-black image) in the app's files directory, to be handed back as
        // the picked file.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", file);
        act = RunApp.start();
        // Gives the preview its surface and size before any layer gesture.
        surface();
        SceneCfg scene = RootCfg.getShowSceneCfg();
        tapMenu(R.string.layer);
        tapMenu(R.string.add);
        tap(dlg(LayerSourceListDialog.class), R.string.picture);
        tap(dlg(PictureListDialog.class), R.string.add_files);
        // Answers the file picker started by "add files" with RESULT_OK and the JPEG's uri, as the
        // system picker would.
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        run(600);
        tap(dlg(PictureListDialog.class), R.string.add);
        LayerCfg picture = scene.getFocusLayer(); // at 16384, 16384 of 65536, 32768 wide and high
        // 59 px of 470 is about 8227 of 65536 units. x becomes 24576 (3 × 8192) rather than 16384
        // + 8227, so the move lands on a step of 8192.
        drag(235, 160, 59); // by its middle, 59 px of 470 to the right
        assertEquals(new RectCfg(24576, 16384, 32768, 32768), picture.getRectCfg());
        // The right edge at 24576 + 32768 = 57344 units is about 411 px, and the bottom at 49152
        // is 240 px of 320. Dragging the corner 59 px left narrows the width by one 8192 step,
        // from 32768 to 24576.
        drag(410, 239, -59); // by its bottom right corner
        assertEquals(new RectCfg(24576, 16384, 24576, 32768), picture.getRectCfg());
        pinch(235, 160); // about its middle, on the grid
        // 24576 × 1.5 = 36864 wide and 32768 × 1.5 = 49152 high, centred on the rect's old centre
        // (36864, 32768): x = 36864 − 18432 and y = 32768 − 24576.
        assertEquals(new RectCfg(18432, 8192, 36864, 49152), picture.getRectCfg());

        tapMenu(R.string.add);
        tap(dlg(LayerSourceListDialog.class), R.string.device_cameras);
        LayerCfg camera = scene.getFocusLayer();
        // The new camera layer is the last in the list, so move up is not offered.
        assertNull(menu(A.s(R.string.move_up)));
        tapMenu(R.string.move_down); // under the picture it overlaps
        // Index 0 is the whole-scene layer, so the two movable layers sit at indices 1 and 2.
        assertEquals(List.of(camera, picture), scene.getLayers().subList(1, 3));
        assertNull(menu(A.s(R.string.move_down))); // not under the whole-scene layer
        tapMenu(R.string.move_up);
        assertEquals(List.of(picture, camera), scene.getLayers().subList(1, 3));
        tapAt(147, 160);
        tapAt(147, 160); // a double tap: another source for the layer
        tap(dlg(LayerSourceListDialog.class), R.string.device_screen);
        assertEquals("screen", scene.getFocusLayer().getType());
        // The replaced layer keeps the camera's rect. Only its source changes.
        assertEquals(camera.getRectCfg(), scene.getFocusLayer().getRectCfg());
        tapMenu(R.string.delete);
        tap(dlg(ConfirmDialog.class), R.string.yes);
        // After the delete, only the picture is left above the whole-scene layer.
        assertEquals(List.of(picture), scene.getLayers().subList(1, scene.getLayers().size()));
        // 20 px is about 2789 units, left of the picture's x of 18432, so only the whole-scene
        // layer is under the tap.
        tapAt(20, 20);
        clock(400); // a single tap where only the whole-scene layer is
        assertEquals(0, scene.getFocusLayerIndex());
        tapMenu(R.string.scene_settings);
        tap(dlg(SceneEditCreateDialog.class), R.string.active_layer);
        // Rows of the active-layer dialog show the source kind with the file name in parentheses.
        RunApp.tap(find(root(dlg(SceneActiveLayerDialog.class)), A.s(R.string.picture) + " (p.jpg)"));
        assertSame(picture, scene.getFocusLayer());

        tapMenu(R.string._return);
        // Returning leaves the layer editor, so the touches below go to the crop of the picture,
        // not to the layer rect.
        assertFalse(A.getActivityState().isEnableEditor());
        // Waits until the running scene reports a nonzero aspect ratio for the picture's source.
        // This takes at most 30 rounds of run(100) and ends early once the ratio is known. If it
        // never is, the crop assertions below fail instead.
        for (int i = 0; i < 30 && act.getMainActivityCommon().getSceneCtrl().getScene().getSourceAspectRatio(picture.getId()) == 0; i++) run(100);
        // 264 px is about 36811 units, close to the picture's centre x of 36864.
        pinch(264, 160); // outside the editor: zooms into the picture
        assertFalse(picture.getCropCfg().isClear());
        drag(264, 160, 59); // and pans it
        assertNotEquals(0, picture.getCropCfg().cropX);
        tapMenu(R.string.minimize_layer);
        // Minimizing the layer removes its crop altogether (null), not just clears it.
        assertNull(picture.getCropCfg());
    }
}
