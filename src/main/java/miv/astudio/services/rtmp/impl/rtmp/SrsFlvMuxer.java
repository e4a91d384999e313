/*
 * Publishes H.264 and AAC to an RTMP or RTMPS server as FLV tags over one socket. start parses the
 * URL and opens the socket on its own thread. It connects, retrying with Adobe-style auth when
 * refused, then runs createStream and publish, reports success and starts the stream's sending
 * thread. That thread calls process, while the connecting thread stays in readStatus waiting for
 * status messages. socket, connection, published and running are shared between these threads and
 * stop. Metadata and sequence headers are built once, on the first buffer process sends, from the
 * setters' values at that moment.
 */
package miv.astudio.services.rtmp.impl.rtmp;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import miv.astudio.common.L;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.service.ServiceOutputStream;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferAudio;
import miv.astudio.debug.Connections;

/**
 * Publishes H.264 and AAC as FLV tags to an RTMP server. start() connects on its own thread
 * (handshake, connect with Adobe-style auth when the server asks and a user is set, createStream,
 * publish), reports through ConnectCheckerRtmp, then starts the stream's sending thread, whose
 * process() calls write straight to the socket.
 */
public class SrsFlvMuxer {
    private static final String TAG = "SrsFlvMuxer";

    /** AAC sampling frequencies; the index is the AudioSpecificConfig frequency index. */
    public static final int[] AudioSampleRateList = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private static final Pattern URL_PATTERN = Pattern.compile("^(rtmps?)://([^/:]+)(?::(\\d+))?/(.+)$");
    private static final int TIMEOUT_MS = 10000;
    /**
     * Chunk stream ids that keep commands, stream-level messages, audio and video on separate
     * chunk streams.
     */
    private static final int CSID_COMMAND = 3, CSID_STREAM = 4, CSID_AUDIO = 6, CSID_VIDEO = 7;
    /**
     * Only these transactions have their replies awaited through isResult; releaseStream,
     * FCPublish and publish use 2, 3 and 5 and get no matched reply.
     */
    private static final int TX_CONNECT = 1, TX_CREATE_STREAM = 4;
    private static final int FLV_CODEC_AVC = 7, FLV_CODEC_AAC = 10;
    private static final int NAL_SPS = 7, NAL_PPS = 8, NAL_AUD = 9;

    private final ConnectCheckerRtmp connectChecker;
    /**
     * Cleared by stop or by the first fail; the compareAndSet in fail makes the failure callback
     * fire at most once.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Written on the connecting thread and read by process and stop on other threads, hence
     * volatile.
     */
    private volatile Socket socket;
    private volatile RtmpConnection connection;
    private volatile boolean published;
    private String user, password;
    private String key;
    private int streamId;

    private int width, height;
    private byte[] sps, pps;
    private boolean stereo;
    private int sampleRate;
    private boolean headersSent, keyFrameSent;

    public SrsFlvMuxer(ConnectCheckerRtmp connectChecker) {
        this.connectChecker = connectChecker;
    }

