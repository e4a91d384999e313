package miv.astudio.services.srt.tsmuxer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.zip.CRC32;

import miv.astudio.common.Bytes;

/** 
 *   Some section notes
 *
 *   Adaptation field (8.1.1 ISO13818-1)
 *   8 bit field types:
 *    b7    -  discontinuity indicator
 *    b6    -  random access indicator
 *    b5    -  elementary stream priority indicator 
 *    b4    -  PCR flag
 *    b3    -  OPCR flag
 *    b2    -  Splicing point flag
 *    b1    -  Transport private data flag
 *    b0    -  Adaptation field extension flag
 *
**/

public class FFTSMuxerImpl
{
	/**
	 * cc starts at -1 so the first packet on this PID gets counter 0.
	 */
	private static class  PID 
	{
		public  PID(int id){ this.id=id; }
		public  int id;
		public  int cc = -1;
	    
	}
	private static class  Stream
	{
		public  Stream(int type){
			this.type = type;
			if(type == STREAM_TYPE_AUDIO_AAC) 
			{
				isVideo = false;
			}
			/* Each stream will mapping separetly Pids */
			pid = new PID( (isVideo)? 256 : 257 );
		}
		public boolean isVideo   = true;
		public int     type;
		public PID     pid;
	}
	

	/*-----------------------*/
	private static final int    PAT_PID                    = 0x0000;
	private static final int    SDT_PID                    = 0x0011;
	private static final int    PAT_TID                    = 0x0000;
	private static final int    PMT_TID                    = 0x0002;
	private static final int    SDT_TID                    = 0x0042;
	/*-----------------------*/
	private static final int    TS_PACKET_SIZE             = 188;
	private static final int    DVB_PRIVATE_NETWORK_START  = 0xff01;
	/**
	 * The PAT points at this PID, so the PMT must be sent on it.
	 */
	private static final int    PMT_START_PID              = 0x1000;
	/*-----------------------*/
	// StreamType
	public  static final int    STREAM_TYPE_AUDIO_AAC      = 0x0f;
	public  static final int    STREAM_TYPE_VIDEO_H264     = 0x1b;
	public  static final int    STREAM_TYPE_VIDEO_HEVC     = 0x24;
	/*-----------------------*/
	// Descriptor Tags
	private static final int    ISO_639_LANGUAGE_DESCRIPTOR= 0x0a;
	public  static final int    REGISTRATION_DESCRIPTOR    = 0x05;
	/*-----------------------*/
	// StreamId
	private static final int    STREAM_ID_VIDEO_STREAM_0   = 0xe0;
	private static final int    STREAM_ID_AUDIO_STREAM_0   = 0xc0;
	/*-----------------------*/ 
	private static final String DEFAULT_PROVIDER_NAME      = "FFmpeg";
	private static final String DEFAULT_SERVICE_NAME       = "Service01";
	/*-----------------------*/
	private               final LinkedList<byte []>    packets      = new LinkedList<>(); // Temporary packets list
	private               final ArrayList<Stream>      streams      = new ArrayList<>();  // Streams list
	/*-----------------------*/
	private               final PID                    sdtPID       = new PID(SDT_PID);
	private               final PID                    patPID       = new PID(PAT_PID);
	private               final PID                    pmtPID       = new PID(PMT_START_PID);
	/*-----------------------*/
	private               long                         last_sendSectionsTick = Long.MIN_VALUE;
	/*-------------------------------------------------------------------------------*/
	
	/**
	 * 
	 * Add output stream PES and return stream index in muxer
	 * 
	 */
	public int addStream(int streamType)
	{
		streams.add(new Stream(streamType));
		// The index is the stream's position in the list; PMT entries follow the same order.
		return streams.size()-1;
	}
	
	/**
	 * Build TS packets for media data
	 */
	public LinkedList<byte []> buildPackets(
			     int streamIndex, 
			     boolean keyFrame, 
			     long timestamp, 
			     byte [] data, 
			     int dataSize
	)
	{
		//-----------------------
		packets.clear();
		Stream stream = streams.get(streamIndex);
		/**
		 * Send sections PAT, PMT, SDT:
		 *   For video,      on every key frame
		 *   For other type, every 5 seconds
		 */
		if( 
		   ( stream.isVideo && keyFrame                         ) ||
		   (!stream.isVideo && System.nanoTime()-5000000000L > last_sendSectionsTick)
         )
		{
		   // Sections always go out as SDT, PAT, PMT, ahead of the frame's PES packets.
		   mpegts_write_sdt();
		   mpegts_write_pat();
		   mpegts_write_pmt();
		   last_sendSectionsTick = System.nanoTime();
		}
		/**
		 * Writing PES packets
		 */
		mpegts_write_pes(stream,  keyFrame, timestamp, data, dataSize, (stream.isVideo && keyFrame));
		/*-----------------------------------*/
		return packets;
	}	
	
