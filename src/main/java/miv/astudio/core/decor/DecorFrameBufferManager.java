/*
 * Runs a frame through a chain of GL filter drawers and returns the decorated frame buffer. Each
 * filter reads the previous step's result. Intermediate results alternate between two lazily
 * created buffers, and the last filter always draws into a dedicated output buffer, followed by
 * the optional timestamp. The first filter reads the source frame under that frame's lock and
 * gives up if the frame is no longer alive.
 */
package miv.astudio.core.decor;

import android.opengl.GLES20;

import java.util.LinkedList;

import miv.astudio.common.L;
import miv.astudio.core.decor.timestamp.Timestamp;
import miv.astudio.core.gl.GlFilterDrawer;
import miv.astudio.core.gl.glbuffer.GlBaseBuffer;
import miv.astudio.modules.sources.frame.Frame;
import miv.astudio.modules.sources.frame.FrameBuffer;

public class DecorFrameBufferManager {
    private static final String TAG = "DecorFrameBufferManager";

    private final Timestamp timestamp;
    private GlBaseBuffer swapBuffer;

    private GlBaseBuffer outBuffer;
    private GlBaseBuffer firstBuffer;
    private GlBaseBuffer secondBuffer;


    public DecorFrameBufferManager(Timestamp timestamp, GlBaseBuffer sourceBaseBuffer) {
        this.timestamp = timestamp;
        this.swapBuffer = sourceBaseBuffer;

        this.outBuffer = GlBaseBuffer.create(TAG, this.swapBuffer == null);
        // Without a source buffer, the output buffer is the one whose swapBuffers() runs after
        // every pass.
        if (this.swapBuffer == null) {
            this.swapBuffer = this.outBuffer;
        }
    }

    /**
     * Returns the output buffer's frame buffer when at least one filter runs, the source frame
     * buffer unchanged for an empty list, and null if the source frame died. Example with three
     * filters: source→firstBuffer, firstBuffer→secondBuffer, secondBuffer→outBuffer.
     */
    public FrameBuffer draw(LinkedList<GlFilterDrawer> filtersDrawerList, Frame frame) {
        FrameBuffer out;
        FrameBuffer sourceFrameBuffer = frame.getFrameBuffer();
        out = sourceFrameBuffer;
        try {
            GlBaseBuffer glBaseBuffer;

            int size = filtersDrawerList.size();
            int i = 0;
            boolean swap = true;
            for (GlFilterDrawer filterDrawer : filtersDrawerList) {
                i++;
                // The last filter always renders into outBuffer, and the method returns from
                // inside the loop here.
                if (size == i) {
                    outBuffer.start(out.getWidth(), out.getHeight());
                    outBuffer.bind();
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    // Only the first filter reads the source frame, which another thread may
                    // release, so it holds the frame's lock and checks liveness first.
                    if (i == 1) {// + non filter
                        synchronized(out){
                            if(!out.isAlive()){
                                return null;
                            }
                            filterDrawer.draw(out);
                        }
                    } else {
                        filterDrawer.draw(out);
                    }

                    if(this.timestamp != null) {
                        this.timestamp.draw(frame);
                    }
                    outBuffer.unbind();

                    swapBuffer.swapBuffers();

                    return outBuffer.getFrameBuffer();
                }

                // Alternates so a filter never reads and writes the same buffer: odd steps use
                // firstBuffer, even steps use secondBuffer.
                if (swap) {
                    if (firstBuffer == null) {
                        firstBuffer = GlBaseBuffer.create(TAG, false);
                        firstBuffer.disableDelayClosed();
                    }
                    glBaseBuffer = firstBuffer;
                } else {
                    if (secondBuffer == null) {
                        secondBuffer = GlBaseBuffer.create(TAG, false);
                        secondBuffer.disableDelayClosed();
                    }
                    glBaseBuffer = secondBuffer;
                }
                if (swap) {
                    swap = false;
                } else {
                    swap = true;
                }

                glBaseBuffer.start(out.getWidth(), out.getHeight());
                glBaseBuffer.bind();

                if (i == 1) {// + non filter
                    synchronized(out){
                        if(!out.isAlive()){
                            return null;
                        }

                        filterDrawer.draw(out);
                    }
                } else {
                    filterDrawer.draw(out);
                }

                glBaseBuffer.unbind();
                swapBuffer.swapBuffers();

                // The next filter reads what this one just drew.
                out = glBaseBuffer.getFrameBuffer();
            }

            // Reached only for an empty list, since any non-empty list returns inside the loop.
            // Every buffer is then stopped.
            if(size == 0){
                outBuffer.stop();
            }
            if(size <= 1 && this.firstBuffer != null){
                this.firstBuffer.stop();
            }
            if(size <= 2 && this.secondBuffer != null){
                this.secondBuffer.stop();
            }
        }catch(Exception e){
            // On failure the method falls through and returns out as it stood: the source frame
            // buffer or the last intermediate one.
            L.e(TAG, "draw", e);
        }

        return out;
    }

    /**
     * Releases and nulls the three buffers this class created. swapBuffer is released here only
     * when it is the same object as outBuffer.
     */
    public void realise() {
        if (outBuffer != null) {
            outBuffer.release();
            outBuffer = null;
        }

        if (firstBuffer != null) {
            firstBuffer.release();
            firstBuffer = null;
        }

        if (secondBuffer != null) {
            secondBuffer.release();
            secondBuffer = null;
        }
    }


}
