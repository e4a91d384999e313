/*
 * Holds the buffer settings of an output and implements OutputCfgI by building an OutputBuffer and
 * naming its dialog and reset button. The settings are a size in KB, where 0 selects a default
 * based on the bitrate, the minimum bitrate and frame rate percentages with their enable flags,
 * and a delay before reduction starts. dup and set copy all six settings, equals compares them,
 * and toString lists them separated by spaces.
 */
package miv.astudio.core.output.buffer;

import miv.astudio.R;
import miv.astudio.common.Dupable;
import miv.astudio.core.output.OutputBase;
import miv.astudio.core.output.OutputCfgI;
import miv.astudio.core.output.buffer.ui.OutputBufferDialog;
import miv.astudio.core.service.Service;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class OutputBufferCfg implements Dupable<OutputBufferCfg>, OutputCfgI {

    /**
     * Default length, in seconds of the given bitrate, used when size is 0.
     */
    private static final int BUFFER_DEF_SIZE = 10;
    /**
     * Returned unchanged by getBufferReduceSizeMs.
     */
    private static final long BUFFER_REDUCE_SIZE = 2000;

    /**
     * Buffer size in KB; 0 means derive it from the bitrate.
     */
    private int size = 0;
    private int minBitrate = 20;
    private boolean reduceBitrate = true;
    private int minFps = 20;
    private boolean reduceFramerate = true;
    private long reduceDelay = 250;

    public long getDefBufferSize(final long bitrate) {
        // Dividing by 8 turns bits into bytes, so size 0 gives ten seconds of data plus 102,400
        // bytes: a bitrate of 2,000,000 gives 2,500,000 + 102,400 = 2,602,400. A size of 500 gives
        // 512,000 + 102,400 = 614,400.
        return (size == 0 ? (bitrate * BUFFER_DEF_SIZE / 8) : 1024L * size) + 102400L;
    }

    public int getBufferKb() {
        return size;
    }

    public void setBufferKb(final int size) {
        this.size = size;
    }

    public boolean isEnableReduceBitrate() {
        return reduceBitrate;
    }

    public void setEnableReduceBitrate(final boolean enable) {
        this.reduceBitrate = enable;
    }

    public int getMinBitratePercent() {
        return minBitrate;
    }

    public void setMinBitratePercent(final int min) {
        this.minBitrate = min;
    }

    public boolean isEnableReduceFramerate() {
        return reduceFramerate;
    }

    public void setEnableReduceFramerate(final boolean enable) {
        this.reduceFramerate = enable;
    }

    public int getMinFrameratePercent() {
        return minFps;
    }

    public void setMinFrameratePercent(final int min) {
        this.minFps = min;
    }

    public long getStartReduceDelayMs() {
        return this.reduceDelay;
    }

    public void setStartReduceDelayMs(final long ms) {
        this.reduceDelay = ms;
    }

    @Override
    public OutputBufferCfg dup() {
        // The copy gets the same six settings through its setters, so later changes to either
        // object do not reach the other.
        final OutputBufferCfg outputBufferCfg = new OutputBufferCfg();
        outputBufferCfg.setBufferKb(size);
        outputBufferCfg.setEnableReduceBitrate(reduceBitrate);
        outputBufferCfg.setMinBitratePercent(minBitrate);
        outputBufferCfg.setEnableReduceFramerate(reduceFramerate);
        outputBufferCfg.setMinFrameratePercent(minFps);
        outputBufferCfg.setStartReduceDelayMs(reduceDelay);
        return outputBufferCfg;
    }

    /**
     * Copies the same six settings as dup, but into this existing object.
     */
    public void set(final OutputBufferCfg outConfig) {
        size = outConfig.getBufferKb();
        reduceBitrate = outConfig.isEnableReduceBitrate();
        minBitrate = outConfig.getMinBitratePercent();
        reduceFramerate = outConfig.isEnableReduceFramerate();
        minFps = outConfig.getMinFrameratePercent();
        reduceDelay = outConfig.getStartReduceDelayMs();
    }

    public boolean equals(final OutputBufferCfg outConfig) {
        // Takes an OutputBufferCfg parameter, so it overloads Object.equals rather than overriding
        // it; collections that call equals(Object) do not use it.
        return (outConfig.getBufferKb() == size) && (outConfig.getStartReduceDelayMs() == reduceDelay)
                && (outConfig.isEnableReduceBitrate() == reduceBitrate) && (outConfig.getMinBitratePercent() == minBitrate)
                && (outConfig.isEnableReduceFramerate() == reduceFramerate) && (outConfig.getMinFrameratePercent() == minFps);
    }

    @Override
    public String toString() {
        // The order is size, minimum bitrate, its flag, minimum frame rate, its flag, and delay.
        return size + " " + minBitrate + " " + reduceBitrate + " " + minFps + " " + reduceFramerate + " " + reduceDelay;
    }

    @Override
    public OutputBase getOutputImpl(Service service) {
        // Each call builds a new OutputBuffer for the given service.
        return new OutputBuffer(service);
    }

    @Override
    public Class<? extends DialogFragmentEx> getOutputDialogClass() {
        return OutputBufferDialog.class;
    }

    @Override
    public int getOutputDialogName() {
        return R.string.stream_buffer;
    }

    @Override
    public int getCommandButtonName() {
        return R.string.reset_buffer;
    }

    public long getBufferReduceSizeMs() {
        // The same fixed value of 2000 is returned for every configuration; it does not depend on
        // any stored setting.
        return BUFFER_REDUCE_SIZE;
    }

}
