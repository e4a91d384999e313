/*
 * Holds recorder settings: target storage, whether to split recordings, the split interval,
 * whether old files may be deleted and an amount of space to leave free. Copying goes through set,
 * which copies all five fields, and dup builds a fresh instance from it.
 */
package miv.astudio.services.recorder;

import miv.astudio.common.Dupable;
import miv.astudio.common.Utils;

public class RecorderCfg implements Dupable<RecorderCfg> {
    private String storage;
    private boolean split = true;
    /**
     * Minutes; RecorderOutputStream multiplies it by 60000000000 ns, so 15 starts a new file
     * roughly every 15 minutes.
     */
    private int splitInterval = 15;
    private boolean deleteOld = true;
    private int leaveFree = 0;

    public void setStorage(String storage) {
        this.storage = storage;
    }

    public String getStorage() {
        return storage;
    }

    public void setDeleteOld(boolean deleteOld) {
        this.deleteOld = deleteOld;
    }

    public boolean isDeleteOld() {
        return deleteOld;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public boolean isSplit() {
        return split;
    }

    public void setSplitInterval(int split) {
        this.splitInterval = split;
    }

    public int getSplitIntervalMin() {
        return splitInterval;
    }

    public void setLeaveFree(int leaveFree) {
        this.leaveFree = leaveFree;
    }

    public int getLeaveFreeMb() {
        return leaveFree;
    }

    /**
     * Установит и скопирует параметры с переданного RecorderCfg
     *
     * @param item - объект с зачениями параметров
     */
    public void set(RecorderCfg item) {
        storage = item.storage;
        split = item.split;
        splitInterval = item.splitInterval;
        leaveFree = item.leaveFree;
        deleteOld = item.deleteOld;
    }

    @Override
    public RecorderCfg dup() {
        RecorderCfg rv = new RecorderCfg();
        rv.set(this);
        return rv;
    }

    /**
     * Takes a RecorderCfg, so it overloads Object.equals instead of overriding it, and calls
     * through an Object reference compare identity.
     */
    public boolean equals(RecorderCfg item) {
        return Utils.equals(storage, item.storage) && split == item.split  && deleteOld == item.deleteOld && splitInterval == item.splitInterval && leaveFree == item.leaveFree;
    }

}
