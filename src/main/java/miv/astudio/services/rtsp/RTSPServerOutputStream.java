/*
 * Shared server-side sink that fans each media item out to every connected RTSP viewer session.
 * The HTTP server calls startRequest to create sessions while workFlag holds, and endRequest when
 * one ends. The first session to report an open connection starts the single worker thread that
 * executes run. That worker pulls data through requestData, then blocks until some session calls
 * request, so each later item is produced only after a session asks for it. close stops the worker
 * and closes all sessions.
 */
package miv.astudio.services.rtsp;

import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.List;

import miv.astudio.common.L;
import miv.astudio.common.net.HttpServer;
import miv.astudio.common.net.HttpSession;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServiceOutputStream;
import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataByteBuffer;

public class RTSPServerOutputStream extends ServiceOutputStream implements HttpServer.HttpRequest, Runnable {
    private static final String TAG = "RTSPServiceOutputStream";
    private boolean openConnectionFlag = false;
    private final LinkedList<RTSPHttpSession> connectionsList = new LinkedList<>();
    private final Object requestSyncObject = new Object();
    private boolean requestPending = false;

    public RTSPServerOutputStream(Service service, MessagesHandler handler) {
        super(service, handler);
    }

    @Override
    public void sendData(Data data) {
        synchronized (this) {
            int i = 0;
            int size = connectionsList.size();
            for (RTSPHttpSession c : connectionsList) {
                // Every session except the last gets a dup copy, and the last gets the original.
                // With three sessions, the first two get copies. With no sessions nothing is sent.
                Data d = ++i != size ? data.dup() : data;
                c.process((DataByteBuffer) d, getVideoConfigData(), getAudioConfigData());
            }
        }
    }

    @Override
    public void run() {
        try {
            // Until configuration is done, it pulls repeatedly without waiting. It stops when the
            // stream stops working or requestData returns false.
            while (!configureFlag && workFlag && requestData())
                ;

            // After configuration, each pull waits for one request signal. requestPending keeps a
            // signal sent before the wait from being lost.
            while (workFlag && requestData()) {
                synchronized (requestSyncObject) {
                    while (!requestPending) {
                        requestSyncObject.wait();
                    }
                    requestPending = false;
                }
            }
        } catch (Exception e) {
            L.e(TAG, "run", e);
        }
        // Runs after a normal exit or an exception, so the worker's end always closes the stream.
        close();
    }

    public void request() {
        synchronized (requestSyncObject) {
            requestPending = true;
            requestSyncObject.notify();
        }
    }

    public List<String> getInfo() {
        List<String> info = new LinkedList<>();
        synchronized (this) {
            for (RTSPHttpSession c : connectionsList) {
                info.add(c.getInfo());
            }
        }
        return info;
    }

    public void openConnection() {
        synchronized (this) {
            // Only the first open reports success and starts the worker; later opens do nothing.
            if (!openConnectionFlag) {
                openConnectionFlag = true;
                connectionSuccess();
                ThreadEx.start(TAG, this);
            }
        }
    }

    @Override
    public HttpSession startRequest(Socket socket, OutputStream os) throws SocketException {
        RTSPHttpSession session = null;
        synchronized (this) {
            // After close no sessions are created, and null is returned to the HTTP server.
            if (workFlag) {
                session = new RTSPHttpSession(this, socket, os);
                connectionsList.add(session);
            }
        }
        return session;
    }

    @Override
    public void endRequest(HttpSession session, String message) {
        removeSession((RTSPHttpSession) session, message);
    }

    public void removeSession(RTSPHttpSession session, String message) {
        boolean remove = false;
        synchronized (this) {
            // Only a session still in the list counts. Removing the last one reports connection
            // stopped with the given message. The session itself is closed after this lock is
            // released.
            remove = connectionsList.remove(session);
            if (remove) {
                if (connectionsList.isEmpty()) {
                    connectionStopped(message);
                }
            }
        }
        if (remove) {
            session.close();
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            workFlag = false;
            synchronized (requestSyncObject) {
                // Setting the pending flag and notifying wakes a waiting worker, so it sees
                // workFlag false and leaves its loop.
                requestPending = true;
                requestSyncObject.notify();
            }
            // Closes every session while holding the lock, then clears the list so later removals
            // find nothing.
            for (RTSPHttpSession c : connectionsList) {
                c.close();
            }
            connectionsList.clear();
        }
        super.close();
    }
}
