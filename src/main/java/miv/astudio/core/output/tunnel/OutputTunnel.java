package miv.astudio.core.output.tunnel;

import miv.astudio.common.SpannableSB;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.encoders.EncoderControls;
import miv.astudio.core.output.OutputBase;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServiceOutput;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigVideo;
import miv.astudio.core.streams.data.DataByteBufferVideo;

/**
 * Tunnel output subsystem.
 */
public class OutputTunnel extends OutputBase implements Runnable {
//------------------------------------------------------------------------------------------------
/** Logger tag. */
private static final String TAG = "OutputTunnel";
//------------------------------------------------------------------------------------------------
/** OutputTunnelCfg reference @NonNull. */
private final OutputTunnelCfg outputTunnelCfg;
//------------------------------------------------------------------------------------------------
/** The working flag of the current task. */
private volatile boolean workFlag = true;
//------------------------------------------------------------------------------------------------
/** The current request to downgrade the encoding parameters. */
private volatile boolean reductionFlag = false;
//------------------------------------------------------------------------------------------------
/** The encoder settings associated with this output. */
private EncoderControls encoderControls = null;
//------------------------------------------------------------------------------------------------
/** The current status of the 'empty buffer' flag. */
private boolean clearFlag = false;
//------------------------------------------------------------------------------------------------
/**
 * The constructor.
 *
 * @param service the service that will execute the output.
 */
public OutputTunnel(Service service) {
    super(service);
    // The worker thread runs run() from here until close() clears workFlag; every instance starts
    // its own thread.
    ThreadEx.start(TAG, this);
    outputTunnelCfg = (OutputTunnelCfg) service.getServiceCfg().getOutputCfg();
}
//------------------------------------------------------------------------------------------------
/**
 * Adds data to the output buffer.
 * If the queue overflows, then all data are discarded.
 * After clearing the queue, the DataByteBufferAudio and DataByteBufferVideo data
 * are ignored until a video key frame arrives.
 * Other data will be processed independently of the queue length.
 *
 * @param buffer input data.
 * @return true - if the data is accepted.
 */
@Override
public boolean addData(DataByteBuffer buffer) {
    // Is the threshold level exceeded?
    if (super.buffer.size() > 100) {
        // At 101 or more queued entries the whole queue is dropped, not only the oldest entries.
        super.buffer.clear();
        // Is the video configuration data available?
        if (streamEncodedBufferOutput.getVideoConfigData() != null) {
            // Gating is armed only when video configuration exists; without it, audio and video
            // are accepted again right after the clear.
            clearFlag = true;
        }
    }

    // While gated, audio and video are rejected until a video key frame arrives. That key frame is
    // accepted and lifts the gate; other buffer types always pass.
    if (clearFlag) {
        if (buffer instanceof DataByteBufferAudio || buffer instanceof DataByteBufferVideo) {
            // If this is a video frame, then the key frame is required.
            if (buffer instanceof DataByteBufferVideo && buffer.isKeyData()) {
                clearFlag = false;
            } else
                return false;
        }
    }
    return true;
}
//------------------------------------------------------------------------------------------------
/** {@inheritDoc} */
@Override
public void run() {
    // Starting at zero makes the label update on the first tick.
    long statTimeOut = 0;
    // Kept across restarts of the outer loop so each pass can seed the recovery countdown from the
    // last reduction.
    long reductionTimeOut = 0;
    // Each reduction restarts the recovery countdown.
    reductionLoop:
    while (true) {
        // Recovery waits a full recovery step after the latest reduction, e.g. a reduction at
        // 10,000 ms with a 2,000 ms step allows recovery after 12,000 ms.
        long recoveryTimeOut = reductionTimeOut;
        try {
            // Exit the loop by a flag of the task.
            while (workFlag) {
                // The 50 ms poll bounds the timing resolution and how long close() takes to be
                // noticed.
                Thread.sleep(50);
                // nanoTime is monotonic, so wall-clock changes do not disturb the timers.
                long currentTime = System.nanoTime() / 1_000_000;
                // Set the label to the corresponding counter value.
                if (currentTime > statTimeOut + 500) {
                    statTimeOut = currentTime;
                    service.setLabel(outputBufferStat.getOutBandwidthCounter().getStr());
                } //end of if
                boolean bitrateRequest, fpsRequest;
                bitrateRequest = fpsRequest = false;
                // Recovery never runs while a reduction is pending. The timestamp advances even
                // when no encoder controls exist.
                if (!reductionFlag && currentTime > recoveryTimeOut + outputTunnelCfg.getRecoveryStepMs()) {
                    if (encoderControls != null) {
                        // Can I increase the bit transfer rate?
                        if (encoderControls.getBitrate() < 100) {
                            /*Calculate the step to increase the bit rate
                            Take the difference*/
                            int dif = encoderControls.getBitrate() - outputTunnelCfg.getMinBitratePercent();
                            // Take 1/5 of the difference and add it to the difference.
                            dif += dif / 5 + 1;
                            // Recovery grows the distance above the minimum by a fifth plus one,
                            // e.g. bitrate 50 with minimum 20: 30 + 6 + 1 = 37, giving 57. The
                            // plus one keeps it moving when the distance is under 5.
                            int newVal = dif + outputTunnelCfg.getMinBitratePercent();
                            newVal = newVal > 100 ? 100 : newVal;
                            encoderControls.setBitrate(newVal);
                            // Stays false once the value is 100, so overload is cleared only when
                            // both bitrate and frame rate are back at 100.
                            bitrateRequest = (newVal < 100);
                        } //end of if

                        // Can I increase the fps?
                        if (encoderControls.getFramerate() < 100) {
                            /*Subtract the minimum from the current frame rate
                            Get the difference*/
                            int dif = encoderControls.getFramerate() - outputTunnelCfg.getMinFrameratePercent();
                            // Take 1/5 of the difference and add it to the difference.
                            dif += dif / 5 + 1;
                            int newVal = dif + outputTunnelCfg.getMinFrameratePercent();
                            newVal = newVal > 100 ? 100 : newVal;
                            encoderControls.setFramerate(newVal);
                            fpsRequest = (newVal < 100);
                        }
                        // If both parameters are fully restored, the overload is over.
                        if (!bitrateRequest && !fpsRequest)
                            service.setBufferOverload(false);
                    } // end of if
                    recoveryTimeOut = currentTime;
                    continue;
                }

                // At most one reduction per reduction step. Earlier requests keep the flag set
                // until the step elapses, and several requests collapse into one.
                if (reductionFlag && currentTime > reductionTimeOut + outputTunnelCfg.getReductionStepMs()) {
                    // Cleared before acting so a request arriving during this pass triggers the
                    // next step.
                    reductionFlag = false;
                    // Fill the encoder settings link.
                    requestEncoderControls();
                    // Without encoder controls the reduction time still moves, which also restarts
                    // the recovery countdown.
                    if (encoderControls == null) {
                        reductionTimeOut = currentTime;
                        continue reductionLoop;
                    } //end of if

                    // Reduce the bitrate.
                    if (outputTunnelCfg.isEnableReduceBitrate() &&
                            outputTunnelCfg.getMinBitratePercent() < encoderControls.getBitrate()) {
                        // Reduction shrinks the distance above the minimum by a fifth plus one,
                        // e.g. 100 with minimum 20: 80 - 16 - 1 = 63, giving 83. The guard makes
                        // the distance at least 1, so the result never falls below the minimum (21
                        // gives exactly 20).
                        int dif = encoderControls.getBitrate() - outputTunnelCfg.getMinBitratePercent();
                        // Take 1/5 of the difference and subtract it from the difference.
                        dif -= dif / 5 + 1;
                        encoderControls.setBitrate(dif + outputTunnelCfg.getMinBitratePercent());
                        // Overload is raised only when a value actually went down.
                        service.setBufferOverload(true);
                    } // end of if

                    // Decreasing the frame rate.
                    if (outputTunnelCfg.isEnableReduceFramerate() &&
                            outputTunnelCfg.getMinFrameratePercent() < encoderControls.getFramerate()) {
                        int dif = encoderControls.getFramerate() - outputTunnelCfg.getMinFrameratePercent();
                        // Take 1/5 of the difference and subtract it from the difference.
                        dif -= dif / 5 + 1;
                        encoderControls.setFramerate(dif + outputTunnelCfg.getMinFrameratePercent());
                        service.setBufferOverload(true);
                    } // end of if
                    // Restarting the outer loop reseeds recoveryTimeOut from this time.
                    reductionTimeOut = currentTime;
                    continue reductionLoop;
                } //end of if
            } // end of while
        } // end of try
        catch (Exception ex) {
            // Any exception, including an interrupt during sleep, is logged and ends the thread
            // for good.
            service.getHandler().e(TAG, "run", ex);
        }//end of catch
        // Both normal shutdown and the exception path leave here; the outer loop repeats only
        // through continue.
        return;
    } // end of while
} // end of run
//------------------------------------------------------------------------------------------------
/** This method builds a reference to the encoder settings. */
private void requestEncoderControls() {
    // We fill the link to the settings of the encoder.
    DataByteBufferConfigVideo cfg = streamEncodedBufferOutput.getVideoConfigData();
    // A null config keeps the previous controls; only a change of controls leads to a reset.
    if (cfg != null && encoderControls != cfg.getEncoderControls()) {
        encoderControls = cfg.getEncoderControls();
        // Newly picked-up controls are reset once, on switch-over.
        if (encoderControls != null)
            encoderControls.reset();
    } //end of if
} //end of requestEncoderControls ()
//------------------------------------------------------------------------------------------------
/** {@inheritDoc} */
@Override
public boolean addInfo(SpannableSB ssb, ServiceOutput stream) {
    super.addInfo(ssb, stream);
    // If the video stream is encoded and the setting is modified.
    requestEncoderControls();
    // The controls are refreshed first so the answer concerns the current encoder; false when
    // there are none.
    return encoderControls != null && !encoderControls.isReset();
}
//------------------------------------------------------------------------------------------------
/**
 * Returns the interval to collect statistics.
 *
 * @return an interval to collect statistics in nanoseconds
 */
public long getReductionStatIntervalNs() {
    // We return an interval in nanoseconds.
    return outputTunnelCfg.getReductionStepMs() * 1_000_000L;
}
//------------------------------------------------------------------------------------------------
/**
 * Executes the 'Restore Bitrate' system command.
 */
@Override
public void pressedCommandButton() {
    // The reference is refreshed first so the reset reaches the encoder currently in use.
    requestEncoderControls();
    if (encoderControls != null) {
        encoderControls.reset();
    } // end of if
}
//------------------------------------------------------------------------------------------------
/**
 * Requests a reduction of the encoding parameters.
 */
public void requestReduction() {
    // Only sets the flag; the worker applies it at the next reduction step.
    reductionFlag = true;
} //end of requestReduction ()
//------------------------------------------------------------------------------------------------
/**
 * Closes the task.
 */
@Override
public void close() {
    // The worker is not interrupted; it sees the flag within one 50 ms poll and exits.
    workFlag = false;
    super.close();
}
//------------------------------------------------------------------------------------------------
/**
 * Always reports an empty list of parts for this output.
 *
 * @return always true.
 */
@Override
public boolean isEmpty() {
    return true;
}
//------------------------------------------------------------------------------------------------
}
