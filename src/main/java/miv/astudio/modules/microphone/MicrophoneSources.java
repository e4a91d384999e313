/*
 * Maps the selectable audio input sources to the integer ids handed to AudioRecord, with a
 * readable label for each constant and a reverse lookup by id.
 */
package miv.astudio.modules.microphone;

import android.media.MediaRecorder;

import androidx.annotation.NonNull;

public enum MicrophoneSources {
    MICROPHONE(MediaRecorder.AudioSource.MIC),
    DEFAULT(MediaRecorder.AudioSource.DEFAULT),
    VOICE_CALL(MediaRecorder.AudioSource.VOICE_CALL),
    CAMCORDER(MediaRecorder.AudioSource.CAMCORDER),
    VOICE_RECOGNITION(MediaRecorder.AudioSource.VOICE_RECOGNITION),
    VOICE_COMMUNICATION(MediaRecorder.AudioSource.VOICE_COMMUNICATION),
    UNPROCESSED(MediaRecorder.AudioSource.UNPROCESSED),
    VOICE_PERFORMANCE(MediaRecorder.AudioSource.VOICE_PERFORMANCE),
    /**
     * The only id not taken from MediaRecorder.AudioSource.
     */
    RADIO_TUNER(1998);

    private final int id;

    MicrophoneSources(int id){
        this.id = id;
    }

    @NonNull
    @Override
    public String toString() {
        // Builds the label from the constant name; for example, VOICE_RECOGNITION becomes voice
        // recognition and then Voice recognition.
        String str = super.toString().replace('_',' ').toLowerCase();
        return str.substring(0,1).toUpperCase() + str.substring(1);
    }
    public int getId(){
        return id;
    }
    public static int getIndexById(int id){
        MicrophoneSources[] microphoneSources  = MicrophoneSources.values();
        // Linear scan over values(): the first constant whose id matches gives the index, and an
        // unknown id returns -1.
        for(int i = 0; i < microphoneSources.length; i++){
            if(microphoneSources[i].getId() == id)
                return i;
        }
        return -1;
    }
}
