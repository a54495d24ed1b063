package com.googlecode.lanterna.graphics;

import com.googlecode.lanterna.TextCharacter;
import com.googlecode.lanterna.TextColor;

/**
 * Renders a {@link RawImage} into a {@link TextImage} using {@code '▀'} UPPER HALF BLOCK glyphs.
 * The foreground colour of each cell is the upper source pixel and the background colour is the lower
 * source pixel, so every character cell shows two vertically stacked pixels (twice the vertical resolution).
 *
 * <p>The source is fitted into the cell budget preserving its aspect ratio, downscaled with a box-mean
 * filter and flattened onto a backdrop colour with Porter-Duff source-over blending.
 */
public class HalfBlockImageRenderer {

    public static final char UPPER_HALF_BLOCK = '▀';

    private HalfBlockImageRenderer() {
    }

    /**
     * Render {@code image} into a {@link BasicTextImage} of at most {@code maxColumns} x {@code maxRows}
     * cells (each cell carrying 2 vertically-stacked source pixels - see class doc), preserving the
     * source aspect ratio.
     *
     * @param image      the decoded source image; may be any size (it is downscaled if bigger than the budget)
     * @param maxColumns the maximum number of result columns (e.g. the terminal grid budget)
     * @param maxRows    the maximum number of result rows (each row = 2 vertically-stacked pixels)
     * @param background the colour substituted for transparent pixels before blending (may be {@code null}
     *                   for opaque black); ignored for fully-opaque source pixels
     * @return the rendered raster, dimensions at most maxColumns x maxRows in terminal cells (each cell 2
     *         source pixels high)
     */
    public static BasicTextImage render(RawImage image, int maxColumns, int maxRows, TextColor.RGB background) {
        if(image == null) {
            throw new IllegalArgumentException("Cannot render a null image");
        }
        if(maxColumns < 1 || maxRows < 1) {
            throw new IllegalArgumentException("maxColumns/maxRows must be >= 1");
        }
        if(background == null) {
            background = new TextColor.RGB(0, 0, 0);
        }

        // ---- 1. Fit within the pixel budget of the cell grid, preserving aspect ----------------------
        final int srcW = image.getWidth();
        final int srcH = image.getHeight();
        final int pixelBudgetW = maxColumns;          // one cell wide = 1 source pixel
        final int pixelBudgetH = maxRows * 2;         // one cell high = 2 source pixels (upper/lower halves)

        // Scale is capped at 1.0, so small images are never enlarged. For example, a 200x100 image
        // with an 80x24 cell budget gets 80x48 pixels available, scale = min(0.4, 0.48) = 0.4,
        // giving 80x40 pixels and 20 rows.
        double scale = Math.min(1.0, Math.min((double)pixelBudgetW / srcW, (double)pixelBudgetH / srcH));
        final int outW = Math.max(1, (int)Math.round(srcW * scale));
        final int outH = Math.max(1, (int)Math.round(srcH * scale));

        // Clipping keeps the result inside the cell budget even after rounding and the minimum of
        // 1.
        final int clippedOutW = Math.min(outW, maxColumns);
        final int clippedOutH = Math.min(outH, pixelBudgetH);

        // ---- 2. Downscale (box mean) -----------------------------------------------------------------
        final int[] scaled = boxScale(image, clippedOutW, clippedOutH);

        // ---- 3. Blend alpha + emit upper-half-block cells --------------------------------------------
        final int rowsToUse = (clippedOutH + 1) / 2;
        BasicTextImage basic = new BasicTextImage(clippedOutW, rowsToUse);
        for(int y = 0; y < rowsToUse; y++) {
            int topY = y * 2;
            int botY = topY + 1;
            for(int x = 0; x < clippedOutW; x++) {
                TextColor.RGB top = blend(scaled[topY * clippedOutW + x], background);
                // When the pixel height is odd, the last row has no lower pixel, so its lower half
                // shows the background colour.
                TextColor.RGB bot = botY < clippedOutH ? blend(scaled[botY * clippedOutW + x], background) : background;
                // Only one character is passed in, so only element 0 is used.
                basic.setCharacterAt(x, y, TextCharacter.fromCharacter(UPPER_HALF_BLOCK, top, bot)[0]);
            }
        }
        return basic;
    }

