/*
 * Checks HalfBlockImageRenderer, which packs two pixel rows into each cell: the upper pixel
 * becomes the foreground and the lower pixel the background of an upper-half-block character. The
 * tests cover sizing against the column and row budget, box-mean downscaling, alpha blending and
 * rejected arguments.
 */
package com.googlecode.lanterna.graphics;

import com.googlecode.lanterna.TextCharacter;
import com.googlecode.lanterna.TextColor;
import org.junit.Test;

import static org.junit.Assert.*;

public class HalfBlockImageRendererTest {

    @Test
    public void rendersUpperPixelAsForegroundAndLowerAsBackground() {
        RawImage image = new RawImage(2, 3, new int[] {
            0xFF102030, 0xFF405060,
            0xFF708090, 0xFFA0B0C0,
            0xFFD0E0F0, 0xFF010203});
        BasicTextImage cells = HalfBlockImageRenderer.render(image, 10, 10, new TextColor.RGB(7, 8, 9));
        // A 10 by 10 budget does not enlarge the 2 by 3 image, so three pixel rows make two cell
        // rows.
        assertEquals(2, cells.getColumns());
        assertEquals(2, cells.getRows());
        assertCell(cells, 0, 0, 0x102030, 0x708090);
        assertCell(cells, 1, 0, 0x405060, 0xA0B0C0);
        // The last cell row has no lower pixel, so its background is the given colour 7, 8, 9.
        assertCell(cells, 0, 1, 0xD0E0F0, 0x070809);
        assertCell(cells, 1, 1, 0x010203, 0x070809);
    }

    @Test
    public void rowsForMatchesTheRenderedRows() {
        RawImage image = new RawImage(100, 37, new int[100 * 37]);
        assertEquals(HalfBlockImageRenderer.render(image, 20, 5, null).getRows(),
            HalfBlockImageRenderer.rowsFor(image, 20, 5));
    }

    @Test
    public void downscalesKeepingAspectByBoxMean() {
        int[] pixels = new int[8 * 4];
        for(int y = 0; y < 4; y++) {
            for(int x = 0; x < 8; x++) {
                pixels[y * 8 + x] = 0xFF000000 | x * 30 << 16 | y * 60 << 8;
            }
        }
        // Width 8 fits 4 columns at half scale, so the 4 pixel rows shrink to 2, which is one cell
        // row, and the budget of 10 rows does not bind. Column 1 averages red 60 and 90 to 75,
        // top-half green 0 and 60 to 30, and bottom-half green 120 and 180 to 150.
        BasicTextImage cells = HalfBlockImageRenderer.render(new RawImage(8, 4, pixels), 4, 10, null);
        assertEquals(4, cells.getColumns());
        assertEquals(1, cells.getRows());
        for(int x = 0; x < 4; x++) {
            int red = 60 * x + 15;
            assertCell(cells, x, 0, red << 16 | 30 << 8, red << 16 | 150 << 8);
        }
    }

    @Test
    public void blendsAlphaOntoBackgroundOrBlack() {
        RawImage image = new RawImage(1, 2, new int[] {0x80FFFFFF, 0x00FFFFFF});
        // Half-transparent white over blue 200 keeps about half of each channel: red and green
        // give 0x80 and blue gives 0xE3. The fully transparent lower pixel shows the background
        // unchanged.
        assertCell(HalfBlockImageRenderer.render(image, 1, 1, new TextColor.RGB(0, 0, 200)), 0, 0, 0x8080E3, 0x0000C8);
        // A null background blends onto black instead.
        assertCell(HalfBlockImageRenderer.render(image, 1, 1, null), 0, 0, 0x808080, 0x000000);
    }

    @Test
    public void rejectsNullImageAndEmptyBudget() {
        RawImage image = new RawImage(1, 1, new int[1]);
        assertThrows(IllegalArgumentException.class, () -> HalfBlockImageRenderer.render(null, 1, 1, null));
        assertThrows(IllegalArgumentException.class, () -> HalfBlockImageRenderer.render(image, 0, 1, null));
        assertThrows(IllegalArgumentException.class, () -> HalfBlockImageRenderer.render(image, 1, 0, null));
    }

    /**
     * Every cell must hold the upper half block, and colours are compared as 0xRRGGBB with alpha
     * dropped.
     */
    private static void assertCell(BasicTextImage cells, int column, int row, int foreground, int background) {
        TextCharacter cell = cells.getCharacterAt(column, row);
        assertEquals(HalfBlockImageRenderer.UPPER_HALF_BLOCK, cell.getCharacter());
        assertEquals(foreground, rgb(cell.getForegroundColor()));
        assertEquals(background, rgb(cell.getBackgroundColor()));
    }

    private static int rgb(TextColor color) {
        return color.getRed() << 16 | color.getGreen() << 8 | color.getBlue();
    }
}
