/*
 * Captures PCM from an AudioRecord on its own urgent-audio-priority thread and forwards it as
 * stream data. The constructor sizes the read buffer, obtains and starts the AudioRecord through
 * the RecordCaptureI callback, and sets up the effect processor on its session. It then wraps a
 * StreamEnd in a StreamThreadBuffer that passes each item through the effects to
 * RecordCaptureI.read. The loop sends one DataRawAudioConfig, then copied sample chunks stamped in
 * microseconds and kept monotonic. close() clears startFlag before stopping the recorder, so the
 * loop exits without reporting an error.
 */
package miv.astudio.core.audio;

import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.os.Build;
import android.os.Process;

import java.util.List;

import miv.astudio.common.Clazz;
import miv.astudio.common.L;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.audio.cfg.AudioStreamCfg;
import miv.astudio.core.audio.effects.AudioEffectBaseCfg;
import miv.astudio.core.audio.effects.AudioEffectProcess;
import miv.astudio.core.streams.StreamEnd;
import miv.astudio.core.streams.StreamThreadBuffer;
import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataRawAudioConfig;
import miv.astudio.core.streams.data.DataShortArray;

public class AudioRecorder implements Runnable {
    private static final String TAG = "AudioRecorder";

    private final String name;
    private final AudioStreamCfg audioStreamCfg;
    private final RecordCaptureI recordCaptureI;

    private volatile boolean startFlag = false;
    /**
     * Bytes per read, from AudioTools.getBufferSizeInBytes; run() halves it in place, so inside
     * the loop it counts shorts and matches pcmBuffer.length.
     */
    private int pcmBufSizeInBytes;
    private short[] pcmBuffer;
    private StreamThreadBuffer streamThreadBuffer;
    private AudioRecord audioRecord;
    private AudioTimestamp timeStamp;
    /**
     * Microsecond timestamp at which the next buffer is expected to start, which is the previous
     * buffer's stamp plus its duration.
     */
    private long prevTimeStampMus;
    /**
     * Set once the hardware timestamp drifts more than 100 ms from System.nanoTime(); from then on
     * only the system clock is used.
     */
    private boolean disableGetTimestampFlag = false;
    /**
     * Holds one buffer's duration in milliseconds after construction; run() multiplies it by 1000,
     * so in the loop it is microseconds (e.g. 40 becomes 40000).
     */
    private int shortBufferSizeInMs;
    private AudioEffectProcess audioEffectProcess;

    public AudioRecorder(String name, AudioStreamCfg audioStreamCfg, List<Clazz<AudioEffectBaseCfg>> audioEffectModels, RecordCaptureI recordCaptureI) {
        this.name = name;
        this.audioStreamCfg = audioStreamCfg;
        this.recordCaptureI = recordCaptureI;
        // A failure anywhere in setup is reported through recordCaptureI.error, and the capture
        // thread is then not started.
        try {
            L.i(TAG, "Create " + name + " " + audioStreamCfg);
            shortBufferSizeInMs = AudioTools.calcBytesDataIntervalMs(pcmBufSizeInBytes = AudioTools.getBufferSizeInBytes(audioStreamCfg.getSampleRate(), audioStreamCfg.getChannelCount()), audioStreamCfg.getSampleRate(), audioStreamCfg.getChannelCount());
            pcmBuffer = new short[pcmBufSizeInBytes / 2];
            if (Build.VERSION.SDK_INT >= 24) {
                timeStamp = new AudioTimestamp();
            }
            audioRecord = recordCaptureI.createAudioRecord(pcmBufSizeInBytes);
            audioRecord.startRecording();
            audioEffectProcess = new AudioEffectProcess(audioEffectModels, audioRecord.getAudioSessionId());
            startFlag = true;
            streamThreadBuffer = new StreamThreadBuffer(new StreamEnd() {
                @Override
                public void send(Data data) {
                    recordCaptureI.read(AudioRecorder.this, audioEffectProcess.process(data));
                }
            });
            ThreadEx.start(TAG, this);
        } catch (Exception e) {
            recordCaptureI.error(this, e.toString());
            L.e(TAG, "open", e);
        }
    }

    public interface RecordCaptureI {
        AudioRecord createAudioRecord(int bufferSize);

        void read(AudioRecorder ob, Data data);

        void error(AudioRecorder ob, String error);
    }

