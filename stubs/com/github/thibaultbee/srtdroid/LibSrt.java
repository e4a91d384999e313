/*
 * Not a srtdroid class: the JNA binding to Debian's libsrt (libsrt1.5-openssl, srt/srt.h) that the
 * srtdroid stand-in in this package (Srt, models.Socket, models.Stats) calls in place of srtdroid's
 * own JNI library.
 */
package com.github.thibaultbee.srtdroid;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;

public interface LibSrt extends Library {
    /**
     * JNA binds these methods to the native library named srt when the interface is first
     * initialised. If no such library is on the system's library path, the load throws
     * UnsatisfiedLinkError, so any class that calls through INSTANCE fails before its first SRT
     * call.
     */
    LibSrt INSTANCE = Native.load("srt", LibSrt.class);

    int srt_startup();

    int srt_getversion();

    int srt_create_socket();

    int srt_bind(int u, Pointer name, int namelen);

    int srt_listen(int u, int backlog);

    int srt_accept(int u, Pointer addr, IntByReference addrlen);

    int srt_connect(int u, Pointer name, int namelen);

    int srt_rendezvous(int u, Pointer localName, int localNamelen, Pointer remoteName, int remoteNamelen);

    int srt_close(int u);

    int srt_getpeername(int u, Pointer name, IntByReference namelen);

    int srt_getsockflag(int u, int opt, Pointer optval, IntByReference optlen);

    int srt_setsockflag(int u, int opt, Pointer optval, int optlen);

    int srt_sendmsg2(int u, ByteBuffer buf, int len, SRT_MSGCTRL mctrl);

    int srt_recvmsg2(int u, byte[] buf, int len, SRT_MSGCTRL mctrl);

    int srt_bstats(int u, SRT_TRACEBSTATS perf, int clear);

    int srt_getsockstate(int u);

    int srt_getrejectreason(int u);

    String srt_rejectreason_str(int id);

    String srt_getlasterror_str();

    long srt_connection_time(int u);

    @Structure.FieldOrder({"flags", "msgttl", "inorder", "boundary", "srctime", "pktseq", "msgno",
            "grpdata", "grpdata_size"})
    class SRT_MSGCTRL extends Structure {
        public int flags;
        public int msgttl;
        public int inorder;
        public int boundary;
        public long srctime;
        public int pktseq;
        public int msgno;
        public Pointer grpdata;
        public NativeLong grpdata_size;
    }

    /**
     * struct CBytePerfMon of libsrt 1.5, every field in order (the layout must match).
     */
    @Structure.FieldOrder({
            "msTimeStamp", "pktSentTotal", "pktRecvTotal", "pktSndLossTotal", "pktRcvLossTotal",
            "pktRetransTotal", "pktSentACKTotal", "pktRecvACKTotal", "pktSentNAKTotal", "pktRecvNAKTotal",
            "usSndDurationTotal", "pktSndDropTotal", "pktRcvDropTotal", "pktRcvUndecryptTotal",
            "byteSentTotal", "byteRecvTotal", "byteRcvLossTotal", "byteRetransTotal", "byteSndDropTotal",
            "byteRcvDropTotal", "byteRcvUndecryptTotal",
            "pktSent", "pktRecv", "pktSndLoss", "pktRcvLoss", "pktRetrans", "pktRcvRetrans", "pktSentACK",
            "pktRecvACK", "pktSentNAK", "pktRecvNAK", "mbpsSendRate", "mbpsRecvRate", "usSndDuration",
            "pktReorderDistance", "pktRcvAvgBelatedTime", "pktRcvBelated", "pktSndDrop", "pktRcvDrop",
            "pktRcvUndecrypt", "byteSent", "byteRecv", "byteRcvLoss", "byteRetrans", "byteSndDrop",
            "byteRcvDrop", "byteRcvUndecrypt",
            "usPktSndPeriod", "pktFlowWindow", "pktCongestionWindow", "pktFlightSize", "msRTT",
            "mbpsBandwidth", "byteAvailSndBuf", "byteAvailRcvBuf", "mbpsMaxBW", "byteMSS", "pktSndBuf",
            "byteSndBuf", "msSndBuf", "msSndTsbPdDelay", "pktRcvBuf", "byteRcvBuf", "msRcvBuf",
            "msRcvTsbPdDelay", "pktSndFilterExtraTotal", "pktRcvFilterExtraTotal",
            "pktRcvFilterSupplyTotal", "pktRcvFilterLossTotal", "pktSndFilterExtra", "pktRcvFilterExtra",
            "pktRcvFilterSupply", "pktRcvFilterLoss", "pktReorderTolerance",
            "pktSentUniqueTotal", "pktRecvUniqueTotal", "byteSentUniqueTotal", "byteRecvUniqueTotal",
            "pktSentUnique", "pktRecvUnique", "byteSentUnique", "byteRecvUnique"})
    class SRT_TRACEBSTATS extends Structure {
        public long msTimeStamp, pktSentTotal, pktRecvTotal;
        public int pktSndLossTotal, pktRcvLossTotal, pktRetransTotal, pktSentACKTotal, pktRecvACKTotal,
                pktSentNAKTotal, pktRecvNAKTotal;
        public long usSndDurationTotal;
        public int pktSndDropTotal, pktRcvDropTotal, pktRcvUndecryptTotal;
        public long byteSentTotal, byteRecvTotal, byteRcvLossTotal, byteRetransTotal, byteSndDropTotal,
                byteRcvDropTotal, byteRcvUndecryptTotal;

        public long pktSent, pktRecv;
        public int pktSndLoss, pktRcvLoss, pktRetrans, pktRcvRetrans, pktSentACK, pktRecvACK, pktSentNAK,
                pktRecvNAK;
        public double mbpsSendRate, mbpsRecvRate;
        public long usSndDuration;
        public int pktReorderDistance;
        public double pktRcvAvgBelatedTime;
        public long pktRcvBelated;
        public int pktSndDrop, pktRcvDrop, pktRcvUndecrypt;
        public long byteSent, byteRecv, byteRcvLoss, byteRetrans, byteSndDrop, byteRcvDrop,
                byteRcvUndecrypt;

        public double usPktSndPeriod;
        public int pktFlowWindow, pktCongestionWindow, pktFlightSize;
        public double msRTT, mbpsBandwidth;
        public int byteAvailSndBuf, byteAvailRcvBuf;
        public double mbpsMaxBW;
        public int byteMSS, pktSndBuf, byteSndBuf, msSndBuf, msSndTsbPdDelay, pktRcvBuf, byteRcvBuf,
                msRcvBuf, msRcvTsbPdDelay, pktSndFilterExtraTotal, pktRcvFilterExtraTotal,
                pktRcvFilterSupplyTotal, pktRcvFilterLossTotal, pktSndFilterExtra, pktRcvFilterExtra,
                pktRcvFilterSupply, pktRcvFilterLoss, pktReorderTolerance;

        public long pktSentUniqueTotal, pktRecvUniqueTotal, byteSentUniqueTotal, byteRecvUniqueTotal;
        public long pktSentUnique, pktRecvUnique, byteSentUnique, byteRecvUnique;
    }
}
