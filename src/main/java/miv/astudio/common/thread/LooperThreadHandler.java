/*
 * Drives a LooperThread from an Android Looper on a thread of its own. The constructor starts that
 * thread, and run creates the Handler and posts start, so start, each update and end run in turn
 * there. sync guards every flag: progressFlag allows at most one update queued or running, and
 * workFlag, cleared by close, blocks further posts.
 */
package miv.astudio.common.thread;

import android.os.Handler;
import android.os.Looper;

public class LooperThreadHandler implements Runnable,LooperThreadI {
    private boolean workFlag = true;
    private final Object sync = new Object();
    private boolean mandatoryFlag = false;
    private boolean progressFlag = false;
    private final LooperThread looperThread;
    private Handler handler;
    /**
     * progressFlag is cleared only after update returns, so plain requests arriving while update
     * runs are dropped; a mandatory one re-posts once it finishes.
     */
    private final Runnable updateRunnable=new Runnable() {
        @Override
        public void run() {
            try {
                looperThread.update();
            } catch (Throwable throwable) {
                looperThread.error("update",throwable);
            }
            synchronized (sync) {
                progressFlag=false;
                if(mandatoryFlag){
                    mandatoryFlag=false;
                    request();
                }
            }
        }
    };

    public LooperThreadHandler(String tag,LooperThread looperThread) {
        this.looperThread = looperThread;
        ThreadEx.start(tag,this);
    }

    public void run() {
        // The Handler is created under sync, so request sees either no handler and drops the
        // request, or a ready one. A close before this point makes the thread exit with neither
        // start nor end.
        synchronized (sync) {
            if(!workFlag){
                return;
            }
            Looper.prepare();
            handler = new Handler();
            handler.post(()->{
                try {
                    if(workFlag) {
                        looperThread.start();
                    }
                } catch (Exception ss) {
                    looperThread.error("start",ss);
                }
            });
        }
        Looper.loop();
    }

    /**
     * Ensures an update begins after this call even if one is running now, because updateRunnable
     * requests again when it sees the flag.
     */
    public void mandatoryRequest() {
        synchronized (sync) {
            mandatoryFlag=true;
            request();
        }
    }

    public void request() {
        try {
            synchronized (sync) {
                if (workFlag&&!progressFlag) {
                    if (handler != null) {
                        progressFlag=true;
                        handler.post(updateRunnable);
                    }
                }
            }
        }
        catch (Exception ss){
            looperThread.error("request",ss);
        }
    }

    public void close() {
        try {
            synchronized (sync) {
                workFlag = false;
                if (handler != null) {
                    // Pending updates are removed first. quitSafely still delivers messages
                    // already due, so the end just posted runs before the loop stops.
                    handler.removeCallbacksAndMessages(null);
                    handler.post(()->{
                        try {
                            looperThread.end();
                        } catch (Exception ss) {
                            looperThread.error("end",ss);
                        }
                    });
                    handler.getLooper().quitSafely();
                }
            }
        }
        catch (Exception ss){
            looperThread.error("close",ss);
        }
    }
}
