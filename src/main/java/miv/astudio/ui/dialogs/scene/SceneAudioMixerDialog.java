/*
 * Builds an audio mixer for the scene currently shown, with a mute switch, a level bar and a
 * volume slider for the microphone and for each layer whose type supports audio. typesList,
 * levelsList and the three arrays share one index, with the microphone always at 0. Switch and
 * slider changes are written to the AudioLevelCfg under the Config.apply() lock, then pushed to
 * the scene. A 500 ms interval runs run(), which attaches new level meters when the mixer's source
 * for a type changes. onDismiss stops that interval, closes the meters and updates the scene once
 * more.
 */
package miv.astudio.ui.dialogs.scene;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Timer;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.audio.AudioLevelMeter;
import miv.astudio.core.audio.cfg.AudioLevelCfg;
import miv.astudio.core.audio.mixer.AudioMixer;
import miv.astudio.core.audio.mixer.AudioMixerSource;
import miv.astudio.core.scene.cfg.LayerCfg;
import miv.astudio.core.scene.cfg.SceneCfg;
import miv.astudio.modules.Core;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.config.RootCfg;
import miv.astudio.modules.sources.Sources;
import miv.astudio.ui.MenuScene;
import miv.astudio.ui.custom.AudioBarLevelView;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.dialogs.impl.DialogTools;
import miv.astudio.ui.utils.Dp;

public class SceneAudioMixerDialog extends DialogFragmentEx implements Runnable {

    /**
     * timerUpdateAudioLebel drives run() and is nulled under this object's lock on dismiss; timer
     * is the pending 250 ms delayed scene update after a volume change.
     */
    private Timer timerUpdateAudioLebel, timer;

    /**
     * Meters are created in run(), not in build, and stay null for a type until the mixer reports
     * a source for it.
     */
    private AudioLevelMeter[] audioLevelMeters;

    private ArrayList<String> typesList;

    private LinkedList<AudioLevelCfg> levelsList;

    private SceneCfg sceneCfg;

    private AudioMixer audioMixer;

    /**
     * Source last seen for each type, which run() uses to notice when the mixer returns a
     * different source object.
     */
    private AudioMixerSource[] audioMixerSources;

    private AudioBarLevelView[] audioBarLevelViews;

    private MenuScene menuScene;

    @Override
    public void build() {
        menuScene = (MenuScene) getParams().get();
        sceneCfg = RootCfg.getShowSceneCfg();

        typesList = new ArrayList<>();
        LinkedList<String> nameList = new LinkedList<>();
        levelsList = new LinkedList<>();

        typesList.add("microphone");
        nameList.add(A.s(R.string.microphone));
        levelsList.add(sceneCfg.getMicrophoneLevelCfg());

        Sources sources = Modules.getModule(Sources.class);
        HashSet<String> typesWithAudio = sources.getSourcesTypeWithAudioSupport();
        for (LayerCfg layerCfg : sceneCfg.getLayers()) {
            String layerType = layerCfg.getType();
            if (typesWithAudio.contains(layerType)) {
                typesList.add(layerType);

                // The "screen" type is labelled with the internal audio string rather than its
                // source name.
                if ("screen".equals(layerType)) {
                    nameList.add(A.s(R.string.internal_audio));
                } else {
                    nameList.add(sources.getSource(layerType).getParams().getName());
                }
                levelsList.add(layerCfg.getAudiolevelCfg());
            }
        }

        // Every array is sized from nameList, which gets exactly one entry for each typesList and
        // levelsList entry.
        audioLevelMeters = new AudioLevelMeter[nameList.size()];

        audioMixerSources = new AudioMixerSource[nameList.size()];
        audioBarLevelViews = new AudioBarLevelView[nameList.size()];

        // TODO: получать из движка?
        audioMixer = Modules.getModule(Core.class).getScenesManager().getScene(RootCfg.getShowSceneCfg().getId()).getAudioMixer();

        for (int i = 0; i < nameList.size(); i++) {
            int index = i;
            AudioLevelCfg audioLevelCfg = levelsList.get(i);

            // A one-element array lets the switch lambda, created before the area exists, reach
            // the area assigned just below.
            final LinearLayout[] activeArea = new LinearLayout[1];
            // Mute item
            addSwitch(nameList.get(index), !audioLevelCfg.isMute(), (checked) -> {
                audioMixer.audioSettingsUpdate();

                synchronized (Config.apply()) {
                    audioLevelCfg.switchMute();
                }
                updateNeutralButton();
                sceneCfg.setUpdateAudio();
                menuScene.updateScene();
                // The switch shows unmuted as checked, so unchecking hides the volume area.
                activeArea[0].setVisibility(checked ? View.VISIBLE : View.GONE);
            });

            activeArea[0] = addLinearLayoutV();

            LinearLayout levelLayout = (LinearLayout) View.inflate(getContext(), R.layout.audio_level_bar, null);
            addView(levelLayout, DialogTools.PARAMS_MW);

            audioBarLevelViews[index] = levelLayout.findViewById(R.id.audioBarLevel);

            audioBarLevelViews[index].setVisibility(View.VISIBLE);

            // Volume item
            addSeekBar(audioLevelCfg.getLevel(), 200, (value) -> {
                synchronized (Config.apply()) {
                    audioLevelCfg.setLevel(value);
                }
                // Each slider move cancels the pending update and schedules a new one 250 ms
                // later, so a drag produces a single scene update once it pauses for that long.
                if (timer != null) {
                    timer.cancel();
                }
                // Контроль частоты обновления сцены
                timer = ThreadEx.startDelay(getDialogName(), 250, () -> {
                    sceneCfg.setUpdateAudio();
                    menuScene.updateScene();
                });
            }).setPadding(Dp.dpToPx(20), 0, Dp.dpToPx(20), Dp.dpToPx(8));

            // A source muted at build time starts with its volume area hidden, matching what the
            // switch callback does.
            if (audioLevelCfg.isMute()) {
                activeArea[0].setVisibility(View.GONE);
            }
            setParent();
        }

        buildRoot(R.string.audio_mixer);
        timerUpdateAudioLebel = ThreadEx.startInterval(getDialogName(), 500, this);

        updateNeutralButton();
    }

