/*
 * Renders a text overlay into the GL viewport. A bitmap atlas of monospace bold glyphs, white with
 * a black outline, is built and handed to GlTextRender, which turns strings into drawable text
 * objects. On each draw, one main object holds the enabled info fields, the date and time down to
 * minutes, and the tens digit of seconds. A second object, placed to its right, shows the units of
 * seconds and hundredths as "s.hh". The main object is rebuilt about once per second of frame
 * time. If new info text contains a glyph the atlas lacks, the renderer is recreated.
 */
package miv.astudio.core.decor.timestamp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.text.TextPaint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import miv.astudio.base.Modules;
import miv.astudio.common.L;
import miv.astudio.common.Utils;
import miv.astudio.core.encoders.FpsCounter;
import miv.astudio.core.gl.stamp.GlTextObject;
import miv.astudio.core.gl.stamp.GlTextRender;
import miv.astudio.core.gl.utils.GlBase;
import miv.astudio.modules.SystemInfo;

public class TimestampImpl {
    private final static String TAG="Timestamp";
    /**
     * Font size is this percentage of frame height: 1080 gives 43 px, and 360 gives 14, which
     * genFontBitmap raises to 20.
     */
    private static final int STAMP_SIZE_BY_HIEGHT_PERCENT = 4;
    /**
     * Outline stroke width as a percentage of font size: 43 px gives 2.
     */
    private static final int STAMP_STROKE_PERCENT_WIDTH = 6;
    private String lastOpts;
    /**
     * Indexed directly by type char, so ids must be below 128, which all TimestampTypes ids are.
     */
    private boolean[] enableMap;

    /**
     * Frame time in nanoseconds at which the main text is next rebuilt.
     */
    private long nextSecondUpdateTick = 0;
    /**
     * Caches the fractional-seconds objects by their 0..999 value. They are positioned at wOffset,
     * so the cache is cleared whenever that offset changes.
     */
    private HashMap<Integer, GlTextObject> hash = new HashMap<>();

    private SimpleDateFormat timeFormat = new SimpleDateFormat("yy-MM-dd HH:mm:");
    private GlTextRender render;
    private int width;
    private int height;
    private String stampText = "";
    private String lastStampText = "";
    private GlTextObject main;


    private FpsCounter fpsCounter = null;
    private long startTick = 0;
    private long startTime;
    private int maxCharWidth = 0;
    /**
     * Glyphs present in the atlas. This set is never cleared, so a rebuilt atlas keeps every glyph
     * seen before.
     */
    private HashSet<Short> chSet = new HashSet<>();
    private LinkedList<Short> chList;
    /**
     * X position of the fractional text, taken from the width of the main text.
     */
    private float wOffset;

    private TimestampCfg timestampCfg;
    private SystemInfo systemInfo;
    private String name;

    public TimestampImpl(int width, int height, TimestampCfg timestampCfg, String name) {
        try {
            this.width = width;
            this.height = height;
            this.timestampCfg = timestampCfg;
            this.name = name;
            this.systemInfo = Modules.getModule(SystemInfo.class);
            init();
        } catch (Exception ex) {
            L.e(TAG, "VideoStamp", ex);
        }
    }
    private void init() {
        render = new GlTextRender();
        // Java evaluates arguments left to right, so chList is read only after genFontBitmap has
        // filled it.
        render.create(width, height, genFontBitmap(height * STAMP_SIZE_BY_HIEGHT_PERCENT / 100), chList);
    }

