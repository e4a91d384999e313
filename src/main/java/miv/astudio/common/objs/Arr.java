/*
 * Object linked list filled in order from constructor arguments or by chained ins calls that
 * append and return it.
 */
package miv.astudio.common.objs;

import java.util.LinkedList;

public class Arr extends LinkedList<Object> {
    public Arr() {
    }

    public Arr(Object... obj) {
        for (int n = 0; n < obj.length; n++) {
            super.add(obj[n]);
        }
    }

    public Arr ins(Object obj) {
        super.add(obj);
        return this;
    }
}
