/*
 * Callback contract for anything that consumes Data items.
 */
package miv.astudio.core.task;

import miv.astudio.core.streams.data.Data;

public interface DataI {
    void processData(Data data);
}
