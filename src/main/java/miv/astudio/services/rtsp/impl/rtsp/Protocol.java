package miv.astudio.services.rtsp.impl.rtsp;

/**
 * Lower transport of the RTP streams: interleaved in the RTSP TCP connection, or separate UDP
 * ports.
 */
public enum Protocol {
    TCP, UDP
}
