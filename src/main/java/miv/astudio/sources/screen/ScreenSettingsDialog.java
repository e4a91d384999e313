/*
 * Adds screen-source rows to the generic source settings dialog. One row is an internal-audio
 * entry that opens the effects dialog for the screen audio stream. The other is a resolution radio
 * list built from the sizes ScreenSource last computed. A level meter is attached to the screen
 * source on first use and closed when the dialog is dismissed.
 */
package miv.astudio.sources.screen;

import android.content.DialogInterface;
import android.os.Build;

import java.util.LinkedList;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.geometry.Size;
import miv.astudio.core.audio.AudioLevelMeter;
import miv.astudio.core.audio.cfg.AudioStreamCfg;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.sources.Sources;
import miv.astudio.ui.dialogs.common.MessageBoxDialog;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.dialogs.menumain.audio.AudioDialog;
import miv.astudio.ui.dialogs.menumain.audio.AudioEffectDialog;
import miv.astudio.ui.dialogs.menumain.audio.AudioEffectDialogI;
import miv.astudio.ui.dialogs.scene.SourceSettingsDialog;

public class ScreenSettingsDialog extends SourceSettingsDialog {
	private AudioLevelMeter audioLevelMeter;

	@Override
	public void build() {
		super.build();
		// Below API 21 only the base settings appear.
		if (Build.VERSION.SDK_INT < 21) {
			return;
		}
		ScreenCfg screenCfg = Config.getSourceCfg(ScreenCfg.class);
		
		addChoiceListView().add(R.string.internal_audio, () -> {
			// Playback capture needs API 29, so older systems only get a message.
			if (Build.VERSION.SDK_INT < 29) {
				A.show(MessageBoxDialog.class, A.s(R.string.internal_audio_supported));
				return;
			}
			A.show(AudioEffectDialog.class, new AudioEffectDialogI() {
				@Override
				public AudioStreamCfg getAudioStreamCfg() {
					return screenCfg.getAudioStreamCfg();
				}
				@Override
				public void restartEffects() {
					ScreenSource.restartEffects();
				}
				
				@Override
				public void initBarLevelDrawable(DialogFragmentEx dialog) {
					// Created and attached to the "screen" source once per dialog, then reused on
					// later calls.
					if (audioLevelMeter == null) {
						audioLevelMeter = new AudioLevelMeter();
						Modules.getModule(Sources.class).getSource("screen").attachAudioStream(audioLevelMeter);
					}
					AudioDialog.initBarLevelDrawable(audioLevelMeter, dialog);					
				}
				
			});});
		
		LinkedList<Size> sizes = ScreenSource.getSupportedPreviewSizes();
		addSpace(2);
		addTextView(A.s(R.string.resolution) + ": ");
		// Sizes stay null until ScreenSource has applied settings once; until then only the label
		// shows.
		if (sizes != null && screenCfg != null) {
			LinkedList<String> list = new LinkedList<>();
			list.add(A.s(R.string.auto));
			for (Size size : sizes) {
				list.add(size.getWidth() + "x" + size.getHeight());
			}
			// Row 0 is auto, so resIndex -1 selects row 0, and picking row 2 stores 1, the second
			// size.
			addRadioList(list, screenCfg.resIndex + 1, (index) -> {
				synchronized (Config.apply()) {
					screenCfg.resIndex = index - 1;
				}
				apply();
			});
		}
		
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (audioLevelMeter != null) {
			audioLevelMeter.close();
		}
		super.onDismiss(dialog);
	}

}
