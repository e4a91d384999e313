/*
 * Holds the enabled overlay fields as a string of TimestampTypes id characters, kept in ascending
 * order so that equal sets give equal strings and compare equal.
 */
package miv.astudio.core.decor.timestamp;

import miv.astudio.common.Dupable;
import miv.astudio.common.Utils;

public class TimestampCfg implements Dupable<TimestampCfg> {
    private String opts = "";

    public TimestampCfg() {
    }

    public String getOpts() {
        return opts;
    }

    /**
     * Inserts the type char, keeping opts sorted.
     */
    public void addType(char type) {
        // Finds the first char not below type. For example, "bd" plus 'c' stops at index 1 and
        // gives "bcd". Adding a char already present inserts it again, so "bd" plus 'b' gives
        // "bbd".
        int i = 0;
        for (; i < opts.length(); i++) {
            if (opts.charAt(i) >= type)
                break;
        }
        opts = opts.substring(0, i) + type + opts.substring(i);
    }

    public void removeType(char type) {
        // Removes every occurrence, so duplicates left by addType disappear together.
        opts = opts.replace("" + type, "");
    }

    public void set(TimestampCfg src) {
        this.opts = src.opts;
    }

    @Override
    public TimestampCfg dup() {
        TimestampCfg r = new TimestampCfg();
        r.set(this);
        return r;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof  TimestampCfg && Utils.equals(((TimestampCfg)o).opts, this.opts);
    }


}
