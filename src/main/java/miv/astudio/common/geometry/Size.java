/*
 * Holds a width and height fixed at construction, with equality and hash taken from both values.
 */
package miv.astudio.common.geometry;

/**
 * Immutable integer size, compared by value. toString gives e.g. "1280x720".
 */
public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getAspectRatio() {
        // Float division: 1280x720 gives about 1.778; a zero height gives Infinity, or NaN for
        // 0x0, so exists() is the check to run first.
        return (float) width / (float) height;
    }

    public boolean exists() {
        return width > 0 && height > 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Size))
            return false;
        Size size = (Size) obj;
        return width == size.width && height == size.height;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal sizes hash alike.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
