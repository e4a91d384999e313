/*
 * Runs YouTube Data API live-streaming calls. Each public method hands a request name and a
 * RequestI to YoutubeAuth.request; exec gets an authorised YouTube client and reports success to
 * the caller's callback with a null error. end forwards its error string to that same callback,
 * with a null payload where there is one. openOrCreateBroadcast first tries to reuse the broadcast
 * whose id is stored in YoutubeCfg. When that fails, it creates a broadcast and a stream, binds
 * them, and returns a YoutubeBroadcast carrying the stream's CDN settings. The remaining methods
 * probe API access, list broadcasts, change lifecycle status, delete a broadcast or update its
 * snippet and privacy.
 */
package miv.astudio.services.youtube;

import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.MonitorStreamInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.L;
import miv.astudio.common.Utils;
import miv.astudio.common.calls.CallStr;
import miv.astudio.common.calls.CallStrObj;
import miv.astudio.common.calls.OneCallback;
import miv.astudio.core.encoders.video.VideoEncoderCfg;

public class YoutubeAPI {
    private final static String TAG = "YoutubeAPI";

    /**
     * Values for the broadcastStatus filter of liveBroadcasts.list.
     */
    private static final String STREAM_ALL_STATUS = "all";
    private static final String STREAM_STATUS_ACTIVE = "active";
    private static final String STREAM_STATUS_UPCOMING = "upcoming";

    /**
     * Lists at most one upcoming broadcast only to see whether the call succeeds. The response is
     * ignored and the callback gets null on success.
     */
    public static OneCallback checkAPI(final YoutubeAuth auth, final CallStr call) {
        return auth.request("list", new YoutubeAuth.RequestI() {
            @Override
            public void exec(YouTube youtubeService) throws Exception {
                LiveBroadcastListResponse broadcastListResponse = youtubeService
                        .liveBroadcasts()
                        .list(Arrays.asList("id", "snippet", "status", "contentDetails"))
                        .setMaxResults(1L)
                        .setBroadcastStatus(STREAM_STATUS_UPCOMING)
                        .execute();
                call.back(null);
            }

            @Override
            public void end(String err) {
                call.back(err);
            }
        });
    }

    /**
     * Fetches up to 25 broadcasts of any status and wraps each one with the id of the stream bound
     * to it; null items are skipped.
     */
    public static OneCallback getBroadcastsList(final YoutubeAuth auth, final CallStrObj call) {
        return auth.request("list", new YoutubeAuth.RequestI() {
            @Override
            public void exec(YouTube youtubeService) throws Exception {
                LiveBroadcastListResponse broadcastListResponse = youtubeService
                        .liveBroadcasts()
                        .list(Arrays.asList("id", "snippet", "status", "contentDetails"))
                        .setBroadcastStatus(STREAM_ALL_STATUS)
                        .setMaxResults(25L)
                        .execute();

                List<YoutubeBroadcast> list = new LinkedList<>();
                for (LiveBroadcast lb : broadcastListResponse.getItems()) {
                    if (lb != null) list.add(new YoutubeBroadcast(lb, lb.getContentDetails().getBoundStreamId()));
                }
                call.back(null, list);
            }

            @Override
            public void end(String err) {
                call.back(err, null);
            }
        });
    }

