package miv.astudio.services.rtsp.impl.utils;

/**
 * Receives the connection outcome of an RTSP session.
 */
public interface ConnectCheckerRtsp {
    void onConnectionSuccessRtsp();
    void onConnectionFailedRtsp(String reason);
}
