/*
 * Edits the streaming settings on a copy of the service's config: the account email, ending the
 * stream on stop, the title and description templates, and the privacy status. The copy is stored
 * as the dialog's static object so it survives rebuilds, for example after picking an email. Each
 * change compares the copy with the live config to set the save button. Saving writes the copy
 * back under the Config.apply() lock.
 */
package miv.astudio.services.youtube.ui;

import android.widget.EditText;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.modules.config.Config;
import miv.astudio.services.youtube.YoutubeBroadcast;
import miv.astudio.services.youtube.YoutubeCfg;
import miv.astudio.services.youtube.YoutubeService;
import miv.astudio.services.youtube.YoutubeServiceParams;
import miv.astudio.ui.custom.ChoiceListView;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.utils.UITools;

public class YoutubeSettingsDialog extends DialogFragmentEx {

	private YoutubeCfg youtubeCfg;
	private YoutubeCfg youtubeCfgEdit;

	private void setSaveBtnState() {
		// buildSave is given true when the copy still equals the live config.
		buildSave(youtubeCfgEdit.equals(youtubeCfg));
	}

	@Override
	public void build() {
		clear();

		YoutubeService youtubeService = getParams().get();
		youtubeCfg = youtubeService.getYoutubeCfg();
		// The copy is made only on the first build. Later builds reuse it, so edits are not lost
		// when build() runs again.
		if (getParams().getStaticObject() == null) {
			getParams().setStaticObject(youtubeCfg.dup());
		}
		youtubeCfgEdit = getParams().getStaticObject();

		buildChild(youtubeService.getServiceParams().getDefName() + " " + A.s(R.string.settings));

		ChoiceListView choices = addChoiceListView();
		choices.add(youtubeCfgEdit.getEmail(), () -> {
			((YoutubeServiceParams) youtubeService.getServiceParams()).setEmail(youtubeCfgEdit, (lb) -> A.getActivityInstance().runOnUiThread(activity -> {
				if (activity != null && !isDismiss()) {
					build();
				}
			}));
		});

		addSwitch(R.string.end_stream_after_stopping, youtubeCfgEdit.isEndStream(), value -> {
			youtubeCfgEdit.setEndStream(value);
			setSaveBtnState();
		});

		EditText etTitleTemplate = addEditText2L(R.string.title_template, youtubeCfgEdit.getTitleTemplate());
		UITools.setTextChangedListener(getDialogName(), etTitleTemplate, s -> {
			youtubeCfgEdit.setTitleTemplate(etTitleTemplate.getText().toString());
			setSaveBtnState();
		});

		EditText etDescriptionTemplate = addEditText2L(R.string.description_template, youtubeCfgEdit.getDescriptionTemplate());
		UITools.setTextChangedListener(getDialogName(), etDescriptionTemplate, s -> {
			youtubeCfgEdit.setDescriptionTemplate(etDescriptionTemplate.getText().toString());
			setSaveBtnState();
		});

		addSpinner(R.string.status, youtubeCfgEdit.getStatus(), YoutubeBroadcast.getStatusNames(), index -> {
			youtubeCfgEdit.setStatus(index);
			setSaveBtnState();
		});

		getDialogButtons().getPositive().setCallback(() -> {
			// Changes are copied into the live config under the same lock the action dialog uses;
			// an unchanged config closes every dialog instead.
			if (!youtubeCfgEdit.equals(youtubeCfg)) {
				synchronized (Config.apply()) {
					youtubeCfg.set(youtubeCfgEdit);
				}
			} else {
				dismissAll();
			}
		});
	}
}
