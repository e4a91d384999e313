/*
 * Stand-in for srtdroid's com.github.thibaultbee.srtdroid.enums.Transtype (SRT_TRANSTYPE of
 * libsrt's srt.h; the ordinal is the SRT value, SRTT_LIVE = 0).
 */
package com.github.thibaultbee.srtdroid.enums;

public enum Transtype {
    LIVE
}
