/*
 * Drives services (recorders and an SRT service) and their streams from the program's real start,
 * with audio and storage permissions granted, through menus, dialogs and popup menus. Each test
 * then checks the service objects and their configuration. Labels are built from string ids and
 * literals joined by spaces. Lookups fail with an AssertionError when no view shows the text. One
 * test ends the program and starts it again to check that a saved start state survives. Two more
 * tests work below the screen: encoders shared between services are counted through the task
 * streams' debug text, and an OutputBuffer fed directly lowers only the frame rate it is allowed
 * to lower.
 */
package miv.astudio.ui;

import android.Manifest;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.*;

import miv.astudio.R;
import miv.astudio.RunApp;
import miv.astudio.base.*;
import miv.astudio.core.encoders.EncoderControls;
import miv.astudio.core.encoders.video.VideoEncoderCfg;
import miv.astudio.core.output.CoreStreamsTest;
import miv.astudio.core.output.buffer.*;
import miv.astudio.core.output.buffer.ui.OutputBufferDialog;
import miv.astudio.core.output.tunnel.OutputTunnelCfg;
import miv.astudio.core.output.tunnel.ui.OutputTunnelDialog;
import miv.astudio.core.service.*;
import miv.astudio.core.streams.data.*;
import miv.astudio.core.streams.misc.StreamLinkedCfg;
import miv.astudio.modules.Core;
import miv.astudio.modules.config.RootCfg;
import miv.astudio.services.recorder.RecorderServiceParams;
import miv.astudio.services.srt.SRTServiceParams;
import miv.astudio.services.srt.cfg.SRTCfg;
import miv.astudio.ui.dialogs.common.ConfirmDialog;
import miv.astudio.ui.dialogs.encoder.*;
import miv.astudio.ui.dialogs.services.*;
import miv.astudio.ui.dialogs.stream.*;

import static miv.astudio.R.string.*;
import static miv.astudio.RunApp.dlg;
import static miv.astudio.RunApp.root;
import static miv.astudio.RunApp.run;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 and 18 from the program's start (RunApp), through the screen and what it joins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CoreStreamsTest.MemoryActivityManager.class) // the host's process memory figures
public class ServicesStreamsTest {
    /**
     * Set by start() and replaced by the second start() in the restart part of the first test.
     */
    private MainActivity act;

    /** Ends the program as its process would, so the next start is a fresh one. */
    @After
    public void exit() throws InterruptedException {
        RunApp.exit();
    }