	/*-------------------------------------------------------------------------------*/
	
	/**
	 *  Write PMT section
	 */
	private void mpegts_write_pmt()
	{
		// Each PMT entry takes 5 bytes, plus 6 for the audio language descriptor.
		Bytes buf      = new Bytes(100);
		/*-----------------------*/
		int fields_len_position; // For length size
		int len;

		// Program Info
		// PCR PID
		int pcr_pid           = 0x100;
		
		int header_len        = 0; // Length of Program Info Descriptor
		/*-----------------------*/
		buf.putB16(0x8000 | 0x6000 | pcr_pid);          // Reserved, PCR PID

		//------------------------- 
		// Program Info
		buf.putB16(0xf000 | header_len);
		/*-----------------------*/
		for(Stream stream : streams)
		{
			buf.put8(stream.type);
			len           = stream.pid.id;
			buf.putB16(0xe000 | len);        // Elementary PID
			// The ES info length is only known after the descriptors, so 2 bytes are skipped here
			// and filled in below.
			fields_len_position  = buf.getPos();
			buf.incPos(2);                   // Make length size
			if (!stream.isVideo) 
			{
				buf.put8( ISO_639_LANGUAGE_DESCRIPTOR );
				// 4 = three language characters + one audio type byte.
				buf.put8( 4                          );           // Descriptor length
				byte [] str = (new String("eng")).getBytes(); 
				buf.putBytes( str );         
				buf.put8( 0x00 );         
			}else if(stream.type == STREAM_TYPE_VIDEO_HEVC){
				/*-----------------------*/
				// HEVC
				FFTSMuxerUtils.put_registration_descriptor(buf, FFTSMuxerUtils.MKTAG('H', 'E', 'V', 'C'));
			}
			// Counts only the descriptor bytes after the length field, e.g. 6 for the audio
			// language descriptor.
			len = buf.getPos() - fields_len_position - 2;
			/* set streams sub descriptor length */
			buf.savePos(fields_len_position);
			buf.putB16(0xf000 | len);
			buf.restoryPos();
		}
		//----------------
		mpegts_write_section1(pmtPID, PMT_TID, 1, 0, 0, 0, buf.getBytes(), buf.getPos());
	}
	/*-----------------------*/
	
	/**
	 * Write PAT section
	 */
	private void mpegts_write_pat()
	{
		Bytes buf      = new Bytes(100);
		/*-----------------------*/
		int len;
		// Program number
		buf.putB16(1);
		/*-----------------------*/
		// PMT PID
		len      = 0xe000 | PMT_START_PID;
		buf.putB16(len);
		/*-----------------------*/
		mpegts_write_section1(patPID, PAT_TID, 1, 0, 0, 0, buf.getBytes(), buf.getPos());
	}
	/*-----------------------*/
	
	
	/**
	 *  Send SDT-Service Descriptions section
	 */
	private void mpegts_write_sdt()
	{
		Bytes buf  = new Bytes(100);
		/*-----------------------*/
		int provider_name_len    = 0;
		int service_name_len     = 0;
		/*-----------------------*/
		// Original Network ID
		buf.putB16(DVB_PRIVATE_NETWORK_START);
		buf.put8( 0xff );                         // Reserved
		// Service ID
		buf.putB16(1);
		// Reserved bits, with the EIT schedule and present/following flags clear.
		buf.put8( 0xfc );
		/*-----------------------*/
		byte  tmp_provider[]     = new byte[0];
		byte  tmp_name []        = new byte[0];
		/*----*/
		try 
		{ 
			tmp_provider    = Bytes.getStrUTF8(DEFAULT_PROVIDER_NAME); 
			tmp_name        = Bytes.getStrUTF8(DEFAULT_SERVICE_NAME); 
		} catch (UnsupportedEncodingException e) {}
		/*-----------------------*/
		provider_name_len       = tmp_provider.length;
		service_name_len        = tmp_name    .length;
		// Descriptors Length
		buf.putB16(0x8000 | (provider_name_len + service_name_len + 5));
		/*-----------------------*/
		buf.put8( 0x48                                                              ); /* Descriptor Tag */
		buf.put8( provider_name_len +  service_name_len + 3                         ); /* Descriptor Length */
		buf.put8( 0x01                                                              ); /* Service type */
		buf.put8( provider_name_len                                                 );
		buf.putBytes( tmp_provider                                                  );
		buf.put8( service_name_len                                                  );
		buf.putBytes( tmp_name                                                      );
		/*-----------------------*/

		mpegts_write_section1(sdtPID, SDT_TID, 1, 0, 0, 0, buf.getBytes(), buf.getPos());
	}
	/*-----------------------*/

