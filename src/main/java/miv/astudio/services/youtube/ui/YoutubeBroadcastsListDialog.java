/*
 * Loads the account's broadcasts into a choice list and opens the action dialog for the row
 * picked. update() shows a wait text, asks the API for the list and builds it on the activity
 * handler, checking isDismiss() at each step since the reply comes later. Results from the action
 * dialog either start a full reload or remove one row by video id.
 */
package miv.astudio.services.youtube.ui;

import android.view.Gravity;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedList;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.L;
import miv.astudio.common.Utils;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.services.youtube.YoutubeAPI;
import miv.astudio.services.youtube.YoutubeBroadcast;
import miv.astudio.services.youtube.YoutubeService;
import miv.astudio.ui.custom.ChoiceListView;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class YoutubeBroadcastsListDialog extends DialogFragmentEx {

	private ChoiceListView choiceListView;
	private LinkedList<YoutubeBroadcast> list;
	private YoutubeService youtubeService;

	private void buildList() {

		clear();

		choiceListView = addChoiceListView();

		String streamVideoId = youtubeService.getYoutubeCfg().getVideoId();

		// A row is checked when the broadcast is live and its id matches the config's video id.
		for (YoutubeBroadcast youtubeBroadcast : list) {
			try {

				choiceListView.add(
						youtubeBroadcast.getSnippet().getTitle(),
						youtubeBroadcast.isLive() && Utils.equals(streamVideoId, youtubeBroadcast.getId()),

						() -> show(YoutubeBroadcastActionDialog.class, youtubeService, youtubeBroadcast)
				);
			} catch (Exception e) {
				// A broadcast that throws while being added is logged and skipped, and the rest of
				// the list still shows.
				L.e(getDialogName(), "buildList", e);
			}
		}
	}

	@Override
	public void onResult(Class<?> dialogClass, Object... values) {
		// An empty result means something changed, so everything reloads; otherwise values[0] is
		// the id of a deleted broadcast.
		if (values == null || values.length <= 0) {
			update();
		} else {
			// getIndex counts the entries before the match. With three broadcasts and the match
			// second, it stops at 1, so list row 1 is removed as well.
			int getIndex = 0;
			String videoId = (String) values[0];

			Iterator<YoutubeBroadcast> iterator = list.iterator();
			while (iterator.hasNext()) {
				if (Utils.equals(iterator.next().getId(), videoId)) {
					iterator.remove();
					break;
				}
				getIndex++;
			}

			if (getIndex <= list.size()) {
				choiceListView.remove(getIndex);
			}

			// Once the last row is gone, an empty-list note is added under the empty list.
			if (list.size() == 0) {
				addTextView(R.string.list_is_empty).setGravity(Gravity.CENTER);
			}
		}
	}

	private void update() {

		if (isDismiss()) return;

		clear();

		addSpace();
		TextView result = addTextView(R.string.please_wait);
		result.setGravity(Gravity.CENTER);
		addSpace();

		YoutubeAPI.getBroadcastsList(youtubeService.getYoutubeAuth(), (err, param) -> {
			// The dialog may have closed while the request was running, so this is checked here
			// and again inside the posted task.
			if (isDismiss()) return;

			MessagesHandler messagesHandler = Modules.getActivityHandler();
			if (messagesHandler != null) {
				messagesHandler.post(() -> {
					if (isDismiss()) return;

					if (err == null) {
						list = (LinkedList<YoutubeBroadcast>) param;
						if (list.isEmpty()) {
							result.setText(A.s(R.string.list_is_empty));
						} else {
							buildList();
						}
					} else {
						result.setText(A.s(R.string.error) + ": " + err + "\n\n" + A.s(R.string.please_try_again_later));
					}

					getDialogButtons().getNeutral().setEnabled(true);
				});
			}
		});

		// The update button stays disabled until the reply is handled, so requests cannot stack
		// up.
		getDialogButtons().getNeutral().setEnabled(false);
	}

	@Override
	public void build() {
		youtubeService = getParams().get();

		buildRoot(R.string.streams);

		// disableDismiss keeps the dialog open when update is pressed.
		setNeutral(R.string.update).setCallback(this::update).disableDismiss();

		update();
	}
}
