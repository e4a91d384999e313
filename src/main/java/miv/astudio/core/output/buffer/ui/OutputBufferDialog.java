/*
 * Builds the settings dialog for a service's output buffer, editing a duplicate of its
 * OutputBufferCfg. build resolves the video and audio stream configs, following a linked stream to
 * its source, to get a combined bitrate. It then adds a buffer size field, and for a non-linked
 * video encoder also adds switches and sliders for bitrate and framerate reduction plus a
 * start-delay field. Every change goes through updateState, which shows the automatic size and how
 * long it lasts at that bitrate. Save copies the edits into the live config only when they differ,
 * then restarts the service.
 */
package miv.astudio.core.output.buffer.ui;

import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.Utils;
import miv.astudio.common.calls.CallInt;
import miv.astudio.core.encoders.audio.AudioEncoderCfg;
import miv.astudio.core.encoders.video.VideoEncoderCfg;
import miv.astudio.core.output.buffer.OutputBufferCfg;
import miv.astudio.core.service.Service;
import miv.astudio.core.streams.misc.StreamCfg;
import miv.astudio.core.streams.misc.StreamLinkedCfg;
import miv.astudio.core.task.TaskStreamsManager;
import miv.astudio.modules.Core;
import miv.astudio.modules.config.Config;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.dialogs.impl.DialogTools;
import miv.astudio.ui.utils.UITools;

public class OutputBufferDialog extends DialogFragmentEx {

    private OutputBufferCfg outputBufferCfg;
    private Service service;
    /**
     * Working copy changed by the controls; the live config stays untouched until save.
     */
    private OutputBufferCfg outputBufferCfgEdit;
    private LinearLayout linearLayoutReduceBitrate;
    private LinearLayout linearLayoutReduceFps;
    private TextView tvSizeAuto;
    /**
     * Combined video and audio bitrate, used for the automatic size and its duration.
     */
    private long bitrate;
    private LinearLayout linearLayoutStartReduce;

