/*
 * Edits a working copy of the service's video encoder config and writes it back on Save or Apply.
 * build() clears and recreates every control and is rerun whenever the codec or encoder changes.
 * The copy lives in a field and in the params' static object, so it survives these rebuilds and a
 * recreated fragment. The frame-rate and resolution spinners sit in their own layouts so each can
 * be rebuilt alone, and onResult refreshes the matching spinner after a custom-value dialog has
 * edited the same copy. save() copies the edits into the live config and restarts the service.
 */
package miv.astudio.ui.dialogs.encoder;

import android.media.MediaCodecInfo;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.AppConfig;
import miv.astudio.common.L;
import miv.astudio.common.Utils;
import miv.astudio.core.encoders.CodecsInfo;
import miv.astudio.core.encoders.MimeTypes;
import miv.astudio.core.encoders.video.VideoEncoderCfg;
import miv.astudio.core.encoders.video.VideoEncoderTools;
import miv.astudio.core.service.Service;
import miv.astudio.modules.config.Config;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.dialogs.impl.DialogTools;
import miv.astudio.ui.utils.UITools;

public class VideoEncoderDialog extends DialogFragmentEx {

    private Service service;
    private LinearLayout linearLayoutFps, linearLayoutResolution;
    private VideoEncoderCfg videoEncoderCfg, videoEncoderCfgEdit;
    private MediaCodecInfo.CodecCapabilities codecCapabilities;
    private TextView tvAuto;

    /**
     * Called after every edit. Apply is enabled only while the copy differs from the live config,
     * and the auto-bitrate hint appears whenever the bitrate is 0, showing the config's default
     * bitrate.
     */
    private void setSaveBtnState() {
        boolean eq = videoEncoderCfgEdit.equals(videoEncoderCfg);
        getDialogButtons().getNeutral().setEnabled(!eq);
        DialogTools.setShow(tvAuto, videoEncoderCfgEdit.getBitrate() == 0);
        if (videoEncoderCfgEdit.getBitrate() == 0)
            tvAuto.setText(A.s(R.string.auto_bitrate).toLowerCase() + ": " + Utils.getBandwidthStr(videoEncoderCfgEdit.getDefBitrate()));
        buildSave(eq);
    }

    private void updateFpsSpinner() {
        linearLayoutFps.removeAllViews();
        setViewLayout(linearLayoutFps);
        Double maxFps = VideoEncoderTools.getMaximumFpsForResolution(videoEncoderCfgEdit, codecCapabilities);
        // The cap uses the edited config's resolution.
        if (videoEncoderCfgEdit.getFps() > maxFps)
            videoEncoderCfgEdit.setFps(maxFps);
        // Preset indexes are shifted by one because a Custom entry is inserted at position 0. idx
        // is 0 when the current rate, truncated to an int, is not among the supported presets; for
        // example, 29.97 looks for "29". The Custom label then carries the actual value.
        LinkedList<String> list = getFPSList();
        int idx = list.indexOf("" + (int) videoEncoderCfgEdit.getFps()) + 1;
        list.addFirst(A.s(R.string.custom) + (idx == 0 ? " " + videoEncoderCfgEdit.getFps() : ""));
        addSpinner(R.string.frame_rate, idx, list, index -> {
            // Picking a preset while Custom was selected rebuilds the spinner, so the Custom label
            // drops the old value. Picking Custom opens the custom rate dialog on the same copy.
            if (index > 0) {
                videoEncoderCfgEdit.setFps(Integer.parseInt(list.get(index)));
                if (idx == 0)
                    updateFpsSpinner();
                setSaveBtnState();
            } else
                show(VideoEncoderCustomFpsDialog.class, videoEncoderCfgEdit, codecCapabilities);
        }).enableSelectSelected();
        setParent();
    }

