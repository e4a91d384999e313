/*
 * Drives the YouTube service and the YoutubeAPI calls end to end against a local replacement
 * server, whose stream ingest is a real nginx process with the RTMP module. setUp starts both and
 * adds a Google account to the Robolectric device, and tearDown stops them. The first test goes
 * through the app's own UI path: the add dialog, the account chooser, going live, reusing or
 * replacing a broadcast, and ending it at stop. The second test calls the API directly to list,
 * update and delete broadcasts. Callback-based calls are turned into blocking ones through a
 * future.
 */
package miv.astudio.services.youtube;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.MainActivity;
import miv.astudio.base.MainService;
import miv.astudio.base.Modules;
import miv.astudio.common.calls.CallStrObj;
import miv.astudio.core.encoders.video.VideoEncoderCfg;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServicesParams;
import miv.astudio.modules.Core;
import miv.astudio.ui.dialogs.services.ServiceAddDialog;
import standin.YoutubeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The YouTube service and YoutubeAPI against the YouTube replacement, with nginx-rtmp as its ingest. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class YoutubeTest {
    /**
     * The same address is put on the device as a Google account and is used for every YoutubeAuth,
     * so the server sees one user throughout.
     */
    private static final String ACCOUNT = "tester@example.com";

    private YoutubeServer server;
    private Process nginx;

    /**
     * Lets each test pass a YoutubeAPI call as a lambda that takes the callback call() supplies.
     */
    private interface Req {
        void run(CallStrObj back);
    }

    /** Runs one YoutubeAPI call and returns its callback's {error, result}. */
    private static Object[] call(Req req) throws Exception {
        // The callback may fire on another thread; the future hands its {error, result} pair back,
        // and get throws TimeoutException if nothing arrives within 30 s.
        CompletableFuture<Object[]> answer = new CompletableFuture<>();
        req.run((err, obj) -> answer.complete(new Object[]{err, obj}));
        return answer.get(30, TimeUnit.SECONDS);
    }

    private static List<YoutubeBroadcast> list(YoutubeAuth auth) throws Exception {
        // Index 1 is the callback's result; the cast is unchecked.
        return (List<YoutubeBroadcast>) call(back -> YoutubeAPI.getBroadcastsList(auth, back))[1];
    }

    /** Runs the main looper, its clock keeping pace with real time, until the condition holds. */
    private static void until(String what, BooleanSupplier condition) throws Exception {
        // At most 600 rounds of 50 ms, about 30 s. The looper's clock and real time advance
        // together, so posted delays and network threads both make progress.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        int rtmpPort;
        // Port 0 makes the OS pick a free port. The socket is closed before nginx starts so that
        // nginx can bind the port.
        try (ServerSocket s = new ServerSocket(0)) {
            rtmpPort = s.getLocalPort();
        }
        // The ingest address the server hands out uses the same port and the same live2
        // application that the nginx config declares.
        server = new YoutubeServer(0, "rtmp://127.0.0.1:" + rtmpPort + "/live2");
        server.start();
        // The property is set before any test issues a YoutubeAPI call.
        System.setProperty("astudio.youtube.root", server.getRootUrl());
        // nginx-rtmp tells the replacement when a stream publishes, keeps coming (each second) and ends.
        File dir = Files.createTempDirectory("nginx").toFile();
        new File(dir, "logs").mkdir();
        File conf = new File(dir, "nginx.conf");
        String root = server.getRootUrl();
        // With daemon off, nginx stays the child process started below, so destroy() in tearDown
        // ends it. The publish, update and publish_done hooks call the server's ingest paths.
        Files.writeString(conf.toPath(), "load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n"
                + "daemon off; pid " + dir + "/nginx.pid; error_log " + dir + "/error.log;\n"
                + "events { worker_connections 64; }\n"
                + "rtmp { server { listen 127.0.0.1:" + rtmpPort + "; application live2 { live on;\n"
                + " on_publish " + root + "ingest/publish; notify_update_timeout 1s; on_update " + root + "ingest/update;\n"
                + " on_publish_done " + root + "ingest/publish_done; } } }\n");
        // -p makes the temp directory nginx's prefix. All output goes to out.log there, for
        // inspection after a failure.
        nginx = new ProcessBuilder("nginx", "-p", dir.toString(), "-c", conf.toString()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.log")).start();
        // Retries a connect every 50 ms until nginx listens. After about 100 tries the last
        // connection error is rethrown.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", rtmpPort)) {
                break;
            } catch (Exception e) {
                if (i > 100) throw e;
                Thread.sleep(50);
            }
        }

        // A Google account on the device, and the permission to see it.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The account type must be com.google to count as a Google account on the device.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
    }

    @After
    public void tearDown() throws Exception {
        // Waiting for the process to exit frees the RTMP port before the server is stopped.
        nginx.destroy();
        nginx.waitFor();
        server.stop();
    }

    @Test
    public void serviceSignsInGoesLiveAndEndsAtStop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainService mainService = Robolectric.buildService(MainService.class).create().get();
        // Binding MainService from the activity yields this instance's binder, so the activity and
        // the test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), mainService.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs whatever creating the activity posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // Add a YouTube service as the user does: the sign-in button, then the account chooser.
        int index = 0;
        while (ServicesParams.getList().get(index).getServiceClass() != YoutubeService.class) index++;
        // The index comes from scanning ServicesParams' list for the YoutubeService entry.
        A.show(ServiceAddDialog.class, index);
        shadowOf(Looper.getMainLooper()).idle();
        // The button's first child is the view that takes the click.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ServiceAddDialog)
                ((ViewGroup) ((DialogFragment) f).getDialog().findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        until("account chooser", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers the chooser as the user would, with the device account's name.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        // The list is read live, so the wait below sees the service once it has been added.
        List<Service> services = Modules.getModule(Core.class).getTasksManager().getShowTask().getServicesManager().getServicesList();
        until("service added", () -> !services.isEmpty());
        YoutubeService youtube = (YoutubeService) services.get(0);
        YoutubeCfg cfg = youtube.getYoutubeCfg();
        assertEquals(ACCOUNT, cfg.getEmail());

        // As the settings dialog saves them: title and privacy. The ingest calls the stream active only a
        // second after publishing starts: the service's first transitions to live are refused and retried.
        cfg.setTitleTemplate("Evening show");
        // Status 1 is what the broadcast reports as "private" in the assertion further down.
        cfg.setStatus(1);
        youtube.start();
        // Live is reached once the service holds a broadcast whose id is the video id stored in
        // its config.
        until("live", () -> youtube.getYoutubeBroadcast() != null && youtube.getYoutubeBroadcast().getId().equals(cfg.getVideoId()));
        YoutubeAuth auth = new YoutubeAuth(ACCOUNT, null);
        YoutubeBroadcast yb = list(auth).get(0);
        assertEquals(cfg.getVideoId(), yb.getId());
        assertEquals(YoutubeBroadcast.STATUS_LIVE, yb.getLiveBroadcastStatus().getLifeCycleStatus());
        assertEquals("Evening show", yb.getSnippet().getTitle());
        assertEquals("private", yb.getLiveBroadcastStatus().getPrivacyStatus());

        // The live broadcast is reused while its stream fits the encoder's height; another height gets a new one.
        VideoEncoderCfg video = youtube.getTask().getTaskStreamsManager().getVideoEncoderCfg(youtube.getServiceCfg().getStreams()).dup();
        assertEquals(yb.getId(), ((YoutubeBroadcast) call(back -> YoutubeAPI.openOrCreateBroadcast(auth, cfg, video, back))[1]).getId());
        video.setResolution(video.getWidth() / 2, video.getHeight() / 2);
        // Halving the height no longer fits the live stream, so a different broadcast id comes
        // back.
        assertNotEquals(yb.getId(), ((YoutubeBroadcast) call(back -> YoutubeAPI.openOrCreateBroadcast(auth, cfg, video, back))[1]).getId());

        // "End stream after stopping" is on by default: the stop ends the broadcast, and ending it again is refused.
        youtube.stop();
        // Ending the broadcast clears the config's video id.
        until("ended", () -> cfg.getVideoId() == null);
        String error = null;
        // Polls up to 100 times, 50 ms apart, until completing the broadcast returns an error.
        // Index 0 is the callback's error.
        for (int i = 0; i < 100 && (error = (String) call(back -> YoutubeAPI.setBroadcastStatus(auth, yb, YoutubeBroadcast.STATUS_COMPLETE, back))[0]) == null; i++)
            Thread.sleep(50);
        assertTrue(error, error.contains("reason: redundantTransition"));
    }

    @Test
    public void listUpdateAndDelete() throws Exception {
        YoutubeAuth auth = new YoutubeAuth(ACCOUNT, null);
        YoutubeCfg cfg = new YoutubeCfg();
        VideoEncoderCfg video = new VideoEncoderCfg("video/avc");
        // Each call with a fresh config creates a new broadcast, so two calls give two ids.
        String first = ((YoutubeBroadcast) call(back -> YoutubeAPI.openOrCreateBroadcast(auth, cfg, video, back))[1]).getId();
        String second = ((YoutubeBroadcast) call(back -> YoutubeAPI.openOrCreateBroadcast(auth, cfg, video, back))[1]).getId();
        List<YoutubeBroadcast> list = list(auth);
        assertEquals(2, list.size());
        // The first broadcast created is at index 1, so the list puts newer broadcasts first.
        YoutubeBroadcast yb = list.get(1);
        assertEquals(first, yb.getId());
        assertNotNull(yb.getStreamId());

        // As the edit dialog does: title and privacy.
        yb.getSnippet().setTitle("Renamed");
        // Privacy index 2 reads back as "unlisted".
        yb.getLiveBroadcastStatus().setPrivacyStatus(YoutubeBroadcast.STATUS_IDS[2]);
        // updateBroadcast reports only an error; the adapter passes it as element 0 with a null
        // result.
        assertNull(call(back -> YoutubeAPI.updateBroadcast(auth, yb, err -> back.back(err, null)))[0]);

        assertNull(call(back -> YoutubeAPI.deleteBroadcast(auth, second, err -> back.back(err, null)))[0]);
        list = list(auth);
        assertEquals(1, list.size());
        assertEquals("Renamed", list.get(0).getSnippet().getTitle());
        assertEquals("unlisted", list.get(0).getLiveBroadcastStatus().getPrivacyStatus());
        // Deleting an id that is already gone returns a liveBroadcastNotFound error.
        String error = (String) call(back -> YoutubeAPI.deleteBroadcast(auth, second, err -> back.back(err, null)))[0];
        assertTrue(error, error.contains("reason: liveBroadcastNotFound"));
    }
}
