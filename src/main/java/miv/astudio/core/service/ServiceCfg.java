/*
 * Holds one service's settings: its display name, a custom config object, the output buffer
 * config, the stream configs, the start flags, an id and menu visibility. Stream configs are kept
 * in a synchronized LinkedList wrapped in Clazz. Lookups over them scan in insertion order and
 * return the first match.
 */
package miv.astudio.core.service;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import miv.astudio.common.Clazz;
import miv.astudio.core.encoders.video.VideoEncoderCfg;
import miv.astudio.core.output.OutputCfgI;
import miv.astudio.core.output.buffer.OutputBufferCfg;
import miv.astudio.core.streams.misc.StreamCfg;

public class ServiceCfg {

    private String name;

    /**
     * Wraps the service-specific config. getServiceCustomCfg casts it unchecked to whatever type
     * the caller assigns it to, so a wrong type fails with ClassCastException at the caller.
     */
    private final Clazz<?> clazz;

    private boolean startState;
    private boolean saveStartState;
    /**
     * Stores the inverse of useCommonStartButton, so the default false means the common start
     * button is used.
     */
    private boolean serviceStart;
    private Clazz<OutputCfgI> buffer;
    private List<Clazz<StreamCfg>> streams;
    /**
     * Only streams added with id 0 get a number from this counter. The first such stream gets 1
     * and the next gets 2.
     */
    private int lastStreamId = 0;

    private int id;

    private boolean hideMenu;

    public ServiceCfg(String name, Object serviceCfg, OutputCfgI outputCfg) {
        this.name = name;
        this.clazz = new Clazz<>(serviceCfg);
        this.setStreamBufferCfg(outputCfg);
        this.streams = Collections.synchronizedList(new LinkedList<>());
    }

    public OutputCfgI getOutputCfg() {
        return buffer.get();
    }

    public void setStreamBufferCfg(OutputCfgI buffer) {
        // A null buffer config is replaced with a default OutputBufferCfg, so getOutputCfg has a
        // value after construction.
        this.buffer = new Clazz<>((buffer == null ? new OutputBufferCfg() : buffer));
    }

    public List<Clazz<StreamCfg>> getStreams() {
        // Recreates the list when it is null, so callers of this getter always receive a list.
        if (streams == null) {
            streams = Collections.synchronizedList(new LinkedList<>());
        }
        return streams;
    }

    public void addStream(StreamCfg cfg) {
        if (cfg.getId() == 0) {
            cfg.setId(++lastStreamId);
        }
        streams.add(new Clazz<>(cfg));
    }

    public StreamCfg findStreamCfgByMimePref(String prefix) {
        // For example, the prefix "video/" matches the first stream whose MIME type begins with
        // it. Returns null when none does.
        for (Clazz<StreamCfg> streamCfg : streams) {
            if (streamCfg.get().getMimeType().startsWith(prefix)) {
                return streamCfg.get();
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public <T> T getServiceCustomCfg() {
        return (T) clazz.get();
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isStarting() {
        return startState;
    }

    public void setStartState(boolean startState) {
        this.startState = startState;
    }

    public boolean saveStartState() {
        return saveStartState;
    }

    public void setSaveStartState(boolean saveStartState) {
        this.saveStartState = saveStartState;
    }

    public boolean useCommonStartButton() {
        return !serviceStart;
    }

    public void setUseCommonStartButton(boolean serviceStart) {
        this.serviceStart = !serviceStart;
    }

    public float getVideoAspect() {
        for (Clazz<StreamCfg> streamCfg : streams) {
            if (streamCfg.get() instanceof VideoEncoderCfg) {
                VideoEncoderCfg vcfg = (VideoEncoderCfg) streamCfg.get();
                // Width divided by height as a float, so 1280x720 gives about 1.778. The method
                // returns 0 when no stream is a VideoEncoderCfg.
                return vcfg.getWidth() / (float) vcfg.getHeight();
            }
        }
        return 0;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
    
    public boolean isHideMenu() {
        return hideMenu;
    }

    public void setHideMenu(boolean hideMenu) {
        this.hideMenu = hideMenu;
    }
    
}
