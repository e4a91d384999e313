/*
 * Defines each overlay field's single-char id, which TimestampCfg stores and TimestampImpl uses to
 * index enableMap, paired with a string resource id for its label. NAME carries 0 instead of a
 * resource.
 */
package miv.astudio.core.decor.timestamp;

import miv.astudio.R;

public enum TimestampTypes {
    NAME('a', 0),
    DEVICE('d', R.string.device_name),
    CPU('c', R.string.cpu),
    MEM('m', R.string.memory),
    NET('n', R.string.network),
    BAT('b', R.string.battery),
    RES('r', R.string.resolution),
    FPS('f', R.string.fps);


    private char id;
    private int textId;

    TimestampTypes(char id, int textId) {
        this.id = id;
        this.textId=textId;
    }

    public int getTextId() {
        return textId;
    }

    public char getId() {
        return this.id;
    }
}
