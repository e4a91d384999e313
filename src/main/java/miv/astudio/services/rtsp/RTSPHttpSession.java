/*
 * Serves one connected RTSP viewer and keeps that viewer's socket and output stream. It answers
 * each parsed request and drives a per-session RTSPServerClientOutputStream that sends the shared
 * media to this viewer. RTSPServerOutputStream creates the session, feeds it media through
 * process, and is woken for more through requestData. Events from the session's own
 * MessagesHandler come back through messages: they either start the shared stream's worker or
 * remove this session. A normal exchange runs OPTIONS, then DESCRIBE to build the SDP, then SETUP
 * per track to fix transport and ports, then PLAY. TEARDOWN or any ending event closes the socket.
 */
package miv.astudio.services.rtsp;

import android.util.Log;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.L;
import miv.astudio.common.net.HttpServer;
import miv.astudio.common.net.HttpSession;
import miv.astudio.common.net.NetUtil;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.common.thread.MessagesInterface;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferConfigAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigVideo;
import miv.astudio.services.rtsp.impl.rtsp.Protocol;

public class RTSPHttpSession extends HttpSession implements MessagesInterface {
    private static final String TAG = "RTSPHttpSession";
    private RTSPServerOutputStream rtspServerOutputStream;
    private Socket socket;
    private OutputStream os;
    private String ip;
    private String id;
    /**
     * Both start empty, so getInfo shows blanks until a request sets the user agent and SETUP sets
     * the transport.
     */
    private String protocol = "";
    private String userAgent = "";
    private MessagesHandler handler;
    private RTSPServerClientOutputStream rtspServerClientOutputStream;

    public RTSPHttpSession(RTSPServerOutputStream rtspServerOutputStream, Socket socket, OutputStream os) throws SocketException {
        this.rtspServerOutputStream = rtspServerOutputStream;
        this.socket = socket;
        this.os = os;
        // Drops the slash that InetAddress.toString puts before the literal address.
        ip = socket.getInetAddress().toString().replace("/", "");
        // Read timeout of 300000 ms, that is five minutes without incoming data.
        socket.setSoTimeout(300000);
        socket.setKeepAlive(true);
        // The id is current milliseconds modulo 1,000,000,000, so it stays below 2^31 and the int
        // cast cannot overflow. For example, 5,000,123,456 ms gives "123456". Sessions created in
        // the same millisecond get the same id.
        id = "" + (int) (System.currentTimeMillis() % 1000000000);
        // Registers this session as the listener, so events raised on this handler arrive in
        // messages.
        handler = new MessagesHandler(TAG, this, true);
        // The per-session stream gets no Service and reports through this session's handler.
        rtspServerClientOutputStream = new RTSPServerClientOutputStream(this, null, handler);
    }

    public String getInfo() {
        return ip + " " + protocol + " " + userAgent;
    }

    public void process(DataByteBuffer dataBuffer, DataByteBufferConfigVideo videoConfigData, DataByteBufferConfigAudio audioConfigData) {
        rtspServerClientOutputStream.process(dataBuffer, videoConfigData, audioConfigData);
    }

    /**
     * Wakes the shared producer's worker, which is waiting for a request signal.
     */
    public void requestData() {
        rtspServerOutputStream.request();
    }

    @Override
    public void messages(MessagesHandler handler, String tag, Messages message, Object... args) throws Exception {
        // CONNECTION_OPEN starts the shared worker; openConnection ignores repeats. Every ending
        // event removes the session, giving the first argument as text for the reason, and closes
        // it.
        switch (message) {
            case CONNECTION_OPEN:
                rtspServerOutputStream.openConnection();
                break;
            case CONNECTION_STOPPED:
            case CONNECTION_FAILED:
            case ERROR:
            case FATAL:
            case END:
                rtspServerOutputStream.removeSession(this, args != null && args.length > 0 ? args[0] + "" : null);
                this.close();
                break;
        }
    }

