/*
 * Draws the editor overlays on the scene view's canvas: a recursive grid, dashed per-layer
 * borders, text labels and corner markers in edit mode, and a brief border around the focused
 * layer outside edit mode. Layer rectangles are held in scene units and turned into pixels through
 * SceneSurfaceView's coordXtoPixel, coordYtoPixel and getFrameRect. Each layer id keeps one
 * palette colour, chosen as the least-used slot and tracked in colorsHash and borderCounts. init
 * must run before onDraw or removeLayer, because it sets sceneCfg and creates those two
 * structures. While labels are drawn, a runnable on the activity handler invalidates the view once
 * a second so the per-frame info text stays current; leaving edit mode or calling release ends
 * that loop.
 */
package miv.astudio.ui.surface;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.HashMap;

import miv.astudio.base.Modules;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.core.scene.cfg.LayerCfg;
import miv.astudio.core.scene.cfg.RectCfg;
import miv.astudio.core.scene.cfg.SceneCfg;
import miv.astudio.modules.sources.SourceI;
import miv.astudio.modules.sources.SourceLayerI;
import miv.astudio.modules.sources.SourceParams;
import miv.astudio.modules.sources.Sources;
import miv.astudio.ui.utils.Dp;

/**
 * Отрисовка слоев основного окна
 */
public class SceneLayersDraw {
    /** группа рамок слоев в редакторе */
    private static final int[] BORDER_COLORS = {
            0xFF3333, 0x33FF33, 0x3333FF, 0xFFFF33,
            0x33FFFF, 0xFF33FF, 0xFF9933, 0x33FF99,
            0x9933FF, 0x99FF33, 0x3399FF
    };
    /**
     * Depth of the editor grid: drawGrid starts at n = 4 and draws 1 + 2 + 4 + 8 = 15 lines per
     * direction, splitting the view into 16 cells, with stroke widths 15, 7, 3 and 1 px from the
     * coarsest level to the finest.
     */
    public static final int GRID_POW = 4; // сетка в редакторе
    private final SceneSurfaceView sceneSurfaceView;
    private final MessagesHandler activityHandler;
    private final Sources sources;
    private final TextPaint textPaintName, textPaintInfo;
    /**
     * Set by init and read on every draw; nothing here works until init has supplied it.
     */
    private volatile SceneCfg sceneCfg;
    /**
     * Holds 10 dp until the constructor converts it to pixels once; it is also the radius of the
     * corner markers drawn on the focused layer.
     */
    private int cornerRadiusPx = 10;
    private final Paint paintEditBorder = new Paint();
    private final Paint paintCorner = new Paint();
    private final Paint paintFocusBorder = new Paint();
    private final Paint paintGrid = new Paint();
    private final Paint paintZIndex = new Paint();
    /* если true - то рисуем все в режиме редактора */
    private boolean editFlag = false;
    /* в данный момент кадры не идут - рефрешим слои по таймеру */
    private boolean updateInvalidateFlag = false;
    /**
     * System.nanoTime() of the last showFocusLayer call; outside edit mode the focus border is
     * drawn only for one second after it.
     */
    private long showFocusSourceTick; // когда был показан выбранный слой
    /* счетчики цветов для рамок */
    private int[] borderCounts;
    /* соответствие для уникального layerId цвета группы рамок */
    private HashMap<Integer, Integer> colorsHash;
    /* периодическая перерисовка если нет обновлений изображения (зависшие кадры) */
    private final Runnable runnableInvalidate = new Runnable() {
        @Override
        public void run() {
            sceneSurfaceView.invalidate();
            // The runnable reposts itself every 1000 ms while the flag holds; once the flag is
            // cleared it does one last invalidate and stops.
            if (updateInvalidateFlag) {
                activityHandler.postDelayed(runnableInvalidate, 1000);
            }
        }
    };

    /**
     * Конструктор
     * @param sceneSurfaceView
     * @param activityHandler
     */
    public SceneLayersDraw(SceneSurfaceView sceneSurfaceView,
                           MessagesHandler activityHandler) {
        this.sceneSurfaceView = sceneSurfaceView;
        this.activityHandler  = activityHandler;
        paintEditBorder.setStyle(Paint.Style.STROKE);
        // Dash pattern of 8 dp drawn and 4 dp skipped for the edit-mode borders.
        paintEditBorder.setPathEffect(new DashPathEffect(new float[]{
                Dp.dpToPx(8), Dp.dpToPx(4) }, 0));
        paintCorner.setColor(0xFFFFFFFF);
        cornerRadiusPx = Dp.dpToPx(cornerRadiusPx);
        paintGrid.setColor(0x44FFFFFF);
        paintGrid.setStyle(Paint.Style.STROKE);
        paintFocusBorder.setStyle(Paint.Style.STROKE);
        // Can be null, in which case drawMultilineText draws no labels at all.
        sources = Modules.getModule(Sources.class);
        textPaintName = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // The black shadow keeps the coloured text readable over any video content.
        textPaintName.setShadowLayer(2, 2, 2, 0xFF000000);
        textPaintInfo = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaintInfo.setShadowLayer(2,2,2, 0xFF000000);
        paintZIndex.setStyle(Paint.Style.FILL);
        paintZIndex.setShadowLayer(2,2,2, 0xFF000000);
    }