    /**
     * The number of terminal rows {@code image} occupies when fit by {@link #render} into
     * {@code maxColumns} x {@code maxRows} cells, without running the whole render.
     */
    public static int rowsFor(RawImage image, int maxColumns, int maxRows) {
        final int srcW = image.getWidth();
        final int srcH = image.getHeight();
        // This must repeat render's fit arithmetic exactly, or the row count will disagree with
        // the rendered height. Unlike render, it does no null or range checks.
        double scale = Math.min(1.0, Math.min((double)maxColumns / srcW, (double)(maxRows * 2) / srcH));
        int outH = Math.max(1, (int)Math.round(srcH * scale));
        outH = Math.min(outH, maxRows * 2);
        return (outH + 1) / 2;
    }

    /**
     * Box-mean (area-average) downscale of the raw image to {@code (outW, outH)} as packed ARGB-8888.
     * Colour channels are weighted by alpha.
     */
    private static int[] boxScale(RawImage image, int outW, int outH) {
        final int srcW = image.getWidth();
        final int srcH = image.getHeight();
        final int[] src = image.getARGBArray();
        if(outW == srcW && outH == srcH) {
            // At the same size the source pixels are passed through without resampling. render
            // only reads this array.
            return src; // already the right size
        }
        final int[] out = new int[outW * outH];
        for(int y = 0; y < outH; y++) {
            final int y0 = (int)((long)y * srcH / outH);
            // The box always spans at least one source pixel, so count is never zero. The long
            // arithmetic keeps large index products from overflowing int.
            final int y1 = Math.max(y0 + 1, (int)((long)(y + 1) * srcH / outH));
            for(int x = 0; x < outW; x++) {
                final int x0 = (int)((long)x * srcW / outW);
                final int x1 = Math.max(x0 + 1, (int)((long)(x + 1) * srcW / outW));
                long sumA = 0, sumR = 0, sumG = 0, sumB = 0;
                int count = 0;
                for(int sy = y0; sy < y1; sy++) {
                    final int row = sy * srcW;
                    for(int sx = x0; sx < x1; sx++) {
                        final int p = src[row + sx];
                        final int a = p >>> 24;
                        sumA += a;
                        // Colour is weighted by alpha, so transparent pixels do not pull the
                        // average toward their hidden RGB. An opaque red pixel averaged with a
                        // transparent black one gives alpha 127 and red 255.
                        sumR += a * ((p >> 16) & 0xFF);
                        sumG += a * ((p >> 8) & 0xFF);
                        sumB += a * (p & 0xFF);
                        count++;
                    }
                }
                final int a = (int)(sumA / count);
                // When every pixel in the box has alpha 0, the result is fully transparent, and
                // blend then returns the background.
                final int r = sumA == 0 ? 0 : (int)(sumR / sumA);
                final int g = sumA == 0 ? 0 : (int)(sumG / sumA);
                final int b = sumA == 0 ? 0 : (int)(sumB / sumA);
                out[y * outW + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return out;
    }

    /**
     * Flatten a packed ARGB-8888 pixel onto {@code background} with Porter-Duff source-over (straight,
     * non-premultiplied alpha). Alpha 255 returns the colour directly; alpha 0 returns the background.
     */
    private static TextColor.RGB blend(int argb, TextColor.RGB background) {
        final int a = argb >>> 24;
        if(a == 255) {
            return new TextColor.RGB((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF);
        }
        if(a == 0) {
            return background;
        }
        // Integer division truncates. For example, alpha 128 with a foreground of 255 over a
        // background of 0 gives 128.
        final int r = (((argb >> 16) & 0xFF) * a + background.getRed() * (255 - a)) / 255;
        final int g = (((argb >> 8) & 0xFF) * a + background.getGreen() * (255 - a)) / 255;
        final int b = ((argb & 0xFF) * a + background.getBlue() * (255 - a)) / 255;
        return new TextColor.RGB(r, g, b);
    }
}
