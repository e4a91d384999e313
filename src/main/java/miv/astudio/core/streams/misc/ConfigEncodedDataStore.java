/*
 * Tracks the configuration record of an encoded byte-buffer stream. process holds back the first
 * config and any config equal to the stored one. For an equal config it copies the fresh bitrate,
 * encoder controls, key interval and H.264/H.265 parameter sets into the stored copy. A differing
 * config replaces the stored copy and is forwarded. getOrigConfig returns the stored config, and
 * for video only alongside key data. getConfig hands out copies restamped with a caller's time.
 */
package miv.astudio.core.streams.misc;

import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferConfig;
import miv.astudio.core.streams.data.DataByteBufferConfigVideo;
import miv.astudio.core.streams.data.DataByteBufferConfigVideoHCodecH264;
import miv.astudio.core.streams.data.DataByteBufferConfigVideoHCodecH265;

public class ConfigEncodedDataStore implements ConfigDataStoreI {
    private DataByteBufferConfig encodedConfigData;

    @Override
    public Data process(Data data){
        if(data instanceof DataByteBufferConfig){
            boolean isFirst = (encodedConfigData==null);
            // An equal config of the same class is not forwarded, but its settings update the
            // stored copy, so later reads see them. The media format and parameter sets are copied
            // only when the incoming ones are non-null.
            if(!isFirst && data.getClass() == encodedConfigData.getClass() && data.equals(encodedConfigData)) {
                DataByteBufferConfig dataFromEnc = (DataByteBufferConfig) data;
                if(dataFromEnc.getMediaFormat()!=null)
                    encodedConfigData.setMediaFormat(dataFromEnc.getMediaFormat());
                encodedConfigData.setBitrate(dataFromEnc.getBitrate());
                encodedConfigData.setEncoderControls(dataFromEnc.getEncoderControls());
                if(data instanceof DataByteBufferConfigVideo){
                    ((DataByteBufferConfigVideo)encodedConfigData).setKeyInterval(((DataByteBufferConfigVideo)data).getKeyInterval());
                    if(data instanceof DataByteBufferConfigVideoHCodecH264){
                        DataByteBufferConfigVideoHCodecH264 dataFromEncH264=(DataByteBufferConfigVideoHCodecH264)data;
                        if(dataFromEncH264.getSPSParam()!=null)
                            ((DataByteBufferConfigVideoHCodecH264)encodedConfigData).setParams(
                                dataFromEncH264.getSPSParam(), dataFromEncH264.getPPSParam());
                    }
                    if(data instanceof DataByteBufferConfigVideoHCodecH265){
                        DataByteBufferConfigVideoHCodecH265 dataFromEncH265=(DataByteBufferConfigVideoHCodecH265)data;
                        if(dataFromEncH265.getSPSParam()!=null)
                            ((DataByteBufferConfigVideoHCodecH265)encodedConfigData).setParams(
                                dataFromEncH265.getSPSParam(), dataFromEncH265.getPPSParam(),
                                dataFromEncH265.getVPSParam() );
                    }
                }
                return null;
            }else{
                // A new or changed config is stored as a copy. The first one is held back and a
                // changed one is forwarded.
                encodedConfigData = (DataByteBufferConfig)data.dup();
                if (isFirst)
                    return null;
            }
        }
        return data;
    }

    @Override
    public Data getOrigConfig(Data self){
        // For a video config the stored record is offered only when self is key data. self is cast
        // to DataByteBuffer here.
        if(encodedConfigData==null || ( encodedConfigData instanceof DataByteBufferConfigVideo &&
                !((DataByteBuffer)self).isKeyData() )    )
            return null;
        return encodedConfigData;
    }

    public boolean isConfig(){
        return encodedConfigData!=null;
    }

    /**
     * Returns a copy, so setting the timestamp leaves the stored config untouched. Returns null
     * before any config has arrived.
     */
    public DataByteBufferConfig getConfig(long videoInTimestampMus) {
        if(encodedConfigData!=null) {
            DataByteBufferConfig dbcv = (DataByteBufferConfig) encodedConfigData.dup();
            dbcv.setTimeStampMus(videoInTimestampMus);
            return dbcv;
        }
        return null;
    }
}
