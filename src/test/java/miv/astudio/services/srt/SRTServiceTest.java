/*
 * Tests the SRT service in caller and listener mode against srt-live-transmit peers that write
 * what they receive to a .ts file, which ffprobe then checks, and tests the MPEG-TS muxer's
 * packets without any network. TestService runs serviceStart and the output stream itself and
 * keeps the handler's waiting, failed and open messages in volatile fields. On open it attaches a
 * Feeder, so TestMedia's frames flow into the connection. Peers are collected per test and
 * destroyed after each test.
 */
package miv.astudio.services.srt;


import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.core.output.tunnel.OutputTunnel;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServiceCfg;
import miv.astudio.core.service.ServiceOutputStream;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferAudio;
import miv.astudio.core.streams.data.DataByteBufferVideo;
import miv.astudio.services.srt.cfg.SRTAddressBookSharedCfg;
import miv.astudio.services.srt.cfg.SRTAddressCfg;
import miv.astudio.services.srt.cfg.SRTCfg;
import miv.astudio.services.srt.tsmuxer.FFTSMuxer;
import miv.astudio.services.srt.tsmuxer.FFTSMuxerCRC;
import miv.astudio.services.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static miv.astudio.services.TestMedia.*;

/**
 * The SRT service's streams against srt-live-transmit on 127.0.0.1 (Debian's libsrt on both
 * ends), fed with H.264 and AAC that ffmpeg makes at test time; ffprobe reads what arrived.
 */
@RunWith(RobolectricTestRunner.class)
public class SRTServiceTest {
    private static File dir;

    @BeforeClass
    public static void makeMedia() throws Exception {
        // Holds the files the peers receive.
        dir = Files.createTempDirectory("srt").toFile();
        TestMedia.make();
    }

