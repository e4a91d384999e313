/*
 * Plays a PCM stream through an Android AudioTrack. The instance attaches itself to the microphone
 * module's audio stream when constructed, rebuilds its player whenever a different raw-audio
 * config arrives, and hands every other chunk to that player. The player keeps a ring of eight
 * chunk buffers: the stream side copies chunks in and signals, while a worker thread started on
 * the first chunk owns the AudioTrack, drains pending slots into it and releases it when its loop
 * ends.
 */
package miv.astudio.core.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import miv.astudio.base.Modules;
import miv.astudio.common.L;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.streams.StreamEnd;
import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataRawAudioConfig;
import miv.astudio.core.streams.data.DataShortArray;
import miv.astudio.modules.microphone.MicrophoneModule;

public class AudioPlayback extends StreamEnd {
    private static final String TAG = "AudioPlayback";

    private volatile PlayerAudioTrack playerAudioTrack;

    public AudioPlayback() {
        Modules.getModule(MicrophoneModule.class).attachAudioStream(this);
    }

    @Override
    public void send(Data data) {
        if (data instanceof DataRawAudioConfig) {
            // An equal config keeps the running player; a changed one closes the old player first,
            // so its thread stops and releases its track before the new player begins.
            if (playerAudioTrack == null || !playerAudioTrack.getAudioRawConfigData().equals((DataRawAudioConfig) data)) {
                if (playerAudioTrack != null) {
                    playerAudioTrack.close();
                }
                playerAudioTrack = new PlayerAudioTrack((DataRawAudioConfig) data);
            }
        } else {
            // Any non-config data is cast to DataShortArray; chunks that arrive before the first
            // config find no player and are dropped.
            if (playerAudioTrack != null) {
                playerAudioTrack.write(((DataShortArray) data).getShortData());
            }
        }
    }

    @Override
    public void close() {
        super.close();
        if (playerAudioTrack != null) {
            playerAudioTrack.close();
        }
    }

    private static class PlayerAudioTrack implements Runnable {
        private static final String TAG = "PlayerAudioTrack";
        private static final int DATA_COUNT = 8;

        private final DataRawAudioConfig dataConfigRawAudio;

        private volatile boolean playFlag = false;
        private volatile boolean closed = false;
        /**
         * Counts the chunks written so far; the slot index is this value modulo DATA_COUNT, and
         * the worker's readPos trails it.
         */
        private volatile long dataReadPos = 0;
        private short[][] buffers;
        private volatile int bufferLength;
        private AudioTrack atrack;

        public PlayerAudioTrack(DataRawAudioConfig dataConfigRawAudio) {
            this.dataConfigRawAudio = dataConfigRawAudio;
        }

        public void write(short[] data) {
            final int dataLen = data.length;
            try {
                // The first chunk only fixes the chunk length and starts the worker, and it is not
                // played. Later chunks are copied only after the worker has set playFlag and only
                // if their length matches, so chunks of any other size are dropped.
                if (bufferLength == 0) {
                    bufferLength = dataLen;
                    ThreadEx.start(TAG, this);
                } else if (playFlag && dataLen == bufferLength) {
                    System.arraycopy(data, 0, buffers[(int) (dataReadPos % DATA_COUNT)], 0, dataLen);
                    dataReadPos += 1;
                    synchronized (this) {
                        this.notify();
                    }
                }
            } catch (Exception e) {
                if (playFlag) {
                    L.e(TAG, "write", e);
                    L.t("Player " + e.toString());
                }
                close();
            }
        }

        @Override
        public void run() {
            try {
                buffers = new short[DATA_COUNT][];
                for (int i = 0; i < DATA_COUNT; i++)
                    buffers[i] = new short[bufferLength];
                // The track buffer holds one chunk in bytes, at two per short; e.g. a 3528-short
                // chunk at 44100 Hz stereo is 7056 bytes, and durationMs comes out as 40.
                atrack = new AudioTrack(AudioManager.STREAM_MUSIC, dataConfigRawAudio.getSampleRate(), dataConfigRawAudio.getChannelCount() == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferLength * 2, AudioTrack.MODE_STREAM);
                final int durationMs = AudioTools.calcBytesDataIntervalMs(bufferLength * 2, dataConfigRawAudio.getSampleRate(), dataConfigRawAudio.getChannelCount());
                atrack.play();
                playFlag = true;
                long readPos = 0;

                // The first sleep and each wait last half a chunk's duration, so the loop also
                // wakes to re-check the flags when no notify comes.
                Thread.sleep(durationMs / 2);
                while (playFlag && !closed) {
                    synchronized (this) {
                        this.wait(durationMs / 2);
                    }
                    while (readPos < dataReadPos) {
                        atrack.write(buffers[(int) (readPos % DATA_COUNT)], 0, bufferLength);
                        readPos += 1;
                    }
                }
            } catch (Exception e) {
                L.e(TAG, "run", e);
                L.t("Player " + e.toString());
            }
            // Reached after close and after an error alike, so the track is stopped and released
            // on either path.
            try {
                playFlag = false;
                if (atrack != null) {
                    atrack.stop();
                    atrack.release();
                }
            } catch (Exception e) {
                L.e(TAG, "close", e);
            }
        }

        /**
         * Both flags are set before notifying, so the worker sees them when it wakes from its wait
         * and leaves the loop.
         */
        public void close() {
            closed = true;
            playFlag = false;
            synchronized (this) {
                this.notify();
            }
        }

        public DataRawAudioConfig getAudioRawConfigData() {
            return dataConfigRawAudio;
        }
    }
}
