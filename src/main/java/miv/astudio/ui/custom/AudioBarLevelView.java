/*
 * Draws a horizontal segmented level meter from levels pushed by an AudioLevelMeter. newLevel
 * stores the left and right levels and the channel count, stamps the time and posts a redraw.
 * onDraw then paints one row of 30 sub-segments, or two stacked rows when there are two channels.
 * setAudioLevelMeter subscribes this view and hands ThreadEx.startInterval a check that zeroes
 * both levels when no update arrived for over half a second. onDetachedFromWindow unsubscribes and
 * cancels that timer.
 */
package miv.astudio.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;

import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.audio.AudioLevelMeter;

/**
 * The AudioBarLevelView.
 * Signal level meter
 */
public class AudioBarLevelView extends View implements AudioLevelMeter.ChangeLevel {
    private static final String TAG = "AudioBarLevelView";
    /**
     * segment colors, each used for three sub-segments
     */
    private static final int segmentColors[] = {0xFF5555FF, 0xFF5555FF, 0xFF00FF00, 0xFF00FF00, 0xFF00FF00, 0xFF00FF00,
            0xFFFFFF00, 0xFFFFFF00, 0xFFFF0000, 0xFFFF0000};
    private static final int segmentOffColor = 0xFF999999;

    /**
     * constructor
     * @param ctx context
     */
    public AudioBarLevelView(final Context ctx) {
        super(ctx);
    }

    public AudioBarLevelView(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);
    }

    // save level for draw stereo
    private volatile double leftLevel = 0f, rightLevel = 0f;
    private int channelCount;

    @Override
    public void newLevel(final double left, final double right, final int channels) {
        leftLevel = left;
        rightLevel = right;
        channelCount = channels;
        // Read by the clearing check in setAudioLevelMeter to tell whether levels have stopped
        // arriving.
        lastSetLevelTick = System.nanoTime();
        postInvalidate();
    }

    private void draw(final Canvas canvas, final double level, final boolean bottom) {
        final int numSegment = segmentColors.length;
        // Width is split into 30 slots rounded down, minus 2 for the 1-pixel gap on each side;
        // e.g. width 300 gives segmentW 8 and each loop step advances 1 + 8 + 1 = 10. Height is
        // halved for stereo, and the 2 removed leaves the gap before the bottom row at segmentH +
        // 2.
        final int segmentW = (int) Math.floor(getWidth() / (float) (numSegment * 3)) - 2, segmentH = (channelCount == 2 ? getHeight() / 2 : getHeight()) - 2, segmentSpace = 1;
        int left = 0, total = numSegment * 3;
        final int top = bottom ? segmentH + 2 : 0;
        final ShapeDrawable segment = new ShapeDrawable(new RectShape());

        for (int n = 0; n < total; n++) {
            left += segmentSpace;
            // A sub-segment is lit when level * 30 exceeds n + 0.5. Level 0.5 gives 15, lighting n
            // = 0..14, and 1.0 lights all 30. n / 3 picks the color, so every three sub-segments
            // share one entry.
            if (numSegment * level * 3 > n + 0.5)
                segment.getPaint().setColor(segmentColors[n / 3]);
            else
                segment.getPaint().setColor(segmentOffColor);
            segment.setBounds(left, top, left + segmentW, top + segmentH);
            segment.draw(canvas);
            left += segmentW + segmentSpace;
        }
    }

    private void drawBar(final Canvas canvas) {
        draw(canvas, leftLevel, false);
        // Any channel count other than 2 draws only the left level, using the full height.
        if (channelCount == 2)
            draw(canvas, rightLevel, true);
    }


    @Override
    protected void onDraw(final Canvas canvas) {
        drawBar(canvas);
    }

    /**
     * Initial meter
     * @param audioLevelMeter signal level provider
     */
    public void init(final AudioLevelMeter audioLevelMeter) {
        setVisibility(VISIBLE);
        setAudioLevelMeter(audioLevelMeter);
    }

    private AudioLevelMeter audioLevelMeter;

    /**
     * Subscribe for update meter
     * @param audioLevelMeter signal level provider
     */
    public void setAudioLevelMeter(final AudioLevelMeter audioLevelMeter) {
        this.audioLevelMeter = audioLevelMeter;
        audioLevelMeter.addListener(this);
        thread = ThreadEx.startInterval(TAG, 500L, () -> {
            // clear display
            if (System.nanoTime() - lastSetLevelTick > 500000000L) {
                // The redraw is posted only when a level is still nonzero, so an idle meter is not
                // redrawn on every tick.
                if (leftLevel != 0f || rightLevel != 0f) {
                    leftLevel = rightLevel = 0f;
                    postInvalidate();
                }
            }
        });
    }

    private Timer thread;
    private volatile long lastSetLevelTick; // nanoTime

    @Override
    protected void onDetachedFromWindow() {
        // Null when neither init nor setAudioLevelMeter was called, so there is nothing to
        // unsubscribe.
        if (audioLevelMeter != null)
            audioLevelMeter.removeListener(this);
        if (thread != null)
            thread.cancel();
        super.onDetachedFromWindow();
    }
}
