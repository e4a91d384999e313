package miv.astudio.core.output.tunnel;

import miv.astudio.R;
import miv.astudio.common.Dupable;
import miv.astudio.core.output.OutputBase;
import miv.astudio.core.output.OutputCfgI;
import miv.astudio.core.output.tunnel.ui.OutputTunnelDialog;
import miv.astudio.core.service.Service;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

/**
 * The output subsystem settings class.
 */
public class OutputTunnelCfg implements Dupable<OutputTunnelCfg>, OutputCfgI {
//------------------------------------------------------------------------------------------------
/** The maximum value of the step. */
public static final transient int STEP_MAX = 180_000;
//------------------------------------------------------------------------------------------------
/** The minimum value of the step. */
public static final transient int STEP_MIN = 50;
//------------------------------------------------------------------------------------------------
/** The minimum allowable bit rate. */
private int minBitrate = 20;
//------------------------------------------------------------------------------------------------
/** A flag allowing decreasing the bitrate. */
private boolean reduceBitrate = true;
//------------------------------------------------------------------------------------------------
/** The minimum allowed frame rate. This value is applied only to the video encoder.*/
private int minFps = 20;
//------------------------------------------------------------------------------------------------
/** A flag that allows a decrease in the frame rate.*/
private boolean reduceFramerate = true;
//------------------------------------------------------------------------------------------------
/** The step of reducing the encoding parameters. */
private int reductionStep = 500;
//------------------------------------------------------------------------------------------------
/** The step of restoring the encoding parameters. */
private int recoveryStep = 2_000;
//------------------------------------------------------------------------------------------------
/**
 * Returns a reduction step value in milliseconds.
 *
 * @return the value of the reduction step in milliseconds.
 */
public int getReductionStepMs() {
    // Milliseconds between reductions. Defaults to 500, and the dialog keeps it between 50 and
    // 175,666.
    return reductionStep;
}
//------------------------------------------------------------------------------------------------
/**
 * Sets the reduction step value in milliseconds.
 *
 * @param reductionStep the reduction step value.
 */
public void setReductionStepMs(int reductionStep) {
    // Stored as given, with no range check. OutputTunnel reads this value on every poll rather
    // than caching it.
    this.reductionStep = reductionStep;
}
//------------------------------------------------------------------------------------------------
/**
 * Returns the value of the recovery step in milliseconds.
 *
 * @return the recovery step value.
 */
public int getRecoveryStepMs() {
    // Defaults to 2,000 ms. Recovery steps are spaced this far apart, and the first waits this
    // long after the latest reduction.
    return recoveryStep;
}
//------------------------------------------------------------------------------------------------
/**
 * Sets the recovery step value in milliseconds.
 *
 * @param recoveryStep recovery step.
 */
public void setRecoveryStepMs(int recoveryStep) {
    // Stored as given, with no range check.
    this.recoveryStep = recoveryStep;
}
//------------------------------------------------------------------------------------------------
/**
 * Returns a flag allowing the reduction of the bit rate.
 *
 * @return a flag allowing the reduction of the bit rate.
 */
public boolean isEnableReduceBitrate() {
    return reduceBitrate;
}
//------------------------------------------------------------------------------------------------
/**
 * Sets the flag allowing to reduce the bitrate.
 *
 * @param reduceBitrate a flag allowing to reduce the bitrate.
 */
public void setEnableReduceBitrate(boolean reduceBitrate) {
    this.reduceBitrate = reduceBitrate;
}
//------------------------------------------------------------------------------------------------
/**
 * Returns the minimum allowed bit rate.
 *
 * @return the minimum allowed bit rate.
 */
public int getMinBitratePercent() {
    // A percentage, default 20. Reduction never takes the bitrate below it, and the dialog offers
    // 5 to 99.
    return minBitrate;
}
//------------------------------------------------------------------------------------------------
/**
 * Sets the minimum allowable bitrate value.
 *
 * @param minBitrate the minimum allowable bitrate value.
 */
public void setMinBitratePercent(int minBitrate) {
    // Stored as given, with no range check.
    this.minBitrate = minBitrate;
}
//------------------------------------------------------------------------------------------------
/**
 * Returns the flag allowing the reduction of the frame rate.
 *
 * @return the flag allowing the reduction of the frame rate.
 */
public boolean isEnableReduceFramerate() {
    return reduceFramerate;
}
//------------------------------------------------------------------------------------------------
/**
 * Sets the flag allowing the reduction of the frame rate.
 *
 * @param reduceFramerate set the flag allowing the reduction of the frame rate.
 */
public void setEnableReduceFramerate(boolean reduceFramerate) {
    this.reduceFramerate = reduceFramerate;
}
//------------------------------------------------------------------------------------------------
/**
 * Returns the minimum allowed frame rate in percentage.
 *
 * @return the minimum allowable frame rate value.
 */
public int getMinFrameratePercent() {
    // Same rules as the bitrate minimum, applied to the frame rate; default 20 percent.
    return minFps;
}
//------------------------------------------------------------------------------------------------
/**
 * Sets the minimum allowed frame rate value in percent.
 *
 * @param minFps the minimum allowable frame rate value.
 */
public void setMinFrameratePercent(int minFps) {
    this.minFps = minFps;
}
//------------------------------------------------------------------------------------------------
/**
 * Creates a copy of the current object.
 *
 * @return a copy of the current object.
 */
@Override
public OutputTunnelCfg dup() {
    // Every field is a primitive, so the copy shares nothing with this object. A new field must be
    // added here, in set and in equals.
    OutputTunnelCfg ret = new OutputTunnelCfg();
    ret.reduceBitrate = reduceBitrate;
    ret.minBitrate = minBitrate;
    ret.reduceFramerate = reduceFramerate;
    ret.minFps = minFps;
    ret.reductionStep = reductionStep;
    ret.recoveryStep = recoveryStep;
    return ret;
}
//------------------------------------------------------------------------------------------------
/**
 * Copies the contents of the given object into this one.
 *
 * @param outputTunnelCfg the object to be copied from.
 */
public void set(OutputTunnelCfg outputTunnelCfg) {
    // Copies in place instead of replacing the object, so anything holding this instance sees the
    // new values.
    reduceBitrate = outputTunnelCfg.reduceBitrate;
    minBitrate = outputTunnelCfg.minBitrate;
    reduceFramerate = outputTunnelCfg.reduceFramerate;
    minFps = outputTunnelCfg.minFps;
    reductionStep = outputTunnelCfg.reductionStep;
    recoveryStep = outputTunnelCfg.recoveryStep;
}
//------------------------------------------------------------------------------------------------
/**
 * Compares the contents of this object with the corresponding one.
 *
 * @param outputTunnelCfg an object to which to compare.
 * @return a true if the objects are equal.
 */
public boolean equals(OutputTunnelCfg outputTunnelCfg) {
    // This overloads rather than overrides Object.equals, so collections still compare by
    // identity. A null argument throws NullPointerException.
    return (outputTunnelCfg.reduceBitrate == reduceBitrate) &&
            (outputTunnelCfg.minBitrate == minBitrate) &&
            (outputTunnelCfg.reduceFramerate == reduceFramerate) &&
            (outputTunnelCfg.minFps == minFps) &&
            (outputTunnelCfg.reductionStep == reductionStep) &&
            (outputTunnelCfg.recoveryStep == recoveryStep);
}
//------------------------------------------------------------------------------------------------
/**
 * Returns the OutputBase class instance for this output configuration.
 *
 * @param service the service to which the output is bound.
 * @return OutputBase class instance for this output configuration.
 */
@Override
public OutputBase getOutputImpl(Service service) {
    /* The factory method.
    Creates OutputBase class instance for this output configuration.*/
    return new OutputTunnel(service);
}
//------------------------------------------------------------------------------------------------
/**
 * Returns the dialog class designed to configure this type of output.
 *
 * @return the dialog class designed to configure this type of output.
 */
@Override
public Class<? extends DialogFragmentEx> getOutputDialogClass() {
    // This dialog edits a duplicate of the configuration and copies it back on save.
    return OutputTunnelDialog.class;
}
//------------------------------------------------------------------------------------------------
/**
 * Returns the name of the OUTPUT command button.
 *
 * @return the name of the OUTPUT command button.
 */
@Override
public int getCommandButtonName() {
    return R.string.restore_bitrate;
}
//------------------------------------------------------------------------------------------------
/**
 * Returns the name of the dialog.
 *
 * @return the name of the dialog.
 */
@Override
public int getOutputDialogName() {
    return R.string.bitrate_control;
}
//------------------------------------------------------------------------------------------------
}
