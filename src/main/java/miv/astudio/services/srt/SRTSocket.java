/*
 * Thin layer over the srtdroid socket for live streaming: it starts the SRT library once per
 * process, opens caller, rendezvous or listener sockets with the stored latency, passphrase and
 * stream id, and groups small writes into messages of up to 1316 bytes. setParams(String, String,
 * int) must run before any open method, because the private setParams reads those fields. It also
 * reads the library stats for display and to decide whether the sender should cut its rate.
 */
package miv.astudio.services.srt;

import android.util.Pair;

import com.github.thibaultbee.srtdroid.Srt;
import com.github.thibaultbee.srtdroid.enums.Boundary;
import com.github.thibaultbee.srtdroid.enums.SockOpt;
import com.github.thibaultbee.srtdroid.enums.SockStatus;
import com.github.thibaultbee.srtdroid.enums.Transtype;
import com.github.thibaultbee.srtdroid.models.MsgCtrl;
import com.github.thibaultbee.srtdroid.models.Socket;
import com.github.thibaultbee.srtdroid.models.Stats;

import java.net.InetSocketAddress;

import miv.astudio.R;
import miv.astudio.common.L;
import miv.astudio.common.SpannableSB;
import miv.astudio.common.Utils;
import miv.astudio.common.calls.Call;
import miv.astudio.common.net.NetUtil;

public class SRTSocket {
    private static final String TAG = "SRTSocket";
    /**
     * Size used for each outgoing message; send checks the same 1316 limit before copying bytes.
     */
    private static final int PAYLOADSIZE = 1316;
    /**
     * Guarded by the synchronized init, so the library start-up runs only once even with several
     * sockets opening at the same time.
     */
    private static boolean initFlag;
    private static int srtVersion;

    private static String getVersion(int version) {
        // Unpacks major, minor and patch from the packed integer: 0x010503 gives "1.5.3".
        return (version>>16)+"."+((version>>8)&0xff)+"."+(version&0xff);
    }

    public static String getSRTVersion() {
        return getVersion(srtVersion);
    }

    private static synchronized void init() {
        if (!initFlag) {
            initFlag = true;
            int res = Srt.INSTANCE.startUp();
            srtVersion = Srt.INSTANCE.getVersion();
            L.i(TAG, "Init SRT ver: "+ getVersion(srtVersion) + " " + res);
        }
    }

    private Socket socket;
    private byte[] udpData;
    private int udpDataPos = 0;
    private boolean closeFlag = false;
    private int pktSeq = 0;
    private String optPassphrase;
    private String optStreamId;
    private int optLatency;

    private long lastPktSndLossCount = 0;
    private long lastPktSndDropCount = 0;

    public void setParams(String passphrase, String streamId, int latency) {
        optPassphrase = passphrase;
        optStreamId = streamId;
        optLatency = latency;
    }

    /**
     * Sets the bandwidth limit and the same latency for both directions; PBKEYLEN 16 and the
     * passphrase are set only for a non-empty passphrase, and the stream id only when non-empty.
     * Null strings would throw here.
     */
    private void setParams() {
        socket.setSockFlag(SockOpt.MAXBW, 10_000_000_000L);

        socket.setSockFlag(SockOpt.RCVLATENCY, optLatency);
        socket.setSockFlag(SockOpt.PEERLATENCY, optLatency);

        if (optPassphrase.length() > 0) {
            socket.setSockFlag(SockOpt.PBKEYLEN, 16);
            socket.setSockFlag(SockOpt.PASSPHRASE, optPassphrase);
        }
        if (optStreamId.length() > 0) {
            socket.setSockFlag(SockOpt.STREAMID, optStreamId);
        }

    }

    public void connect(String host, int port) {
        init();
        socket = new Socket();
        socket.setSockFlag(SockOpt.TRANSTYPE, Transtype.LIVE);
        socket.setSockFlag(SockOpt.PAYLOADSIZE, PAYLOADSIZE);

        setParams();
        setRejectReason(() -> socket.connect(host, port));
    }

    // Runs the call and, on failure, appends the socket's reject reason to the error
    private void setRejectReason(Call call) {
        String rejectReason = null;
        try {
            call.back();
        } catch (Exception e) {
            try {
                rejectReason = socket.getRejectReason().toString();
            } catch (Exception ignore) { }
            if (rejectReason != null) {
                throw new RuntimeException(e.getMessage() + ", " + rejectReason );
            } else {
                throw e;
            }
        }
    }

    public void rendezVous(String host, int port) {
        init();
        socket = new Socket();
        socket.setSockFlag(SockOpt.TRANSTYPE, Transtype.LIVE);
        socket.setSockFlag(SockOpt.PAYLOADSIZE, PAYLOADSIZE);
        // Rendezvous binds to the local address from NetUtil and connects to the peer at the same
        // time.
        socket.setSockFlag(SockOpt.RENDEZVOUS, true);

        setParams();
        setRejectReason(() -> socket.rendezVous(NetUtil.findLocalIPAddress(), host, port));
    }

