/*
 * Defines what a video source provides. It is initialised with its SourceParams; layers are then
 * opened, updated, closed and removed per scene; and it can also take an audio stream and append
 * debug text.
 */
package miv.astudio.modules.sources;

import miv.astudio.common.geometry.Size;
import miv.astudio.core.scene.cfg.LayerCfg;
import miv.astudio.core.streams.Stream;

public interface SourceI {

    void init(SourceParams sourceParams);

    SourceParams getParams();

    SourceLayerI getSourceLayerI(int sceneId, int layerId);

    void layerUpdate(int nSceneIdx, LayerCfg layerCfg, Size recipientSize, double fps);

    void layerOpen(int nSceneIdx, LayerCfg layerCfg, SourceLayerItem sourceBackItem, double fps);

    boolean layerClose(int nSceneIdx, int nLayerIdx);

    void layerRemove(LayerCfg layerCfg);

    /** CLOSE ****************************************************************************************/
    void close() throws Exception;

    void attachAudioStream(Stream audioStream);

    void getDebugInfo(StringBuffer sb);
}
