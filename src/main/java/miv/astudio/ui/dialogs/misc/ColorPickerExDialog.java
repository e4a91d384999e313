/*
 * Shows a colour wheel with a brightness slider and an optional alpha slider beside a preview
 * swatch and a hex label. It returns the picked colour only if it differs from the one passed in.
 * Params slot 0 holds the starting ARGB int, and slot 1, when present and true, adds the alpha
 * slider. The picker's listener keeps currentColor, the preview and the label in step and passes
 * buildSave whether the pick equals defColor. That listener uses frameColorShowLayout and
 * colorTextView, so setInitialColor(defColor) is called only after both are assigned.
 */
package miv.astudio.ui.dialogs.misc;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;
import com.skydoves.colorpickerview.sliders.AlphaSlideBar;
import com.skydoves.colorpickerview.sliders.BrightnessSlideBar;

import miv.astudio.R;
import miv.astudio.common.Colors;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.dialogs.impl.DialogTools;

public class ColorPickerExDialog extends DialogFragmentEx {

    private TextView colorTextView;

    private FrameLayout frameColorShowLayout;

    /**
     * Colour most recently reported by the picker; it is compared with defColor both for buildSave
     * and when the positive button is pressed.
     */
    private int currentColor;

    /**
     * Colour passed in through params; it never changes afterwards, so any later pick can be
     * compared against it.
     */
    private int defColor;

    @Override
    public void build() {
        defColor = currentColor = getParams().getInt();

        LinearLayout rootLayout = addLinearLayoutV();
        // The layout from addLinearLayoutV is switched to horizontal, so the wheel sits on the
        // left and the info column on the right.
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);

        BrightnessSlideBar brightnessSlideBar = (BrightnessSlideBar) View.inflate(getContext(), R.layout.color_picker_brightness_slidebar, null);
        AlphaSlideBar alphaSlideBar = (AlphaSlideBar) View.inflate(getContext(), R.layout.color_picker_alpha_slidebar, null);

        ColorPickerView colorPickerView = new ColorPickerView
                .Builder(context)
                .setColorListener((ColorEnvelopeListener) (envelope, fromUser) -> {
                    frameColorShowLayout.setBackgroundColor(envelope.getColor());
                    colorTextView.setText("#" + envelope.getHexCode());
                    currentColor = envelope.getColor();
                    // buildSave gets true when the pick is back at the original colour, the same
                    // value build passes it at the end before any pick.
                    boolean noChanges = defColor == currentColor;
                    buildSave(noChanges);
                })
                .setBrightnessSlideBar(brightnessSlideBar)
                .setAlphaSlideBar(alphaSlideBar)
                .setInitialColor(Colors.toInteger(0))
                .build();

        // Calc size
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The wheel side is the screen height divided by density, times 0.4. For example, 1920 px
        // at density 3.0 gives 640, so w = 256.
        int w = (int) (metrics.heightPixels / metrics.density * 0.4);
        rootLayout.addView(colorPickerView, DialogTools.getParams(0, 0, w, w));

        RelativeLayout centerLayout = new RelativeLayout(context);
        rootLayout.addView(centerLayout, DialogTools.PARAMS_MM);
        centerLayout.setGravity(Gravity.CENTER);

        LinearLayout colorInfoLayout = new LinearLayout(context);
        colorInfoLayout.setOrientation(LinearLayout.VERTICAL);
        centerLayout.addView(colorInfoLayout, DialogTools.PARAMS_MW);

        // Color preview
        frameColorShowLayout = new FrameLayout(context);
        colorInfoLayout.addView(frameColorShowLayout, DialogTools.getParams(40, 8, -1, 36));
        // Placeholder swatch colour until the picker's listener reports a colour.
        frameColorShowLayout.setBackgroundColor(Color.RED);

        // "#" + aRGBHex
        colorTextView = new TextView(context);
        colorTextView.setSingleLine();
        colorTextView.setGravity(Gravity.CENTER);
        colorInfoLayout.addView(colorTextView, DialogTools.getParams(10, 8, -1, -1));

        // brightnessSlideBar
        colorInfoLayout.addView(brightnessSlideBar, DialogTools.getParams(10, 8, -1, 20));

        // alphaSlideBar
        if (getParams().isExists(1) && getParams().getBool(1)) {
            colorInfoLayout.addView(alphaSlideBar, DialogTools.getParams(10, 8, -1, 20));
        }

        colorPickerView.setInitialColor(defColor);

        getPositive().setCallback(() -> {
            // Confirming an unchanged colour sets no result.
            if (defColor != currentColor) {
                setResult(currentColor);
            }
        });
        setTitle(R.string.background_color);
        buildSave(true);
    }
}
