/*
 * Runs the RTMP publisher against a real nginx with the rtmp module, which is set up once for the
 * whole class. A local HTTP hook decides each on_publish by stream key and counts the publishes it
 * accepts, and nginx records every accepted stream to an FLV file. The first test turns an
 * ffmpeg-made FLV back into encoder-style config and frame buffers, publishes them and compares
 * the recording with the input tag by tag. The second expects CONNECTION_FAILED for both a closed
 * port and a refused key. The third uses the app's debug connections dialog to force a disconnect,
 * then watches the service publish again. All tests share the nginx process, its port and the
 * hook's counter.
 */
package miv.astudio.services.rtmp;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import miv.astudio.R;
import miv.astudio.RunApp;
import miv.astudio.base.A;
import miv.astudio.base.MainActivity;
import miv.astudio.base.Modules;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.core.output.OutputBase;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigVideo;
import miv.astudio.core.streams.data.DataByteBufferConfigVideoHCodecH264;
import miv.astudio.core.streams.data.DataByteBufferVideo;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServicesParams;
import miv.astudio.debug.Connections;
import miv.astudio.modules.Core;
import miv.astudio.services.rtmp.cfg.RTMPAddressBookSharedCfg;
import miv.astudio.services.rtmp.cfg.RTMPAddressCfg;
import miv.astudio.services.rtmp.cfg.RTMPCfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static miv.astudio.RunApp.run;

/**
 * Publishes to a local nginx-rtmp (Debian nginx + libnginx-mod-rtmp) that records to FLV; its
 * on_publish hook accepts only the key "good".
 */
@RunWith(RobolectricTestRunner.class)
public class RTMPPublishTest {
    /**
     * Prefix directory for nginx: config, logs, pid file and the rec directory where recordings
     * land; stopNginx deletes it with everything in it.
     */
    private static File dir;
    private static Process nginx;
    private static HttpServer hook;
    private static int port;
    /**
     * Static, so it keeps counting across tests; the third test only compares it against a
     * snapshot taken just before it starts publishing.
     */
    private static final AtomicInteger publishes = new AtomicInteger();

