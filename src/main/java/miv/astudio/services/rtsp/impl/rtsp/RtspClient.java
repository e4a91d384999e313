/*
 * Drives one RTSP push session and holds the state that the serving side also reads. connect
 * starts a daemon thread that parses the URL, opens a plain or TLS socket, reports success, and
 * blocks in waitStreamData until countinueConnecting hands over the stream parameters. It then
 * runs OPTIONS, ANNOUNCE, SETUP per track and RECORD through request, and drains the socket until
 * disconnect. sendVideo and sendAudio pass encoder output to RtspSender only while the streaming
 * flag is set. The sync lock guards the socket, the streams and closed, so disconnect on another
 * thread can stop any stage; TEARDOWN is sent only if streaming had begun.
 */
package miv.astudio.services.rtsp.impl.rtsp;

import android.media.MediaCodec;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import miv.astudio.common.L;
import miv.astudio.debug.Connections;
import miv.astudio.debug.InputStreamEx;
import miv.astudio.debug.OutputStreamEx;
import miv.astudio.services.rtsp.impl.rtp.H26xPacket;
import miv.astudio.services.rtsp.impl.utils.ConnectCheckerRtsp;

/**
 * One RTSP stream of H.264/H.265 video (track 0) and AAC audio (track 1).
 * <p>
 * Push: connect() opens the connection on its own thread and reports success at once, so frames
 * start to flow; once countinueConnecting() brings the stream parameters it sends OPTIONS,
 * ANNOUNCE with the SDP, SETUP of each track (TCP interleaved or UDP) and RECORD, answering a 401
 * with the credentials, and then streams.
 * <p>
 * Serving one player: the server session reads the SDP from getCommandsManager() after
 * waitStreamData(), sets up the tracks through setSocketsInfo() and getRtspSender(), and calls
 * startStreaming() on PLAY.
 */
public class RtspClient {
    private static final String TAG = "RtspClient";
    private static final Pattern URL_PATTERN = Pattern.compile("^(rtsps?)://(?:([^:@/]*)(?::([^@/]*))?@)?([^/:@]+)(?::(\\d+))?(/.*)?$", Pattern.CASE_INSENSITIVE);
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 10000;
    private static final long WAIT_STREAM_DATA_MS = 10000;

    private final ConnectCheckerRtsp connectChecker;
    private final CommandsManager commandsManager = new CommandsManager();
    private final RtspSender rtspSender = new RtspSender();
    /**
     * Lock for socket, in, out and closed, and the monitor that waitStreamData waits on.
     */
    private final Object sync = new Object();

    private String url;
    private boolean tlsEnabled;
    /**
     * Volatile because encoder threads, the connect thread and disconnect's caller all read and
     * write these flags.
     */
    private volatile boolean streaming;
    private volatile boolean streamDataReady;
    private volatile boolean closed;

    /**
     * Kept as the encoder gave them until countinueConnecting strips the start codes.
     */
    private ByteBuffer sps, pps, vps;
    private boolean isStereo = true;
    private int sampleRate;

    private Socket socket;
    private InputStream in;
    private OutputStream out;

    public RtspClient(ConnectCheckerRtsp connectChecker) {
        this.connectChecker = connectChecker;
    }

    /**
     * rtsp[s]://[user:password@]host[:port]/path; the port defaults to 554 (322 for rtsps).
     */
    public void setUrl(String url) { this.url = url; }

    public void setProtocol(Protocol protocol) { commandsManager.setProtocol(protocol); }

    public void setTlsEnabled(boolean tlsEnabled) { this.tlsEnabled = tlsEnabled; }

    public void setAuthorization(String user, String password) { commandsManager.setAuth(user, password); }

    public CommandsManager getCommandsManager() { return commandsManager; }

    public RtspSender getRtspSender() { return rtspSender; }

    public boolean isStreaming() { return streaming; }

    /**
     * Parameter sets as the encoder gives them (behind start codes); vps only for H.265.
     */
    public void setSPSandPPS(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps) {
        this.sps = sps;
        this.pps = pps;
        this.vps = vps;
    }

    public void setIsStereo(boolean isStereo) { this.isStereo = isStereo; }

    public void setSampleRate(int sampleRate) { this.sampleRate = sampleRate; }

    /**
     * All stream parameters are set: the SDP can be made and the packets built.
     */
    public void countinueConnecting() {
        // Video needs both sps and pps and audio a positive rate; with only one of them the SDP
        // has a single track.
        if (sps != null && pps != null) {
            commandsManager.setVideoInfo(H26xPacket.removeStartCode(sps), H26xPacket.removeStartCode(pps),
                    vps != null ? H26xPacket.removeStartCode(vps) : null);
            rtspSender.setVideoInfo(vps != null);
        }
        if (sampleRate > 0) {
            commandsManager.setAudioInfo(sampleRate, isStereo);
            rtspSender.setAudioInfo(sampleRate);
        }
        // Setting the flag under sync with notifyAll wakes whichever thread is in waitStreamData.
        synchronized (sync) {
            streamDataReady = true;
            sync.notifyAll();
        }
    }

