/*
 * Shows a text error message over a GL frame buffer for a limited time and then removes it.
 * setErrorMessage stores the message and its timestamp under the object lock, and schedules
 * delayed callbacks that ask the buffer for a redraw. draw runs on the render side: it creates the
 * renderer lazily, paints the message, and drops the message once the display window has passed.
 * init must supply the GlBaseBuffer before start, draw or a timer callback uses it.
 */
package miv.astudio.core.gl.errmsg;

import java.util.Timer;

import miv.astudio.common.L;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.gl.glbuffer.GlBaseBuffer;

public class GLErrorMsg {
    /**
     * Display window for a message: 30 s. draw compares it with setMessageTick, and the hide timer
     * fires 100 ms after it so that one frame is drawn after expiry.
     */
    private static final int HIDE_ERROR_MESSAGE_INTERVAL_MS = 30 * 1000;
    private static final int WAIT_UPDATE_INTERVAL_MS = 100;
    private static final String TAG = "GLErrorMsg";

    /**
     * Volatile because it is written under the lock from any thread but read by draw without the
     * lock.
     */
    private volatile String errorMessage;
    private Timer timerShow;
    private Timer timerHide;
    private GlErrorMsgRender glErrorMsgRender;
    private long setMessageTick;
    /**
     * Written by draw and read by the timer callback on another thread.
     */
    private volatile long drawTick;

    public void start() {
        if (errorMessage != null) {
            // The buffer is sized to 640x360 only when a message is pending and no frame buffer
            // exists yet.
            if (glBaseBuffer.getFrameBuffer() == null) {
                glBaseBuffer.start(640, 360);
                // The ratio is taken from the actual buffer size, for example 640/360 ≈ 1.78.
                glBaseBuffer.getFrameBuffer().setSourceAspectRatio((float)glBaseBuffer.getFrameBuffer().getWidth() / glBaseBuffer.getFrameBuffer().getHeight());
            }
        }
    }

    private GlBaseBuffer glBaseBuffer;
    public void init(GlBaseBuffer glBaseBuffer ) {
        this.glBaseBuffer =glBaseBuffer;
    }

    public void draw() {
        // A local copy keeps one message for the whole call, even if setErrorMessage runs at the
        // same time.
        final String errorMessage =  this.errorMessage;
        drawTick = System.nanoTime();
        if (errorMessage != null) {
            synchronized (this) {
                // The long literal matters here: 30,000 ms × 1,000,000 = 3×10^10 ns, which is
                // beyond the int range.
                if (System.nanoTime() - setMessageTick > HIDE_ERROR_MESSAGE_INTERVAL_MS * 1_000_000L) {
                    this.errorMessage = null;
                    if (glErrorMsgRender != null) {
                        close();
                    }
                    return;
                }
            }
            if (glErrorMsgRender == null) {
                glErrorMsgRender = new GlErrorMsgRender();
            }
            // This needs an existing frame buffer, which start creates.
            glErrorMsgRender.draw(errorMessage, glBaseBuffer.getFrameBuffer().getWidth(), glBaseBuffer.getFrameBuffer().getHeight());
        } else {
            if (glErrorMsgRender != null) {
                close();
            }
        }
    }

    public void clear() {
        setErrorMessage(null);
    }

    /**
     * Passing null clears the message. Each call restarts both timers, and the hide timer is
     * scheduled only for a non-null message.
     */
    public void setErrorMessage(String errorMessage) {
        synchronized (this) {
            this.errorMessage = errorMessage;
            setMessageTick = System.nanoTime();
            cancelTimers();
            timerShow = ThreadEx.startDelay(TAG, WAIT_UPDATE_INTERVAL_MS, updateRunnable);
            if (errorMessage != null) {
                timerHide = ThreadEx.startDelay(TAG, WAIT_UPDATE_INTERVAL_MS + HIDE_ERROR_MESSAGE_INTERVAL_MS, updateRunnable);
            }
        }
    }

    private void cancelTimers() {
        synchronized (this) {
            if (timerShow != null) {
                timerShow.cancel();
                timerShow = null;
            }
            if (timerHide != null) {
                timerHide.cancel();
                timerHide = null;
            }
        }
    }

    /**
     * A redraw is requested only if no draw happened in the last 90 ms (100 × 0.9). This avoids
     * extra requests while frames are already flowing.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (System.nanoTime() - drawTick > WAIT_UPDATE_INTERVAL_MS * 1_000_000L * 0.9) {
                glBaseBuffer.requestUpdate();
            }
        }
    };

    /**
     * The message itself is kept, so a later draw with a live message creates a new renderer.
     */
    public void close() {
        try {
            cancelTimers();
            if (glErrorMsgRender != null) {
                glErrorMsgRender.release();
                glErrorMsgRender = null;
            }
        } catch (Exception e) {
            L.e(TAG, "close", e);
        }
    }
}
