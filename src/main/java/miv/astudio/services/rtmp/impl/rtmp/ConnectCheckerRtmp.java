/*
 * Callbacks the RTMP muxer uses to report connection success, connection failure with a reason,
 * and authentication success.
 */
package miv.astudio.services.rtmp.impl.rtmp;

public interface ConnectCheckerRtmp {
    void onConnectionSuccessRtmp();
    void onConnectionFailedRtmp(String reason);
    void onAuthSuccessRtmp();
}
