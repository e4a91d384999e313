/*
 * Extends Service with a reconnecting connection cycle. SERVICE_START creates the stream through
 * the createServiceOutputStream hook and starts it. CONNECTION_OPEN builds the output buffer and
 * attaches it to the stream. CONNECTION_STOPPED and CONNECTION_FAILED drop the stream, possibly
 * release the buffer, and post a RESTART after a growing wait, which loops back to the start path.
 * The switch depends on deliberate fall-through between cases. Connection messages whose data[0]
 * is not the current stream are ignored, so events from a replaced stream cannot disturb the new
 * one.
 */
package miv.astudio.core.service;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.SpannableSB;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.output.OutputBase;
import miv.astudio.debug.Debug;
import miv.astudio.ui.btnmenu.IconButton;
import miv.astudio.ui.btnmenu.ServiceButtonsMenuCtrl;
import miv.astudio.ui.dialogs.services.ServiceInformationDialog;

public class ServiceOutput extends Service {

    private final static String TAG = "ServiceOutput";

    private ServiceOutputStream outputStream;
    private OutputBase output;
    private volatile long startConnectionTick;
    private volatile long sumConnectionTick;
    /**
     * Backoff counter, capped at 100 and reset after a quiet period. It scales the reconnect wait.
     */
    private int countTimeout;
    private long lastConnectionFailedTick;

    @Override
    public void messages(Messages messages, Object... data) throws Exception {
        switch (messages) {
            case SERVICE_RESTART:
                // Releases the buffer and stream, then falls through into RESTART.
                realise();
            case RESTART: {

                // Reconnects while started or while a buffer still holds output. Otherwise the
                // service is marked stopped and the fall-through ends.
                if (isStarted() || output != null) {
                    if (++countTimeout > 100) {
                        countTimeout = 100;
                    }
                } else {
                    setStoped();
                    break;
                }
            }
            // Also reached by fall-through from RESTART, so a reconnect reuses the start path.
            case SERVICE_START: {

                serviceStart(data);
                // Resets the accumulated duration each time this path runs, including reconnects.
                sumConnectionTick = 0;
                if (outputStream == null) {
                    setLabelBrackets(R.string.connecting);
                    outputStream = createServiceOutputStream();
                }
                // A stream created while not started is kept but not started.
                if (isStarted() && outputStream != null) {
                    outputStream.start();
                }

                break;
            }
            case SERVICE_STOP: {

                serviceStop(data);
                if (output != null) {
                    output.stop();
                }
                if (outputStream != null) {
                    outputStream.stop();
                    // Substitutes the current stream as data[0] so the fall-through passes the
                    // stale-stream check below. With no stream, the original payload stays and
                    // that check breaks.
                    data = new Object[]{outputStream};
                }

            }
            case CONNECTION_STOPPED:
            case CONNECTION_FAILED: {
                // Drops events from a stream that has already been replaced or released.
                if (data[0] != outputStream) {
                    break;
                }
                if (isConnectionState()) {
                    // Adds the time of the connection that just ended to the total.
                    sumConnectionTick = System.nanoTime() - startConnectionTick;
                }
                startConnectionTick = 0;

                setConnectionState(false);

                // Only CONNECTION_STOPPED counts as finished. Its payload is stream, stopped text,
                // status, so the status is data[2]. CONNECTION_FAILED sends stream and status, so
                // the status is data[1].
                boolean finished = messages.equals(Messages.CONNECTION_STOPPED);
                if (!finished) {
                    setLabelBrackets(R.string.error);
                    if (data.length >= 2 && data[1] != null) {
                        setErrorStr((String) data[1]);
                    }
                } else if (data.length >= 3 && data[2] != null) {
                    setErrorStr((String) data[2]);
                }

                //Clear buffer
                if (output != null && (output.isEmpty() || finished)) {
                    if (!isStarted()) {
                        setStoped();
                    }
                    output.close();
                    output = null;
                }

                outputStream = null;

                // The wait is the counter times the multiplier in ms. For example, 3 with a
                // multiplier of 1000 gives 3000 ms.
                long watingTimeoutMS = countTimeout * getServiceParams().getReconnectTimeoutMult();
                // If the previous failure was longer ago than the wait plus 10 s, the counter
                // restarts from 0. The wait already computed is still used for this reconnect.
                if (System.nanoTime() - lastConnectionFailedTick > watingTimeoutMS * 1000000 + 10_000_000_000L) { // 10sec
                    countTimeout = 0;
                }
                lastConnectionFailedTick = System.nanoTime();

                getHandler().sendDelayed(TAG, Messages.RESTART, watingTimeoutMS);

                break;
            }
            case CONNECTION_OPEN: {
                if (data[0] != outputStream) {
                    break;
                }
                if (output == null) {
                    setLabelBrackets(R.string.starting);
                    // The buffer comes from the configured output and is reused across reconnects
                    // until released.
                    output = getServiceCfg().getOutputCfg().getOutputImpl(this);
                }
                outputStream.setStreamBuffer(output);

                // The buffer is started only when the service is, mirroring how the stream is
                // started.
                if (isStarted()) {
                    output.start();
                }
                setConnectionState(true);
                startConnectionTick = System.nanoTime();

                break;
            }
            case ERROR:
            case FATAL:

            // ERROR, FATAL and END all release the buffer and stream.
            case END: {

                realise();
                break;
            }
        }
    }

    public void serviceStart(Object... data) {

    }

    public void serviceStop(Object... data) {

    }

    public long getDurationTick() {
        // Total connected time, plus the running time of the open connection when
        // startConnectionTick is set.
        return sumConnectionTick + (startConnectionTick != 0 ? (System.nanoTime() - startConnectionTick) : 0);
    }

    public OutputBase getStreamBuffer() {
        return output;
    }

    public String getURL() {
        return null;
    }

    public ServiceOutputStream createServiceOutputStream() {
        return null;
    }

    @Override
    public void setButtonsMenu(ServiceButtonsMenuCtrl serviceButtonsMenuCtrl) {
        // The info button is added before super runs, so the base class attaches its label
        // listener and state to a menu that already holds it.
        serviceButtonsMenuCtrl.getButtonsMenu().addButton(new IconButton(R.drawable.ic_info, getServiceCfg().getName() + " " + A.s(R.string.info), () -> {
            A.show(ServiceInformationDialog.class, this);
        }));
        super.setButtonsMenu(serviceButtonsMenuCtrl);
    }

    public void setWaiting(int countConnections) {
        // The base class shows the text in the label only while the service is started.
        getHandler().send(TAG, Messages.SERVICE_WAITING, A.s(R.string.listening) + " " + countConnections);
    }

    public void debug() {
        if (Debug.isEnabled()) {
            ThreadEx.start("", () -> {
                ThreadEx.sleep(3);
            });
        }
    }

    /**
     * Closes the buffer before the stream and nulls both, so later messages from the old stream
     * fail the data[0] check.
     */
    protected void realise() {
        if (output != null) {
            output.close();
            output = null;
        }

        if (outputStream != null) {
            outputStream.close();
            outputStream = null;
        }
    }

    // hook
    public SpannableSB additionDialogInfo() {
        return null;
    }

}
