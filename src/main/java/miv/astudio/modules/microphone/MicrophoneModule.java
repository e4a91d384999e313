/*
 * Captures microphone audio and sends it to attached streams. Every state change is a message
 * posted to one MessagesHandler, which calls back into messages(). attachAudioStream posts
 * ADD_STREAM, which creates or extends the StreamDistributor and then posts CHECK_PERMISSION. Once
 * RECORD_AUDIO is granted, OPEN builds the AudioRecorder, whose read callback forwards each Data
 * block to the distributor. Recorder errors and restartModule go through RESTART, which closes the
 * recorder and repeats the permission check after a delay. open() must run first, because every
 * public method except realise() uses the handler it creates.
 */
package miv.astudio.modules.microphone;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.L;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.common.thread.MessagesInterface;
import miv.astudio.core.audio.AudioRecorder;
import miv.astudio.core.audio.AudioTools;
import miv.astudio.core.audio.cfg.AudioCfg;
import miv.astudio.core.streams.Stream;
import miv.astudio.core.streams.StreamDistributor;
import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.misc.ConfigDataStore;
import miv.astudio.modules.config.Config;
import miv.astudio.ui.utils.ActivityStateListener;
import miv.astudio.ui.utils.PermissionsRequester;

public class MicrophoneModule  extends miv.astudio.base.Module implements MessagesInterface, ActivityStateListener.ActivityStartStop {

    private final static String TAG = "MicrophoneModule";

    /**
     * Volatile because the recorder callbacks read it to tell whether their recorder is still the
     * current one; it is replaced or nulled on close, restart, reset and end.
     */
    private volatile AudioRecorder audioRecorder;
    /**
     * Null until the first ADD_STREAM, and set to null again by CLOSE, END or RESET.
     */
    private StreamDistributor streamDistributor;
    private Config config;
    private MessagesHandler handler;

    public MicrophoneModule(){
        super(TAG);
    }

