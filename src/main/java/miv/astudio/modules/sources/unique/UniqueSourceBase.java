/*
 * Keeps one layer element per output and layer pair, created by the subclass's create method and
 * stored in a map keyed as outputId_layerId, so output 1 with layer 7 gives key "1_7". Opening
 * inserts an element and then updates it with the item's size. Updates pass the crop and output
 * size on to the stored element, and closing removes the element and closes it. Every map access
 * locks the map itself, so calls from different threads see one consistent set of elements.
 */
package miv.astudio.modules.sources.unique;

import java.util.HashMap;

import miv.astudio.common.L;
import miv.astudio.common.geometry.Size;
import miv.astudio.core.scene.cfg.LayerCfg;
import miv.astudio.core.streams.Stream;
import miv.astudio.modules.sources.SourceI;
import miv.astudio.modules.sources.SourceLayerI;
import miv.astudio.modules.sources.SourceLayerItem;
import miv.astudio.modules.sources.SourceParams;

/**
 * Шаблон источника, в котором в одной сцене всегда будет существовать только один елемент
 */
public abstract class UniqueSourceBase implements SourceI {
    private final HashMap<String, UniqueSourceImplBase> hash = new HashMap<>();
    private SourceParams sourceParams;
    private final String tag;

    public UniqueSourceBase(String tag) {
        this.tag = tag;
    }

    /**
     * Called while the map lock is held, once for each new key.
     */
    public abstract UniqueSourceImplBase create(LayerCfg cfg, SourceLayerItem item);

    @Override
    public void getDebugInfo(StringBuffer sb) {

    }

    @Override
    public void init(SourceParams sourceParams) {
        this.sourceParams = sourceParams;
    }

    @Override
    public SourceParams getParams() {
        return sourceParams;
    }

    @Override
    public void layerOpen(int outputId, LayerCfg cfg, SourceLayerItem item, double crc) {
        String key = outputId + "_" + cfg.getId();
        synchronized (hash) {
            // A second open for the same key keeps the existing element and only logs, and the
            // update below still runs on that element.
            if (!hash.containsKey(key)) {
                hash.put(key, create(cfg, item));
            } else {
                L.e(tag, "layer allready exists");
            }
        }
        layerUpdate(outputId, cfg, item.getSize(), crc);
    }

    @Override
    public void layerUpdate(int outputId, LayerCfg cfg, Size outSize, double crc) {
        String key = outputId + "_" + cfg.getId();
        synchronized (hash) {
            UniqueSourceImplBase impl = hash.get(key);
            if (impl != null) {
                impl.layerUpdate(cfg.getCropCfg(), outSize);
            } else {
                L.e(tag, "layer for update not found");
            }
        }
    }

    @Override
    public void layerRemove(LayerCfg cfg) {
    }

    @Override
    public boolean layerClose(int outputId, int layerId) {
        String key = outputId + "_" + layerId;
        synchronized (hash) {
            UniqueSourceImplBase impl = hash.remove(key);
            if (impl != null) {
                impl.close();
            } else {
                L.e(tag, "layer for remove not found");
            }
        }
        // Returns true even when no element was stored under the key.
        return true;
    }

    @Override
    public void attachAudioStream(Stream stream) {

    }

    @Override
    public SourceLayerI getSourceLayerI(int outputId, int layerId) {
        String key = outputId + "_" + layerId;
        synchronized (hash) {
            // Null when no element is open for this pair.
            return hash.get(key);
        }
    }

    /**
     * Closes every impl and removes them from the map.
     */
    @Override
    public void close() throws Exception {
        synchronized (hash) {
            for (UniqueSourceImplBase c : hash.values()) {
                c.close();
            }
            hash.clear();
        }
    }

}