    /**
     * Resets every colour assignment, so layers may receive different colours after the scene is
     * set again.
     */
    public void init(SceneCfg sceneCfg) {
        this.sceneCfg = sceneCfg;
        colorsHash = new HashMap<>();
        borderCounts = new int[BORDER_COLORS.length];
    }

    public int getCornerRadiusPx() {
        return cornerRadiusPx;
    }

    /**
     * Frees the layer's palette slot so the next new layer can reuse the least-used colour; an id
     * that was never assigned changes nothing.
     */
    public void removeLayer(int id) {
        Integer index = colorsHash.remove(id);
        if (index != null) {
            borderCounts[index] -= 1;
        }
    }

    /**
     * Возвращает индекс цвета для группы рамок
     * @param layerCfg
     * @return
     */
    private int getColorIndex(LayerCfg layerCfg) {
        // A layer keeps its first colour for as long as its id stays in colorsHash.
        Integer index = colorsHash.get(layerCfg.getId());
        if (index == null) {
            int min = Integer.MAX_VALUE;
            int j = 0;
            for(int i = 0; i < borderCounts.length; i++) {
                // Strict comparison lets ties go to the lowest index: with counts {1, 1, 0, ...}
                // slot 2 is chosen, and once all 11 slots hold one layer the twelfth layer gets
                // slot 0.
                if (min > borderCounts[i]) {
                    min = borderCounts[i];
                    j = i;
                }
            }
            index = j;
            colorsHash.put(layerCfg.getId(), index);
            borderCounts[index] += 1;
        }
        return index;
    }

