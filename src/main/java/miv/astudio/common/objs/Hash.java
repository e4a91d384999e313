/*
 * String-keyed map filled from alternating key and value arguments, in the constructor or chained
 * put; an odd argument count throws ArrayIndexOutOfBoundsException.
 */
package miv.astudio.common.objs;

import java.util.HashMap;

public class Hash extends HashMap<String, Object> {
    public Hash() {
    }

    public Hash(Object... obj) {
        for (int nn = 0; nn < obj.length; nn += 2) {
            super.put((String) obj[nn], obj[nn + 1]);
        }
    }

    public Hash put(Object... obj) {
        for (int nn = 0; nn < obj.length; nn += 2) {
            super.put((String) obj[nn], obj[nn + 1]);
        }
        return this;
    }
}
