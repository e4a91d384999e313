/*
 * Keeps the shown scene's config and scene, builds the per-layer button menu for the focused layer
 * and turns taps, pinches and drags into layer edits or forwarded gestures. In editor mode, scale
 * and scroll events resize or move the focused layer's rectangle in a space where 65536 is the
 * full scene width or height. Outside editor mode, the same events are mapped into the focused
 * layer's own space and handed to the scene's tap gesture. A scale or scroll gesture snapshots the
 * rectangle on its first event, recomputes from that snapshot on every event and ends on the event
 * with doneAction set. init() must run before any gesture or editor call, because it fetches the
 * surface view they all draw through.
 */
package miv.astudio.ui;

import android.graphics.Point;

import java.util.List;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.core.scene.Scene;
import miv.astudio.core.scene.SceneGesture;
import miv.astudio.core.scene.cfg.LayerCfg;
import miv.astudio.core.scene.cfg.RectCfg;
import miv.astudio.core.scene.cfg.SceneCfg;
import miv.astudio.modules.Core;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.config.RootCfg;
import miv.astudio.modules.sources.SourceI;
import miv.astudio.modules.sources.SourceParams;
import miv.astudio.modules.sources.SourceViewMath;
import miv.astudio.modules.sources.Sources;
import miv.astudio.modules.sources.frame.FrameBuffer;
import miv.astudio.ui.btnmenu.ButtonsMenu;
import miv.astudio.ui.btnmenu.IconButton;
import miv.astudio.ui.btnmenu.SourceButtonsMenuCtrl;
import miv.astudio.ui.dialogs.common.ConfirmDialog;
import miv.astudio.ui.dialogs.scene.LayerSourceListDialog;
import miv.astudio.ui.surface.CoordPxTools;
import miv.astudio.ui.surface.SceneLayersDraw;
import miv.astudio.ui.surface.SceneSurfaceView;

/**
 * Scene controller: layer focus, layer editing and gesture handling
 */


public class SceneCtrl {
    /**
     * Owner activity wrapper; gives access to the renderer, the menu controller and the hint
     * display.
     */
    private final MainActivityCommon mainActivityCommon;

    private final Sources sources;

    /**
     * Runtime scene for the shown config; supplies the tap gesture, the frame buffer and refresh
     * requests.
     */
    private Scene scene;

    /**
     * Layer list, focus index and rectangles of the shown scene; every write to it is done under
     * the Config.apply() lock.
     */
    private SceneCfg sceneCfg;

    /**
     * Menu bound to the currently focused layer; null when no layer has focus or after a scene
     * change, so callers close it before replacing it.
     */
    private SourceButtonsMenuCtrl buttonsMenuCtrl;
    /**
     * Editor buttons, set only by initEditerButtons; btnStateCtrl reads them only when the editor
     * flag is on.
     */
    private IconButton switchBtn;
    private IconButton removeBtn;
    private IconButton upBtn;
    private IconButton downBtn;

    /**
     * Null until init() runs; the constructor's changeScene call therefore only sets sceneCfg and
     * scene.
     */
    private SceneSurfaceView sceneSurfaceView;

    /**
     * True from the first editor scale or scroll event of a gesture until the event with
     * doneAction, so the snapshot below is taken once per gesture.
     */
    private boolean startActionFlag = false;
    /**
     * Rectangle of the focused layer when the gesture began; each event computes the new rectangle
     * from it rather than from the last result.
     */
    private RectCfg startRectCfg;
    /**
     * Working copy that is rounded to the grid and then copied into the layer's rectangle.
     */
    private RectCfg tempRectCfg;
    /**
     * Drag mode chosen on the first scroll event: 0 moves, 1 to 4 drag the corner at (x,y),
     * (x+w,y), (x,y+h) or (x+w,y+h).
     */
    private int scrollAction;


    /**
     * Time in System.nanoTime() units of the last single tap; onSingleTap compares against it to
     * tell a fresh selection from repeated cycling.
     */
    private long lastSingleTapTick;

    /**
     * Constructor
     * @param mainActivityCommon Main activity
     */
    public SceneCtrl(MainActivityCommon mainActivityCommon) {
        this.mainActivityCommon = mainActivityCommon;
        sources = Modules.getModule(Sources.class);
        sceneCfg = RootCfg.getShowSceneCfg();
        changeScene(sceneCfg.getId());
    }

