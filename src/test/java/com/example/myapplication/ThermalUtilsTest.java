/*
 * Checks ThermalUtils with hand-worked values: the blue-green-red colour scale and its clamping,
 * bilinear and nearest sampling on a 2x2 grid, the separable Gaussian blur's weights and edge
 * repeats, and the length of the mock frame.
 */
package com.example.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.graphics.Color;

import org.junit.Test;

public class ThermalUtilsTest {

    @Test
    public void temperatureToColorRunsFromBlueThroughGreenToRedAndClamps() {
        assertEquals(Color.rgb(0, 0, 255), ThermalUtils.temperatureToColor(10f, 10f, 20f));
        // Halfway from 10 to 20 gives 127 for red and blue with full green.
        assertEquals(Color.rgb(127, 255, 127), ThermalUtils.temperatureToColor(15f, 10f, 20f));
        assertEquals(Color.rgb(255, 0, 0), ThermalUtils.temperatureToColor(20f, 10f, 20f));
        assertEquals(Color.rgb(0, 0, 255), ThermalUtils.temperatureToColor(-5f, 10f, 20f));
        assertEquals(Color.rgb(255, 0, 0), ThermalUtils.temperatureToColor(99f, 10f, 20f));
    }

    @Test
    public void samplingBlendsBetweenCellsAndNearestClampsToTheGrid() {
        float[] grid = {0f, 10f, 20f, 30f};
        // In the grid, cells 0 and 10 form row 0 and 20 and 30 form row 1. The centre averages all
        // four to 15, and x 0.25 on row 0 gives 0 + 0.25 × 10 = 2.5.
        assertEquals(15f, ThermalUtils.bilinearInterpolate(grid, 0.5f, 0.5f, 2, 2), 1e-5f);
        assertEquals(2.5f, ThermalUtils.bilinearInterpolate(grid, 0.25f, 0f, 2, 2), 1e-5f);
        assertEquals(30f, ThermalUtils.bilinearInterpolate(grid, 1f, 1f, 2, 2), 1e-5f);
        // 0.9 and 0.2 both land in cell (0, 0), so the index is truncated, not rounded.
        assertEquals(0f, ThermalUtils.nearestNeighbor(grid, 0.9f, 0.2f, 2, 2), 0f);
        // x 5 clamps to column 1 and y -3 to row 0, giving 10. The next line clamps to column 0,
        // row 1, giving 20.
        assertEquals(10f, ThermalUtils.nearestNeighbor(grid, 5f, -3f, 2, 2), 0f);
        assertEquals(20f, ThermalUtils.nearestNeighbor(grid, -1f, 7f, 2, 2), 0f);
    }

    @Test
    public void gaussianBlurSpreadsASpikeRepeatsEdgesAndCopiesAtRadiusZero() {
        float[] spike = new float[9 * 9];
        spike[4 * 9 + 4] = 100f;
        float[] blurred = ThermalUtils.gaussianBlur(spike, 9, 9, 2);
        // sigma 1: the centre keeps 0.4026 squared of the spike.
        assertEquals(16.21f, blurred[4 * 9 + 4], 0.01f);
        assertEquals("the source is left as it was", 0f, spike[4 * 9 + 3], 0f);

        // The first cell's missing neighbours repeat it, so it keeps 0 from three of five taps.
        float[] step = {0f, 10f, 10f, 10f, 10f};
        // With radius 2 and sigma 1 the five weights are 0.0545, 0.2442, 0.4026, 0.2442 and
        // 0.0545. The two right taps reading 10 carry 0.2987 together, so the cell becomes 2.99,
        // and a one-row frame leaves the vertical pass with nothing to change.
        assertEquals(2.99f, ThermalUtils.gaussianBlur(step, 5, 1, 2)[0], 0.01f);

        float[] copy = ThermalUtils.gaussianBlur(spike, 9, 9, 0);
        assertNotSame(spike, copy);
        assertArrayEquals(spike, copy, 0f);
    }

    @Test
    public void mockThermalDataIsAWidthByHeightFrame() {
        assertEquals(12, ThermalUtils.generateMockThermalData(4, 3).length);
    }
}