    private void setTimestamp() {
        String opts = this.timestampCfg.getOpts();
        // Empty opts yield empty info text, and enableMap is left untouched.
        if (Utils.equals("",opts)) {
            this.stampText="";
            return;
        }

        if (!Utils.equals(this.lastOpts, opts)) {
            this.lastOpts = opts;
            this.enableMap = new boolean[128];
            for (int i=0;i<opts.length();i++)
                this.enableMap[opts.charAt(i)]=true;
        }

        StringBuilder sb = new StringBuilder();
        // Field order in the text is fixed here, independent of the order of chars in opts.
        if (this.enableMap[TimestampTypes.NAME.getId()] && this.name.length()>0) {
            sb.append(this.name).append(" ");
        }
        if (this.enableMap[TimestampTypes.DEVICE.getId()]) {
            sb.append(SystemInfo.getDeviceName()).append(" ");
        }

        if (this.enableMap[TimestampTypes.RES.getId()]) {
            sb.append(width).append("×").append(height).append(" ");
        }

        if (this.enableMap[TimestampTypes.FPS.getId()]) {
            // Created on first use. draw feeds it frame times only once it exists, so the first
            // readings start from nothing.
            if (this.fpsCounter==null)
                this.fpsCounter=new FpsCounter();
            // Rounds to nearest, so 29.6 shows as "F30".
            sb.append('F').append((int)(this.fpsCounter.getFps()+0.5f)).append(" ");
        }

        if (this.enableMap[TimestampTypes.BAT.getId()]) {
            String bat = this.systemInfo.getBatteryInfo();
            if (bat!=null)
                sb.append("B").append(bat).append(" ");
        }

        if (this.enableMap[TimestampTypes.MEM.getId()]) {
            String mem = this.systemInfo.getMemoryInfo();
            if (mem!=null)
                sb.append("M").append(mem).append(" ");
        }

        if (this.enableMap[TimestampTypes.CPU.getId()]) {
            String cpu = this.systemInfo.getCpuInfo();
            if (cpu!=null)
                sb.append("P").append(cpu).append(" ");
        }

        if (this.enableMap[TimestampTypes.NET.getId()]) {
            String net = this.systemInfo.getNetInfo();
            if (net !=null)
                sb.append(net).append(" ");

        }
        this.stampText=sb.toString();
    }

