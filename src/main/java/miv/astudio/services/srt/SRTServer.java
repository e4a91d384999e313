/*
 * Runs the SRT listener on its own thread: it binds the configured port, reports it as waiting,
 * then accepts connections in a loop and hands each one to the current server output stream. A
 * failure while still working closes the socket, records the error, waits three seconds and
 * restarts the service. close clears the work flag and closes the socket, which is what ends the
 * blocking accept.
 */
package miv.astudio.services.srt;

import android.util.Pair;

import com.github.thibaultbee.srtdroid.models.Socket;

import java.net.InetSocketAddress;

import miv.astudio.common.L;
import miv.astudio.common.Utils;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.services.srt.cfg.SRTAddressCfg;

public class SRTServer implements Runnable {
    private static final String TAG = "SRTServer";
    private final SRTService srtService;
    private final SRTAddressCfg srtAddressCfg;
    /**
     * Volatile because close runs on another thread; once false, the accept loop ends and errors
     * are treated as a normal shutdown.
     */
    private volatile boolean workFlag = true;
    private volatile SRTSocket srtSocket = null;
    private SRTServerOutputStream srtServerOutputStream;

    public SRTServer(SRTService srtService,  SRTAddressCfg srtAddressCfg) {
        this.srtService = srtService;
        this.srtAddressCfg = srtAddressCfg;

        ThreadEx.start(TAG, this);
    }

    @Override
    public void run() {
        try {
            // If close() ran before this thread started, it exits without binding the port. close()
            // takes the same lock, so it runs either before the socket exists or after it is bound.
            synchronized (this) {
                if (!workFlag)
                    return;
                SRTClient.setParams(srtSocket = new SRTSocket(), srtAddressCfg);
                srtSocket.listen(srtAddressCfg.getPort());
            }

            srtService.setWaiting(srtAddressCfg.getPort());

            // accept blocks, so the loop usually exits through the exception that closing the
            // socket causes, which is then ignored because workFlag is false.
            while (workFlag) {
                Pair<Socket, InetSocketAddress> socketAddressPair = srtSocket.accept();
                if (socketAddressPair != null) {
                    // Connections accepted while no output stream is set are closed.
                    SRTServerOutputStream outputStream = srtServerOutputStream;
                    if (outputStream != null)
                        outputStream.addSocket(socketAddressPair, srtAddressCfg);
                    else
                        try {
                            socketAddressPair.first.close();
                        } catch (Exception ignored) { }
                }
            }
        } catch (Exception e) {
            // Errors after close are expected and ignored; only a failure while still working
            // triggers the retry path.
            if (workFlag) {
                L.e(TAG, "run", e);
                try {
                    if (srtSocket != null)
                        srtSocket.close();
                } catch (Exception ignored) { }
                srtService.setErrorStr(Utils.excStr(e));
                // The three-second pause keeps a port that keeps failing, for example one already
                // in use, from restarting in a tight loop.
                ThreadEx.sleep(3000);
                srtService.restart();
            }
        }
    }

    public void setServerOutputStream(SRTServerOutputStream srtServerOutputStream) {
        this.srtServerOutputStream = srtServerOutputStream;
    }

    public void close() {
        workFlag = false;
        synchronized (this) {
            try {
                if (srtSocket != null)
                    srtSocket.close();
            } catch (Exception ignore) {
            }
        }
    }

}
