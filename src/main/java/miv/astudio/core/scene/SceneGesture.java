/*
 * Turns pinch and drag gestures on a scene into scale and crop changes for the focused layer, and
 * forwards double taps and button menus to that layer's source handler. A gesture works from
 * startCropCfg, a copy of the crop taken at its first event. Each event recomputes from that copy,
 * so factors and distances act relative to the copy instead of adding up. After an event flagged
 * begin, the copy is cleared, so the next event takes a fresh one. Changes are written into the
 * layer under the Config.apply() lock, the config is marked updated, and the scene is asked to
 * refresh.
 */
package miv.astudio.core.scene;

import android.graphics.Point;

import miv.astudio.core.scene.cfg.CropCfg;
import miv.astudio.core.scene.cfg.LayerCfg;
import miv.astudio.core.scene.cfg.SceneCfg;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.sources.SourceI;
import miv.astudio.modules.sources.SourceLayerI;
import miv.astudio.modules.sources.SourceViewMath;
import miv.astudio.modules.sources.Sources;
import miv.astudio.modules.sources.frame.FrameBuffer;
import miv.astudio.ui.btnmenu.SourceButtonsMenuCtrl;

public class SceneGesture implements TapGestureI {
    private final SceneCfg sceneCfg;
    private final Scene scene;
    private final Sources sources;
    /**
     * Cache for getSourceLayerI: the lookup is redone only when the layer object passed in differs
     * by reference.
     */
    private LayerCfg lastLayerCfg = null;
    private SourceButtonsMenuCtrl buttonsMenuCtrl;
    /**
     * Pending menu controller. It is cleared once attached, while buttonsMenuCtrl is kept for the
     * reset button.
     */
    private SourceButtonsMenuCtrl buttonsMenuCtrlSet;
    private SourceLayerI sourceLayerI;
    private CropCfg startCropCfg;

    public SceneGesture(SceneCfg sceneCfg, Scene scene, Sources sources) {
        this.sceneCfg = sceneCfg;
        this.scene = scene;
        this.sources = sources;
    }

    @Override
    public void onScale(float scaleFactor, Point center, boolean begin) {
        if (sceneCfg == null) {
            return;
        }
        LayerCfg layer = sceneCfg.getFocusLayer();
        if (layer == null) {
            return;
        }
        float sourceAspectRatio = scene.getSourceAspectRatio(layer.getId());
        if (sourceAspectRatio == 0) {
            return;
        }

        FrameBuffer frameBuffer = scene.getFrameBuffer();
        if (frameBuffer == null) {
            return;
        }
        CropCfg cropCfgOrig = layer.getCropCfg();
        if (startCropCfg == null) {
            // A layer with no crop starts from a default CropCfg, so pinching works even before
            // any crop exists.
            startCropCfg = cropCfgOrig != null ? cropCfgOrig.dup() : new CropCfg();
        }
        CropCfg cropCfg = startCropCfg.dup();
        float aspectRatio = layer.getRectCfg().getAspectRatio(frameBuffer.getWidth(), frameBuffer.getHeight());
        int orig = startCropCfg.getScaleOrig(aspectRatio, sourceAspectRatio);
        // The target scale is the starting scale times the factor, truncated; e.g. 100 * 1.5 gives
        // 150.
        int scale = (int)(orig * scaleFactor);

        SourceViewMath.calcScale(layer, cropCfg, scale, sourceAspectRatio, frameBuffer.getWidth(), frameBuffer.getHeight(), center);

        int newScale = cropCfg.getScaleOrig(aspectRatio, sourceAspectRatio);
        // The change is written back when the layer had no crop or the scale actually changed.
        // cropX and cropY are copied only if the layer has a crop after setScale.
        if ((cropCfgOrig == null) || (orig != newScale)) {
            synchronized (Config.apply()) {
                layer.setScale(newScale);
                CropCfg cropCfgTemp = layer.getCropCfg();
                if (cropCfgTemp != null) {
                    cropCfgTemp.cropX = cropCfg.cropX;
                    cropCfgTemp.cropY = cropCfg.cropY;
                }
                sceneCfg.setUpdate();
            }
            // Any scale other than 100 shows the reset button; a scale of exactly 100 removes it.
            if (newScale != 100) {
                buttonsMenuCtrl.addResetButton();
            } else {
                buttonsMenuCtrl.removeResetButton();
            }
            scene.requestRefresh();
        }
        if (begin) {
            startCropCfg = null;
        }
    }

