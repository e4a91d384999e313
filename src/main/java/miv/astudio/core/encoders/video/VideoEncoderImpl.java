/*
 * Runs one MediaCodec encoding session. Frames are drawn with EGL onto the codec's input surface,
 * and encoded output is drained on a separate thread started from start(). The drain loop in run
 * sends the codec configuration and then encoded frames to VideoEncoder.processData. It also
 * applies bitrate and frame-rate percentages from EncoderControls and requests a sync frame when
 * key frames stop arriving. workFlag is the shared stop signal: endWork, close and error clear it.
 * end() releases the GL and codec resources and asks VideoEncoder to schedule a restart.
 */
package miv.astudio.core.encoders.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import androidx.core.util.Pair;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

import miv.astudio.base.Modules;
import miv.astudio.common.L;
import miv.astudio.common.Log;
import miv.astudio.common.Utils;
import miv.astudio.common.thread.LooperThreadFrame;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.encoders.CodecsInfo;
import miv.astudio.core.encoders.CodecsTools;
import miv.astudio.core.encoders.EncoderControls;
import miv.astudio.core.encoders.FpsLimiter;
import miv.astudio.core.gl.GlLogoDrawer;
import miv.astudio.core.gl.utils.GlBase;
import miv.astudio.core.gl.utils.GlRectDrawer;
import miv.astudio.core.gl.webrtc.EglBase;
import miv.astudio.core.streams.data.DataByteBufferConfigVideo;
import miv.astudio.core.streams.data.DataByteBufferConfigVideoHCodecH264;
import miv.astudio.core.streams.data.DataByteBufferConfigVideoHCodecH265;
import miv.astudio.core.streams.data.DataByteBufferVideo;
import miv.astudio.modules.GlBaseContext;
import miv.astudio.modules.sources.frame.Frame;
import miv.astudio.modules.sources.frame.FrameBuffer;

public class VideoEncoderImpl extends LooperThreadFrame implements Runnable {
    private static final String TAG = "VideoEncoderImpl";
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private final FpsLimiter fpsLimiter = new FpsLimiter();
    private final VideoEncoder videoEncoder;
    private final VideoEncoderCfg videoEncoderCfg;
    private final EncoderControls encoderControls;
    /**
     * These hold the last percentages taken from EncoderControls. They start at 100, so setParams
     * changes nothing until the controls report a different value.
     */
    private int bitratePercent = 100;
    private int fpsPercent = 100;
    private MediaCodec codec;
    /**
     * Holds the latest codec configuration, including the parsed parameter sets for H.264 or
     * H.265. A copy is sent before the first frame that follows each configuration change.
     */
    private DataByteBufferConfigVideo videoEncodedConfigData;
    private EglBase eglBase;
    private GlRectDrawer drawerFrame;
    private GlLogoDrawer glLogoDrawer;
    private Surface inputSurface;
    private volatile boolean workFlag = true;
    /**
     * This text is passed to restart. It stays "none" when the session ends without an error.
     */
    private volatile String errorStr = "none";
    /**
     * These are System.nanoTime ticks used by the forced sync frame check. lastKeyFrameTick stays
     * 0 until the first key frame is seen.
     */
    private long lastForceSyncFrameTick;
    private long lastKeyFrameTick;

    public VideoEncoderImpl(VideoEncoder videoEncoder, VideoEncoderCfg videoEncoderCfg,
                            EncoderControls encoderControls) {
        this.videoEncoder = videoEncoder;
        this.videoEncoderCfg = videoEncoderCfg;
        this.encoderControls = encoderControls;

        create(TAG, false);
    }

