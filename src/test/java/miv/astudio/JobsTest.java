/*
 * Drives the whole program under Robolectric the way a user would: each test starts it with
 * RunApp.start, finds views by the exact text they show, taps them, lets the main looper run in
 * real time with run, and then checks prefs, config objects, toasts and the newest open dialog.
 * The helpers here find views in a dialog's window or in the main screen's buttons menu, and feed
 * seek bars, spinners and the shadow microphone. The field act holds the activity of the current
 * start and is replaced by exitAndStartAgain. Tests that exit on purpose call RunApp.noExit first,
 * so the program's System.exit throws instead of ending the test JVM.
 */
package miv.astudio;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.View;
import android.widget.*;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import miv.astudio.base.*;
import miv.astudio.common.*;
import miv.astudio.core.audio.cfg.*;
import miv.astudio.core.audio.effects.AudioEffectsIds;
import miv.astudio.core.audio.effects.raw.volctrl.AudioEffectVolCtrlDialog;
import miv.astudio.core.decor.DecorCfg;
import miv.astudio.core.decor.filters.VideoFilterCfg;
import miv.astudio.core.scene.cfg.*;
import miv.astudio.core.streams.StreamEnd;
import miv.astudio.core.streams.data.*;
import miv.astudio.debug.*;
import miv.astudio.debug.ui.*;
import miv.astudio.modules.Core;
import miv.astudio.modules.config.*;
import miv.astudio.modules.microphone.MicrophoneModule;
import miv.astudio.services.recorder.RecorderServiceParams;
import miv.astudio.ui.dialogs.common.*;
import miv.astudio.ui.dialogs.decor.*;
import miv.astudio.ui.dialogs.menumain.*;
import miv.astudio.ui.dialogs.menumain.audio.*;
import miv.astudio.ui.dialogs.menumain.research.*;
import miv.astudio.ui.dialogs.menumain.settings.SettingsDialog;
import miv.astudio.ui.dialogs.misc.ColorPickerExDialog;
import miv.astudio.ui.dialogs.scene.*;