    @Override
    public void onScroll(int distanceX, int distanceY, Point last, boolean begin) {
        if (sceneCfg == null) {
            return;
        }
        LayerCfg layer = sceneCfg.getFocusLayer();
        if (layer == null) {
            return;
        }
        CropCfg cropCfgOrig = layer.getCropCfg();
        // Dragging is ignored on a layer with no crop config.
        if (cropCfgOrig == null) {
            return;
        }
        float sourceAspectRatio = scene.getSourceAspectRatio(layer.getId());
        if (sourceAspectRatio == 0) {
            return;
        }
        FrameBuffer frameBuffer = scene.getFrameBuffer();
        if (frameBuffer == null) {
            return;
        }
        if (startCropCfg == null) {
            startCropCfg = cropCfgOrig.dup();
        }
        CropCfg cropCfg = startCropCfg.dup();

        SourceViewMath.calcScroll(cropCfg, sourceAspectRatio, distanceX, distanceY, layer, frameBuffer.getWidth(), frameBuffer.getHeight());

        // The change is saved, and the reset button shown, only when the drag moved the crop
        // offset.
        if ((startCropCfg.cropX != cropCfg.cropX) || (startCropCfg.cropY != cropCfg.cropY)) {
            synchronized (Config.apply()) {
                cropCfgOrig.set(cropCfg);
                sceneCfg.setUpdate();
            }
            buttonsMenuCtrl.addResetButton();
            scene.requestRefresh();
        }
        if (begin) {
            startCropCfg = null;
        }
    }

    @Override
    public void onDoubleTap(Point point) {
        if (point == null) {
            return;
        }
        LayerCfg layer = sceneCfg.getFocusLayer();
        if (layer == null) {
            return;
        }
        SourceLayerI sourceLayerI = getSourceLayerI(layer);
        if (sourceLayerI == null) {
            return;
        }
        sourceLayerI.doubleTap(point);
    }

    /**
     * Stores the controller and tries to attach its menu at once. Scene.update() calls addMenu on
     * each pass until attaching succeeds.
     */
    public void setButtonsMenuCtrl(SourceButtonsMenuCtrl buttonsMenuCtrl) {
        synchronized (this) {
            this.buttonsMenuCtrl = buttonsMenuCtrl;
            this.buttonsMenuCtrlSet = buttonsMenuCtrl;
            this.addMenu();
        }
    }

    public void addMenu() {
        synchronized (this) {
            if (this.buttonsMenuCtrlSet == null) {
                return;
            }
            // The cache is cleared so the lookup always runs again for the menu's layer.
            this.lastLayerCfg = null;
            SourceLayerI sourceLayerIItem = this.getSourceLayerI(this.buttonsMenuCtrlSet.getLayer());
            if (sourceLayerIItem != null) {
                sourceLayerIItem.addMenu(this.buttonsMenuCtrlSet);
                this.buttonsMenuCtrlSet = null;
            }
        }
    }

    /**
     * Returns null when no source exists for the layer type. A failed handler lookup clears the
     * cache so the next call tries again.
     */
    public SourceLayerI getSourceLayerI(LayerCfg layerCfg) {
        if (this.lastLayerCfg != layerCfg) {
            SourceI sourceI = this.sources.getSource(layerCfg.getType());
            if (sourceI == null) {
                return null;
            }
            this.sourceLayerI = sourceI.getSourceLayerI(this.sceneCfg.getId(), layerCfg.getId());
            if (this.sourceLayerI != null) {
                this.lastLayerCfg = layerCfg;
            } else {
                this.lastLayerCfg = null;
            }
        }
        return this.sourceLayerI;
    }
}
