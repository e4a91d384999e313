/*
 * Streams to a YouTube live broadcast over RTMP, driven by messages(). SERVICE_START creates a
 * YoutubeAuth and asks YoutubeAPI to open or create a broadcast; the reply arrives as
 * YOUTUBE_START_STREAM, which starts the base service and then sends YOUTUBE_SET_LIVE_STATUS until
 * the broadcast goes live. Each async reply carries the YoutubeAuth that started it and is ignored
 * once that differs from the current youtubeAuth, so realiseYoutube makes pending replies stale. A
 * stop or lost connection completes the broadcast if configured and resets state; realiseYoutube
 * also schedules a SERVICE_RESTART 10 s later while the service is still started.
 */
package miv.astudio.services.youtube;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.L;
import miv.astudio.common.SpannableSB;
import miv.astudio.common.Utils;
import miv.astudio.common.calls.OneCallback;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.service.ServiceOutput;
import miv.astudio.core.service.ServiceOutputStream;
import miv.astudio.modules.config.Config;
import miv.astudio.services.rtmp.RTMPPublisherOutputStream;
import miv.astudio.services.youtube.ui.YoutubeBroadcastsListDialog;
import miv.astudio.ui.btnmenu.IconButton;
import miv.astudio.ui.btnmenu.ServiceButtonsMenuCtrl;

public class YoutubeService extends ServiceOutput {
    private static final String TAG = "YoutubeService";

    private YoutubeCfg youtubeCfg;
    private YoutubeAuth youtubeAuth;
    private YoutubeBroadcast youtubeBroadcast = null;
    private OneCallback oneCallback;
    /**
     * Set once a broadcast exists and the base start is issued; while true SERVICE_START creates
     * no second broadcast and SERVICE_STOP is left to the base class.
     */
    private boolean startFlag;
    /**
     * Bumped by every realiseYoutube; a delayed SERVICE_RESTART carrying an older value is
     * ignored.
     */
    private int restartCount = 0;
    private int setLiveStatusCount;

    @Override
    public void messages(Messages msg, Object... params) throws Exception {
        switch (msg) {
            case START: {
                realiseYoutube();
                getYoutubeCfg();
            }
            break;

            case YOUTUBE_SET_LIVE_STATUS_RESULT:
                // Params are error, broadcast and the YoutubeAuth that started the call; a reply
                // for an older auth is dropped.
                if (youtubeBroadcast != null && youtubeAuth == params[2]) {
                    if (params[0] == null) {
                        synchronized (Config.apply()) {
                            // Saving the broadcast id lets a later start reuse this broadcast; the
                            // Config.apply() lock guards the shared config.
                            youtubeCfg.setVideoId(youtubeBroadcast.getId());
                        }
                        toastStreamStarted(params[2]);
                        L.i(TAG, "Live stream started");
                    } else {
                        // The retry delay grows by 50 ms per attempt: after 4 attempts the next
                        // try waits 100 + 4 * 50 = 300 ms.
                        String error = (String) params[0];
                        // Stream not active yet: retry later
                        if (error.contains("errorStreamInactive") && setLiveStatusCount < 20) getHandler().sendDelayed(TAG, Messages.YOUTUBE_SET_LIVE_STATUS, 100 + setLiveStatusCount * 50, params[2]);
                        else {
                            // Any other error, or a failure at the 20-attempt limit, stops the
                            // service; realiseYoutube schedules a restart if the service still
                            // counts as started.
                            setErrorStr(error);
                            realiseYoutube();
                            super.messages(Messages.SERVICE_STOP);
                        }
                    }
                }
                break;

            case YOUTUBE_SET_LIVE_STATUS:
                if (youtubeBroadcast != null && youtubeAuth == params[0]) {
                    // The live transition is requested only once the RTMP connection is up; until
                    // then this polls every 100 ms without counting attempts.
                    if (isConnectionState()) {
                        setLiveStatusCount++;
                        oneCallback = YoutubeAPI.setBroadcastStatus(youtubeAuth, youtubeBroadcast, YoutubeBroadcast.STATUS_LIVE, (error, yb) -> super.getHandler().send(TAG, Messages.YOUTUBE_SET_LIVE_STATUS_RESULT, error, yb, youtubeAuth));
                    } else getHandler().sendDelayed(TAG, Messages.YOUTUBE_SET_LIVE_STATUS, 100L, youtubeAuth);
                }
                break;

            case YOUTUBE_START_STREAM:
                if (youtubeAuth == params[2]) {
                    if (params[1] != null) {
                        // Params are error, broadcast and auth; a non-null broadcast means opening
                        // or creation succeeded.
                        youtubeBroadcast = (YoutubeBroadcast) params[1];
                        // Calls the base class directly, so the creation branch of SERVICE_START
                        // in this method isn't re-entered.
                        super.messages(Messages.SERVICE_START);
                        startFlag = true;
                        // A broadcast that is already live needs no transition, only the toast.
                        if (!youtubeBroadcast.isLive()) getHandler().sendDelayed(TAG, Messages.YOUTUBE_SET_LIVE_STATUS, 100L, youtubeAuth);
                        else toastStreamStarted(params[2]);
                    } else {
                        setErrorStr((String) params[0]);
                        realiseYoutube();
                        super.messages(Messages.SERVICE_STOP);
                    }
                }
                break;

            case SERVICE_RESTART:
                if (params != null && params.length >= 2) {
                    // Params are true and the restartCount at scheduling; the restart is dropped
                    // if the service has stopped, a newer realise has run or a start is in
                    // progress, and otherwise falls through to SERVICE_START.
                    if (!isStarted() || ((int) params[1] != restartCount) || youtubeAuth != null) return;
                }
            case SERVICE_START:
                // Creation runs only when params[0] is true and no stream is running.
                if (params != null && (boolean) params[0] && !startFlag) {
                    // Ends any pending API call and clears old state without scheduling a restart.
                    realiseYoutube(false);
                    super.realise();
                    youtubeAuth = getYoutubeAuth();
                    setLabelBrackets(R.string.stream_creation);
                    oneCallback = YoutubeAPI.openOrCreateBroadcast(youtubeAuth, youtubeCfg, getTask().getTaskStreamsManager().getVideoEncoderCfg(getServiceCfg().getStreams()), (error, yb) -> super.getHandler().send(TAG, Messages.YOUTUBE_START_STREAM, error, yb, youtubeAuth));
                    // The base class isn't called here; it gets SERVICE_START from
                    // YOUTUBE_START_STREAM once the broadcast exists.
                    return;
                }
                break;

            case SERVICE_STOP:
                // While streaming, the base class handles the stop. Otherwise a pending creation is
                // ended and the cleanup below is skipped because it needs startFlag.
                if (startFlag) break;
                realiseYoutube(false);
            case CONNECTION_STOPPED:
            case CONNECTION_FAILED:
                // Runs after the base class has stopped a running stream; startFlag is reset at
                // the end, so repeated stop messages skip this.
                if (youtubeBroadcast != null && youtubeAuth != null && startFlag && !isStarted()) {
                    if (youtubeCfg.isEndStream()) {
                        L.i(TAG, "Live stream stopped");
                        synchronized (Config.apply()) {
                            // Clearing the saved id makes the next start create a new broadcast.
                            youtubeCfg.setVideoId(null);
                        }
                        // The result of the completion call is ignored.
                        YoutubeAPI.setBroadcastStatus(youtubeAuth, youtubeBroadcast, YoutubeBroadcast.STATUS_COMPLETE, (error, yb) -> {});
                    }
                    L.t(R.string.youtube_live_stream_stopped);
                    // isStarted() is false here, so no restart is scheduled.
                    realiseYoutube();
                    startFlag = false;
                }
                break;
        }
        super.messages(msg, params);
    }

