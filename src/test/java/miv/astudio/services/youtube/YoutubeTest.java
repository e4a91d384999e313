package miv.astudio.services.youtube;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import miv.astudio.common.calls.CallStrObj;
import miv.astudio.core.encoders.video.VideoEncoderCfg;
import standin.YoutubeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YoutubeTest {
    private static final String ACCOUNT = "tester@example.com";

    private YoutubeServer server;
    private Process nginx;
    private int rtmpPort;

    private interface Req {
        void run(CallStrObj back);
    }

    /** Runs one YoutubeAPI call and returns its callback's {error, result}. */
    private static Object[] call(Req req) throws Exception {
        CompletableFuture<Object[]> answer = new CompletableFuture<>();
        req.run((err, obj) -> answer.complete(new Object[]{err, obj}));
        return answer.get(30, TimeUnit.SECONDS);
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Before
    public void setUp() throws Exception {
        // The YouTube replacement, and nginx-rtmp as its ingest telling it when a stream publishes.
        rtmpPort = freePort();
        server = new YoutubeServer(0, "rtmp://127.0.0.1:" + rtmpPort + "/live2");
        server.start();
        System.setProperty("astudio.youtube.root", server.getRootUrl());
        File dir = Files.createTempDirectory("nginx").toFile();
        File conf = new File(dir, "nginx.conf");
        Files.writeString(conf.toPath(), "load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n"
                + "daemon off; pid " + dir + "/nginx.pid; error_log " + dir + "/error.log;\n"
                + "events { worker_connections 64; }\n"
                + "rtmp { server { listen 127.0.0.1:" + rtmpPort + "; application live2 { live on;\n"
                + " on_publish " + server.getRootUrl() + "ingest/publish;\n"
                + " on_publish_done " + server.getRootUrl() + "ingest/publish_done; } } }\n");
        new File(dir, "logs").mkdir();
        nginx = new ProcessBuilder("nginx", "-p", dir.toString(), "-c", conf.toString()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.log")).start();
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
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
    }

    @After
    public void tearDown() throws Exception {
        nginx.destroy();
        nginx.waitFor();
        server.stop();
    }

    private static YoutubeCfg cfg() {
        YoutubeCfg cfg = new YoutubeCfg();
        cfg.setEmail(ACCOUNT);
        cfg.setTitleTemplate("Evening show");
        cfg.setDescriptionTemplate("About it");
        cfg.setStatus(2);
        return cfg;
    }

    private static VideoEncoderCfg video(int width, int height) {
        VideoEncoderCfg video = new VideoEncoderCfg("video/avc");
        video.setResolution(width, height);
        video.setFps(30);
        return video;
    }

    @Test
    public void createGoLiveReuseAndEnd() throws Exception {
        YoutubeAuth auth = new YoutubeAuth(ACCOUNT, null);
        YoutubeCfg cfg = cfg();
        YoutubeBroadcast yb = (YoutubeBroadcast) call(back -> YoutubeAPI.openOrCreateBroadcast(auth, cfg, video(1280, 720), back))[1];
        assertEquals("Evening show", yb.getSnippet().getTitle());
        assertTrue(yb.getSnippet().getDescription().startsWith("About it"));
        assertEquals("unlisted", yb.getLiveBroadcastStatus().getPrivacyStatus());
        assertTrue(yb.getRTMPUrl().startsWith("rtmp://127.0.0.1:" + rtmpPort + "/live2/"));

        // Nothing publishes to the ingest yet: going live is refused with YouTube's reason.
        String error = (String) call(back -> YoutubeAPI.setBroadcastStatus(auth, yb, YoutubeBroadcast.STATUS_LIVE, back))[0];
        assertTrue(error, error.contains("reason: errorStreamInactive"));

        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                "-c:v", "libx264", "-t", "60", "-f", "flv", yb.getRTMPUrl()).redirectErrorStream(true).start();
        try {
            for (int i = 0; i < 50 && (error = (String) call(back -> YoutubeAPI.setBroadcastStatus(auth, yb, YoutubeBroadcast.STATUS_LIVE, back))[0]) != null; i++)
                Thread.sleep(200);
            assertNull(error);
            assertTrue(yb.isLive());

            // A live broadcast whose stream fits the encoder's height is reused; another height gets a new one.
            cfg.setVideoId(yb.getId());
            YoutubeBroadcast again = (YoutubeBroadcast) call(back -> YoutubeAPI.openOrCreateBroadcast(auth, cfg, video(1280, 720), back))[1];
            assertEquals(yb.getId(), again.getId());
            assertEquals(yb.getRTMPUrl(), again.getRTMPUrl());
            YoutubeBroadcast other = (YoutubeBroadcast) call(back -> YoutubeAPI.openOrCreateBroadcast(auth, cfg, video(1920, 1080), back))[1];
            assertNotEquals(yb.getId(), other.getId());
        } finally {
            ffmpeg.destroy();
        }

        assertNull(call(back -> YoutubeAPI.setBroadcastStatus(auth, yb, YoutubeBroadcast.STATUS_COMPLETE, back))[0]);
        assertEquals(YoutubeBroadcast.STATUS_COMPLETE, yb.getLiveBroadcastStatus().getLifeCycleStatus());
        error = (String) call(back -> YoutubeAPI.setBroadcastStatus(auth, yb, YoutubeBroadcast.STATUS_COMPLETE, back))[0];
        assertTrue(error, error.contains("reason: redundantTransition"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listUpdateAndDelete() throws Exception {
        YoutubeAuth auth = new YoutubeAuth(ACCOUNT, null);
        String first = ((YoutubeBroadcast) call(back -> YoutubeAPI.openOrCreateBroadcast(auth, cfg(), video(1280, 720), back))[1]).getId();
        String second = ((YoutubeBroadcast) call(back -> YoutubeAPI.openOrCreateBroadcast(auth, cfg(), video(1280, 720), back))[1]).getId();

        List<YoutubeBroadcast> list = (List<YoutubeBroadcast>) call(back -> YoutubeAPI.getBroadcastsList(auth, back))[1];
        assertEquals(2, list.size());
        YoutubeBroadcast yb = list.get(1);
        assertEquals(first, yb.getId());
        assertTrue(yb.getStreamId() != null);

        // As the edit dialog does: title and privacy.
        yb.getSnippet().setTitle("Renamed");
        yb.getLiveBroadcastStatus().setPrivacyStatus(YoutubeBroadcast.STATUS_IDS[1]);
        assertNull(call(back -> YoutubeAPI.updateBroadcast(auth, yb, err -> back.back(err, null)))[0]);

        assertNull(call(back -> YoutubeAPI.deleteBroadcast(auth, second, err -> back.back(err, null)))[0]);
        list = (List<YoutubeBroadcast>) call(back -> YoutubeAPI.getBroadcastsList(auth, back))[1];
        assertEquals(1, list.size());
        assertEquals("Renamed", list.get(0).getSnippet().getTitle());
        assertEquals("private", list.get(0).getLiveBroadcastStatus().getPrivacyStatus());
        String error = (String) call(back -> YoutubeAPI.deleteBroadcast(auth, second, err -> back.back(err, null)))[0];
        assertTrue(error, error.contains("reason: liveBroadcastNotFound"));
    }
}
