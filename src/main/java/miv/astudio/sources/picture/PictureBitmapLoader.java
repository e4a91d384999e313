/*
 * Loads the selected picture on a dedicated worker thread and passes the result to PictureRender.
 * loadRequest stores only the newest request and wakes the worker, so requests arriving during a
 * load collapse into one. For each request the worker either starts a PictureAnimated or decodes a
 * bitmap, whole or as a region at a sample scale chosen by PictureMath. It caches the file name,
 * full size and last rectangle so repeated requests for the same view skip decoding. A failed
 * region decode is retried once with the file marked as failing region loads.
 */
package miv.astudio.sources.picture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;

import java.io.IOException;
import java.io.InputStream;

import miv.astudio.common.L;
import miv.astudio.common.Utils;
import miv.astudio.common.files.PathUtil;
import miv.astudio.common.geometry.RectAndScale;
import miv.astudio.common.geometry.Size;
import miv.astudio.common.thread.ThreadEx;

public class PictureBitmapLoader implements Runnable {

    private static final String TAG = "PictureBitmapLoader";
    private final PictureRender pictureRender;
    private volatile boolean workFlag = true;
    /**
     * Pending request, written by loadRequest and taken by run, both under this object's lock;
     * null means nothing is pending.
     */
    private PictureParams loadPictureParams;
    /**
     * Read and written only in loadRequest, to drop a request equal to the previous one before
     * waking the worker.
     */
    private PictureParams lastLoadPictureParams;
    /**
     * File of the last successful load; together with lastSize and lastRectAndScale it is cleared
     * when the file changes or a load fails.
     */
    private String lastLoadFilename = null;
    /**
     * File whose region decode failed; later loads of that same file pass true to
     * PictureMath.calcRectAndScale.
     */
    private String errorRegionLoadFilename = null;
    private Size lastSize = null;
    private RectAndScale lastRectAndScale;

    public PictureBitmapLoader(PictureRender pictureRender) {
        this.pictureRender = pictureRender;
        ThreadEx.start(TAG, this);
    }

    public void loadRequest(PictureParams newLoadPictureParams) {
        pictureRender.layerUpdate();
        if (newLoadPictureParams.fileItem == null) {
            return;
        }
        // Equal parameters are dropped so repeated identical requests don't trigger reloads.
        if (newLoadPictureParams.equals(lastLoadPictureParams)) {
            return;
        }
        lastLoadPictureParams = newLoadPictureParams;
        synchronized (this) {
            loadPictureParams = newLoadPictureParams;
            notify();
        }
    }

