/*
 * Builds MediaFormat objects from stored stream configuration and supplies codec-specific data as
 * csd buffers. For H.264 and H.265 it can split a raw Annex B config buffer into parameter sets by
 * scanning for 00 00 00 01 start codes. getVideoMediaFormat calls decodeSpsPpsFromBuffer when
 * separate SPS and PPS are absent. Each method logs exceptions instead of throwing them.
 */
package miv.astudio.core.encoders;

import android.media.MediaFormat;

import androidx.core.util.Pair;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import miv.astudio.common.L;
import miv.astudio.common.Utils;
import miv.astudio.core.streams.data.DataByteBufferConfigAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigVideo;
import miv.astudio.core.streams.data.DataByteBufferConfigVideoHCodecH264;
import miv.astudio.core.streams.data.DataByteBufferConfigVideoHCodecH265;

public class CodecsTools {
	private static final String TAG = "CodecsTools";

	public static Pair<ByteBuffer, ByteBuffer> decodeSpsPpsFromBuffer(
			final ByteBuffer bb) {
		try {
			// The remaining bytes are copied and the position is restored, so the caller's buffer
			// position is left as it was.
			byte[] bs = new byte[bb.remaining()];
			int p = bb.position();
			bb.get(bs, 0, bs.length);
			((Buffer) bb).position(p);
			int mSPS = -1;
			int mPPS = -1;
			// The first start code marks the SPS and the second the PPS, and each part keeps its
			// start code. With start codes at 0 and 20 in 30 bytes, the SPS is bytes 0-19 and the
			// PPS bytes 20-29.
			for (int i = 0; i < (bs.length - 4); ++i) {
				if (bs[i] == (byte) 0 && bs[i + 1] == (byte) 0
						&& bs[i + 2] == (byte) 0 && bs[i + 3] == (byte) 1) {
					if (mSPS == -1) {
						mSPS = i;
					} else {
						mPPS = i;
						break;
					}
				}
			}
			byte[] sps;
			byte[] pps;
			// With fewer than two start codes the result is null.
			if (mSPS != -1 && mPPS != -1) {
				sps = new byte[mPPS - mSPS];
				System.arraycopy(bs, mSPS, sps, 0, sps.length);
				pps = new byte[bs.length - mPPS];
				System.arraycopy(bs, mPPS, pps, 0, pps.length);
			} else {
				sps = null;
				pps = null;
			}
			if (sps != null && pps != null) {
				return new Pair<ByteBuffer, ByteBuffer>(ByteBuffer.wrap(sps),
						ByteBuffer.wrap(pps));
			}
		} catch (Exception e) {
			L.e(TAG, "decodeSpsPpsFromBuffer", e);
		}
		return null;
	}