    /** Module METHODS ****************************************************************************************/
    /** OPEN *****************************************************************************************/
    @Override
    public boolean open() throws Exception {
        config = Modules.getModule(Config.class);
        // The handler passes each posted message back to messages() with this module as the
        // target.
        handler = new MessagesHandler(TAG, this, true);

        return true;
    }
    /** Messages in thread TAG  ***********************************************************************************/
    @Override
    public void messages(MessagesHandler handler, String tag, Messages id, Object... objs) throws Exception {
        switch (id) {
            case CHECK_PERMISSION:
                // Without a consumer the microphone is not opened.
                if(streamDistributor == null)
                    break;

                // Permission is requested only when no recorder exists. A denial shows a toast and
                // posts another check after 5000 ms, which again stops early if the distributor is
                // gone by then.
                if(audioRecorder == null){
                    PermissionsRequester.check(v -> {
                        if(v) {
                            this.handler.send(TAG, Messages.OPEN);
                        }
                        else {
                            L.t(A.s(R.string.audio) + ": " + A.s(R.string.permission_denied));
                            this.handler.sendDelayed(TAG, Messages.CHECK_PERMISSION, 5000L);
                        }
                    }, Manifest.permission.RECORD_AUDIO);
                }
                else {
                    // With a recorder already open this OPEN changes nothing, because OPEN builds
                    // a recorder only when the field is null.
                    this.handler.send(TAG, Messages.OPEN);
                }

                break;
            case OPEN:
                // Guarded so that repeated CHECK_PERMISSION messages, such as those from activity
                // visibility changes, do not create a second recorder.
                if(audioRecorder == null) {
                    AudioCfg audioCfg = config.getRootCfg().getAudio();
                    // The AudioRecord is configured from the dup() result rather than the live
                    // root config, while effects are still taken from the live config.
                    AudioCfg copyAudioCfg = audioCfg.dup();
                    audioRecorder = new AudioRecorder("Microphone", copyAudioCfg, audioCfg.getEffects(), new AudioRecorder.RecordCaptureI() {
                        @Override
                        public AudioRecord createAudioRecord(int minBufferSize) {
                            // A channel count of 2 selects stereo; any other value, including 1 or
                            // 0, falls back to mono. Samples are always 16-bit PCM.
                            return new AudioRecord(copyAudioCfg.getAudioSource(), copyAudioCfg.getSampleRate(),
                                    copyAudioCfg.getChannelCount() == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                        }

                        @Override
                        public void read(AudioRecorder audioRecorder, Data msg) {
                            // Data from a recorder that has since been closed or replaced is
                            // dropped, because only the instance stored in the field may feed the
                            // distributor.
                            if(MicrophoneModule.this.audioRecorder == audioRecorder) {
                                if (streamDistributor != null)
                                    streamDistributor.send(msg);
                            }
                        }

                        @Override
                        public void error(AudioRecorder audioRecorder, String error) {
                            // Also reacts when the field is already null. The 5000 passed here
                            // becomes the CHECK_PERMISSION delay inside RESTART, and RESTART acts
                            // only while a recorder is set.
                            if(MicrophoneModule.this.audioRecorder == audioRecorder || MicrophoneModule.this.audioRecorder == null) {
                                handler.send(TAG, Messages.RESTART, 5000);
                                L.t(A.s(R.string.audio) + ": " + error);
                            }
                        }
                    });
                }
                break;

            case RESET:
                // realise() drops both the recorder and the distributor, so after a reset the
                // microphone stays closed until a new stream is attached.
                realise();

                // The audio config is cleared while holding the object returned by Config.apply().
                // The START case it falls into then rebuilds it with defaults.
                synchronized (Config.apply()) {
                    config.getRootCfg().setAudio(null);
                }
                if (audioRecorder != null) {
                    audioRecorder.close();
                    audioRecorder = null;
                }
                /**@noinspection FallThrough*/
            case START:
                // A default audio config is created only when none exists, so an existing
                // configuration survives a plain START.
                if (config.getRootCfg().getAudio() == null) {
                    AudioTools.initDefault( config.getRootCfg());
                }
                A.getActivityStateListener().addActivityListener(this);
                break;
            case ADD_STREAM:
                Stream stream = (Stream) objs[0];
                // A distributor that reports itself closed is replaced rather than reused. The new
                // one starts with this stream and gets closeStreamDistributor as its callback.
                if (streamDistributor == null || streamDistributor.isClose()) {
                    streamDistributor = new StreamDistributor(60000, this::closeStreamDistributor, new ConfigDataStore(), stream);
                } else {
                    streamDistributor.attachChild(stream);
                }
                handler.send(TAG, Messages.CHECK_PERMISSION);
                break;
            case CLOSE:
                // Acts only when the distributor reports itself closed. The recorder is then
                // closed as well, since nothing would consume its data.
                if (streamDistributor != null && streamDistributor.isClose()) {
                    streamDistributor = null;

                    if (audioRecorder != null) {
                        audioRecorder.close();
                        audioRecorder = null;
                    }
                }
                break;
            case RESTART_EFFECTS:
                if(audioRecorder != null) {
                    audioRecorder.rebuildAudioEffectProcess();
                }
                break;

            case RESTART:
                if(audioRecorder != null) {
                    audioRecorder.close();
                    audioRecorder = null;
                    // The delay comes from the message argument: 0 from restartModule and 5000
                    // from the recorder error callback.
                    handler.sendDelayed(TAG, Messages.CHECK_PERMISSION, (int)objs[0]);
                }
                break;
            case END:
                // Unregistering first stops visibility changes from posting CHECK_PERMISSION for a
                // released module.
                A.getActivityStateListener().removeActivityListener(this);
                realise();
                break;
        }
    }
    /** METHODS ***************************************************************************************/
    /** AUDIO STREAM METHODS ****************************************************************************************/
    public void attachAudioStream(Stream stream){
        handler.send(TAG, Messages.ADD_STREAM, stream);
    }
    /** RESET MODULE ****************************************************************************************/
    public void resetModule(){
        handler.send(TAG, Messages.RESET);
    }
    /** RESTART MODULE ****************************************************************************************/
    public void restartModule(){
        // A 0 ms delay, so the permission check and reopen follow right after the close. Nothing
        // happens if no recorder is open.
        handler.send(TAG, Messages.RESTART, 0);
    }

    public void restartEffects() {
        handler.send(TAG, Messages.RESTART_EFFECTS);
    }


    /**
     * Passed to each StreamDistributor as its callback. It posts CLOSE instead of clearing fields,
     * so the change runs through messages() like every other state change.
     */
    public void closeStreamDistributor(){
        handler.send(TAG, Messages.CLOSE);
    }

    /** REALISE ***************************************************************************************/
    public void realise(){
        // Closes the recorder before the distributor, on the caller's thread rather than through
        // the handler. Within this class it is called by RESET and END.
        if(audioRecorder != null) {
            audioRecorder.close();
            audioRecorder = null;
        }
        if(streamDistributor != null) {
            streamDistributor.close();
            streamDistributor = null;
        }
    }

    @Override
    public void activityState(boolean visible) {
        // Only the visible transition posts a check; it reopens the recorder if it was closed
        // meanwhile.
        if(visible){
            handler.send(TAG, Messages.CHECK_PERMISSION);
        }
    }

    /** CLOSE *****************************************************************************************/
    @Override
    public void close() throws Exception {
        // Ends the handler created in open(); this method does not call realise() itself.
        handler.end(TAG);
    }
}
