package miv.astudio;

import android.Manifest;
import android.media.MediaRecorder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.core.audio.cfg.AudioCfg;
import miv.astudio.core.audio.cfg.AudioLevelCfg;
import miv.astudio.core.audio.effects.AudioEffectsIds;
import miv.astudio.core.decor.DecorCfg;
import miv.astudio.core.decor.filters.VideoFilterCfg;
import miv.astudio.core.scene.cfg.SceneCfg;
import miv.astudio.core.audio.effects.raw.volctrl.AudioEffectVolCtrlDialog;
import miv.astudio.debug.Connections;
import miv.astudio.debug.OutputStreamEx;
import miv.astudio.debug.ui.DebugDialog;
import miv.astudio.debug.ui.DebugListDialog;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.config.RootCfg;
import miv.astudio.ui.dialogs.common.WidthTextViewDialog;
import miv.astudio.ui.dialogs.decor.TimestampDialog;
import miv.astudio.ui.dialogs.decor.VideoFilterGroupDialog;
import miv.astudio.ui.dialogs.decor.VideoFilterParamsDialog;
import miv.astudio.ui.dialogs.decor.VideoFilterSelectDialog;
import miv.astudio.ui.dialogs.menumain.audio.AudioDialog;
import miv.astudio.ui.dialogs.menumain.audio.AudioEffectDialog;
import miv.astudio.ui.dialogs.menumain.audio.AudioEncoderDialog;
import miv.astudio.ui.dialogs.menumain.audio.AudioMicrophoneDialog;
import miv.astudio.ui.dialogs.menumain.audio.AudioSettingsDialog;
import miv.astudio.ui.dialogs.menumain.research.BandwidthLimitDialog;
import miv.astudio.ui.dialogs.menumain.research.CodecsTypesListDialogs;
import miv.astudio.ui.dialogs.menumain.research.ConnectionsDialog;
import miv.astudio.ui.dialogs.menumain.research.MediaTypeInfoDialogs;
import miv.astudio.ui.dialogs.menumain.research.ResearchDialog;
import miv.astudio.ui.dialogs.misc.ColorPickerExDialog;
import miv.astudio.ui.dialogs.scene.SceneAudioMixerDialog;
import miv.astudio.ui.dialogs.scene.SceneEditCreateDialog;

