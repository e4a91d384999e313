/*
 * Identifies one use of a source in a scene by scene id and source config id, along with the
 * layer's size, fps and config. Equality compares scene, fps, size, rect and crop but not the
 * source config id. getCropSize derives the cropped size and caches it.
 */
package miv.astudio.modules.sources.global;

import miv.astudio.common.Utils;
import miv.astudio.common.geometry.Size;
import miv.astudio.core.scene.cfg.CropCfg;
import miv.astudio.core.scene.cfg.LayerCfg;

public class GlobalSourceSceneLayer {
    public int sceneId;
    public int sourceCfgId;
    public LayerCfg layerCfg;
    public Size layerSize;
    private Size cropSize = null;
    public double fps;

    public GlobalSourceSceneLayer(int sceneId, int sourceCfgId) {
        this.sceneId = sceneId;
        this.sourceCfgId = sourceCfgId;
    }

    public GlobalSourceSceneLayer(int sceneId, LayerCfg layerCfg, Size layerSize, double fps) {
        this.sceneId = sceneId;
        this.sourceCfgId = layerCfg.getId();
        this.layerCfg = layerCfg;
        this.layerSize = layerSize;
        this.fps = fps;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GlobalSourceSceneLayer))
            return false;
        GlobalSourceSceneLayer other = (GlobalSourceSceneLayer) o;
        return other.sceneId == this.sceneId &&
                other.fps == this.fps &&
                Utils.equals(other.layerSize, this.layerSize) &&
                Utils.equals(other.layerCfg.getRectCfg(), this.layerCfg.getRectCfg()) &&
                Utils.equals(other.layerCfg.getCropCfg(), this.layerCfg.getCropCfg());
    }

    public Size getCropSize() {
        // The cached size is never reset, so later changes to layerSize or the crop config are not
        // reflected.
        if (cropSize != null)
            return cropSize;
        CropCfg cropCfg = this.layerCfg.getCropCfg();
        // Without a crop config the full layer size is returned, and it is not cached.
        if (cropCfg == null)
            return layerSize;
        // The scale is divided by 100, so it acts as a percentage of both sides. For example,
        // 1920×1080 at scale 50 gives 960×540. Both arguments to getScale are the layer's own
        // aspect ratio.
        float sizeAspectRatio = this.layerSize.getAspectRatio();
        return cropSize = new Size(
                (int) (((long) this.layerSize.getWidth() * cropCfg.getScale(sizeAspectRatio, sizeAspectRatio)) / 100l),
                (int) (((long) this.layerSize.getHeight() * cropCfg.getScale(sizeAspectRatio, sizeAspectRatio)) / 100l)
        );
    }

    public String getId() {
        // For example, scene 3 with source config 7 gives "3_7".
        return sceneId + "_" + sourceCfgId;
    }

    @Override
    public String toString() {
        return getId() + (layerSize != null ? " " + layerSize.toString() : "") + " " + fps + "fps";
    }
}
