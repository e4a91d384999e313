/*
 * Worker thread that applies the filters of a DecorCfg to each incoming frame and forwards the
 * result, with the original timestamp, to the sink given to the superclass. On each frame it
 * rebuilds the drawer list when the config's change tick has moved, then renders through a
 * DecorFrameBufferManager. A second updater thread polls every 41 ms. When no frame has arrived
 * for longer than that period, it asks for a redraw, through the supplied GL buffer if there is
 * one and through request() otherwise. end() releases GL resources and stops the updater.
 */
package miv.astudio.core.decor;

import java.util.HashMap;
import java.util.LinkedList;

import miv.astudio.base.Modules;
import miv.astudio.common.L;
import miv.astudio.common.thread.LooperThreadFrame;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.decor.filters.VideoFilter;
import miv.astudio.core.decor.filters.VideoFilterCfg;
import miv.astudio.core.decor.filters.VideoFilters;
import miv.astudio.core.decor.timestamp.Timestamp;
import miv.astudio.core.gl.GlFilterDrawer;
import miv.astudio.core.gl.glbuffer.GlBaseBuffer;
import miv.astudio.modules.GlBaseContext;
import miv.astudio.modules.sources.frame.Frame;
import miv.astudio.modules.sources.frame.FrameBuffer;
import miv.astudio.modules.sources.frame.VideoFrameSink;

public class DecorLooperThread extends LooperThreadFrame {
    private static final String TAG = "DecorThreadLoop";

    private DecorFrameBufferManager decorFrameBufferManager;

    private volatile boolean workFlag = true;
    private final LinkedList<GlFilterDrawer> filtersDrawerList = new LinkedList<>();
    /**
     * Starts at -1 so the first frame normally finds a different config tick and rebuilds. That
     * rebuild is also where decorFrameBufferManager is created before outFrame uses it.
     */
    private long updateFiltersTick = -1;
    /**
     * -1 means no close is pending. Each frame resets it, cancelling a pending close.
     */
    private volatile long closeWishDelayTick = -1;
    private volatile long lastUpdateTick;

    private GlBaseBuffer sourceGlBaseBuffer;
    private final Timestamp timestamp;
    private final VideoFilters videoFilters;
    private final DecorCfg decorCfg;
    private final GlBaseBuffer glBaseBuffer;

    public DecorLooperThread(VideoFrameSink videoFrameSink,
                             DecorCfg decorCfg,
                             GlBaseBuffer glBaseBuffer,
                             Timestamp timestamp) {
        super(videoFrameSink);
        this.decorCfg = decorCfg;
        this.glBaseBuffer = glBaseBuffer;
        this.timestamp = timestamp;
        this.videoFilters = Modules.getModule(GlBaseContext.class).getVideoFilters();
        ThreadEx.start(TAG, () -> {
            int ms = 41;
            // update period in nanoseconds
            long fps = ms * 1000L * 1000L;

            try {
                Thread.sleep(ms);
                while (workFlag) {
                    long tick = System.nanoTime();
                    // Fires only after a gap in frames, because outFrame refreshes lastUpdateTick
                    // on each frame.
                    if(tick - lastUpdateTick > fps){
                        if(glBaseBuffer != null){
                            glBaseBuffer.requestUpdate();
                        } else {
                            request();
                        }
                    }
                    Thread.sleep(ms);
                }
            } catch (Exception e) {
                L.e(TAG, "updater", e);
            }
        });
        create(TAG, glBaseBuffer != null ? null : false);
    }

