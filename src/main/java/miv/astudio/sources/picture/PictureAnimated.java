/*
 * Plays an animated PNG, APNG, GIF or WebP picture as a sequence of OpenGL textures. A caller
 * first checks the file name with getPictureAnimatedExt, then constructs the object. The
 * constructor picks a decoder for that extension, and the picture is usable only if getSize ends
 * up non-null. On the GL thread, getTextureId decodes each frame once, uploads it to a texture and
 * caches it with its delay. When the decoder runs out, the decoder and its file reader are
 * released, and later calls cycle through the cached textures, each shown frame scheduling a
 * LAYER_UPDATE message so the next frame is asked for on time.
 */
package miv.astudio.sources.picture;

import android.graphics.Rect;
import android.opengl.GLES20;

import com.github.penfeizhou.animation.apng.decode.APNGDecoder;
import com.github.penfeizhou.animation.decode.Frame;
import com.github.penfeizhou.animation.decode.FrameSeqDecoder;
import com.github.penfeizhou.animation.gif.decode.GifDecoder;
import com.github.penfeizhou.animation.io.FilterReader;
import com.github.penfeizhou.animation.io.Reader;
import com.github.penfeizhou.animation.io.StreamReader;
import com.github.penfeizhou.animation.loader.Loader;
import com.github.penfeizhou.animation.webp.decode.WebPDecoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import miv.astudio.common.L;
import miv.astudio.common.files.PathUtil;
import miv.astudio.common.geometry.Size;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.core.gl.webrtc.GlUtil;

public class PictureAnimated {

    private static final String TAG = "PictureSource";
    private static final String EXT_PNG = "png";
    private static final String EXT_APNG = "apng";
    private static final String EXT_GIF = "gif";
    private static final String EXT_WEBP = "webp";
    /**
     * Only these lowercase extensions count as possibly animated; a plain png is handed to the
     * APNG decoder as well.
     */
    private static final String[] ANIM_EXTS = {EXT_PNG, EXT_APNG, EXT_GIF, EXT_WEBP};

    private final PictureParams pictureParams;
    private LoaderEx loaderEx;
    private DecoderExI decoderExI;
    /**
     * Stays null when the bounds can't be read or the picture has 2,100,000 pixels or more;
     * PictureBitmapLoader treats null as a reason to close this object and decode a still bitmap
     * instead.
     */
    private Size size;

    /**
     * One decoded frame: its display time in milliseconds (multiplied into nanoseconds in
     * getTextureId) and the texture holding its pixels, or -1 if no frame buffer was available.
     */
    private static class AFrame {
        public long delay;
        public int textureId;

        public AFrame(long delay, int textureId) {
            this.delay = delay;
            this.textureId = textureId;
        }
    }

    private final ArrayList<AFrame> frames = new ArrayList<>();
    /**
     * Replay position in the cache; it stays -1 while the decoder is still producing frames, so
     * the first replay step moves it to 0.
     */
    private int frameIndex = -1;
    /**
     * System.nanoTime value before which getTextureId returns -1 instead of a frame.
     */
    private long nextTextureTick;

    /**
     * Returns the lowercase text after the last dot of the file name when it is one of ANIM_EXTS,
     * otherwise null; a name without a dot, a name ending in a dot, or an exception while reading
     * the name also gives null. For example "Clip.GIF" gives "gif" and "notes.txt" gives null.
     */
    public static String getPictureAnimatedExt(PictureParams pictureParams) {
        try {
            String name = PathUtil.getFileName(pictureParams.fileItem).toLowerCase();
            int idx = name.lastIndexOf(".");
            if (idx != -1) {
                if (idx + 1 < name.length()) {
                    String ext = name.substring(idx + 1);
                    boolean free = false;
                    for (String v : ANIM_EXTS) {
                        if (ext.equals(v)) {
                            free = true;
                            break;
                        }
                    }
                    if (!free) {
                        return null;
                    }
                    return ext;
                }
            }
            return null;

        } catch (Exception e) {
            L.e(TAG, "buildPictureAnimated", e);
            return null;
        }
    }

