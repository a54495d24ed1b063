package com.googlecode.lanterna.graphics;

/**
 * A decoded raster image: a {@code w x h} block of <b>ARGB</b> pixels ({@code (a<<24)|(r<<16)|(g<<8)|b},
 * top-down) produced by {@link com.googlecode.lanterna.graphics.ImageDecoder}, kept as a plain value class
 * backed by a raw {@code int[]}.
 */
public class RawImage {
    private final int width;
    private final int height;
    private final int[] argb;

    /**
     * The array is stored, not copied; the caller must not change it afterwards unless that change
     * is meant to be visible.
     */
    public RawImage(int width, int height, int[] argb) {
        if(width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Image dimensions must be positive: " + width + "x" + height);
        }
        // The length check keeps every in-range (x, y) inside the array.
        if(argb == null || argb.length != width * height) {
            throw new IllegalArgumentException("Pixel array length must be width*height");
        }
        this.width = width;
        this.height = height;
        this.argb = argb;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * @param x column (0-based)
     * @param y row (0-based)
     * @return the pixel as {@code 0xAARRGGBB}
     */
    public int getARGB(int x, int y) {
        return argb[y * width + x];
    }

    /**
     * @return the backing row-major, top-down ARGB array (not a copy) so a caller can blit it without a
     *         per-pixel call
     */
    public int[] getARGBArray() {
        return argb;
    }
}
