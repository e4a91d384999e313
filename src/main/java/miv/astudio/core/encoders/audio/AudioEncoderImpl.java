/*
 * Runs one AAC MediaCodec encoder on its own thread for a fixed raw-audio config. run first warms
 * the codec up with silent buffers until output timestamps pass a threshold, keeps that warm-up
 * output as a silence template, then drains encoded frames to AudioEncoder.outSend. send writes
 * PCM only once startFlag is set, and run feeds input only before it is set, so the two threads
 * never write input together. While muted, PCM is ignored and the drain loop emits copies of the
 * warm-up frames paced by the clock. An error or close() clears workFlag, which ends the loop and
 * releases the codec on the worker thread.
 */
package miv.astudio.core.encoders.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.L;
import miv.astudio.common.Utils;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.audio.AudioTools;
import miv.astudio.core.streams.StreamEnd;
import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataByteBufferAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigAudio;
import miv.astudio.core.streams.data.DataByteBufferError;
import miv.astudio.core.streams.data.DataRawAudioConfig;
import miv.astudio.core.streams.data.DataShortArray;
import miv.astudio.modules.config.Config;

public class AudioEncoderImpl extends StreamEnd implements Runnable {

    private static final String TAG = "AudioEncoderImpl";

    private MediaCodec codec = null;
    private volatile boolean startFlag = false;
    /**
     * Cleared by close, by an error in either thread, or when the loop ends; needRestart reports
     * true from then on.
     */
    private volatile boolean workFlag = true;

    /**
     * Timestamp of the first real PCM packet written; until it is set, all encoded output is
     * discarded.
     */
    private volatile long firstWriteTimeStampMus;
    private volatile boolean muteFlag = false;

    private final DataRawAudioConfig dataRawAudioConfig;

    private final AudioEncoder audioEncoder;
    private final MessagesHandler handler;

    public AudioEncoderImpl(AudioEncoder audioEncoder, MessagesHandler mainHandler,
                            DataRawAudioConfig dataRawAudioConfig) {
        this.audioEncoder = audioEncoder;
        this.handler = mainHandler;
        this.dataRawAudioConfig = dataRawAudioConfig;

        ThreadEx.start(TAG, this);
        L.i(TAG, "Create " + dataRawAudioConfig);
    }