    public PictureAnimated(PictureParams pictureParams, String ext) {
        this.pictureParams = pictureParams;
        try {
            loaderEx = new LoaderEx();
            // An ext outside these four cases leaves decoderExI null, so getBounds throws, the
            // exception is logged and size stays null.
            switch (ext) {
                case EXT_APNG:
                case EXT_PNG:
                    decoderExI = new APNGDecoderEx(loaderEx);
                    break;
                case EXT_WEBP:
                    decoderExI = new WebPDecoderEx(loaderEx);
                    break;
                case EXT_GIF:
                    decoderExI = new GifDecoderEx(loaderEx);
                    break;
            }
            FrameSeqDecoder frameSeqDecoder = (FrameSeqDecoder) decoderExI;
            Rect rect = frameSeqDecoder.getBounds();
            Size size = new Size(rect.width(), rect.height());
            // The pixel cap bounds each RGBA upload: 1920x1080 is 2,073,600 pixels and is
            // accepted, while 2048x1080 is 2,211,840 and leaves size null.
            if (size.exists() && size.getWidth() * size.getHeight() < 2100000) {
                this.size = size;
            }
        } catch (Exception e) {
            L.e(TAG, "PictureAnimated", e);
        }
    }

    public Size getSize() {
        return size;
    }

    private static StreamReader getStreamReader(PictureParams pictureParams) throws IOException {
        return new StreamReader(PathUtil.openInputStream(pictureParams.getFileItem()));
    }

    /**
     * Supplies the decoder with readers over the picture file and remembers only the newest one in
     * lastReader, so obtain and close can release it.
     */
    private class LoaderEx implements Loader {

        private class MyFileReader extends FilterReader {
            public MyFileReader() throws IOException {
                super(getStreamReader(pictureParams));
                lastReader = reader;
            }

            /**
             * Rewinding closes the current stream and opens a fresh one at the start of the file
             * instead of seeking.
             */
            @Override
            public void reset() throws IOException {
                close();
                reader = getStreamReader(getPictureAnimated().pictureParams);
                lastReader = reader;
            }
        }

        private Reader lastReader;

        /**
         * Synchronized so two calls can't interleave between closing the previous reader and
         * creating the new one.
         */
        @Override
        public synchronized Reader obtain() throws IOException {
            close();
            return new MyFileReader();
        }

        public void close() {
            if (lastReader != null) {
                try {
                    lastReader.close();
                } catch (IOException ignored) {
                }
                lastReader = null;
            }
        }

        final PictureAnimated getPictureAnimated() {
            return PictureAnimated.this;
        }
    }

    private interface DecoderExI {
        long getNextFrameDelay();

        ByteBuffer getFrameBuffer();
    }

    /**
     * The decoder subclasses expose the protected frameBuffer and step through the decoder's own
     * frames and frameIndex fields; being static classes, these are not the outer class fields of
     * the same names.
     */
    private static class APNGDecoderEx extends APNGDecoder implements DecoderExI {

        public APNGDecoderEx(Loader loader) {
            super(loader, null);
        }

        public ByteBuffer getFrameBuffer() {
            return frameBuffer;
        }

        /**
         * Renders the next frame into frameBuffer and returns its duration; -1 once the index
         * passes the last frame or the slot is null, which getTextureId treats as the end of
         * decoding.
         */
        public long getNextFrameDelay() {
            frameIndex++;
            if (frameIndex >= frames.size()) {
                return -1;

            } else {
                Frame myFrame = frames.get(frameIndex);
                if (myFrame == null) {
                    return -1;
                } else {
                    renderFrame(myFrame);
                    return myFrame.frameDuration;
                }
            }
        }
    }

    private static class GifDecoderEx extends GifDecoder implements DecoderExI {

        public GifDecoderEx(Loader loader) {
            super(loader, null);
        }

        public ByteBuffer getFrameBuffer() {
            return frameBuffer;
        }

        public long getNextFrameDelay() {
            frameIndex++;
            if (frameIndex >= frames.size()) {
                return -1;
            } else {
                Frame frame = frames.get(frameIndex);
                if (frame == null) {
                    return -1;
                } else {
                    renderFrame(frame);
                    return frame.frameDuration;
                }
            }
        }
    }