    private void updateResolutionSpinner() {
        linearLayoutResolution.removeAllViews();
        setViewLayout(linearLayoutResolution);
        LinkedList<String> list = getResolutionList();

        // Uses the same layout as the frame-rate spinner. Entries read like "HD 1280×720", and a
        // resolution missing from the supported presets selects Custom with the resolution
        // appended.
        int idx = findSelectedResolution(list) + 1;
        list.addFirst(A.s(R.string.custom) + (idx == 0 ? " " + videoEncoderCfgEdit.getResolution() : ""));
        addSpinner(R.string.resolution, idx, list, index -> {
            if (index > 0) {
                // The text after the first space is split on × into width and height; for example,
                // "HD 1280×720" gives 1280 and 720.
                String[] values = list.get(index).split(" ")[1].split("×");
                videoEncoderCfgEdit.setWidth(Integer.parseInt(values[0]));
                videoEncoderCfgEdit.setHeight(Integer.parseInt(values[1]));
                if (idx == 0)
                    updateResolutionSpinner();
                setSaveBtnState();
            } else
                show(VideoEncoderCustomResolutionDialog.class, videoEncoderCfgEdit, codecCapabilities);
        }).enableSelectSelected();
        setParent();
    }


    @Override
    public void build() {
        // clear() drops all previous controls because this method is rerun to rebuild the dialog
        // after codec or encoder changes.
        clear();
        setTitle(R.string.video_encoder);
        setNegative(R.string.back);
        service = getParams().get();

        videoEncoderCfg = (VideoEncoderCfg) service.getServiceCfg().findStreamCfgByMimePref("video/");
        // The copy is taken from the params' static object when one is present, so edits survive
        // recreation. Only when it is absent is the live config duplicated and stored there.
        if (videoEncoderCfgEdit == null) {
            videoEncoderCfgEdit = getParams().getStaticObject();
            if (videoEncoderCfgEdit == null) {
                videoEncoderCfgEdit = videoEncoderCfg.dup();
                getParams().setStaticObject(videoEncoderCfgEdit);
            }
        }
        String[] psmc = service.getServiceParams().getSupportVideoEncodersMimeTypes();
        List<MediaCodecInfo> allEncoders = CodecsInfo.getAllEncoders(psmc);
        HashSet<String> pmctSet = new HashSet<>(Arrays.asList(psmc));

        LinkedList<String> encList = new LinkedList<>();
        LinkedList<String> mimeTypeList = new LinkedList<>();
        for (MediaCodecInfo e : allEncoders) {
            for (String t : e.getSupportedTypes())
                if (pmctSet.contains(t)) {
                    pmctSet.remove(t);
                    encList.add(MimeTypes.getNameByType(t));
                    mimeTypeList.add(t);
                }
        }

        // The codec spinner appears only when more than one allowed type has an encoder.
        if (encList.size() > 1)
            addSpinner(R.string.codec, mimeTypeList.indexOf(videoEncoderCfgEdit.getMimeType()), encList, i -> {
                videoEncoderCfgEdit.setMimeType(mimeTypeList.get(i));
                // Returning to the live config's type restores its profile and encoder. Any other
                // type resets the profile to 0 and clears the encoder name, so an encoder is
                // chosen below.
                if (videoEncoderCfgEdit.getMimeType().equals(videoEncoderCfg.getMimeType())) {
                    videoEncoderCfgEdit.setProfileIndex(videoEncoderCfg.getProfileIndex());
                    videoEncoderCfgEdit.setEncoderName(videoEncoderCfg.getEncoderName());
                } else {
                    videoEncoderCfgEdit.setProfileIndex(0);
                    videoEncoderCfgEdit.setEncoderName(null);
                }
                build();
            });

        allEncoders = CodecsInfo.getAllEncoders(videoEncoderCfgEdit.getMimeType());
        MediaCodecInfo encoderInfo = null;
        if (videoEncoderCfgEdit.getEncoderName() != null)
            for (MediaCodecInfo e : allEncoders)
                if (videoEncoderCfgEdit.getEncoderName().equals(CodecsInfo.getCodecName(e))) {
                    encoderInfo = e;
                    break;
                }

        LinkedList<String> softEncList = new LinkedList<>();
        for (MediaCodecInfo e : allEncoders)
            softEncList.add(CodecsInfo.getCodecName(e));

        // If no encoder name is set, or no encoder of this type matches it,
        // CodecsInfo.chooseEncoder picks one. If that also fails, only the not-found text and the
        // Back button set above remain.
        if (encoderInfo == null)
            encoderInfo = CodecsInfo.chooseEncoder(videoEncoderCfgEdit.getMimeType());

        if (encoderInfo == null) {
            addTextView(R.string.codec_not_found);
            return;
        }

        // These capabilities drive the frame-rate and resolution lists and are passed to both
        // custom dialogs.
        codecCapabilities = encoderInfo.getCapabilitiesForType(videoEncoderCfgEdit.getMimeType());

        if (softEncList.size() > 1) {
            DialogTools.setBottom0Padding(addTextView(R.string.encoder));
            DialogTools.setTop0Padding(addSpinner(0, softEncList.indexOf(CodecsInfo.getCodecName(encoderInfo)), softEncList, i -> {
                videoEncoderCfgEdit.setEncoderName(softEncList.get(i));
                build();
            }));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LinkedList<String> ppl = CodecsInfo.getProfileAndLevel(videoEncoderCfgEdit.getMimeType(), codecCapabilities);
            if (ppl.size() > 0) {
                // Not set occupies index 0, so a stored profile index of 0 means no profile was
                // chosen.
                ppl.addFirst(A.s(R.string.not_set));
                DialogTools.setBottom0Padding(addTextView(R.string.profile_and_level));
                DialogTools.setTop0Padding(addSpinner(0, videoEncoderCfgEdit.getProfileIndex(), ppl, i -> {
                    videoEncoderCfgEdit.setProfileIndex(i);
                    setSaveBtnState();
                }));
            }
        }

        linearLayoutFps = addLinearLayoutV();
        updateFpsSpinner();

        linearLayoutResolution = addLinearLayoutV();
        updateResolutionSpinner();

        // The bitrate is shown in kbps as bps / 1024, and a bitrate of 0 (auto) is shown as an
        // empty field.
        EditText et = addEditText(R.string.bitrate_kbps, videoEncoderCfgEdit.getBitrate() == 0 ? "" : (videoEncoderCfgEdit.getBitrate() / 1024) + "");
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setHint(A.s(R.string.auto).toLowerCase());
        UITools.setTextChangedListener(getDialogName() + " bit", et, res -> {
            int kbps = res.length() > 0 ? Integer.parseInt(res) : 0;
            // The guard skips values above 2097151, whose conversion to bps would overflow an int.
            // For example, 3000 kbps is stored as 3072000 bps, and clearing the field stores 0,
            // meaning auto.
            if (kbps > Integer.MAX_VALUE / 1024) return;
            videoEncoderCfgEdit.setBitrate(kbps * 1024);
            setSaveBtnState();
        });

        tvAuto = addSmallTextView("");
        tvAuto.setGravity(Gravity.END);
        DialogTools.setTop0Padding(tvAuto);

        String s = videoEncoderCfgEdit.getKeyFrameInterval() + "";
        // A trailing ".0" is trimmed so that an interval of 2.0 appears as 2.
        et = addEditText(R.string.key_interval_sec, s.endsWith(".0") ? s.substring(0, s.length() - 2) : s);
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setHint(A.s(R.string.auto).toLowerCase());
        UITools.setTextChangedListener(getDialogName() + " key", et, res -> {
            // Unlike the bitrate field, clearing this field leaves the previous interval in place.
            if (res.length() > 0) {
                videoEncoderCfgEdit.setKeyFrameInterval(Double.parseDouble(res));
                setSaveBtnState();
            }
        });

        setNegative(R.string.back);
        // Save writes the config and restarts the service only when something changed; otherwise
        // it calls dismissAll.
        setPositive(R.string.save).setCallback(() -> {
            if (!videoEncoderCfgEdit.equals(videoEncoderCfg))
                save();
            else
                dismissAll();
        });
        // Apply saves but keeps the dialog open, then refreshes the button state against the
        // updated live config.
        setNeutral(R.string.apply).setCallback(() -> {
            save();
            setSaveBtnState();
        }).disableDismiss();

        setSaveBtnState();
    }

