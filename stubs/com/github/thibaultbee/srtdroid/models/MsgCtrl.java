/*
 * Stand-in for srtdroid's com.github.thibaultbee.srtdroid.models.MsgCtrl: the message control
 * passed with each SRT message (libsrt's SRT_MSGCTRL).
 */
package com.github.thibaultbee.srtdroid.models;

import com.github.thibaultbee.srtdroid.LibSrt;
import com.github.thibaultbee.srtdroid.enums.Boundary;

public class MsgCtrl {
    private final int flags;
    private final int ttl;
    private final boolean inOrder;
    private final Boundary boundary;
    private final long srcTime;
    private final int pktSeq;
    private final int no;

    /**
     * libsrt's defaults (srt_msgctrl_default): no TTL, no source time, sequence and message numbers
     * unset.
     */
    public MsgCtrl() {
        this(0, -1, false, Boundary.SUBSEQUENT, 0, -1, -1);
    }

    public MsgCtrl(int flags, int ttl, boolean inOrder, Boundary boundary, long srcTime, int pktSeq, int no) {
        this.flags = flags;
        this.ttl = ttl;
        this.inOrder = inOrder;
        this.boundary = boundary;
        this.srcTime = srcTime;
        this.pktSeq = pktSeq;
        this.no = no;
    }

    LibSrt.SRT_MSGCTRL toSrt() {
        LibSrt.SRT_MSGCTRL c = new LibSrt.SRT_MSGCTRL();
        c.flags = flags;
        c.msgttl = ttl;
        c.inorder = inOrder ? 1 : 0;
        c.boundary = boundary.ordinal();
        c.srctime = srcTime;
        c.pktseq = pktSeq;
        c.msgno = no;
        return c;
    }
}