    private Bitmap genFontBitmap(int fontTextSize) {
        if (fontTextSize <= 20) {
            fontTextSize = 20;
        }

        TextPaint mPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(fontTextSize);
        mPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        this.setTimestamp();
        // The atlas covers digits, '.', the current formatted date, and the info text; the
        // duplicate '0' collapses in chSet.
        String chars = "01234567890. " + timeFormat.format(new Date()) + this.stampText;
        // Spaces are left out of the atlas, matching the space skip in draw's missing-glyph check.
        chars = chars.replace(" ", "");

        for (int i = 0; i < chars.length(); i++) {
            chSet.add((short) chars.charAt(i));
        }

        chList = new LinkedList<>();

        Rect bounds = new Rect();
        for (Short ch : chSet) {
            mPaint.getTextBounds("" + (char) ch.shortValue(), 0, 1, bounds);
            // Cell width is the glyph's right bound plus 2. maxCharWidth keeps the largest over
            // all glyphs and is never lowered, even across rebuilds.
            int cw =  Math.abs(bounds.right+2);
            chList.add(ch);
            if (cw > maxCharWidth) {
                maxCharWidth = cw;
            }
        }

        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // One cell per glyph laid side by side; the height spans the font's top to bottom.
        Bitmap textFontBitmap = Bitmap.createBitmap(chList.size() * maxCharWidth, (int) Math.abs(fm.bottom - fm.top), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(textFontBitmap);
        int y = (int) Math.abs(fm.ascent);
        int i = 0;
        for (Short ch : chList) {
            // Cell i starts at x = 1 + i times the cell width, on a baseline placed at the ascent.
            canvas.drawText("" + (char) ch.shortValue(), 1 + i * maxCharWidth, y, mPaint);
            i++;
        }
        i = 0;
        // second pass draws the black outline
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        // Stroking the same positions over the white fill outlines each glyph for contrast.
        mPaint.setStrokeWidth(fontTextSize * STAMP_STROKE_PERCENT_WIDTH / 100);
        for (Short ch : chList) {
            canvas.drawText("" + (char) ch.shortValue(), 1 + i * maxCharWidth, y, mPaint);
            i++;
        }
        return textFontBitmap;
    }


    public void draw(long timestampNs, String name) {
        try {
            this.name=name;

            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glViewport(0, 0, this.width, this.height);
            GlBase.useProgram(render.getProgram());

            // A zero frame time is replaced with the current monotonic clock.
            if (timestampNs == 0) timestampNs = System.nanoTime();

            if (fpsCounter!=null)
                fpsCounter.addNs(timestampNs);

            // The first frame anchors frame time to wall time. A frame 2.5 s later gives tick =
            // startTime + 2500 ms.
            if (startTick == 0) {
                startTick = timestampNs;
                startTime = System.currentTimeMillis();
            }

            long tick = startTime + (timestampNs - startTick) / 1000000;


            if (render != null) {
                // The main text is rebuilt once per second of frame time and at each ten-second boundary.
                if (nextSecondUpdateTick <= timestampNs) {
                    nextSecondUpdateTick = timestampNs + 1000000000L;
                    setTimestamp();
                    if (!Utils.equals(this.stampText, this.lastStampText)) {
                        this.lastStampText = this.stampText;
                        for (int i=0;i<this.stampText.length();i++) {
                            char ch = this.stampText.charAt(i);
                            // Any non-space char missing from the atlas forces release and init,
                            // which rebuild the renderer with the grown glyph set.
                            if (ch!=' ' && !this.chSet.contains((short)ch)) {
                                release();
                                init();
                                break;
                            }
                        }
                    }
                    Date date = new Date(tick);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    // Finds the next ten-second boundary. At second 37, s is 3; adding 3 s and
                    // zeroing milliseconds gives :40.000. That time is mapped back to frame
                    // nanoseconds, and the earlier of it and the one-second update is kept.
                    int second = cal.get(Calendar.SECOND);
                    int s = (int) (second / 10);
                    cal.add(Calendar.SECOND, ((s + 1) * 10) - second);
                    cal.set(Calendar.MILLISECOND, 0);
                    nextSecondUpdateTick = Math.min(nextSecondUpdateTick, startTick + (cal.getTimeInMillis() - startTime) * 1000000L);
                    // Key is the info text, then "yy-MM-dd HH:mm:", then the tens digit of
                    // seconds, so the fractional object completes the seconds.
                    String k = this.stampText+timeFormat.format(date) + s;
                    // Shift binds tighter than the comparison, so the limit is four cell widths. A
                    // larger drift in main's width invalidates the cached fractional objects
                    // placed at the old offset.
                    if (main!=null && Math.abs(this.wOffset - this.main.getWidth()) > this.maxCharWidth<<2) {
                        // need reset
                        hash.clear();
                        this.wOffset=0;
                    }
                    main = render.buildTextObject(k, 0);
                    // wOffset is only set while zero, so smaller width changes keep the previous
                    // position.
                    if (wOffset==0)
                        wOffset=main.getWidth();
                }
                render.draw(main);

                // tick/10 counts hundredths of a second, and mod 1000 keeps the units of seconds
                // plus hundredths. For example, 734 becomes "%03d" "734", drawn as "7.34".
                Integer ms = (int) ((tick/10) % 1000);
                GlTextObject glTextObject = hash.get(ms);
                if (glTextObject == null) {
                    String num = String.format("%03d", ms);
                    glTextObject = render.buildTextObject(num.charAt(0) + "." + num.substring(1, 3), wOffset);
                    hash.put(ms, glTextObject);
                }

                render.draw(glTextObject);

            }
            GLES20.glDisable(GLES20.GL_BLEND);
        } catch(Exception ex) {
            L.e(TAG, "draw", ex);
        }
    }

    public void release() {
        try {
            // Zeroing wOffset and clearing the caches makes the next build recompute the offset;
            // chSet and maxCharWidth are kept.
            wOffset = 0f;
            main=null;
            if (render != null) {
                render.release();
            }
            hash.clear();
        } catch(Exception ex) {
            L.e(TAG,"release",ex);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

}
