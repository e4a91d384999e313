/*
 * Attaches an input stream to the scene's audio mixer and feeds the raw PCM to an AAC encoder
 * worker, forwarding the worker's results to outStream. Control work (attach, restart, shutdown)
 * runs as messages on the MessagesHandler, while audio arrives through inSend. A changed raw-audio
 * config clears the send target and queues RESTART, which replaces the worker. outSend accepts
 * data only from the current worker and drops timestamps older than the last one sent.
 */
package miv.astudio.core.encoders.audio;

import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.common.thread.MessagesInterface;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.encoders.EncoderI;
import miv.astudio.core.scene.Scene;
import miv.astudio.core.streams.Stream;
import miv.astudio.core.streams.StreamEnd;
import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataMute;
import miv.astudio.core.streams.data.DataRawAudioConfig;
import miv.astudio.core.streams.data.DataShortArray;

public class AudioEncoder implements MessagesInterface, EncoderI {
    private static final String TAG = "AudioEncoder";

    private final Stream outStream;
    private final MessagesHandler handler;

    /**
     * Starts muted; a new worker reads this through getMute when its run begins.
     */
    private boolean muteFlag = true;

    /**
     * Target for incoming PCM. It is cleared ahead of a restart so that no samples reach a worker
     * about to be replaced, while audioEncoderImpl still identifies the worker whose output is
     * accepted.
     */
    private volatile AudioEncoderImpl audioEncoderImplSend;
    private volatile AudioEncoderImpl audioEncoderImpl;

    private Stream inStream = null;

    private DataRawAudioConfig lastDataRawAudioConfig;

    private volatile long lastTimeStampMus;

    private Scene scene;

    public AudioEncoder(Scene sc, Stream outStream) {
        scene = sc;
        this.outStream = outStream;

        handler = new MessagesHandler("AudioEncoder", this, true);
    }

    @Override
    public void messages(MessagesHandler handler, String from, Messages msg, Object... args) throws Exception {
        switch (msg) {
            // Falls through into START when the scene differs, so the input stream is reattached
            // to the new scene's mixer.
            case SET_SCENE:
                if (scene == args[0])
                    break;
                scene = (Scene) args[0];
            case START: {
                ThreadEx.sleep(10);

                if (inStream != null) {
                    inStream.close();
                }
                inStream = new StreamEnd() {
                    @Override
                    public void send(Data data) {
                        inSend(data);
                    }
                };
                scene.getAudioMixer().attachAudioStream(inStream);
                break;
            }
            case RESTART: {
                // The worker is kept only while it is still working and its config equals the
                // latest one; otherwise it is closed and a new one is built from
                // lastDataRawAudioConfig.
                if (audioEncoderImpl != null && audioEncoderImpl.needRestart(lastDataRawAudioConfig)) {
                    audioEncoderImpl.close();
                    audioEncoderImpl = null;
                    audioEncoderImplSend = null;
                }
                if (audioEncoderImpl == null) {
                    audioEncoderImpl = new AudioEncoderImpl(this, handler, lastDataRawAudioConfig);
                    audioEncoderImplSend = audioEncoderImpl;
                }
            }
            break;
            case END:
                if (audioEncoderImpl != null) {
                    audioEncoderImpl.close();
                    audioEncoderImpl = null;
                }
                if (inStream != null) {
                    inStream.close();
                    inStream = null;
                }
                break;
        }
    }

    @Override
    public void setScene(Scene newScene) {
        handler.send(TAG, Messages.SET_SCENE, newScene);
    }

    private void inSend(Data data) {
        if (data instanceof DataShortArray) {
            if (audioEncoderImplSend != null) {
                audioEncoderImplSend.send(data);
            }
        } else if (data instanceof DataMute) {
            muteFlag = ((DataMute) data).isMute();
            if (audioEncoderImplSend != null) {
                audioEncoderImplSend.setMute(muteFlag);
            }
        } else if (data instanceof DataRawAudioConfig && handler.isWork()) {
            // Only a config that differs triggers a restart; repeats of the same config are
            // ignored.
            if (lastDataRawAudioConfig == null || !lastDataRawAudioConfig.equals((DataRawAudioConfig) data)) {
                lastDataRawAudioConfig = (DataRawAudioConfig) data;
                audioEncoderImplSend = null;
                handler.send(TAG, Messages.RESTART);
            }
        }
    }

    public boolean getMute() {
        return muteFlag;
    }

    public void restart() {
        handler.send(TAG, Messages.RESTART);
    }

    public void outSend(AudioEncoderImpl sendFrom, Data data) {
        // Output from a replaced worker is dropped, including its error notice. A timestamp older
        // than the last one sent is also dropped, while an equal one passes.
        if (sendFrom == audioEncoderImpl) {
            if (data != null) {
                if (lastTimeStampMus > data.getTimeStampMus())
                    return;
                lastTimeStampMus = data.getTimeStampMus();
                outStream.send(data);
            }
        }
    }

    @Override
    public void close() {
        handler.end(TAG);
    }
}
