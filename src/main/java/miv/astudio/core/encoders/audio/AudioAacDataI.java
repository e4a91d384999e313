/*
 * Callback contract for encoded AAC buffers with their BufferInfo and the encoder's output format.
 */
package miv.astudio.core.encoders.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface AudioAacDataI {
    void getAacData(ByteBuffer data, MediaCodec.BufferInfo bufferInfo);

    void onAudioFormat(MediaFormat mediaFormat);
}