    private void realiseYoutube() throws Exception { realiseYoutube(true); }

    /**
     * Ends the pending API call and clears broadcast and auth, so replies tagged with the old auth
     * are dropped. If restartCount was 4 it becomes 5 and a restart tagged 5 is scheduled; any
     * later realise makes that message stale.
     */
    synchronized private void realiseYoutube(boolean isRestart) throws Exception {
        L.i(TAG, "Realise");
        setLiveStatusCount = 0;
        if (oneCallback != null) {
            oneCallback.end();
            oneCallback = null;
        }
        youtubeBroadcast = null;
        youtubeAuth = null;
        restartCount++;
        if (isStarted() && isRestart) getHandler().sendDelayed(TAG, Messages.SERVICE_RESTART, 10000L, true, restartCount);
    }

    @Override
    public SpannableSB additionDialogInfo() {
        if (youtubeCfg == null || youtubeCfg.getEmail() == null) return null;
        SpannableSB sb = new SpannableSB();
        sb.head(R.string.account);
        sb.append(youtubeCfg.getEmail());
        sb.rn();
        return sb;
    }

    public YoutubeBroadcast getYoutubeBroadcast() {
        return youtubeBroadcast;
    }

    @Override
    public void setButtonsMenu(ServiceButtonsMenuCtrl serviceButtonsMenuCtrl) {
        IconButton iconButton = new IconButton(R.drawable.ic_menu, A.s(R.string.youtube_menu),
                () -> A.show(YoutubeBroadcastsListDialog.class, this));
        serviceButtonsMenuCtrl.getButtonsMenu().addButton(iconButton);

        super.setButtonsMenu(serviceButtonsMenuCtrl);
    }

    @Override
    public ServiceOutputStream createServiceOutputStream() {
        // No output stream until a broadcast is known; the URL comes from its CDN settings.
        if (youtubeBroadcast == null) return null;
        return new RTMPPublisherOutputStream(this, getHandler(), youtubeBroadcast.getRTMPUrl(), false, null, null);
    }

    public YoutubeCfg getYoutubeCfg() {
        if (youtubeCfg == null) youtubeCfg = (YoutubeCfg) getServiceCustomCfg();
        return youtubeCfg;
    }

    /**
     * After 2.5 s the toast is shown only if the same auth is still current, so a stream reset in
     * between stays silent.
     */
    private void toastStreamStarted(Object youtubeAuth) {
        ThreadEx.startDelay(TAG, 2500L, () -> {
            if (this.youtubeAuth == youtubeAuth) L.t(R.string.youtube_live_stream_started);
        });
    }

    /**
     * Builds a new auth object on each call from the saved email; a different account chosen
     * during auth is written back to the config under the Config.apply() lock.
     */
    public YoutubeAuth getYoutubeAuth() {
        return new YoutubeAuth(((YoutubeCfg) getServiceCustomCfg()).getEmail(), (email) -> {
            if (email != null && !Utils.equals(email, getYoutubeCfg().getEmail())) {
                synchronized (Config.apply()) {
                    getYoutubeCfg().setEmail(email);
                }
            }
        });
    }
}
