/*
 * Settings of one layer in a scene: a fixed id and source type, its position rectangle, and
 * optional crop, audio level, decoration and source-specific configs. The crop config stays null
 * while no zoom, crop or fit is in use. setFit, setScale and setCropCfg create or drop it to keep
 * that rule. Audio level and decoration configs are created on first access. dup copies the
 * rectangle and crop but reuses the decoration and source-config objects.
 */
package miv.astudio.core.scene.cfg;

import miv.astudio.common.Clazz;
import miv.astudio.common.Dupable;
import miv.astudio.core.audio.cfg.AudioLevelCfg;
import miv.astudio.core.decor.DecorCfg;

public class LayerCfg implements Dupable<LayerCfg>, DecorCfg.DecorI {
    private final int id;
    private final String type;

    private final RectCfg rectCfg;
    private CropCfg cropCfg;
    private AudioLevelCfg audiolevelCfg;
    private DecorCfg decorCfg;
    private Clazz<?> sourceCfg;

    public LayerCfg(int id, String type, RectCfg rectCfg, Object sourceCfg) {
        this.id = id;
        this.rectCfg = rectCfg;
        this.type = type;
        // The source config is wrapped in Clazz; getSourceCfg unwraps it and returns null when
        // none was given.
        if (sourceCfg != null) this.sourceCfg = new Clazz<Object>(sourceCfg);
    }

    /**
     * Created on first call with false; synchronized so two threads cannot each create their own
     * instance.
     */
    public synchronized AudioLevelCfg getAudiolevelCfg() {
        if (audiolevelCfg == null) audiolevelCfg = new AudioLevelCfg(false);
        return audiolevelCfg;
    }

    public DecorCfg getDecorCfg() {
        if (decorCfg == null) decorCfg = new DecorCfg();
        return decorCfg;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public RectCfg getRectCfg() {
        return rectCfg;
    }

    public CropCfg getCropCfg() {
        return cropCfg;
    }

    public Object getSourceCfg() {
        return sourceCfg == null ? null : sourceCfg.get();
    }

    public LayerCfg dup() {
        LayerCfg r = new LayerCfg(id, type, rectCfg.dup(), null);
        r.sourceCfg = sourceCfg;

        if (cropCfg != null) r.cropCfg = cropCfg.dup();

        //TODO audiolevelCfg
        r.decorCfg =  decorCfg;

        r.sourceCfg = sourceCfg;
        return r;
    }

    public boolean existsDecorFilter() {
        if (decorCfg == null) return false;
        return decorCfg.existsDecorFilter();
    }

    public boolean isFit() {
        return cropCfg != null ? cropCfg.fit : false;
    }

    public void setFit(boolean fit) {
        if (fit) {
            if (cropCfg == null) cropCfg = new CropCfg();
            cropCfg.fit = true;
            // Turning fit on resets the stored scale to MULT (1x), and CropCfg.getScale then
            // derives the effective zoom from the aspect ratio.
            cropCfg.setScale(CropCfg.MULT);
        } else {
            if (cropCfg != null) {
                cropCfg = null;
            }
        }
    }

    public void setCropCfg(CropCfg cropCfg) {
        // Passing null for a fitted crop resets only its offset and scale, so the fit flag stays
        // on.
        if (cropCfg == null && this.cropCfg != null) {
            if (this.cropCfg.fit) {
                this.cropCfg.clear();
                return;
            }
        }
        this.cropCfg = cropCfg;
    }

    public void setScale(int s) {
        // Example: s=100 with no fit drops the crop config. s=150, or any s while fit is on,
        // stores the value and creates a config if needed.
        if (s <= CropCfg.MULT && (cropCfg == null || !cropCfg.fit)) {
            cropCfg = null;
        } else {
            if (cropCfg == null) {
                cropCfg = new CropCfg();
            }
            cropCfg.setScale(s);
        }
    }
}
