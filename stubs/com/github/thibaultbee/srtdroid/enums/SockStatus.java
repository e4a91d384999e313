/*
 * Stand-in for srtdroid's com.github.thibaultbee.srtdroid.enums.SockStatus: SRT_SOCKSTATUS of
 * libsrt's srt.h in order, SRTS_INIT = 1 to SRTS_NONEXIST = 9.
 */
package com.github.thibaultbee.srtdroid.enums;

public enum SockStatus {
    INIT,
    OPENED,
    LISTENING,
    CONNECTING,
    CONNECTED,
    BROKEN,
    CLOSING,
    CLOSED,
    NONEXIST;

    public static SockStatus fromSrt(int status) {
        return values()[status - 1];
    }
}
