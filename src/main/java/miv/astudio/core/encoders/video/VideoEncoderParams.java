/*
 * Holds a frame size as two public, mutable integer fields.
 */
package miv.astudio.core.encoders.video;

public class VideoEncoderParams {
    public int width;
    public int height;
}
