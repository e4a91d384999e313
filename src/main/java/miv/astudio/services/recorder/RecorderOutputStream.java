/*
 * Writes incoming encoded samples into MP4 files through MediaMuxer on a worker thread started
 * once storage permissions are granted. sendData opens a file when none is open, rolls over to a
 * new one when the split interval nears its end or the storage check fails, and writes each sample
 * to its track. realise closes and renames the current file; it runs on rollover, on errors, after
 * the worker loop and on close.
 */
package miv.astudio.services.recorder;

import android.Manifest;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.L;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.encoders.CodecsTools;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServiceOutputStream;
import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferVideo;
import miv.astudio.debug.VideoStreamFile;
import miv.astudio.ui.utils.PermissionsRequester;

public class RecorderOutputStream extends ServiceOutputStream implements Runnable {
    private final static boolean DEBUG_SAVE_DAMP_FLAG = false;
    private static final String TAG = "RecorderOutputStream";
    private final RecorderCfg recorderCfg;
    /**
     * One-element array used as an out parameter: RecorderTools.getFolder fills in the storage
     * chosen for the current file, which the periodic storage check later receives.
     */
    private final String[] recordStorage = new String[1];
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private VideoStreamFile videoStreamFile;
    private MediaMuxer muxer;
    private int videoTrackIndex, audioTrackIndex;
    private long startRecordTimeOffsetMus, lastRecordTimeOffsetMus, startRecordTick;
    private String recordFilePath;
    private long writeCheckCount, writeCheckSize;

