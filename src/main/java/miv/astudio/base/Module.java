/*
 * Base class for modules; subclasses must pass a tag, since the no-argument constructor always
 * throws. Defaults do nothing except open returning true and end clearing the volatile workFlag
 * that isWork reports.
 */
package miv.astudio.base;

@SuppressWarnings("unused")
public class Module {
    protected String TAG;
    protected volatile boolean workFlag = true;

    public Module() throws Exception {
        throw new Exception("Module no impl.");
    }

    public Module(String TAG) {
        this.TAG = TAG;
    }

    public boolean isWork() {
        return workFlag;
    }


    public String getTag() {
        return TAG;
    }

    public void init() throws Exception {
    }

    public boolean open() throws Exception {
        return true;
    }


    public void end() throws Exception {
        workFlag = false;
    }

    public void close() throws Exception {

    }

    public Object getInfo() {
        return null;
    }
}