import static miv.astudio.RunApp.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 3, 4, 7, 8, 20, 21, 22, 23 through the screen, from the program's start (RunApp). */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Activity of the current start; a restart replaces it, so helpers read this field each time
     * instead of keeping their own copy.
     */
    private MainActivity act;

    /** Each test ends the program as its process would end, so the next one starts afresh. */
    @After
    public void exitProgram() throws InterruptedException {
        // RunApp.exit blocks System.exit, calls A.exit, runs the looper and waits up to 5 s for
        // the thread named "Exit" before the next test's start.
        RunApp.exit();
    }

    /** After an exit the finished activity's dialogs go with its process; then the program starts again. */
    private void exitAndStartAgain() {
        // The exit path gets 300 ms of looper time before the check; the caller must have called
        // noExit first, or the exit's System.exit would end the test JVM.
        run(300);
        assertTrue(act.isFinishing());
        // The cast assumes every fragment left is a DialogFragment; dismissAllowingStateLoss is
        // used because the activity is already finishing.
        for (Fragment f : act.getSupportFragmentManager().getFragments()) ((DialogFragment) f).dismissAllowingStateLoss();
        // Settings kept in Pref survive this restart, which is what the restart tests check.
        act = RunApp.start();
    }

    /** The view showing exactly text, a tappable one first. */
    private static View find(View root, String text) {
        // The first match is kept unless a later one is tappable (a CompoundButton, or its parent
        // has a click listener), so the result is the last tappable match, or the first match when
        // none is tappable.
        View found = null;
        for (View v : views(root, text))
            if (found == null || v instanceof CompoundButton || ((View) v.getParent()).hasOnClickListeners()) found = v;
        // The error carries the text, so a failed lookup names the missing label.
        if (found == null) throw new AssertionError(text);
        return found;
    }

    /** The text of the first view showing part, or null. */
    private static String shown(DialogFragment d, String part) {
        ArrayList<View> vs = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains part, ignoring case, so this
        // reads the full text of the first hit; that hit must be a TextView or the cast fails.
        root(d).findViewsWithText(vs, part, View.FIND_VIEWS_WITH_TEXT);
        return vs.isEmpty() ? null : ((TextView) vs.get(0)).getText().toString();
    }

    private static void tap(DialogFragment d, String text) {
        RunApp.tap(find(root(d), text));
    }

    /**
     * The label is resolved through A.s, so the tap matches whatever the current resources show.
     */
    private static void tap(DialogFragment d, int id) {
        tap(d, A.s(id));
    }

    private void tapMenu(int id) {
        // Only the main screen's buttons menu is searched, not the dialogs.
        RunApp.tap(find(act.findViewById(R.id.buttonsMenusLayout), A.s(id)));
    }

    private MainMenuDialog mainMenu() {
        // Opens the main menu and returns its newest shown dialog, or null if it did not appear
        // within the tap's 100 ms.
        tapMenu(R.string.main_menu);
        return dlg(MainMenuDialog.class);
    }

    private static void seek(DialogFragment d, int progress) {
        SeekBar bar = view(root(d), SeekBar.class);
        // The listener is called directly with fromUser true, so the program reacts as to a drag
        // while the bar's own position is left unchanged.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        run(60);
    }

    private static void select(DialogFragment d, String item) {
        Spinner s = view(root(d), Spinner.class);
        // Items are compared with equals against a String, and every match is selected, so with
        // duplicates the last one wins.
        for (int i = 0; i < s.getCount(); i++)
            if (item.equals(s.getItemAtPosition(i))) s.setSelection(i);
        // Gives the spinner's selection listener looper time to fire before the caller checks the
        // config.
        run(100);
    }

    /** The level an open dialog's meter shows. */
    private static double level(DialogFragment d) {
        // Reads the meter's private field leftLevel by reflection; the tests compare it with a
        // tolerance of 0.01.
        return ReflectionHelpers.getField(d.getDialog().findViewById(R.id.audioBarLevel), "leftLevel");
    }

    private static Thread thread(String name) {
        // Looks through all live threads by name; null once the thread has ended, which is how the
        // tests see that playback stopped.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals(name)) return t;
        return null;
    }

    /** The microphone hears a square wave at half of full scale, in real time at 44.1 kHz mono. */
    private static void tone() {
        // The permissions are granted so the program may open the microphone and storage.
        shadowOf(getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] a, int off, int size, boolean blocking) {
                // Two samples at +16384 and then two at -16384 repeat, a square wave with a period
                // of 4 samples; 16384 is half of 32768, so a meter reads about 0.5.
                for (int i = 0; i < size; i++) a[off + i] = (short) (i % 4 < 2 ? 16384 : -16384);
                // Paces the reads in real time: 44 samples per millisecond at 44.1 kHz, so a read
                // of 4410 samples sleeps 100 ms; an interrupt reports 0 samples read.
                try { Thread.sleep(size / 44); } catch (InterruptedException e) { return 0; }
                return size;
            }
        });
    }

    private void startRecorder() {
        // Creates a recorder service with default params through the menu's service control, as
        // its dialog would.
        act.getMainActivityCommon().getMenuCtrl().getServiceCtrl().createService(new RecorderServiceParams(), null);
        run(100);
        // The first service of the shown task is the one created above when the task had none
        // before, as after a fresh start; starting it makes the program busy with a running job.
        Modules.getModule(Core.class).getTasksManager().getShowTask().getServicesManager().getServicesList().get(0).start();
        run(300);
    }

    @Test
    public void backToastThenExitOrBackground() {
        act = RunApp.start();
        // A first back press only warns.
        act.onBackPressed();
        assertEquals(A.s(R.string.press_back_to_exit), ShadowToast.getTextOfLatestToast());
        // The second back press exits, so System.exit must throw from here on.
        RunApp.noExit();
        act.onBackPressed();
        exitAndStartAgain();
        tone();
        startRecorder();
        // With the recorder running, the warning offers to go to the background instead.
        act.onBackPressed();
        assertEquals(A.s(R.string.press_back_to_background), ShadowToast.getTextOfLatestToast());
        act.onBackPressed();
        run(300);
        assertTrue(act.isFinishing());
        // The activity finishes while the tasks manager still reports work, so the recording keeps
        // going without the screen.
        assertTrue(Modules.getModule(Core.class).getTasksManager().updateWorkingState());
    }

    @Test
    public void mainMenuAboutFeedbackSettings() throws Exception {
        act = RunApp.start();
        tap(mainMenu(), R.string.about);
        AboutDialog about = dlg(AboutDialog.class);
        find(root(about), A.s(R.string.version) + ": " + BuildConfig.VERSION_NAME);
        find(root(about), A.s(R.string.device_id) + ": " + DeviceId.getId());
        // Five taps on the app name in the About dialog switch debug mode on, which is then told
        // in a message box.
        for (int i = 0; i < 5; i++) find(root(about), A.s(R.string.app_name)).performClick();
        run(60);
        assertTrue(Debug.isEnabled());
        assertNotNull(shown(dlg(MessageBoxDialog.class), "Debug mode on"));

        tap(mainMenu(), R.string.email_feedback);
        tap(dlg(EmailFeedbackDialog.class), R.string.send);
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does; the logs
        // travel as its EXTRA_STREAM.
        Intent send = shadowOf(getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri logs = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The delimiter \A matches only at the start of input, so next returns the whole attached
        // text.
        String text = new Scanner(act.getContentResolver().openInputStream(logs)).useDelimiter("\\A").next();
        assertTrue(text.contains("[LOGS]") && text.contains(DeviceId.getId()));

        tap(mainMenu(), R.string.settings);
        SettingsDialog settings = dlg(SettingsDialog.class);
        // Each of the four switches is tapped once from its default.
        for (int id : new int[]{R.string.autostart_on_boot_up, R.string.keep_the_screen_on, R.string.show_status_bar, R.string.align_to_grid})
            tap(settings, id);
        // After one tap each, the window has neither the keep-screen-on nor the fullscreen flag.
        assertEquals(0, act.getWindow().getAttributes().flags & (android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertTrue(Pref.getBool(P.AUTOSTART) && !Pref.getBool(P.ALIGN_TO_GRID, true));
    }

    @Test
    public void exitKeepsSettingsForNextStartAndResetClearsThem() {
        // Pref text that is no config makes the start report a reset and load the default
        // settings, whose first layer is a camera.
        Pref.putStr(P.DATA_CFG, "not the settings");
        act = RunApp.start();
        assertNotNull(shown(dlg(MessageBoxDialog.class), A.s(R.string.settings_been_reset)));
        tap(dlg(MessageBoxDialog.class), R.string.ok);
        assertEquals("dev_camera", RootCfg.getShowSceneCfg().getLayers().get(0).getType());
        // The OK in the message about the orientation change ends the program, which
        // exitAndStartAgain then checks; noExit stays set until the test's end.
        RunApp.noExit();
        tap(mainMenu(), R.string.settings);
        tap(dlg(SettingsDialog.class), R.string.save_start_button_state);
        tap(dlg(SettingsDialog.class), R.string.reverse_landscape);
        tap(dlg(MessageBoxDialog.class), R.string.ok);
        exitAndStartAgain();
        // Both settings came back after the restart, read from Pref.
        assertTrue(RootCfg.getShowTaskCfg().saveStartServicesState());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, act.getRequestedOrientation());

        tap(mainMenu(), R.string.settings);
        // Reset plus its confirmation also ends the program, and the next start has the default
        // value again.
        tap(dlg(SettingsDialog.class), R.string.reset);
        tap(dlg(ConfirmDialog.class), R.string.yes);
        exitAndStartAgain();
        assertFalse(RootCfg.getShowTaskCfg().saveStartServicesState());
        // The exit from the main menu also asks for confirmation; System.exit still throws because
        // the security manager set by noExit is still in place.
        tap(mainMenu(), R.string.exit);
        tap(dlg(ConfirmDialog.class), R.string.yes);
        run(300);
        assertTrue(act.isFinishing());
    }

    @Test
    public void olderVersionSettingsUpgraded() {
        RootCfg old = new RootCfg();
        // A config built as an older version would have saved it, then stored with the older
        // version number so the start treats it as an upgrade.
        old.createTask("Main", old.createScene("Default", "dev_camera", new RectCfg(0, 0, 1 << 16, 1 << 16)));
        old.setAudio(new AudioCfg(44100, 0));
        // The microphone level is saved unmuted, so the check below shows that the upgrade keeps
        // it as saved.
        Pref.putStr(P.DATA_CFG, Json.toJson(old).replace("\"mute\":true", "\"mute\":false"));
        Pref.putStr(P.APP_VER, "1.35");
        // Runs the version check before the start, so the stored config is upgraded and the
        // current version is written back.
        ConfigAppVersionMod.init(); // as A.onCreate of the new version
        act = RunApp.start();
        assertFalse(RootCfg.getShowSceneCfg().getMicrophoneLevelCfg().isMute());
        // After the upgrade the audio has 2 channels.
        assertEquals(2, Modules.getModule(Config.class).getRootCfg().getAudio().getChannelCount());
        assertEquals("1.39", Pref.getStr(P.APP_VER));
    }

    @Test
    public void autostartOnBoot() {
        getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver runs on the main looper; with AUTOSTART unset, the boot broadcast starts no
        // activity.
        run(50);
        assertNull(shadowOf(getApplication()).getNextStartedActivity());
        Pref.putBool(P.AUTOSTART, true);
        getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        run(50);
        assertEquals(MainActivity.class.getName(), shadowOf(getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backgroundErrorsAndToastsReachScreen() throws Exception {
        act = RunApp.start();
        // With SHOW_ERROR set, an error logged on any thread opens an error dialog.
        Pref.putBool(P.SHOW_ERROR, true);
        Thread t = new Thread(() -> {
            L.e("Job", "boom", new IllegalStateException("why"));
            L.t("hello");
        });
        t.start();
        t.join();
        // The toast and the dialog are posted to the main thread, so they appear only after looper
        // time.
        run(200);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        ErrorDialog error = dlg(ErrorDialog.class);
        assertNotNull(shown(error, "IllegalStateException: why"));
        // Stop turns off the error dialogs, so the next error shows none.
        tap(error, R.string.stop);
        L.e("Job", "again");
        run(200);
        assertNull(dlg(ErrorDialog.class));
        // The static flag is cleared so later tests in the same JVM can still show error dialogs.
        ReflectionHelpers.setStaticField(ErrorDialog.class, "dontShowFlag", false);
    }

    @Test
    public void audioMeterPlaybackMicrophoneEffectsSettingsEncoder() {
        tone();
        act = RunApp.start();
        AudioCfg cfg = Modules.getModule(Config.class).getRootCfg().getAudio();
        tap(mainMenu(), R.string.audio);
        AudioDialog audio = dlg(AudioDialog.class);
        // The host's AudioRecord takes no stereo buffer of the size asked for: the failed open is told and
        // retried after 5 s, by then in mono.
        run(200);
        // The failed open is told in a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Invalid audio buffer size"));
        tap(audio, R.string.audio_settings);
        AudioSettingsDialog settings = dlg(AudioSettingsDialog.class);
        // Tapping stereo switches it off: 1 channel.
        tap(settings, R.string.stereo);
        assertEquals(1, cfg.getChannelCount());
        run(1000);
        // No level until the retry after 5 s opens the microphone.
        assertEquals(0, level(audio), 0.01);
        run(5000);
        // Then the square wave of half scale reads 0.5.
        assertEquals(0.5, level(audio), 0.01);
        // Playback runs on its own thread, named PlayerAudioTrack, which ends when it is switched
        // off.
        tap(audio, R.string.enable_playback);
        run(600);
        assertNotNull(thread("PlayerAudioTrack"));
        tap(audio, R.string.enable_playback);
        run(300);
        assertNull(thread("PlayerAudioTrack"));

        // A consumer of the microphone gets its config once: the restart's same config is no change.
        AtomicInteger configs = new AtomicInteger();
        Modules.getModule(MicrophoneModule.class).attachAudioStream(new StreamEnd() {
            @Override
            public void send(Data data) {
                // Only DataConfig packets are counted; audio data is ignored.
                if (data instanceof DataConfig) configs.incrementAndGet();
            }
        });
        run(300);
        tap(audio, R.string.microphone);
        AudioMicrophoneDialog mic = dlg(AudioMicrophoneDialog.class);
        // Choosing Camcorder sets the audio source to MediaRecorder's CAMCORDER.
        select(mic, "Camcorder");
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, cfg.getAudioSource());
        tap(mic, R.string.effects);
        tap(dlg(AudioEffectDialog.class), R.string.volume_control);
        AudioEffectVolCtrlDialog vc = dlg(AudioEffectVolCtrlDialog.class);
        tap(vc, R.string.enable);
        seek(vc, 59 * 59); // volume -40: 60%
        run(500);
        assertTrue(cfg.getEffect(AudioEffectsIds.VC).isEnable());
        // 0.5 from the tone times the 60% volume gives 0.3.
        assertEquals(0.3, level(vc), 0.01);
        // Neither the new source nor the effect sent the consumer a second config.
        assertEquals(1, configs.get());

        tap(audio, R.string.enable_playback); // playback follows a sample-rate change
        run(600);
        select(settings, "48000");
        assertEquals(48000, cfg.getSampleRate());
        run(600);
        // The player's AudioTrack is reached by reflection through audioPlayback, playerAudioTrack
        // and atrack to show it was reopened at the new rate.
        Object player = ReflectionHelpers.getField(ReflectionHelpers.getField(audio, "audioPlayback"), "playerAudioTrack");
        assertEquals(48000, ((android.media.AudioTrack) ReflectionHelpers.getField(player, "atrack")).getSampleRate());
        tap(audio, R.string.audio_encoder);
        AudioEncoderDialog encoder = dlg(AudioEncoderDialog.class);
        view(root(encoder), EditText.class).setText("64");
        tap(encoder, R.string.save);
        // The bitrate is entered in kbit/s and stored times 1024: 64 becomes 65536.
        assertEquals(64 * 1024, cfg.getAudioEncoderCfg().getBitrate());
    }

    @Test
    public void sceneFiltersTimestampBackground() {
        act = RunApp.start();
        DecorCfg decor = RootCfg.getShowSceneCfg().getDecorCfg();
        tapMenu(R.string.scene_settings);
        SceneEditCreateDialog scene = dlg(SceneEditCreateDialog.class);
        tap(scene, R.string.filters);
        tap(dlg(VideoFilterGroupDialog.class), "Color");
        // Picking Grayscale in the Color group adds a filter with id grayscale as the scene's
        // first filter.
        tap(dlg(VideoFilterSelectDialog.class), "Grayscale");
        VideoFilterCfg filter = decor.getFilterCfgList().get(0);
        assertEquals("grayscale", filter.getId());
        seek(dlg(VideoFilterParamsDialog.class), 250);
        // The progress maps to uLevel divided by 1000: 250 gives 0.25.
        assertEquals(0.25f, (Float) filter.getParam("uLevel"), 0.001f);

        tap(scene, R.string.timestamp);
        tap(dlg(TimestampDialog.class), R.string.enable);
        tap(dlg(TimestampDialog.class), R.string.save);
        assertNotNull(decor.getTimestamp());
        // Switched off and on again, the dialog keeps the options that its checkboxes show.
        tap(scene, R.string.timestamp);
        // CPU is checked, then enable is tapped twice, off and on, before the save.
        tap(dlg(TimestampDialog.class), R.string.cpu);
        tap(dlg(TimestampDialog.class), R.string.enable);
        tap(dlg(TimestampDialog.class), R.string.enable);
        tap(dlg(TimestampDialog.class), R.string.save);
        assertTrue(decor.getTimestamp().getOpts().contains("c"));

        tap(scene, R.string.background_color);
        ColorPickerExDialog color = dlg(ColorPickerExDialog.class);
        ((ColorEnvelopeListener) view(root(color), ColorPickerView.class).colorListener).onColorSelected(new ColorEnvelope(0xff336699), true);
        tap(color, R.string.save);
        assertEquals(0xff336699, decor.getBackgroundColor());
    }

    @Test
    public void sceneAudioMixerMuteVolumeLevels() {
        tone();
        act = RunApp.start();
        // Mono, because the host's microphone takes no stereo buffer.
        Modules.getModule(Config.class).getRootCfg().getAudio().setChannelCount(1); // as in the audio test
        startRecorder();
        SceneCfg scene = RootCfg.getShowSceneCfg();
        AudioLevelCfg mic = scene.getMicrophoneLevelCfg();
        tapMenu(R.string.audio_mixer);
        SceneAudioMixerDialog mixer = dlg(SceneAudioMixerDialog.class);
        long tick = scene.getUpdateAudioTick();
        tap(mixer, R.string.microphone);
        // After the tap the microphone is unmuted and the scene's audio tick has changed, which
        // tells the audio of the change.
        assertTrue(!mic.isMute() && scene.getUpdateAudioTick() != tick);
        run(1500);
        // The mixer's meter shows the tone at 0.5.
        assertEquals(0.5, level(mixer), 0.01);
        seek(mixer, 150);
        // The slider's value is stored as the level unchanged: 150.
        assertEquals(150, mic.getLevel());
        tap(mixer, R.string.mute_all);
        assertTrue(mic.isMute());
    }

    @Test
    public void debugAndResearch() {
        // Debug mode set before the start puts the debug entry into the main menu.
        Pref.putBool(P.DEBUG_MODE, true);
        act = RunApp.start();
        tap(mainMenu(), R.string.debug);
        DebugListDialog list = dlg(DebugListDialog.class);
        tap(list, R.string.debug);
        tap(dlg(DebugDialog.class), R.string.show_errors);
        assertTrue(Pref.getBool(P.SHOW_ERROR, false));
        tap(list, R.string.settings);
        // The settings view shows the config as pretty JSON, the camera layer included.
        assertNotNull(shown(dlg(SettingsViewDialog.class), "\"type\": \"dev_camera\""));
        L.i("Jobs", "logger");
        tap(list, R.string.logger);
        // The logger shows the line as tag, colon and message.
        assertNotNull(shown(dlg(WidthTextViewDialog.class), "Jobs: logger"));
        tap(dlg(WidthTextViewDialog.class), R.string.back);

        tap(list, R.string.research);
        ResearchDialog research = dlg(ResearchDialog.class);
        tap(research, R.string.information);
        assertNotNull(shown(dlg(WidthTextViewDialog.class), "[DEVICE]"));
        tap(dlg(WidthTextViewDialog.class), R.string.back);
        tap(research, R.string.codecs_info);
        // The codec lists indent their items with three spaces; these names are the encoders that
        // RunApp.start adds.
        tap(dlg(CodecsTypesListDialogs.class), "   AVC (H264)");
        tap(dlg(MediaTypeInfoDialogs.class), "   c2.android.avc.encoder");
        assertNotNull(shown(dlg(WidthTextViewDialog.class), "video/avc"));

        tap(research, R.string.connections);
        ConnectionsDialog connections = dlg(ConnectionsDialog.class);
        tap(connections, R.string.auto_disconnect);
        run(1100);
        String left = shown(connections, A.s(R.string.time_left) + ": ");
        run(1000);
        // The auto-disconnect countdown shows a different time a second later.
        assertNotEquals(left, shown(connections, A.s(R.string.time_left) + ": "));
        tap(connections, R.string.limit_outgoing_bandwidth);
        tap(dlg(BandwidthLimitDialog.class), R.string.enable);
        // Enabling the limit sets a bandwidth limit on OutputStreamEx.
        assertNotNull(OutputStreamEx.getBandwidthLimit());
        Connections.clear();
    }
}
