/*
 * Shows a service state as a circle filled with the ARGB color passed to setState and outlined in
 * gray; STATE_OFF hides the view instead. Both constructors call init, so the paints exist before
 * onDraw or setState use them.
 */
package miv.astudio.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Keep service status
 */
@SuppressWarnings("unused")
public class ServiceStatusView extends View {
    /**
     * enable and normal
     */
    public static final int STATE_OK = 0x8800FF2A;
    /**
     * disabled
     */
    public static final int STATE_OFF = 0x00000000;
    /**
     * enabled and processing
     */
    public static final int STATE_WAIT = 0x880000FF;
    /**
     * enabled with problem, but will work
     */
    public static final int STATE_WARN = 0xAAFFD800;
    /**
     * today it is not work
     */
    public static final int STATE_FAULT = 0x88FF0000;

    private Paint paintFill, paintStroke;

    /**
     * constructor
     * @param context context
     * @param attrs attr
     */
    public ServiceStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    /**
     * constructor
     * @param context context
     */
    public ServiceStatusView(Context context) {
        super(context);

        init();
    }

    private void init() {
        paintFill = new Paint();
        paintFill.setStyle(Paint.Style.FILL);
        paintStroke = new Paint();
        paintStroke.setColor(Color.GRAY);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setStrokeWidth(2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius comes from the width, so the circle spans the view horizontally and is
        // centered vertically. It shrinks by 1 because the 2-pixel stroke straddles the outline;
        // e.g. width 20 gives radius 9 at x 10, and the stroke reaches the edge.
        float r = getWidth() / 2f;
        float cx = r;
        float cy = getHeight() / 2f;
        float r1 = r - 1;
        canvas.drawCircle(cx, cy, r1, paintFill);
        canvas.drawCircle(cx, cy, r1, paintStroke);
    }


    public void setState(int state) {
        // Any value other than STATE_OFF is used directly as the fill color, so colors besides the
        // constants also work. GONE frees the layout space.
        if (state == STATE_OFF)
            setVisibility(GONE);
        else {
            paintFill.setColor(state);
            setVisibility(VISIBLE);
        }
        invalidate();
    }
}
