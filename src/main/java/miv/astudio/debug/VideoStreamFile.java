/*
 * Records encoded audio and video frames to numbered files in the logger's folder and plays them
 * back as stream data objects. save starts a new debug_video_N.dat, with N counting up per
 * instance. write appends records to it, and open(index) prepares a file for read. Each record
 * holds a video flag, a presentation time in microseconds, flags, a size and that many bytes. read
 * rebuilds video or audio buffers from these records, after first returning one video/avc and one
 * audio/mp4a-latm config.
 */
package miv.astudio.debug;

import android.media.MediaCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import miv.astudio.common.L;
import miv.astudio.common.files.FileLogger;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigVideo;
import miv.astudio.core.streams.data.DataByteBufferVideo;

public class VideoStreamFile {
    private static final String TAG = "VideoStreamFile";

    private DataOutputStream dos = null;
    private DataInputStream dis = null;

    private int saveCount = 0;

    /**
     * Never reset, so only the first two reads of an instance return configs, even after a later
     * open.
     */
    private boolean initVideoConfigFlag = false;
    private boolean initAudioConfigFlag = false;

    public VideoStreamFile() {

    }

    public void save() {
        // Closing first releases any earlier output or input before the new file replaces it.
        close();
        try {
            // saveCount increments even when creating the file fails, so the next save uses the
            // next number.
            dos = new DataOutputStream(new FileOutputStream(new File(FileLogger.getFolder() + "debug_video_" + (saveCount++) + ".dat")));
        } catch (Exception e) {
            L.e(TAG, "save", e);
        }
    }

    public void open(int index) {
        close();
        try {
            dis = new DataInputStream(new FileInputStream(new File(FileLogger.getFolder() + "debug_video_" + index + ".dat")));
        } catch (Exception e) {
            L.e(TAG, "open " + index, e);
        }
    }

    /**
     * Returns null when no file is open, at the end of the file (which also closes it), or after a
     * read error.
     */
    public DataByteBuffer read() {
        if(dis == null)
            return null;
        if(initVideoConfigFlag == false) {
            initVideoConfigFlag = true;
            DataByteBuffer dataByteBuffer = new DataByteBufferConfigVideo("video/avc", 0, 0, 0, 1.0, null);
            return dataByteBuffer;
        }
        if(initAudioConfigFlag == false) {
            initAudioConfigFlag = true;
            DataByteBuffer dataByteBuffer = new DataByteBufferConfigAudio("audio/mp4a-latm", 0, 0, 0);
            return dataByteBuffer;
        }
        try {
            // When available() reports nothing left, the file is closed, and later calls return
            // null until open is called again.
            if(dis.available() > 0) {
                boolean isVideo = dis.readBoolean();
                long presentationTimeUs = dis.readLong();
                int flags = dis.readInt();
                int size = dis.readInt();
                byte[] buf = new byte[size];
                dis.readFully(buf);
                if(isVideo) {
                    DataByteBufferVideo dataByteBufferVideo = new DataByteBufferVideo(presentationTimeUs, flags, ByteBuffer.wrap(buf));
                    return dataByteBufferVideo;
                } else {
                    DataByteBufferAudio dataByteBufferAudio = new DataByteBufferAudio(presentationTimeUs, flags, ByteBuffer.wrap(buf));
                    return dataByteBufferAudio;
                }
            } else {
                close();
            }
        } catch (Exception e) {
            L.e(TAG, "read", e);
        }
        return null;
    }

    public void write(boolean isVideo, ByteBuffer encodedData, MediaCodec.BufferInfo info) {
        if(dos == null)
            return;
        try {
            dos.writeBoolean(isVideo);
            dos.writeLong(info.presentationTimeUs);
            dos.writeInt(info.flags);
            dos.writeInt(info.size);
            // Uses the buffer's backing array, so encodedData must be array-backed; the field
            // order must match what read expects.
            dos.write(encodedData.array(), info.offset, info.size);
        } catch (Exception e) {
            L.e(TAG, "write", e);
        }
    }

    public void close() {
        try {
            if (dos != null) {
                dos.close();
                dos = null;
            }
            if (dis != null) {
                dis.close();
                dis = null;
            }
        } catch (Exception e) {
            L.e(TAG, "close", e);
        }
    }

}
