/*
 * Shows the list of actions for one broadcast and carries each one out: editing, ending, resuming,
 * deleting, opening in a browser or copying its link. The service and the broadcast come in as the
 * first and second dialog parameters. Network actions open a wait dialog with a shared
 * AtomicBoolean, and their callbacks come back into onResult tagged with this class and the
 * action's string id. Results go up through setResult(): with no value after a change, so the list
 * reloads, or with the broadcast id after a delete, so the list drops that row.
 */
package miv.astudio.services.youtube.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.Utils;
import miv.astudio.modules.config.Config;
import miv.astudio.services.youtube.YoutubeAPI;
import miv.astudio.services.youtube.YoutubeBroadcast;
import miv.astudio.services.youtube.YoutubeCfg;
import miv.astudio.services.youtube.YoutubeService;
import miv.astudio.ui.dialogs.common.ConfirmDialog;
import miv.astudio.ui.dialogs.common.MessageBoxDialog;
import miv.astudio.ui.dialogs.common.PleaseWaitDialog;
import miv.astudio.ui.dialogs.impl.DialogCallbackResult;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class YoutubeBroadcastActionDialog extends DialogFragmentEx {

	/**
	 * Set by the resume and end actions so that closing with the negative button still tells the
	 * list to reload.
	 */
	private boolean changeFlag = false;

	private YoutubeService youtubeService;
	private YoutubeBroadcast youtubeBroadcast;

	@Override
	public void build() {

		// build() runs again after resume and end, so the old content is cleared first to stop
		// rows from doubling.
		clear();

		youtubeService = getParams().get();
		YoutubeCfg youtubeCfg = youtubeService.getYoutubeCfg();

		YoutubeBroadcast youtubeBroadcastLive = youtubeService.getYoutubeBroadcast();

		youtubeBroadcast = getParams().get(1);

		LinkedList<Integer> actionsConfig = new LinkedList<Integer>();
		actionsConfig.add(R.string.change_settings);
		// End, resume and delete are offered only when the service holds no live broadcast, or
		// holds a different one than this.
		if (youtubeBroadcastLive == null || !youtubeBroadcastLive.getId().equals(youtubeBroadcast.getId())) {
			if (youtubeBroadcast.isLive()) {
				actionsConfig.add(R.string.end_stream);

				// Resume appears only for a live broadcast that the config does not already
				// target, so it goes away on the rebuild after it is picked.
				if (!Utils.equals(youtubeCfg.getVideoId(), youtubeBroadcast.getId())) {
					actionsConfig.add(R.string.continue_stream);
				}
			}
			actionsConfig.add(R.string.delete_stream);
		}
		actionsConfig.add(R.string.view_stream_external);
		actionsConfig.add(R.string.copy_url_clipboard);
		actionsConfig.add(R.string.open_studio_external);

		addChoiceListView(actionsConfig, value -> {
			switch (value) {
				case R.string.change_settings:
					show(YoutubeBroadcastEditDialog.class, youtubeService, youtubeBroadcast);
					break;

				case R.string.continue_stream:
					changeFlag = true;
					// Config.apply() is the lock shared with the settings dialog, which also
					// writes the config.
					synchronized (Config.apply()) {
						youtubeCfg.setVideoId(youtubeBroadcast.getId());
					}
					build();
					break;

				case R.string.end_stream:
					changeFlag = true;
					AtomicBoolean pleaseFlag = new AtomicBoolean();
					show(PleaseWaitDialog.class, pleaseFlag, 60);

					// The callback carries the action id, the wait flag and the error, in the
					// order that onResult reads back as values[0], values[1] and values[2].
					YoutubeAPI.setBroadcastStatus(youtubeService.getYoutubeAuth(), youtubeBroadcast, "complete", (err, result) -> new DialogCallbackResult(getParams().getTag(), YoutubeBroadcastActionDialog.class, R.string.end_stream, pleaseFlag, err));
					break;

				case R.string.view_stream_external:
					getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getViewURL())));
					break;

				case R.string.copy_url_clipboard:
					ClipboardManager clipboard = (ClipboardManager) A.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipboard != null) {
						ClipData clip = ClipData.newPlainText("label", getViewURL());
						if (clip != null) {
							clipboard.setPrimaryClip(clip);
						}
					}
					// The message box shows the link even when no clipboard service was returned.
					show(MessageBoxDialog.class, getViewURL());
					break;

				case R.string.open_studio_external:
					getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.youtube.com/video/" + youtubeBroadcast.getId() + "/livestreaming")));
					break;

				case R.string.delete_stream:
					// Only the confirmation is shown here; the deletion starts in onResult once
					// ConfirmDialog reports back.
					show(ConfirmDialog.class, A.s(R.string.delete) + " \"" + youtubeBroadcast.getSnippet().getTitle() + "\"");
					break;

				default:

			}
		});

		buildChild(youtubeBroadcast.getSnippet().getTitle());

		// Without a change, closing sends nothing, so the list does not reload.
		getDialogButtons().getNegative().setCallback(() -> {
			if (changeFlag) {
				setResult();
			}
		});
	}

	private String getViewURL() {
		return "https://www.youtube.com/watch?v=" + youtubeBroadcast.getId();
	}

	@Override
	public void onResult(Class<?> dialogClass, Object... values) {
		// A saved edit closes this dialog too and passes a plain result up, so the list reloads.
		if (dialogClass == YoutubeBroadcastEditDialog.class) {
			dismiss();
			setResult();
		}

		if (dialogClass == YoutubeBroadcastActionDialog.class) {
			((AtomicBoolean) values[1]).set(true);
			switch ((int) values[0]) {
				case R.string.end_stream:
					if (values.length > 2 && values[2] != null) {
						show(MessageBoxDialog.class, String.valueOf(values[2]));
					}
					// Ending always rebuilds, even after an error, so the actions match the new
					// live state.
					build();
					break;

				case R.string.delete_stream:
					// After a failed delete the error is shown and this dialog stays open; after a
					// successful one the id lets the list remove just that row.
					if (values.length > 2 && values[2] != null) {
						show(MessageBoxDialog.class, String.valueOf(values[2]));
						break;
					}
					dismiss();
					setResult(youtubeBroadcast.getId());
					break;

				default:
			}
		}

		if (dialogClass == ConfirmDialog.class) {
			// Any result from the confirmation starts the deletion, which reports back under the
			// delete_stream id.
			AtomicBoolean pleaseFlag = new AtomicBoolean();
			show(PleaseWaitDialog.class, pleaseFlag, 60);

			YoutubeAPI.deleteBroadcast(youtubeService.getYoutubeAuth(), youtubeBroadcast.getId(), (result) -> new DialogCallbackResult(getParams().getTag(), YoutubeBroadcastActionDialog.class, R.string.delete_stream, pleaseFlag, result));
		}
	}
}
