/*
 * Drives one picture layer: each update turns the selected file into a PictureParams request, or
 * for a folder the sub-file picked by index. The request goes to the bitmap loader only when it
 * differs from the last one or a replay is forced. The loader is built around the renderer. The
 * button controller edits the same PictureLayerCfg that updates read, so its changes are picked up
 * on the next update.
 */
package miv.astudio.sources.picture;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.files.FileItem;
import miv.astudio.common.files.PathUtil;
import miv.astudio.common.geometry.Size;
import miv.astudio.core.scene.cfg.CropCfg;
import miv.astudio.core.scene.cfg.LayerCfg;
import miv.astudio.modules.sources.SourceLayerItem;
import miv.astudio.modules.sources.unique.UniqueSourceImplBase;
import miv.astudio.ui.btnmenu.ButtonsMenuCtrl;

public class PictureImpl extends UniqueSourceImplBase {

    private static final String TAG = "PictureImpl";

    private final PictureLayerCfg pictureLayerCfg;
    private final PictureRender pictureRender;
    private final PictureBitmapLoader pictureBitmapLoader;
    private final PictureButtonsCtrl pictureButtonsCtrl;

    /**
     * Written under the layerUpdate lock but read without it by getPictureParams, hence volatile;
     * stays null until the first update that has a size.
     */
    private volatile PictureParams lastPictureParams;

    public PictureImpl(LayerCfg layerCfg, SourceLayerItem srcLayerItem) {
        pictureLayerCfg = (PictureLayerCfg)layerCfg.getSourceCfg();
        pictureRender = new PictureRender(this, srcLayerItem, pictureLayerCfg);
        pictureBitmapLoader = new PictureBitmapLoader(pictureRender);
        pictureButtonsCtrl = new PictureButtonsCtrl(pictureLayerCfg, this);
    }

    @Override
    synchronized public void layerUpdate(CropCfg cropCfg, Size size) {
        boolean reload = false;

        // A null size means: repeat the last request with its crop and size
        if(size == null) {
            if(lastPictureParams == null) {
                return;
            }
            cropCfg = lastPictureParams.cropCfg;
            size = lastPictureParams.layerSize;
            // Replaying forces a new load even though the rebuilt params will equal the stored
            // ones.
            reload = true;
        }

        String fileItem = pictureLayerCfg.getSelContent();

        String labelName = "";
        FileItem subFileItem = null;
        if(fileItem != null) {
            labelName = PathUtil.getFileName(fileItem);
            // For a folder, the entry at the sub-position in the cached listing is used. Any
            // failure there, such as an index past the end, leaves fileItem null, so the request
            // carries no file and the not-found text is shown.
            if(PathUtil.isFolder(fileItem)) {
                try {
                    int subPos = pictureLayerCfg.getSubSelPos();
                    FileItem listItem = (FileItem)pictureButtonsCtrl.getDirectoryCache().getList(fileItem)
                            .get(subPos);
                    fileItem = listItem.getEncodedFileItem();
                    labelName = listItem.name;
                    subFileItem = listItem;
                } catch(Exception e) {
                    fileItem = null;
                }
            }
        }

        PictureParams params = new PictureParams(fileItem, subFileItem, cropCfg, size);
        // Resolves to the PictureParams.equals(PictureParams) overload because the argument's
        // static type is PictureParams; a null last value counts as different.
        if(!params.equals(lastPictureParams) || reload) {
            lastPictureParams = params;
            pictureBitmapLoader.loadRequest(params);
        }

        info = (fileItem == null) ? A.s(R.string.file_not_found) : labelName;
    }

    @Override
    public void addMenu(ButtonsMenuCtrl menu) {
        pictureButtonsCtrl.addMenu(menu);
    }

    @Override
    public void applySetttings() {
        pictureButtonsCtrl.applySetttings();
        layerUpdate();
    }

    public PictureParams getPictureParams() {
        return lastPictureParams;
    }

    /**
     * Stops the loader before releasing the renderer it was built around.
     */
    @Override
    public void close() {
        pictureBitmapLoader.close();
        pictureRender.close();
        pictureButtonsCtrl.close();
    }
}