    /**
     * Matches the existing drawers to the configs by uniqueId. Example: drawers for ids 3 and 5
     * with configs now 5 and 7: 5 is reused, a drawer for 7 is created, and 3 is released. If a
     * drawer cannot be created, the config stays but has no drawer until the tick moves again.
     */
    private void updateFiltersDrawerList() {
        // Optimize update filters by uniqueId
        if (decorCfg.getUpdateFiltersTick() != updateFiltersTick) {
            if (decorFrameBufferManager == null) {
                decorFrameBufferManager = new DecorFrameBufferManager(timestamp, glBaseBuffer);
            }

            updateFiltersTick = decorCfg.getUpdateFiltersTick();
            HashMap<Integer, GlFilterDrawer> filtersDrawerMap = new HashMap<>();
            for (GlFilterDrawer filterDrawer : filtersDrawerList) {
                filtersDrawerMap.put(filterDrawer.getVideoFilterCfg().getUniqueId(), filterDrawer);
            }
            filtersDrawerList.clear();

            LinkedList<VideoFilterCfg> removefilterCfgList = new LinkedList<>();
            // Iterates over a copy, so other threads can edit the synchronized list meanwhile.
            for (VideoFilterCfg filterCfg : new LinkedList<>(decorCfg.getFilterCfgList())) {
                if (filtersDrawerMap.containsKey(filterCfg.getUniqueId())) {//without change
                    filtersDrawerList.add(filtersDrawerMap.remove(filterCfg.getUniqueId()));
                } else {
                    VideoFilter videoFilter = videoFilters.getVideoFilter(filterCfg.getId());
                    if (videoFilter != null) {
                        GlFilterDrawer glFilterDrawer = videoFilter.createGlEffectDrawer(filterCfg);
                        if (glFilterDrawer != null) {
                            filtersDrawerList.add(glFilterDrawer);
                        }
                    } else {
                        // A config whose filter id is unknown is removed from the DecorCfg. The
                        // removal waits until after the loop, so the list being iterated is not
                        // changed.
                        removefilterCfgList.add(filterCfg);
                    }
                }
            }
            for (VideoFilterCfg filterCfg : removefilterCfgList) {
                decorCfg.getFilterCfgList().remove(filterCfg);
            }
            //realise removed filtersDrawer
            for (GlFilterDrawer removefilterDrawer : filtersDrawerMap.values()) {
                removefilterDrawer.realise();
            }
        }
    }

    @Override
    public void outFrame(Frame frame) throws Exception {
        // Refreshing lastUpdateTick keeps the updater quiet while frames flow.
        this.lastUpdateTick = System.nanoTime();
        closeWishDelayTick = -1;
        updateFiltersDrawerList();

        this.sourceGlBaseBuffer = frame.getFrameBuffer().getSourceGLBaseBuffer();

        FrameBuffer outFrameBuffer = decorFrameBufferManager.draw(filtersDrawerList, frame);
        // Null means the source frame was no longer alive, so this frame is dropped.
        if(outFrameBuffer != null) {
            ThreadEx.sleep();
            outFrameBuffer.setSourceAspectRatio(frame.getFrameBuffer().getSourceAspectRatio());
            super.outFrame(new Frame(frame.getTimestampNs(), outFrameBuffer));
        }
    }

    /**
     * True when the filter configuration changed or any drawer reports that it needs redrawing.
     */
    public boolean needUpdate() {
        boolean out = false;
        if (decorCfg.getUpdateFiltersTick() != updateFiltersTick) {
            out = true;
        }
        if (!out) {
            for (GlFilterDrawer filterDrawer : filtersDrawerList) {
                if (filterDrawer.needUpdate()) {
                    out = true;
                    break;
                }
            }
        }
        return out;
    }

    @Override
    public void update() throws Exception {
        // Without a pending frame, this asks the buffer that produced the last frame to resend it,
        // but only if a redraw would change the output.
        if (frame == null) {
            if (this.sourceGlBaseBuffer != null && needUpdate()){
                this.sourceGlBaseBuffer.requestUpdate();
            }
        } else {
            super.update();
        }
    }

    @Override
    public void end() throws Exception {
        if (decorFrameBufferManager != null) {
            decorFrameBufferManager.realise();
        }

        for (GlFilterDrawer filterDrawer : filtersDrawerList) {
            filterDrawer.realise();
        }

        // The updater loop stops after its current sleep.
        this.workFlag = false;
    }

    /**
     * The first call only starts the timer and returns false. A later call made more than 0.5 s
     * after it closes the thread and returns true. Example: calls at 0 s and 0.3 s return false,
     * and a call at 0.6 s closes the thread. Any frame in between restarts the wait.
     */
    public boolean closeWishDelay() {
        if (closeWishDelayTick == -1) {
            closeWishDelayTick = System.nanoTime();
        } else {
            if (System.nanoTime() - closeWishDelayTick > 500000000) {
                close();
                return true;
            }
        }

        return false;
    }
}
