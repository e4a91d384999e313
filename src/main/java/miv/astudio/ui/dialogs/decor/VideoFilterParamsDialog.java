/*
 * Builds one control for each user-adjustable uniform of a video filter: a seek bar for "range", a
 * color picker with a brightness slider for "color", and a switch for "switch". Each control
 * writes straight into the VideoFilterCfg under the Config.apply() lock, so changes apply at once
 * with no save step. Initial values come from the uniform's user value for the config's current
 * param. The dialog becomes transparent only when at least one color picker was added and no setup
 * of another type appeared.
 */
package miv.astudio.ui.dialogs.decor;

import android.view.View;

import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.listeners.ColorListener;
import com.skydoves.colorpickerview.sliders.BrightnessSlideBar;

import java.util.LinkedList;

import miv.astudio.R;
import miv.astudio.common.Colors;
import miv.astudio.common.L;
import miv.astudio.common.calls.CallBool;
import miv.astudio.core.decor.filters.UniformParam;
import miv.astudio.core.decor.filters.VideoFilterCfg;
import miv.astudio.modules.config.Config;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.dialogs.impl.DialogTools;

// getParams().get - VideoFilterCfg; getParams().get(1) - LinkedList<UniformParam>
public class VideoFilterParamsDialog extends DialogFragmentEx {

    private VideoFilterCfg videoFilterCfg;
    /**
     * Shared with addSeekBarElem, which reads the setup of the uniform being built. It must be set
     * before that helper runs.
     */
    private UniformParam.Setup setup;
    /**
     * Set by addColorElem; together with flagEnableOnly it decides transparency.
     */
    private boolean addColorFlag = false;

    @Override
    public void build() {

        videoFilterCfg = (VideoFilterCfg) getParams().get();
        LinkedList<UniformParam> uniformParams = (LinkedList<UniformParam>) getParams().get(1);

        buildSmallDialog();

        // Becomes true as soon as any setup is not "color", which keeps the dialog opaque.
        boolean flagEnableOnly = false;

        for(final UniformParam uniformParam:uniformParams){
            setup = uniformParam.getSetup();
            // Uniforms with no setup get no control.
            if(setup==null) continue;
            try {
                String title = setup.getTitle();
                // Switch titles go on the switch itself, not on a separate text line.
                if(title!=null && title.length()>0 && !setup.getType().equals("switch"))
                addTextView(title);

                if(!flagEnableOnly){
                    if (!setup.getType().equals("color")) {
                        flagEnableOnly = true;
                    }
                }

                Object value = uniformParam.getUserValue(videoFilterCfg.getParam(uniformParam.getName()));

                switch (setup.getType()){
                    case "range":
                        addSeekBarElem(uniformParam, value);
                        break;
                    case "color":
                        addColorElem(uniformParam, value);
                        break;
                    case "switch": {
                        // A value whose text starts with "1" (for example 1 or 1.0) counts as on;
                        // toggling stores 1f or 0f.
                        addSwitch(title, value.toString().startsWith("1"), new CallBool() {
                            @Override
                            public void back(boolean result) {
                                synchronized (Config.apply()) {
                                    videoFilterCfg.setParam(uniformParam.getName(), result?1f:0f);
                                }
                            }
                        });
                        break;
                    }
                }
            } catch (Exception e) {
                // A failure on one uniform is logged, and the loop moves on to the next.
                L.e(
                getDialogName(), "type",
                e);
            }
        }
        if(addColorFlag && !flagEnableOnly) enableTransparentDialog();

    }

    /**
     * Maps a float value onto a seek bar from 0 to 1000, using the "min max" pair in the setup
     * params. For example, params "0 2" with value 0.5 give progress 250, and progress 750 writes
     * back 1.5. Missing params, or anything other than two tokens, add no control.
     */
    private void addSeekBarElem(final UniformParam uniformParam, Object value){

        String params = setup.getParams();
        if(params==null) return;
        String[] par = params.split(" ");
        if(par.length!=2) return;
        int progressMax = 1000;
        // The cast needs the user value to be a Float.
        float f = (float)value;
        float minValue = Float.parseFloat(par[0]);
        float maxValue = Float.parseFloat(par[1]);
        int prog = (int)((f-minValue)*progressMax/(maxValue-minValue));

        addSeekBar(prog, progressMax, progress -> {
            float paramValue = progress*(maxValue-minValue)/progressMax+minValue;
            synchronized (Config.apply()) {
                videoFilterCfg.setParam(uniformParam.getName(), paramValue);
            }
        });
    }

    /**
     * Adds a color picker that starts at the current value. Only changes flagged as coming from
     * the user are written to the config.
     */
    private void addColorElem(final UniformParam uniformParam, Object value){

        addColorFlag = true;
        final BrightnessSlideBar brightnessSlideBar = (BrightnessSlideBar) View.inflate(getContext(),
                R.layout.color_picker_brightness_slidebar,
                null);

        ColorPickerView colorPickerView = new ColorPickerView.Builder(context)
                .setColorListener((ColorListener) (color, fromUser) -> {
                    synchronized (Config.apply()) {
                        if (fromUser) {
                            videoFilterCfg.setParam(uniformParam.getName(), color);
                        }
                    }
                })
                .setBrightnessSlideBar(brightnessSlideBar)
                .setInitialColor(Colors.toInteger(value))
                .build();

        addView(colorPickerView, DialogTools.getParams(0, 0, -1,160));
        addView(brightnessSlideBar, DialogTools.getParams(0,12, -1, 14));
    }

}
