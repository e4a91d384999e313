/*
 * Builds one source instance for each supported configured source type at start-up and keeps, for
 * each, the layer items that currently show it in a scene. updateScene is the main driver: it
 * reconciles those layer items with a scene's layer configs, closing stale ones and opening new
 * ones through the source's layerOpen, layerUpdate and layerClose calls. Frames reach layers
 * through sinks from getShareVideoFrameSink, which pass each frame to every layer item of one
 * type. The sourcesHash monitor guards both collections, and updateScene and frame delivery also
 * lock each item's layer list while walking it.
 */
package miv.astudio.modules.sources;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import miv.astudio.base.AppConfig;
import miv.astudio.common.L;
import miv.astudio.core.scene.Scene;
import miv.astudio.core.scene.cfg.LayerCfg;
import miv.astudio.core.scene.cfg.SceneCfg;
import miv.astudio.modules.sources.frame.Frame;
import miv.astudio.modules.sources.frame.VideoFrameSink;
import miv.astudio.modules.sources.global.GlobalSourceI;
import miv.astudio.modules.sources.global.GlobalSourceService;

public class Sources extends miv.astudio.base.Module {

    private static final String TAG = "Sources";

    /**
     * Keyed by source type for lookups; sourcesList holds the same items in configuration order,
     * which getSourcesInfo relies on. Both are changed only under the sourcesHash lock.
     */
    private final HashMap<String, SourceItem> sourcesHash = new HashMap<>();
    private final LinkedList<SourceItem> sourcesList = new LinkedList<>();

    public Sources() {
        super(TAG);
    }