    /**
     * Binds every local interface with a backlog of 100; unlike the open methods above, it sets no
     * transport type or payload size.
     */
    public void listen(int port) {
        init();
        socket = new Socket();

        setParams();

        socket.bind("0.0.0.0", port);
        socket.listen(100);
    }

    /**
     * Reports true when the send loss not covered by retransmission, or the total drop count, has
     * risen past the last value seen. For example, loss 40 with retrans 30 gives 10; if the last
     * value was 8, it becomes 10 and the method returns true.
     */
    public boolean reductionIsNecessary() {
        if (socket == null || socket.getSockState() != SockStatus.CONNECTED ) {
            return false;
        }
        boolean res = false;
        Stats stats = socket.bstats(false);

        long PktSndLossCount = stats.getPktSndLossTotal() - stats.getPktRetransTotal();
        if (PktSndLossCount > lastPktSndLossCount) {
            lastPktSndLossCount = PktSndLossCount;
            res = true;
        }

        PktSndLossCount = stats.getPktSndDropTotal();
        if (PktSndLossCount - lastPktSndDropCount > 0) {
            lastPktSndDropCount = PktSndLossCount;
            res = true;
        }

        return res;
    }

    /**
     * Adds nothing unless the socket is connected, so a pending or broken link shows no stats.
     */
    public void getStat(SpannableSB sb, boolean addConnectionInfoFlag) {
        if (socket == null || socket.getSockState() != SockStatus.CONNECTED )
            return;

        if (addConnectionInfoFlag) {
            sb.head(R.string.connection).append(socket.getPeerName().toString().replace("/", "")).rn();
            // Reads the connection time in microseconds: nanoTime/1000 is now in microseconds, and
            // the difference divided by 1000 gives milliseconds.
            sb.head(R.string.duration).append(Utils.getTimeIntervalStr((System.nanoTime() / 1000 - socket.getConnectionTime())/1000)).rn();
        }
        Stats stats = socket.bstats(false);
        sb.head(R.string.rtt).append((int) stats.getMsRTT()).append(" Ms").rn();
        long sentFile = stats.getPktSentUniqueTotal();
        sb.head(R.string.packets_sent).append(sentFile).rn();

        sentFile = stats.getPktSndLossTotal();
        // Each loss, retransmit and drop count is also shown as a percentage of unique packets
        // sent.
        sb.head(R.string.packets_loss).append(sentFile).m().append(Utils.getPercentStr(stats.getPktSentUniqueTotal(), sentFile)).rn();

        sentFile = stats.getPktRetransTotal();
        sb.head(R.string.packets_retrans).append(sentFile).m().append(Utils.getPercentStr(stats.getPktSentUniqueTotal(), sentFile)).rn();

        sentFile = stats.getPktSndDropTotal();
        sb.head(R.string.packets_drop).append(sentFile).m().append(Utils.getPercentStr(stats.getPktSentUniqueTotal(), sentFile)).rn();

        sb.head(R.string.sending_rate).append(Utils.getBandwidthMbInSStr(stats.getMbpsSendRate())).rn();

        sb.head(R.string.estimated_bandwidth).append(Utils.getBandwidthMbInSStr(stats.getMbpsBandwidth())).rn();

        Object sockFlag = socket.getSockFlag(SockOpt.PEERVERSION);
        sb.head(R.string.peer_srt_version).append(getVersion((int)sockFlag)).rn();
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public Pair<Socket, InetSocketAddress> accept() {
        return socket.accept();
    }

    /**
     * Packs chunks into one message: at position 1128, a 188-byte chunk fits exactly (1316), and
     * the next one flushes first. A chunk over 1316 bytes makes arraycopy throw.
     */
    public void send(byte[] data) {
        if (udpDataPos + data.length > 1316)
            flush();

        if (udpData == null)
            udpData = new byte[1316];
        System.arraycopy(data, 0, udpData, udpDataPos, data.length);
        udpDataPos += data.length;
    }

    /**
     * Each message gets a time to live of latency plus 50 ms, the current time in microseconds and
     * a rising sequence number; after close, buffered bytes are dropped without being sent.
     */
    public void flush() {
        if (udpDataPos > 0 && !closeFlag) {
            socket.send(udpData, 0, udpDataPos, new MsgCtrl
                    (
                        0,
                        50+optLatency,
                        true, Boundary.SUBSEQUENT,
                        System.nanoTime() / 1000,
                        pktSeq++,
                        -1
            ));
        }
        udpDataPos = 0;
    }

    /**
     * closeFlag makes repeat calls do nothing and stops flush from sending on a closed socket;
     * close errors are only logged.
     */
    public void close() {
        synchronized (this) {
            try {
                synchronized (this) {
                    if (!closeFlag) {
                        if (socket != null)
                            socket.close();
                        closeFlag = true;
                    }
                }
            } catch (Exception e) {
                L.e(TAG, "close", e);
            }
        }
    }
}
