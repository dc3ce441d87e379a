/*
 * Draws a 32×24 temperature frame as a false-color image scaled to fit the view, with the hottest
 * cell marked and labelled. updateTemperatures takes each frame on the main thread, blurs it if a
 * radius is set, finds its minimum, maximum and hottest cell, and resets the color range unless
 * manual range is on. onDraw then resamples the stored frame into screen pixels through a
 * 256-entry color table. Source row 0 is drawn at the bottom, and the hotspot row is flipped to
 * match. getBitmap renders the whole view for saving.
 */
package com.example.myapplication;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ThermalViewer extends View {
    /**
     * A frame must hold exactly SRC_W*SRC_H = 768 values.
     */
    private static final int SRC_W = 32, SRC_H = 24;

    private Bitmap bitmap;
    private Paint paint;
    private float[] lastTemps = null;
    private int[] lut;   // 查找表，索引 0-255 映射到 ARGB 颜色

    private boolean useNearest = false;
    private int blurRadius = 0;
    private float minTemp = 0.0f, maxTemp = 50f;
    /**
     * When true, updateTemperatures keeps minTemp and maxTemp as setRange last left them.
     */
    private boolean manualRange = false;

    private int hotspotX = 0, hotspotY = 0;
    private float hotspotTemp = 0.0f;

    public ThermalViewer(Context c) { super(c); init(); }
    public ThermalViewer(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        // 初始化画笔，开启抗锯齿
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 默认查找表，深蓝 -> 蓝 -> 青 -> 黄 -> 红 -> 深红（伪彩色）
        generateDefaultLUT();
    }

    /**
     * Each channel is a triangle, 1.5 - |t - c| clipped to 0..1 over t = 0..4, with blue centred
     * at 1, green at 2 and red at 3. Index 0 gives blue 127 alone, index 255 gives red 127 alone,
     * and index 128 gives about (129, 255, 125).
     */
    private void generateDefaultLUT() {
        lut = new int[256];
        for (int i = 0; i < 256; i++) {
            float t = (i / 255f) * 4f;
            int r = (int)(255 * Math.max(0f, Math.min(1f, 1.5f - Math.abs(t - 3f))));
            int g = (int)(255 * Math.max(0f, Math.min(1f, 1.5f - Math.abs(t - 2f))));
            int b = (int)(255 * Math.max(0f, Math.min(1f, 1.5f - Math.abs(t - 1f))));
            lut[i] = (0xFF << 24) | (r << 16) | (g << 8) | b;
        }
    }

    public void setUseNearest(boolean nn) { useNearest = nn; }
    /**
     * None of these setters invalidates, so a change shows only with the next frame or redraw.
     */
    public void setBlurRadius(int r) { blurRadius = r; }
    public void setManualRange(boolean m) { manualRange = m; }
    public void setRange(float min, float max) { minTemp = min; maxTemp = max; }

    public void updateTemperatures(float[] temps) {
        // A null frame or one of any other length is dropped silently, and the last frame stays on
        // screen.
        if (temps == null || temps.length != SRC_W * SRC_H) return;

        float[] processed = temps;
        if (blurRadius > 0) {
            processed = ThermalUtils.gaussianBlur(temps, SRC_W, SRC_H, blurRadius);
        }

        float minVal = processed[0], maxVal = processed[0];
        int maxIdx = 0;  // 最大温度的像素索引
        for (int i = 0; i < processed.length; i++) {
            float v = processed[i];
            if (v < minVal) minVal = v;
            // Strict > keeps the first cell when several share the maximum.
            if (v > maxVal) {
                maxVal = v;
                maxIdx = i;
            }
        }

        // Example: maxIdx 70 gives column 70 % 32 = 6 and row 2, which the flip turns into 24 - 1
        // - 2 = 21.
        hotspotTemp = maxVal;
        // 计算 hotspot 在像素网格中的位置 (x, y)
        hotspotX = maxIdx % SRC_W;
        // 渲染时源数据的 y 方向被翻转，这里同样翻转行号以对应显示位置
        hotspotY = SRC_H - 1 - (maxIdx / SRC_W);

        if (!manualRange) {
            minTemp = minVal;
            maxTemp = maxVal;
        }
        lastTemps = processed;

        ensureBitmap();
        invalidate();
    }

    private void ensureBitmap() {
        // Before layout the size is 0, so a 320×240 fallback is used.
        int w = getWidth() > 0 ? getWidth() : 320;
        int h = getHeight() > 0 ? getHeight() : 240;
        if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (lastTemps == null) return;
        ensureBitmap();

        int w = getWidth(), h = getHeight();
        // Keeps the grid's 4:3 aspect and centres it. Example: a 1080×1920 view gives scale
        // min(33.75, 80) = 33.75, a 1080×810 image and top = 555.
        float scale = Math.min((float)w/SRC_W, (float)h/SRC_H);
        int drawW = (int)(SRC_W*scale), drawH = (int)(SRC_H*scale);
        int left = (w-drawW)/2, top = (h-drawH)/2;

        int[] pixels = new int[drawW * drawH];
        // The floor avoids dividing by zero when every cell holds the same value.
        float range = Math.max(maxTemp - minTemp, 1e-6f);

        for (int y = 0; y < drawH; y++) {
            // y/drawH stays below 1, so v stays under SRC_H-1 and u under SRC_W-1, inside what
            // bilinearInterpolate accepts.
            float v = (float)y / drawH * (SRC_H - 1);
            // 源数据行号从下往上
            float sv = (SRC_H - 1) - v;
            for (int x = 0; x < drawW; x++) {
                float u = (float)x / drawW * (SRC_W - 1);
                float temp = useNearest ? ThermalUtils.nearestNeighbor(lastTemps, u, sv, SRC_W, SRC_H)
                        : ThermalUtils.bilinearInterpolate(lastTemps, u, sv, SRC_W, SRC_H);
                // 温度映射到查找表索引
                float norm = (temp - minTemp) / range;
                // Temperatures outside the range, which manual range allows, saturate at the ends
                // of the table.
                int index = Math.min(255, Math.max(0, (int)(norm * 255)));
                pixels[y * drawW + x] = lut[index];  // 使用查找表映射到颜色
            }
        }

        Bitmap frameBitmap = Bitmap.createBitmap(pixels, drawW, drawH, Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(frameBitmap, left, top, null);

        // Uses the same mapping as the sampling loop, so the marker lands over the hottest cell;
        // hotspotY is already flipped.
        float cx = left + (hotspotX / (float) (SRC_W - 1)) * drawW;
        float cy = top + (hotspotY / (float) (SRC_H - 1)) * drawH;
        // Draws a square outline of side markerSize centred on the hotspot, with the label to its
        // right.
        float markerSize = Math.min(drawW / 16f, drawH / 16f);
        Paint markerPaint = new Paint();
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(4f);
        markerPaint.setColor(0xCCFFFFFF);
        canvas.drawRect(cx - markerSize / 2, cy - markerSize / 2, cx + markerSize / 2, cy + markerSize / 2, markerPaint);

        String text = String.format("%.1f°C", hotspotTemp);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(40f);
        textPaint.setColor(0xFFFFFFFF);
        float textX = cx + markerSize / 2 + 8;
        // Puts the baseline one text size below the marker's top plus 8, so the label's top lines
        // up roughly with the marker's.
        float textY = cy - markerSize / 2 + 8 + textPaint.getTextSize();
        Paint bgPaint = new Paint();
        bgPaint.setColor(0x80000000);
        float padding = 8f;
        // A half-transparent black box behind the label, padded 8 px on each side.
        canvas.drawRect(textX - padding, textY - textPaint.getTextSize() - padding,
                textX + textPaint.measureText(text) + padding, textY + padding, bgPaint);
        canvas.drawText(text, textX, textY, textPaint);
    }

    public Bitmap getBitmap() {
        // Draws the whole view, background and marker included, at its current size into a new
        // bitmap instead of the bitmap field.
        Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        draw(canvas);
        return bmp;
    }
}
