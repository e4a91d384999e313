/*
 * Stand-in for srtdroid's com.github.thibaultbee.srtdroid.enums.Boundary (the boundary field of
 * libsrt's SRT_MSGCTRL; the ordinal is the SRT value, 0 = subsequent packet).
 */
package com.github.thibaultbee.srtdroid.enums;

public enum Boundary {
    SUBSEQUENT
}
