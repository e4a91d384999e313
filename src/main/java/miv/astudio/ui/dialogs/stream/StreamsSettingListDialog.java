/*
 * Offers the streams that can still be added to one service: its own video encoder, non-linked
 * streams of other services in the kinds it still lacks, and microphone audio. Choosing an entry
 * checks that the source service supports the mime type, builds a StreamCfg through
 * ServicesManager, and returns it with setResult, which StreamsSettingDialog.onResult appends to
 * the service.
 */
package miv.astudio.ui.dialogs.stream;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.Clazz;
import miv.astudio.core.encoders.MimeTypes;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServiceCfg;
import miv.astudio.core.service.ServiceParams;
import miv.astudio.core.service.ServicesManager;
import miv.astudio.core.service.ServicesParams;
import miv.astudio.core.streams.misc.StreamCfg;
import miv.astudio.core.streams.misc.StreamLinkedCfg;
import miv.astudio.modules.config.RootCfg;
import miv.astudio.ui.custom.ChoiceListView;
import miv.astudio.ui.dialogs.common.MessageBoxDialog;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

/** Настройка Streams */
public class StreamsSettingListDialog extends DialogFragmentEx {
	/** Сервис */
	private Service service;
	/** Список вариантов */
	private ChoiceListView choiceListView;

	/** Добавить элемент */
	private void addStream(final String name, final String needMime, final int serviceId, final int streamId) {
		// The click checks support first and shows a message instead of returning a result when
		// the mime is refused.
		choiceListView.add(name, () -> {
			// проверить соотвествие
			final ServiceCfg stServiceCfg = RootCfg.getShowTaskCfg().getServiceById(serviceId);
			// When no service has this id, as with the microphone entry's 0, the support check is
			// skipped.
			if (stServiceCfg != null) {
				// Params are found by the class of the source service's custom config; if none
				// match, no check is made.
				ServiceParams stServiceParams = ServicesParams.findServiceCfgCustomClass(stServiceCfg.getServiceCustomCfg().getClass());
				if (stServiceParams != null)
					if (!stServiceParams.isSupportStream(needMime)) {
						show(MessageBoxDialog.class, MimeTypes.getNameByType(needMime) + " " +
								A.s(R.string.encoder_not_supported_service));
						return;
					}
			}

			// The source id becomes 0 when it is this service itself, so own-encoder and
			// microphone entries both pass 0, while other services keep their id.
			StreamCfg streamCfg = ServicesManager.createStreamCfg(needMime, (serviceId == service.getServiceCfg().getId() ? 0 : serviceId));
			streamCfg.setId(streamId);
			setResult(streamCfg);
			dismiss();
		});
	}

	@Override
	public void build() {
		service = (Service) getParams().get();

		choiceListView  = addChoiceListView();

		// Uses the same rule as the add button in StreamsSettingDialog: the kind must be supported
		// and not yet present.
		boolean addVideo = service.getServiceParams().isSupportVideoStream() &&
				service.getServiceCfg().findStreamCfgByMimePref("video/") == null;

		if (addVideo)
			addStream(StreamsSettingDialog.getStreamName(service.getServiceCfg(), "video/", true),
					service.getServiceParams().getInitVideoMimeType(), service.getServiceCfg().getId(), 0);

		boolean addAudio = service.getServiceParams().isSupportAudioStream() &&
				service.getServiceCfg().findStreamCfgByMimePref("audio/") == null;

		// Other services' linked streams are skipped so only original streams are offered, and
		// only in a kind still missing here; for example, a service that already has video but
		// lacks audio lists only other services' audio streams.
		for (ServiceCfg serviceCfg : RootCfg.getShowTaskCfg().getServicesList()) {
			if (serviceCfg.getId() != service.getServiceCfg().getId())
				for (Clazz<StreamCfg> streamCl : serviceCfg.getStreams()) {
					StreamCfg streamCfg = streamCl.get();
					if (!(streamCfg instanceof StreamLinkedCfg))  {
						if (!(addVideo && MimeTypes.isVideo(streamCfg.getMimeType())
								|| addAudio && MimeTypes.isAudio(streamCfg.getMimeType()))) continue;

						addStream(StreamsSettingDialog.getStreamName(serviceCfg, streamCfg.getMimeType(), false),
								streamCfg.getMimeType(), serviceCfg.getId(), streamCfg.getId());

					}
				}
		}

		// The microphone entry is added last, with a null source so its label reads as microphone.
		if (addAudio)
			addStream(StreamsSettingDialog.getStreamName(null, "audio/", true),
					service.getServiceParams().getInitAudioMimeType(), 0, 0);

		buildChild(R.string.add_stream);
	}
}