    /**
     * Returns true only after passing a reusable broadcast to call. It returns false on any failed
     * check (no id, no match, not live, no stream, resolution mismatch) so that the caller creates
     * a new broadcast. API exceptions propagate.
     */
    private static boolean openBroadcast(YouTube service, String videoId, VideoEncoderCfg videoEncoderCfg, CallStrObj call) throws Exception {
        if (videoId == null) return false;
        LiveBroadcastListResponse broadcastListResponse = service
                .liveBroadcasts()
                .list(Arrays.asList("id", "status", "contentDetails"))
                .setId(Collections.singletonList(videoId)).execute();
        if (broadcastListResponse == null) return false;
        if (broadcastListResponse.getItems().isEmpty()) {
            return false;
        }
        final YoutubeBroadcast youtubeBroadcast = new YoutubeBroadcast(broadcastListResponse.getItems().get(0));
        // A broadcast that YoutubeBroadcast does not report as live is not reused.
        if (!youtubeBroadcast.isLive()) return false;

        // Only the cdn part of the bound stream is requested, since only its resolution and
        // settings are used.
        LiveStreamListResponse streamListResponse = service
                .liveStreams().list(Collections.singletonList("cdn"))
                .setId(Collections.singletonList(youtubeBroadcast.getStreamId()))
                .execute();

        if (streamListResponse == null || streamListResponse.getItems().isEmpty()) {
            return false;
        }

        CdnSettings cdnSettings = streamListResponse.getItems().get(0).getCdn();

        // The existing stream's resolution must equal the optimal height for the encoder height
        // plus "p", as set when the stream was created.
        if (!cdnSettings.getResolution().equals(YoutubeTools.getOptimalHieght(videoEncoderCfg.getHeight()) + "p")) {
            return false;
        }

        // Attaches the stream's CDN settings to the broadcast handed back, as the create path also
        // does.
        youtubeBroadcast.setCdnSettings(cdnSettings);

        L.i(TAG, "Open broadcast");
        call.back(null, youtubeBroadcast);
        return true;
    }

    public static OneCallback openOrCreateBroadcast(final YoutubeAuth auth, final YoutubeCfg youtubeCfg, final VideoEncoderCfg videoEncoderCfg, final CallStrObj call) {
        return auth.request("open", new YoutubeAuth.RequestI() {
            @Override
            public void exec(YouTube service) throws Exception {
                // Failures while reusing are only logged, so creation still runs. Exceptions
                // thrown after this point leave exec.
                try {
                    if (openBroadcast(service, youtubeCfg.getVideoId(), videoEncoderCfg, call)) return;
                } catch (Exception ex) {
                    L.e(TAG, "open", ex);
                }

                L.i(TAG, "Creating broadcast");

                LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
                broadcastSnippet.setTitle(youtubeCfg.getTitle());
                broadcastSnippet.setDescription(youtubeCfg.getDescription());

                // The scheduled start is the current time, formatted by DateTime.toString.
                Date now = new Date();
                DateTime startTime = new DateTime(now);
                broadcastSnippet.setScheduledStartTime(startTime.toString());

                LiveBroadcastStatus status = new LiveBroadcastStatus();
                // The configured status indexes STATUS_IDS directly, so it must lie within that
                // array.
                status.setPrivacyStatus(YoutubeBroadcast.STATUS_IDS[youtubeCfg.getStatus()]);

                LiveBroadcastContentDetails contentDetails = new LiveBroadcastContentDetails();
                MonitorStreamInfo monitorStream = new MonitorStreamInfo();
                monitorStream.setEnableMonitorStream(false);
                contentDetails.setMonitorStream(monitorStream);

                LiveBroadcast broadcast = new LiveBroadcast();
                broadcast.setSnippet(broadcastSnippet);
                broadcast.setStatus(status);
                broadcast.setContentDetails(contentDetails);
                broadcast.setKind("youtube#liveBroadcast");

                LiveBroadcast returnedBroadcast = service.liveBroadcasts().insert(Arrays.asList("snippet", "status", "contentDetails"), broadcast).execute();
                // A broadcast with no id aborts before any stream is created.
                if (returnedBroadcast.getId() == null || returnedBroadcast.getId().length() == 0) throw new Exception("Video ID not found");

                LiveStreamSnippet streamSnippet = new LiveStreamSnippet();

                streamSnippet.setTitle(A.s(R.string.app_name) + " " + Utils.getShortLocaleDate());

                CdnSettings cdnSettings = new CdnSettings();
                // Derived exactly as in openBroadcast, so a later reuse check finds a matching
                // resolution. An fps of 50 gives "60fps", while 40 gives "30fps".
                cdnSettings.setResolution(YoutubeTools.getOptimalHieght(videoEncoderCfg.getHeight()) + "p");
                cdnSettings.setFrameRate(videoEncoderCfg.getFps() > 40 ? "60fps" : "30fps");
                cdnSettings.setIngestionType("rtmp");

                LiveStream stream = new LiveStream();
                stream.setSnippet(streamSnippet);
                stream.setCdn(cdnSettings);
                stream.setKind("youtube#liveStream");

                LiveStream returnedStream = service.liveStreams().insert(Arrays.asList("snippet", "cdn"), stream).execute();
                // Replaced by the server's CDN settings, which carry the ingestion info read
                // below.
                cdnSettings = returnedStream.getCdn();

                // Binds the new broadcast to the new stream, so its bound stream id matches
                // returnedStream.
                YouTube.LiveBroadcasts.Bind liveBroadcastBind = service.liveBroadcasts().bind(returnedBroadcast.getId(), Arrays.asList("id", "contentDetails"));
                liveBroadcastBind.setStreamId(returnedStream.getId());
                liveBroadcastBind.execute();

                YoutubeBroadcast youtubeBroadcast = new YoutubeBroadcast(returnedBroadcast, returnedStream.getId());
                youtubeBroadcast.setCdnSettings(cdnSettings);

                // Checked after binding, so a missing host throws when the broadcast and the
                // stream already exist.
                String streamHost = cdnSettings.getIngestionInfo().getIngestionAddress();
                if (streamHost == null || streamHost.length() == 0) throw new Exception("Stream host not found");

                call.back(null, youtubeBroadcast);
            }

            @Override
            public void end(String err) {
                call.back(err, null);
            }
        });
    }

