/*
 * Lets the user enter a custom width and height for the VideoEncoderCfg passed in, checked against
 * ranges that the codec capabilities report. The valid range of each dimension depends on the
 * other dimension, so update() recomputes both ranges and their hint labels whenever an accepted
 * value changes, and the edit listeners read those ranges. Save rounds both sizes down to the
 * codec alignment and writes them only if the codec supports that size at the config's frame rate.
 * Otherwise a message box is shown and the dialog stays open.
 */
package miv.astudio.ui.dialogs.encoder;

import android.media.MediaCodecInfo;
import android.text.InputType;
import android.util.Range;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.O;
import miv.astudio.core.encoders.video.VideoEncoderCfg;
import miv.astudio.core.encoders.video.VideoEncoderTools;
import miv.astudio.ui.dialogs.common.MessageBoxDialog;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.utils.UITools;

public class VideoEncoderCustomResolutionDialog extends DialogFragmentEx {
    private TextView tvWidth, tvHeight;
    private EditText etWidth, etHeight;
    /**
     * width and height hold the last in-range values typed, not necessarily the text in the
     * fields; the two alignments come from the codec capabilities.
     */
    private int width, height, widthAlignment, heigthAlignment;
    private Range<Integer> widthRange, heightRange;
    private VideoEncoderCfg videoEncoderCfg;
    private MediaCodecInfo.CodecCapabilities codecCapabilities;

    private void update() {
        // Each query uses the other dimension rounded down to its alignment, while the label shows
        // the unrounded value; for example, height 1081 with alignment 2 asks for the widths valid
        // at height 1080.
        widthRange = VideoEncoderTools.getWidthRangeForHeight(height / heigthAlignment * heigthAlignment, codecCapabilities);
        tvWidth.setText(A.s(R.string.width_range_for_height) + " " + height + ": " + widthRange.getLower() + " - " + widthRange.getUpper());
        heightRange = VideoEncoderTools.getHeightRangeForWidth(width / widthAlignment * widthAlignment, codecCapabilities);
        tvHeight.setText(A.s(R.string.height_range_for_width) + " " + width + ": " + heightRange.getLower() + " - " + heightRange.getUpper());
    }

    @Override
    public void build() {
        setTitle(R.string.custom_resolution);

        videoEncoderCfg = (VideoEncoderCfg) getParams().get();
        codecCapabilities = getParams().get(1);
        width = videoEncoderCfg.getWidth();
        height = videoEncoderCfg.getHeight();

        widthAlignment = VideoEncoderTools.getWidthAlignment(codecCapabilities);
        heigthAlignment = VideoEncoderTools.getHeightAlignment(codecCapabilities);

        etWidth = addEditText(R.string.width, videoEncoderCfg.getWidth() + "");
        etWidth.setSingleLine();
        etWidth.setInputType(InputType.TYPE_CLASS_NUMBER);
        etWidth.requestFocus();

        tvWidth = addSmallTextView("");
        tvWidth.setGravity(Gravity.END);
        UITools.setTextChangedListener(getDialogName(), etWidth, res -> {
            boolean aprove = false;
            // Out-of-range input leaves width at its previous value and disables Save. Save is
            // enabled only when the accepted width differs from the config's width, whatever the
            // height is.
            if (res.length() > 0) {
                int value = O.toInt(res);
                if (value >= widthRange.getLower() && value <= widthRange.getUpper()) {
                    width = value;
                    update();
                    if (videoEncoderCfg.getWidth() != width)
                        aprove = true;
                }
            }
            getDialogButtons().getPositive().setEnabled(aprove);
        });

        etHeight = addEditText(R.string.height, videoEncoderCfg.getHeight() + "");
        etHeight.setSingleLine();
        etHeight.setInputType(InputType.TYPE_CLASS_NUMBER);
        etHeight.requestFocus();

        tvHeight = addSmallTextView("");
        tvHeight.setGravity(Gravity.END);
        UITools.setTextChangedListener(getDialogName(), etHeight, res -> {
            boolean aprove = false;
            if (res.length() > 0) {
                int value = O.toInt(res);
                if (value >= heightRange.getLower() && value <= heightRange.getUpper()) {
                    height = value;
                    update();
                    if (videoEncoderCfg.getHeight() != height)
                        aprove = true;
                }
            }
            getDialogButtons().getPositive().setEnabled(aprove);
        });


        VideoEncoderCustomResolutionDialog d = this;
        setNegative(R.string.cancel).setCallback(() -> {
            d.setResult();
        });

        setPositive(R.string.save).setEnabled(false).setCallback(() -> {
            // Round the entered size down to the encoder's alignment
            int alignedWidth = width / widthAlignment * widthAlignment;
            int alignedHeight = height / heigthAlignment * heigthAlignment;
            // Example: with alignment 16, a width of 1921 becomes 1921 / 16 * 16 = 120 * 16 = 1920
            // before the support check.
            if (VideoEncoderTools.areSizeAndRateSupported(alignedWidth, alignedHeight, videoEncoderCfg.getFps(), codecCapabilities)) {
                getDialogButtons().getPositive().enableDismiss();
                videoEncoderCfg.setResolution(alignedWidth, alignedHeight);
                d.setResult();
            } else {
                show(MessageBoxDialog.class, "" + alignedWidth + "×" + alignedHeight + " " + A.s(R.string.resolution_not_supported_for_frame_rate) + " " + Double.valueOf(videoEncoderCfg.getFps()).intValue());
                // disableDismiss keeps this dialog open behind the message so the user can correct
                // the size; the success path enables dismissal again.
                getDialogButtons().getPositive().disableDismiss();
            }
        });

        // Runs last so that both ranges and both labels exist before the user edits either field,
        // since the listeners compare against widthRange and heightRange.
        update();
    }
}
