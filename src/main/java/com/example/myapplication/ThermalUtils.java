/*
 * Stateless helpers for a row-major temperature grid indexed y*w+x. They map a temperature to a
 * blue-green-red color, sample between grid points by nearest or bilinear lookup, smooth with a
 * separable Gaussian, and build a synthetic test grid; each returns a value or a new array.
 */
package com.example.myapplication;

public class ThermalUtils {
    /**
     * Clamps temp into [minTemp, maxTemp] and scales it to 0..1; red rises, blue falls and green
     * peaks at the midpoint. Example: 30 in 20..40 gives ratio 0.5 and rgb(127, 255, 127).
     */
    public static int temperatureToColor(float temp, float minTemp, float maxTemp) {
        if (temp < minTemp) temp = minTemp;
        if (temp > maxTemp) temp = maxTemp;
        float ratio = (temp - minTemp) / (maxTemp - minTemp);
        ratio = Math.max(0, Math.min(1, ratio));
        int r = (int) (ratio * 255);
        int g = (int) ((1 - Math.abs(ratio - 0.5f) * 2) * 255);
        int b = (int) ((1 - ratio) * 255);
        return android.graphics.Color.rgb(r, g, b);
    }
    /**
     * Truncates rather than rounds, so x = 2.9 reads column 2, and clamps both coordinates into
     * the grid.
     */
    public static float nearestNeighbor(float[] temps, float x, float y, int w, int h) {
        int ix = Math.min(Math.max((int)x, 0), w-1);
        int iy = Math.min(Math.max((int)y, 0), h-1);
        return temps[iy*w + ix];
    }
    /**
     * Only the upper neighbours are clamped, so x must lie in [0, w-1] and y in [0, h-1]. Example:
     * t00 = 20, t01 = 30, dx = 0.25 gives t0 = 22.5.
     */
    public static float bilinearInterpolate(float[] temps, float x, float y, int w, int h) {
        int x0 = (int)Math.floor(x), y0 = (int)Math.floor(y);
        int x1 = Math.min(x0+1, w-1), y1 = Math.min(y0+1, h-1);
        float dx = x - x0, dy = y - y0;
        float t00 = temps[y0*w+x0], t01 = temps[y0*w+x1], t10 = temps[y1*w+x0], t11 = temps[y1*w+x1];
        float t0 = t00 + (t01 - t00)*dx;
        float t1 = t10 + (t11 - t10)*dx;
        return t0 + (t1 - t0)*dy;
    }

    // 高斯模糊
    public static float[] gaussianBlur(float[] src, int w, int h, int radius) {
        // The clone means the caller always gets a new array, as on the blurred path.
        if (radius <= 0) return src.clone();
        float[] kernel = generateGaussianKernel(radius);
        float[] tmp = new float[src.length];
        float[] dst = new float[src.length];

        // 水平
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float sum = 0, wsum = 0;
                for (int kx = -radius; kx <= radius; kx++) {
                    // Repeats edge pixels past the border.
                    int nx = Math.min(Math.max(x + kx, 0), w - 1);
                    float weight = kernel[kx + radius];
                    sum += src[y * w + nx] * weight;
                    wsum += weight;
                }
                // Dividing by the summed weights keeps each output a weighted average.
                tmp[y * w + x] = sum / wsum;
            }
        }
        // 垂直
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                float sum = 0, wsum = 0;
                for (int ky = -radius; ky <= radius; ky++) {
                    int ny = Math.min(Math.max(y + ky, 0), h - 1);
                    float weight = kernel[ky + radius];
                    sum += tmp[ny * w + x] * weight;
                    wsum += weight;
                }
                dst[y * w + x] = sum / wsum;
            }
        }
        return dst;
    }
    private static float[] generateGaussianKernel(int radius) {
        int size = radius * 2 + 1;
        float[] kernel = new float[size];
        // sigma is radius/2; radius 1 gives weights 0.135, 1, 0.135 before normalizing and about
        // 0.106, 0.787, 0.106 after.
        float sigma = radius / 2.0f;
        float sum = 0;
        for (int i = 0; i < size; i++) {
            int x = i - radius;
            kernel[i] = (float)Math.exp(-(x * x) / (2 * sigma * sigma));
            sum += kernel[i];
        }
        for (int i = 0; i < size; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }
    public static float[] generateMockThermalData(int w, int h) {
        // Each value is sin(0.2x)·cos(0.2y)·10 + 45, so all values stay within 35..55.
        float[] data = new float[w*h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                data[y*w+x] = (float)(Math.sin(x*0.2)*Math.cos(y*0.2)*10 + 25) + 20;
        return data;
    }
}
