/*
 * Renders frames through ThermalViewer instances laid out directly, with no window, and reads the
 * pixels from getBitmap. The tests compare nearest against bilinear sampling by counting colours
 * in a row, compare blur inside the viewer against a frame blurred beforehand, and check set
 * pixels under a manual range.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The viewer at 320x240, where the 32x24 grid fills the view at scale 10. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThermalViewerTest {

    @Test
    public void nearestNeighbourDrawsWholeCellsWhereBilinearBlendsThem() {
        // The left 16 columns read 0 and the right 16 read 10, so each row has one sharp edge.
        float[] frame = new float[32 * 24];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = i % 32 < 16 ? 0f : 10f;
        }
        ThermalViewer nearest = viewer();
        nearest.setUseNearest(true);
        nearest.updateTemperatures(frame);
        ThermalViewer bilinear = viewer();
        bilinear.updateTemperatures(frame);

        // Nearest gives one colour per half; bilinear adds blended colours across the edge.
        assertEquals(2, coloursInRow(nearest.getBitmap(), 20));
        assertTrue(coloursInRow(bilinear.getBitmap(), 20) > 2);
    }

    @Test
    public void blurSmoothsTheFrameBeforeItsRangeAndHotspotAreFound() {
        float[] frame = new float[32 * 24];
        Arrays.fill(frame, 20f);
        // A single 100 reading and a 3x3 block of 90 on a 20 background. Raw, the single reading
        // is the maximum. Blurred with radius 2, it falls to about 20 + 80 × 0.162 ≈ 33, while the
        // block's centre keeps about 20 + 70 × 0.794 ≈ 76, so the range and the hottest place both
        // change.
        frame[5 * 32 + 5] = 100f;
        for (int y = 15; y <= 17; y++) {
            for (int x = 20; x <= 22; x++) {
                frame[y * 32 + x] = 90f;
            }
        }
        ThermalViewer blurred = viewer();
        blurred.setBlurRadius(2);
        blurred.updateTemperatures(frame);
        ThermalViewer smoothed = viewer();
        smoothed.updateTemperatures(ThermalUtils.gaussianBlur(frame, 32, 24, 2));
        ThermalViewer raw = viewer();
        raw.updateTemperatures(frame);

        // Equal bitmaps show the viewer blurs the frame before anything else reads it.
        assertTrue(blurred.getBitmap().sameAs(smoothed.getBitmap()));
        assertFalse(blurred.getBitmap().sameAs(raw.getBitmap()));
    }

    @Test
    public void manualRangeKeepsItsColoursAndClampsReadingsOutsideIt() {
        // Source rows 0-7 read 150, rows 8-15 read 25 and rows 16-23 read -50; rows show flipped.
        float[] frame = new float[32 * 24];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = i < 8 * 32 ? 150f : i < 16 * 32 ? 25f : -50f;
        }
        ThermalViewer viewer = viewer();
        viewer.setManualRange(true);
        viewer.setRange(0f, 100f);
        viewer.updateTemperatures(frame);
        Bitmap bitmap = viewer.getBitmap();

        // At scale 10, y 20, 120 and 200 fall in displayed rows 2, 12 and 20. Flipped, these are
        // source rows 21, 11 and 3, reading -50, 25 and 150: below, inside and above the 0-100
        // range.
        assertEquals(0xFF00007F, bitmap.getPixel(160, 20));
        assertEquals(0xFF007CFF, bitmap.getPixel(160, 120));
        assertEquals(0xFF7F0000, bitmap.getPixel(300, 200));
    }

    private static ThermalViewer viewer() {
        ThermalViewer viewer = new ThermalViewer(RuntimeEnvironment.getApplication());
        // Laying the viewer out gives it its size without attaching it to a window.
        viewer.layout(0, 0, 320, 240);
        return viewer;
    }

    /**
     * Counts the distinct ARGB values across one pixel row.
     */
    private static int coloursInRow(Bitmap bitmap, int y) {
        Set<Integer> colours = new HashSet<>();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            colours.add(bitmap.getPixel(x, y));
        }
        return colours.size();
    }
}