    public void init() {
        sceneSurfaceView = mainActivityCommon.getVideoScreenRenderer().getScreenSurfaceViewRenderer();
        if (sceneSurfaceView != null) {
            sceneSurfaceView.getSceneLayersDraw().init(sceneCfg);
        }
        showLayerMenu();
    }

    /**
     * The open menu is closed first so that showLayerMenu builds a new one for the new scene
     * instead of returning early on a matching layer id.
     */
    public void changeScene(int id) {
        sceneCfg = Modules.getModule(Config.class).getRootCfg().getSceneCfgById(id);
        scene = Modules.getModule(Core.class).getScenesManager().getScene(id);
        if (scene == null) return;
        if (buttonsMenuCtrl != null) {
            buttonsMenuCtrl.close();
            buttonsMenuCtrl = null;
        }
        if (sceneSurfaceView != null) {
            sceneSurfaceView.getSceneLayersDraw().init(sceneCfg);
            sceneSurfaceView.addService();
            showLayerMenu();
        }
    }

    /**
     * The rectangle and layer are created only when the source's params hand back a layer config
     * through the callback, so the menu and buttons are refreshed inside it too.
     */
    public void addAndSwitchNewLayer(boolean topLayer, String sourceType) {
        Sources sources = Modules.getModule(Sources.class);
        if (sources == null) return;
        SourceParams sourceParams = sources.getParams(sourceType);
        if (sourceParams != null) {
            sourceParams.getLayerConfig(layerConfig -> {
                synchronized (Config.apply()) {
                    RectCfg rectCfg;
                    // A top layer takes the focused layer's rectangle and so needs a focused layer
                    // to exist.
                    if (topLayer) {
                        LayerCfg focusLayer = sceneCfg.getFocusLayer();
                        rectCfg = focusLayer.getRectCfg();
                    } else {
                        // first layer fills the scene, others are centered at half size
                        if (sceneCfg.getLayers().isEmpty()) {
                            // In scene units 16384 is a quarter and 32768 half of 65536, so a
                            // later layer spans 16384 to 49152 on both axes.
                            rectCfg = new RectCfg(0, 0, 65536, 65536);
                        } else {
                            rectCfg = new RectCfg(16384, 16384, 32768, 32768);
                        }
                    }
                    sceneCfg.createLayer(sourceType, rectCfg, layerConfig, topLayer);

                    sceneCfg.setUpdate();
                }
                // Closing forces showLayerMenu to rebuild even when the focused layer's id looks
                // unchanged.
                if (buttonsMenuCtrl != null) {
                    buttonsMenuCtrl.close();
                    buttonsMenuCtrl = null;
                }
                showLayerMenu();
                btnStateCtrl();
            });
        }
    }

    /**
     * Does nothing without a focused layer; the dialog gets the "switch" mode and the focused
     * layer's type.
     */
    private void openSwitchLayerDialog() {
        if (sceneCfg.getFocusLayer() != null) {
            A.show(LayerSourceListDialog.class, "switch", sceneCfg.getFocusLayer().getType());
        }
    }

    /**
     * Turns off the editor overlay, restores the default buttons and clears the editor flag, then
     * redraws.
     */
    public void exitEditMode() {
        sceneSurfaceView.getSceneLayersDraw().showMode(false);
        mainActivityCommon.getMenuCtrl().initDefaultButtons();
        A.getActivityState().setEnableEditor(false);
        sceneSurfaceView.invalidate();
    }

