/*
 * Base for a worker whose update runs on a background thread on request. create picks the backend:
 * true starts a LooperThreadHandler, false a LooperThreadWait, null none. request,
 * mandatoryRequest and close forward to that backend, so requests made before create or without a
 * backend do nothing. Subclasses supply update and may override start and end, which the backend
 * calls on its own thread.
 */
package miv.astudio.common.thread;

import miv.astudio.common.L;

public abstract class LooperThread {

    private String tag;
    private LooperThreadHandler looperThreadHandler;
    private LooperThreadWait looperThreadWait;
    public void create(String tag, Boolean handler) {
        this.tag=tag;
        if(handler!=null) {
            if (handler)
                looperThreadHandler = new LooperThreadHandler(tag,this);
            else
                looperThreadWait=new LooperThreadWait(tag,this);
        }
    }

    public void error(String place, Throwable throwable){
        L.e(tag,place,throwable);
    }


    public abstract void update() throws Exception;

    public void start() throws Exception {

    }

    public void end() throws Exception {

    }

    public void mandatoryRequest() {
        if (looperThreadHandler!=null) looperThreadHandler.mandatoryRequest();
        else if (looperThreadWait!=null) looperThreadWait.mandatoryRequest();
    }

    public void request() {
        if (looperThreadHandler!=null) looperThreadHandler.request();
        else if (looperThreadWait!=null) looperThreadWait.request();
    }

    /**
     * With no backend there is no thread, so end runs here on the caller's thread and its errors
     * are logged.
     */
    public void close() {
        if (looperThreadHandler==null&&looperThreadWait==null) {
            try {
                end();
            } catch (Exception ss) {
                L.e(tag,"end",ss);
            }
        }
        else if (looperThreadHandler!=null) looperThreadHandler.close();
        else if (looperThreadWait!=null) looperThreadWait.close();
    }
}
