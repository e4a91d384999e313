/*
 * Base for the element a unique source keeps per layer: subclasses implement the crop-and-size
 * update and close, and applying settings reruns that update with both arguments null, so
 * implementations must accept nulls.
 */
package miv.astudio.modules.sources.unique;

import android.graphics.Point;

import miv.astudio.common.geometry.Size;
import miv.astudio.core.scene.cfg.CropCfg;
import miv.astudio.modules.sources.SourceLayerI;
import miv.astudio.ui.btnmenu.ButtonsMenuCtrl;

public abstract class UniqueSourceImplBase implements SourceLayerI {
    protected String info;

    public abstract void layerUpdate(CropCfg crop, Size outSize);

    public void layerUpdate() {
        layerUpdate(null, null);
    }

    @Override
    public String getInfo() {
        return info;
    }

    @Override
    public void applySetttings() {
        layerUpdate();
    }

    @Override
    public void addMenu(ButtonsMenuCtrl ctrl) {

    }

    @Override
    public void doubleTap(Point coord) {

    }

    public abstract void close();

}
