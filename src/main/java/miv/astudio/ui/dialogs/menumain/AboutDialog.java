package miv.astudio.ui.dialogs.menumain;

import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.TextView;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.DeviceId;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.ui.dialogs.common.MessageBoxDialog;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.utils.UITools;

//////////////////////////////////////////////////////////////
// AboutDialog
//////////////////////////////////////////////////////////////
public class AboutDialog extends DialogFragmentEx {
    /**
     * Counts title taps that each follow the previous tap within 250 ms. A slower tap starts a new
     * run at 1; reaching the toggle resets it to 0.
     */
    private int debugModeCount = 0;
    private long debugModeTick;

    @Override
    public void build() {
        TextView title = addTextView(R.string.app_name);

        // five quick taps on the title toggle debug mode
        UITools.setClickListener(this.getDialogName(), title, v -> {
            long dt = System.nanoTime() - debugModeTick;
            // The gap is measured from the previous tap, not the first. The tap that starts a run
            // counts as the first of the five.
            if (dt < 250_000_000) { // 250ms
                if (++debugModeCount == 5) {
                    Pref.putBool(P.DEBUG_MODE, !Pref.getBool(P.DEBUG_MODE));
                    // The pref is read back after the write, so the message shows the new state.
                    show(MessageBoxDialog.class, "Debug mode " + (Pref.getBool(P.DEBUG_MODE) ? "on" : "off"));
                    debugModeCount = 0;
                }
            } else {
                debugModeCount = 1;
            }
            debugModeTick = System.nanoTime();
        });

        title.setGravity(Gravity.CENTER);
        title.setTextSize(22);

        TextView deviceId = addTextView(A.s(R.string.device_id) + ": " + DeviceId.getId());
        deviceId.setGravity(Gravity.CENTER);
        deviceId.setTextSize(14);

        TextView version = addTextView(A.s(R.string.version) + ": 1.39");
        version.setGravity(Gravity.CENTER);
        version.setTextSize(16);

        addSpace();
        addCheckBox(R.string.send_error_reports, Pref.getBool(P.SEND_ERROR_MESSAGES_AUTO), (b) -> Pref.putBool(P.SEND_ERROR_MESSAGES_AUTO, b));
        addSpace();

        addTextView(A.s(R.string.thanks) + ":").setTextSize(16);
        TextView s =
                addTextView(A.s(R.string.device_id) + ": " + DeviceId.getId());
        // The movement method is what makes the links in this view respond to taps.
        s.setMovementMethod(LinkMovementMethod.getInstance());
        s.setAutoLinkMask(Linkify.WEB_URLS);
        Linkify.addLinks(s, Linkify.WEB_URLS);

        // The auto-link mask set above makes the TextView linkify any text set later, so the URLs
        // in this text become links.
        s.setText(
                "Alex Morgan (alexm) for the RTMP/RTSP library https://code.example/alexm/rtmp-rtsp-stream-client-java\n\n" +
                        "Sam Taylor (samt) for the ColorPickerView https://code.example/samt/ColorPickerView\n\n" +
                        "Jordan (jordan.l) for the Animation library https://code.example/jordanl/APNG4Android\n\n" +
                        "ChrisB for the SRT wrapper https://code.example/chrisb/srtdroid"
        );

        buildChild(0);
    }
}