import static miv.astudio.JobsTest.dlg;
import static miv.astudio.JobsTest.find;
import static miv.astudio.JobsTest.mainMenu;
import static miv.astudio.JobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4, 7, 8, 20: the dialogs of audio, scene decor, scene mixer and debug, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class JobsDialogsTest {
    @org.junit.Before
    public void dbg() { org.robolectric.shadows.ShadowLog.stream = System.out; }

    /** The microphone hears a square wave at half of full scale, 20 ms a read. */
    static void tone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] a, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++) a[off + i] = (short) (i % 4 < 2 ? 16384 : -16384);
                try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
                return size;
            }
        });
    }

    static <V extends View> V view(View v, Class<V> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V r = view(((ViewGroup) v).getChildAt(i), c);
                if (r != null) return r;
            }
        return null;
    }

    static <V extends View> V view(DialogFragment d, Class<V> c) {
        return view(d.getDialog().getWindow().getDecorView(), c);
    }

    static void seek(DialogFragment d, int progress) {
        SeekBar bar = view(d, SeekBar.class);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        RunApp.run(60);
    }

    static boolean shows(DialogFragment d, String part) {
        ArrayList<View> vs = new ArrayList<>();
        d.getDialog().getWindow().getDecorView().findViewsWithText(vs, part, View.FIND_VIEWS_WITH_TEXT);
        return !vs.isEmpty();
    }

    static double level(DialogFragment d) {
        return ReflectionHelpers.getField(d.getDialog().findViewById(R.id.audioBarLevel), "leftLevel");
    }

    static void select(DialogFragment d, String item) {
        Spinner s = view(d, Spinner.class);
        for (int i = 0; i < s.getCount(); i++)
            if (item.equals(s.getItemAtPosition(i))) s.setSelection(i);
        RunApp.run(100);
    }

    static void sceneMenu(int id) {
        tap(find(JobsTest.act.findViewById(R.id.buttonsMenusLayout), A.s(id)));
    }

    @Test
    public void audioMeterPlaybackMicrophoneEffectsSettingsEncoder() {
        tone();
        ArrayList<byte[]> played = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        JobsTest.act = RunApp.start();
        AudioCfg cfg = Modules.getModule(Config.class).getRootCfg().getAudio();
        tap(mainMenu(), R.string.audio);
        AudioDialog audio = dlg(AudioDialog.class);
        // The host's AudioRecord takes no stereo buffer of the size asked for, so mono first.
        tap(audio, R.string.audio_settings);
        tap(dlg(AudioSettingsDialog.class), R.string.stereo);
        assertEquals(1, cfg.getChannelCount());
        RunApp.run(500);
        assertEquals(0.5, level(audio), 0.01);
        tap(audio, R.string.enable_playback);
        RunApp.run(500);
        assertFalse(played.isEmpty());

        tap(audio, R.string.microphone);
        AudioMicrophoneDialog mic = dlg(AudioMicrophoneDialog.class);
        select(mic, "Camcorder");
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, cfg.getAudioSource());
        tap(mic, R.string.effects);
        tap(dlg(AudioEffectDialog.class), R.string.volume_control);
        AudioEffectVolCtrlDialog vc = dlg(AudioEffectVolCtrlDialog.class);
        tap(vc, R.string.enable);
        seek(vc, 59 * 59); // volume -40: 60%
        RunApp.run(500);
        assertTrue(cfg.getEffect(AudioEffectsIds.VC).isEnable());
        assertEquals(0.3, level(vc), 0.01);

        tap(audio, R.string.audio_encoder);
        AudioEncoderDialog encoder = dlg(AudioEncoderDialog.class);
        view(encoder, EditText.class).setText("64");
        tap(encoder, R.string.save);
        assertEquals(64 * 1024, cfg.getAudioEncoderCfg().getBitrate());
    }

    @Test
    public void sceneFiltersTimestampBackground() {
        JobsTest.act = RunApp.start();
        DecorCfg decor = RootCfg.getShowSceneCfg().getDecorCfg();
        sceneMenu(R.string.scene_settings);
        SceneEditCreateDialog scene = dlg(SceneEditCreateDialog.class);
        tap(scene, R.string.filters);
        tap(find(dlg(VideoFilterGroupDialog.class), "Color"));
        tap(find(dlg(VideoFilterSelectDialog.class), "Grayscale"));
        VideoFilterCfg filter = decor.getFilterCfgList().get(0);
        assertEquals("grayscale", filter.getId());
        seek(dlg(VideoFilterParamsDialog.class), 250);
        assertEquals(0.25f, (Float) filter.getParam("uLevel"), 0.001f);

        tap(scene, R.string.timestamp);
        TimestampDialog timestamp = dlg(TimestampDialog.class);
        tap(timestamp, R.string.enable);
        tap(timestamp, R.string.save);
        assertNotNull(decor.getTimestamp());

        tap(scene, R.string.background_color);
        ColorPickerExDialog color = dlg(ColorPickerExDialog.class);
        ((ColorEnvelopeListener) view(color, ColorPickerView.class).colorListener).onColorSelected(new ColorEnvelope(0xff336699), true);
        tap(color, R.string.save);
        assertEquals(0xff336699, decor.getBackgroundColor());
    }

    @Test
    public void sceneAudioMixer() {
        JobsTest.act = RunApp.start();
        SceneCfg scene = RootCfg.getShowSceneCfg();
        AudioLevelCfg mic = scene.getMicrophoneLevelCfg();
        sceneMenu(R.string.audio_mixer);
        SceneAudioMixerDialog mixer = dlg(SceneAudioMixerDialog.class);
        long tick = scene.getUpdateAudioTick();
        tap(mixer, R.string.microphone);
        assertFalse(mic.isMute());
        assertTrue(scene.getUpdateAudioTick() != tick);
        seek(mixer, 150);
        assertEquals(150, mic.getLevel());
        tap(mixer, R.string.mute_all);
        assertTrue(mic.isMute());
    }

    @Test
    public void debugAndResearch() {
        Pref.putBool(P.DEBUG_MODE, true);
        JobsTest.act = RunApp.start();
        tap(mainMenu(), R.string.debug);
        DebugListDialog list = dlg(DebugListDialog.class);
        tap(list, R.string.debug);
        tap(dlg(DebugDialog.class), R.string.show_errors);
        assertTrue(Pref.getBool(P.SHOW_ERROR, false));
        tap(list, R.string.settings);
        assertTrue(shows(dlg(WidthTextViewDialog.class), "\"name\": \"Default\""));
        tap(list, R.string.logger);
        assertTrue(shows(dlg(WidthTextViewDialog.class), "Modules: open Config"));

        tap(list, R.string.research);
        ResearchDialog research = dlg(ResearchDialog.class);
        tap(research, R.string.information);
        assertTrue(shows(dlg(WidthTextViewDialog.class), "[DEVICE]"));
        tap(research, R.string.codecs_info);
        tap(find(dlg(CodecsTypesListDialogs.class), "   AVC (H264)"));
        tap(find(dlg(MediaTypeInfoDialogs.class), "   c2.android.avc.encoder"));
        assertTrue(shows(dlg(WidthTextViewDialog.class), "video/avc"));

        tap(research, R.string.connections);
        ConnectionsDialog connections = dlg(ConnectionsDialog.class);
        tap(connections, R.string.auto_disconnect);
        RunApp.run(1100);
        assertTrue(Connections.getAutoReconnect().isEnabled());
        assertTrue(shows(connections, A.s(R.string.time_left) + ": "));
        tap(connections, R.string.limit_outgoing_bandwidth);
        tap(dlg(BandwidthLimitDialog.class), R.string.enable);
        assertNotNull(OutputStreamEx.getBandwidthLimit());
        Connections.clear();
    }
}

