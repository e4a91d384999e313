/*
 * Stand-in for srtdroid's com.github.thibaultbee.srtdroid.models.Stats: the totals and rates of
 * libsrt's srt_bstats (SRT_TRACEBSTATS) that the project reads.
 */
package com.github.thibaultbee.srtdroid.models;

import com.github.thibaultbee.srtdroid.LibSrt;

/**
 * Each getter reads its field directly from the libsrt statistics filled by Socket.bstats.
 */
public class Stats {
    private final LibSrt.SRT_TRACEBSTATS s;

    Stats(LibSrt.SRT_TRACEBSTATS s) {
        this.s = s;
    }

    public int getPktSndLossTotal() {
        return s.pktSndLossTotal;
    }

    public int getPktRetransTotal() {
        return s.pktRetransTotal;
    }

    public int getPktSndDropTotal() {
        return s.pktSndDropTotal;
    }

    public long getPktSentUniqueTotal() {
        return s.pktSentUniqueTotal;
    }

    public double getMsRTT() {
        return s.msRTT;
    }

    public double getMbpsSendRate() {
        return s.mbpsSendRate;
    }

    public double getMbpsBandwidth() {
        return s.mbpsBandwidth;
    }
}
