/*
 * Tests the RTSP service as a server, which ffprobe and a raw socket connect to, and as a client
 * pushing to an ffmpeg listener, plus SDP building and RTP fragmentation without any network.
 * TestMedia.make prepares the media once per class, and every connection that opens gets a Feeder,
 * so encoded data flows from TestMedia through the output stream. TestService turns the service's
 * messages into volatile fields that its start loop polls, retrying serviceStart until the service
 * listens or connects.
 */
package miv.astudio.services.rtsp;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.core.output.OutputBase;
import miv.astudio.core.service.ServiceCfg;
import miv.astudio.core.service.ServiceOutputStream;
import miv.astudio.core.service.ServicesParams;
import miv.astudio.services.rtsp.cfg.RTSPAddressBookSharedCfg;
import miv.astudio.services.rtsp.cfg.RTSPAddressCfg;
import miv.astudio.services.rtsp.cfg.RTSPCfg;
import miv.astudio.services.rtsp.impl.rtp.BasePacket;
import miv.astudio.services.rtsp.impl.rtp.H264Packet;
import miv.astudio.services.rtsp.impl.rtp.H265Packet;
import miv.astudio.services.rtsp.impl.rtsp.RtspClient;
import miv.astudio.services.TestMedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static miv.astudio.services.TestMedia.*;

/**
 * The RTSP service's output streams against ffprobe/ffmpeg on 127.0.0.1, fed with H.264 and AAC
 * that ffmpeg makes at test time.
 */
@RunWith(RobolectricTestRunner.class)
public class RTSPTest {
    @BeforeClass
    public static void makeMedia() throws Exception {
        TestMedia.make();
    }