    @Override
    public void run() {
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            int noSoundMs = this.shortBufferSizeInMs;
            // With a 40 ms buffer this is 40,000,000 ns, the longest gap between reads that passes
            // without a log.
            long noSoundNs = noSoundMs * 1000000;

            long timeStampMs;
            this.shortBufferSizeInMs *= 1000;
            pcmBufSizeInBytes /= 2;
            int readSize;
            boolean sendAudioConfig = false;
            long prevSound = 0;
            while (startFlag) {
                // Only the first overlong gap is logged, because zeroing noSoundNs makes the inner
                // check false from then on.
                if (System.nanoTime() - prevSound > noSoundNs) {
                    if (prevSound != 0 && noSoundNs != 0) {
                        L.e(TAG, "~timeout " + (((System.nanoTime() - prevSound) - noSoundNs) / 1000000) + "Ms");
                        noSoundNs = 0;
                    }
                }
                readSize = audioRecord.read(pcmBuffer, 0, pcmBuffer.length);
                if (!disableGetTimestampFlag && Build.VERSION.SDK_INT >= 24) {
                    if (audioRecord.getTimestamp(timeStamp, AudioTimestamp.TIMEBASE_MONOTONIC) == AudioRecord.SUCCESS) {
                        // Despite its name, timeStampMs holds microseconds on every path.
                        timeStampMs = timeStamp.nanoTime / 1000;
                        if (Math.abs(timeStamp.nanoTime - System.nanoTime()) > 100000000) {
                            disableGetTimestampFlag = true;
                            timeStampMs = System.nanoTime() / 1000;
                        }
                    } else {
                        timeStampMs = System.nanoTime() / 1000;
                    }
                } else {
                    timeStampMs = System.nanoTime() / 1000;
                }

                if (startFlag) {
                    prevSound = System.nanoTime();
                    if (readSize <= 0) {
                        if (readSize < 0) {
                            throw new Exception("read error, code = " + readSize);
                        } else {
                            L.e(TAG, "size = 0");
                        }
                    } else {
                        int duration;
                        if (pcmBufSizeInBytes == readSize) {
                            duration = shortBufferSizeInMs;
                        } else {
                            L.eu(TAG, "pcmBufSizeInBytes != size");
                            // readSize << 1 turns shorts back into bytes, and the millisecond
                            // result is scaled to microseconds, so a short read gets a duration
                            // rounded down to whole milliseconds.
                            duration = AudioTools.calcBytesDataIntervalMs(readSize << 1, audioStreamCfg.getSampleRate(), audioStreamCfg.getChannelCount()) * 1000;
                        }

                        // keep timestamps monotonic; drop a buffer that lags a whole buffer behind
                        long skip = timeStampMs - prevTimeStampMus;
                        // With 40000 µs buffers and prevTimeStampMus at 1,000,000: a stamp of
                        // 950,000 (skip -50,000) is dropped, stamps of 980,000 or 1,015,000 snap
                        // to 1,000,000, and 1,050,000 is kept, which leaves a gap.
                        if (skip < 0) {
                            if (-skip >= shortBufferSizeInMs) {
                                L.w(TAG, "Skip record " + name + " " + skip);
                                continue;
                            }
                            timeStampMs = prevTimeStampMus;
                        } else if (skip < shortBufferSizeInMs) {
                            timeStampMs = prevTimeStampMus;
                        }
                        prevTimeStampMus = timeStampMs + duration;

                        // The config goes out once, ahead of the first chunk and carrying that
                        // chunk's timestamp, so downstream sees the format before any samples.
                        if (!sendAudioConfig) {
                            streamThreadBuffer.send(new DataRawAudioConfig(audioStreamCfg.getChannelCount(), audioStreamCfg.getSampleRate(), timeStampMs));
                            sendAudioConfig = true;
                        }
                        // The copy keeps the sent chunk from being overwritten by the next read
                        // into pcmBuffer.
                        short[] bufData = new short[readSize];
                        System.arraycopy(pcmBuffer, 0, bufData, 0, readSize);
                        streamThreadBuffer.send(new DataShortArray(bufData, timeStampMs));
                    }
                } else {
                    // If close() cleared startFlag during the read, the data is discarded and the
                    // loop ends.
                    prevSound = 0;
                }
            }
        } catch (Exception e) {
            // Errors raised once close() has cleared startFlag are not reported.
            if (startFlag) {
                recordCaptureI.error(this, e.toString());
                L.e(TAG, "run", e);
            }
        }
    }

    public AudioStreamCfg getAudioStreamCfg() {
        return audioStreamCfg;
    }

    public void rebuildAudioEffectProcess() {
        audioEffectProcess.rebuild();
    }

    /**
     * Shuts down the hand-off buffer and the effects first, then stops the recorder only if it was
     * started, and releases it.
     */
    public void close() {
        try {
            L.i(TAG, "Close " + name + " " + audioStreamCfg);
            if (streamThreadBuffer != null) {
                streamThreadBuffer.close();
            }
            if (audioEffectProcess != null) {
                audioEffectProcess.close();
            }
            if (audioRecord != null) {
                if (startFlag) {
                    startFlag = false;
                    audioRecord.stop();
                }
                audioRecord.release();
                audioRecord = null;
            }
        } catch (Exception e) {
            L.e(TAG, "close", e);
        }
    }
}