    public void initEditerButtons(ButtonsMenu buttonsMenu) {
        // The flag is set first so that the btnStateCtrl call at the end does not return before
        // updating the buttons.
        A.getActivityState().setEnableEditor(true);
        buttonsMenu.clear();
        buttonsMenu.addButton(R.drawable.ic_return, R.string._return, () -> exitEditMode());
        buttonsMenu.addButton(R.drawable.ic_add, R.string.add, () ->
                A.show(LayerSourceListDialog.class, "add"));
        switchBtn = buttonsMenu.addButton(R.drawable.ic_switch, R.string.switch_layer_source, () -> openSwitchLayerDialog());
        removeBtn = buttonsMenu.addButton(R.drawable.ic_delete, R.string.delete, () ->
                        A.show(result -> {
                            // The layer is removed from the drawing by the focused id before the
                            // config drops it, because the focus is gone afterwards.
                            sceneSurfaceView.getSceneLayersDraw().removeLayer(sceneCfg.getFocusLayer().getId());

                            synchronized (Config.apply()) {
                                sceneCfg.removeFocusLayers();
                            }
                            // A focus index of -1 means no layer is left focused, so the menu for
                            // the removed layer is dropped.
                            if (sceneCfg.getFocusLayerIndex() == -1 && buttonsMenuCtrl != null) {
                                buttonsMenuCtrl.close();
                                buttonsMenuCtrl = null;
                            }
                            btnStateCtrl();
                            showLayerMenu();
                        }, ConfirmDialog.class, A.s(R.string.remove_layer))
        );
        upBtn = buttonsMenu.addButton(R.drawable.ic_up, R.string.move_up, () -> {
            synchronized (Config.apply()) {
                sceneCfg.moveFocusLayerToUp();
            }
            btnStateCtrl();
        });
        downBtn = buttonsMenu.addButton(R.drawable.ic_down, R.string.move_down, () -> {
            synchronized (Config.apply()) {
                sceneCfg.moveFocusLayerToDown();
            }
            btnStateCtrl();
        });
        if (sceneCfg != null) {
            sceneSurfaceView.getSceneLayersDraw().showMode(true);
            btnStateCtrl();
        }
    }

    // Generate menu by layer focus
    public void showLayerMenu() {
        // Returns early when the open menu already belongs to the focused layer, which keeps
        // repeated calls cheap.
        LayerCfg focusLayer = sceneCfg.getFocusLayer();
        if (buttonsMenuCtrl != null &&
                focusLayer != null && sceneCfg.getFocusLayer().getId() == buttonsMenuCtrl.getLayer().getId())
            return;
        if (buttonsMenuCtrl != null) {
            buttonsMenuCtrl.close();
            buttonsMenuCtrl = null;
        }
        if (focusLayer != null) {
            ButtonsMenu buttonsMenu = mainActivityCommon.getMenuCtrl().getLayerMenu();
            buttonsMenuCtrl = new SourceButtonsMenuCtrl(buttonsMenu, sceneCfg, sceneSurfaceView, focusLayer);
            SourceI source = sources.getSource(focusLayer.getType());
            if (source != null) {
                // The label is built on demand as the source name, ": " and the layer info,
                // passing the gesture's source layer when a tap gesture exists.
                buttonsMenu.setUpdateLabelListener(() -> {
                    SceneGesture sceneGesture = scene.getTapGesture();
                    return  new StringBuilder().append(source.getParams().getName())
                            .append(": ")
                            .append(SceneLayersDraw.getLayerInfo(sources, sceneCfg, focusLayer,
                                    (sceneGesture != null) ? sceneGesture.getSourceLayerI(focusLayer) : null))
                            .toString();
                });
            }

            scene.getTapGesture().setButtonsMenuCtrl(buttonsMenuCtrl);
        }
    }