    /**
     * If no encoder name is set, the encoder that CodecsInfo.chooseEncoder returns for the MIME
     * type is used.
     */
    public static MediaCodec configureCodec(VideoEncoderCfg videoEncoderCfg) throws IOException {
        MediaCodec codec = null;
        if (videoEncoderCfg.getEncoderName() != null) {
            codec = MediaCodec.createByCodecName(videoEncoderCfg.getEncoderName());
        }
        if (codec == null) {
            codec = MediaCodec.createByCodecName(CodecsInfo.chooseEncoder(videoEncoderCfg.getMimeType()).getName());
        }
        MediaFormat format = MediaFormat.createVideoFormat(videoEncoderCfg.getMimeType(), videoEncoderCfg.getWidth(),
                videoEncoderCfg.getHeight());
        // The surface color format means input arrives through createInputSurface rather than
        // through input byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        format.setInteger(MediaFormat.KEY_BIT_RATE, videoEncoderCfg.getDefBitrate());

        // On API 21 and later with a profile selected, the frame rate is raised to the minimum
        // VideoEncoderTools reports for this resolution; for example, 15 with a minimum of 24.0
        // becomes 24. A rate of 0 or below is sent as 1.
        int checkedFps = (int)videoEncoderCfg.getFps();
        if (Build.VERSION.SDK_INT >= 21 && videoEncoderCfg.getProfileIndex() > 0) {
            Double r = VideoEncoderTools.getMiminumFpsForResolution(videoEncoderCfg, codec.getCodecInfo().getCapabilitiesForType(videoEncoderCfg.getMimeType()));
            if (checkedFps < r)
                checkedFps = r.intValue();
        }

        format.setInteger(MediaFormat.KEY_FRAME_RATE, checkedFps > 0 ? checkedFps : 1);

        // From API 25 the interval may be fractional. Older versions truncate it, so 1.5 s becomes
        // 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, (float)videoEncoderCfg.getKeyFrameInterval());
        } else {
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, (int)videoEncoderCfg.getKeyFrameInterval());
        }

        if (Build.VERSION.SDK_INT >= 21 && videoEncoderCfg.getProfileIndex() > 0) {
            MediaCodecInfo.CodecCapabilities cap = codec.getCodecInfo().getCapabilitiesForType(videoEncoderCfg.getMimeType());
            // The profile index is 1-based. An index past the capability list leaves the codec's
            // default profile in place. The level is set only on API 23 and later.
            int pl = videoEncoderCfg.getProfileIndex() - 1;
            if (cap.profileLevels != null && cap.profileLevels.length > 0 && pl < cap.profileLevels.length) {
                MediaCodecInfo.CodecProfileLevel profileLevel = cap.profileLevels[pl];
                if (profileLevel != null) {
                    format.setInteger(MediaFormat.KEY_PROFILE, profileLevel.profile);
                    if (Build.VERSION.SDK_INT >= 23)
                        format.setInteger(MediaFormat.KEY_LEVEL, profileLevel.level);
                }
            }
        }

        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return codec;
    }

    @Override
    public void start() throws Exception {
        // MediaCodec requires createInputSurface to be called after configure and before start.
        // The drain thread is started only after codec.start, so dequeueOutputBuffer sees a
        // running codec.
        codec = configureCodec(videoEncoderCfg);

        fpsLimiter.setLimit(videoEncoderCfg.getFps());

        // v holds the stream-level settings. For AVC and HEVC, a codec-specific subclass receives
        // a copy of v through set, so parameter sets can be attached to it later.
        DataByteBufferConfigVideo v = new DataByteBufferConfigVideo(videoEncoderCfg.getMimeType(), videoEncoderCfg.getDefBitrate(),
                videoEncoderCfg.getWidth(), videoEncoderCfg.getHeight(), videoEncoderCfg.getKeyFrameInterval(), encoderControls);

        if (videoEncoderCfg.getMimeType().equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            videoEncodedConfigData = new DataByteBufferConfigVideoHCodecH264();
        } else if (videoEncoderCfg.getMimeType().equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
            videoEncodedConfigData = new DataByteBufferConfigVideoHCodecH265();
        } else {
            videoEncodedConfigData = v;
        }

        videoEncodedConfigData.set(v);

        eglBase = EglBase.create(Modules.getModule(GlBaseContext.class).getAppGLContext(), GlBase.getRecordConfig());
        inputSurface = codec.createInputSurface();
        eglBase.createSurface(inputSurface);

        // Making the EGL surface current lets the later draws in outFrame render into the codec's
        // input surface.
        eglBase.makeCurrent();

        codec.start();

        ThreadEx.start(TAG, this);

        drawerFrame = new GlRectDrawer();

        glLogoDrawer = new GlLogoDrawer(videoEncoderCfg.getWidth(), videoEncoderCfg.getHeight());
    }

    @Override
    public void outFrame(Frame frame) throws Exception {
        // The limiter drops frames above the current fps limit before any GL work is done.
        if (fpsLimiter.skipFrame(frame.getTimestampNs()))
            return;

        FrameBuffer frameBuffer = frame.getFrameBuffer();
        // The draw runs under the frame buffer's lock and is skipped when the buffer is no longer
        // alive. The logo and the buffer swap still run in that case.
        synchronized (frameBuffer) {
            if (frameBuffer.isAlive()) {
                drawerFrame.draw(frameBuffer, null, 0, 0, videoEncoderCfg.getWidth(), videoEncoderCfg.getHeight());
            }
        }

        GlLogoDrawer logoDrawer = glLogoDrawer;
        if(logoDrawer != null)
            logoDrawer.draw();

        // The swap timestamp becomes the encoded frame's presentation time, which run reads back
        // as presentationTimeUs.
        eglBase.swapBuffers(frame.getTimestampNs());
    }

    @Override
    public void error(String name, Throwable tr) {
        // Errors that arrive after work has stopped are ignored. Otherwise the message is kept for
        // restart, and close stops the session.
        if (!workFlag)
            return;
        errorStr = tr.toString();
        close();
        L.e(TAG, "outFrame", tr);
    }

    @Override
    public void end() throws Exception {
        // workFlag is cleared first, so the drain loop exits and forwards no more output. A
        // restart is then queued with the error text.
        workFlag = false;
        videoEncoder.restart(this, errorStr);

        GlLogoDrawer logoDrawer = glLogoDrawer;
        if(logoDrawer != null) {
            logoDrawer.release();
            glLogoDrawer = null;
        }

        if (drawerFrame != null) {
            drawerFrame.release();
            drawerFrame = null;
        }

        // Exceptions from stop and release are swallowed, so the input surface and EGL are still
        // released afterwards.
        if (codec != null) {
            try {
                codec.stop();
            } catch(Exception ignored) {
            }
            try {
                codec.release();
            } catch(Exception ignored) {
            }
            codec = null;
        }

        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }

        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
    }

    @Override
    public void run() {
        // whether the config data was sent before the frames since the last format/config change
        boolean keyframeSent = false;
        while (true) {
            try {
                if (workFlag) {
                    setParams();

                    // Each pass applies any control changes and then waits up to 50000 µs (50 ms)
                    // for output. This keeps a cleared workFlag noticed within about that time.
                    int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 50000);

                    // A format change brings new csd parameter sets. keyframeSent is reset so the
                    // updated configuration goes out before the next frame.
                    if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        extractParams(codec.getOutputFormat());
                        keyframeSent = false;
                        continue;
                    }
                    if (outputBufferIndex >= 0) {
                        ByteBuffer byteBuffer;
                        if (Build.VERSION.SDK_INT >= 21) {
                            byteBuffer = codec.getOutputBuffer(outputBufferIndex);
                        } else {
                            //noinspection deprecation
                            byteBuffer = codec.getOutputBuffers()[outputBufferIndex];
                        }

                        if (byteBuffer != null) {
                            ((Buffer) byteBuffer).position(bufferInfo.offset);
                            ((Buffer) byteBuffer).limit(bufferInfo.offset + bufferInfo.size);

                            if (bufferInfo.size != byteBuffer.remaining()) {
                                L.e(TAG, "bufferInfo.size != byteBuffer.remaining()");
                            }

                            // A config buffer is parsed into parameter sets for the codec type and
                            // also stored whole. It is not forwarded here; it is sent ahead of the
                            // next frame. The H.265 list is reordered into the argument order
                            // setParams takes.
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                if (videoEncodedConfigData instanceof DataByteBufferConfigVideoHCodecH264) {
                                    Pair<ByteBuffer, ByteBuffer> spsPPs = CodecsTools.decodeSpsPpsFromBuffer(byteBuffer.duplicate());
                                    if (spsPPs != null)
                                        ((DataByteBufferConfigVideoHCodecH264)videoEncodedConfigData).setParams(spsPPs.first, spsPPs.second);
                                } else if (videoEncodedConfigData instanceof DataByteBufferConfigVideoHCodecH265) {
                                    List<ByteBuffer> vpsSpsPPs = CodecsTools.extractVpsSpsPpsFromH265(Utils.cloneDataByteBuffer(byteBuffer.duplicate()));
                                    if (vpsSpsPPs != null)
                                        ((DataByteBufferConfigVideoHCodecH265)videoEncodedConfigData).setParams(vpsSpsPPs.get(1),vpsSpsPPs.get(2),vpsSpsPPs.get(0));
                                }
                                videoEncodedConfigData.set(bufferInfo.flags, Utils.cloneDataByteBuffer(byteBuffer));
                                keyframeSent = false;
                            } else {
                                // Frames with a presentation time of 0 or less are never
                                // forwarded.
                                if (bufferInfo.presentationTimeUs > 0) {

                                    if (!keyframeSent) {
                                        // The copy of the configuration is stamped with the first
                                        // frame's time, so downstream receives it just before that
                                        // frame.
                                        videoEncodedConfigData.setTimeStampMus(bufferInfo.presentationTimeUs);

                                        if (workFlag)
                                            videoEncoder.processData(this, videoEncodedConfigData.dup());
                                        keyframeSent = true;
                                    }

                                    // A sync frame is requested when no key frame has arrived for
                                    // 1.2 times the interval and the previous request is older
                                    // than one interval. With a 1.0 s interval, this means after
                                    // 1.2 s without a key frame, at most once per second. The
                                    // check runs only on non-key frames after the first key frame.
                                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                                        lastKeyFrameTick = System.nanoTime();
                                    } else if (lastKeyFrameTick != 0) {
                                        if ((System.nanoTime() - lastKeyFrameTick) > videoEncoderCfg.getKeyFrameInterval() * 1200000000.0 &&
                                                (System.nanoTime() - lastForceSyncFrameTick) > videoEncoderCfg.getKeyFrameInterval() * 1000000000.0) {
                                            lastForceSyncFrameTick = System.nanoTime();
                                            forceSyncFrame();
                                        }
                                    }

                                    // The data is cloned because the buffer goes back to the codec
                                    // just below.
                                    if (workFlag)
                                        videoEncoder.processData(this, new DataByteBufferVideo(bufferInfo.presentationTimeUs, bufferInfo.flags, Utils.cloneDataByteBuffer(byteBuffer)));
                                }
                            }
                        }

                        // The buffer is returned even when it was null or skipped, so the codec
                        // does not run out of output buffers.
                        codec.releaseOutputBuffer(outputBufferIndex, false);
                    } else if ((outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) && (outputBufferIndex != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)) {
                        throw new Exception("dequeueOutputBuffer " + outputBufferIndex);
                    }
                } else {
                    break;
                }
            } catch (Exception e) {
                error("run2", e);
                break;
            }
        }
    }

    public void setParams() {
        if (encoderControls.getBitrate() != bitratePercent) {
            // The long arithmetic avoids int overflow. For example, 50% of a 2211840 default gives
            // 1105920. The assignment inside the expression also records the new percentage.
            int bitrate = (int)((long)(bitratePercent = encoderControls.getBitrate()) * videoEncoderCfg.getDefBitrate() / 100L);
            setVideoBitrateOnFly(bitrate);
        }

        if (encoderControls.getFramerate() != fpsPercent) {
            fpsPercent = encoderControls.getFramerate();
            // For example, 50% of 24 fps limits frames to 12 fps.
            fpsLimiter.setLimit(fpsPercent * videoEncoderCfg.getFps() / 100.0);
        }
    }

    /**
     * This applies only on API 19 and later and only while working. Failures are logged and
     * otherwise ignored.
     */
    public void setVideoBitrateOnFly(int bitrate) {
        if (Build.VERSION.SDK_INT >= 19) {
            if (workFlag) {
                try {
                    Bundle params = new Bundle();
                    params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
                    codec.setParameters(params);
                } catch (Exception e) {
                    if (workFlag)
                        Log.e(TAG, "setVideoBitrateOnFly", e);
                }
            }
        }
    }

    /**
     * This requests that the codec produce a sync frame soon, on API 19 and later while working.
     * Failures are only logged.
     */
    public void forceSyncFrame() {
        if (Build.VERSION.SDK_INT >= 19) {
            if (workFlag) {
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                try {
                    codec.setParameters(params);
                } catch (Exception e) {
                    L.e(TAG, "forceSyncFrame", e);
                }
            }
        }
    }

    /**
     * For AVC, the SPS and PPS come from csd-0 and csd-1. For HEVC, all sets arrive in csd-0 and
     * are split. The format is stored in every case.
     */
    private void extractParams(MediaFormat format) {
        if (videoEncoderCfg.getMimeType().equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            ByteBuffer spsb = format.getByteBuffer("csd-0");
            ByteBuffer ppsb = format.getByteBuffer("csd-1");
            if (spsb != null && ppsb != null) {
                ((DataByteBufferConfigVideoHCodecH264)videoEncodedConfigData).setParams(spsb, ppsb);
            }
        } else if (videoEncoderCfg.getMimeType().equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
            ByteBuffer spsb = format.getByteBuffer("csd-0");
            if (spsb != null) {
                List<ByteBuffer> vpsSpsPPs = CodecsTools.extractVpsSpsPpsFromH265(Utils.cloneDataByteBuffer(spsb));
                if (vpsSpsPPs != null)
                    ((DataByteBufferConfigVideoHCodecH265)videoEncodedConfigData).setParams(vpsSpsPPs.get(1),vpsSpsPPs.get(2),vpsSpsPPs.get(0));
            }
        }

        videoEncodedConfigData.setMediaFormat(format);
    }

    public VideoEncoderCfg getVideoEncoderCfg() {
        return videoEncoderCfg;
    }

    /**
     * Only the flag changes here. The drain loop exits on its next pass, and the next outFrame is
     * not affected.
     */
    public void endWork() {
        workFlag = false;
    }

    /**
     * The looper is closed first, and then the drain loop is stopped.
     */
    @Override
    public void close() {
        super.close();
        endWork();
    }
}