    private static int freePort() throws Exception {
        // The TCP port is free when checked; nothing listens on it after the socket closes.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Stands in for the encoders behind the output buffer: the configs, then the frames in real
     * time, over and over.
     */
    private static class Feeder extends OutputBase {
        private final TestMedia media = new TestMedia();

        Feeder() {
            super(null);
        }

        @Override
        public boolean requestData() throws InterruptedException {
            // Each pull passes TestMedia's data to the output's send and returns TestMedia's
            // result as requestData's.
            return media.feed(streamEncodedBufferOutput::send);
        }
    }

    /**
     * The RTSP service as the service manager drives it: serviceStart, then its output stream,
     * which gets the output buffer once the connection opens.
     */
    private static class TestService extends RTSPService {
        private final MessagesHandler handler;
        /**
         * Volatile because the handler callback writes these fields while the start loop polls
         * them.
         */
        volatile boolean listening;
        volatile String failed;
        volatile ServiceOutputStream open;

        TestService(RTSPAddressCfg address) {
            RTSPAddressBookSharedCfg book = new RTSPAddressBookSharedCfg();
            book.add(address);
            init(null, new ServiceCfg("RTSP", new RTSPCfg(address.getId()), null), book, ServicesParams.findServiceCfgCustomClass(RTSPCfg.class));
            handler = new MessagesHandler("RTSPTest", (h, tag, m, args) -> {
                if (m == Messages.SERVICE_WAITING) listening = true;
                // The failure text is the last message argument.
                if (m == Messages.ERROR || m == Messages.CONNECTION_FAILED) failed = "" + args[args.length - 1];
                if (m == Messages.CONNECTION_OPEN) {
                    ((ServiceOutputStream) args[0]).setStreamBuffer(new Feeder());
                    open = (ServiceOutputStream) args[0];
                }
            }, true);
        }

        @Override
        public MessagesHandler getHandler() {
            return handler;
        }

        /**
         * Starts the service until it listens or connects, as its reconnects would.
         */
        void start(boolean server) throws Exception {
            // Reset so that a state left by an earlier call cannot end this one at once.
            listening = false;
            open = null;
            // Up to 40 attempts; after a failed one, 250 ms pass before the next. If every attempt
            // fails the method returns without throwing and the test's own checks fail.
            for (int i = 0; i < 40 && (server ? !listening : open == null); i++) {
                // Cleared on every attempt, or the previous failure would end the new wait at
                // once.
                failed = null;
                serviceStart();
                createServiceOutputStream().start();
                while ((server ? !listening : open == null) && failed == null) Thread.sleep(20);
                if (failed != null) Thread.sleep(250);
            }
        }
    }

    @Test
    public void serverServesFfprobeOverTcpAndUdpWithDigestAuth() throws Exception {
        RTSPAddressCfg address = new RTSPAddressCfg();
        address.setPort(freePort());
        address.setUser("user");
        address.setPassword("secret");
        TestService service = new TestService(address);
        // Transport and credentials per case; the third case sends none and must be refused.
        for (String[] c : new String[][]{{"tcp", "user:secret@"}, {"udp", "user:secret@"}, {"tcp", ""}}) {
            service.start(true);
            // -read_intervals %+1 reads about one second and -count_packets fills nb_read_packets.
            String out = run("ffprobe", "-v", "error", "-rtsp_transport", c[0], "-read_intervals", "%+1", "-count_packets",
                    "-show_entries", "stream=codec_name,nb_read_packets", "-of", "csv=p=0", "rtsp://" + c[1] + "127.0.0.1:" + address.getPort() + "/live");
            if (c[1].isEmpty())
                assertTrue(out, out.startsWith("1 ") && out.contains("401"));
            else
                assertTrue(c[0] + " " + out, out.matches("0 h264,[1-9]\\d*\naac,[1-9]\\d*\n"));
        }
        // Two requests that arrive in one write are both answered.
        service.start(true);
        try (Socket s = new Socket("127.0.0.1", address.getPort())) {
            s.setSoTimeout(5000);
            String options = "OPTIONS rtsp://127.0.0.1/live RTSP/1.0\r\nCSeq: 1\r\n\r\n";
            // Both requests go out in a single write; only the CSeq differs.
            s.getOutputStream().write((options + options.replace("CSeq: 1", "CSeq: 2")).getBytes());
            String replies = "";
            byte[] b = new byte[4096];
            // Each reply starts with "RTSP/1.0 ", so two replies split into three pieces; the
            // request lines end in RTSP/1.0 followed by CR LF and do not match. Reading stops at
            // two replies or end of stream, and each read waits at most 5 s.
            for (int n; replies.split("RTSP/1.0 ").length < 3 && (n = s.getInputStream().read(b)) > 0; )
                replies += new String(b, 0, n);
            assertEquals(replies, 3, replies.split("RTSP/1.0 ").length);
        }
        service.close();
    }

    @Test
    public void clientPushesToFfmpegListener() throws Exception {
        String url = "rtsp://127.0.0.1:" + freePort() + "/live";
        // ffmpeg acts as the RTSP server, listening on url; it reads 2 s into the null muxer and
        // then exits.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-hide_banner", "-rtsp_flags", "listen", "-timeout", "30", "-i", url, "-t", "2", "-f", "null", "-")
                .redirectErrorStream(true).start();
        RTSPAddressCfg address = new RTSPAddressCfg();
        // As a client, the service connects to url and pushes its stream.
        address.setType(RTSPAddressCfg.TYPE_CLIENT);
        address.setUrl(url);
        TestService service = new TestService(address);
        service.start(false);
        // ffmpeg must finish within 40 s.
        assertTrue(ffmpeg.waitFor(40, TimeUnit.SECONDS));
        String out = new String(ffmpeg.getInputStream().readAllBytes());
        // Closed only after ffmpeg has exited; its log is read from stdout, since stderr is merged
        // into it.
        service.open.close();
        assertEquals(out, 0, ffmpeg.exitValue());
        assertTrue(out, out.contains("Video: h264") && out.contains("Audio: aac (LC), 44100 Hz, stereo"));
    }

    @Test
    public void sdpOfH264AndH265AndAacConfig() {
        RtspClient client = new RtspClient(null);
        client.getCommandsManager().setUrl("10.0.0.2", 0, null);
        // Without SPS, PPS or audio parameters there is no body.
        assertNull(client.getCommandsManager().createBody("10.0.0.1"));
        // H.264 SPS and PPS with 4-byte start codes and no VPS; profile-level-id is the three SPS
        // bytes after the NAL header, 42 c0 1e.
        client.setSPSandPPS(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e, 0x11}), ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80}), null);
        client.setSampleRate(48000);
        client.setIsStereo(false);
        client.countinueConnecting();
        String sdp = client.getCommandsManager().createBody("10.0.0.1");
        assertTrue(sdp, sdp.contains("c=IN IP4 10.0.0.2\r\n") && sdp.contains("m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                + "a=fmtp:96 packetization-mode=1;profile-level-id=42c01e;sprop-parameter-sets=Z0LAHhE=,aM44gA==\r\na=control:trackID=0\r\n"));
        // config=1188 is 00010 0011 0001 000: AAC LC, frequency index 3 (48000), one channel.
        assertTrue(sdp, sdp.contains("m=audio 0 RTP/AVP 97\r\na=rtpmap:97 MPEG4-GENERIC/48000/1\r\n") && sdp.contains(";config=1188\r\na=control:trackID=1\r\n"));

        client = new RtspClient(null);
        client.getCommandsManager().setUrl("10.0.0.2", 0, null);
        // 3-byte start codes; the header bytes 0x42, 0x44 and 0x40 are H.265 NAL types 33 (SPS),
        // 34 (PPS) and 32 (VPS), and a non-null third buffer gives an H265 rtpmap.
        client.setSPSandPPS(ByteBuffer.wrap(new byte[]{0, 0, 1, 0x42, 1}), ByteBuffer.wrap(new byte[]{0, 0, 1, 0x44, 1}), ByteBuffer.wrap(new byte[]{0, 0, 1, 0x40, 1}));
        client.setSampleRate(44100);
        client.countinueConnecting();
        sdp = client.getCommandsManager().createBody("10.0.0.1");
        // No setIsStereo call here, so stereo is expected; config=1210 is AAC LC, index 4 (44100),
        // two channels.
        assertTrue(sdp, sdp.contains("a=rtpmap:96 H265/90000\r\na=fmtp:96 sprop-vps=QAE=;sprop-sps=QgE=;sprop-pps=RAE=\r\n")
                && sdp.contains("MPEG4-GENERIC/44100/2\r\n") && sdp.contains(";config=1210\r\n"));
    }

    @Test
    public void nalUnitLargerThanAPacketIsFragmented() throws Exception {
        byte[] nal = new byte[3000];
        // A fixed seed makes the payload the same on every run; 3000 bytes must split into exactly
        // three packets.
        new java.util.Random(1).nextBytes(nal);
        for (int header = 1; header <= 2; header++) { // H.264 FU-A, H.265 FU
            nal[0] = (byte) (header == 1 ? 0x65 : 0x26); // IDR slice: type 5 / type 19
            // The second H.265 header byte; for H.264 it is plain payload.
            nal[1] = 1;
            List<byte[]> packets = new ArrayList<>();
            BasePacket.Sink sink = (track, p, ts) -> packets.add(p);
            // Access unit with a 4-byte start code, flipped so it can be read from the start.
            ByteBuffer au = ByteBuffer.allocate(nal.length + 4).put(new byte[]{0, 0, 0, 1}).put(nal);
            au.flip();
            (header == 1 ? new H264Packet(0, 7) : new H265Packet(0, 7)).createAndSend(au, 1_000_000, true, sink);
            assertEquals(3, packets.size());
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            // Fragments do not carry the original NAL header bytes, 1 for H.264 and 2 for H.265,
            // so they are written first and the payloads appended after them.
            joined.write(nal, 0, header);
            for (int i = 0; i < 3; i++) {
                byte[] p = packets.get(i);
                assertTrue(p.length <= BasePacket.MAX_PACKET_SIZE);
                assertEquals(i == 2, (p[1] & 0x80) != 0); // marker on the last packet only
                assertEquals(90000, ByteBuffer.wrap(p, 4, 4).getInt()); // 1 s at 90 kHz
                // FU indicator right after the 12-byte RTP header: H.264 type in the low 5 bits,
                // H.265 type in bits 1 to 6.
                assertEquals(header == 1 ? 28 : 49, header == 1 ? p[12] & 0x1f : (p[12] >> 1) & 0x3f);
                // The FU header follows at byte 13 or 14: start bit 0x80 on the first packet, end
                // bit 0x40 on the last, then the original NAL type.
                assertEquals((i == 0 ? 0x80 : 0) | (i == 2 ? 0x40 : 0) | (header == 1 ? 5 : 19), p[12 + header] & 0xff);
                // Payload follows the RTP header and the 2 (H.264) or 3 (H.265) FU bytes.
                joined.write(p, 13 + header, p.length - 13 - header);
            }
            assertArrayEquals(nal, joined.toByteArray());
        }
    }
}
