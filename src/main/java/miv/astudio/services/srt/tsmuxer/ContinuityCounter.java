/*
 * Keeps separate 4-bit continuity counters for H264 and for all other sample types, and writes the
 * next value with the payload-only bit as one TS header byte.
 */
package miv.astudio.services.srt.tsmuxer;

import java.nio.ByteBuffer;

public class ContinuityCounter 
{
	/**
	 * Starting at 15 makes the first written counter 0.
	 */
	private int videoCC = 15;
	private int audioCC = 15;
	
	private int incrementAndGetVideo()
	{
		videoCC++;
		videoCC &= 0xf;
		return videoCC;
	}
	
	private int incrementAndGetAudio()
	{
		audioCC++;
		audioCC &= 0xf;
		return audioCC;
	}
	
	public void write(Sample.Type type, ByteBuffer buffer) 
	{
		int cc = (type == Sample.Type.H264)? incrementAndGetVideo() : incrementAndGetAudio();
		cc |= 1 << 4; // Only payload, no adaptation field
		buffer.put( (byte)(cc & 0xff) );
	}
}
