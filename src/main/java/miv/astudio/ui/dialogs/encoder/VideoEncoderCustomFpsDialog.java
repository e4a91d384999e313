/*
 * Lets the user type a custom encoder frame rate for the VideoEncoderCfg passed as the first
 * parameter, bounded by the maximum that the codec capabilities in the second parameter allow at
 * the config's resolution. A text listener enables Save only for a positive value that differs
 * from the current one and does not exceed that maximum. Save writes the value into the config,
 * and both buttons call setResult.
 */
package miv.astudio.ui.dialogs.encoder;

import android.media.MediaCodecInfo;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.O;
import miv.astudio.core.encoders.video.VideoEncoderCfg;
import miv.astudio.core.encoders.video.VideoEncoderTools;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.utils.UITools;

public class VideoEncoderCustomFpsDialog extends DialogFragmentEx {
    private EditText et;

    @Override
    public void build() {
        setTitle(R.string.custom_frame_rate);
        VideoEncoderCfg videoEncoderCfg = (VideoEncoderCfg) getParams().get();
        MediaCodecInfo.CodecCapabilities codecCapabilities = getParams().get(1);
        et = addEditText(R.string.value, videoEncoderCfg.getFps() + "");
        et.setSingleLine();
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.requestFocus();
        Double maxFps = VideoEncoderTools.getMaximumFpsForResolution(videoEncoderCfg, codecCapabilities);
        addSmallTextView(A.s(R.string.max_fps_for) + " " + videoEncoderCfg.getResolution() + ": " + maxFps.intValue()).setGravity(Gravity.END);
        // Example: with a maximum of 60, typing 60 enables Save unless the config already holds
        // 60, while 0 or 61 disables it.
        UITools.setTextChangedListener(getDialogName(), et, res -> {
            boolean aprove = false;
            if (et.getText().toString().length() > 0) {
                Double value = O.toDouble(res);
                if (videoEncoderCfg.getFps() != value && value > 0 && value <= maxFps)
                    aprove = true;
            }
            getDialogButtons().getPositive().setEnabled(aprove);
        });
        VideoEncoderCustomFpsDialog d = this;
        setNegative(R.string.cancel).setCallback(() -> {
            d.setResult();
        });
        setPositive(R.string.save).setEnabled(false).setCallback(() -> {
            videoEncoderCfg.setFps(O.toDouble(et.getText().toString()));
            d.setResult();
        });
    }
}