    @Override
    public byte[] parseRequest(boolean first, InetAddress inetAddress, String command, String path, HashMap<String, String> headers, byte[] body) {
        try {
            HashMap<String, String> response = new HashMap<>();
            String userAgent = headers.get("User-Agent");
            if (userAgent != null) {
                userAgent = userAgent.trim();
                if (userAgent.length() > 0) {
                    // Keeps the first space-separated word only, so "Player/2.1 (X11)" becomes
                    // "Player/2.1".
                    if (userAgent.contains(" ")) {
                        userAgent = userAgent.substring(0, userAgent.indexOf(" "));
                    }
                    this.userAgent = userAgent;
                }
            }
            String stream = headers.get("Stream");
            if (stream != null) {
                // A Stream header must begin with this session's id. A mismatch throws, so the
                // outer catch logs it and returns null.
                if (!stream.startsWith(getId())) {
                    throw new Exception("Bad session id");
                }
            }
            // SDP body, only sent for DESCRIBE
            String responseBody = null;
            StringBuilder builder = new StringBuilder();
            if (first) {
                switch (command.toUpperCase()) {
                    case "OPTIONS":
                        response.put("Public", "OPTIONS,DESCRIBE,SETUP,TEARDOWN,PLAY,PAUSE,GET_PARAMETER,SET_PARAMETER");
                        break;
                    case "DESCRIBE":
                        HttpServer.setHeader(response, "Content-Base", path);
                        HttpServer.setHeader(response, "Content-Type", "application/sdp");
                        // Points the client at the viewer's address with port 0. It then marks the
                        // per-session stream connected and starts its thread, so media is flowing
                        // before the SDP body is built from the local address. A null body yields
                        // 404.
                        rtspServerClientOutputStream.rtspClient.getCommandsManager().setUrl(NetUtil.inetAddressString(inetAddress), 0, null);
                        rtspServerClientOutputStream.onConnectionSuccessRtsp();
                        rtspServerClientOutputStream.rtspClient.waitStreamData();
                        responseBody = rtspServerClientOutputStream.rtspClient.getCommandsManager().createBody(NetUtil.findLocalIPAddress());
                        if (responseBody == null) {
                            HttpServer.setCode(response, 404);
                        }
                        break;
                    case "SETUP":
                        String name;
                        String string;
                        // For a path ending in "/live/trackID=1", name is "live" and the track
                        // string is "1". A non-numeric track makes parseInt throw, which the outer
                        // catch turns into a null result.
                        Pattern p = Pattern.compile(".+/(.+)/trackID=(\\w+)", Pattern.CASE_INSENSITIVE);
                        Matcher m = p.matcher(path);
                        if (m.find()) {
                            name = m.group(1);
                            string = m.group(2);
                        } else {
                            name = null;
                            string = null;
                        }
                        if (name == null || string == null) {
                            HttpServer.setCode(response, 400);
                        } else {
                            String transport = headers.get("Transport");
                            int trackId = Integer.parseInt(string);
                            int port1 = 0;
                            int port2 = 0;
                            int port3 = 0;
                            int port4 = 0;
                            // A client_port pair selects UDP. Without it the request is treated as
                            // TCP with interleaved channels.
                            p = Pattern.compile("client_port=(\\d+)-(\\d+)", Pattern.CASE_INSENSITIVE);
                            m = p.matcher(transport);
                            boolean isTCP;
                            if (!m.find()) {
                                this.protocol = "TCP";
                                rtspServerClientOutputStream.rtspClient.setSocketsInfo();
                                p = Pattern.compile("interleaved=(\\d+)-(\\d+)", Pattern.CASE_INSENSITIVE);
                                m = p.matcher(transport);
                                if (m.find()) {
                                    port1 = Integer.parseInt(m.group(1));
                                    port2 = Integer.parseInt(m.group(2));
                                }
                                else {
                                    // TCP without an interleaved pair marks the request bad; this
                                    // leads to 400 below.
                                    port1 = -1;
                                }
                                isTCP = true;
                            } else {
                                this.protocol = "UDP";
                                rtspServerClientOutputStream.rtspClient.getCommandsManager().setProtocol(Protocol.UDP);
                                rtspServerClientOutputStream.rtspClient.setSocketsInfo();
                                port1 = Integer.parseInt(m.group(1));
                                port2 = Integer.parseInt(m.group(2));
                                // Track 0 takes the video server ports and track 1 the audio ones.
                                // Any other id leaves both server ports at 0.
                                if(trackId == 0) {
                                    int[] ports = rtspServerClientOutputStream.rtspClient.getCommandsManager().getVideoServerPorts();
                                    port3 = ports[0];
                                    port4 = ports[1];
                                }
                                if(trackId == 1) {
                                    int[] ports = rtspServerClientOutputStream.rtspClient.getCommandsManager().getAudioServerPorts();
                                    port3 = ports[0];
                                    port4 = ports[1];
                                }
                                isTCP = false;
                            }
                            if (port1 == -1) {
                                HttpServer.setCode(response, 400);
                            } else {
                                builder.setLength(0);
                                // A UDP track 0 with client ports 5000-5001 gives
                                // "RTP/AVP/UDP;unicast;ssrc=<hex>;destination=<viewer>;client_port=5000-5001;server_port=<video
                                // pair>;mode=record". A TCP request with interleaved 0-1 gives
                                // "RTP/AVP/TCP;ssrc=<hex>;interleaved=0-1;mode=record".
                                builder.append("RTP/AVP/")
                                        .append(!isTCP ? "UDP;unicast" : "TCP")
                                        .append(";ssrc=")
                                        .append(Integer.toHexString(rtspServerClientOutputStream.rtspClient.getRtspSender().getSSRC(trackId)))
                                        .append(!isTCP ? ";destination=" + NetUtil.inetAddressString(inetAddress) + ";client_port=" + port1 + "-" + port2 + ";server_port=" + port3 + "-" + port4 : ";interleaved=" + port1 + "-" + port2)
                                        .append(";mode=record");
                                HttpServer.setHeader(response, "Transport", builder.toString());
                                if(trackId == 0) {
                                    rtspServerClientOutputStream.rtspClient.getRtspSender().setVideoPorts(port1, port2);
                                }
                                if(trackId == 1) {
                                    rtspServerClientOutputStream.rtspClient.getRtspSender().setAudioPorts(port1, port2);
                                }
                            }
                            // Runs even after a 400 reply. The RTP sender gets this socket's
                            // output stream and the viewer's address.
                            rtspServerClientOutputStream.setDataStream(os, NetUtil.inetAddressString(inetAddress));
                        }
                        break;
                    case "PLAY":
                        // startStreaming is passed to ThreadEx.startDelay instead of being called
                        // inline, so this call returns the PLAY reply without running it.
                        ThreadEx.startDelay(TAG, 10, () -> rtspServerClientOutputStream.rtspClient.startStreaming());
                        break;
                    case "GET_PARAMETER":
                        break;
                    case "SET_PARAMETER":
                        break;
                    case "PAUSE":
                        break;
                    case "TEARDOWN":
                        // The session is closed, but the reply headers below are still built and
                        // returned.
                        this.close();
                        break;
                    default:
                        L.e(TAG, "Unknown RTSP command: " + command);
                        HttpServer.setCode(response, 400);
                }
                Log.i(TAG, command);
            }
            // Every reply, first or not, carries the session id with a 60 second timeout, the
            // server name and no-cache headers.
            HttpServer.setHeader(response, "Session", getId() + ";timeout=60");
            HttpServer.setServer(response, A.s(R.string.app_name) + " ver. 1.39");
            HttpServer.setNoCache(response);
            // The CSeq is echoed unchanged so the viewer can match the reply to its request.
            String CSeq = headers.get("CSeq");
            if (CSeq != null) {
                HttpServer.setHeader(response, "CSeq", CSeq);
            }
            // The request map becomes the output, so callers read the response headers from the
            // same object they passed in.
            headers.clear();
            headers.putAll(response);
            return responseBody == null ? null : responseBody.getBytes("UTF-8");
        } catch (Exception e) {
            handler.e(TAG, "Parse command: " + command, e);
            return null;
        }
    }

    public String getId() {
        return id;
    }

    @Override
    public synchronized void close() {
        // Ends the handler, then the per-session stream, then the output stream and the socket.
        // Close errors are ignored, and each closed field is nulled, so a repeat call skips it.
        handler.end(TAG);
        rtspServerClientOutputStream.close();

        try {
            if (os != null) {
                os.close();
                os = null;
            }
        } catch (Exception e) {
        }
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
        }
    }
}
