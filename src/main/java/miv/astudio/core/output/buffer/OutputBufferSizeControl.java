/*
 * Keeps a shared queue of encoded buffers under a byte limit, and scales encoder bitrate and
 * framerate by how much time the queue holds. Producers and consumers report buffers through
 * addData and removeData, which keep the byte total and the newest and oldest timestamps. The
 * constructor starts a thread that wakes every 250 ms to read that state and recompute the limit
 * from the config and the stream bitrates. When the limit is passed, the thread drops video and
 * audio buffers from the queue, and it also sets the overload flag on the service and adjusts the
 * encoder controls. close ends the loop.
 */
package miv.astudio.core.output.buffer;

import android.media.MediaCodec;

import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import miv.astudio.common.L;
import miv.astudio.common.Utils;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.encoders.EncoderControls;
import miv.astudio.core.service.Service;
import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferAudio;
import miv.astudio.core.streams.data.DataByteBufferConfig;
import miv.astudio.core.streams.data.DataByteBufferConfigAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigVideo;
import miv.astudio.core.streams.data.DataByteBufferVideo;

public class OutputBufferSizeControl implements Runnable {
    private static final String TAG = "OutputBufferSizeControl";

    private final Service service;
    private final OutputBufferCfg outputBufferCfg;
    private final OutputBuffer outputBuffer;
    private final LinkedBlockingQueue<DataByteBuffer> buffer;
    /**
     * Bytes held, summed from remaining() of each buffer; changed both from the threads calling
     * addData, removeData and decSize and from the control thread, hence atomic.
     */
    private final AtomicLong bufferSize = new AtomicLong();

    /**
     * Timestamp of the newest added buffer; subtracting firstTimeStampMus from it gives the
     * buffered duration.
     */
    private volatile long lastTimeStampMus;
    /**
     * Timestamp of the oldest buffer still held, moved forward by removeData and re-read from the
     * queue head after a size reduction.
     */
    private volatile long firstTimeStampMus;

    private volatile boolean workFlag = true;
    /**
     * Latest video config buffer seen by addData; its bitrate feeds the limit and it supplies the
     * encoder controls.
     */
    private volatile DataByteBufferConfigVideo videoEncodedConfigData;
    private DataByteBufferConfigAudio audioConfigData;

    public OutputBufferSizeControl(OutputBuffer outputBuffer, Service service, LinkedBlockingQueue<DataByteBuffer> buffer) {
        this.outputBuffer = outputBuffer;
        this.service = service;
        this.outputBufferCfg = (OutputBufferCfg) service.getServiceCfg().getOutputCfg();
        this.buffer = buffer;
        // The thread starts here, so run may begin before the constructor returns.
        ThreadEx.start(TAG, this);
    }

