/*
 * Binds one layer to an RTSPSrcRender: layer updates are forwarded to the renderer, and rendered
 * frames go to the layer item's sendFrame.
 */
package miv.astudio.sources.rtsp;

import miv.astudio.common.geometry.Size;
import miv.astudio.core.scene.cfg.CropCfg;
import miv.astudio.core.scene.cfg.LayerCfg;
import miv.astudio.modules.sources.SourceLayerItem;
import miv.astudio.modules.sources.unique.UniqueSourceImplBase;

public class RTSPSrcImpl extends UniqueSourceImplBase {
	private RTSPSrcCfg rtspSrcCfg;
	private RTSPSrcRender rtspSrcRender; 
	public RTSPSrcImpl(LayerCfg layerCfg, SourceLayerItem sourceLayerItem) {
		// Throws ClassCastException if the layer's source config is not an RTSPSrcCfg.
		this.rtspSrcCfg = (RTSPSrcCfg) layerCfg.getSourceCfg();
		rtspSrcRender = new RTSPSrcRender(this, sourceLayerItem::sendFrame); 
	}

	@Override
	synchronized public void layerUpdate(CropCfg cropCfg, Size size) {
		rtspSrcRender.updateSource(cropCfg, size);		
	}

	@Override
	public void close() {
		rtspSrcRender.close();
	}
	
}