    /**
     * Asks the API to move the broadcast to status. It copies the returned status onto the local
     * object and reports true.
     */
    public static OneCallback setBroadcastStatus(final YoutubeAuth auth, final YoutubeBroadcast youtubeBroadcast, final String status, final CallStrObj call) {
        return auth.request("transition " + status, new YoutubeAuth.RequestI() {
            @Override
            public void exec(YouTube service) throws Exception {
                LiveBroadcast lb = service
                        .liveBroadcasts()
                        .transition(status, youtubeBroadcast.getId(), Collections.singletonList("status"))
                        .execute();
                youtubeBroadcast.setStatus(lb.getStatus());
                call.back(null, true);
            }

            @Override
            public void end(String err) {
                call.back(err, null);
            }
        });
    }

    /**
     * Unlike the other methods, this returns nothing, so the request cannot be tracked through a
     * OneCallback.
     */
    public static void deleteBroadcast(final YoutubeAuth auth, final String broadcastId, final CallStr call) {
        auth.request("delete", new YoutubeAuth.RequestI() {
            @Override
            public void exec(YouTube service) throws Exception {
                service.liveBroadcasts().delete(broadcastId).execute();
                call.back(null);
            }

            @Override
            public void end(String err) {
                call.back(err);
            }
        });
    }

    /**
     * Builds a fresh LiveBroadcast carrying only the id, title, description, scheduled start and
     * privacy, and sends it with the snippet and status parts.
     */
    public static void updateBroadcast(final YoutubeAuth auth, final YoutubeBroadcast yotubeBroadcast, final CallStr call) {
        auth.request("update", new YoutubeAuth.RequestI() {
            @Override
            public void exec(YouTube service) throws Exception {
                LiveBroadcast broadcast = new LiveBroadcast();
                broadcast.setId(yotubeBroadcast.getId());

                LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
                broadcastSnippet.setTitle(yotubeBroadcast.getSnippet().getTitle());
                broadcastSnippet.setDescription(yotubeBroadcast.getSnippet().getDescription());
                broadcastSnippet.setScheduledStartTime(yotubeBroadcast.getSnippet().getScheduledStartTime());
                broadcast.setSnippet(broadcastSnippet);

                LiveBroadcastStatus status = new LiveBroadcastStatus();
                status.setPrivacyStatus(yotubeBroadcast.getLiveBroadcastStatus().getPrivacyStatus());
                broadcast.setStatus(status);

                service.liveBroadcasts().update(Arrays.asList("snippet", "status"), broadcast).execute();
                call.back(null);
            }

            @Override
            public void end(String err) {
                call.back(err);
            }
        });
    }
}