    /**
     * Skips unsupported params and any class that does not implement SourceI, and routes classes
     * implementing GlobalSourceI to GlobalSourceService instead. A source that throws during
     * construction or init is closed if it was created, then left out, so one bad entry does not
     * stop the rest from loading.
     */
    @Override
    public void init() {
        try {
            synchronized (sourcesHash) {
                for(SourceParams sourceParams : AppConfig.SOURCE_PARAMS) {
                    SourceI sourceImpl = null;
                    try {
                        if(!sourceParams.isSupported()) {
                            continue;
                        }
                        Class cls = sourceParams.getImplClass();
                        if(GlobalSourceI.class.isAssignableFrom(cls)) {
                            cls = GlobalSourceService.class;
                        }
                        if(!SourceI.class.isAssignableFrom(cls)) {
                            L.e(TAG, sourceParams.getType() + " is not SourceI " + cls.getName());
                            continue;
                        }
                        try {
                            // newInstance needs an accessible no-argument constructor; its
                            // failures land in the catch below.
                            sourceImpl = (SourceI) cls.newInstance();
                            sourceImpl.init(sourceParams);
                            SourceItem sourceItem = new SourceItem(sourceImpl);
                            sourcesHash.put(sourceImpl.getParams().getType(), sourceItem);
                            sourcesList.add(sourceItem);

                        } catch (Exception e) {
                            L.e(TAG, "newInstance " + sourceParams.getType(), e);
                            if(sourceImpl != null) {
                                try {
                                    sourceImpl.close();
                                } catch (Exception e2) {
                                    L.e(TAG, "close2 " + sourceParams.getType(), e2);
                                }
                            }
                            continue;
                        }
                    } catch (Exception e) {
                        L.e(TAG, "close " + sourceParams.getType(), e);
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, "Sources", e);
        }
    }

    public LinkedList<SourceParams> getSourcesInfo() {
        LinkedList<SourceParams> list = new LinkedList<>();
        synchronized (sourcesHash) {
            for(SourceItem sourceItem : sourcesList) {
                list.add(sourceItem.getSourceI().getParams());
            }
        }
        return list;
    }

    /**
     * Iterates the map, so the output order need not follow configuration order.
     */
    public void getDebugInfo(StringBuffer sb) {
        synchronized (sourcesHash) {
            for(SourceItem sourceItem : sourcesHash.values()) {
                sourceItem.getSourceI().getDebugInfo(sb);
            }
        }
    }

    public HashSet<String> getSourcesTypeWithAudioSupport() {
        HashSet<String> list = new HashSet<>();
        synchronized (sourcesHash) {
            for(SourceItem sourceItem : sourcesHash.values()) {
                if(sourceItem.getSourceI().getParams().isAudioSupported()) {
                    list.add(sourceItem.getType());
                }
            }
        }
        return list;
    }

    /**
     * Looks up the item once, so the returned sink stays bound to it; returns null when the type
     * is unknown. Each frame goes to every layer item under that item's list lock, the same lock
     * updateScene holds while adding or removing items, so updateScene cannot add or close a layer
     * mid-delivery.
     */
    public VideoFrameSink getShareVideoFrameSink(String type) {
        final SourceItem item;
        synchronized (sourcesHash) {
            item = sourcesHash.get(type);
        }
        if(item == null) {
            return null;
        }
        return new VideoFrameSink() {
            @Override
            public void onFrame(Frame frame) {
                synchronized (item.getSourceBackItemList()) {
                    for(SourceLayerItem sourceLayerItem : item.getSourceBackItemList()) {
                        sourceLayerItem.sendFrame(frame);
                    }
                }

            }
        };
    }

    /**
     * The first pass handles each layer item of this scene: it finds the layer config with the
     * same type and id, records it, and calls layerUpdate only when the item reports a change. An
     * item with no match is removed, closed and reported through layerClose. The second pass gives
     * every unmatched layer config of a type a new SourceLayerItem and a layerOpen call. When
     * width, height or time is not positive, no item can match, so every layer item of the scene
     * is closed and nothing new is opened.
     */
    public void updateScene(Scene scene, SceneCfg sceneCfg, int sceneWidth, int sceneHeight, double sceneTime) {
        HashSet<LayerCfg> processedLayerCfg = new HashSet<>();
        LinkedList<SourceI> outOfUseSourceList = null;
        synchronized (sourcesHash) {
            for(Map.Entry<String, SourceItem> entry : sourcesHash.entrySet()) {
                final String type = entry.getKey();
                final SourceI sourceImpl = entry.getValue().getSourceI();
                final LinkedList<SourceLayerItem> sourceLayerItemList = entry.getValue().getSourceBackItemList();
                synchronized (sourceLayerItemList) {
                    Iterator<SourceLayerItem> i = sourceLayerItemList.iterator();
                    while (i.hasNext()) {
                        SourceLayerItem item = i.next();
                        // Items of other scenes are left alone, so several scenes can share one
                        // source.
                        if (item.getScene().equals(scene)) {
                            boolean usePatch = false;
                            if (sceneWidth > 0 && sceneHeight > 0 && sceneTime > 0) {
                                for (LayerCfg layerCfg : sceneCfg.getLayers()) {
                                    if (layerCfg.getType().equals(type) && layerCfg.getId() == item.getLayerId()) {
                                        processedLayerCfg.add(layerCfg);
                                        if (item.isChange(layerCfg, sceneWidth, sceneHeight, sceneTime)) {
                                            sourceImpl.layerUpdate(sceneCfg.getId(), layerCfg, item.getSize(), sceneTime);
                                        }
                                        usePatch = true;
                                    }
                                }
                            }
                            if (!usePatch) {
                                // layer is no longer in the scene
                                i.remove();
                                item.close();
                                if (sourceImpl.layerClose(sceneCfg.getId(), item.getLayerId())) {
                                    if (outOfUseSourceList == null) {
                                        outOfUseSourceList = new LinkedList<>();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if(sceneWidth > 0 && sceneHeight > 0 && sceneTime > 0) {
                for (Map.Entry<String, SourceItem> entry : sourcesHash.entrySet()) {
                    final String type = entry.getKey();
                    final SourceI sourceImpl = entry.getValue().getSourceI();
                    final LinkedList<SourceLayerItem> sourceLayerItemList = entry.getValue().getSourceBackItemList();
                    synchronized (sourceLayerItemList) {
                        for (LayerCfg layerCfg : sceneCfg.getLayers()) {
                            if (layerCfg.getType().equals(type)) {
                                if (processedLayerCfg.contains(layerCfg)) {
                                    // already in list
                                } else {
                                    // The crop flag comes from the source params, so every layer
                                    // of one type gets the same setting.
                                    boolean frameCrop = sourceImpl.getParams().isCropable();
                                    SourceLayerItem item = new SourceLayerItem(layerCfg, scene, sceneWidth, sceneHeight, sceneTime, frameCrop);
                                    sourceLayerItemList.add(item);
                                    sourceImpl.layerOpen(sceneCfg.getId(), layerCfg, item, sceneTime);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public SourceParams getParams(String type) {
        synchronized (sourcesHash) {
            SourceItem sourceItem = sourcesHash.get(type);
            if (sourceItem != null) {
                return sourceItem.getSourceI().getParams();
            }
        }
        return null;
    }

    public SourceI getSource(String type) {
        synchronized (sourcesHash) {
            SourceItem sourceItem = sourcesHash.get(type);
            if(sourceItem != null) {
                return sourceItem.getSourceI();
            }
        }
        return null;
    }

    /**
     * Matches layer items by scene id and layer id and asks them to refresh their buffers; unknown
     * types are ignored.
     */
    public void updateSourceBuffer(String type, int sceneId, int layerId) {
        synchronized (sourcesHash) {
            SourceItem sourceItem = sourcesHash.get(type);
            if(sourceItem != null) {
                for(SourceLayerItem sourceLayerItem : sourceItem.getSourceBackItemList()) {
                    if(sourceLayerItem.getScene().getId() == sceneId && sourceLayerItem.getLayerId() == layerId) {
                        sourceLayerItem.updateSourceBuffer();
                    }
                }
            }
        }
    }

    /**
     * Closes every layer item while holding the lock, then closes the sources from a snapshot
     * outside it. Each failure is logged so one failing source does not keep the others open.
     */
    @Override
    public void close() {
        LinkedList<SourceItem> list;
        synchronized (sourcesHash) {
            for(Map.Entry<String, SourceItem> entry : sourcesHash.entrySet()) {
                for(SourceLayerItem layerItem : entry.getValue().getSourceBackItemList()) {
                    layerItem.close();
                }
            }
            list = new LinkedList<>(sourcesHash.values());
        }

        for(SourceItem sourceItem : list) {
            try {
                sourceItem.getSourceI().close();
            } catch (Exception e) {
                L.e(TAG, "close " + sourceItem.getSourceI().getParams().getType(), e);
            }
        }
    }
}
