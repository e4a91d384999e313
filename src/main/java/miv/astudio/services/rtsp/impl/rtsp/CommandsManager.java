/*
 * Builds and parses the RTSP text of one session. Stream parameters from setVideoInfo and
 * setAudioInfo feed the SDP that createBody writes. createRequest stamps each request with the
 * next CSeq, the Session id that onSetupResponse captured, and an Authorization header built from
 * the challenge that onUnauthorized stored. readResponse turns the peer's reply into a Response,
 * which onSetupResponse and onUnauthorized then read. The CSeq counter, the session id and the
 * digest nonce count are state shared by every request, so requests must be created in the order
 * they are sent.
 */
package miv.astudio.services.rtsp.impl.rtsp;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import miv.astudio.services.rtsp.impl.rtp.AacPacket;
import miv.astudio.services.rtsp.impl.rtp.H26xPacket;
import miv.astudio.services.rtsp.impl.utils.AuthUtil;

/**
 * RTSP (RFC 2326) texts of one session: the SDP (RFC 4566) of the stream, the client's requests
 * with CSeq, Session and Authorization (basic, or digest with AuthUtil), and the reading of
 * responses. Track 0 is the video (H.264 or H.265), track 1 the audio (AAC).
 */
public class CommandsManager {
    /**
     * Matches key=value pairs of a challenge: group 2 holds a quoted value and group 3 an unquoted
     * one that ends at a comma or whitespace. For example, realm="cam", qop=auth gives realm to
     * cam from group 2 and qop to auth from group 3.
     */
    private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
    /**
     * Takes both numbers of a range, ignoring case: server_port=6970-6971 gives 6970 and 6971.
     */
    private static final Pattern SERVER_PORT = Pattern.compile("server_port=(\\d+)-(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern INTERLEAVED = Pattern.compile("interleaved=(\\d+)-(\\d+)", Pattern.CASE_INSENSITIVE);

    private String host;
    private int port;
    private String path;
    /**
     * TCP until setProtocol says otherwise.
     */
    private Protocol protocol = Protocol.TCP;

    /**
     * hasVideo needs both sps and pps; a non-null vps switches the SDP to H.265.
     */
    private byte[] sps, pps, vps;
    private int sampleRate;
    /**
     * Counts as 2 channels in the SDP until setAudioInfo says otherwise.
     */
    private boolean isStereo = true;

    /**
     * Per track, index 0 video and 1 audio, the server's RTP and RTCP ports. They stay zeros until
     * onSetupResponse (UDP) or setServerPorts fills them.
     */
    private final int[][] serverPorts = {{0, 0}, {0, 0}};

    /**
     * Pre-incremented in createRequest, so the first request carries CSeq 1.
     */
    private int cSeq = 0;
    /**
     * Null until a SETUP response carries a Session header; from then on every request includes
     * it.
     */
    private String sessionId;

    /**
     * Empty strings rather than null, so hasAuth and the credential concatenations never meet
     * null; setAuth maps null to "".
     */
    private String user = "";
    private String password = "";
    private boolean basicAuth;
    /**
     * State of the last Digest challenge. A non-null nonce makes createAuthorization answer with
     * digest, and nonceCount numbers the requests made under that nonce.
     */
    private String realm, nonce, opaque, qop;
    private int nonceCount;

    /**
     * Response of the peer: status code, headers (names in any case) and body.
     */
    public static class Response {
        public int code;
        public String status = "";
        /**
         * Case-insensitive keys, so get("Session") also finds a "session:" line; a repeated header
         * keeps its last value.
         */
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public String body = "";
    }

    /**
     * The peer: the server when pushing, the playing client's address when serving (port 0, no
     * path).
     */
    public void setUrl(String host, int port, String path) {
        this.host = host;
        this.port = port;
        this.path = path;
    }

    /**
     * rtsp://host:port/path, without credentials.
     */
    public String getUrl() {
        return "rtsp://" + host + ":" + port + (path != null ? path : "");
    }

    public void setProtocol(Protocol protocol) { this.protocol = protocol; }
    public Protocol getProtocol() { return protocol; }

    public void setAuth(String user, String password) {
        this.user = user != null ? user : "";
        this.password = password != null ? password : "";
    }

    public boolean hasAuth() {
        return user.length() > 0 || password.length() > 0;
    }

    /**
     * Parameter sets without start codes; vps is null for H.264.
     */
    public void setVideoInfo(byte[] sps, byte[] pps, byte[] vps) {
        this.sps = sps;
        this.pps = pps;
        this.vps = vps;
    }

    public void setAudioInfo(int sampleRate, boolean isStereo) {
        this.sampleRate = sampleRate;
        this.isStereo = isStereo;
    }

    public boolean hasVideo() { return sps != null && pps != null; }
    public boolean hasAudio() { return sampleRate > 0; }
    public boolean isH265() { return vps != null; }

    public int[] getVideoServerPorts() { return serverPorts[0]; }
    public int[] getAudioServerPorts() { return serverPorts[1]; }

    public void setServerPorts(int trackId, int[] ports) {
        // Stores the caller's array itself, replacing the pair for that track.
        serverPorts[trackId] = ports;
    }

    /**
     * SDP of the stream, or null with neither video nor audio parameters yet.
     */
    public String createBody(String localIp) {
        if (!hasVideo() && !hasAudio()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\n");
        // The origin's session id is the current time in milliseconds; localIp names this side.
        sb.append("o=- ").append(System.currentTimeMillis()).append(" 0 IN IP4 ").append(localIp).append("\r\n");
        sb.append("s=Live\r\n");
        // The connection line names the peer host, not localIp.
        sb.append("c=IN IP4 ").append(host).append("\r\n");
        sb.append("t=0 0\r\n");
        if (hasVideo()) {
            int pt = H26xPacket.PAYLOAD_TYPE;
            // The media port is 0 because the real transport is agreed per track in SETUP.
            sb.append("m=video 0 RTP/AVP ").append(pt).append("\r\n");
            if (isH265()) {
                sb.append("a=rtpmap:").append(pt).append(" H265/").append(H26xPacket.CLOCK_RATE).append("\r\n");
                sb.append("a=fmtp:").append(pt).append(" sprop-vps=").append(base64(vps))
                        .append(";sprop-sps=").append(base64(sps))
                        .append(";sprop-pps=").append(base64(pps)).append("\r\n");
            } else {
                sb.append("a=rtpmap:").append(pt).append(" H264/").append(H26xPacket.CLOCK_RATE).append("\r\n");
                sb.append("a=fmtp:").append(pt).append(" packetization-mode=1");
                // profile-level-id is the hex of SPS bytes 1 to 3, right after the NAL header. An
                // SPS starting 67 42 C0 1F gives 42c01f, because %02x formats a negative byte as
                // its unsigned value.
                if (sps.length >= 4) {
                    sb.append(";profile-level-id=").append(String.format("%02x%02x%02x", sps[1], sps[2], sps[3]));
                }
                sb.append(";sprop-parameter-sets=").append(base64(sps)).append(",").append(base64(pps)).append("\r\n");
            }
            sb.append("a=control:trackID=0\r\n");
        }
        if (hasAudio()) {
            int pt = AacPacket.PAYLOAD_TYPE;
            int channels = isStereo ? 2 : 1;
            sb.append("m=audio 0 RTP/AVP ").append(pt).append("\r\n");
            sb.append("a=rtpmap:").append(pt).append(" MPEG4-GENERIC/").append(sampleRate).append("/").append(channels).append("\r\n");
            // Fixed RFC 3640 AAC-hbr parameters: sizelength=13 allows access units of up to 8191
            // bytes, and config carries the AudioSpecificConfig derived from the rate and channel
            // count.
            sb.append("a=fmtp:").append(pt).append(" streamtype=5;profile-level-id=15;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3;config=")
                    .append(AacPacket.getConfig(sampleRate, channels)).append("\r\n");
            sb.append("a=control:trackID=1\r\n");
        }
        return sb.toString();
    }

    private static String base64(byte[] b) {
        // NO_WRAP keeps the encoding on one line, since an SDP attribute or header line cannot be
        // broken.
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /**
     * A request with the next CSeq, the session once known and the credentials once asked for.
     */
    public String createRequest(String method, String uri, String headers, String body) {
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(' ').append(uri).append(" RTSP/1.0\r\n");
        // Every call takes a new number, including a retry after 401 and TEARDOWN.
        sb.append("CSeq: ").append(++cSeq).append("\r\n");
        if (sessionId != null) {
            sb.append("Session: ").append(sessionId).append("\r\n");
        }
        // Null until onUnauthorized has accepted a challenge, so early requests go without
        // credentials.
        String authorization = createAuthorization(method, uri);
        if (authorization != null) {
            sb.append("Authorization: ").append(authorization).append("\r\n");
        }
        // headers is raw header text without a trailing line break; one CRLF is appended after it.
        if (headers != null) {
            sb.append(headers).append("\r\n");
        }
        // Content-Length counts UTF-8 bytes rather than characters, so a non-ASCII body still gets
        // the right length.
        byte[] content = body != null ? body.getBytes(StandardCharsets.UTF_8) : null;
        if (content != null) {
            // Any body is labelled as SDP.
            sb.append("Content-Type: application/sdp\r\n");
            sb.append("Content-Length: ").append(content.length).append("\r\n");
        }
        sb.append("\r\n");
        if (body != null) {
            sb.append(body);
        }
        return sb.toString();
    }

    /**
     * Transport header of a SETUP for a track: interleaved channels 2n and 2n+1 over TCP, or the
     * local RTP/RTCP ports over UDP.
     */
    public String createTransport(int trackId, int[] clientPorts) {
        if (protocol == Protocol.TCP) {
            // Track n uses channels 2n and 2n+1, so track 0 gets 0-1 and track 1 gets 2-3;
            // mode=record because this side sends the media.
            return "Transport: RTP/AVP/TCP;unicast;interleaved=" + (2 * trackId) + "-" + (2 * trackId + 1) + ";mode=record";
        }
        // Over UDP clientPorts must hold the local RTP and RTCP ports, as returned by
        // RtspSender.getLocalPorts after openUdpSockets.
        return "Transport: RTP/AVP;unicast;client_port=" + clientPorts[0] + "-" + clientPorts[1] + ";mode=record";
    }

    /**
     * Takes the session id and the track's ports from a SETUP response: the server's UDP ports, or
     * the interleaved channels it chose; null when the transport names neither.
     */
    public int[] onSetupResponse(int trackId, Response response) {
        String session = response.headers.get("Session");
        if (session != null) {
            // Drops parameters after the id: "12345678;timeout=60" becomes 12345678.
            int i = session.indexOf(';');
            sessionId = (i >= 0 ? session.substring(0, i) : session).trim();
        }
        String transport = response.headers.get("Transport");
        if (transport == null) {
            // With no Transport over TCP, the channels this side asked for are assumed; over UDP
            // the server ports are unknown, so the result is null.
            return protocol == Protocol.TCP ? new int[]{2 * trackId, 2 * trackId + 1} : null;
        }
        Matcher m = (protocol == Protocol.TCP ? INTERLEAVED : SERVER_PORT).matcher(transport);
        if (!m.find()) {
            return protocol == Protocol.TCP ? new int[]{2 * trackId, 2 * trackId + 1} : null;
        }
        int[] ports = {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
        // Only UDP server ports are remembered; TCP channels are just returned to the caller.
        if (protocol == Protocol.UDP) {
            serverPorts[trackId] = ports;
        }
        return ports;
    }

    /**
     * Reads one response, skipping interleaved data frames before it.
     */
    public Response readResponse(InputStream in) throws IOException {
        Response response = new Response();
        String line = readLine(in);
        // Blank lines ahead of the status line are skipped.
        while (line.length() == 0) {
            line = readLine(in);
        }
        // A limit of 3 keeps the reason phrase whole: "RTSP/1.0 401 Unauthorized" gives version,
        // code and reason.
        String[] status = line.split(" ", 3);
        if (status.length < 2 || !status[0].startsWith("RTSP/")) {
            throw new IOException("Bad response: " + line);
        }
        // A non-numeric code throws NumberFormatException here.
        response.code = Integer.parseInt(status[1]);
        response.status = line;
        // Headers end at the first empty line; a line without a colon, or with the colon first, is
        // ignored.
        while ((line = readLine(in)).length() > 0) {
            int i = line.indexOf(':');
            if (i > 0) {
                response.headers.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
            }
        }
        String length = response.headers.get("Content-Length");
        if (length != null) {
            byte[] body = new byte[Integer.parseInt(length.trim())];
            int n = 0;
            // read may return fewer bytes than asked, so the loop runs until the declared length
            // is filled.
            while (n < body.length) {
                int r = in.read(body, n, body.length - n);
                if (r < 0) {
                    throw new IOException("Connection closed");
                }
                n += r;
            }
            response.body = new String(body, StandardCharsets.UTF_8);
        }
        return response;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c = in.read();
        // an interleaved frame: '$', channel, 16-bit length, data
        while (sb.length() == 0 && c == '$') {
            // The channel byte is dropped.
            in.read();
            // Big-endian length: bytes 0x01 0x2C mean 300 data bytes to skip. Frames are skipped
            // only where a line would begin.
            int length = (in.read() << 8) | in.read();
            for (int i = 0; i < length; i++) {
                in.read();
            }
            c = in.read();
        }
        // A line ends at \n and every \r is dropped, so both CRLF and bare LF endings are
        // accepted.
        while (c != '\n') {
            if (c < 0) {
                throw new IOException("Connection closed");
            }
            if (c != '\r') {
                sb.append((char) c);
            }
            c = in.read();
        }
        return sb.toString();
    }

    /**
     * Takes the challenge of a 401 response. True when credentials are set and the request can be
     * sent again with them.
     */
    public boolean onUnauthorized(Response response) {
        String challenge = response.headers.get("WWW-Authenticate");
        // With no challenge or no credentials, false stops the caller from retrying.
        if (challenge == null || !hasAuth()) {
            return false;
        }
        // Checks for the Digest scheme ignoring case; any other scheme is answered with Basic.
        if (challenge.regionMatches(true, 0, "Digest", 0, 6)) {
            basicAuth = false;
            // Cleared so values from an earlier challenge do not carry over.
            realm = nonce = opaque = qop = null;
            nonceCount = 0;
            // Parses what follows the six letters of "Digest".
            Matcher m = AUTH_PARAM.matcher(challenge.substring(6));
            while (m.find()) {
                String value = m.group(2) != null ? m.group(2) : m.group(3);
                switch (m.group(1).toLowerCase()) {
                    case "realm": realm = value; break;
                    case "nonce": nonce = value; break;
                    case "opaque": opaque = value; break;
                    case "qop":
                        // of the offered protection qualities only "auth" is used
                        for (String q : value.split(",")) {
                            if (q.trim().equals("auth")) {
                                qop = "auth";
                            }
                        }
                        break;
                }
            }
            // A digest challenge without a nonce cannot be answered.
            return nonce != null;
        }
        basicAuth = true;
        return true;
    }

    private String createAuthorization(String method, String uri) {
        if (nonce != null) {
            // HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri), as in HTTP digest (RFC
            // 2617).
            String ha1 = AuthUtil.getMd5Hash(user + ":" + realm + ":" + password);
            String ha2 = AuthUtil.getMd5Hash(method + ":" + uri);
            StringBuilder sb = new StringBuilder("Digest username=\"").append(user)
                    .append("\", realm=\"").append(realm)
                    .append("\", nonce=\"").append(nonce)
                    .append("\", uri=\"").append(uri).append("\"");
            if (qop != null) {
                // Eight hex digits counting the requests under this nonce: the first gives
                // 00000001.
                String nc = String.format("%08x", ++nonceCount);
                // The client nonce is the first 16 hex characters of an MD5 of the time and a
                // random number.
                String cnonce = AuthUtil.getMd5Hash(System.nanoTime() + ":" + Math.random()).substring(0, 16);
                sb.append(", qop=").append(qop).append(", nc=").append(nc).append(", cnonce=\"").append(cnonce)
                        .append("\", response=\"").append(AuthUtil.getMd5Hash(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2)).append("\"");
            } else {
                // Without qop, response = MD5(HA1:nonce:HA2).
                sb.append(", response=\"").append(AuthUtil.getMd5Hash(ha1 + ":" + nonce + ":" + ha2)).append("\"");
            }
            if (opaque != null) {
                sb.append(", opaque=\"").append(opaque).append("\"");
            }
            return sb.toString();
        }
        // Digest is checked first, so once a nonce is held it is used.
        if (basicAuth) {
            // Basic credentials are base64 of user:password.
            return "Basic " + base64((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }
}
