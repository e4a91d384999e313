/*
 * Holds a YouTube LiveBroadcast with the id of its bound stream and that stream's CDN settings,
 * and builds the RTMP URL from them. Also keeps the privacy status ids and their string resources
 * as parallel arrays, so index i of STATUS_IDS matches index i of STATUS_NAME; setCdnSettings must
 * succeed before getRTMPUrl is called.
 */
package miv.astudio.services.youtube;

import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;

import java.util.LinkedList;
import java.util.List;

import miv.astudio.R;
import miv.astudio.base.A;

public class YoutubeBroadcast {
    public static final String PRIVACY_STATUS_PRIVATE = "private";
    public static final String PRIVACY_STATUS_PUBLIC = "public";
    public static final String PRIVACY_STATUS_UNLISTED = "unlisted";
    public static final String STATUS_COMPLETE = "complete";
    public static final String STATUS_LIVE = "live";
    public static final String STATUS_LIVE_STARTING = "liveStarting";
    public static final String[] STATUS_IDS = { PRIVACY_STATUS_PUBLIC, PRIVACY_STATUS_PRIVATE, PRIVACY_STATUS_UNLISTED };
    public static final int[] STATUS_NAME = { R.string._public, R.string._private, R.string.unlisted };

    /**
     * Returns 0, the public entry, for an unknown or null id; null is handled because equals is
     * called on the array element.
     */
    public static int findStatusIndex(String id) {
        for (int i = 0; i < STATUS_IDS.length; i++) if (STATUS_IDS[i].equals(id)) return i;
        return 0;
    }

    public static List<String> getStatusNames() {
        List<String> names = new LinkedList<>();
        for (int id : YoutubeBroadcast.STATUS_NAME) names.add(A.s(id));
        return names;
    }

    private String streamId;
    private LiveBroadcast liveBroadcast;
    private CdnSettings cdnSettings;

    public YoutubeBroadcast(LiveBroadcast liveBroadcast, String streamId) {
        this.liveBroadcast = liveBroadcast;
        this.streamId = streamId;
    }

    public YoutubeBroadcast(LiveBroadcast liveBroadcast) {
        this.liveBroadcast = liveBroadcast;
        this.streamId = liveBroadcast.getContentDetails().getBoundStreamId();
    }

    /**
     * The settings are stored before validation, so they stay set even when an exception is thrown
     * for a missing ingestion address or stream name.
     */
    public void setCdnSettings(CdnSettings cdnSettings) throws Exception {
        this.cdnSettings = cdnSettings;
        if (cdnSettings.getIngestionInfo() == null || cdnSettings.getIngestionInfo().getIngestionAddress().length() == 0) throw new Exception("Host name not found");
        if (cdnSettings.getIngestionInfo().getStreamName().length() == 0) throw new Exception("Stream name not found");
    }

    /**
     * liveStarting also counts as live, so callers don't request a live transition that is already
     * under way.
     */
    public boolean isLive() {
        String status = liveBroadcast.getStatus().getLifeCycleStatus();
        return STATUS_LIVE.equals(status) || STATUS_LIVE_STARTING.equals(status);
    }

    public LiveBroadcastStatus getLiveBroadcastStatus() {
        return liveBroadcast.getStatus();
    }

    public String getId() {
        return liveBroadcast.getId();
    }

    public String getStreamId() {
        return streamId;
    }

    public LiveBroadcastSnippet getSnippet() {
        return liveBroadcast.getSnippet();
    }

    public String getRTMPUrl() {
        return cdnSettings.getIngestionInfo().getIngestionAddress() + "/" + cdnSettings.getIngestionInfo().getStreamName();
    }

    public void setStatus(LiveBroadcastStatus status) {
        liveBroadcast.setStatus(status);
    }
}
