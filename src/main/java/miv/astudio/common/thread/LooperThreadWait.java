/*
 * Drives a LooperThread from a plain thread using wait and notify on sync. run calls start, then
 * loop, then end, all on that thread, with each error passed to error; end runs even when close
 * came first. loop blocks until woken, runs update, and returns once close clears workFlag.
 */
package miv.astudio.common.thread;

public class LooperThreadWait implements Runnable,LooperThreadI {
    private boolean workFlag = true;
    private final Object sync = new Object();
    private boolean mandatoryFlag = false;
    private boolean startedFlag=false;
    private final LooperThread looperThread;

    public LooperThreadWait(String tag, LooperThread looperThread) {
        this.looperThread = looperThread;
        ThreadEx.start(tag,this);
    }

    public void loop() throws Exception {
        synchronized (sync) {
            startedFlag=true;
        }
        while (true) {
            synchronized (sync) {
                // Waiting is skipped while a mandatory request is pending, so that request cannot
                // be lost. A plain notify sent while update is running finds no waiter and is
                // lost.
                if(workFlag&&!mandatoryFlag) {
                    sync.wait();
                }
                if(!workFlag) {
                    return;
                }
                if(mandatoryFlag){
                    mandatoryFlag=false;
                }
            }
            // update runs without holding sync, so request and close never block on a long update.
            looperThread.update();
        }
    }

    public void mandatoryRequest() {
        synchronized (sync) {
            mandatoryFlag=true;
            sync.notify();
        }
    }

    @Override
    public void run() {
        try {
            boolean flag;
            synchronized (sync) {
                flag=workFlag;
            }
            if(flag) {
                looperThread.start();
            }
        } catch (Exception ss) {
            looperThread.error("start",ss);
        }
        try {
            loop();
        }
        catch (Exception ss){
            looperThread.error("loop",ss);
        }
        try {
            looperThread.end();
        } catch (Exception ss) {
            looperThread.error("end",ss);
        }
    }

    public void request() {
        synchronized (sync) {
            // Before loop starts nobody waits on sync and a notify would be lost, so the request
            // is kept as the mandatory flag instead.
            if(!startedFlag){
                mandatoryFlag=true;
            }
            else {
                sync.notify();
            }
        }
    }

    public void close() {
        try {
            synchronized (sync) {
                workFlag = false;
                sync.notify();
            }
        }
        catch (Exception ss){
            looperThread.error("close",ss);
        }
    }

}
