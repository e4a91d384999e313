package miv.astudio.services.srt.tsmuxer;

/**
 * Kind of elementary stream a TS packet belongs to; ContinuityCounter keeps one counter for video
 * (H264) and one for audio.
 */
public class Sample
{
	public enum Type
	{
		H264,
		AAC
	}
}