    private static Size getSize(PictureParams pictureParams) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header dimensions without allocating pixels; a failed decode leaves
        // outWidth and outHeight negative, which becomes an IOException.
        options.inJustDecodeBounds = true;
        InputStream stream = null;
        try {
            stream = PathUtil.openInputStream(pictureParams.getFileItem());
            BitmapFactory.decodeStream(stream, null, options);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }
        if (options.outWidth < 0 || options.outHeight < 0) {
            throw new IOException("Bad picture resolution " + options.outWidth + "x" + options.outHeight);
        }
        return new Size(options.outWidth, options.outHeight);
    }

    private Bitmap getBitmap(RectAndScale rectAndScale, PictureParams pictureParams, boolean[] regionFail) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream stream = null;
        BitmapRegionDecoder bitmapRegionDecoder = null;
        Bitmap loadedBitmap;
        try {
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // inSampleSize shrinks the decode; scale 2 gives half the width and half the height.
            options.inSampleSize = rectAndScale.scale;
            stream = PathUtil.openInputStream(pictureParams.getFileItem());
            // A rectangle covering the whole picture is decoded directly; any smaller rectangle
            // goes through BitmapRegionDecoder.
            if (rectAndScale.rect.isSize(pictureParams.fullBitmapSize)) {
                loadedBitmap = BitmapFactory.decodeStream(stream, null, options);
            } else {
                // Set before the region attempt, so a throw from the region decoder, or a null
                // region bitmap rejected in load, is seen there as a region failure.
                regionFail[0] = true;
                bitmapRegionDecoder = BitmapRegionDecoder.newInstance(stream, false);
                loadedBitmap = bitmapRegionDecoder.decodeRegion(rectAndScale.rect.getRect(), options);
            }

        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
            if (bitmapRegionDecoder != null) {
                bitmapRegionDecoder.recycle();
            }
        }
        return loadedBitmap;
    }

    private void load(PictureParams pictureParams, boolean first) {
        RectAndScale rectAndScale = null;
        PictureAnimated pictureAnimated = null;
        Bitmap loadedBitmap;
        boolean[] regionFail = new boolean[1];
        try {
            // Same file: reuse its known size so only the view rectangle may change; a different
            // file drops all cached state.
            boolean same = Utils.equals(lastLoadFilename, pictureParams.fileItem);
            if (same) {
                pictureParams.setFullBitmapSize(lastSize);
            } else {
                lastSize = null;
                lastLoadFilename = null;
                lastRectAndScale = null;
            }
            String animatedExt = PictureAnimated.getPictureAnimatedExt(pictureParams);
            if (animatedExt != null) {
                // An animation of the same file is already running, so view changes don't restart
                // it.
                if (same) {
                    return;
                }
                pictureAnimated = new PictureAnimated(pictureParams, animatedExt);
                lastSize = pictureAnimated.getSize();
                if (lastSize != null) {
                    pictureParams.setFullBitmapSize(lastSize);
                    rectAndScale = new RectAndScale(1, lastSize);
                } else {
                    pictureAnimated.close();
                    pictureAnimated = null;
                }
            }
            if (rectAndScale == null) {
                // The size is read from the file only when neither the params nor the cache
                // already hold it.
                if (pictureParams.fullBitmapSize == null && lastSize == null) {
                    lastSize = getSize(pictureParams);
                    pictureParams.setFullBitmapSize(lastSize);
                }
                rectAndScale = PictureMath.calcRectAndScale(pictureParams, Utils.equals(errorRegionLoadFilename, pictureParams.fileItem));
            }
            // Decoding runs only when the rectangle or scale differs from the last successful
            // load.
            if (!rectAndScale.equals(lastRectAndScale)) {
                loadedBitmap = null;
                if (pictureAnimated == null) {
                    loadedBitmap = getBitmap(rectAndScale, pictureParams, regionFail);
                    if (loadedBitmap == null) {
                        throw new IOException("Loading bitmap failed");
                    }
                } else {
                    // For an animation, setBitmap receives a null bitmap and the PictureAnimated
                    // is attached to the params instead.
                    pictureParams.setPictureAnimated(pictureAnimated);
                }
                pictureParams.setBitmap(loadedBitmap, rectAndScale);
                lastRectAndScale = rectAndScale;
                lastLoadFilename = pictureParams.fileItem;
                pictureRender.update(pictureParams);
            }

        } catch (Throwable e) {
            // Only one retry: the file is recorded as failing region decoding and load runs again
            // with first false, so a second failure is reported instead of retried.
            if (first && regionFail[0]) {
                errorRegionLoadFilename = pictureParams.fileItem;
                load(pictureParams, false);
                return;
            }
            L.e(TAG, "~load " + first, e);
            // Clearing the cache makes the next request for this file start from scratch.
            lastRectAndScale = null;
            lastLoadFilename = null;
            lastSize = null;
            if (pictureAnimated != null) {
                pictureAnimated.close();
            }
            pictureRender.setErrorMessage(e.getMessage() + "\n" + PathUtil.getFileName(pictureParams.fileItem));
        }
    }

    @Override
    public void run() {
        try {
            PictureParams pictureParams = null;
            // The request picked up on the previous pass is loaded before waiting again; the wait
            // happens only when nothing is pending, so a request posted during a load isn't
            // missed.
            while (workFlag) {
                if (pictureParams != null) {
                    try {
                        load(pictureParams, true);
                    } catch (Exception e) {
                        L.e(TAG, "load", e);
                    }
                }
                synchronized (this) {
                    if (loadPictureParams == null && workFlag) {
                        wait();
                    }
                    pictureParams = loadPictureParams;
                    if (pictureParams != null) {
                        loadPictureParams = null;
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, "run", e);
        }
    }

    /**
     * notify wakes a waiting worker so it sees workFlag false and leaves the loop; a load in
     * progress finishes first.
     */
    public void close() {
        workFlag = false;
        synchronized (this) {
            notify();
        }
    }
}