    @Override
    public void run() {
        try {
            if (!handler.isWork() || !workFlag)
                return;

            DataByteBufferConfigAudio configAudio = new DataByteBufferConfigAudio(MediaFormat.MIMETYPE_AUDIO_AAC,
                    Modules.getModule(Config.class).getRootCfg().getAudio().getEncoderBitrate(),
                    dataRawAudioConfig.getSampleRate(), dataRawAudioConfig.getChannelCount());

            codec = getAAcCodec();

            int channelCount = configAudio.getChannelCount();
            MediaFormat format = MediaFormat.createAudioFormat(configAudio.getMimeType(), configAudio.getSampleRate(), channelCount);
            format.setInteger(MediaFormat.KEY_BIT_RATE, configAudio.getBitrate()); //比特率
            int maxBufferSize = AudioTools.getBufferSizeInBytes(configAudio.getSampleRate(), channelCount);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxBufferSize);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            // This is a quarter of the maximum input size in bytes. readBuffer holds that many
            // bytes as 16-bit samples, and a new array is all zeros, i.e. silence.
            int maxFrameLen = maxBufferSize / 4;
            short[] readBuffer = new short[maxFrameLen / 2];

            // Duration in microseconds of one silent buffer. It is the warm-up spacing and dequeue
            // timeout, and after being reset at start it is the mute fill step.
            long writeExpectedTimeStamp = AudioTools.calcBytesDataIntervalMs(maxFrameLen, configAudio.getSampleRate(), channelCount) * 1000;
            // Primes the codec with one silent buffer at time 0, waiting up to 6 s (the timeout is
            // in microseconds) for an input slot.
            writeToInputBuffer(readBuffer, 0, 6000000);

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean configSend = false;
            int frameIndex = 1;

            ByteBuffer initFrames = null;

            // Microsecond wall clock; once started, any output stamped at or before this is
            // discarded, which drops leftover warm-up frames.
            long lastTimeStamp = System.nanoTime() / 1000;

            muteFlag = audioEncoder.getMute();

            while (handler.isWork() && workFlag) {
                // Before start the wait equals one buffer's duration; after start it is 1 ms when
                // muted and 10 ms otherwise.
                int bufferID = codec.dequeueOutputBuffer(bufferInfo, startFlag ? (muteFlag ? 1000 : 10000) : writeExpectedTimeStamp);
                if (bufferID >= 0) {
                    ByteBuffer byteBuffer;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        byteBuffer = codec.getOutputBuffer(bufferID);
                    } else {
                        //noinspection deprecation
                        byteBuffer = codec.getOutputBuffers()[bufferID];
                    }
                    if (byteBuffer != null) {
                        byteBuffer.position(bufferInfo.offset);
                        byteBuffer.limit(bufferInfo.offset + bufferInfo.size);

                        if (bufferInfo.size != byteBuffer.remaining()) {
                            L.e(TAG, "bufferInfo.size != byteBuffer.remaining()");
                        }

                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            // Codec-specific data replaces the stored config and marks it unsent,
                            // so it is sent again before the next audio frame.
                            configAudio.set(bufferInfo.flags, Utils.cloneDataByteBuffer(byteBuffer));
                            configSend = false;
                        } else if (!startFlag && bufferInfo.size > 0) // 预热阶段的输出
                        {
                            // 收集预热帧，时间戳达到阈值后开始正式编码
                            if (bufferInfo.presentationTimeUs < writeExpectedTimeStamp * 2) {
                                if (initFrames == null) {
                                    initFrames = Utils.cloneDataByteBuffer(byteBuffer);
                                } else {
                                    // Frames below the threshold are appended into one buffer
                                    // sized from both limits, and that buffer later serves as the
                                    // silence frame.
                                    ByteBuffer tmp = ByteBuffer.allocate(initFrames.limit() + byteBuffer.limit());
                                    tmp.put(initFrames);
                                    tmp.put(byteBuffer);
                                    tmp.rewind();
                                    initFrames = tmp;
                                }
                            } else {
                                // The first frame stamped at or beyond two buffer durations ends
                                // warm-up. From here writeExpectedTimeStamp holds that frame's
                                // timestamp and is used as the fill step, and readBuffer is
                                // dropped because silent feeding stops.
                                writeExpectedTimeStamp = bufferInfo.presentationTimeUs;
                                lastTimeStamp = System.nanoTime() / 1000;
                                startFlag = true;
                                readBuffer = null;
                            }
                        } else if (firstWriteTimeStampMus == 0 || bufferInfo.presentationTimeUs < firstWriteTimeStampMus || bufferInfo.presentationTimeUs <= lastTimeStamp) {
                            // 丢弃不可用的数据，如果有的话
                        } else {
                            // Config goes out just before the first frame after start, and again
                            // after any config or format change.
                            if (!configSend) {
                                configSend = true;
                                configAudio.setTimeStampMus(bufferInfo.presentationTimeUs);
                                audioEncoder.outSend(this, configAudio.dup());
                            }
                            lastTimeStamp = bufferInfo.presentationTimeUs;

                            DataByteBufferAudio audio = new DataByteBufferAudio(lastTimeStamp, bufferInfo.flags, Utils.cloneDataByteBuffer(byteBuffer));
                            audioEncoder.outSend(this, audio);
                        }
                    }
                    codec.releaseOutputBuffer(bufferID, false);
                } else if (bufferID == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    configAudio.setMediaFormat(codec.getOutputFormat());
                    if (startFlag)
                        configSend = false;
                } else if (startFlag) {
                    if (bufferID != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // Once started, any negative status other than try-again-later or
                        // format-changed counts as a failure.
                        throw new Exception("dequeueOutputBuffer " + bufferID);
                    } else if (muteFlag) {
                        if (initFrames != null) {
                            if (!configSend) {
                                configSend = true;
                                configAudio.setTimeStampMus(lastTimeStamp);
                                audioEncoder.outSend(this, configAudio.dup());
                            }

                            // 静音时用预热帧填充输出
                            while (System.nanoTime() / 1000 > lastTimeStamp - writeExpectedTimeStamp) {
                                // Emits warm-up copies until lastTimeStamp is at least one step
                                // past now. With step 40,000, last 1,000,000 and now 1,050,000, it
                                // emits 1,040,000, 1,080,000 and 1,120,000, then stops. Real
                                // frames stamped at or before the last filled time are discarded
                                // later.
                                lastTimeStamp += writeExpectedTimeStamp;
                                audioEncoder.outSend(this, new DataByteBufferAudio(lastTimeStamp, bufferInfo.flags, Utils.cloneDataByteBuffer(initFrames)));
                            }
                        }
                    }
                } else {
                    // Still warming up with no output yet: feed the next silent buffer, stamped at
                    // frameIndex times the buffer duration.
                    writeToInputBuffer(readBuffer, frameIndex * writeExpectedTimeStamp, 6000000);
                    frameIndex++;
                }
            }

            workFlag = false;
        } catch (Exception e) {
            // An error notice goes out only if the failure did not come from shutdown. The RESTART
            // message then finds workFlag false and replaces this worker.
            if (handler.isWork() && workFlag) {
                audioEncoder.outSend(this, new DataByteBufferError("AudioEncoderImpl run " + e));
            }
            workFlag = false;

            L.e(TAG, "run", e);
            handler.send(TAG, Messages.RESTART, this);
        }

        try {
            if (codec != null) {
                try {
                    // stop runs only if warm-up completed, and clearing startFlag first makes send
                    // return early. release is attempted in every case, each in its own try so
                    // that one failure does not skip the other.
                    if (startFlag) {
                        startFlag = false;
                        codec.stop();
                    }
                } catch (Exception ignored) {
                }
                try {
                    codec.release();
                } catch (Exception ignored) {
                }
            }

        } catch (Exception e) {
            L.e(TAG, "run close", e);
        }

        L.i(TAG, "Close " + dataRawAudioConfig);
    }

    /**
     * Stamp of the last buffer handed to the codec; send reads it to discard packets that overlap.
     */
    private volatile long lastInputPacketTimeStampMus;

    private void writeToInputBuffer(short[] readBuffer, long timestamp, int uTimeout) {
        if (!workFlag)
            return;

        // If no input slot frees up within the timeout, the samples are dropped without an error.
        int bufferID = codec.dequeueInputBuffer(uTimeout);
        if (bufferID >= 0) {
            lastInputPacketTimeStampMus = timestamp;
            ByteBuffer inputBuffer;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                inputBuffer = codec.getInputBuffer(bufferID);
            } else {
                //noinspection deprecation
                inputBuffer = codec.getInputBuffers()[bufferID];
            }
            if (inputBuffer != null) {
                inputBuffer.clear();
                int copyLen = readBuffer.length;
                // The whole array is copied, so it must fit the slot; the byte size passed on is
                // twice the sample count.
                inputBuffer.asShortBuffer().put(readBuffer, 0, copyLen);
                codec.queueInputBuffer(bufferID, 0, copyLen << 1, timestamp, 0);
            }
        }
    }

    private long lastTimeStampMus = 0;

    @Override
    public void send(Data data) {
        try {
            // Muted PCM is not encoded; the drain loop fills the gap with warm-up frames.
            if (!startFlag || muteFlag)
                return;
            if (!handler.isWork() || !workFlag)
                return;

            long timeStampMus = data.getTimeStampMus();
            if (lastTimeStampMus >= timeStampMus)
                return;
            lastTimeStampMus = timeStampMus;

            short[] pcmData = ((DataShortArray) data).getShortData();
            // The timestamp is taken as the packet's end, and its duration is subtracted to get
            // the start. A 20 ms packet stamped 1,000,000 starts at 980,000 and is written only if
            // the previous input was stamped at or before that.
            long expectedTimeStamp = timeStampMus - AudioTools.calcBytesDataIntervalMs(pcmData.length * 2,
                    dataRawAudioConfig.getSampleRate(), dataRawAudioConfig.getChannelCount()) * 1000;
            if (lastInputPacketTimeStampMus <= expectedTimeStamp)// 与上一包重叠的数据直接丢弃
            {
                if (firstWriteTimeStampMus == 0)// 记录第一次写入的时间戳
                    firstWriteTimeStampMus = timeStampMus;

                writeToInputBuffer(pcmData, timeStampMus, 5000);
            }

        } catch (Exception e) {
            if (handler.isWork() && workFlag) {
                L.t(A.s(R.string.audio_encoder) + ": " + e.toString());
                L.e(TAG, "inputPCMData", e);
            }
            // Any write failure stops this worker: run's loop exits and releases the codec, and
            // needRestart then reports true.
            workFlag = false;
        }
    }

    public static MediaCodec getAAcCodec() throws IOException {
        return MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
    }

    // true正在工作 false 已经停止编码
    public boolean isWorking() {
        return workFlag;
    }

    public boolean needRestart(DataRawAudioConfig newDataRawAudioConfig) {
        return !workFlag || !this.dataRawAudioConfig.equals(newDataRawAudioConfig);
    }

    @Override
    public void close() {
        // The loop in run sees this at its next check and releases the codec on its own thread.
        workFlag = false;
        super.close();
    }

    public void setMute(boolean mute) {
        muteFlag = mute;
    }
}
