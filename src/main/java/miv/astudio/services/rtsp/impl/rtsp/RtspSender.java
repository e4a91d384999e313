package miv.astudio.services.rtsp.impl.rtsp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Random;

import miv.astudio.common.L;
import miv.astudio.services.rtsp.impl.rtp.AacPacket;
import miv.astudio.services.rtsp.impl.rtp.BasePacket;
import miv.astudio.services.rtsp.impl.rtp.H264Packet;
import miv.astudio.services.rtsp.impl.rtp.H265Packet;
import miv.astudio.services.rtsp.impl.rtp.H26xPacket;

/**
 * Sends the RTP packets of track 0 (video) and track 1 (audio) and an RTCP sender report
 * (RFC 3550) of each track every few seconds: over TCP as interleaved frames
 * ('$', channel, 16-bit length) on the RTSP connection, or over UDP from a local RTP/RTCP port
 * pair per track to the peer's ports.
 */
public class RtspSender implements BasePacket.Sink {
    private static final String TAG = "RtspSender";
    private static final long REPORT_INTERVAL_MS = 3000;

    private final int[] ssrc = new int[2];
    private Protocol protocol = Protocol.TCP;
    // per track: RTP and RTCP channel (TCP) or destination port (UDP); -1 while not set up
    private final int[][] ports = {{-1, -1}, {-1, -1}};
    private OutputStream os;
    private InetAddress host;
    private final DatagramSocket[][] udpSockets = new DatagramSocket[2][];

    private H26xPacket videoPacket;
    private AacPacket audioPacket;

    private final long[] packetCount = new long[2];
    private final long[] octetCount = new long[2];
    private final long[] lastReportMs = new long[2];
    private long wallClockBaseUs = Long.MIN_VALUE;

    public RtspSender() {
        Random random = new Random();
        ssrc[0] = random.nextInt();
        ssrc[1] = random.nextInt();
    }

    public int getSSRC(int trackId) {
        return ssrc[trackId];
    }

    /**
     * RTP and RTCP interleaved channels (TCP) or the peer's RTP and RTCP ports (UDP) of the video.
     */
    public void setVideoPorts(int rtpPort, int rtcpPort) {
        ports[0][0] = rtpPort;
        ports[0][1] = rtcpPort;
    }

    public void setAudioPorts(int rtpPort, int rtcpPort) {
        ports[1][0] = rtpPort;
        ports[1][1] = rtcpPort;
    }

    /**
     * The RTSP connection's stream (for TCP) and the peer's address (for UDP).
     */
    public void setDataStream(OutputStream os, String host) {
        this.os = os;
        try {
            this.host = host != null ? InetAddress.getByName(host) : null;
        } catch (IOException e) {
            L.e(TAG, "setDataStream " + host, e);
        }
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public void setVideoInfo(boolean h265) {
        videoPacket = h265 ? new H265Packet(0, ssrc[0]) : new H264Packet(0, ssrc[0]);
    }

    public void setAudioInfo(int sampleRate) {
        audioPacket = new AacPacket(1, sampleRate, ssrc[1]);
    }

    /**
     * Opens an even RTP port and the RTCP port above it for each track, once.
     */
    public synchronized void openUdpSockets() throws IOException {
        for (int t = 0; t < 2; t++) {
            if (udpSockets[t] == null) {
                udpSockets[t] = openPortPair();
            }
        }
    }

    private static DatagramSocket[] openPortPair() throws IOException {
        for (int i = 0; i < 100; i++) {
            DatagramSocket rtp = new DatagramSocket(0);
            int port = rtp.getLocalPort();
            if (port % 2 == 0 && port < 65535) {
                try {
                    return new DatagramSocket[]{rtp, new DatagramSocket(port + 1)};
                } catch (IOException e) {
                    // taken: try another pair
                }
            }
            rtp.close();
        }
        throw new IOException("No free UDP port pair");
    }

    /**
     * Local RTP and RTCP ports of a track, or null before openUdpSockets.
     */
    public int[] getLocalPorts(int trackId) {
        DatagramSocket[] s = udpSockets[trackId];
        return s == null ? null : new int[]{s[0].getLocalPort(), s[1].getLocalPort()};
    }

    public void sendVideoFrame(ByteBuffer buffer, long timeStampMus, boolean frameEnd) throws IOException {
        if (videoPacket != null) {
            videoPacket.createAndSend(buffer, timeStampMus, frameEnd, this);
        }
    }

    public void sendAudioFrame(ByteBuffer buffer, long timeStampMus) throws IOException {
        if (audioPacket != null) {
            audioPacket.createAndSend(buffer, timeStampMus, this);
        }
    }

    @Override
    public void onPacket(int trackId, byte[] packet, long rtpTimestamp) throws IOException {
        if (ports[trackId][0] < 0) {
            return;
        }
        long now = System.currentTimeMillis();
        long mediaUs = rtpTimestamp * 1_000_000L / (trackId == 0 ? videoPacket.getClockRate() : audioPacket.getClockRate());
        // the wall clock of both tracks follows the media time from the first packet on, so the
        // reports keep the tracks in sync
        if (wallClockBaseUs == Long.MIN_VALUE) {
            wallClockBaseUs = now * 1000 - mediaUs;
        }
        if (now - lastReportMs[trackId] >= REPORT_INTERVAL_MS) {
            lastReportMs[trackId] = now;
            send(trackId, 1, senderReport(trackId, wallClockBaseUs + mediaUs, rtpTimestamp));
        }
        send(trackId, 0, packet);
        packetCount[trackId]++;
        octetCount[trackId] += packet.length - BasePacket.RTP_HEADER_LENGTH;
    }

    /**
     * RTCP SR without report blocks: the wall clock (NTP) and RTP time of the packet being sent
     * and the counts sent so far.
     */
    private byte[] senderReport(int trackId, long wallClockUs, long rtpTimestamp) {
        ByteBuffer sr = ByteBuffer.allocate(28);
        sr.put((byte) 0x80).put((byte) 200).putShort((short) 6).putInt(ssrc[trackId]);
        // NTP seconds count from 1900
        sr.putInt((int) (wallClockUs / 1_000_000 + 2208988800L));
        sr.putInt((int) ((wallClockUs % 1_000_000) * 0x100000000L / 1_000_000));
        sr.putInt((int) rtpTimestamp);
        sr.putInt((int) packetCount[trackId]);
        sr.putInt((int) octetCount[trackId]);
        return sr.array();
    }

    private void send(int trackId, int rtcp, byte[] packet) throws IOException {
        int port = ports[trackId][rtcp];
        if (protocol == Protocol.TCP) {
            OutputStream os = this.os;
            if (os == null) {
                return;
            }
            byte[] frame = new byte[packet.length + 4];
            frame[0] = '$';
            frame[1] = (byte) port;
            frame[2] = (byte) (packet.length >> 8);
            frame[3] = (byte) packet.length;
            System.arraycopy(packet, 0, frame, 4, packet.length);
            synchronized (os) {
                os.write(frame);
                os.flush();
            }
        } else {
            DatagramSocket[] s = udpSockets[trackId];
            if (s == null || host == null) {
                return;
            }
            s[rtcp].send(new DatagramPacket(packet, packet.length, host, port));
        }
    }

    public synchronized void close() {
        for (int t = 0; t < 2; t++) {
            if (udpSockets[t] != null) {
                udpSockets[t][0].close();
                udpSockets[t][1].close();
                udpSockets[t] = null;
            }
        }
        os = null;
    }
}
