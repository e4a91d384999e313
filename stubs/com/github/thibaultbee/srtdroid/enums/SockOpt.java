/*
 * Stand-in for srtdroid's com.github.thibaultbee.srtdroid.enums.SockOpt: the SRT socket options
 * the project sets or reads, each with its SRT_SOCKOPT number from libsrt's srt.h.
 */
package com.github.thibaultbee.srtdroid.enums;

public enum SockOpt {
    RCVSYN(2),
    RENDEZVOUS(12),
    MAXBW(16),
    PASSPHRASE(26),
    PBKEYLEN(27),
    PEERVERSION(35),
    RCVLATENCY(43),
    PEERLATENCY(44),
    STREAMID(46),
    PAYLOADSIZE(49),
    TRANSTYPE(50);

    private final int value;

    SockOpt(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
