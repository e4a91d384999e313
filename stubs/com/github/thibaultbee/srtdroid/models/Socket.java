/*
 * Stand-in for srtdroid's com.github.thibaultbee.srtdroid.models.Socket: one SRT socket of
 * Debian's libsrt, driven through JNA (LibSrt). Failed calls throw a RuntimeException carrying
 * libsrt's last error text.
 */
package com.github.thibaultbee.srtdroid.models;

import android.util.Pair;

import com.github.thibaultbee.srtdroid.LibSrt;
import com.github.thibaultbee.srtdroid.enums.SockOpt;
import com.github.thibaultbee.srtdroid.enums.SockStatus;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Wraps one libsrt socket handle and calls libsrt through JNA for each operation. Any call that
 * returns a negative result goes through check, which throws a RuntimeException holding libsrt's
 * last error text, so callers never see error codes. toSockaddr packs addresses by hand into a
 * sockaddr_in (16 bytes) or a sockaddr_in6 (28 bytes), with the port in network order: port 9000
 * gives the bytes 0x23 and 0x28. fromSockaddr reads them back, and accept wraps the handle libsrt
 * returns in a new Socket.
 */
public class Socket {
    private static final LibSrt srt = LibSrt.INSTANCE;
    // Linux address families and the size of struct sockaddr_storage
    private static final short AF_INET = 2;
    private static final short AF_INET6 = 10;
    private static final int SOCKADDR_STORAGE = 128;

    private final int srtSocket;

    public Socket() {
        this(check(srt.srt_create_socket()));
    }

    private Socket(int srtSocket) {
        this.srtSocket = srtSocket;
    }

    private static int check(int res) {
        if (res < 0) {
            throw new RuntimeException(srt.srt_getlasterror_str());
        }
        return res;
    }

    /**
     * Integers, booleans and enums go as a C int, longs as int64_t, strings as their bytes.
     */
    public void setSockFlag(SockOpt opt, Object value) {
        Memory mem;
        if (value instanceof String) {
            byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            mem = new Memory(bytes.length + 1);
            mem.write(0, bytes, 0, bytes.length);
            check(srt.srt_setsockflag(srtSocket, opt.getValue(), mem, bytes.length));
            return;
        }
        if (value instanceof Long) {
            mem = new Memory(8);
            mem.setLong(0, (Long) value);
        } else {
            mem = new Memory(4);
            if (value instanceof Boolean) {
                mem.setInt(0, (Boolean) value ? 1 : 0);
            } else if (value instanceof Enum) {
                mem.setInt(0, ((Enum<?>) value).ordinal());
            } else {
                mem.setInt(0, (Integer) value);
            }
        }
        check(srt.srt_setsockflag(srtSocket, opt.getValue(), mem, (int) mem.size()));
    }

    /**
     * The value comes back by its size: 4 bytes as Integer, 8 as Long, 1 as Boolean, else a
     * String.
     */
    public Object getSockFlag(SockOpt opt) {
        Memory mem = new Memory(512);
        mem.clear();
        IntByReference len = new IntByReference((int) mem.size());
        check(srt.srt_getsockflag(srtSocket, opt.getValue(), mem, len));
        switch (len.getValue()) {
            case 4:
                return mem.getInt(0);
            case 8:
                return mem.getLong(0);
            case 1:
                return mem.getByte(0) != 0;
            default:
                return new String(mem.getByteArray(0, len.getValue()), StandardCharsets.UTF_8);
        }
    }

    public void bind(String address, int port) {
        Memory addr = toSockaddr(address, port);
        check(srt.srt_bind(srtSocket, addr, (int) addr.size()));
    }

    public void listen(int backlog) {
        check(srt.srt_listen(srtSocket, backlog));
    }

    /**
     * Blocks until a caller connects; closing this socket from another thread makes it throw.
     */
    public Pair<Socket, InetSocketAddress> accept() {
        Memory addr = new Memory(SOCKADDR_STORAGE);
        IntByReference len = new IntByReference(SOCKADDR_STORAGE);
        int accepted = check(srt.srt_accept(srtSocket, addr, len));
        return new Pair<>(new Socket(accepted), fromSockaddr(addr));
    }

    public void connect(String address, int port) {
        Memory addr = toSockaddr(address, port);
        check(srt.srt_connect(srtSocket, addr, (int) addr.size()));
    }

    public void rendezVous(String localAddress, String remoteAddress, int port) {
        Memory local = toSockaddr(localAddress, port);
        Memory remote = toSockaddr(remoteAddress, port);
        check(srt.srt_rendezvous(srtSocket, local, (int) local.size(), remote, (int) remote.size()));
    }

    public String getRejectReason() {
        return srt.srt_rejectreason_str(srt.srt_getrejectreason(srtSocket));
    }

    public SockStatus getSockState() {
        return SockStatus.fromSrt(srt.srt_getsockstate(srtSocket));
    }

    public Stats bstats(boolean clear) {
        LibSrt.SRT_TRACEBSTATS stats = new LibSrt.SRT_TRACEBSTATS();
        check(srt.srt_bstats(srtSocket, stats, clear ? 1 : 0));
        return new Stats(stats);
    }

    public InetSocketAddress getPeerName() {
        Memory addr = new Memory(SOCKADDR_STORAGE);
        IntByReference len = new IntByReference(SOCKADDR_STORAGE);
        check(srt.srt_getpeername(srtSocket, addr, len));
        return fromSockaddr(addr);
    }

    /**
     * Microseconds on libsrt's monotonic clock, the clock of System.nanoTime() / 1000.
     */
    public long getConnectionTime() {
        return srt.srt_connection_time(srtSocket);
    }

    public int send(byte[] msg, int offset, int size, MsgCtrl msgCtrl) {
        return check(srt.srt_sendmsg2(srtSocket, ByteBuffer.wrap(msg, offset, size), size, msgCtrl.toSrt()));
    }

    /**
     * Blocks for one message of at most size bytes; gives its length and the buffer.
     */
    public Pair<Integer, byte[]> recv(int size, MsgCtrl msgCtrl) {
        byte[] buf = new byte[size];
        int len = check(srt.srt_recvmsg2(srtSocket, buf, size, msgCtrl.toSrt()));
        return new Pair<>(len, buf);
    }

    public void close() {
        check(srt.srt_close(srtSocket));
    }

    private static Memory toSockaddr(String address, int port) {
        InetAddress inet;
        try {
            inet = InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
        byte[] ip = inet.getAddress();
        boolean v6 = inet instanceof Inet6Address;
        // sockaddr_in: family, port (network order), address; sockaddr_in6 has flowinfo before
        // the address
        Memory mem = new Memory(v6 ? 28 : 16);
        mem.clear();
        mem.setShort(0, v6 ? AF_INET6 : AF_INET);
        mem.setByte(2, (byte) (port >> 8));
        mem.setByte(3, (byte) port);
        mem.write(v6 ? 8 : 4, ip, 0, ip.length);
        return mem;
    }

    private static InetSocketAddress fromSockaddr(Pointer mem) {
        boolean v6 = mem.getShort(0) == AF_INET6;
        int port = (mem.getByte(2) & 0xff) << 8 | (mem.getByte(3) & 0xff);
        byte[] ip = mem.getByteArray(v6 ? 8 : 4, v6 ? 16 : 4);
        try {
            return new InetSocketAddress(InetAddress.getByAddress(ip), port);
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }
}
