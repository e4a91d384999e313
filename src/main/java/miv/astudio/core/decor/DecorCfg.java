/*
 * Holds the decoration settings for one video stream: an ordered list of filter configurations, an
 * optional timestamp setting and a background colour. It also keeps a change tick that render code
 * compares against its own copy to notice edits to the filter list.
 */
package miv.astudio.core.decor;

import android.graphics.Color;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import miv.astudio.common.Dupable;
import miv.astudio.core.decor.filters.VideoFilterCfg;
import miv.astudio.core.decor.timestamp.TimestampCfg;

public class DecorCfg implements Dupable<DecorCfg> {
    private List<VideoFilterCfg> filterCfgList;

    private TimestampCfg timestampCfg = null;
    /**
     * Stamped with System.nanoTime() by updateFiltersTick(). It is volatile so a render thread
     * sees a value written from another thread. Editing the list does not move it, so callers must
     * call updateFiltersTick() after each edit.
     */
    private transient volatile long updateFiltersTick = 0;
    private int backgroundColor = Color.TRANSPARENT;

    public List<VideoFilterCfg> getFilterCfgList() {
        if(filterCfgList == null){
            filterCfgList = Collections.synchronizedList(new LinkedList<>());
        }
        return filterCfgList;
    }

    public long getUpdateFiltersTick() {
        return updateFiltersTick;
    }

    public void updateFiltersTick() {
        this.updateFiltersTick = System.nanoTime();
    }

    public TimestampCfg getTimestamp() {
        return timestampCfg;
    }

    public void setTimestamp(TimestampCfg timestampCfg) {
        this.timestampCfg = timestampCfg;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public boolean existsDecorFilter() {
        // Reads the field directly, so asking never creates the list.
        if(filterCfgList == null){
            return false;
        }

        return !this.filterCfgList.isEmpty();
    }

    @Override
    public DecorCfg dup() {
        return this;
    }


    public interface DecorI{
        DecorCfg getDecorCfg();
    }
}
