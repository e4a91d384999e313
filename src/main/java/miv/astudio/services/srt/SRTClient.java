/*
 * Wraps one SRT connection, caller, rendezvous or an already accepted socket, and turns the app's
 * media buffers into MPEG-TS chunks sent over it. The first sendData call builds the muxer, feeds
 * it the stream's video and audio config data, and then drops frames until a key or init frame
 * arrives. After each send it checks SRT loss counters at most once per interval taken from the
 * output tunnel and asks the tunnel to reduce when loss grew.
 */
package miv.astudio.services.srt;

import com.github.thibaultbee.srtdroid.models.Socket;

import java.util.LinkedList;

import miv.astudio.common.SpannableSB;
import miv.astudio.core.output.tunnel.OutputTunnel;
import miv.astudio.core.service.ServiceOutputStream;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.services.srt.cfg.SRTAddressCfg;
import miv.astudio.services.srt.tsmuxer.FFTSMuxer;

public class SRTClient {
    private static final String TAG = "SRTClient";
    private final ServiceOutputStream serviceOutputStream;
    private FFTSMuxer fftsMuxer;
    private SRTSocket srtSocket;
    private OutputTunnel outputTunnel;
    /**
     * Set only when video config was fed to the muxer; while set, sendData drops every buffer that
     * is neither key nor init data.
     */
    private boolean waitingVideoKeyFlag = false;
    private boolean addConnectionInfoFlag = false;
    private String info;
    private long getReductionStatIntervalNs = 0;
    private long lastCheckReductionStatNs;

    public SRTClient(ServiceOutputStream serviceOutputStream) {
        this.serviceOutputStream = serviceOutputStream;
    }

    /**
     * Wraps a socket already accepted by the listener; the flag makes stats show the peer address
     * and connection duration.
     */
    public void setSocket(Socket socket, String info, SRTAddressCfg srtAddressCfg) {
        this.info = info;
        SRTClient.setParams(srtSocket = new SRTSocket(), srtAddressCfg);
        srtSocket.setSocket(socket);
        addConnectionInfoFlag = true;
    }

    public String getInfo() {
        return info;
    }

    public static void setParams(SRTSocket srtSocket, SRTAddressCfg srtAddressCfg) {
        srtSocket.setParams(srtAddressCfg.getPassphrase(),srtAddressCfg.getStreamId(), srtAddressCfg.getLatency());
    }

    /**
     * Mode 0 calls connect and mode 2 rendezvous; any other mode only builds the socket object and
     * leaves it unconnected.
     */
    public void connect(SRTAddressCfg srtAddressCfg) {
        SRTClient.setParams(srtSocket = new SRTSocket(), srtAddressCfg);

        // mode 0: caller
        if (srtAddressCfg.isMode(0))
            srtSocket.connect(srtAddressCfg.getAddress(), srtAddressCfg.getPort());

        // mode 2: rendezvous
        if (srtAddressCfg.isMode(2))
            srtSocket.rendezVous(srtAddressCfg.getAddress(), srtAddressCfg.getPort());
    }

    public void getStat(SpannableSB sb) {
        try {
            if (srtSocket != null) {
                srtSocket.getStat(sb, addConnectionInfoFlag);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Needs connect or setSocket to have run first, since srtSocket is used without a null check.
     */
    public void sendData(DataByteBuffer data) {
        if (fftsMuxer == null) {
            fftsMuxer = new FFTSMuxer();

            if (serviceOutputStream.getVideoConfigData() != null) {
                fftsMuxer.process(serviceOutputStream.getVideoConfigData());
                waitingVideoKeyFlag = true;
            }
            if (serviceOutputStream.getAudioConfigData() != null) {
                fftsMuxer.process(serviceOutputStream.getAudioConfigData());
            }
        }
        if (waitingVideoKeyFlag) {
            if (!data.isKeyData() && !data.isInitData())
                return;
            waitingVideoKeyFlag = false;
        }
        LinkedList<byte[]> tsData = fftsMuxer.process(data);
        if (tsData != null) {
            for (byte[] tsDatum : tsData) {
                srtSocket.send(tsDatum);
            }
        }
        // Flushes once per input buffer, so a partly filled send buffer never waits for the next
        // frame.
        srtSocket.flush();

        // The first call only caches the tunnel and interval; loss checks start from the next
        // call.
        if (outputTunnel == null) {
            outputTunnel = (OutputTunnel)serviceOutputStream.getOutput();
            getReductionStatIntervalNs = outputTunnel.getReductionStatIntervalNs();
        } else if (System.nanoTime()-getReductionStatIntervalNs > lastCheckReductionStatNs) {
            lastCheckReductionStatNs = System.nanoTime();
            getReductionStatIntervalNs = outputTunnel.getReductionStatIntervalNs();

            if (srtSocket.reductionIsNecessary())
                outputTunnel.requestReduction();
        }
    }

    public void close() {
        srtSocket.close();
    }
}
