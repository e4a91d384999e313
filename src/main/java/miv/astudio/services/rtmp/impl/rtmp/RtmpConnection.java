/*
 * Speaks RTMP over one connected socket. handshake must be called first; after that, send and
 * sendIfIdle write whole messages and read returns the next whole message that is not protocol
 * control. Outgoing messages are cut at outChunkSize while sendLock is held, so chunks from
 * different threads never interleave. Incoming chunks are collected per chunk stream id in
 * inStreams. read also applies chunk size, abort and window size messages, answers pings and sends
 * acknowledgements, and it is meant for one thread, because inStreams, inChunkSize and the byte
 * counters are not guarded.
 */
package miv.astudio.services.rtmp.impl.rtmp;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import miv.astudio.debug.Connections;
import miv.astudio.debug.InputStreamEx;
import miv.astudio.debug.OutputStreamEx;

/**
 * The RTMP byte layer over a connected socket: the plain handshake, messages cut into chunks on
 * the way out and put together on the way in, and the protocol control messages (chunk size,
 * acknowledgement window, ping) answered here.
 */
class RtmpConnection {
    static final int MSG_SET_CHUNK_SIZE = 1, MSG_ABORT = 2, MSG_ACK = 3, MSG_USER_CONTROL = 4,
            MSG_WINDOW_ACK_SIZE = 5, MSG_AUDIO = 8, MSG_VIDEO = 9, MSG_DATA = 18, MSG_COMMAND = 20;
    /**
     * Chunk stream 2 carries protocol control messages in RTMP.
     */
    static final int CSID_CONTROL = 2;

    private static final int HANDSHAKE_SIZE = 1536;
    /**
     * Announced at the end of the handshake; until then outgoing chunks use the RTMP default of
     * 128.
     */
    private static final int OUT_CHUNK_SIZE = 4096;
    /**
     * A 3-byte timestamp field holding this value means the real value follows in a 4-byte
     * extended field.
     */
    private static final int EXTENDED = 0xFFFFFF;
    /**
     * User control event types: the server sends 6 and the reply carries 7.
     */
    private static final int PING_REQUEST = 6, PING_RESPONSE = 7;

    /**
     * One whole message; on read the timestamp is absolute, rebuilt from the header deltas.
     */
    static class Message {
        int type;
        int streamId;
        long timestamp;
        byte[] payload;
    }

    // state of one incoming chunk stream: the last header and the message being put together
    private static class InChunkStream {
        /**
         * length, type and streamId come from the last full header. delta is reused when a type 3
         * chunk starts a message, filled counts payload bytes received, and payload is null
         * between messages.
         */
        int length, type, streamId;
        long timestamp, delta;
        boolean extended;
        byte[] payload;
        int filled;
    }

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final ReentrantLock sendLock = new ReentrantLock();
    /**
     * Keyed by chunk stream id.
     */
    private final HashMap<Integer, InChunkStream> inStreams = new HashMap<>();
    private int inChunkSize = 128;
    private int outChunkSize = 128;
    /**
     * bytesRead counts every byte received, the handshake included. A windowAckSize of 0, before
     * the server sets one, means no acknowledgements are sent.
     */
    private long windowAckSize, bytesRead, bytesAcked;

    RtmpConnection(Socket socket) throws IOException {
        this.socket = socket;
        in = new BufferedInputStream(new InputStreamEx(socket.getInputStream()));
        out = new OutputStreamEx(socket.getOutputStream());
    }

    /**
     * C0+C1 with time and zero fields 0 and random bytes, S0+S1 read, C2 echoing S1, S2 read.
     * Then the larger outgoing chunk size is announced.
     */
    void handshake() throws IOException {
        // C0 is version byte 3. C1 bytes 1–8 (time and zero) stay 0, and random fills the
        // remaining 1528 bytes.
        byte[] c0c1 = new byte[1 + HANDSHAKE_SIZE];
        byte[] random = new byte[HANDSHAKE_SIZE - 8];
        new Random().nextBytes(random);
        c0c1[0] = 3;
        System.arraycopy(random, 0, c0c1, 9, random.length);
        out.write(c0c1);
        out.flush();

        // S0 must name version 3.
        int version = readByte();
        if (version != 3)
            throw new IOException("Unsupported RTMP version " + version);
        // S1 is echoed unchanged as C2; S2 is read and not checked.
        byte[] s1 = readFully(new byte[HANDSHAKE_SIZE]);
        out.write(s1);
        out.flush();
        readFully(new byte[HANDSHAKE_SIZE]);

        send(CSID_CONTROL, MSG_SET_CHUNK_SIZE, 0, 0, int32(OUT_CHUNK_SIZE));
        // The local size changes only after the announcement is sent, since the peer reads at the
        // old size until it processes that message.
        outChunkSize = OUT_CHUNK_SIZE;
    }