    public void setAuthorization(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** Connects and publishes on a new thread; the stream's sending thread starts once published. */
    public void start(String url, ServiceOutputStream stream) {
        // Set before the thread starts so that open can see a stop that comes while connecting and
        // throw "Stopped".
        running.set(true);
        ThreadEx.start(TAG, () -> {
            try {
                publish(url);
                L.i(TAG, "published " + key);
                connectChecker.onConnectionSuccessRtmp();
                stream.startThread();
                // The setup read timeout is lifted so readStatus can block as long as the server
                // sends nothing.
                socket.setSoTimeout(0);
                // Keeps this thread until running is cleared or a read fails; an error status or a
                // failed read goes to fail.
                readStatus();
            } catch (Exception e) {
                fail(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        });
    }

    public void setVideoResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Annex-B SPS and PPS; the start codes are dropped. */
    public void setSpsPPs(ByteBuffer sps, ByteBuffer pps) {
        this.sps = withoutStartCode(sps);
        this.pps = withoutStartCode(pps);
    }

    public void setIsStereo(boolean stereo) {
        this.stereo = stereo;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * One encoded buffer as an FLV tag. Metadata and sequence headers go first; replayed codec
     * config buffers are skipped, as the headers are built from setSpsPPs, setSampleRate and
     * setIsStereo; video starts at the first key frame.
     */
    public void process(DataByteBuffer data) {
        RtmpConnection c = connection;
        // Buffers are dropped before publish completes and after stop or fail.
        if (!published || !running.get())
            return;
        try {
            if (!headersSent) {
                // Set before sending, so a failed header send is not retried on the next buffer.
                headersSent = true;
                sendHeaders(c);
            }
            // Codec config buffers are skipped after the header check, so even one of them
            // triggers the headers.
            if (data.isInitData())
                return;
            // Microseconds to the millisecond RTMP timestamp, negatives clamped to 0: 1 234 567 us
            // gives 1234.
            long time = Math.max(0, data.getTimeStampMus() / 1000);
            if (data instanceof DataByteBufferAudio) {
                c.send(CSID_AUDIO, RtmpConnection.MSG_AUDIO, streamId, time, audioTag(1, bytes(data.getBuffer())));
            } else {
                boolean key = data.isKeyData();
                // Video buffers before the first key frame are dropped so the server starts at a
                // decodable frame.
                if (!keyFrameSent && !key)
                    return;
                keyFrameSent = true;
                byte[] tag = videoNaluTag(key, bytes(data.getBuffer()));
                // A null tag means the buffer held only SPS, PPS or delimiters, so nothing is
                // sent.
                if (tag != null)
                    c.send(CSID_VIDEO, RtmpConnection.MSG_VIDEO, streamId, time, tag);
            }
        } catch (IOException e) {
            // Only I/O errors are caught; fail closes the socket and reports once.
            fail("Connection failed: " + e.getMessage());
        }
    }

    /** Ends the stream politely when the connection is idle, then closes it. */
    public void stop() {
        running.set(false);
        RtmpConnection c = connection;
        // deleteStream goes out only if publish completed, with transaction 0 and the stream id as
        // argument.
        if (c != null && published) {
            try {
                c.sendIfIdle(CSID_COMMAND, RtmpConnection.MSG_COMMAND, 0, 0, command("deleteStream", 0, null, streamId));
            } catch (IOException ignored) {
            }
        }
        // Closing the socket makes the blocked read in readStatus fail; fail then finds running
        // already false and reports nothing.
        closeSocket();
    }

    private void fail(String reason) {
        if (running.compareAndSet(true, false)) {
            L.i(TAG, "failed: " + reason);
            // The socket is closed before the callback, so the listener never sees a live
            // connection after a failure.
            closeSocket();
            connectChecker.onConnectionFailedRtmp(reason);
        }
    }

    private void closeSocket() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            Connections.remove(s);
        }
    }

    // rtmp[s]://host[:port]/app[/more]/key[?query]: the key is the last path segment
    private void publish(String url) throws Exception {
        Matcher m = URL_PATTERN.matcher(url);
        if (!m.matches())
            throw new IOException("Invalid RTMP url");
        boolean tls = "rtmps".equals(m.group(1));
        String host = m.group(2);
        int port = m.group(3) != null ? Integer.parseInt(m.group(3)) : tls ? 443 : 1935;
        String path = m.group(4);
        // The key ends at the last slash before any query, e.g. "live/sub/abc?token=1" gives app
        // "live/sub" and key "abc?token=1".
        int query = path.indexOf('?');
        int slash = path.lastIndexOf('/', query < 0 ? path.length() : query);
        // Refuses an empty app (slash at 0 or none) and an empty key (slash last).
        if (slash <= 0 || slash == path.length() - 1)
            throw new IOException("Invalid RTMP url");
        String app = path.substring(0, slash);
        key = path.substring(slash + 1);
        String tcUrl = m.group(1) + "://" + host + (m.group(3) != null ? ":" + port : "") + "/" + app;

        // A server asking for Adobe-style auth refuses twice: first for the user, then with the
        // salt and challenge the answer is made from. Each try is a new connection.
        String auth = "";
        // tries reaches at most 2, so at most three connections are made: plain, with the user,
        // then with the response.
        for (int tries = 0; ; tries++) {
            open(host, port, tls);
            // The auth query is appended to both the app name and tcUrl.
            String error = connect(app + auth, tcUrl + auth);
            if (error == null)
                break;
            // The refused connection is closed before adobeAuth runs, and open makes a new socket
            // on the next pass.
            connection.close();
            String next = adobeAuth(error);
            // A refusal that adobeAuth can't answer, or a third refusal, ends publishing with the
            // server's reason.
            if (next == null || tries >= 2)
                throw new IOException(error);
            auth = next;
        }
        if (auth.length() > 0)
            connectChecker.onAuthSuccessRtmp();

        RtmpConnection c = connection;
        c.send(CSID_COMMAND, RtmpConnection.MSG_COMMAND, 0, 0, command("releaseStream", 2, null, key));
        c.send(CSID_COMMAND, RtmpConnection.MSG_COMMAND, 0, 0, command("FCPublish", 3, null, key));
        // readCommand skips any replies to releaseStream and FCPublish until the createStream
        // result arrives.
        c.send(CSID_COMMAND, RtmpConnection.MSG_COMMAND, 0, 0, command("createStream", TX_CREATE_STREAM, (Object) null));
        List<Object> result;
        do {
            result = readCommand(c);
        } while (!isResult(result, TX_CREATE_STREAM));
        // A createStream result carries the new stream id as an AMF number in its fourth element.
        if (!"_result".equals(result.get(0)) || result.size() < 4 || !(result.get(3) instanceof Double))
            throw new IOException("createStream refused");
        streamId = ((Double) result.get(3)).intValue();

        c.send(CSID_STREAM, RtmpConnection.MSG_COMMAND, streamId, 0, command("publish", 5, null, key, "live"));
        // status returns null for other commands and throws on an error level, so this loop ends
        // only at Publish.Start or by exception.
        while (true) {
            String code = status(readCommand(c));
            if ("NetStream.Publish.Start".equals(code))
                break;
        }
        // Set last, so process sends nothing until the stream is ready.
        published = true;
    }

    private void open(String host, int port, boolean tls) throws Exception {
        Socket s = tls ? CreateSSLSocket.createSSlSocket() : new Socket();
        // Stored before connecting so that stop or fail can close a socket that is still
        // connecting.
        socket = s;
        if (!running.get())
            throw new IOException("Stopped");
        s.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
        Connections.add(host + ":" + port, s);
        // The timeout bounds the handshake and every setup reply; start lifts it once published.
        s.setSoTimeout(TIMEOUT_MS);
        s.setTcpNoDelay(true);
        if (tls) {
            ((SSLSocket) s).startHandshake();
            // SSLSocket checks the certificate chain but not the host name, so the default HTTPS
            // host name verifier is applied to the session.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ((SSLSocket) s).getSession()))
                throw new SSLPeerUnverifiedException("Certificate does not match " + host);
        }
        RtmpConnection c = new RtmpConnection(s);
        c.handshake();
        // Assigned only after the handshake, so other threads never see a connection that isn't
        // ready.
        connection = c;
    }

    /** Returns null when accepted, else the server's reason. */
    private String connect(String app, String tcUrl) throws IOException {
        // LinkedHashMap keeps the insertion order for the connect object.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("app", app);
        params.put("type", "nonprivate");
        params.put("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
        params.put("swfUrl", tcUrl);
        params.put("tcUrl", tcUrl);
        connection.send(CSID_COMMAND, RtmpConnection.MSG_COMMAND, 0, 0, command("connect", TX_CONNECT, params));
        List<Object> result;
        do {
            result = readCommand(connection);
        } while (!isResult(result, TX_CONNECT));
        if ("_result".equals(result.get(0)))
            return null;
        // A refusal carries an info object as its fourth element; description is preferred over
        // code as the reason.
        Map<?, ?> info = result.size() > 3 && result.get(3) instanceof Map ? (Map<?, ?>) result.get(3) : null;
        Object description = info != null ? info.get("description") : null;
        Object code = info != null ? info.get("code") : null;
        return description != null ? description.toString() : code != null ? code.toString() : "Connection refused";
    }

    /** The next part of the app and tcUrl for Adobe-style auth, or null when it can't go on. */
    private String adobeAuth(String error) throws Exception {
        // Auth goes on only with a non-empty user and a refusal text that mentions authmod=adobe.
        if (user == null || user.length() == 0 || !error.contains("authmod=adobe"))
            return null;
        // First stage: the server wants the user name before sending a challenge.
        if (error.contains("code=403 need auth"))
            return "?authmod=adobe&user=" + user;
        int at = error.indexOf("?reason=needauth");
        if (at < 0)
            return null;
        Map<String, String> params = new LinkedHashMap<>();
        // Pairs after "?" such as "salt=abc" go into params; a pair without "=" or with an empty
        // name is skipped.
        for (String pair : error.substring(at + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq), pair.substring(eq + 1).trim());
        }
        String salt = params.get("salt");
        String challenge = params.get("challenge");
        String opaque = params.get("opaque");
        // Eight hex digits of client challenge, sent back in the query.
        String clientChallenge = String.format("%08x", new Random().nextInt());
        String hash = md5Base64(user + salt + password);
        // response = Base64(MD5(Base64(MD5(user + salt + password)) + opaque, else challenge, else
        // empty + clientChallenge)).
        String response = md5Base64(hash + (opaque != null ? opaque : challenge != null ? challenge : "") + clientChallenge);
        return "?authmod=adobe&user=" + user + "&challenge=" + clientChallenge + "&response=" + response +
                (opaque != null ? "&opaque=" + opaque : "");
    }

    private static String md5Base64(String text) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps line breaks out of the value placed in the query.
        return Base64.encodeToString(md5, Base64.NO_WRAP);
    }

    // After publishing only status messages matter: an error from the server ends the stream.
    private void readStatus() throws IOException {
        while (running.get())
            status(readCommand(connection));
    }

    /** The code of an onStatus message, or null for other commands; an error level throws. */
    private static String status(List<Object> command) throws IOException {
        // onStatus is laid out as name, transaction, null and an info object; anything else yields
        // null.
        if (command.size() < 4 || !"onStatus".equals(command.get(0)) || !(command.get(3) instanceof Map))
            return null;
        Map<?, ?> info = (Map<?, ?>) command.get(3);
        Object code = info.get("code");
        // An error level becomes an IOException, whose message ends up as the fail reason.
        if ("error".equals(info.get("level"))) {
            Object description = info.get("description");
            throw new IOException(code + (description != null ? ": " + description : ""));
        }
        return code != null ? code.toString() : null;
    }

    private static boolean isResult(List<Object> command, int transaction) {
        // _error matches too, so connect can read a refusal instead of waiting past it.
        return command.size() > 1 && ("_result".equals(command.get(0)) || "_error".equals(command.get(0))) &&
                command.get(1) instanceof Double && ((Double) command.get(1)).intValue() == transaction;
    }

    private static List<Object> readCommand(RtmpConnection c) throws IOException {
        while (true) {
            RtmpConnection.Message m = c.read();
            // Non-command messages are read and dropped.
            if (m.type == RtmpConnection.MSG_COMMAND) {
                List<Object> command = Amf0.readAll(ByteBuffer.wrap(m.payload));
                L.i(TAG, "server: " + command);
                return command;
            }
        }
    }

    private static byte[] command(String name, int transaction, Object... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Amf0.write(out, name);
        Amf0.write(out, (double) transaction);
        for (Object arg : args)
            Amf0.write(out, arg instanceof Integer ? (double) (Integer) arg : arg);
        return out.toByteArray();
    }

    private void sendHeaders(RtmpConnection c) throws IOException {
        Map<String, Object> meta = new LinkedHashMap<>();
        // Video fields go in only with a resolution set, audio fields only with a sample rate set.
        meta.put("duration", 0.0);
        if (width > 0) {
            meta.put("width", (double) width);
            meta.put("height", (double) height);
            meta.put("videocodecid", (double) FLV_CODEC_AVC);
        }
        if (sampleRate > 0) {
            meta.put("audiocodecid", (double) FLV_CODEC_AAC);
            meta.put("audiosamplerate", (double) sampleRate);
            meta.put("audiosamplesize", 16.0);
            meta.put("stereo", stereo);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // @setDataFrame makes the server keep onMetaData for players that join later.
        Amf0.write(out, "@setDataFrame");
        Amf0.write(out, "onMetaData");
        Amf0.writeEcmaArray(out, meta);
        c.send(CSID_STREAM, RtmpConnection.MSG_DATA, streamId, 0, out.toByteArray());

        // Sequence headers are sent at time 0, after the metadata and before any frame.
        if (sps != null && pps != null)
            c.send(CSID_VIDEO, RtmpConnection.MSG_VIDEO, streamId, 0, avcSequenceHeader(sps, pps));
        if (sampleRate > 0)
            c.send(CSID_AUDIO, RtmpConnection.MSG_AUDIO, streamId, 0, audioTag(0, audioSpecificConfig(sampleRate, stereo ? 2 : 1)));
    }

    /** Video tag with the AVCDecoderConfigurationRecord: one SPS, one PPS, 4-byte NAL lengths. */
    static byte[] avcSequenceHeader(byte[] sps, byte[] pps) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 0x10 marks a key frame; the next four bytes are packet type 0 and a zero composition
        // time.
        out.write(0x10 | FLV_CODEC_AVC);
        out.write(0); // AVC sequence header
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1); // configurationVersion
        // The SPS bytes after its NAL header byte give profile, constraints and level, so sps
        // needs at least four bytes.
        out.write(sps[1]); // profile_idc
        out.write(sps[2]); // constraint flags
        out.write(sps[3]); // level_idc
        out.write(0xFF); // reserved bits, lengthSizeMinusOne = 3
        out.write(0xE1); // reserved bits, one SPS
        // Lengths are 16-bit big-endian; ByteArrayOutputStream.write keeps only the low 8 bits of
        // each value.
        out.write(sps.length >>> 8);
        out.write(sps.length);
        out.write(sps, 0, sps.length);
        out.write(1); // one PPS
        out.write(pps.length >>> 8);
        out.write(pps.length);
        out.write(pps, 0, pps.length);
        return out.toByteArray();
    }