    /**
     * Redraws the surface and, in editor mode only, shows or hides the switch, delete, up and down
     * buttons for the focused layer; the layer list runs bottom to top, as onSingleTap treats the
     * last entry as topmost.
     */
    private void btnStateCtrl() {
        sceneSurfaceView.invalidate();
        if (!A.getActivityState().isEnableEditor()) return;

        switchBtn.setVisibility(sceneCfg.getFocusLayer() != null);
        removeBtn.setVisibility(sceneCfg.getFocusLayer() != null);

        int focusLayerIndex = sceneCfg.getFocusLayerIndex();
        boolean canMoveUp = false;
        boolean canMoveDown = false;
        int index = 0;
        LayerCfg focusLayerCfg = null;
        // Walks the layers above the focus; the first one whose rectangle collides with the
        // focused one sets canMoveUp, and with none colliding it stays false.
        for (LayerCfg layerCfg : sceneCfg.getLayers()) {
            if (index == focusLayerIndex) {
                focusLayerCfg = layerCfg;
                index++;
                continue;
            }
            if (index <= focusLayerIndex || focusLayerCfg == null ||
                    !CoordPxTools.checkCollisionLayers(focusLayerCfg.getRectCfg(), layerCfg.getRectCfg())) {
                index++;
                continue;
            }
            // the first colliding upper layer decides
            canMoveUp = !CoordPxTools.checkOverlapLayer(focusLayerCfg.getRectCfg(), layerCfg.getRectCfg());
            break;
        }

        upBtn.setVisibility(canMoveUp);
        index = 0;
        // Walks the layers below the focus from the bottom; a collision sets canMoveDown and an
        // overlap then clears it, so the highest lower layer that matches either check decides.
        // With focus index -1 the loop stops at once and both stay false.
        for (LayerCfg belowLayerCfg : sceneCfg.getLayers()) {
            if (index >= focusLayerIndex) break;

            // Check collision with a lower layer
            if (CoordPxTools.checkCollisionLayers(focusLayerCfg.getRectCfg(), belowLayerCfg.getRectCfg())) {
                canMoveDown = true;
            }
            // Check overlap with a lower layer
            if (CoordPxTools.checkOverlapLayer(belowLayerCfg.getRectCfg(), focusLayerCfg.getRectCfg())) {
                canMoveDown = false;
            }
            index++;
        }

        downBtn.setVisibility(canMoveDown);

        scene.requestRefresh();
    }

    /**
     * Outside editor mode a double tap inside the focused layer is mapped to layer space, then to
     * the source frame via its aspect ratio and frame buffer size, and passed to the tap gesture;
     * a tap outside it acts as a single tap. In editor mode it opens the switch dialog.
     */
    public void onDoubleTap(int pixelX, int pixelY) {
        if (!A.getActivityState().isEnableEditor()) {
            Point p = translatePixelToFocusLayer(pixelX, pixelY);
            if (p != null) {
                LayerCfg layerCfg = sceneCfg.getFocusLayer();
                if (layerCfg == null) return;
                float sourceAspectRatio = scene.getSourceAspectRatio(layerCfg.getId());
                if (sourceAspectRatio == 0) return;
                FrameBuffer frameBuffer = scene.getFrameBuffer();
                if (frameBuffer == null) return;
                p = SourceViewMath.doubleClickTranslateCoord(
                        layerCfg, sourceAspectRatio, frameBuffer.getWidth(), frameBuffer.getHeight(), p);
                if (p != null) {
                    scene.getTapGesture().onDoubleTap(p);
                }
            } else {
                onSingleTap(pixelX, pixelY);
            }
            return;
        }
        openSwitchLayerDialog();
    }

    /**
     * Selects the layer under the tap, scanning from the top entry down. A tap outside the scene
     * area only stamps the time.
     */
    public void onSingleTap(int pixelX, int pixelY) {
        if (sceneSurfaceView == null) return;
        Point p = sceneSurfaceView.toCoord(pixelX, pixelY);
        if (p == null) {
            lastSingleTapTick = System.nanoTime();
            return;
        }
        List<LayerCfg> layerCfgs = sceneCfg.getLayers();
        int focusLayerIndex = sceneCfg.getFocusLayerIndex();
        int topLayerIndex = -1;
        int lowerLayerIndex = -1;
        int i = layerCfgs.size() - 1;
        while (i >= 0) {
            RectCfg rectCfg = layerCfgs.get(i).getRectCfg();
            if (rectCfg.x <= p.x && p.x < (rectCfg.x + rectCfg.w) &&
                    rectCfg.y <= p.y && p.y < (rectCfg.y + rectCfg.h)) {
                // The first hit found is the topmost layer containing the point.
                if (topLayerIndex == -1) {
                    // a tap long after the previous one selects the topmost layer
                    if (System.nanoTime() - lastSingleTapTick > 3000000000L) {
                        // 3000000000 ns is three seconds.
                        topLayerIndex = i;
                        break;
                    }
                    topLayerIndex = i;
                }
                // Within three seconds the scan goes on to the first hit below the current focus;
                // with layers 0, 1 and 2 all hit and focus 2, quick taps move focus to 1, then 0,
                // then back to 2 when no lower hit remains.
                if (i < focusLayerIndex) {
                    lowerLayerIndex = i;
                    break;
                }
            }
            i--;
        }
        if (topLayerIndex == -1) return;
        setFocusLayer(lowerLayerIndex != -1 ? lowerLayerIndex : topLayerIndex);
        lastSingleTapTick = System.nanoTime();
    }

