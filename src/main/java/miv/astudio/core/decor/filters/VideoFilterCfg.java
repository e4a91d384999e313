/*
 * Settings for one filter instance: the filter id, a lazily created parameter map and a tick that
 * moves whenever a parameter is set. Each instance takes a unique number from a process-wide
 * atomic counter. DecorLooperThread uses that number to match configs to drawers it already has.
 */
package miv.astudio.core.decor.filters;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoFilterCfg {
    private String id;
    private transient long updateParamsTick = 0;
    private ConcurrentHashMap<String, Object> params = null;
    private transient int uniqueId;
    private static AtomicInteger uniqueIdCounter = new AtomicInteger(0);

    public VideoFilterCfg() {
        uniqueId = VideoFilterCfg.uniqueIdCounter.getAndIncrement();
    }

    public VideoFilterCfg(String id) {
        this();
        this.id = id;
    }

    public long getUpdateTick() {
        return updateParamsTick;
    }

    public void setParam(String key, Object value) {
        if (params == null) {
            params = new ConcurrentHashMap<>();
        }

        params.put(key, value);
        // Any set, even of an unchanged value, stamps a new tick.
        this.updateParamsTick = System.nanoTime();
    }

    public Object getParam(String key) {
        if(params == null){
            return null;
        }
        return params.get(key);
    }

    public String getId() {
        return id;
    }


    public int getUniqueId() {
        return uniqueId;
    }
}
