/*
 * Describes the picture source for source selection. A new layer's config comes from the picture
 * list dialog opened on a fresh PictureLayerCfg. isCropable reports that picture layers cannot be
 * cropped.
 */
package miv.astudio.sources.picture;

import miv.astudio.base.A;
import miv.astudio.common.calls.CallObj;
import miv.astudio.modules.sources.SourceParams;
import miv.astudio.sources.picture.ui.PictureListDialog;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class PictureSourceParams extends SourceParams {

    public PictureSourceParams(String name, int iconId, int strId, Class<?> sourceClass, Class<? extends DialogFragmentEx> controlClass) {

        super(name, iconId, strId, sourceClass, controlClass);
    }

    @Override
    public void getLayerConfig(CallObj object) {

        PictureLayerCfg pictureLayerCfg = new PictureLayerCfg();
        A.show(PictureListDialog.class, d -> {
            d.setDismissCallBack(() -> {
                // The config is returned only if at least one picture was added before the dialog
                // closed, so an empty list creates no layer.
                if (!pictureLayerCfg.getContentList().isEmpty()) {
                    object.back(pictureLayerCfg);
                }
            });
        }, pictureLayerCfg, true);
    }

    @Override
    public boolean isCropable() {

        return false;
    }
}
