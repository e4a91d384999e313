/*
 * Module that keeps an app-wide EGL context alive on its own message-handler thread. Open starts
 * the handler and blocks until START has created the context with a dummy pbuffer surface and made
 * it current; getAppGLContext then returns it, and getVideoFilters lazily builds one VideoFilters
 * on the same handler. Close ends the handler.
 */
package miv.astudio.modules;

import miv.astudio.base.Module;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.common.thread.MessagesInterface;
import miv.astudio.core.decor.filters.VideoFilters;
import miv.astudio.core.gl.webrtc.EglBase;

public class GlBaseContext extends Module implements MessagesInterface {

    private EglBase eglBase;
    /**
     * Volatile because it is written on the handler thread and read on other threads, both by
     * open's wait loop and by getAppGLContext.
     */
    private volatile EglBase.Context context;
    private volatile MessagesHandler handler;

    private VideoFilters videoFilters = null;

    public GlBaseContext() throws Exception {
        super("GlBaseContext");
    }

    @Override
    public boolean open() throws Exception {
        handler = new MessagesHandler(TAG, this, true);
        synchronized (this) {
            // Blocks open() until START on the handler thread has made the context, even if its
            // notify came first.
            while (context == null)
                wait();
        }
        return true;
    }

    @Override
    public void messages(MessagesHandler messagesHandler, String notify, Messages msg, Object... args) throws Exception {
        switch (msg) {
            case START: {
                eglBase = EglBase.create(null, EglBase.CONFIG_PLAIN);
                context = eglBase.getEglBaseContext();
                eglBase.createDummyPbufferSurface();
                eglBase.makeCurrent();
            } break;
            case END: {
                eglBase.release();
            } break;
        }
        // Notifies after every message, which wakes the waiter in open once START has set the
        // context.
        synchronized (this) {
            notify();
        }
    }


    public VideoFilters getVideoFilters() {
        synchronized (this) {
            if (videoFilters == null)
                videoFilters = new VideoFilters(this.handler);
            return videoFilters;
        }
    }


    public EglBase.Context getAppGLContext() {
        return context;
    }


    @Override
    public void close() {
        handler.end(TAG);
    }
}
