/*
 * Lists the streams configured for one service as a choice menu, each with a remove item and, for
 * video encoder configs, a settings item that opens VideoEncoderDialog. build takes the Service
 * from the dialog params and calls rebuild, which clears the body and recreates every entry plus
 * an add button that opens StreamsSettingListDialog. Child dialog results come back through
 * onResult: a confirmed removal deletes the stream at selIndex, a list result appends the returned
 * StreamCfg, and then the service is restarted and the menu rebuilt. selIndex is written by the
 * remove callback and read later in onResult.
 */
package miv.astudio.ui.dialogs.stream;

import java.util.Iterator;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.Clazz;
import miv.astudio.core.encoders.video.VideoEncoderCfg;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServiceCfg;
import miv.astudio.core.streams.misc.StreamCfg;
import miv.astudio.core.streams.misc.StreamLinkedCfg;
import miv.astudio.modules.Core;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.config.RootCfg;
import miv.astudio.ui.custom.ChoiceListView;
import miv.astudio.ui.dialogs.common.ConfirmDialog;
import miv.astudio.ui.dialogs.encoder.VideoEncoderDialog;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

/** Настройка Streams */
public class StreamsSettingDialog extends DialogFragmentEx {

	/** Сервис */
	private Service service;
	/** Индекс удаляемого Encoder */
	private int selIndex;

	/** Пересоздание */
	public void rebuild() {
		// Формирование элементов
		body.removeAllViews();

		// The body was just cleared, so each rebuild starts from a fresh list instead of appending
		// duplicates.
		ChoiceListView choiceListView = addChoiceListView();

		// Encoders
		int encInd = 0;
		for (Clazz<StreamCfg> streamCfgCl : service.getServiceCfg().getStreams()) {
			final StreamCfg streamCfg = streamCfgCl.get();
			// Lambdas need an effectively final value, so the position is copied here before
			// encInd moves on.
			final int ind = encInd;
			encInd ++;

			final boolean streamLink = streamCfg instanceof StreamLinkedCfg;
			final ServiceCfg linkServiceCfg;
			if (streamLink) {
				StreamLinkedCfg streamLinkedCfg = (StreamLinkedCfg) streamCfg;
				// A linked stream is labelled by its source service, found by id; if none is
				// found, getStreamName falls back to the microphone label.
				linkServiceCfg = RootCfg.getShowTaskCfg().getServiceById(streamLinkedCfg.getServiceId());
			} else
				linkServiceCfg = service.getServiceCfg();

			ChoiceListView.PMenu pm = choiceListView.add(
					getStreamName(linkServiceCfg, streamCfg.getMimeType(), !streamLink),
					() -> {
						if (streamCfg instanceof VideoEncoderCfg) {
							show(VideoEncoderDialog.class, service);
						}
					});
			// pm is replaced by what add returns, and the settings item below is added to that
			// returned menu.
			pm = pm.add(R.string.remove, () -> {
				// удалить
				selIndex = ind;
				// The index is kept so onResult can remove this exact position once the confirm
				// dialog reports back.
				show(ConfirmDialog.class, A.s(R.string.remove_encoder));
			});

			if (streamCfg instanceof VideoEncoderCfg)
				pm.add(R.string.settings, () -> show(VideoEncoderDialog.class, service));
		}

		// Adding is allowed only while a supported kind is still missing, so each service holds at
		// most one audio/ and one video/ stream; for example, with video supported and already
		// present and audio unsupported, the button is disabled.
		setNeutral(R.string.add_stream)
		.setEnabled( (service.getServiceParams().isSupportAudioStream() &&
				service.getServiceCfg().findStreamCfgByMimePref("audio/") == null) ||
				(service.getServiceParams().isSupportVideoStream() &&
						service.getServiceCfg().findStreamCfgByMimePref("video/") == null )
				)
		.setCallback(() -> show(StreamsSettingListDialog.class, service))
		.disableDismiss();
	}

	@Override
	public void onResult(Class<?> dialogClass, Object... params) {

		synchronized (Config.apply()) {

			if (dialogClass == ConfirmDialog.class) {
				// Removes by list position, using the index saved when the remove item was chosen.
				Clazz<StreamCfg> removeEnc = service.getServiceCfg().getStreams().remove(selIndex);

				// если удалили обычный (не связанный), нужно удалить все связанные
				if (removeEnc != null && !(removeEnc.get() instanceof StreamLinkedCfg)) {
					// Other services may link to the removed stream by this service's id and the
					// stream's id; each such link is dropped and its owning service restarted if
					// the manager finds it.
					for (ServiceCfg services: RootCfg.getShowTaskCfg().getServicesList()) {

						Iterator<Clazz<StreamCfg>> it = services.getStreams().iterator();
						while (it.hasNext()) {
							Clazz<StreamCfg> streamCl = it.next();
							StreamCfg streamCfg = streamCl.get();
							if (streamCfg instanceof StreamLinkedCfg) {
								StreamLinkedCfg streamLinkedCfg = (StreamLinkedCfg) streamCfg;
								if (streamLinkedCfg.getServiceId() == service.getServiceCfg().getId() &&
										streamLinkedCfg.getId() == removeEnc.get().getId()) {
									Service restartService = Modules.getModule(Core.class).getTasksManager().getShowTask()
											.getServicesManager().getServicById(services.getId());
									if (restartService != null)
										restartService.restart();
									// Removing through the iterator keeps the ongoing loop valid.
									it.remove();
								}
							}
						}


					}
				}
			}

			if (dialogClass == StreamsSettingListDialog.class) {
				// params[0] is the StreamCfg passed to setResult by StreamsSettingListDialog.
				service.getServiceCfg().addStream((StreamCfg) params[0]);
			}
		}

		// Restart and rebuild run after every child result, including ones matching neither branch
		// above.
		service.restart();
		rebuild();
	}

	@Override
	public void build() {
		// The param is the Service given to show when this dialog was opened.
		service = (Service) getParams().get();

		rebuild();

		buildChild(R.string.setting_service_streams);
	}

	/** Получить имя stream */
	public static String getStreamName(ServiceCfg linkServiceCfg, String mime, boolean own) {
		// For example, mime "video/avc" with own true gives the video label, " - ", then the
		// own-encoder label; a mime with neither prefix gives just " - " and the source.
		String name = "";
		if (mime.startsWith("video/"))
			name += A.s(R.string.video);
		if (mime.startsWith("audio/"))
			name += A.s(R.string.audio);
		name +=  " - ";

		// A null source service means the stream comes from the microphone.
		if (linkServiceCfg == null)
			name += A.s(R.string.microphone);
		else
			name += own ? A.s(R.string.own_encoder) : linkServiceCfg.getName();
		return name;
	}
}