	public static List<ByteBuffer> extractVpsSpsPpsFromH265(
			final ByteBuffer configs) {
		try {
			List<ByteBuffer> spsPpsVps = new ArrayList<ByteBuffer>();
			int configPosition = -1;
			int configLen = -1;
			int spsPosition = -1;
			int spsLen = -1;
			int ppsPosition = -1;

			// Reads the whole backing array from index 0, regardless of position. A buffer without
			// an accessible array throws here and yields null.
			byte[] byteArray = configs.array();

			int start = 0;

			// start counts the zero bytes just before i, so a 1 after exactly three zeros marks a
			// start code beginning at i-3. The first code opens the VPS, the second ends it and
			// opens the SPS, and each later code moves the PPS start, so the last code found opens
			// the PPS.
			for (int i = 0; i < byteArray.length; i++) {
				if (start == 3) {
					if (byteArray[i] == 1) {
						if (configPosition == -1) {
							configPosition = i - 3;
						} else if (spsPosition == -1) {
							configLen = i - 3;
							spsPosition = i - 3;
						} else {
							// the last start code found begins the PPS part
							spsLen = i - 3 - spsPosition;
							ppsPosition = i - 3;
						}
					}
				}
				if (byteArray[i] == 0) {
					start++;
				} else {
					start = 0;
				}
			}

			// With fewer than three start codes a length stays -1, the allocation throws and null
			// is returned. For example, codes at 0, 24 and 60 in 70 bytes give parts of 24, 36 and
			// 10 bytes.
			byte[] vps = new byte[configLen];
			byte[] sps = new byte[spsLen];
			byte[] pps = new byte[byteArray.length - ppsPosition];

			for (int i = 0; i < byteArray.length; i++) {
				if (i < configLen) {
					vps[i] = byteArray[i];
				} else if (i < ppsPosition) {
					sps[i - spsPosition] = byteArray[i];
				} else {
					pps[i - ppsPosition] = byteArray[i];
				}
			}

			spsPpsVps.add(ByteBuffer.wrap(vps));
			spsPpsVps.add(ByteBuffer.wrap(sps));
			spsPpsVps.add(ByteBuffer.wrap(pps));
			return spsPpsVps;
		} catch (Exception e) {
			L.e(TAG, "extractVpsSpsPpsFromH265", e);
		}
		return null;
	}
	/**
	 * A stored MediaFormat wins. Otherwise one is built from the MIME type, sample rate and
	 * channel count, with a copy of the config buffer as csd-0 when it is present.
	 */
	public static MediaFormat getAudioMediaFormat(final DataByteBufferConfigAudio configs) {
		try {
			if(configs.getMediaFormat() != null) {
				return configs.getMediaFormat();
			}
			MediaFormat format = MediaFormat.createAudioFormat(configs.getMimeType(),
					configs.getSampleRate(),
					configs.getChannelCount());
			if(configs.getBuffer() != null) {
				format.setByteBuffer("csd-0", Utils.cloneDataByteBuffer(
						configs.getBuffer()));
			}
			return format;
		} catch(Exception e) {
			L.e(TAG, "getAudioMediaFormat", e);
		}
		return configs.getMediaFormat();
	}
	public static MediaFormat getVideoMediaFormat(final DataByteBufferConfigVideo configs) {
		try {
			if(configs.getMediaFormat() != null) {
				return configs.getMediaFormat();
			}
			MediaFormat format = MediaFormat.createVideoFormat(configs.getMimeType(),
					configs.getWidth(), configs.getHeight());
			// Separate SPS and PPS are preferred as csd-0 and csd-1, and duplicate() gives them
			// their own positions so the stored buffers' positions stay unchanged. Otherwise the
			// raw buffer is split.
			if(configs instanceof DataByteBufferConfigVideoHCodecH264) {
				if (((DataByteBufferConfigVideoHCodecH264)configs).getSPSParam() != null
						&& ((DataByteBufferConfigVideoHCodecH264)configs).getPPSParam() != null) {
					format.setByteBuffer("csd-0",
							((DataByteBufferConfigVideoHCodecH264) configs).getSPSParam().duplicate());
					format.setByteBuffer("csd-1",
							((DataByteBufferConfigVideoHCodecH264) configs).getPPSParam().duplicate());
				} else if(((DataByteBufferConfigVideoHCodecH264) configs).getBuffer() != null) {
					Pair<ByteBuffer, ByteBuffer> config
							= CodecsTools.decodeSpsPpsFromBuffer(
							((DataByteBufferConfigVideoHCodecH264) configs).getBuffer().duplicate());
					if (config != null) {
						format.setByteBuffer("csd-0", config.first);
						format.setByteBuffer("csd-1", config.second);
					}
				}
			}
			// H.265 passes all parameter sets in a single csd-0. That is either VPS, SPS and PPS
			// in the order put here, or the raw config buffer.
			if(configs instanceof DataByteBufferConfigVideoHCodecH265) {
				DataByteBufferConfigVideoHCodecH265 h265 = (DataByteBufferConfigVideoHCodecH265) configs;
                ByteBuffer vpssps;
				if (h265.getSPSParam() != null
						&& h265.getPPSParam() != null
						&& h265.getVPSParam() != null) {
					// The buffer is sized by the remaining bytes of each set. The rewind is needed
					// because the puts leave the position at the end of the data.
					vpssps = ByteBuffer.allocate(h265.getSPSParam().remaining()
									+ h265.getPPSParam().remaining()
									+ h265.getVPSParam().remaining())
						.put(h265.getVPSParam().duplicate())
						.put(h265.getSPSParam().duplicate())
						.put(h265.getPPSParam().duplicate());

					((Buffer) vpssps).rewind();
					format.setByteBuffer("csd-0", vpssps);
				} else if(h265.getBuffer() != null) {
					vpssps = h265.getBuffer().duplicate();
					format.setByteBuffer("csd-0", vpssps);
				}
			}
			return format;
		} catch(Exception e) {
			L.e(TAG, "getVideoMediaFormat", e);
		}
		return configs.getMediaFormat();
	}
}
