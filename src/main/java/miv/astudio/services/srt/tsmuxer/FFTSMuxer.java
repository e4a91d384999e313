/*
 * Turns encoder output into MPEG-TS packets through FFTSMuxerImpl. Config buffers register an
 * H.264, HEVC or AAC stream by MIME type. Init buffers store the video parameter sets or the
 * parsed AAC parameters, and payload buffers are packetized. A video access unit without a leading
 * AUD, or a key frame without its parameter sets, gets a new AUD plus any missing sets prepended.
 * AAC frames get an ADTS header. Config must come first.
 */
package miv.astudio.services.srt.tsmuxer;

import java.nio.ByteBuffer;
import java.util.LinkedList;

import miv.astudio.common.Bytes;
import miv.astudio.core.encoders.config.AACConfig;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferAudio;
import miv.astudio.core.streams.data.DataByteBufferConfig;
import miv.astudio.core.streams.data.DataByteBufferVideo;

public class FFTSMuxer 
{
	private               ByteBuffer         videoConfigData    = null;
	private               String             videoStreamType    = null;
	private               AACConfig.Params   aacParams          = null;
	/*-------------------------------------------------------------------------------*/
	private final         FFTSMuxerImpl  muxer               = new FFTSMuxerImpl();
	/**
	 * Index returned by addStream; it stays -1 until the matching config buffer arrives, and while
	 * it is -1 payloads of that kind return null.
	 */
	private                int           videoStreamIndex   = -1;
	private                int           audioStreamIndex   = -1;
	/*-------------------------------------------------------------------------------*/
	
	
	public LinkedList<byte[]> process(DataByteBuffer streams)
	{
		/*--- Process config info ---*/
		if(streams instanceof DataByteBufferConfig)
		{
			String mimeType = ((DataByteBufferConfig)streams).getMimeType();
			// An unlisted MIME type registers nothing; a config buffer never produces packets.
			switch (mimeType)
			{
				case "video/hevc":
				{
					videoStreamIndex = muxer.addStream(FFTSMuxerImpl.STREAM_TYPE_VIDEO_HEVC);
					videoStreamType  = mimeType;
				}
				break;
				
				case "video/avc":
				{
					videoStreamIndex = muxer.addStream(FFTSMuxerImpl.STREAM_TYPE_VIDEO_H264);
					videoStreamType  = mimeType;
				}
				break;
				
				case "audio/mp4a-latm":
				{
					audioStreamIndex = muxer.addStream(FFTSMuxerImpl.STREAM_TYPE_AUDIO_AAC);
				}
				break;
			}
			/*--- No data ---*/
			return null;
		}
		/*--- Process init and media data ---*/
		ByteBuffer  data             = streams.getBuffer();
		/*-------------------------------------------------------------------------------*/
		if(streams.isInitData())
		{
			// Kept by reference and later copied up to its limit ahead of key frames that lack SPS
			// or VPS.
			if(streams instanceof DataByteBufferVideo) videoConfigData = data;
			if(streams instanceof DataByteBufferAudio)
			{
				aacParams = AACConfig.parse(data.array());
			}
			/*--- No data ---*/
			return null; 
		}
		/*-------------------------------------------------------------------------------*/
		byte []                     dataArray        = data.array();
		int                         dataSize         = data.limit();
		/*-------------------------------------------------------------------------------*/
		/**
		 * Process payload data
		 */
         if (streams instanceof DataByteBufferVideo && videoStreamIndex != -1)
         {

        	 /*-------------------------------------------------------------------------------*/
     		 if(videoStreamType.equals("video/avc"))
     		 {	 
     		     // Finds an AUD (NAL type 9 in the low five bits) after a start code within the
     		     // first 6 bytes only, so it must lead the access unit.
     		     boolean audExist     = checkExistsNal(dataArray, 6, 9 , 0x1f); 
     		     boolean configExists = true;
     		     /*--*/
     		     if(streams.isKeyData() && videoConfigData != null) 
     		     {
     		    	 // SPS (type 7) is searched within 100 bytes only on key frames with stored
     		    	 // config; otherwise configExists stays true and no config is inserted.
     		    	 configExists = checkExistsNal(dataArray, 100, 7, 0x1F);  // Test sps nal
     		     }
     		     /**
     		      * Append header only if AUD or SPS does not exist
     		      */
     		 	 if(dataSize > 5 && (!audExist || !configExists))
     		 	 {
     		 		 // 6 covers the 4-byte start code and the 2-byte AUD; e.g. a 1000-byte key
     		 		 // frame with 30 bytes of config gives 1036.
     		 		 int  bufferSize = 6 + dataSize + ( (configExists)? 0 : videoConfigData.limit() );
     		 		 Bytes  data_buff = new Bytes(bufferSize);
     		 		 data_buff.putB32(0x00000001);    // Start Code
     		 		 data_buff.put8(0x9);             // AUD nal
     		 		 data_buff.put8(0xf0);            // No constraint
     		 		 if(!configExists) data_buff.putBytes(videoConfigData.array(), 0, videoConfigData.limit());
     		 		 data_buff.putBytes(dataArray, 0, dataSize);
     		 		 /*--*/
     		 		 dataArray = data_buff.getBytes();
     		 		 dataSize  = data_buff.getPos();
     		 	 }
     		 	 	 
     		 }else if(videoStreamType.equals("video/hevc")){
     		     // The HEVC NAL type sits in bits 1-6 of the first header byte, so 0x46 under mask
     		     // 0x7f is type 35 (AUD) and 0x40 below is type 32 (VPS).
     		     boolean audExist     = checkExistsNal(dataArray, 6, 0x46 , 0x7f); 
     		     boolean configExists = true;
     		     /*--*/
     		     if(streams.isKeyData() && videoConfigData != null) 
     		     {
     		    	 configExists = checkExistsNal(dataArray, 100, 0x40, 0x7f); // Test vps nal
     		     }
     		     /**
     		      * Append header only if AUD or VPS does not exist
     		      */
     		 	 if(dataSize > 5 && (!audExist || !configExists))
     		 	 {
     		 		 // 7 covers the start code and the 3-byte AUD: two header bytes and one body
     		 		 // byte.
     		 		 int  bufferSize = 7 + dataSize + ( (configExists)? 0 : videoConfigData.limit() );
     		 		 Bytes  data_buff = new Bytes(bufferSize);
     		 		 data_buff.putB32(0x00000001);    // Start Code
     		 		 data_buff.put8(0x46);            // AUD nal header
     		 		 data_buff.put8(0x01);            // AUD nal header
     		 		 data_buff.put8(0x50);             // AUD nal body
     		 		 if(!configExists) data_buff.putBytes(videoConfigData.array(), 0, videoConfigData.limit());
     		 		 data_buff.putBytes(dataArray, 0, dataSize);
     		 		 /*--*/
     		 		 dataArray = data_buff.getBytes();
     		 		 dataSize = data_buff.getPos();
     		 	 }
     		}
 			 /*-----------------------------------*/
		 	 return muxer.buildPackets(
 				   videoStreamIndex, 
 				   streams.isKeyData(), 
 				   streams.getTimeStampMus(), 
 				   dataArray, 
 				   dataSize
 		    );
         }else if (streams instanceof DataByteBufferAudio && audioStreamIndex!=-1)
         {
 		 	// Audio payloads are dropped until the init data has been parsed, because the ADTS
 		 	// header needs these parameters.
 		 	if (aacParams != null)
		    {
			     // Reserves 7 bytes for the ADTS header, so a 200-byte frame becomes 207 bytes.
			     int  bufferSize = 7 + dataSize;
		 		 Bytes  data_buff = new Bytes(bufferSize);
		 		 data_buff.putBytes(AACConfig.buildADTSheader(aacParams, dataSize));
		 		 data_buff.putBytes(dataArray, 0, dataSize);
		 		 dataArray = data_buff.getBytes();
		 		 dataSize = data_buff.getPos();
	 			 // Each audio frame is flagged as key data, so its first TS packet carries the
	 			 // random access flag; audio section resending is timed instead.
	 			 return muxer.buildPackets(
	 				   audioStreamIndex, 
	 				   true, 
	 				   streams.getTimeStampMus(), 
	 				   dataArray, 
	 				   dataSize
	 		     );
		    }else{
	 	          return null;
		    }
         }
		 // Reached for other buffer types and for payloads whose stream was never registered.
		 return null;
	}
	
	/**
	 * Check exist nal from stream begin
	 * @param buffer      stream data
	 * @param buffersize  number of leading bytes to scan
	 * @param nal         expected nal header value after masking
	 * @param nalmask     mask applied to the nal header byte
	 * @return true if a matching nal start was found
	 */
	private static boolean checkExistsNal(byte [] buffer, int buffersize, int nal, int nalmask)
	{
		if(buffersize > buffer.length ) buffersize = buffer.length;
		// Stops 3 bytes short so i+2 stays in range; two or more zeros followed by 1 mark a start
		// code, in its 3- or 4-byte form. E.g. 00 00 00 01 09 F0 with nal 9, mask 0x1f: at i=2
		// zeroNum is 3, buffer[3] is 1 and 0x09&0x1f is 9, so true.
		int end = buffersize-3; 
		int zeroNum = 0;
		for(int i=0; i<end; i++)
		{
			if(buffer[i] == 0) zeroNum++;
			else               zeroNum = 0;
			if(zeroNum >= 2 && buffer[i+1] == 1)
			{
				if((buffer[i+2] & nalmask) == nal) return true;
			}
		}
		return false;
	}



}
