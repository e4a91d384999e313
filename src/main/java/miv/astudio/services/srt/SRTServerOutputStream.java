/*
 * Listener-side output stream that fans each media buffer out to every accepted SRT client. The
 * server thread adds clients through addSocket while the stream thread calls sendData, and both
 * lock on this object. A client whose send throws is closed and removed; connection success is
 * reported when the first client joins and connection stopped when the last one is removed.
 */
package miv.astudio.services.srt;

import android.util.Pair;

import com.github.thibaultbee.srtdroid.models.Socket;

import java.net.InetSocketAddress;
import java.util.LinkedList;

import miv.astudio.common.SpannableSB;
import miv.astudio.common.Utils;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServiceOutputStream;
import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.services.srt.cfg.SRTAddressCfg;

public class SRTServerOutputStream extends ServiceOutputStream implements SRTGetStatI {
    private static final String TAG = "SRTServerOutputStream";
    private final LinkedList<SRTClient> list = new LinkedList<>();
    /**
     * Holds clients that failed during one sendData pass, because removing them from list while
     * iterating over it would break the loop.
     */
    private final LinkedList<SRTClient> removeList = new LinkedList<>();
    private String lastError;

    public SRTServerOutputStream(Service serviceOutput, MessagesHandler messagesHandler) {
        super(serviceOutput, messagesHandler);
        startThread();
    }

    public void addSocket(Pair<Socket, InetSocketAddress> socketAddressPair, SRTAddressCfg srtAddressCfg) {
        synchronized (this) {
            // Once the stream has stopped working, new sockets are closed straight away instead of
            // being added.
            if (workFlag) {
                SRTClient srtClient = new SRTClient(this);
                srtClient.setSocket(socketAddressPair.first,
                        socketAddressPair.second.toString().replace("/", ""),
                        srtAddressCfg);
                if (list.isEmpty())
                    connectionSuccess();
                list.add(srtClient);
            } else {
                socketAddressPair.first.close();
            }
        }
    }

    @Override
    public void getStat(SpannableSB sb) {
        synchronized (this) {
            int size = list.size();
            // With several clients each block gets a numbered header; a single client prints
            // without one, and no clients prints nothing.
            if (size > 1) {
                int num = 1;
                for (SRTClient srtClient : list) {
                    sb.append("--- " + num + " ---").rn();
                    srtClient.getStat(sb);
                    num++;
                }
            } else if (size == 1){
                list.getFirst().getStat(sb);
            }
        }
    }

    @Override
    public void sendData(Data data) {
        synchronized (this) {
            for (SRTClient srtClient : list) {
                try {
                    srtClient.sendData((DataByteBuffer) data);
                } catch (Exception e) {
                    removeList.add(srtClient);
                    lastError = Utils.excStr(e);
                    getService().setErrorStr(lastError);
                }
            }
            if (!removeList.isEmpty()) {
                for (SRTClient srtClient : removeList) {
                    list.remove(srtClient);
                    srtClient.close();
                }
                removeList.clear();
                // Only the last error seen is passed on when the final client is removed.
                if (list.isEmpty())
                    connectionStopped(lastError);
            }
        }
    }

    @Override
    public void close() {
        // Runs the base close first and then closes and forgets every client under the lock, so
        // addSocket cannot add a client midway.
        super.close();

        synchronized (this) {
            for (SRTClient srtClient : list) {
                srtClient.close();
            }
            list.clear();
        }
    }
}
