/*
 * Supplies a PictureImpl for each picture layer. When a layer is removed, it gives back the
 * persisted URI read permissions held for that layer's list entries.
 */
package miv.astudio.sources.picture;

import miv.astudio.common.files.PathUtil;
import miv.astudio.core.scene.cfg.LayerCfg;
import miv.astudio.modules.sources.SourceLayerItem;
import miv.astudio.modules.sources.unique.UniqueSourceBase;
import miv.astudio.modules.sources.unique.UniqueSourceImplBase;

public class PictureSource extends UniqueSourceBase {

	private static final String TAG = "PictureSource";

	public PictureSource() {
		super(TAG);
	}

	@Override
	public UniqueSourceImplBase create(LayerCfg layerCfg, SourceLayerItem sourceLayerItemCfg) {
		return new PictureImpl(layerCfg, sourceLayerItemCfg);
	}

	@Override
	public void layerRemove(LayerCfg layerCfg) {
		PictureLayerCfg pictureLayerCfg = (PictureLayerCfg) layerCfg.getSourceCfg();
		if (pictureLayerCfg != null) {
			for (String contentListItem : pictureLayerCfg.getContentList()) {
				// Each entry is one hex flag digit followed by the path. Entries of length one or
				// less are skipped, and entries with flag bit 2 set keep their permission; e.g.
				// flag "1" gives 1 & 2 = 0, so the path after it is released.
				if (contentListItem != null && contentListItem.length() > 1) {
					if ((Integer.parseInt(contentListItem.substring(0, 1), 16) & 2) == 0) {
						PathUtil.releasePersistableUriPermission(contentListItem.substring(1));
					}
				}
			}
		}
	}
}
