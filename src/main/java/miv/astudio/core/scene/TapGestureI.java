/*
 * Receives double-tap, pinch-scale and scroll or drag gestures, each with a Point argument.
 */
package miv.astudio.core.scene;

import android.graphics.Point;

public interface TapGestureI {
    void onDoubleTap(Point wasDown);

    void onScale(float scale, Point max, boolean check);

    void onScroll(int dx, int dy, Point max, boolean isDrag);
}