    @Override
    public void build() {
        this.service = (Service) getParams().get();
        this.outputBufferCfg = (OutputBufferCfg) this.service.getServiceCfg().getOutputCfg();

        TaskStreamsManager taskStreamsManager = Modules.getModule(Core.class).getTasksManager().getShowTask().getTaskStreamsManager();

        //bitrate
        StreamCfg videoCfg1 = service.getServiceCfg().findStreamCfgByMimePref("video/");
        // A linked stream config is replaced by the config of its source stream.
        final VideoEncoderCfg videoCfg = videoCfg1 instanceof StreamLinkedCfg ? (VideoEncoderCfg) taskStreamsManager.getSourceStreamLinkedCfg(videoCfg1) : (VideoEncoderCfg) videoCfg1;
        int bitrateV = (videoCfg != null ? videoCfg.getDefBitrate() : 0);
        StreamCfg audioCfg1 = service.getServiceCfg().findStreamCfgByMimePref("audio/");
        AudioEncoderCfg audioCfg = audioCfg1 instanceof StreamLinkedCfg ? (AudioEncoderCfg) taskStreamsManager.getSourceStreamLinkedCfg(audioCfg1) : (AudioEncoderCfg) audioCfg1;
        // The audio bitrate comes from the root audio settings, not from audioCfg; audioCfg only
        // decides whether it counts.
        int bitrateA = (audioCfg != null ? Modules.getModule(Config.class).getRootCfg().getAudio().getEncoderBitrate() : 0);
        this.bitrate = bitrateA + bitrateV;

        //create edit cfg
        this.outputBufferCfgEdit = outputBufferCfg.dup();

        //buffer size
        EditText editText = addEditText(R.string.buffer_size_kb, this.outputBufferCfgEdit.getBufferKb() == 0 ? "" : "" + this.outputBufferCfgEdit.getBufferKb());
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setHint(A.s(R.string.auto).toLowerCase());
        // The cap is 80% of the free memory, read once when the dialog is built.
        long memUsageLimit = (long) (Utils.getFreeMemory() * 0.8);
        UITools.setTextChangedListener(getDialogName() + " size", editText, s -> {
            // Empty text means 0, i.e. automatic size. Above the cap, the field is rewritten with
            // the cap in KB and the cursor moves to its end.
            int sizeKb = s.length() > 0 ? Integer.parseInt(s) : 0;
            if (sizeKb * 1024L > memUsageLimit) {
                sizeKb = (int) (memUsageLimit / 1024);
                String text = sizeKb + "";
                editText.setText(text);
                editText.setSelection(text.length());
            }
            this.outputBufferCfgEdit.setBufferKb(sizeKb);
            updateState();
        });
        this.tvSizeAuto = addSmallTextView("");
        this.tvSizeAuto.setGravity(Gravity.END);
        DialogTools.setTop0Padding(this.tvSizeAuto);

        // Reduction controls appear only when a video config exists and was not reached through a
        // link.
        if (videoCfg != null && videoCfg1 == videoCfg) {
            //bitrate
            addSwitch(R.string.reduce_bitrate, this.outputBufferCfgEdit.isEnableReduceBitrate(), enable -> {
                this.outputBufferCfgEdit.setEnableReduceBitrate(enable);
                DialogTools.setShow(linearLayoutReduceBitrate, enable);
                updateState();
            });
            linearLayoutReduceBitrate = addLinearLayoutV();
            DialogTools.setShow(linearLayoutReduceBitrate, outputBufferCfgEdit.isEnableReduceBitrate());
            TextView tvSize = addSmallTextView("");
            tvSize.setGravity(Gravity.END);
            final int finalBitrateV = bitrateV;
            CallInt bitrateCall = percent -> {
                // Slider positions 0 to 94 plus 5 give percents 5 to 99; e.g. a video bitrate of
                // 4,000,000 at 30% shows 1,200,000.
                percent += 5;
                this.outputBufferCfgEdit.setMinBitratePercent(percent);
                tvSize.setText(A.s(R.string.minimum_bitrate) + ": " + this.outputBufferCfgEdit.getMinBitratePercent() + "% (" + Utils.getBandwidthStr((long) finalBitrateV * percent / 100) + ")");
                updateState();
            };
            addSeekBar(0, 94, bitrateCall).setProgress(this.outputBufferCfgEdit.getMinBitratePercent() - 5);
            // Called directly so the label and the config value are set before the user touches
            // the slider.
            bitrateCall.back(this.outputBufferCfgEdit.getMinBitratePercent() - 5);
            setParent();

            //fps
            addSwitch(R.string.reduce_fps, this.outputBufferCfgEdit.isEnableReduceFramerate(), enable -> {
                this.outputBufferCfgEdit.setEnableReduceFramerate(enable);
                DialogTools.setShow(linearLayoutReduceFps, enable);
                updateState();
            });
            linearLayoutReduceFps = addLinearLayoutV();
            DialogTools.setShow(linearLayoutReduceFps, this.outputBufferCfgEdit.isEnableReduceFramerate());
            TextView tvFps = addSmallTextView("");
            tvFps.setGravity(Gravity.END);
            CallInt fpsCall = percent -> {
                percent += 5;
                this.outputBufferCfgEdit.setMinFrameratePercent(percent);
                // E.g. 30 fps at 50% shows 15.0 fps.
                tvFps.setText(A.s(R.string.minimum_fps) + ": " + this.outputBufferCfgEdit.getMinFrameratePercent() + "% (" + videoCfg.getFps() * percent / 100.0 + " fps)");
                updateState();
            };
            addSeekBar(0, 94, fpsCall).setProgress(this.outputBufferCfgEdit.getMinFrameratePercent() - 5);
            fpsCall.back(this.outputBufferCfgEdit.getMinFrameratePercent() - 5);
            setParent();

            // reduce options
            linearLayoutStartReduce = addLinearLayoutV();
            //startReduceDelayMs
            addSpace();
            DialogTools.setBottom0Padding(addTextView(R.string.delay_before_starting_reduce));
            EditText editTextStart = addEditText("", this.outputBufferCfgEdit.getStartReduceDelayMs() + "");
            editTextStart.setInputType(InputType.TYPE_CLASS_NUMBER);
            UITools.setTextChangedListener(getDialogName() + " start", editTextStart, s -> {
                // Empty text is stored as a zero delay.
                int delayMs = s.length() > 0 ? Integer.parseInt(s) : 0;
                this.outputBufferCfgEdit.setStartReduceDelayMs(delayMs);
                updateState();
            });
            DialogTools.setTop0Padding(editTextStart);
        }

        //build dialog
        setTitle(R.string.stream_buffer);
        setNegative(R.string.back);
        setPositive(R.string.save).setCallback(() -> {
            // Unchanged settings close the dialog without restarting the service.
            if (!this.outputBufferCfgEdit.equals(this.outputBufferCfg)) {
                save();
            } else {
                dismissAll();
            }
        });
        updateState();
    }

    private void updateState() {
        long bufferSize = outputBufferCfgEdit.getDefBufferSize(bitrate);
        if (tvSizeAuto != null) {
            // The duration is size divided by bitrate/8, times 1000. Integer division truncates to
            // whole units first: 4,200,000 at a bitrate of 4,000,000 gives 8, then 8000. The
            // bitrate/8 > 0 check drops the duration when there is no bitrate, which also avoids
            // dividing by zero.
            tvSizeAuto.setText(Utils.getSizeStr(bufferSize) + (bitrate / 8 > 0 ? " > " + Utils.getTimeIntervalStrShort(bufferSize / (bitrate / 8) * 1000) : ""));
        }
        buildSave(outputBufferCfgEdit.equals(outputBufferCfg));
        // The start-delay section exists only for a non-linked video stream, and it shows only
        // while either reduction is on.
        if (linearLayoutStartReduce != null)
            DialogTools.setShow(linearLayoutStartReduce, outputBufferCfgEdit.isEnableReduceBitrate() || outputBufferCfgEdit.isEnableReduceFramerate());
    }

    public void save() {
        // The edits are written under the Config.apply() lock, then the service restarts.
        synchronized (Config.apply()) {
            this.outputBufferCfg.set(this.outputBufferCfgEdit);
        }
        service.restart();
    }
}