    private void start() {
        // Granted before RunApp.start, so the program starts already holding the microphone and
        // storage permissions.
        shadowOf(getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        act = RunApp.start();
    }

    /** Strings and string ids, joined by spaces. */
    private static String s(Object... parts) {
        StringJoiner j = new StringJoiner(" ");
        // Integer parts are read as string ids, and every other part is cast to String, so another
        // type throws ClassCastException. s(video, "-", own_encoder) gives the two texts with "-"
        // between them, joined by single spaces.
        for (Object p : parts) j.add(p instanceof Integer ? A.s((Integer) p) : (String) p);
        return j.toString();
    }

    private static List<View> views(View v, List<View> out) {
        out.add(v);
        // Depth first, each view before its children and children in order, with the root
        // included. For a view that is not a ViewGroup, the loop condition fails at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** The n-th view of class c in dialog d. */
    private <V extends View> V view(Class<? extends DialogFragment> d, Class<V> c, int n) {
        // n is counted down only on views of class c, so n = 0 returns the first one in tree
        // order. An AssertionError naming the class is thrown when there are fewer than n + 1.
        for (View v : views(root(dlg(d)), new ArrayList<>())) if (c.isInstance(v) && n-- == 0) return c.cast(v);
        throw new AssertionError(c.getName());
    }

    /** The views showing exactly text, in screen order. */
    private static List<View> find(View root, String text) {
        List<View> vs = RunApp.views(root, text);
        // Unlike a null result, a missing label stops the test here with the text that was looked
        // for.
        if (vs.isEmpty()) throw new AssertionError(text);
        return vs;
    }

    private void tap(Class<? extends DialogFragment> d, Object... text) {
        List<View> vs = find(root(dlg(d)), s(text));
        // When the dialog shows the same text more than once, the last one in screen order is
        // tapped.
        RunApp.tap(vs.get(vs.size() - 1));
    }

    private void tapMenu(Object... text) {
        RunApp.tap(find(act.findViewById(R.id.buttonsMenusLayout), s(text)).get(0));
    }

    private void text(Class<? extends DialogFragment> d, int n, String text) {
        view(d, EditText.class, n).setText(text);
    }

    private void dismiss(Class<? extends DialogFragment> d) {
        // Dismisses every attached fragment that is an instance of d, so
        // dismiss(DialogFragment.class) closes all dialogs. dismissAllowingStateLoss still works
        // after the activity has saved its state.
        for (Fragment f : act.getSupportFragmentManager().getFragments()) if (d.isInstance(f)) ((DialogFragment) f).dismissAllowingStateLoss();
        run(60);
    }

    /** Picks item in the popup menu of the list row showing row. */
    private void popup(Class<? extends DialogFragment> d, String row, int item) {
        ((View) find(root(dlg(d)), row).get(0).getParent()).findViewById(R.id.listItemPopUpMenu).performClick();
        // Walks the popup's whole content tree and checks each ListView's items by their
        // String.valueOf form.
        for (View v : views(shadowOf(getApplication()).getLatestPopupWindow().getContentView(), new ArrayList<>()))
            for (int i = 0; v instanceof ListView && i < ((ListView) v).getCount(); i++)
                if (s(item).equals(String.valueOf(((ListView) v).getItemAtPosition(i)))) ((ListView) v).performItemClick(null, i, 0);
        run(60);
    }

    /** Picks "Custom" in the encoder dialog's n-th spinner. */
    private void custom(int n) {
        // Gives the selection time to take effect before the custom value dialog is looked up.
        view(VideoEncoderDialog.class, Spinner.class, n).setSelection(0);
        run(100);
    }

    private static List<Service> services() {
        // The services of the shown task, in their current order. Indices 0 and 1 below depend on
        // that order.
        return Modules.getModule(Core.class).getTasksManager().getShowTask().getServicesManager().getServicesList();
    }

    @Test
    public void servicesAddReorderRenameStartInfoStreamsOutputs() throws Exception {
        start();
        // The first recorder is created directly, without the dialogs. Its menus show the name
        // "Recorder".
        act.getMainActivityCommon().getMenuCtrl().getServiceCtrl().createService(new RecorderServiceParams(), null);
        run(100);
        tapMenu(services);
        tap(ServicesManagerDialog.class, add_service);
        tap(ServicesListDialog.class, "Recorder");
        text(ServiceAddDialog.class, 0, "Second");
        tap(ServiceAddDialog.class, add);
        tapMenu(services);
        // Moving Recorder down puts Second at index 0.
        popup(ServicesManagerDialog.class, "Recorder", move_down);
        dismiss(ServicesManagerDialog.class);
        Service second = services().get(0), first = services().get(1);
        ServiceCfg cfg = second.getServiceCfg();
        assertEquals(List.of(cfg, first.getServiceCfg()), RootCfg.getShowTaskCfg().getServicesList());
        View menus = act.findViewById(R.id.buttonsMenusLayout); // the service menus moved with them
        List<View> all = views(menus, new ArrayList<>());
        // Compares tree positions in the menu container: Second's settings button must come before
        // Recorder's.
        assertTrue(all.indexOf(find(menus, s("Second", settings)).get(0)) < all.indexOf(find(menus, s("Recorder", settings)).get(0)));

        tapMenu(play_stop); // the common start button
        run(300);
        // The common button starts and stops both services, as neither has its own button yet.
        assertTrue(first.isStarted() && second.isStarted());
        tapMenu(play_stop);
        run(300);
        assertFalse(first.isStarted() || second.isStarted());

        tapMenu("Second", settings);
        text(ServiceSettingsDialog.class, 0, "Cam");
        // One tap turns off the common start button for this service. The next tap saves its start
        // state, which the restart below checks.
        tap(ServiceSettingsDialog.class, use_common_start_button);
        tap(ServiceSettingsDialog.class, save_start_button_state);
        // The menu still shows the name Second here. The settings dialog stays open for the stream
        // steps that follow.
        tapMenu("Second", play_stop); // its own start button now
        run(500);
        assertTrue(second.isStarted() && !first.isStarted() && second.getLabel().startsWith("Cam"));

        tap(ServiceSettingsDialog.class, streams_setting);
        String own = s(video, "-", own_encoder);
        tap(StreamsSettingDialog.class, own);
        // Index 2 counts from 0, so this is the third spinner.
        custom(2); // frame rate (after codec and profile)
        text(VideoEncoderCustomFpsDialog.class, 0, "12.5");
        tap(VideoEncoderCustomFpsDialog.class, save);
        custom(3); // resolution
        text(VideoEncoderCustomResolutionDialog.class, 0, "1000");
        text(VideoEncoderCustomResolutionDialog.class, 1, "562");
        tap(VideoEncoderCustomResolutionDialog.class, save);
        tap(VideoEncoderDialog.class, save);
        assertEquals("video/avc 1000x562 12.5 0 1.0", cfg.findStreamCfgByMimePref("video/").toString());
        tap(StreamsSettingDialog.class, close);

        // The other recorder drops its own video for a link to Cam's, and gets a 2 MB buffer.
        tapMenu("Recorder", settings);
        tap(ServiceSettingsDialog.class, streams_setting);
        // The Recorder's own video row has the same label as the one Cam kept.
        popup(StreamsSettingDialog.class, own, remove);
        tap(ConfirmDialog.class, yes);
        tap(StreamsSettingDialog.class, add_stream);
        // Rows for another service's stream show the stream kind and "- <service name>".
        tap(StreamsSettingListDialog.class, video, "- Cam");
        StreamLinkedCfg link = (StreamLinkedCfg) first.getServiceCfg().findStreamCfgByMimePref("video/");
        // The link points at Cam's video by service id and stream id. "_" joins them as in the
        // encoder keys of the debug text below.
        assertEquals(cfg.getId() + "_" + cfg.findStreamCfgByMimePref("video/").getId(), link.getServiceId() + "_" + link.getId());
        tap(StreamsSettingDialog.class, back);
        tap(ServiceSettingsDialog.class, stream_buffer);
        // 2048 KB is the 2 MB of the note above.
        text(OutputBufferDialog.class, 0, "2048");
        tap(OutputBufferDialog.class, save);
        assertEquals(2048, ((OutputBufferCfg) first.getServiceCfg().getOutputCfg()).getBufferKb());
        dismiss(ServiceSettingsDialog.class);

        // An SRT service's tunnel settings.
        Service srt = first.getTask().getServicesManager().create(new SRTServiceParams(), "SRT", new SRTCfg(0));
        A.show(ServiceSettingsDialog.class, srt);
        run(60);
        tap(ServiceSettingsDialog.class, bitrate_control);
        tap(OutputTunnelDialog.class, reduce_fps);
        tap(OutputTunnelDialog.class, save);
        // The test expects reduce-frame-rate to be off after one tap and a save.
        assertFalse(((OutputTunnelCfg) srt.getServiceCfg().getOutputCfg()).isEnableReduceFramerate());

        // Cam saved its start state: it starts again with the program, the other one does not.
        exit();
        // Closes the dialogs still attached to the old activity before the program starts again.
        dismiss(DialogFragment.class);
        start();
        assertEquals("Cam", services().get(0).getServiceCfg().getName());
        // After the restart, only Cam, with its saved start state, is running.
        assertTrue(services().get(0).isStarted() && !services().get(1).isStarted());

        tapMenu(layer);
        // Going to the layer menu and back rebuilds the main menu, which must not duplicate
        // service buttons.
        tapMenu(_return); // the main menu is rebuilt: each service keeps one menu
        assertEquals(1, find(act.findViewById(R.id.buttonsMenusLayout), s("Recorder", settings)).size());
        tapMenu(services);
        popup(ServicesManagerDialog.class, "Recorder", remove);
        tap(ConfirmDialog.class, yes);
        assertEquals(2, services().size()); // Cam and SRT
        // With Recorder removed, its menu label is gone and the lookup throws.
        assertThrows(AssertionError.class, () -> tapMenu("Recorder", settings));
    }

    @Test
    public void aacSharedByOutputsAndVideoEncoderByLink() {
        start();
        for (int i = 0; i < 2; i++)
            act.getMainActivityCommon().getMenuCtrl().getServiceCtrl().createService(new RecorderServiceParams(), null);
        // Two recorders are created directly. The run gives their setup time before the configs
        // are changed.
        run(200);
        Service a = services().get(0), b = services().get(1);
        // a encodes H.265 (the encoder dialog's codec choice); b sends the microphone's AAC only.
        VideoEncoderCfg h265 = (VideoEncoderCfg) a.getServiceCfg().findStreamCfgByMimePref("video/");
        // The video stream config is set to HEVC before start, so a's encoder is created as H.265.
        h265.setMimeType("video/hevc");
        // Streams are wrapped: c.get() is the stream config itself. b keeps only its audio.
        b.getServiceCfg().getStreams().removeIf(c -> c.get() instanceof VideoEncoderCfg);
        tapMenu(play_stop);
        // Lets both services start and send data before their info is read.
        run(1200);
        tapMenu(b.getServiceCfg().getName(), R.string.info);
        // The info text is the first child of the dialog's first HorizontalScrollView.
        String info = ((TextView) view(ServiceInformationDialog.class, HorizontalScrollView.class, 0).getChildAt(0)).getText().toString();
        assertTrue(info, info.contains(s(audio_encoder) + ": AAC 44 kHz stereo") && !info.contains(s(sent_data) + ": 0 b"));
        // An encoder's key is the service id and the stream id joined by "_". The count of streams
        // it serves follows "streams: ".
        String key = "H.265, key: " + a.getServiceCfg().getId() + "_" + h265.getId() + ", streams: ";
        // One AAC encoder, keyed "0_<id>", feeds both outputs, and the H.265 encoder serves only a
        // so far.
        assertTrue(holders(a), holders(a).matches("(?s).*AAC, key: 0_\\d+, streams: 2\n.*") && holders(a).contains(key + 1));

        // b links a's video as the streams dialog adds it: one encoder for both (before a's retries after 5 s).
        StreamLinkedCfg link = (StreamLinkedCfg) ServicesManager.createStreamCfg("video/hevc", a.getServiceCfg().getId());
        link.setId(h265.getId());
        b.getServiceCfg().addStream(link);
        // The restart makes b take up the new linked stream.
        b.restart(); // a recorder closes its file first
        // Polls for up to 25 rounds of run(100) until the H.265 encoder reports two streams, one
        // encoder for both services.
        for (int i = 0; i < 25 && !holders(a).contains(key + 2); i++) run(100);
        assertTrue(holders(a), holders(a).contains(key + 2));
    }

    private static String holders(Service s) {
        StringBuffer sb = new StringBuffer();
        // getDebugInfo appends the task streams' holders to the buffer.
        s.getTask().getTaskStreamsManager().getDebugInfo(sb);
        return sb.toString();
    }

    /** The output buffer lowers only what its settings let it: the frame rate here. */
    @Test
    public void outputBufferReducesOnlyWhatIsEnabled() throws Exception {
        Service service = new Service();
        OutputBufferCfg cfg = new OutputBufferCfg();
        cfg.setEnableReduceBitrate(false);
        // The same OutputBufferCfg is passed as both configuration arguments, with bitrate
        // reduction turned off.
        service.init(null, new ServiceCfg("t", cfg, cfg), null, new RecorderServiceParams());
        EncoderControls controls = new EncoderControls();
        // The data is fed from the anonymous subclass's initializer, at construction, through
        // addData and the buffer field.
        OutputBuffer out = new OutputBuffer(service) {
            {
                for (int i = -1; i <= 30; i++) { // 1.2 s queued, over the 250 ms start-reduce delay
                    // At i = −1 this is the 1280x720 configuration, which carries controls. Then
                    // come 31 frames 40000 apart, from 0 to 1200000, the 1.2 s of the note above.
                    DataByteBuffer d = i < 0 ? new DataByteBufferConfigVideo("video/avc", 1000000, 1280, 720, 1, controls)
                            : new DataByteBufferVideo(i * 40000L, 0, ByteBuffer.allocate(100));
                    // Only data that addData accepts is queued.
                    if (addData(d)) buffer.add(d);
                }
            }
        };
        // Polls every 50 ms, for at most about 5 s, until the frame rate leaves its starting value
        // of 100.
        for (int i = 0; i < 100 && controls.getFramerate() == 100; i++) Thread.sleep(50);
        assertTrue(controls.getFramerate() < 100);
        // The bitrate stays at 100 because reduce-bitrate is disabled.
        assertEquals(100, controls.getBitrate());
        out.close();
    }
}
