/*
 * Source factory registered as "RTSPSource"; each layer gets its own RTSPSrcImpl built from that
 * layer's config.
 */
package miv.astudio.sources.rtsp;

import miv.astudio.core.scene.cfg.LayerCfg;
import miv.astudio.modules.sources.SourceLayerItem;
import miv.astudio.modules.sources.unique.UniqueSourceBase;
import miv.astudio.modules.sources.unique.UniqueSourceImplBase;

public class RTSPSource extends UniqueSourceBase {
	public RTSPSource() {
		super("RTSPSource");
	}
	
	@Override
	public UniqueSourceImplBase create(LayerCfg layerCfg, SourceLayerItem sourceLayerItem) {
		// A new instance is made per call, so nothing is shared between layers.
		return new RTSPSrcImpl(layerCfg, sourceLayerItem);
	}
}