    /**
     * index must be a valid position in the layer list. The config and buttons change only when
     * the index differs; outside editor mode the source name and layer info are shown as a hint.
     */
    public void setFocusLayer(int index) {
        boolean chageFocusLayerIndex = (index != sceneCfg.getFocusLayerIndex());
        if (chageFocusLayerIndex) {
            synchronized (Config.apply()) {
                sceneCfg.setFocusLayerIndex(index);
            }
            btnStateCtrl();
        }
        List<LayerCfg> layerCfgs = sceneCfg.getLayers();
        LayerCfg layerCfg = layerCfgs.get(index);
        SourceParams sourceParams = sources.getParams(layerCfg.getType());
        if (!A.getActivityState().isEnableEditor() && sourceParams != null) {
            String hintMsg = sourceParams.getName();
            String layerInfo = sceneSurfaceView.getSceneLayersDraw().getLayerInfo(layerCfg);
            if (layerInfo.length() > 0) hintMsg += "\n" + layerInfo;
            mainActivityCommon.showHintMessage(hintMsg);
        }
        sceneSurfaceView.getSceneLayersDraw().showFocusLayer();
        // After showFocusLayer the surface is redrawn again 1000 ms later.
        Modules.getActivityHandler().postDelayed(() -> sceneSurfaceView.invalidate(), 1000);
        // Outside editor mode the menu is requested even for the same layer; showLayerMenu skips
        // the rebuild if its layer id matches.
        if (chageFocusLayerIndex || !A.getActivityState().isEnableEditor()) showLayerMenu();
    }

    /**
     * Returns false while a gesture is already running, and true without a snapshot when nothing
     * is focused; the dup copies keep edits off the layer's rectangle until applyCurrentLayer.
     */
    private boolean startAction() {
        if (startActionFlag) return false;
        LayerCfg focusLayer = sceneCfg.getFocusLayer();
        if (focusLayer == null) return true;
        startActionFlag = true;
        startRectCfg = focusLayer.getRectCfg().dup();
        tempRectCfg = startRectCfg.dup();
        return true;
    }

    /**
     * Snaps the working rectangle to the grid, copies it into the focused layer under the config
     * lock and ends the gesture when doneAction is set.
     */
    private void applyCurrentLayer(boolean doneAction) {
        RectCfg rectCfg = sceneCfg.getFocusLayer().getRectCfg();
        int gridSize = 1;
        if (Pref.getBool(P.ALIGN_TO_GRID, true)) {
            // 65536 / 2^5 = 2048
            gridSize = (int) (65536.0 / Math.pow(2, 5));
        }
        // Rounds to the nearest grid multiple for non-negative values: with grid 2048, 3100
        // becomes (3100+1024)/2048*2048 = 4096 and 3000 becomes 2048. With grid 1 the value is
        // unchanged.
        tempRectCfg.x = ((tempRectCfg.x + (gridSize / 2)) / gridSize) * gridSize;
        tempRectCfg.w = ((tempRectCfg.w + (gridSize / 2)) / gridSize) * gridSize;

        tempRectCfg.y = ((tempRectCfg.y + (gridSize / 2)) / gridSize) * gridSize;
        tempRectCfg.h = ((tempRectCfg.h + (gridSize / 2)) / gridSize) * gridSize;

        synchronized (Config.apply()) {
            rectCfg.set(tempRectCfg);
            sceneCfg.setUpdate();
        }

        if (doneAction) {
            startActionFlag = false;
            btnStateCtrl();
        }
        sceneSurfaceView.invalidate();
        scene.requestRefresh();
    }