    private static class WebPDecoderEx extends WebPDecoder implements DecoderExI {

        public WebPDecoderEx(Loader loader) {
            super(loader, null);
        }

        public ByteBuffer getFrameBuffer() {
            return frameBuffer;
        }

        public long getNextFrameDelay() {
            frameIndex++;
            if (frameIndex >= frames.size()) {
                return -1;
            } else {
                Frame frame = frames.get(frameIndex);
                if (frame == null) {
                    return -1;
                } else {
                    renderFrame(frame);
                    return frame.frameDuration;
                }
            }
        }
    }

    /**
     * The buffer is rewound because glTexImage2D reads from its current position, which rendering
     * may have left elsewhere; the upload reads width x height RGBA pixels using size. Returns -1
     * without creating a texture when there is no frame buffer.
     */
    private int getFrameTextureId() {
        ByteBuffer buf = decoderExI.getFrameBuffer();
        if (buf == null) {
            return -1;
        }
        buf.rewind();
        int texture = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, size.getWidth(), size.getHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return texture;
    }

    public int getTextureId(MessagesHandler handler) {
        long sysTime = System.nanoTime();
        if (sysTime < nextTextureTick) {
            return -1;
        }
        AFrame aFrame = null;
        if (decoderExI != null) {
            // While decoding, each call produces and caches one new frame; -1 releases the decoder
            // and reader but keeps the cached textures.
            long delay = decoderExI.getNextFrameDelay();
            if (delay == -1) {
                realise();
            } else {
                aFrame = new AFrame(delay, getFrameTextureId());
                frames.add(aFrame);
            }
        }
        // Replay path: frameIndex wraps to 0 after the last cached frame. If decoding ended before
        // any frame was cached, frames stays empty and -1 is returned.
        if (aFrame == null && !frames.isEmpty()) {
            if (++frameIndex >= frames.size()) {
                frameIndex = 0;
            }
            aFrame = frames.get(frameIndex);
        }
        if (aFrame == null) {
            return -1;
        }
        // After decoding ends, a single cached frame schedules nothing, so a one-frame picture
        // stays static.
        if (decoderExI != null || frames.size() > 1) {
            nextTextureTick = sysTime + aFrame.delay * 1_000_000;
            // ms is the delay left after the decode and upload time already spent. Example: a 100
            // ms delay with 30 ms spent gives ms 70, so the message fires near sysTime + 100 ms
            // while the tick is set to sysTime + 80 ms, and a slightly early message still gets a
            // frame. If the work used the whole delay, the tick is cleared and an update is sent
            // at once.
            long ms = (nextTextureTick - System.nanoTime()) / 1_000_000;
            if (ms > 0) {
                nextTextureTick = sysTime + aFrame.delay * 800_000;
                handler.sendDelayed(TAG, Messages.LAYER_UPDATE, ms);
            } else {
                nextTextureTick = 0;
                handler.send(TAG, Messages.LAYER_UPDATE);
            }
        }
        return aFrame.textureId;
    }

    /**
     * Safe to call mid-playback because only the decoder and loader are dropped; errors from
     * stopping them are logged and swallowed.
     */
    private void realise() {
        try {
            if (loaderEx != null) {
                loaderEx.close();
                loaderEx = null;
            }
            if (decoderExI != null) {
                FrameSeqDecoder frameSeqDecoder = (FrameSeqDecoder) decoderExI;
                frameSeqDecoder.stop();
                decoderExI = null;
            }
        } catch (Exception e) {
            L.e(TAG, "realise", e);
        }
    }

    /**
     * Releases the decoder, then frees each cached texture except -1 entries; a failure on one
     * texture is ignored so the rest are still freed before the cache is emptied.
     */
    public void close() {
        realise();
        for (AFrame aFrame : frames) {
            if (aFrame.textureId != -1) {
                try {
                    GlUtil.realiseTexture(aFrame.textureId);
                } catch (Exception ignored) {
                }
            }
        }
        frames.clear();
    }
}
