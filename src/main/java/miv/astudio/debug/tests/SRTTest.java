/*
 * Runs on its own thread, started from the constructor. It feeds HEVC video and mp4a-latm audio
 * configs to a TS muxer and connects an SRT socket to a fixed host and port. It then reports
 * success or failure to the RTSP output stream it was given.
 */
package miv.astudio.debug.tests;

import com.github.thibaultbee.srtdroid.models.Socket;

import miv.astudio.common.L;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.streams.data.DataByteBufferConfigAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigVideo;
import miv.astudio.services.rtsp.RTSPOutputStream;
import miv.astudio.services.srt.SRTSocket;
import miv.astudio.services.srt.tsmuxer.FFTSMuxer;

public class SRTTest implements Runnable {
    private static final String TAG = "SRTTest";

    private SRTSocket srtSocket;

    private RTSPOutputStream rtspOutputStream;

    private Socket socket;
    private Socket socket2;

    private FFTSMuxer muxer = new FFTSMuxer();

    int count = 0;

    public SRTTest(RTSPOutputStream rtspOutputStream2)
    {
        this.rtspOutputStream = rtspOutputStream2;

        ThreadEx.start("SRTTest", this);
    }

    @Override
    public void run() {
        try {
            muxer.process(new DataByteBufferConfigVideo("video/hevc", 0, 0, 0, 1.0, null));
            muxer.process(new DataByteBufferConfigAudio("audio/mp4a-latm", 0, 0, 0));

            //Connect
            srtSocket = new SRTSocket();
            srtSocket.connect("192.168.1.104", 5000);

            rtspOutputStream.onConnectionSuccessRtsp();
            L.ps("Connected!!!");
        } catch (Exception e) {
            L.e(TAG, "run", e);
            // The failure message is the exception's toString, built by string concatenation.
            rtspOutputStream.onConnectionFailedRtsp("" + e);
        }
    }

}
