package miv.astudio.services.rtmp;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.core.output.OutputBase;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigVideo;
import miv.astudio.core.streams.data.DataByteBufferConfigVideoHCodecH264;
import miv.astudio.core.streams.data.DataByteBufferVideo;
import miv.astudio.services.rtmp.cfg.RTMPAddressCfg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Publishes to a local nginx-rtmp (Debian nginx + libnginx-mod-rtmp) that records to FLV; its
 * on_publish hook accepts only the key "good".
 */
@RunWith(RobolectricTestRunner.class)
public class RTMPPublishTest {
    private static File dir;
    private static Process nginx;
    private static HttpServer hook;
    private static int port;

    @BeforeClass
    public static void startNginx() throws Exception {
        dir = Files.createTempDirectory("rtmp").toFile();
        new File(dir, "rec").mkdir();
        hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/publish", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            ex.sendResponseHeaders(body.contains("name=good&") ? 200 : 403, -1);
            ex.close();
        });
        hook.start();
        port = freePort();
        Files.write(new File(dir, "nginx.conf").toPath(), ("load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n" +
                "daemon off; master_process off; pid nginx.pid; error_log error.log info;\n" +
                "events { worker_connections 64; }\n" +
                "rtmp { server { listen 127.0.0.1:" + port + "; application live { live on;\n" +
                "record all; record_path " + dir + "/rec;\n" +
                "on_publish http://127.0.0.1:" + hook.getAddress().getPort() + "/publish; } } }\n").getBytes());
        nginx = new ProcessBuilder("nginx", "-p", dir + "/", "-e", dir + "/error.log", "-c", dir + "/nginx.conf")
                .redirectErrorStream(true).redirectOutput(new File(dir, "nginx.out")).start();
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
        if (nginx != null) nginx.destroy();
        if (hook != null) hook.stop(0);
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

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
        MessagesHandler handler = new MessagesHandler("rtmp-test", (h, tag, m, data) -> {
            if (m == Messages.CONNECTION_OPEN || m == Messages.CONNECTION_FAILED)
                events.add(new Object[]{m, data.length > 1 ? data[1] : null});
        }, true);
        RTMPPublisherOutputStream stream = new RTMPPublisherOutputStream(new RTMPPublisherService(), handler,
                address.getFullURL(), address.isSecurity(), address.getUser(), address.getPassword());
        stream.start();
        return stream;
    }

    private static byte[] ffmpeg(String name, String... args) throws Exception {
        File out = new File(dir, name);
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getPath());
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return Files.readAllBytes(out.toPath());
    }

    private static String ffprobe(String entries, String stream, File file) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", stream,
                "-show_entries", "stream=" + entries, "-of", "csv=p=0", file.getPath()).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        p.waitFor();
        return out;
    }

    private static byte[] startCode(byte[]... nals) {
        ByteBuffer b = ByteBuffer.allocate(Arrays.stream(nals).mapToInt(n -> n.length + 4).sum());
        for (byte[] n : nals) b.putInt(1).put(n);
        return b.array();
    }

    @Test
    public void publishesH264AndAacThatNginxRecords() throws Exception {
        byte[] h264 = ffmpeg("in.h264", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-t", "2", "-pix_fmt", "yuv420p",
                "-c:v", "libx264", "-profile:v", "baseline", "-g", "25", "-f", "h264");
        byte[] adts = ffmpeg("in.aac", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-t", "2", "-ac", "2",
                "-c:a", "aac", "-f", "adts");

        // Annex-B NAL units: SPS and PPS go to the config, other non-slice units ride with the next slice
        List<DataByteBuffer> video = new ArrayList<>();
        byte[] sps = null, pps = null;
        ByteBuffer pending = ByteBuffer.allocate(h264.length);
        int keyFrames = 0;
        for (int i = 0, start = -1; i <= h264.length; i++) {
            boolean sc = i + 3 <= h264.length && h264[i] == 0 && h264[i + 1] == 0 && h264[i + 2] == 1;
            if (!sc && i < h264.length) continue;
            if (start >= 0) {
                int end = i;
                while (sc && end > start && h264[end - 1] == 0) end--;
                byte[] nal = Arrays.copyOfRange(h264, start, end);
                int type = nal[0] & 0x1F;
                if (type == 7) sps = nal;
                else if (type == 8) pps = nal;
                else {
                    pending.put(startCode(nal));
                    if (type == 1 || type == 5) {
                        keyFrames += type == 5 ? 1 : 0;
                        video.add(new DataByteBufferVideo(1000 + video.size() * 40000L, type == 5 ? 1 : 0,
                                ByteBuffer.wrap(Arrays.copyOf(pending.array(), pending.position()))));
                        pending.clear();
                    }
                }
            }
            start = i + 3;
        }
        List<DataByteBuffer> audio = new ArrayList<>();
        for (int i = 0; i < adts.length; ) {
            int length = ((adts[i + 3] & 3) << 11) | ((adts[i + 4] & 0xFF) << 3) | ((adts[i + 5] & 0xE0) >> 5);
            int header = (adts[i + 1] & 1) == 1 ? 7 : 9;
            audio.add(new DataByteBufferAudio(1000 + audio.size() * 1024 * 1000000L / 44100, 0,
                    ByteBuffer.wrap(Arrays.copyOfRange(adts, i + header, i + length))));
            i += length;
        }
        assertNotNull(sps);
        assertEquals(50, video.size());

        LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
        RTMPPublisherOutputStream stream = stream("127.0.0.1:" + port + "/live", "good", events);
        Object[] event = events.poll(15, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals(Messages.CONNECTION_OPEN, event[0]);

        // what ServiceOutput does on CONNECTION_OPEN, with the encoders' config and frames queued
        class Output extends OutputBase {
            Output() { super(new RTMPPublisherService()); }
            void put(DataByteBuffer d) { buffer.add(d); }
        }
        Output output = new Output();
        DataByteBufferConfigVideoHCodecH264 videoConfig = new DataByteBufferConfigVideoHCodecH264();
        videoConfig.set(new DataByteBufferConfigVideo("video/avc", 500000, 320, 240, 1, null));
        videoConfig.setParams(ByteBuffer.wrap(startCode(sps)), ByteBuffer.wrap(startCode(pps)));
        videoConfig.set(2, ByteBuffer.wrap(startCode(sps, pps)));
        DataByteBufferConfigAudio audioConfig = new DataByteBufferConfigAudio("audio/mp4a-latm", 128000, 44100, 2);
        audioConfig.set(2, ByteBuffer.wrap(new byte[]{0x12, 0x10}));
        output.put(videoConfig);
        output.put(audioConfig);
        for (int v = 0, a = 0; v < video.size() || a < audio.size(); )
            output.put(a >= audio.size() || v < video.size() && video.get(v).getTimeStampMus() <= audio.get(a).getTimeStampMus()
                    ? video.get(v++) : audio.get(a++));
        stream.setStreamBuffer(output);
        for (int i = 0; i < 200 && !output.isEmpty(); i++) Thread.sleep(50);
        Thread.sleep(300);
        stream.close();

        File rec = new File(dir, "rec/good.flv");
        String videoInfo = "";
        for (int i = 0; i < 50 && !videoInfo.equals("h264,320,240,50"); i++) {
            Thread.sleep(100);
            videoInfo = ffprobe("codec_name,width,height,nb_read_frames", "v", rec);
        }
        assertEquals("h264,320,240,50", videoInfo);
        assertEquals("aac,44100,2," + audio.size(), ffprobe("codec_name,sample_rate,channels,nb_read_frames", "a", rec));
        assertTrue(events.isEmpty());

        // FLV rules in the recorded tags: sequence headers, 4-byte NAL lengths, key-frame flag
        ByteBuffer flv = ByteBuffer.wrap(Files.readAllBytes(rec.toPath()));
        flv.position(13);
        byte[] avcHeader = null, aacHeader = null;
        int keyTags = 0, frames = 0;
        while (flv.remaining() > 11) {
            int type = flv.get() & 0xFF;
            int size = (flv.getShort() & 0xFFFF) << 8 | (flv.get() & 0xFF);
            flv.position(flv.position() + 7);
            byte[] tag = new byte[size];
            flv.get(tag).getInt();
            if (type == 8 && tag[1] == 0) aacHeader = tag;
            if (type != 9) continue;
            if (tag[1] == 0) {
                avcHeader = tag;
                continue;
            }
            frames++;
            boolean idr = false;
            ByteBuffer nals = ByteBuffer.wrap(tag, 5, tag.length - 5);
            while (nals.hasRemaining()) {
                int length = nals.getInt();
                int nalType = nals.get(nals.position()) & 0x1F;
                assertTrue(nalType != 7 && nalType != 8 && nalType != 9);
                idr |= nalType == 5;
                nals.position(nals.position() + length);
            }
            assertEquals(idr ? 0x17 : 0x27, tag[0] & 0xFF);
            keyTags += idr ? 1 : 0;
        }
        assertEquals(50, frames);
        assertEquals(keyFrames, keyTags);
        assertArrayEquals(new byte[]{(byte) 0xAF, 0, 0x12, 0x10}, aacHeader);
        ByteBuffer record = ByteBuffer.allocate(16 + sps.length + pps.length).put(new byte[]{0x17, 0, 0, 0, 0, 1, sps[1], sps[2], sps[3],
                (byte) 0xFF, (byte) 0xE1}).putShort((short) sps.length).put(sps).put((byte) 1).putShort((short) pps.length).put(pps);
        assertArrayEquals(record.array(), avcHeader);
    }

    @Test
    public void refusedConnectionAndWrongKeyEndInConnectionFailed() throws Exception {
        LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
        stream("127.0.0.1:" + freePort() + "/live", "good", events);
        Object[] event = events.poll(15, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals(Messages.CONNECTION_FAILED, event[0]);

        stream("127.0.0.1:" + port + "/live", "wrong", events);
        event = events.poll(15, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals(Messages.CONNECTION_FAILED, event[0]);
        assertEquals("Connection closed by server", event[1]);
    }
}