	/**
	 * Write and add section to TS pack
	 */
	private void mpegts_write_section1(PID pid, int tid, int id, int version_number, int sec_num, int last_sec_num, byte [] sdt_info, int sdt_info_length)
	{
		/*-----------------------*/
		int      tid_ext      = 0xb000;
		// SDT sets the reserved_future_use bit; PAT and PMT keep it 0 under the section syntax
		// bit.
		if(tid == SDT_TID) tid_ext = 0xF000;
		// Write TableId
		Bytes buf = new Bytes(sdt_info_length+8);
		buf.put8(tid);
		// Write extension flag, Reserved ets.
		buf.putB16(0x3000 | tid_ext | (sdt_info_length + 5 + 4));
		// Write ID_Extension
		buf.putB16(id);
		// 0xc1 sets the two reserved bits and current_next_indicator; the version goes in bits
		// 1-5.
		buf.put8( 0xc1 | (version_number << 1) );          // Write version_number
		buf.put8( sec_num );                               // Write section_number
		buf.put8( last_sec_num );                          // Write last_section_number
		buf.putBytes(sdt_info, 0, sdt_info_length);
		mpegts_write_section(pid, buf.getBytes());
	}
	/*-----------------------*/

	/**
	 *  Write CRC and add section to TS
	 */
	private void mpegts_write_section(PID pid, byte [] sdt_info)
	{
		CRC32    crC             = new CRC32();
		crC.update(sdt_info);
		int         len        = sdt_info.length;
		Bytes       buf        = new Bytes(len+4);
		buf.putBytes(sdt_info);
		/**
		 * Update CRC32
		 */
		len           = buf.getSize();
		byte [] section = buf.getBytes();
		buf.setPos(len-4);
		// The CRC covers the section bytes only and fills the 4 bytes at the end.
		buf.putB32( FFTSMuxerCRC.calculateCRC32(sdt_info) );
		buf.setPos(0);
		/*-----------------------*/
		int    size      = len;
		int    first     = 1;
		while( size > 0 )
		{
			Bytes   pkt_buf         = new Bytes(TS_PACKET_SIZE);
			/*-----------------------*/
			// Transport Information
			pkt_buf.put8(0x47);
			int           transport_info = (pid.id >> 8);
			// Only the first packet of a section sets payload_unit_start and carries the pointer
			// field.
			if( first>0 ) transport_info |= 0x40;
			pkt_buf.put8(transport_info);
			pkt_buf.put8(pid.id);
			pid.cc = (pid.cc+1) & 0xf;
			// 0x10 means payload only, with no adaptation field.
			pkt_buf.put8(0x10 | pid.cc);
			if(first>0)    pkt_buf.put8(0x00);
			//--------
			int                header_len        = pkt_buf.getPos();
			// Gives 184 payload bytes per packet, or 183 in the first packet after the pointer
			// field.
			int                dataLen           = TS_PACKET_SIZE - header_len;
			if(dataLen > size) dataLen           = size;
			pkt_buf.putBytes(section, buf.getPos(), dataLen);
			buf.incPos(dataLen);
			//-------------------------------------------------------------------------------------
			int        data_len        = pkt_buf.getPos();
			int        padding_size    = TS_PACKET_SIZE - data_len;
			/** 
			 * PAT and PMT packet have ALWAYS length 188 (0xBC), 
			 * but reserve space for padding and adaptation field not required
			 */
			byte [] pkt_args           = pkt_buf.getBytes();
			// Fill the rest of the packet with padding
			FFTSMuxerUtils.setPadding(pkt_args, data_len, padding_size);
			size          -= dataLen;
			packets.add(pkt_args);
			first          = 0;
		}
	}
	
																			
	/**
	 * Write PES - Packetized Elementary Stream
	 */
	private void mpegts_write_pes(Stream stream, boolean keyFrame, long pts, byte [] payload, int payload_size, boolean write_pcr)
	{
		int              val           = 0;
		Bytes            buf;
		long             pcr_val       = 0;
		int              afc_len       = 0;
		int              dataOffset    = 0;
		int              first         = 1;
		int              pesHeaderLen  = 5;
		// The microsecond timestamp is rescaled; the PCR below is 300 times it, taking the 90 kHz
		// PTS clock to the 27 MHz PCR clock.
		pts                            = FFTSMuxerUtils.convertTime(pts, 1000*1000);
		/*---- Build packets ----------------------------------------------------*/
		while (dataOffset < payload_size)
		{
			int paddingLen = 0;
			buf = new Bytes(TS_PACKET_SIZE);
			/*---- Pack header ----------------------------------------------------*/
			// Sync index
			buf.put8(0x47); 
			// Transport Information
			int           transport_info    = (stream.pid.id >> 8) | ((first > 0)? 0x40 : 0x00);
			
			buf.put8(transport_info);
			buf.put8(stream.pid.id);
			// Calc continuity counter
			stream.pid.cc = (stream.pid.cc+1) & 0xf;
			buf.put8(0x10 | stream.pid.cc);
			/*---- Random access flag for key frames ----------------------------------------------------*/
			if ( keyFrame && first>0) 
			{
				// Set random access for key frames
				if (stream.isVideo) write_pcr = true;
				FFTSMuxerUtils.set_af_flag(buf, 0x40);
			}
			/*---- Adding PCR field ----------------------------------------------------*/
			if (write_pcr && first>0) 
			{
		        // set PCR the same as DTS 
				pcr_val = 300 * pts;
				FFTSMuxerUtils.set_af_flag(buf, 0x10);
				FFTSMuxerUtils.extend_af(buf, FFTSMuxerUtils.write_pcr_bits(buf, pcr_val));
			}
			/*---- Add PES header ----------------------------------------------------*/
			if (first>0) 
			{
				// Pes header
				// Write pes start code
				buf.putB16(0x0000);
				buf.put8(0x01);
				// Write stream id
				buf.put8
				(
					(stream.isVideo)? STREAM_ID_VIDEO_STREAM_0 : STREAM_ID_AUDIO_STREAM_0
				);
				
				/* Sync PES Packet Size, to payload Size + PES header 3 byte - PTS */
				int     size_payload = payload_size + pesHeaderLen + 3;
				if(size_payload > 0xffff)       size_payload = 0; // Too large, length left unbounded
				if(stream.isVideo)              size_payload = 0; // Video PES packet length is unbounded
				// Write packet stream
				buf.putB16(size_payload);
				// Write pes extension flag
				// 8  bit: 10000000
				buf.put8(0x80);
				// Write PTS only flag
				// 8  bit: 10000000
				buf.put8(0x80);

				/* Write PTS */
				// Write header extension length
				buf.put8(pesHeaderLen);
				// Write PTS
				FFTSMuxerUtils.write_pts(buf, 2, pts);
			}
			/*---- Packet size ----*/
			val = buf.getPos();
			int remaining     = TS_PACKET_SIZE - val;
			int fillSpace     = payload_size - dataOffset;
			int copyDataLen   = (fillSpace <= remaining ? fillSpace : remaining);
			paddingLen        = (remaining - copyDataLen);
		    /*---- Packet padding ----------------------------------------------------*/
			byte [] packet = buf.getBytes();
			// Only the packet holding the last payload bytes is short. It is filled with
			// adaptation field stuffing so the payload still ends at byte 188.
			if (paddingLen > 0) 
			{
				if( (packet[3] & 0x20 ) > 0 ) 
				{
					/* adaptation field existed - stuffing there */
					// Transfer adaptation field
					afc_len = (packet[4] & 0xff) + 1;
					int dstPos =                4 + afc_len;
					FFTSMuxerUtils.memmove(packet, dstPos + paddingLen, dstPos, val - dstPos);
					packet[4] += paddingLen;
					FFTSMuxerUtils.setPadding(packet, dstPos, paddingLen);
				}else{
					// Create a new adaptation field
					FFTSMuxerUtils.memmove(packet, 4 + paddingLen, 4, val-4);
					packet[3] |= 0x20;
					packet[4] = (byte)(paddingLen - 1);
					if (paddingLen >= 2) 
					{
						packet[5] = 0;
						FFTSMuxerUtils.setPadding(packet, 6, paddingLen - 2);
					}
				}
			}
			// Write data, recalc last payload
			buf.setPos(TS_PACKET_SIZE - copyDataLen);
			buf.putBytes(payload, dataOffset, copyDataLen);
			dataOffset += copyDataLen;
			packets.add(packet);
			// Padding means all remaining payload fitted in this packet.
			if (paddingLen > 0) break;
			first = 0;
		}
	}
	
	/*-------------------------------------------------------------------------------*/

}
