package miv.astudio.services.srt.tsmuxer;

/**
 * CRC-32/MPEG-2 of PSI/SI sections (ISO 13818-1 Annex B): polynomial 0x04C11DB7, initial value
 * 0xFFFFFFFF, bits not reflected, no final xor. A section followed by its CRC gives 0.
 */
public class FFTSMuxerCRC
{
	private static final int [] TABLE = new int[256];

	static
	{
		for(int i = 0; i < 256; i++)
		{
			int crc = i << 24;
			for(int bit = 0; bit < 8; bit++)
			{
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
			}
			TABLE[i] = crc;
		}
	}

	public static int calculateCRC32(byte [] section)
	{
		int crc = 0xFFFFFFFF;
		for(byte b : section)
		{
			crc = (crc << 8) ^ TABLE[((crc >>> 24) ^ b) & 0xff];
		}
		return crc;
	}
}