    void send(int csid, int type, int streamId, long timestamp, byte[] payload) throws IOException {
        // Blocks until any other sender has finished its whole message.
        sendLock.lock();
        try {
            write(csid, type, streamId, timestamp, payload);
        } finally {
            sendLock.unlock();
        }
    }

    /** Sends only when no other thread is sending, so a caller never waits on a stalled write. */
    boolean sendIfIdle(int csid, int type, int streamId, long timestamp, byte[] payload) throws IOException {
        // tryLock fails only while another thread holds the lock; the message is then not sent and
        // false tells the caller.
        if (!sendLock.tryLock())
            return false;
        try {
            write(csid, type, streamId, timestamp, payload);
            return true;
        } finally {
            sendLock.unlock();
        }
    }

    // Type 0 header on the first chunk, type 3 headers on the rest; a timestamp from 0xFFFFFF on
    // goes into the extended field, repeated in every chunk.
    private void write(int csid, int type, int streamId, long timestamp, byte[] payload) throws IOException {
        // For example, timestamp 0x1000000 puts 0xFFFFFF in the header and the real value in 4
        // extra bytes.
        boolean extended = timestamp >= EXTENDED;
        // Ceiling division with at least one chunk; for example, 10000 bytes at 4096 gives 3
        // chunks, and an empty payload gives 1.
        int chunks = Math.max(1, (payload.length + outChunkSize - 1) / outChunkSize);
        int extra = extended ? 4 : 0;
        // 12 header bytes (basic 1, timestamp 3, length 3, type 1, stream id 4), plus one basic
        // byte per further chunk, plus 4 bytes per chunk when extended. For example, 10000 bytes
        // gives 12 + 2 + 10000 = 10014.
        byte[] data = new byte[12 + extra + (chunks - 1) * (1 + extra) + payload.length];
        int p = 0;
        // Format bits 00 with csid in one byte, so csid must be 2–63.
        data[p++] = (byte) csid;
        p = put(data, p, extended ? EXTENDED : timestamp, 3);
        p = put(data, p, payload.length, 3);
        data[p++] = (byte) type;
        // The message stream id is little-endian, unlike every other header field.
        for (int i = 0; i < 4; i++)
            data[p++] = (byte) (streamId >>> (8 * i));
        for (int offset = 0; ; ) {
            if (extended)
                p = put(data, p, timestamp, 4);
            // The last chunk takes the remainder; with an empty payload the loop copies nothing
            // and stops after the header.
            int size = Math.min(outChunkSize, payload.length - offset);
            System.arraycopy(payload, offset, data, p, size);
            p += size;
            offset += size;
            if (offset >= payload.length)
                break;
            // A type 3 basic header for the next chunk: 0xC0 sets both format bits.
            data[p++] = (byte) (0xC0 | csid);
        }
        // One write and flush per message, still inside the caller's lock.
        out.write(data);
        out.flush();
    }

    /** Next message that is not protocol control; control messages are handled on the way. */
    Message read() throws IOException {
        while (true) {
            int basic = readByte();
            // The top 2 bits are the header format and the low 6 bits the chunk stream id.
            int fmt = basic >>> 6;
            int csid = basic & 0x3F;
            // Ids 0 and 1 select longer basic headers: 64 + next byte, or 64 + b1 + 256·b2. For
            // example, the bytes 1, 0x10, 0x01 give 64 + 16 + 256 = 336.
            if (csid == 0)
                csid = 64 + readByte();
            else if (csid == 1)
                csid = 64 + readByte() + 256 * readByte();
            InChunkStream s = inStreams.get(csid);
            // The first chunk on a new id gets fresh state with all fields at 0.
            if (s == null)
                inStreams.put(csid, s = new InChunkStream());

            // Formats 0–2 carry a timestamp field, absolute for 0 and a delta for 1 and 2. Formats
            // 0 and 1 add length and type, and format 0 adds the stream id.
            if (fmt < 3) {
                long time = readInt(3);
                if (fmt < 2) {
                    s.length = (int) readInt(3);
                    s.type = readByte();
                    if (fmt == 0)
                        s.streamId = Integer.reverseBytes((int) readInt(4));
                }
                // The flag is remembered so that type 3 chunks on this id skip their 4-byte
                // extended copy.
                s.extended = time == EXTENDED;
                if (s.extended)
                    time = readInt(4);
                // For example, format 0 with time 1000, then format 1 with 40, gives 1040; a type
                // 3 chunk starting the next message then gives 1080.
                if (fmt == 0) {
                    s.timestamp = time;
                    s.delta = 0;
                } else {
                    s.delta = time;
                    s.timestamp += time;
                }
                // A new header starts a new message, so any unfinished payload on this id is
                // dropped.
                s.payload = null;
            } else {
                if (s.extended)
                    readInt(4);
                // A type 3 chunk that starts a message repeats the previous delta; one that
                // continues a message leaves the timestamp alone.
                if (s.payload == null)
                    s.timestamp += s.delta;
            }
            if (s.payload == null) {
                s.payload = new byte[s.length];
                s.filled = 0;
            }
            // At most inChunkSize bytes per chunk; for example, a 300-byte message at 128 arrives
            // as 128, 128 and 44.
            int size = Math.min(inChunkSize, s.length - s.filled);
            readFully(s.payload, s.filled, size);
            s.filled += size;
            // Checked after every chunk, because the peer counts bytes and not messages.
            acknowledge();
            if (s.filled < s.length)
                continue;

            Message m = new Message();
            m.type = s.type;
            m.streamId = s.streamId;
            m.timestamp = s.timestamp;
            m.payload = s.payload;
            // Cleared so the next chunk on this id starts a new message.
            s.payload = null;
            if (!control(m))
                return m;
        }
    }