    @BeforeClass
    public static void startNginx() throws Exception {
        dir = Files.createTempDirectory("astudio-rtmp-test").toFile();
        new File(dir, "rec").mkdir();
        // Port 0 lets the system choose a free port; nginx learns that port through the on_publish
        // URL written into its config below.
        hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/publish", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The trailing & means the name value must end right after good, so a key such as
            // goodness is neither counted nor accepted.
            if (body.contains("name=good&")) publishes.incrementAndGet();
            // 200 accepts the publish and 403 makes nginx refuse it; -1 sends no response body.
            ex.sendResponseHeaders(body.contains("name=good&") ? 200 : 403, -1);
            ex.close();
        });
        hook.start();
        port = freePort();
        // daemon off and master_process off keep nginx as one foreground process, so the Process
        // started below is nginx itself and destroy() stops it.
        Files.write(new File(dir, "nginx.conf").toPath(), ("load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n" +
                "daemon off; master_process off; pid nginx.pid; error_log error.log info;\n" +
                "events { worker_connections 64; }\n" +
                "rtmp { server { listen 127.0.0.1:" + port + "; application live { live on;\n" +
                "record all; record_path " + dir + "/rec;\n" +
                "on_publish http://127.0.0.1:" + hook.getAddress().getPort() + "/publish; } } }\n").getBytes());
        // -p makes the relative pid and log paths resolve inside dir; all console output goes to
        // nginx.out so it can be shown if startup fails.
        nginx = new ProcessBuilder("nginx", "-p", dir + "/", "-e", dir + "/error.log", "-c", dir + "/nginx.conf")
                .redirectErrorStream(true).redirectOutput(new File(dir, "nginx.out")).start();
        // A plain TCP connect succeeding means nginx is listening; up to 52 attempts 100 ms apart,
        // about 5 s, before giving up.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i > 50) throw new AssertionError("nginx did not start: " + new String(Files.readAllBytes(new File(dir, "nginx.out").toPath())));
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopNginx() throws Exception {
        // Both may still be null if setup failed before assigning them.
        if (nginx != null) nginx.destroy();
        if (hook != null) hook.stop(0);
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            // Reverse path order puts every entry before its parent directory, e.g.
            // dir/rec/good.flv before dir/rec before dir, so each directory is already empty when
            // it is deleted.
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    /**
     * The port is free when checked; the socket is closed on return, so nothing listens on it
     * afterwards.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The stream as RTMPPublisherService builds it, with its handler's messages in a queue. */
    private static RTMPPublisherOutputStream stream(String hostAndPath, String key, LinkedBlockingQueue<Object[]> events) {
        RTMPAddressCfg address = new RTMPAddressCfg();
        address.setHostAndPath(hostAndPath);
        address.setKey(key);
        // Only open and failed messages are queued, each as {message, second argument or null};
        // the second argument is the failure text checked in the refusal test.
        MessagesHandler handler = new MessagesHandler("rtmp-test", (h, tag, m, data) -> {
            if (m == Messages.CONNECTION_OPEN || m == Messages.CONNECTION_FAILED)
                events.add(new Object[]{m, data.length > 1 ? data[1] : null});
        }, true);
        RTMPPublisherOutputStream stream = new RTMPPublisherOutputStream(new RTMPPublisherService(), handler,
                address.getFullURL(), address.isSecurity(), address.getUser(), address.getPassword());
        stream.start();
        return stream;
    }

    private static String ffprobe(String entries, String stream, File file) throws Exception {
        // -count_frames makes nb_read_frames a decoded count, and csv=p=0 prints bare
        // comma-separated values, e.g. h264,320,240,50.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", stream,
                "-show_entries", "stream=" + entries, "-of", "csv=p=0", file.getPath()).start();
        // Output is read to the end before waitFor, so a full pipe cannot stall the process.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        p.waitFor();
        return out;
    }

    /**
     * FLV audio and video tags of a file as "type time: bytes", the time counted from the first
     * video frame (output starts at a key frame, so earlier audio is left out), or "type h: bytes"
     * for a sequence header.
     */
    private static List<String> tags(File file) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        List<Object[]> raw = new ArrayList<>();
        int first = Integer.MIN_VALUE;
        // Skips the 9-byte FLV header and the 4-byte PreviousTagSize0; a tail shorter than an
        // 11-byte tag header ends the loop.
        for (b.position(13); b.remaining() > 11; ) {
            int type = b.get();
            // 24-bit body size read as a 16-bit and an 8-bit part, e.g. 00 01 2C gives 300.
            byte[] data = new byte[(b.getShort() & 0xFFFF) << 8 | b.get() & 0xFF];
            // 24-bit timestamp, then the extended byte as bits 24 to 31.
            int time = ((b.getShort() & 0xFFFF) << 8 | b.get() & 0xFF) | b.get() << 24;
            b.position(b.position() + 3);
            // Reads the body, then the 4-byte previous-tag-size that follows it.
            b.get(data).getInt();
            // data[1] is the AVC packet type; the first video tag that is not a sequence header
            // (0) fixes time zero.
            if (type == 9 && data[1] != 0 && first == Integer.MIN_VALUE) first = time;
            // Only audio (8) and video (9) tags are kept; script data tags are dropped.
            if (type == 8 || type == 9) raw.add(new Object[]{type, time, data});
        }
        List<String> tags = new ArrayList<>();
        for (Object[] t : raw) {
            byte[] data = (byte[]) t[2];
            // Tags before the first video frame get a negative time; for audio, data[1] is the AAC
            // packet type, with the same 0 for header and 1 for frame.
            int time = (int) t[1] - first;
            String tag = t[0] + " " + (data[1] == 0 ? "h" : time) + ": " + Arrays.toString(data);
            if (data[1] == 0 || data[1] == 1 && time >= 0) // not AVC end of sequence
                if (!tags.contains(tag)) tags.add(tag); // nginx records the AAC header twice
        }
        return tags;
    }

    private static byte[] bytes(String tag) {
        // Inverse of Arrays.toString on the text between the brackets, e.g. "8 h: [-81, 0]" gives
        // {-81, 0}.
        String[] values = tag.substring(tag.indexOf('[') + 1, tag.length() - 1).split(", ");
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = Byte.parseByte(values[i]);
        return b;
    }

    private static long time(String tag) {
        // The type is one digit and a space, so the time starts at index 2; "9 40: [...]" gives
        // 1000 + 40000 = 41000. Only frame tags, whose time is a number, are passed here.
        return 1000 + 1000L * Integer.parseInt(tag.substring(2, tag.indexOf(':')));
    }

    @Test
    public void publishesH264AndAacThatNginxRecordsAsFfmpegWouldMuxThem() throws Exception {
        File in = new File(dir, "in.flv");
        // 2 s at 25 fps with a key frame every 25 frames gives 50 frames and two key frames;
        // ffmpeg must exit with 0.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-t", "2", "-pix_fmt", "yuv420p", "-c:v", "libx264",
                "-profile:v", "baseline", "-g", "25", "-c:a", "aac", "-ac", "2", in.getPath()).inheritIO().start().waitFor());

        LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
        RTMPPublisherOutputStream stream = stream("127.0.0.1:" + port + "/live", "good", events);
        // Waits up to 15 s for the handler's first message.
        Object[] event = events.poll(15, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals(Messages.CONNECTION_OPEN, event[0]);

        // what ServiceOutput does on CONNECTION_OPEN, with ffmpeg's tags turned back into what the
        // encoders give: config with Annex-B SPS and PPS, Annex-B frames, raw AAC frames
        class Output extends OutputBase {
            /**
             * Exposes the protected buffer so the test can queue data without any encoder.
             */
            Output() { super(new RTMPPublisherService()); }
            void put(DataByteBuffer d) { buffer.add(d); }
        }
        Output output = new Output();
        for (String tag : tags(in)) {
            byte[] d = bytes(tag);
            // d[0] is the FLV sound byte and d[1] the AAC packet type; the AudioSpecificConfig
            // after these two bytes goes into config slot 2.
            if (tag.startsWith("8") && d[1] == 0) {
                DataByteBufferConfigAudio config = new DataByteBufferConfigAudio("audio/mp4a-latm", 128000, 44100, 2);
                config.set(2, ByteBuffer.wrap(d, 2, d.length - 2));
                output.put(config);
            } else if (tag.startsWith("8")) {
                output.put(new DataByteBufferAudio(time(tag), 0, ByteBuffer.wrap(d, 2, d.length - 2)));
            } else if (d[1] == 0) {
                // The AVCDecoderConfigurationRecord starts at d[5], after the frame/codec byte,
                // packet type and 3-byte composition time; the SPS length is in d[11..12] and the
                // SPS starts at d[13].
                int spsLength = d[11] << 8 | d[12] & 0xFF;
                // Each copy starts four bytes before its parameter set so those bytes can become a
                // start code: for the SPS they are config bytes and its length; for the PPS they
                // are the last SPS byte, the PPS count and the 2-byte PPS length, whose high byte
                // pps[2] is left as it is and must already be 0, i.e. PPS under 256 bytes.
                byte[] sps = Arrays.copyOfRange(d, 9, 13 + spsLength), pps = Arrays.copyOfRange(d, 12 + spsLength, d.length);
                sps[0] = sps[1] = sps[2] = pps[0] = pps[1] = 0; // length fields to start codes
                sps[3] = pps[3] = 1;
                DataByteBufferConfigVideoHCodecH264 config = new DataByteBufferConfigVideoHCodecH264();
                config.set(new DataByteBufferConfigVideo("video/avc", 500000, 320, 240, 1, null));
                config.setParams(ByteBuffer.wrap(sps), ByteBuffer.wrap(pps));
                // SPS then PPS, each with its start code, as the codec config in slot 2.
                byte[] csd = Arrays.copyOf(sps, sps.length + pps.length);
                System.arraycopy(pps, 0, csd, sps.length, pps.length);
                config.set(2, ByteBuffer.wrap(csd));
                output.put(config);
            } else {
                // After the 5-byte video header the body is NAL units with 4-byte big-endian
                // lengths; each length is read before being overwritten with 00 00 00 01, e.g.
                // lengths 10 then 20 visit p = 0, 14, 38.
                ByteBuffer annexB = ByteBuffer.wrap(Arrays.copyOfRange(d, 5, d.length));
                for (int p = 0, length; p < annexB.limit(); p += 4 + length) {
                    length = annexB.getInt(p);
                    annexB.putInt(p, 1);
                }
                // 0x17 is frame type 1 (key) with codec 7 (AVC) in the FLV video byte.
                output.put(new DataByteBufferVideo(time(tag), d[0] == 0x17 ? 1 : 0, annexB));
            }
        }
        stream.setStreamBuffer(output);
        // Up to 200 × 50 ms = 10 s for the publisher to drain the buffer, then 300 ms more for
        // frames already taken to go out before close.
        for (int i = 0; i < 200 && !output.isEmpty(); i++) Thread.sleep(50);
        Thread.sleep(300);
        stream.close();

        File rec = new File(dir, "rec/good.flv");
        String video = "";
        // The recording may not be complete right after close, so ffprobe is retried up to 50
        // times 100 ms apart; a mismatch shows nginx's error.log.
        for (int i = 0; i < 50 && !video.equals("h264,320,240,50"); i++) {
            Thread.sleep(100);
            video = ffprobe("codec_name,width,height,nb_read_frames", "v", rec);
        }
        assertEquals(new String(Files.readAllBytes(new File(dir, "error.log").toPath())), "h264,320,240,50", video);
        assertEquals("aac,44100,2", ffprobe("codec_name,sample_rate,channels", "a", rec));
        // sequence headers from SPS/PPS and from rate/channels (AAC LC, 44100 Hz, 2 channels: 12 10;
        // ffmpeg adds an SBR extension), length-prefixed NAL units, key flags and times: tag for
        // tag what ffmpeg wrote
        List<String> expected = tags(in);
        // -81 is 0xAF in FLV's sound byte: AAC, 44 kHz, 16-bit, stereo; the 0 after it marks the
        // sequence header.
        expected.replaceAll(t -> t.startsWith("8 h") ? "8 h: [-81, 0, 18, 16]" : t);
        assertEquals(expected, tags(rec));
        // After close no further open or failure may have been reported.
        assertTrue(events.isEmpty());
    }

    @Test
    public void refusedConnectionAndWrongKeyEndInConnectionFailed() throws Exception {
        LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
        // A freshly freed port has no listener, so the connection is refused.
        stream("127.0.0.1:" + freePort() + "/live", "good", events);
        Object[] event = events.poll(15, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals(Messages.CONNECTION_FAILED, event[0]);

        // Same nginx, but the hook answers 403 for this key, so the server drops the connection.
        stream("127.0.0.1:" + port + "/live", "wrong", events);
        event = events.poll(15, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals(Messages.CONNECTION_FAILED, event[0]);
        assertEquals("Connection closed by server", event[1]);
    }

    /** The view showing exactly text in the newest open dialog, else on the main screen's menus. */
    private static View find(MainActivity act, String text) {
        // The main menus layout is searched last; every fragment is treated as a dialog, and each
        // showing one is put first, so later fragments in the list are searched earlier.
        List<View> roots = new ArrayList<>();
        roots.add(act.findViewById(R.id.buttonsMenusLayout));
        for (Fragment f : act.getSupportFragmentManager().getFragments())
            if (((DialogFragment) f).getDialog().isShowing()) roots.add(0, RunApp.root(f));
        for (View root : roots) {
            List<View> found = RunApp.views(root, text);
            // The first match in the first root that has one wins; no match anywhere throws with
            // the text.
            if (!found.isEmpty()) return found.get(0);
        }
        throw new AssertionError(text);
    }

    private static void tap(MainActivity act, int id) {
        RunApp.tap(find(act, A.s(id)));
    }

    private static boolean listed() {
        // Reads Connections' private static map by reflection and, holding its lock, looks for a
        // value equal to this nginx's address.
        HashMap<?, ?> connections = ReflectionHelpers.getStaticField(Connections.class, "hash");
        synchronized (connections) {
            return connections.containsValue("127.0.0.1:" + port);
        }
    }

    @Test
    public void connectionsDialogListsThePublishAndAutoDisconnectClosesItThenItReconnects() {
        // Set before RunApp.start, since the menu path below goes through debug.
        Pref.putBool(P.DEBUG_MODE, true);
        MainActivity act = RunApp.start();
        RTMPAddressCfg address = new RTMPAddressCfg();
        address.setHostAndPath("127.0.0.1:" + port + "/live");
        address.setKey("good");
        // The RTMPCfg below refers to the address only by id, so the address must be in the shared
        // address book.
        ServicesParams.getSharedCfg(RTMPAddressBookSharedCfg.class).add(address);
        Service rtmp = Modules.getModule(Core.class).getTasksManager().getShowTask().getServicesManager()
                .create(new RTMPPublisherServiceParams(), null, new RTMPCfg(address.getId()));
        // The counter also holds earlier tests' publishes, so only the increase from here counts.
        int before = publishes.get();
        rtmp.start();
        // Up to 100 rounds of run(100) until the nginx connection shows up.
        for (int i = 0; i < 100 && !listed(); i++) run(100);

        tap(act, R.string.main_menu);
        tap(act, R.string.debug);
        tap(act, R.string.research);
        tap(act, R.string.connections);
        assertTrue(listed());
        // Turns on auto disconnect; the field then showing 10 is changed to 1.
        tap(act, R.string.auto_disconnect);
        ((EditText) find(act, "10")).setText("1");
        // Two accepted publishes are the first connection plus at least one reconnect after a
        // forced disconnect.
        for (int i = 0; i < 100 && publishes.get() < before + 2; i++) run(100);
        tap(act, R.string.auto_disconnect);
        assertTrue(publishes.get() >= before + 2);
        // After the second tap the publish must be listed again.
        for (int i = 0; i < 100 && !listed(); i++) run(100);
        assertTrue(listed());
        rtmp.stop();
        rtmp.close();
        // Clears the static connection list, which later tests would otherwise see.
        Connections.clear();
    }
}