    // Общее состояние микшера = true - mute, false - unmute
    private void updateNeutralButton() {

        // mute stays true only if every level is muted; for example, a muted microphone with one
        // unmuted layer gives the "mute all" label.
        boolean mute = true;
        for (AudioLevelCfg audioLevelCfg : levelsList) {
            if (!audioLevelCfg.isMute()) {
                mute = false;
                break;
            }
        }
        boolean finalState = mute;
        // finalState captures the state when the button is built; each switch calls
        // updateNeutralButton again, so the label and the action follow the toggles.
        setNeutral(mute ? R.string.unmute_all : R.string.mute_all).setCallback(() -> {
            synchronized (Config.apply()) {
                for (AudioLevelCfg audioLevelCfg : levelsList) {
                    // Every level is set to the opposite of the captured state: all muted becomes
                    // all unmuted, otherwise all become muted.
                    audioLevelCfg.setMute(!finalState);
                }
            }
        });
    }

    @Override
    public void run() {
        synchronized (this) {
            // A null timer means onDismiss has already run, so no new meters are attached after
            // the dialog closes.
            if (timerUpdateAudioLebel == null) {
                return;
            }

            for (int i = 0; i < typesList.size(); i++) {
                AudioMixerSource audioMixerSource = audioMixer.getAudioMixerSource(typesList.get(i));
                // The comparison is by reference: a meter is rebuilt only when the mixer returns a
                // different source object, and a source that becomes null keeps its old meter
                // until dismiss.
                if (audioMixerSource != audioMixerSources[i]) {
                    audioMixerSources[i] = audioMixerSource;
                    if (audioMixerSource != null) {
                        if (audioLevelMeters[i] != null) {
                            audioLevelMeters[i].close();
                        }
                        audioLevelMeters[i] = new AudioLevelMeter();
                        audioBarLevelViews[i].setAudioLevelMeter(audioLevelMeters[i]);
                        audioMixerSource.attachSourceAudioStream(audioLevelMeters[i]);
                    }
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancelling and nulling under the same lock as run() means a run already in progress
        // finishes before the flag is cleared.
        synchronized (this) {
            if (timerUpdateAudioLebel != null) {
                timerUpdateAudioLebel.cancel();
                timerUpdateAudioLebel = null;
            }
        }

        // Closes each meter run() created; slots never attached are null and are skipped.
        if (audioLevelMeters != null) {
            for (AudioLevelMeter audioLevelMeter : audioLevelMeters) {
                if (audioLevelMeter != null) {
                    audioLevelMeter.close();
                }
            }
        }
        // A final scene update is pushed after the meters are closed.
        sceneCfg.setUpdateAudio();
        menuScene.updateScene();
        super.onDismiss(dialog);
    }

}