    /**
     * Returns null with no focused layer, outside the scene area or outside the focused rectangle;
     * otherwise the point scaled to 0..65536 across the layer.
     */
    private Point translatePixelToFocusLayer(int pixelX, int pixelY) {
        LayerCfg layerCfg = sceneCfg.getFocusLayer();
        if (layerCfg == null) return null;
        Point p = sceneSurfaceView.toCoord(pixelX, pixelY);
        if (p != null) {
            RectCfg rectCfg = sceneCfg.getFocusLayer().getRectCfg();
            if (!(rectCfg.x <= p.x && p.x < (rectCfg.x + rectCfg.w) &&
                    rectCfg.y <= p.y && p.y < (rectCfg.y + rectCfg.h))) {
                p = null;
            }
            if (p != null) {
                p.x -= rectCfg.x;
                // The long cast keeps the product, up to 65536 times 65536, from overflowing int;
                // with x 16384 and w 32768, scene x 32768 maps to 16384*65536/32768 = 32768, the
                // layer's middle.
                p.x = (int)((long)p.x  * 65536L / rectCfg.w);
                p.y -= rectCfg.y;
                p.y = (int)((long)p.y  * 65536L / rectCfg.h);
            }
        }
        return p;
    }

    public void onScale(float factor, int pixelX, int pixelY, boolean doneAction) {
        if (sceneCfg.getFocusLayer() == null) return;
        if (!A.getActivityState().isEnableEditor()) {
            // The forwarded point is null when the pinch centre lies outside the focused layer.
            scene.getTapGesture().onScale(factor, translatePixelToFocusLayer(pixelX, pixelY), doneAction);
            return;
        }
        startAction();
        // Width and height are scaled from the snapshot, so the factor is taken as relative to the
        // size at gesture start.
        tempRectCfg.w = (int)(startRectCfg.w * factor);
        if (tempRectCfg.x + tempRectCfg.w > 65536) {
            tempRectCfg.x = 65536 - tempRectCfg.w;
        }
        if (tempRectCfg.x < 0) tempRectCfg.x = 0;
        CoordPxTools.correctCoordW(tempRectCfg);
        // Keeps the centre fixed: with x 16384, w 32768 and factor 1.5 the width is 49152 and x
        // becomes 16384 + (32768 - 49152) / 2 = 8192.
        tempRectCfg.x = startRectCfg.x + (startRectCfg.w - tempRectCfg.w) / 2;
        CoordPxTools.correctCoordX(tempRectCfg);

        tempRectCfg.h = (int)(startRectCfg.h * factor);
        if (tempRectCfg.y + tempRectCfg.h > 65536) {
            tempRectCfg.y = 65536 - tempRectCfg.h;
        }
        if (tempRectCfg.y < 0) tempRectCfg.y = 0;
        CoordPxTools.correctCoordH(tempRectCfg);
        tempRectCfg.y = startRectCfg.y + (startRectCfg.h - tempRectCfg.h) / 2;
        CoordPxTools.correctCoordY(tempRectCfg);
        applyCurrentLayer(doneAction);
    }

    /**
     * True when the touch lies within touchWidthPx, converted to scene units per axis, of the
     * given scene point.
     */
    private boolean checkPointArea(int x, int y, int pixelX, int pixelY, int touchWidthPx) {
        Point p = sceneSurfaceView.toCoord(pixelX, pixelY);
        return p != null &&
                Math.abs(p.x - x) <= sceneSurfaceView.pixelToCoordX(touchWidthPx) &&
                Math.abs(p.y - y) <= sceneSurfaceView.pixelToCoordY(touchWidthPx);
    }