    @Override
    public void run() {
        try {
            EncoderControls encoderControls = null;

            //init
            for (int i = 0; this.workFlag && i < 7; i++) {
                // For about 1.75 s (seven 250 ms sleeps) only the label is refreshed, before any
                // limit logic runs.
                this.outputBuffer.updateLabel();
                Thread.sleep(250L);
            }

            //logic
            long limitLastUpdateTime = 0;
            long limitSize = 0;
            long limitStartReduceMus = 0;
            long limitReduceSizeMus = 0;
            // reducePercent is the wanted encoder level (1 to 100) and reducePercentAnim the level
            // last sent to the encoder; stage 0 means the next overloaded tick takes the first
            // quarter cut.
            double reducePercent = 100;
            int stage = 0;
            double reducePercentAnim = 100;
            while (this.workFlag) {
                //update label
                this.outputBuffer.updateLabel();
                Thread.sleep(250L);

                //update encoders controls
                if(this.videoEncodedConfigData != null && encoderControls != this.videoEncodedConfigData.getEncoderControls()) {
                    // Checked on every tick, so a new video config with a different controls
                    // object is picked up and reset once.
                    encoderControls = this.videoEncodedConfigData.getEncoderControls();
                    if(encoderControls != null) encoderControls.reset();
                }

                //check limits
                if ((this.videoEncodedConfigData != null || this.audioConfigData != null) && (System.nanoTime() - limitLastUpdateTime > 5000000000L || limitSize == 0)) {
                    // Recomputed at most every 5 s (5e9 ns), or on every tick while limitSize is
                    // still 0, and only once a config buffer has arrived. Example: a 2000 ms delay
                    // and a 5000 ms reduce size give a start of 2,000,000 µs and a reduce span of
                    // 5,000,000 + 400,000 = 5,400,000 µs.
                    limitStartReduceMus = this.outputBufferCfg.getStartReduceDelayMs() * 1000L;
                    limitReduceSizeMus = this.outputBufferCfg.getBufferReduceSizeMs() * 1000L + limitStartReduceMus / 5;

                    limitLastUpdateTime = System.nanoTime();
                    // Default size for the combined bitrate plus 100 KiB of headroom, then capped
                    // below at half the free memory.
                    limitSize = this.outputBufferCfg.getDefBufferSize((this.audioConfigData != null ? this.audioConfigData.getBitrate() : 0) + (this.videoEncodedConfigData != null ? this.videoEncodedConfigData.getBitrate() : 0)) + 100 * 1024L;
                    long limitMemory = Utils.getFreeMemory() / 2;
                    if (limitSize > limitMemory) {
                        limitSize = limitMemory;
                    }
                }

                //check buffer size
                if (limitSize == 0) continue;
                // A zero limit skips the rest of the tick. Past the limit, the queue is trimmed
                // and the oldest timestamp is re-read from the new head, or set to the newest when
                // the queue is empty, so the duration reflects the dropped buffers.
                if (this.bufferSize.get() > limitSize) {
                    //clear keyframe step and last frames
                    bufferSizeReduce(limitSize);

                    //update firstTimeStampMus
                    if (this.buffer.size() > 0) {
                        Data data = this.buffer.peek();
                        if (data != null) {
                            this.firstTimeStampMus = data.getTimeStampMus();
                        }
                    } else {
                        this.firstTimeStampMus = this.lastTimeStampMus;
                    }
                }

                //set buffering overload
                long getBufferSizeMus = this.lastTimeStampMus - this.firstTimeStampMus;
                // Overload holds while the held duration exceeds the start delay or the level is
                // below 80%, so it stays on during the slow recovery.
                this.service.setBufferOverload(getBufferSizeMus > limitStartReduceMus || reducePercent < 80);

                //update encoder settings
                if (encoderControls != null && (this.outputBufferCfg.isEnableReduceBitrate() || this.outputBufferCfg.isEnableReduceFramerate())) {
                    //calculate
                    if (getBufferSizeMus > limitStartReduceMus && this.buffer.size() > 0) {
                        // The first overloaded tick cuts the level by a quarter (100 to 75). Later
                        // ticks map the excess over the start delay linearly across the reduce
                        // span: with the example limits, 4,700,000 µs held gives 100 -
                        // 2,700,000*100/5,400,000 = 50. If the result is above the level last
                        // applied, the level instead steps down 4% from it (75 to 72), so while
                        // overloaded it never rises.
                        if (stage == 0) {
                            reducePercent = reducePercent - (reducePercent / 4);
                            stage = 1;
                        } else {
                            reducePercent = 100 - (((double) (getBufferSizeMus - limitStartReduceMus) * 100) / limitReduceSizeMus);
                            if (reducePercentAnim < reducePercent) {
                                reducePercent = reducePercentAnim - (reducePercentAnim / 25);
                            }
                        }
                    } else if (getBufferSizeMus == 0 && this.buffer.size() == 0) {
                        // Recovery happens only once the queue is empty: the level grows by
                        // r/min(2r+1, 200), under 0.5 per tick (e.g. 50 becomes about 50.495), and
                        // the first-cut stage is re-armed.
                        double multiplayer = reducePercent * 2 + 1;
                        if (multiplayer > 200) multiplayer = 200;
                        reducePercent = reducePercent + (reducePercent / multiplayer);
                        stage = 0;
                    }
                    //set boundaries 100% / 1%
                    if (reducePercent > 100) reducePercent = 100;
                    if (reducePercent < 1) reducePercent = 1;

                    //update
                    if (reducePercentAnim != reducePercent) {
                        // Maps the level onto the range from the configured minimum percent up to
                        // 100, e.g. minimum 30 and level 50 give 70*50/100+30 = 65; sent only when
                        // the level differs from the last one sent.
                        int bitrate = (int) (((100 - this.outputBufferCfg.getMinBitratePercent()) * (reducePercent) / 100) + this.outputBufferCfg.getMinBitratePercent());
                        //bitrate
                        if (this.outputBufferCfg.isEnableReduceBitrate()) encoderControls.setBitrate(bitrate);

                        //framerate
                        if (this.outputBufferCfg.isEnableReduceFramerate()) encoderControls.setFramerate((int) (((100 - this.outputBufferCfg.getMinFrameratePercent()) * (reducePercent) / 100) + this.outputBufferCfg.getMinFrameratePercent()));

                        reducePercentAnim = reducePercent;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including an interrupt during a sleep, ends the thread after being
            // reported.
            service.getHandler().e(TAG, "run", e);
        }
    }

    //logic to reduce size (remove frames far from their keyframe, thin out keyframes, clear audio buffers)
    private void bufferSizeReduce(long limitSize) {
        // Trimming stops as soon as the byte total falls under 90% of the limit (9 MB for a 10 MB
        // limit). Each step returns at that point, so later steps run only if earlier ones fell
        // short.
        long finishSize = limitSize - (limitSize / 10);
        LinkedList<SortItem> list = new LinkedList<>();
        LinkedList<DataByteBuffer> keyFrames = new LinkedList<>();
        long keyFrameTimStampMus = 0;

        //1 step - clear distance between keyframes
        while (true) {
            // The enclosing loop runs once: it ends at the break below or returns early.
            int removeCnt = 0;

            //generate sort list
            for (Object aBuffer : this.buffer) {
                DataByteBuffer byteBuffer = (DataByteBuffer) aBuffer;

                //work with video only
                if (!(byteBuffer instanceof DataByteBufferVideo)) {
                    continue;
                }

                //keyframe
                if ((MediaCodec.BUFFER_FLAG_KEY_FRAME & byteBuffer.getFlags()) != 0) {
                    keyFrameTimStampMus = byteBuffer.getTimeStampMus();
                    keyFrames.add(byteBuffer);
                    //count only frames after the last keyframe
                    removeCnt = 0;
                    continue;
                }

                // Frames before any keyframe measure their distance from the first such frame.
                if (keyFrameTimStampMus == 0) {
                    keyFrameTimStampMus = byteBuffer.getTimeStampMus();
                }
                // The distance in µs from the preceding keyframe is the sort key, and the farthest
                // frames are dropped first.
                list.add(new SortItem(byteBuffer, byteBuffer.getTimeStampMus() - keyFrameTimStampMus));
                removeCnt++;
            }

            //keep frames after the last keyframe
            while (removeCnt > 0) {
                // removeCnt counts the frames after the last keyframe, which are the newest
                // entries in the list, so removing that many from the end spares them.
                removeCnt--;
                list.removeLast();
            }

            //sort
            Collections.sort(list, (o1, o2) -> Long.compare(o2.value, o1.value));

            //clear too long distances from keyframe step
            for (SortItem item : list) {
                // A frame the consumer already took is no longer queued; remove then returns false
                // and its bytes are not subtracted twice.
                if (this.buffer.remove(item.data)) {
                    decSize(item.data);
                }
                if (this.bufferSize.get() < finishSize) return;
            }

            break;
        }

        //2 step - clear too many keyframes
        while (keyFrames.size() > 1) {
            // With more than two keyframes, the earlier frame of the closest adjacent pair is
            // dropped, which spaces the survivors out. With two, the first is dropped, so the
            // newest keyframe is kept.
            if (keyFrames.size() != 2) {
                long maxDiffTStamp = Long.MAX_VALUE;
                DataByteBuffer removeItem = null;

                //find shortest distance between 2 keyframes
                DataByteBuffer prevBuffer = null;
                for (DataByteBuffer byteBuffer : keyFrames) {
                    if (prevBuffer != null) {
                        long diff = byteBuffer.getTimeStampMus() - prevBuffer.getTimeStampMus();
                        if (maxDiffTStamp > diff) {
                            removeItem = prevBuffer;
                            maxDiffTStamp = diff;
                        }
                    }
                    prevBuffer = byteBuffer;
                }

                //remove keyframe with shortest distance
                if (removeItem != null) {
                    if (this.buffer.remove(removeItem)) {
                        decSize(removeItem);
                    }
                    if (this.bufferSize.get() < finishSize) return;
                    // Also dropped from the candidate list, so the next search sees only the
                    // keyframes that remain.
                    keyFrames.remove(removeItem);
                }
            } else {
                //if 2 keyframe remain- remove first
                DataByteBuffer removeItem = keyFrames.removeFirst();
                if (this.buffer.remove(removeItem)) {
                    decSize(removeItem);
                }
                if (this.bufferSize.get() < finishSize) return;
                break;
            }
        }

        //3 step - clear audio buffers
        for (Object aBuffer : this.buffer) {
            // Audio buffers are dropped from the head onward; removing while iterating is allowed
            // because LinkedBlockingQueue iterators are weakly consistent.
            DataByteBuffer byteBuffer = (DataByteBuffer) aBuffer;
            if (!(byteBuffer instanceof DataByteBufferAudio)) {
                continue;
            }
            if (this.buffer.remove(byteBuffer)) {
                decSize(byteBuffer);
            }
            if (this.bufferSize.get() < finishSize) break;
        }
    }

    public DataByteBufferConfigVideo getVideoConfigData() {
        return this.videoEncodedConfigData;
    }

    public DataByteBufferConfigAudio getAudioConfigData() {
        return this.audioConfigData;
    }

    public void addData(DataByteBuffer byteBuffer) {
        //save encoded config buffers
        if (byteBuffer instanceof DataByteBufferConfig) {
            // Config buffers are kept for their bitrate and encoder controls, and they still count
            // toward the size and timestamp below.
            if (byteBuffer instanceof DataByteBufferConfigVideo)
                this.videoEncodedConfigData = (DataByteBufferConfigVideo) byteBuffer;
            if (byteBuffer instanceof DataByteBufferConfigAudio)
                this.audioConfigData = (DataByteBufferConfigAudio) byteBuffer;
        }

        //save timestamp and track size
        if (byteBuffer.getBuffer() != null) {
            // The bytes counted are remaining() at add time, and decSize subtracts remaining() at
            // its own time, so the two match only if the buffer's position and limit are unchanged
            // in between.
            this.bufferSize.addAndGet(byteBuffer.getBuffer().remaining());
        }
        this.lastTimeStampMus = byteBuffer.getTimeStampMus();
    }

    public long getBufferSizeMus() {
        return this.lastTimeStampMus - this.firstTimeStampMus;
    }

    public int getBufferSizeSec() {
        // Truncates, e.g. 2,999,999 µs reads as 2 s.
        return (int) (getBufferSizeMus() / 1000000L);
    }

    public long getBufferSize() {
        return this.bufferSize.get();
    }

    /**
     * A buffer older than the current head is logged. The head timestamp does not change in that
     * case, but its bytes are still subtracted.
     */
    public void removeData(DataByteBuffer byteBuffer) {
        long timeStampMus = byteBuffer.getTimeStampMus();
        if (this.firstTimeStampMus > timeStampMus) {
            L.e(TAG, "~lastTimeStampMus " + (this.firstTimeStampMus - timeStampMus) + " " + byteBuffer.getClass().getName());
            decSize(byteBuffer);
            return;
        }
        this.firstTimeStampMus = timeStampMus;
        decSize(byteBuffer);
    }

    public void decSize(DataByteBuffer byteBuffer) {
        if (byteBuffer.getBuffer() != null) {
            this.bufferSize.getAndAdd(-byteBuffer.getBuffer().remaining());
        }
        // A negative total is logged but not corrected.
        if (this.bufferSize.get() < 0) {
            L.e(TAG, "size < 0 " + this.bufferSize.get());
        }
    }

    public void close() {
        // The loop sees this after its current 250 ms sleep; the thread is not interrupted.
        workFlag = false;
    }

    private static class SortItem {
        public DataByteBuffer data;
        /**
         * Distance in µs from the frame's preceding keyframe.
         */
        public long value;

        public SortItem(DataByteBuffer data, long value) {
            this.data = data;
            this.value = value;
        }
    }
}