    /**
     * Рисование
     * @param canvas
     * @param layerCfg
     * @param textColor
     * @param left
     * @param top
     * @param width
     * @param height
     * @param zIndex
     */
    private void drawMultilineText(Canvas canvas, LayerCfg layerCfg, int textColor,
                                   int left, int top, int width, int height, int zIndex) {
        if (sources == null) {
            return;
        }
        // The first label drawn starts the one-second refresh loop, which keeps going until onDraw
        // runs outside edit mode or release is called.
        if (!updateInvalidateFlag) {
            updateInvalidateFlag = true;
            activityHandler.postDelayed(runnableInvalidate, 1000);
        }
        SourceParams sourceParams = sources.getParams(layerCfg.getType());
        if(sourceParams == null) {
            return;
        }

        float textSize, offsetY = 0;
        String name = sourceParams.getName();
        String info = getLayerInfo(layerCfg); // по кадровая информация

        textPaintName.setColor(textColor);
        // Text size follows the box size: a 400 x 225 px box gives (400 + 225) / 25 = 25 px for
        // the name and 12.5 px for the info line. drawDesc passes the layer index, which is never
        // -1, so its labels always use the divisor 25.
        textSize = (float)(width + height) / (zIndex != -1 ? 25 : 50);
        textPaintName.setTextSize(textSize);
        StaticLayout layoutName = new StaticLayout(name, textPaintName, width,
                Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        StaticLayout layoutInfo = null;
        if (info.length()>0) {
            textPaintInfo.setColor(textColor);
            textPaintInfo.setTextSize(textSize / 2f);
            // A quarter of the name size; the whole block is later raised by this much to make
            // room for the info line.
            offsetY = textSize / 4f;
            layoutInfo = new StaticLayout(info, textPaintInfo, width,
                    Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        }

        // Size of the "z:" label; for the 400 x 225 px box this is 625 / 40 = 15.6 px, and the
        // label sits that far from the left edge.
        float sizeZIndex = (float)(width + height) / (zIndex != -1 ? 40 : 30);
        // Half the space left over after the name, which centres the name vertically; the y below
        // also subtracts a sixteenth of the name height, using integer division.
        float h = ((float)height - (float)layoutName.getHeight()) / 2f;
        float y = (float)top + h  - layoutName.getHeight() / 16;
        if (zIndex != -1) { // рисуем zIndex если он есть
            paintZIndex.setTextSize(sizeZIndex);
            paintZIndex.setColor(textColor);
            canvas.drawText("z: " + zIndex,
                    left + sizeZIndex,
                    top + sizeZIndex + sizeZIndex/2f,
                    paintZIndex);
        }
        // save and restore keep the translations from moving later drawing on the shared canvas.
        canvas.save();
        canvas.translate((float)left, (float)y - offsetY);
        layoutName.draw(canvas);
        if (layoutInfo != null) {
            // Places the info line directly below the name block.
            canvas.translate(0, (float)layoutName.getHeight());
            layoutInfo.draw(canvas);
        }
        canvas.restore();
    }

    /**
     * Рисуем текст на рамках (название рамки, порядок, инфо если есть)
     * @param canvas
     */
    private void drawDesc(Canvas canvas) {
        // Counts positions in getLayers() order so the number can be compared with
        // getFocusLayerIndex().
        int layerIndex = 0;
        for (LayerCfg layerCfg: sceneCfg.getLayers()) {
            boolean focusFlag = sceneCfg.getFocusLayerIndex() == layerIndex;
            int colorIndex = getColorIndex(layerCfg);
            int alpha = focusFlag ? 0xFF000000 : 0x88000000;
            int textColor = BORDER_COLORS[colorIndex] | alpha;
            RectCfg rectCfg = layerCfg.getRectCfg();
            // Width and height are converted with the same scale as positions; the mapping is
            // linear, so a size in scene units becomes a size in pixels.
            drawMultilineText(canvas, layerCfg, textColor,
                    sceneSurfaceView.coordXtoPixel(rectCfg.x),
                    sceneSurfaceView.coordYtoPixel(rectCfg.y),
                    sceneSurfaceView.coordXtoPixel(rectCfg.w),
                    sceneSurfaceView.coordYtoPixel(rectCfg.h),
                    layerIndex);
            layerIndex++;
        }
    }

    public void onDraw(Canvas canvas) {
        if (editFlag) {
            // The grid spans the whole view, independent of any layer.
            drawGrid(canvas, 0f, 0f,
                    (float)sceneSurfaceView.getWidth(),
                    (float)sceneSurfaceView.getHeight(),
                    (float)sceneSurfaceView.getWidth(),
                    (float)sceneSurfaceView.getHeight(), GRID_POW);

            // With no focused layer, edit mode shows only the grid.
            if(sceneCfg.getFocusLayer() == null) {
                return;
            }
            int layerIndex = 0;
            for (LayerCfg layerCfg: sceneCfg.getLayers()) {
                boolean focusFlag = sceneCfg.getFocusLayerIndex() == layerIndex;
                int colorIndex = getColorIndex(layerCfg);
                int alpha = focusFlag ? 0xFF000000 : 0x88000000;
                paintEditBorder.setColor(BORDER_COLORS[colorIndex] | alpha);
                // Half the stroke width is used as the inset in getFrameRect; a stroke is centred
                // on the path, so its outer edge then lies on the layer's edge. For example 18 px
                // gives px = 9, a stroke of 18 and an inset of 9.
                int px = Dp.dpToPx(focusFlag ? 6 : 3) / 2;
                paintEditBorder.setStrokeWidth(2 * px);
                RectCfg rectCfg = layerCfg.getRectCfg();
                canvas.drawRect(sceneSurfaceView.getFrameRect(rectCfg, px), paintEditBorder);
                layerIndex++;
            }

            // Labels are drawn after all borders so text lies on top of them.
            drawDesc(canvas);

            // рисуем метки слоя в углах
            int off = Dp.dpToPx(3);
            // Four white circles, each inset 3 dp from one corner of the focused layer's
            // rectangle, mark that layer.
            RectCfg rectCfg = sceneCfg.getFocusLayer().getRectCfg();
            canvas.drawCircle(sceneSurfaceView.coordXtoPixel(rectCfg.x) + off,
                    sceneSurfaceView.coordYtoPixel(rectCfg.y) + off, cornerRadiusPx, paintCorner);
            canvas.drawCircle(sceneSurfaceView.coordXtoPixel(rectCfg.x) + off,
                    sceneSurfaceView.coordYtoPixel(rectCfg.y + rectCfg.h) - off, cornerRadiusPx, paintCorner);
            canvas.drawCircle(sceneSurfaceView.coordXtoPixel(rectCfg.x + rectCfg.w) - off,
                    sceneSurfaceView.coordYtoPixel(rectCfg.y + rectCfg.h) - off, cornerRadiusPx, paintCorner);
            canvas.drawCircle(sceneSurfaceView.coordXtoPixel(rectCfg.x + rectCfg.w) - off,
                    sceneSurfaceView.coordYtoPixel(rectCfg.y) + off, cornerRadiusPx, paintCorner);
        } else {
            // Leaving edit mode clears the flag, so the pending refresh runnable does not repost
            // itself.
            updateInvalidateFlag = false;
            // 1000000000 ns is one second after showFocusLayer; the border disappears at the first
            // redraw after that second has passed.
            if (sceneCfg.getFocusLayer() != null && System.nanoTime() < showFocusSourceTick + 1000000000L) { // рисуем границы у выбранного слоя
                int layerIndex = 0;
                for (LayerCfg layerCfg : sceneCfg.getLayers()) {
                    int colorIndex = getColorIndex(layerCfg);
                    if (sceneCfg.getFocusLayerIndex() == layerIndex) {
                        // The focus border is always half transparent, using the layer's own
                        // palette colour.
                        paintFocusBorder.setColor(BORDER_COLORS[colorIndex] | 0x88000000);
                        // Inset of 2 dp with a 4 dp stroke, so the border lies inside the layer's
                        // rectangle.
                        int px = Dp.dpToPx(2);
                        paintFocusBorder.setStrokeWidth(2 * px);
                        RectCfg rectCfg = layerCfg.getRectCfg();
                        canvas.drawRect(sceneSurfaceView.getFrameRect(rectCfg, px), paintFocusBorder);
                    }
                    layerIndex++;
                }
            }
        }
    }

    /**
     * устанавливаем режим - с редактором/без
     * @param editFlag
     */
    public void showMode(boolean editFlag) {
        // Redraws at once so the grid and borders appear or disappear.
        this.editFlag = editFlag;
        sceneSurfaceView.invalidate();
    }

    /**
     * для выбранного слоя - нужно нарисовать границы на короткое время
     */
    public void showFocusLayer() {
        // Records the moment and redraws; onDraw shows the focus border only within one second of
        // this time.
        showFocusSourceTick = System.nanoTime();
        sceneSurfaceView.invalidate();
    }

    /**
     * рисуем сетку
     * @param canvas
     * @param x
     * @param y
     * @param w
     * @param h
     * @param W
     * @param H
     * @param n
     */
    private void drawGrid(Canvas canvas, float x, float y, float w, float h, float W, float H, int n) {
        // Stroke width is 2^n - 1, so coarser levels get thicker lines.
        paintGrid.setStrokeWidth((float)Math.pow(2, n) - 1);
        // Each line spans the full W x H canvas, not just the current cell. Recursing into only
        // the top-left and bottom-right quadrants therefore still covers every grid position.
        canvas.drawLine(x+w / 2f, 0, x+w / 2f,H, paintGrid);
        canvas.drawLine(0, y+h / 2f, W, y+h / 2f, paintGrid);
        n--;
        if (n > 0) {
            drawGrid(canvas, x+w / 2f, y+h / 2f, w / 2f, h / 2f, W, H, n);
            drawGrid(canvas, x, y, w / 2f, h / 2f, W, H, n);
        }
    }

    public void release() {
        // Stops the one-second refresh loop after its next run.
        updateInvalidateFlag = false;
    }

    /**
     * сделать строчку с информацией об изображении в слое
     * @param layerCfg
     * @return
     */
    public String getLayerInfo(LayerCfg layerCfg) {
        // Uses this instance's sources and scene and lets the source layer be looked up.
        return getLayerInfo(sources, sceneCfg, layerCfg, null);
    }

    /**
     * сделать строчку с информацией об изображении в слое
     * источник ищется по layerCfg.getType(), слой источника - по
     * sceneCfg.getId() и layerCfg.getId(), если sourceLayerI не задан
     * @param sources
     * @param sceneCfg
     * @param layerCfg
     * @param sourceLayerI
     * @return
     */
    public static String getLayerInfo(Sources sources, SceneCfg sceneCfg, LayerCfg layerCfg, SourceLayerI sourceLayerI) {
        // Returns an empty string when there is no source for the type, no source layer, or no
        // info.
        SourceI source = sources.getSource(layerCfg.getType());
        if (source==null) {
            return "";
        }
        if (sourceLayerI==null) {
            sourceLayerI = source.getSourceLayerI(sceneCfg.getId(), layerCfg.getId());
        }
        SourceLayerI sourceLayer = sourceLayerI;
        if (sourceLayer != null) {
            String info = sourceLayer.getInfo();
            if (info != null) {
                // Long text is cut to 27 characters plus "...", so the result never exceeds 30
                // characters; a 40-character string becomes 30.
                if (info.length()>30) {
                    info = info.substring(0, 27)+"...";
                }
                return info;
            }
        }
        return "";
    }
}