    /**
     * Waits up to 10 s for countinueConnecting() (returns at once after disconnect()).
     */
    public void waitStreamData() {
        waitStreamData(WAIT_STREAM_DATA_MS);
    }

    private void waitStreamData(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (sync) {
            try {
                while (!streamDataReady && !closed) {
                    // A timeout of 0 waits without limit, as the connect thread does. A positive
                    // timeout counts down: 10000 ms with 4000 already spent waits 6000 more.
                    long left = timeoutMs > 0 ? end - System.currentTimeMillis() : 0;
                    if (timeoutMs > 0 && left <= 0) {
                        break;
                    }
                    sync.wait(timeoutMs > 0 ? left : 0);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt status and returns without the data.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Serving: opens the UDP ports of both tracks when the session's protocol is UDP, so the
     * server ports can be answered.
     */
    public void setSocketsInfo() throws IOException {
        rtspSender.setProtocol(commandsManager.getProtocol());
        if (commandsManager.getProtocol() == Protocol.UDP) {
            rtspSender.openUdpSockets();
            // Over UDP the local port pairs become the server ports answered to the player.
            commandsManager.setServerPorts(0, rtspSender.getLocalPorts(0));
            commandsManager.setServerPorts(1, rtspSender.getLocalPorts(1));
        }
    }

    public void startStreaming() {
        // Not started once disconnect has run.
        streaming = !closed;
    }

    public void sendVideo(ByteBuffer buffer, MediaCodec.BufferInfo info) throws IOException {
        if (!streaming) {
            return;
        }
        ByteBuffer b = buffer.duplicate();
        // Limits the view to the encoder's valid bytes; the duplicate leaves the caller's position
        // and limit alone.
        b.limit(info.offset + info.size).position(info.offset);
        // parameter sets sent ahead of a frame don't end it
        rtspSender.sendVideoFrame(b, info.presentationTimeUs, (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0);
    }

    public void sendAudio(ByteBuffer buffer, MediaCodec.BufferInfo info) throws IOException {
        // the AudioSpecificConfig is in the SDP, not in the RTP stream
        if (!streaming || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
        }
        ByteBuffer b = buffer.duplicate();
        b.limit(info.offset + info.size).position(info.offset);
        rtspSender.sendAudioFrame(b, info.presentationTimeUs);
    }

    public void connect() {
        closed = false;
        Thread thread = new Thread(this::connectAndStream, TAG);
        // Daemon, so this thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void connectAndStream() {
        try {
            Matcher m = URL_PATTERN.matcher(url != null ? url.trim() : "");
            if (!m.matches()) {
                throw new IOException("Invalid URL: " + url);
            }
            // TLS is used when enabled or when the scheme is rtsps.
            boolean tls = tlsEnabled || m.group(1).equalsIgnoreCase("rtsps");
            String host = m.group(4);
            int port = m.group(5) != null ? Integer.parseInt(m.group(5)) : tls ? 322 : 554;
            commandsManager.setUrl(host, port, m.group(6));
            // Credentials in the URL apply only when setAuthorization gave none.
            if (m.group(2) != null && !commandsManager.hasAuth()) {
                commandsManager.setAuth(m.group(2), m.group(3));
            }

            Socket s = new Socket();
            synchronized (sync) {
                if (closed) {
                    return;
                }
                // Stored now, so disconnect() can abort the connect or the TLS handshake.
                socket = s;
            }
            try {
                s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                if (tls) {
                    SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, host, port, true);
                    s = ssl;
                    ssl.startHandshake();
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
                        throw new SSLPeerUnverifiedException("Certificate does not match " + host);
                    }
                }
                // The read timeout also lets the drain loop wake and check closed.
                s.setSoTimeout(READ_TIMEOUT_MS);
            } catch (IOException e) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
                throw e;
            }
            synchronized (sync) {
                // disconnect may have run during the connect; then the socket is closed and
                // nothing is reported.
                if (closed) {
                    s.close();
                    return;
                }
                socket = s;
                Connections.add(host + ":" + port, s);
                in = new BufferedInputStream(new InputStreamEx(s.getInputStream()));
                out = new OutputStreamEx(s.getOutputStream());
            }
            // Success comes before any request, but sendVideo and sendAudio drop frames until
            // streaming is set after RECORD.
            connectChecker.onConnectionSuccessRtsp();

            // Waits without limit; disconnect sets closed and wakes it.
            waitStreamData(0);
            if (closed) {
                return;
            }
            String url = commandsManager.getUrl();
            // OPTIONS fails only on a 401 that outlasted the retry; other codes are accepted.
            CommandsManager.Response response = request("OPTIONS", url, null, null);
            if (response.code == 401) {
                throw new IOException("Authentication failed: " + response.status);
            }
            // The socket's local address goes into the SDP origin line.
            response = request("ANNOUNCE", url, null, commandsManager.createBody(s.getLocalAddress().getHostAddress()));
            checkResponse(response);
            for (int trackId = 0; trackId < 2; trackId++) {
                if (trackId == 0 ? !commandsManager.hasVideo() : !commandsManager.hasAudio()) {
                    continue;
                }
                if (commandsManager.getProtocol() == Protocol.UDP) {
                    // Opens both tracks' port pairs on the first call; later calls change nothing.
                    rtspSender.openUdpSockets();
                }
                // The track URI matches the a=control:trackID=n line of the SDP.
                response = request("SETUP", url + "/trackID=" + trackId,
                        commandsManager.createTransport(trackId, rtspSender.getLocalPorts(trackId)), null);
                checkResponse(response);
                int[] ports = commandsManager.onSetupResponse(trackId, response);
                // Null comes only over UDP when the reply names no server_port.
                if (ports == null) {
                    throw new IOException("No server ports in " + response.headers.get("Transport"));
                }
                if (trackId == 0) {
                    rtspSender.setVideoPorts(ports[0], ports[1]);
                } else {
                    rtspSender.setAudioPorts(ports[0], ports[1]);
                }
            }
            // Asks to record from the start of the stream.
            response = request("RECORD", url, "Range: npt=0.000-", null);
            checkResponse(response);

            rtspSender.setProtocol(commandsManager.getProtocol());
            // Over TCP the packets go into the RTSP output stream; over UDP only the host is
            // needed.
            rtspSender.setDataStream(commandsManager.getProtocol() == Protocol.TCP ? out : null, host);
            // Stays off if disconnect ran during the handshake.
            streaming = !closed;

            // drains what the server sends (RTCP reports, replies) and notices when it closes
            byte[] buffer = new byte[4096];
            while (!closed) {
                try {
                    // Each read either returns data to discard, times out, or reports end of
                    // stream, which is handled as a failure.
                    if (in.read(buffer) < 0) {
                        throw new IOException("Connection closed by server");
                    }
                } catch (SocketTimeoutException e) {
                    // idle
                }
            }
        } catch (Exception e) {
            // Any failure stops streaming; it is reported only when it did not come from
            // disconnect closing the socket.
            streaming = false;
            if (!closed) {
                L.e(TAG, "connect", e);
                connectChecker.onConnectionFailedRtsp(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
    }

    private static void checkResponse(CommandsManager.Response response) throws IOException {
        // Any code other than 200 fails the handshake with the status line as message.
        if (response.code != 200) {
            throw new IOException(response.status);
        }
    }

    /**
     * Sends a request and reads its response; a 401 is answered once with the credentials.
     */
    private CommandsManager.Response request(String method, String uri, String headers, String body) throws IOException {
        CommandsManager.Response response = null;
        // At most two attempts: the second only after a 401 whose challenge onUnauthorized
        // accepted. Each attempt takes a new CSeq.
        for (int attempt = 0; attempt < 2; attempt++) {
            byte[] request = commandsManager.createRequest(method, uri, headers, body).getBytes(StandardCharsets.UTF_8);
            OutputStream out = this.out;
            // RtspSender locks the same stream when it writes interleaved packets, so a request
            // and a packet never mix mid-write.
            synchronized (out) {
                out.write(request);
                out.flush();
            }
            response = commandsManager.readResponse(in);
            if (response.code != 401 || attempt > 0 || !commandsManager.onUnauthorized(response)) {
                break;
            }
        }
        return response;
    }

    public void disconnect() {
        Socket socket;
        OutputStream out;
        // Under sync: later waits and connect stages see closed, waiters wake, and the socket is
        // taken and cleared so a second call does not close it again.
        synchronized (sync) {
            closed = true;
            sync.notifyAll();
            socket = this.socket;
            out = this.out;
            this.socket = null;
        }
        // TEARDOWN only for a session that reached streaming.
        boolean wasStreaming = streaming;
        streaming = false;
        if (socket != null) {
            try {
                if (wasStreaming) {
                    byte[] teardown = commandsManager.createRequest("TEARDOWN", commandsManager.getUrl(), null, null).getBytes(StandardCharsets.UTF_8);
                    // Same lock as the interleaved packet writes.
                    synchronized (out) {
                        out.write(teardown);
                        out.flush();
                    }
                }
            } catch (IOException e) {
                // the connection is closed below anyway
            }
            try {
                // Closing the socket makes a blocked connect, handshake or read on the connect
                // thread throw; since closed is set, that failure is not reported.
                socket.close();
            } catch (IOException e) {
            }
            // Undoes the Connections.add made when the connection opened.
            Connections.remove(socket);
        }
        // Closes the UDP sockets and drops the TCP stream, so later packets are not sent.
        rtspSender.close();
    }
}
