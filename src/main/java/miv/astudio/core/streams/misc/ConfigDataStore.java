/*
 * Keeps the latest configuration record seen in a data flow. The first config and exact repeats
 * are held back. A changed config is stored as a copy and forwarded. All other data passes through
 * unchanged, and getOrigConfig returns the stored copy.
 */
package miv.astudio.core.streams.misc;

import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataConfig;
import miv.astudio.core.streams.data.DataRawAudioConfig;

public class ConfigDataStore implements ConfigDataStoreI {
    volatile private DataConfig dataConfig=null;
    @Override
    public Data process(Data data){
        if(data instanceof DataConfig){
            boolean isFirst = (dataConfig == null);
            // The class comparison runs first, so a config of a different class counts as changed
            // without comparing its fields.
            if (isFirst || data.getClass()!=dataConfig.getClass() || !((DataRawAudioConfig) data).equals((DataRawAudioConfig) dataConfig)) {
                dataConfig = (DataConfig) data.dup();
                if (isFirst)
                    return null;
            }
            else{
                //same config again, nothing to pass on
                return null;
            }
        }
        return data;
    }

    @Override
    public Data getOrigConfig(Data self){
        return dataConfig;
    }
}