    /**
     * Video tag of the NAL units of one Annex-B access unit, each with a 4-byte length instead of
     * its start code. SPS, PPS and access unit delimiters are left out. Null when nothing is left.
     */
    static byte[] videoNaluTag(boolean key, byte[] annexB) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(annexB.length + 16);
        // Frame type 1 for key frames and 2 for inter frames, in the high nibble beside codec 7.
        out.write((key ? 0x10 : 0x20) | FLV_CODEC_AVC);
        out.write(1); // AVC NALU
        out.write(0); // composition time 0: no B-frames
        out.write(0);
        out.write(0);
        int start = -1;
        // i == length is visited once to flush the last NAL. For 00 00 00 01 65 AA 00 00 01 41 BB,
        // a start code is found at 1, then 6, and the end flushes 41 BB, giving NALs 65 AA and 41
        // BB, each with a 4-byte length.
        for (int i = 0; i <= annexB.length; ) {
            boolean startCode = i + 2 < annexB.length && annexB[i] == 0 && annexB[i + 1] == 0 && annexB[i + 2] == 1;
            if (startCode || i == annexB.length) {
                if (start >= 0) {
                    int end = i;
                    while (end > start && annexB[end - 1] == 0)
                        end--; // zero of a 4-byte start code, or trailing zeros
                    // An empty NAL is treated as a delimiter so it is skipped.
                    int type = end > start ? annexB[start] & 0x1F : NAL_AUD;
                    if (type != NAL_SPS && type != NAL_PPS && type != NAL_AUD) {
                        out.write(RtmpConnection.int32(end - start), 0, 4);
                        out.write(annexB, start, end - start);
                    }
                }
                if (i == annexB.length)
                    break;
                i += 3;
                start = i;
            } else {
                i++;
            }
        }
        // Five bytes is only the tag header, meaning no NAL unit was written.
        return out.size() > 5 ? out.toByteArray() : null;
    }

    /** AudioSpecificConfig of AAC LC: object type 2, frequency index, channel configuration. */
    static byte[] audioSpecificConfig(int sampleRate, int channels) {
        // Index 4 (44100) is the fallback for a rate not in the list.
        int index = 4;
        for (int i = 0; i < AudioSampleRateList.length; i++)
            if (AudioSampleRateList[i] == sampleRate)
                index = i;
        // Five bits of object type, the frequency index split across both bytes, then the channel
        // count: 44100 stereo gives 12 10, 48000 mono gives 11 88.
        return new byte[]{(byte) ((2 << 3) | (index >> 1)), (byte) (((index & 1) << 7) | (channels << 3))};
    }

    // AAC audio tag: format 10, 44 kHz, 16-bit, stereo as FLV requires for AAC; type 0 is the
    // sequence header, 1 a raw frame
    private static byte[] audioTag(int type, byte[] data) {
        byte[] tag = new byte[2 + data.length];
        // 0xAF: AAC in the high nibble, then rate, size and channel bits set to their highest
        // values.
        tag[0] = (byte) ((FLV_CODEC_AAC << 4) | (3 << 2) | (1 << 1) | 1);
        tag[1] = (byte) type;
        System.arraycopy(data, 0, tag, 2, data.length);
        return tag;
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] b = new byte[buffer.remaining()];
        // duplicate leaves the caller's buffer position untouched.
        buffer.duplicate().get(b);
        return b;
    }

    private static byte[] withoutStartCode(ByteBuffer buffer) {
        byte[] b = bytes(buffer);
        int i = 0;
        // Leading zeros are skipped but never the last byte; a following 1 after at least two
        // zeros marks a start code.
        while (i < b.length - 1 && b[i] == 0)
            i++;
        // 00 00 00 01 67 … gives i = 4, so the NAL starts at 67; a buffer without a start code is
        // kept whole.
        if (i >= 2 && b[i] == 1)
            i++;
        else
            i = 0;
        byte[] nal = new byte[b.length - i];
        System.arraycopy(b, i, nal, 0, nal.length);
        return nal;
    }
}
