/*
 * Helpers for choosing and sizing the microphone's PCM format. initDefault picks a sample rate and
 * channel count from rates that both the AAC encoder and SrsFlvMuxer.AudioSampleRateList accept
 * and that the recorder can open. It saves the usable rates to preferences and stores the result
 * in the root config. The two size helpers convert between buffer bytes and milliseconds of 16-bit
 * PCM.
 */
package miv.astudio.core.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.os.Build;

import java.util.HashSet;
import java.util.LinkedList;

import miv.astudio.common.L;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.core.audio.cfg.AudioCfg;
import miv.astudio.core.encoders.audio.AudioEncoderImpl;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.config.RootCfg;
import miv.astudio.services.rtmp.impl.rtmp.SrsFlvMuxer;

public class AudioTools {
    private static final String TAG = "AudioTools";
    public static final int DEF_BUFFER_SIZE_MILLSEC = 40;

    /**
     * AudioRecord.getMinBufferSize returns a negative code for unsupported parameters, so only a
     * positive size counts as support, and any exception also counts as unsupported.
     */
    private static boolean checkSupport(boolean two, int sampleRate) {
        try {
            int mask = two ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            int ret = AudioRecord.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT);
            return ret > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static AudioCfg initDefault(RootCfg rootCfg) {
        AudioCfg audio;
        try {
            final HashSet<Integer> allSampleRates = new HashSet<>();
            try {
                MediaCodec codec = AudioEncoderImpl.getAAcCodec();
                MediaCodecInfo mi = codec.getCodecInfo();
                codec.release();
                MediaCodecInfo.CodecCapabilities cc = mi.getCapabilitiesForType("audio/mp4a-latm");
                // Below API 21 the set stays empty, as it also does when the codec query fails.
                if (Build.VERSION.SDK_INT >= 21) {
                    for (int sampleRate : cc.getAudioCapabilities().getSupportedSampleRates()) {
                        allSampleRates.add(sampleRate);
                    }
                }
            } catch (Exception ex) {
                L.e(TAG, "getCodecInfo", ex);
            }

            final LinkedList<Integer> testSampleRates = new LinkedList<>();
            // Candidates keep the muxer list's order and include only the rates the encoder
            // reports.
            for (int sampleRateList : SrsFlvMuxer.AudioSampleRateList) {
                if (allSampleRates.contains(sampleRateList)) {
                    testSampleRates.add(sampleRateList);
                }
            }

            final LinkedList<Integer> availableList = new LinkedList<>();

            final int requestSampleRate = 44100;
            int minDiff = Integer.MAX_VALUE;
            int sampleRate = requestSampleRate;
            int countSupportedStereo = 0;

            for (Integer sr : testSampleRates) {
                int sampleRateInt = sr;

                if (checkSupport(false, sampleRateInt)) {
                    final int diff = Math.abs(sampleRateInt - requestSampleRate);
                    // Picks the mono-capable rate closest to 44100; on a tie the earlier candidate
                    // wins because the comparison is strict.
                    if (minDiff > diff) {
                        minDiff = diff;
                        sampleRate = sampleRateInt;
                    }
                    availableList.add(sampleRateInt);
                    if (checkSupport(true, sampleRateInt)) {
                        ++countSupportedStereo;
                    }
                }
            }

            // Stereo is chosen only if every mono-capable rate also opens in stereo. With no
            // candidates at all, both counts are 0, so the result is 44100 Hz stereo.
            final boolean supportedStereo = availableList.size() == countSupportedStereo;
            audio = new AudioCfg(sampleRate, supportedStereo ? 2 : 1);

            final StringBuilder sb = new StringBuilder();
            for (Integer list : availableList) {
                sb.append(list);
                sb.append(" ");
            }

            // The space-separated rate list is saved only when at least one rate worked.
            if (sb.length() > 0) {
                String param = sb.toString().trim();
                Pref.putStr(P.MIC, P.SAMPLE_RATES.toString(), param);
            }
        } catch (Exception e) {
            // Fallback when the search itself throws: 16000 Hz mono.
            audio = new AudioCfg(16000, 1);
            L.e(TAG, "MicrophoneTools", e);
        }

        synchronized (Config.apply()) {
            rootCfg.setAudio(audio);
            return audio;
        }
    }

    /**
     * Returns the larger of 40 ms of PCM and the recorder's minimum; e.g. 44100 Hz stereo is
     * 176400 bytes per second, so the result is 7056 bytes unless the minimum is larger.
     */
    public static int getBufferSizeInBytes(int sampleRate, int channelCount) {
        int pcmBufSize = AudioRecord.getMinBufferSize(sampleRate,
                channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        final int byteIn = 2 * channelCount;
        final int oneSecond = sampleRate * byteIn;
        int bufferSizeMax = oneSecond * DEF_BUFFER_SIZE_MILLSEC / 1000;
        return bufferSizeMax >= pcmBufSize ? bufferSizeMax : pcmBufSize;
    }

    public static int calcBytesDataIntervalMs(int bytes, int sampleRate, int channelCount) {
        final int byteIn = 2 * channelCount;
        final int oneSecond = sampleRate * byteIn;
        // Integer division truncates; e.g. 7056 bytes at 44100 Hz stereo gives 40, while 7000
        // bytes gives 39.
        return (bytes * 1000) / oneSecond;
    }
}
