/*
 * Edits the title, description and privacy status of one broadcast, with the original values kept
 * so the save button tracks whether anything changed. On save, only a changed form is sent to the
 * API while a wait dialog shows, and the callback returns through onResult, which passes success
 * up to the action dialog.
 */
package miv.astudio.services.youtube.ui;

import android.widget.EditText;

import java.util.concurrent.atomic.AtomicBoolean;

import miv.astudio.R;
import miv.astudio.base.AppConfig;
import miv.astudio.common.calls.CallInt;
import miv.astudio.services.youtube.YoutubeAPI;
import miv.astudio.services.youtube.YoutubeBroadcast;
import miv.astudio.services.youtube.YoutubeCfg;
import miv.astudio.services.youtube.YoutubeService;
import miv.astudio.ui.dialogs.common.MessageBoxDialog;
import miv.astudio.ui.dialogs.common.PleaseWaitDialog;
import miv.astudio.ui.dialogs.impl.DialogCallbackResult;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.dialogs.impl.DialogTools;
import miv.astudio.ui.utils.UITools;

public class YoutubeBroadcastEditDialog extends DialogFragmentEx {

	private YoutubeBroadcast youtubeBroadcast;

	private EditText etTitle;
	private EditText etDesc;

	/**
	 * Starts true because the form opens unchanged; it mirrors the last isEquals() value given to
	 * buildSave.
	 */
	private boolean lastStateFlag = true;
	private boolean addAdsSignFlag;
	private String descriptionDef;
	private int statusDef;
	private int status;

	private boolean isEquals() {
		return statusDef == status &&
				descriptionDef.equals(etDesc.getText().toString()) &&
				youtubeBroadcast.getSnippet().getTitle().equals(etTitle.getText().toString());
	}

	private void setSaveBtnState() {
		// buildSave runs only when the equality flips. Typing one letter into the title makes
		// isEquals() false while the flag is true, so the flag becomes false and buildSave(false)
		// runs; deleting the letter flips it back.
		if (lastStateFlag != isEquals()) buildSave(lastStateFlag ^= true);
	}

	@Override
	public void build() {

		YoutubeService youtubeService = getParams().get();
		youtubeBroadcast = getParams().get(1);

		DialogTools.setBottom0Padding(addTextView(R.string.title));
		etTitle = addEditText(youtubeBroadcast.getSnippet().getTitle());
		etTitle.setSingleLine();
		UITools.setTextChangedListener(getDialogName(), etTitle, s -> {
			setSaveBtnState();
		});
		DialogTools.setTop0Padding(etTitle);

		DialogTools.setBottom0Padding(addTextView(R.string.description));
		// The ads sign is hidden from the editor. If removing it changed the text, addAdsSignFlag
		// remembers to put it back on save.
		descriptionDef = YoutubeCfg.removeAdsSign(youtubeBroadcast.getSnippet().getDescription());
		addAdsSignFlag = !youtubeBroadcast.getSnippet().getDescription().equals(descriptionDef);
		etDesc = addEditText(descriptionDef);
		UITools.setTextChangedListener(getDialogName(), etDesc, s -> {
			setSaveBtnState();
		});
		DialogTools.setTop0Padding(etDesc);

		// status is an index into STATUS_IDS, found from the broadcast's privacy value; statusDef
		// keeps the original for comparison.
		statusDef = YoutubeBroadcast.findStatusIndex(youtubeBroadcast.getLiveBroadcastStatus().getPrivacyStatus());
		status = statusDef;
		addSpinner(R.string.status, status, YoutubeBroadcast.getStatusNames(), new CallInt() {
			@Override
			public void back(int index) {
				status = index;
				setSaveBtnState();
			}
		});

		buildChild(R.string.change_settings);

		getDialogButtons().getPositive().setCallback(() -> {
			// The broadcast object is changed in place before the request is sent, and the saved
			// description is trimmed.
			if (!isEquals()) {
				youtubeBroadcast.getSnippet().setTitle(etTitle.getText().toString());
				youtubeBroadcast.getSnippet().setDescription(etDesc.getText().toString().trim() + (addAdsSignFlag ? AppConfig.getAdsSign() : ""));
				youtubeBroadcast.getLiveBroadcastStatus().setPrivacyStatus(YoutubeBroadcast.STATUS_IDS[status]);

				AtomicBoolean pleaseFlag = new AtomicBoolean();
				show(PleaseWaitDialog.class, pleaseFlag, 60);

				YoutubeAPI.updateBroadcast(youtubeService.getYoutubeAuth(), youtubeBroadcast, (lb) ->
						new DialogCallbackResult(getParams().getTag(), YoutubeBroadcastEditDialog.class, pleaseFlag, lb)
				);

			} else {
				dismiss();
			}
		}).disableDismiss();
	}

	@Override
	public void onResult(Class<?> dialogClass, Object... values) {
		if (dialogClass == YoutubeBroadcastEditDialog.class) {
			((AtomicBoolean) values[0]).set(true);
			// values[1] holds the error. The dialog closes either way, but only success sends a
			// result up.
			if (values[1] != null) {
				show(MessageBoxDialog.class, values[1]);
			} else {
				setResult();
			}
			dismiss();
		}
	}
}