    public RecorderOutputStream(Service service, MessagesHandler handler) {
        super(service, handler);
        recorderCfg = (RecorderCfg) getService().getServiceCustomCfg();
        // Without both storage permissions the worker thread never starts, and the connection is
        // reported failed with a localized message.
        PermissionsRequester.check(p -> {
            if (p) {
                ThreadEx.start(service.getServiceParams().getDefName(), this);
            } else {
                final String err = A.s(R.string.permission_denied);
                L.t(service.getServiceParams().getDefName() + ": " + err);
                connectionFailed(err);
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Override
    public void sendData(Data data) {
        if (recorderCfg.isSplit()) {
            // With a video config, rollover happens only on a key frame, so each new file begins
            // with one; with no video config any sample may end the file.
            if (getVideoConfigData() == null || ((DataByteBuffer) data).isKeyData() && getVideoConfigData() != null) {
                // The limit is shortened by one key interval plus half a second: with 15 minutes
                // and a 2 second key interval it is 900e9 - (2e9 + 0.5e9) ns, that is 897.5 s
                // after startRecordTick.
                if (muxer != null && (System.nanoTime() - startRecordTick) >= (recorderCfg.getSplitIntervalMin() * 60000000000L - (getVideoConfigData() != null ? getVideoConfigData().getKeyInterval() * 1000000000. + 500000000 : 0))) {
                    realise();
                    synchronized (this) {
                        // If the stream was stopped meanwhile the sample is dropped; otherwise the
                        // block below opens the next file.
                        if (!workFlag) {
                            return;
                        }
                    }
                }
            }
        }
        // Each time writeCheckSize bytes have been written the current storage is checked; on
        // failure the file is closed and, if still working, a new one is opened below.
        if (writeCheckCount >= writeCheckSize && muxer != null) {
            writeCheckCount = 0;
            if (!RecorderTools.checkAndClearStorages(recordStorage[0], this)) {
                realise();
                synchronized (this) {
                    if (!workFlag) {
                        return;
                    }
                }
            }
        }
        synchronized (this) {
        if (workFlag && muxer == null) {
            try {
                // A failed storage check becomes a RecorderException, which run reports without a
                // stack trace.
                if (RecorderTools.checkAndClearStorages(null, this)) {
                    recordFilePath = RecorderTools.getFolder(this, recordStorage);
                    L.i(TAG, recordFilePath);
                    muxer = new MediaMuxer(recordFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    if (getVideoConfigData() != null) {
                        MediaFormat videoFormat = CodecsTools.getVideoMediaFormat(getVideoConfigData());
                        if (videoFormat == null) {
                            throw new RuntimeException("VideoMediaFormat");
                        }
                        videoTrackIndex = muxer.addTrack(videoFormat);
                    }
                    if (getAudioConfigData() != null) {
                        MediaFormat audioFormat = CodecsTools.getAudioMediaFormat(getAudioConfigData());
                        if (audioFormat == null) {
                            throw new RuntimeException("AudioMediaFormat");
                        }
                        audioTrackIndex = muxer.addTrack(audioFormat);
                    }
                    muxer.start();
                    // Timestamps and the byte counter restart for each file, and startRecordTick
                    // drives both the split timer and getDurationMs.
                    lastRecordTimeOffsetMus = startRecordTimeOffsetMus = 0;
                    writeCheckCount = 0;
                    writeCheckSize = RecorderTools.getCheckWriteSizeInterval(this, recordFilePath);
                    startRecordTick = System.nanoTime();
                } else {
                    throw new RecorderException("No free space left");
                }
            } catch (Exception e) {
                // The partly opened muxer is released before the error is rethrown.
                realise();
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        }
        DataByteBuffer typeData = (DataByteBuffer) data;
        ByteBuffer bb = typeData.getBuffer();
        if (bb != null) {
            // Offset and size come from the buffer's position and remaining bytes, and the
            // timestamp is kept as the latest one for the duration handed to waitAndRename.
            bufferInfo.set(bb.position(), bb.remaining(), lastRecordTimeOffsetMus = data.getTimeStampMus(), typeData.getFlags());
            if (startRecordTimeOffsetMus == 0) {
                startRecordTimeOffsetMus = lastRecordTimeOffsetMus;
            }
            writeCheckCount += bb.remaining();
            synchronized (this) {
                if (!workFlag || muxer == null) {
                    return;
                }
                muxer.writeSampleData(data instanceof DataByteBufferVideo ? videoTrackIndex : audioTrackIndex, bb, bufferInfo);
            }
        }
    }

    @Override
    public void run() {
        try {
            connectionSuccess();
            while (workFlag && requestData()) {
                //EMPTY
            }
        } catch (Exception e) {
            // A RecorderException, directly or as a cause, is not logged, but every failure still
            // reaches connectionFailed.
            if (!(e instanceof RecorderException) && !(e.getCause() instanceof RecorderException)) {
                L.e(TAG, "run", e);
            }
            final String msg = e.getMessage();
            connectionFailed(msg != null ? msg : e.toString());
        }
        // Runs whether the loop ended normally or by an exception, closing any open file.
        realise();
    }

    /**
     * Разрушает локальные данные
     */
    public synchronized void realise() {
        try {
            if (muxer != null) {
                // Zeroing the tick makes getDurationMs report 0 while no file is open.
                startRecordTick = 0;
                RecorderWaitFileClose threadLock = new RecorderWaitFileClose(recordFilePath);
                try {
                    muxer.stop();
                } catch (Exception ex) {
                    L.e(TAG, "stop", ex);
                }
                // release runs even when stop threw, and the final name comes from waitAndRename
                // with the first-to-last sample span in microseconds.
                muxer.release();
                muxer = null;
                recordFilePath = RecorderTools.waitAndRename(threadLock, recordFilePath, lastRecordTimeOffsetMus - startRecordTimeOffsetMus);
            }
        } catch (Exception e) {
            L.e(TAG, "realise", e);
        }
    }

    public String getUrl() {
        return recordFilePath;
    }

    public long getDurationMs() {
        return startRecordTick != 0 ? ((System.nanoTime() - startRecordTick) / 1000000L) : 0;
    }

    @Override
    public void close() {
        super.close();
        realise();
    }

}