    private boolean control(Message m) throws IOException {
        switch (m.type) {
            case MSG_SET_CHUNK_SIZE:
                // The top bit is masked off; the new size applies to chunks read after this
                // message.
                inChunkSize = (int) (get(m.payload, 0, 4) & 0x7FFFFFFF);
                return true;
            case MSG_ABORT: {
                // The payload names a chunk stream id, and any partial message on that id is
                // discarded.
                InChunkStream s = inStreams.get((int) get(m.payload, 0, 4));
                if (s != null)
                    s.payload = null;
                return true;
            }
            case MSG_WINDOW_ACK_SIZE:
                windowAckSize = get(m.payload, 0, 4);
                return true;
            case MSG_USER_CONTROL:
                // A ping is a 2-byte event type followed by a 4-byte timestamp; the reply sends
                // the same bytes back with type 7.
                if (m.payload.length >= 6 && get(m.payload, 0, 2) == PING_REQUEST) {
                    byte[] pong = m.payload.clone();
                    put(pong, 0, PING_RESPONSE, 2);
                    send(CSID_CONTROL, MSG_USER_CONTROL, 0, 0, pong);
                }
                return true;
            case MSG_ACK:
            case 6: // set peer bandwidth: a publisher has nothing to limit
                return true;
            default:
                // Any other type is returned to the caller of read.
                return false;
        }
    }

    // the peer waits for an acknowledgement after each window of bytes it sent
    private void acknowledge() throws IOException {
        // For example, with a window of 2500000, an acknowledgement goes out each time 2500000
        // more bytes have arrived; it carries the total count cut to 32 bits.
        if (windowAckSize > 0 && bytesRead - bytesAcked >= windowAckSize) {
            bytesAcked = bytesRead;
            send(CSID_CONTROL, MSG_ACK, 0, 0, int32((int) bytesRead));
        }
    }

    void close() {
        try {
            // A failure to close is ignored, so close can be called on a socket that has already
            // failed.
            socket.close();
        } catch (IOException ignored) {
        }
        Connections.remove(socket);
    }

    private int readByte() throws IOException {
        int b = in.read();
        // A negative read means the stream ended, which is reported as an EOFException.
        if (b < 0)
            throw new EOFException("Connection closed by server");
        bytesRead++;
        return b;
    }

    private long readInt(int bytes) throws IOException {
        long value = 0;
        for (int i = 0; i < bytes; i++)
            value = (value << 8) | readByte();
        return value;
    }

    private byte[] readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
        return b;
    }

    private void readFully(byte[] b, int offset, int length) throws IOException {
        // A read call can return fewer bytes than asked, so the loop repeats until all have
        // arrived.
        while (length > 0) {
            int n = in.read(b, offset, length);
            if (n < 0)
                throw new EOFException("Connection closed by server");
            bytesRead += n;
            offset += n;
            length -= n;
        }
    }

    static byte[] int32(int value) {
        byte[] b = new byte[4];
        put(b, 0, value, 4);
        return b;
    }

    /**
     * Big-endian, mirroring get; returns the position after the last byte written.
     */
    private static int put(byte[] b, int p, long value, int bytes) {
        for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8)
            b[p++] = (byte) (value >>> shift);
        return p;
    }

    private static long get(byte[] b, int p, int bytes) {
        long value = 0;
        for (int i = 0; i < bytes; i++)
            value = (value << 8) | (b[p + i] & 0xFF);
        return value;
    }
}