    public void onScroll(int x0, int y0, int pixelX, int pixelY, boolean doneAction) {
        if (sceneCfg.getFocusLayer() == null) return;
        if (!A.getActivityState().isEnableEditor()) {
            // Outside editor mode the offsets and position are converted from pixels to scene
            // units and forwarded.
            scene.getTapGesture().onScroll(
                    sceneSurfaceView.pixelToCoordX(x0),
                    sceneSurfaceView.pixelToCoordY(y0),
                    new Point (sceneSurfaceView.pixelToCoordX(pixelX), sceneSurfaceView.pixelToCoordY(pixelY)), doneAction);
            return;
        }
        if (startAction()) {
            // 0 - move, 1..4 - resize by a corner
            scrollAction = 0;
            // The corner test runs only on the gesture's first event, with a touch width of twice
            // the drawn corner radius, checked in the order of the four corners.
            int touchWidthPx = sceneSurfaceView.getSceneLayersDraw().getCornerRadiusPx() * 2;
            if (checkPointArea(startRectCfg.x, startRectCfg.y, pixelX, pixelY, touchWidthPx)) {
                scrollAction = 1;
            } else if (checkPointArea(startRectCfg.x + startRectCfg.w, startRectCfg.y, pixelX, pixelY, touchWidthPx)) {
                scrollAction = 2;
            } else if (checkPointArea(startRectCfg.x, startRectCfg.y + startRectCfg.h, pixelX, pixelY, touchWidthPx)) {
                scrollAction = 3;
            } else if (checkPointArea(startRectCfg.x + startRectCfg.w, startRectCfg.y + startRectCfg.h, pixelX, pixelY, touchWidthPx)) {
                scrollAction = 4;
            }
        }
        int dx = sceneSurfaceView.pixelToCoordX(x0);
        int dy = sceneSurfaceView.pixelToCoordY(y0);
        switch (scrollAction) {
            case 0: {
                // dx and dy are subtracted, so a negative offset moves the layer toward larger x
                // or y.
                tempRectCfg.x = startRectCfg.x - dx;
                CoordPxTools.correctCoordX(tempRectCfg);

                tempRectCfg.y = startRectCfg.y - dy;
                CoordPxTools.correctCoordY(tempRectCfg);
                break;
            }
            case 1: {
                // dx is held so the width stays at least RectCfg.MIN_SIZE; x shifts by -dx so the
                // edge at x+w stays put: x 10000, w 20000 and dx -3000 give w 17000 and x 13000,
                // right edge still 30000.
                if (dx < (RectCfg.MIN_SIZE - startRectCfg.w)) dx = RectCfg.MIN_SIZE - startRectCfg.w;
                tempRectCfg.w = startRectCfg.w + dx;
                CoordPxTools.correctCoordW(tempRectCfg);
                tempRectCfg.x = startRectCfg.x - dx;
                CoordPxTools.correctCoordX(tempRectCfg);
                if (dy < (RectCfg.MIN_SIZE - startRectCfg.h)) dy = RectCfg.MIN_SIZE - startRectCfg.h;
                tempRectCfg.h = startRectCfg.h + dy;
                CoordPxTools.correctCoordH(tempRectCfg);
                tempRectCfg.y = startRectCfg.y - dy;
                CoordPxTools.correctCoordY(tempRectCfg);
                break;
            }
            case 2: {
                // The far x edge moves with the drag while x is kept; the height is handled as in
                // the (x,y) corner case.
                tempRectCfg.w = startRectCfg.w - dx;
                CoordPxTools.correctCoordW(tempRectCfg);
                if (dy < (RectCfg.MIN_SIZE - startRectCfg.h)) dy = RectCfg.MIN_SIZE - startRectCfg.h;
                tempRectCfg.h = startRectCfg.h + dy;
                CoordPxTools.correctCoordH(tempRectCfg);
                tempRectCfg.y = startRectCfg.y - dy;
                CoordPxTools.correctCoordY(tempRectCfg);
                break;
            }
            case 3: {
                if (dx < (RectCfg.MIN_SIZE - startRectCfg.w)) dx = RectCfg.MIN_SIZE - startRectCfg.w;
                tempRectCfg.w = startRectCfg.w + dx;
                CoordPxTools.correctCoordW(tempRectCfg);
                tempRectCfg.x = startRectCfg.x - dx;
                CoordPxTools.correctCoordX(tempRectCfg);


                // The width changes as in the (x,y) corner case, while the height grows from the
                // far y edge with y kept.
                tempRectCfg.h = startRectCfg.h - dy;
                CoordPxTools.correctCoordH(tempRectCfg);
                break;
            }
            case 4: {
                // Both far edges move and x and y stay where they were.
                tempRectCfg.w = startRectCfg.w - dx;
                CoordPxTools.correctCoordW(tempRectCfg);

                tempRectCfg.h = startRectCfg.h - dy;
                CoordPxTools.correctCoordH(tempRectCfg);
                break;
            }
        }

        applyCurrentLayer(doneAction);
    }

    public Scene getScene() {
        return scene;
    }

    /**
     * Releases the layer menu; the same close-and-null step is used wherever the menu is replaced.
     */
    public void close() {
        if (buttonsMenuCtrl != null) {
            buttonsMenuCtrl.close();
            buttonsMenuCtrl = null;
        }
    }
}