    private static int freePort() throws Exception {
        // A UDP port, since SRT runs over UDP; it is free when checked and released on return.
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * The tunnel output the service gets, pulling the configs, then the frames in real time.
     */
    private static class Feeder extends OutputTunnel {
        private final TestMedia media = new TestMedia();

        Feeder(Service service) {
            super(service);
        }

        @Override
        public boolean requestData() throws InterruptedException {
            // Each pull passes TestMedia's data to the output's send and returns TestMedia's
            // result.
            return media.feed(streamEncodedBufferOutput::send);
        }
    }

    /**
     * The SRT service as the service manager drives it: serviceStart, then the output stream,
     * which gets its output once the connection opens.
     */
    private static class TestService extends SRTService {
        private final MessagesHandler handler;
        final SRTAddressCfg address;
        /**
         * Volatile because the handler callback writes these fields while await and the tests poll
         * them.
         */
        volatile String waiting, failed;
        volatile Feeder open;

        TestService(int mode, int port, String passphrase) {
            address = new SRTAddressCfg();
            address.setMode(mode);
            address.setAddress("127.0.0.1");
            address.setPort(port);
            address.setPassphrase(passphrase);
            SRTAddressBookSharedCfg book = new SRTAddressBookSharedCfg();
            book.add(address);
            SRTServiceParams params = new SRTServiceParams();
            init(null, new ServiceCfg("SRT", new SRTCfg(address.getId()), params.getOutputCfg()), book, params);
            handler = new MessagesHandler("SRTServiceTest", (h, tag, m, args) -> {
                if (m == Messages.SERVICE_WAITING) waiting = "" + args[0];
                // The failure text is the second message argument; the passphrase test searches
                // it.
                if (m == Messages.CONNECTION_FAILED) failed = "" + args[1];
                if (m == Messages.CONNECTION_OPEN) {
                    // The Feeder is stored in open only after it is attached, so a non-null open
                    // means data can flow.
                    Feeder feeder = new Feeder(this);
                    ((ServiceOutputStream) args[0]).setStreamBuffer(feeder);
                    open = feeder;
                }
            }, true);
        }

        @Override
        public MessagesHandler getHandler() {
            return handler;
        }

        ServiceOutputStream open() throws Exception {
            // Cleared before each start so that await and the waiting loop see only this start's
            // messages.
            waiting = failed = null;
            open = null;
            serviceStart();
            ServiceOutputStream stream = createServiceOutputStream();
            stream.start();
            return stream;
        }

        /** Waits until the connection opens or fails. */
        void await() throws Exception {
            // Up to 200 × 50 ms = 10 s; returns early on open or failure.
            for (int i = 0; i < 200 && open == null && failed == null; i++) Thread.sleep(50);
        }

        /** Streams for a while, reads the information dialog, then stops. */
        String streamAndStop(ServiceOutputStream stream) throws Exception {
            // 2.5 s of streaming so the packet counters are nonzero; the info is read before
            // anything is closed.
            Thread.sleep(2500);
            String info = additionDialogInfo().toString();
            stream.close();
            serviceStop();
            open.close();
            return info;
        }
    }

    /**
     * JUnit makes a new instance per test, so the list holds only this test's peers.
     */
    private final List<Process> peers = new ArrayList<>();

    @After
    public void stopPeers() {
        peers.forEach(Process::destroy);
    }

    private Process peer(File out, String url) throws Exception {
        peers.add(new ProcessBuilder("srt-live-transmit", "-a:no", url, "file://con").redirectOutput(out).start());
        return peers.get(peers.size() - 1);
    }

    private static void assertTs(Process peer, File out) throws Exception {
        // The peer must exit within 20 s after the sender stops; ffprobe must then exit with 0 and
        // list h264 before aac.
        assertTrue(peer.waitFor(20, TimeUnit.SECONDS));
        assertTrue(run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0", out.getPath()).startsWith("0 h264\naac\n"));
    }

    @Test
    public void callerRefusedOnWrongPassphraseThenSendsToListenerPeer() throws Exception {
        int port = freePort();
        File out = new File(dir, "caller.ts");
        Process peer = peer(out, "srt://:" + port + "?mode=listener&passphrase=right-passphrase");
        // Gives the listener time to bind before the caller dials.
        Thread.sleep(500);
        TestService service = new TestService(SRTAddressCfg.MODE_CLIENT, port, "wrong-passphrase");
        service.open();
        service.await();
        // A wrong passphrase must fail without opening, and the failure text must mention the
        // passphrase.
        assertTrue(service.failed, service.open == null && service.failed.contains("passphrase"));

        // Same service and address object, changed before the next open.
        service.address.setPassphrase("right-passphrase");
        ServiceOutputStream stream = service.open();
        service.await();
        assertTrue(service.failed, service.open != null);
        String info = service.streamAndStop(stream);
        // At least one packet sent, and the peer reports SRT version 1.5.x.
        assertTrue(info, info.matches("(?s).*Packets sent: [1-9].*Peer SRT version: 1\\.5\\.\\d.*"));
        assertTs(peer, out);
    }

    @Test
    public void listenerAcceptsCallerPeer() throws Exception {
        int port = freePort();
        TestService service = new TestService(SRTAddressCfg.MODE_LISTENER, port, "");
        ServiceOutputStream stream = service.open();
        // Up to 5 s for SERVICE_WAITING, whose text must end with the listening port.
        for (int i = 0; i < 100 && service.waiting == null; i++) Thread.sleep(50);
        assertTrue(service.waiting, service.waiting.endsWith(" " + port));
        File out = new File(dir, "listener.ts");
        Process peer = peer(out, "srt://127.0.0.1:" + port);
        service.await();
        String info = service.streamAndStop(stream);
        assertTrue(info, info.matches("(?s).*Connection: 127\\.0\\.0\\.1:\\d+.*Packets sent: [1-9].*"));
        assertTs(peer, out);
    }

    @Test
    public void muxerSectionsPidsAndContinuityCounters() {
        FFTSMuxer muxer = new FFTSMuxer();
        muxer.process(videoCfg.dup());
        muxer.process(audioCfg.dup());
        // The configs' own buffers are then sent as time-0 frames with the config flags; duplicate
        // gives each its own position and limit over the shared buffer.
        muxer.process(new DataByteBufferVideo(0, videoCfg.getFlags(), videoCfg.getBuffer().duplicate()));
        muxer.process(new DataByteBufferAudio(0, audioCfg.getFlags(), audioCfg.getBuffer().duplicate()));
        List<byte[]> packets = new ArrayList<>();
        for (DataByteBuffer f : frames.subList(0, 100)) {
            LinkedList<byte[]> p = muxer.process(f.dup());
            // process may return null when no packet is ready.
            if (p != null) packets.addAll(p);
        }
        // One counter per 13-bit PID, -1 until the PID is first seen.
        int[] cc = new int[0x2000];
        Arrays.fill(cc, -1);
        int sections = 0;
        for (byte[] p : packets) {
            assertEquals(188, p.length);
            assertEquals(0x47, p[0]);
            // The PID is the low 5 bits of byte 1 followed by byte 2.
            int pid = (p[1] & 0x1f) << 8 | (p[2] & 0xff);
            // 0 is the PAT, 0x11 the SDT and 0x1000 the PMT; 256 and 257 carry the elementary
            // streams.
            assertTrue("pid " + pid, pid == 0 || pid == 0x11 || pid == 0x1000 || pid == 256 || pid == 257);
            // Each PID's continuity counter steps by one modulo 16, e.g. 15 is followed by 0.
            if (cc[pid] >= 0) assertEquals("cc of pid " + pid, (cc[pid] + 1) & 0xf, p[3] & 0xf);
            cc[pid] = p[3] & 0xf;
            if (pid == 0 || pid == 0x11 || pid == 0x1000) {
                // pointer field, then the section; its CRC is CRC-32/MPEG-2, not zip's CRC-32
                int len = 3 + ((p[6] & 0xf) << 8 | (p[7] & 0xff));
                byte[] section = Arrays.copyOfRange(p, 5, 5 + len - 4);
                int crc = ByteBuffer.wrap(p, 5 + len - 4, 4).getInt();
                assertEquals(crc, FFTSMuxerCRC.calculateCRC32(section));
                CRC32 zip = new CRC32();
                zip.update(section);
                assertNotEquals(crc, (int) zip.getValue());
                if (pid == 0) // program 1 on PMT PID 0x1000 (under reserved bits 0xe000)
                    assertEquals("0001f000", toHex(p, 13, 4));
                if (pid == 0x1000) // H.264 on 256, AAC on 257
                    assertEquals("1be100f0000fe101f006", toHex(p, 17, 10));
                sections++;
            }
        }
        assertTrue(sections == 6 && cc[256] >= 0 && cc[257] >= 0); // on both key frames
    }

    private static String toHex(byte[] b, int off, int len) {
        // Two lowercase hex digits per byte, e.g. {0x1b, 0xe1} gives "1be1".
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) sb.append(String.format("%02x", b[i]));
        return sb.toString();
    }
}
