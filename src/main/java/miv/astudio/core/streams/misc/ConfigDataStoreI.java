/*
 * Contract for filtering configuration records out of a data flow and returning the stored one.
 */
package miv.astudio.core.streams.misc;

import miv.astudio.core.streams.data.Data;

public interface ConfigDataStoreI {
    Data process(Data data);
    Data getOrigConfig(Data self);
}