    private void save() {
        // The copy is written into the live config while holding the lock object that
        // Config.apply() returns. The service is restarted afterwards so it picks up the change.
        synchronized (Config.apply()) {
            videoEncoderCfg.set(videoEncoderCfgEdit);
        }
        service.restart();
    }


    private static final String FPS = "1 5 10 15 24 25 30 50 60 100 120 160 240 360 720 960";

    /**
     * On API 21 and up, each preset rate is kept only if the codec supports it at the edited width
     * and height; older systems keep the presets within the AppConfig bounds. An exception is
     * logged, and whatever was collected so far is returned.
     */
    private LinkedList<String> getFPSList() {
        LinkedList<String> list = new LinkedList<>();
        try {
            String[] a = FPS.split(" ");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaCodecInfo.VideoCapabilities c = codecCapabilities.getVideoCapabilities();
                for (String fps : a) {
                    if (c.areSizeAndRateSupported(videoEncoderCfgEdit.getWidth(), videoEncoderCfgEdit.getHeight(), Integer.parseInt(fps)))
                        list.add(fps);
                }
            } else
                for (String fps : a) {
                    if (Integer.parseInt(fps) >= AppConfig.MIMIMUM_ENCODER_FPS_FOR_OLD_SDK && Integer.parseInt(fps) <= AppConfig.MAXIMUM_ENCODER_FPS_FOR_OLD_SDK)
                        list.add(fps);
                }
        } catch (Exception e) {
            L.e(getDialogName(), "getFPSList", e);
        }
        return list;
    }

    /**
     * Returns the position of the first entry ending in a space plus the edited resolution, or -1
     * when none matches.
     */
    private int findSelectedResolution(List<String> a) {
        String s = " " + videoEncoderCfgEdit.getResolution();
        int count = 0;
        for (String t : a)
            if (t.endsWith(s))
                return count;
            else count++;
        return -1;
    }

    private static final String RESOLUTIONS = "0.23M 640×360,qHD 960×540,0.73M 1138×640,HD 1280×720,HD+ 1600×900,FullHD 1920×1080,QWXGA 2048×1152," +
            "WQHD 2560×1440,WQXGA+ 3200×1800,4K 3840×2160,5K 5120×2880,8K 7680×4320,16K 15360×8640";

    /**
     * On API 21 and up, each preset size is kept only if it is supported at the edited frame rate;
     * older systems keep sizes up to 1920×1080. Errors are logged, and the partial list is
     * returned.
     */
    private LinkedList<String> getResolutionList() {
        LinkedList<String> list = new LinkedList<>();
        try {
            String[] a = RESOLUTIONS.split(",");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaCodecInfo.VideoCapabilities c = codecCapabilities.getVideoCapabilities();
                for (String resolution : a) {
                    String[] p = resolution.split(" ")[1].split("×");
                    if (c.areSizeAndRateSupported(Integer.parseInt(p[0]), Integer.parseInt(p[1]), videoEncoderCfgEdit.getFps())) {
                        list.add(resolution);
                    }
                }
            } else
                for (String resolution : a) {
                    String[] p = resolution.split(" ")[1].split("×");
                    if (Integer.parseInt(p[0]) <= 1920 && Integer.parseInt(p[1]) <= 1080)
                        list.add(resolution);
                }
        } catch (Exception e) {
            L.e(getDialogName(), "getResolutionList", e);
        }
        return list;
    }


    @Override
    public void onResult(Class<?> clazz, Object... args) {
        // The custom dialogs work on the same copy, so only the spinner matching the returning
        // dialog is rebuilt before the button state is refreshed.
        if (clazz == VideoEncoderCustomFpsDialog.class)
            updateFpsSpinner();
        if (clazz == VideoEncoderCustomResolutionDialog.class)
            updateResolutionSpinner();
        setSaveBtnState();
    }
}
