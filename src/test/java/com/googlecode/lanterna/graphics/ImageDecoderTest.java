/*
 * Tests ImageDecoder by encoding images with javax.imageio or building bytes by hand, then
 * decoding them and comparing the result pixel by pixel as ARGB ints. The tests cover format
 * sniffing from leading bytes, file errors, PNG variants (alpha, sub-byte palettes, 16-bit grey,
 * Adam7, row filters) and BMP variants (bottom-up, top-down, palette, 32-bit alpha). Malformed
 * inputs must throw IOException. The png and bmp helpers build minimal files whose fixed header
 * offsets some tests read or patch.
 */
package com.googlecode.lanterna.graphics;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.bmp.BMPImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

import static org.junit.Assert.*;

public class ImageDecoderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sniffsEachFormatFromItsLeadingBytes() {
        // The sniff helper pads every signature with zeros to 12 bytes.
        assertEquals(ImageDecoder.Format.PNG, sniff(0x89, 'P', 'N', 'G', 13, 10, 26, 10));
        assertEquals(ImageDecoder.Format.JPEG, sniff(0xFF, 0xD8, 0xFF, 0xE0));
        assertEquals(ImageDecoder.Format.GIF, sniff('G', 'I', 'F', '8', '9', 'a'));
        assertEquals(ImageDecoder.Format.BMP, sniff('B', 'M'));
        // Bytes 4 to 7 are the RIFF size, which sniffing ignores here since they are zero.
        assertEquals(ImageDecoder.Format.WEBP, sniff('R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'E', 'B', 'P'));
        assertNull(ImageDecoder.sniffFormat(null));
        // The same leading BM gives null in an 11-byte array but BMP in sniff's 12-byte one, so
        // input length matters.
        assertNull(ImageDecoder.sniffFormat(new byte[] {'B', 'M', 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        assertNull(sniff('h', 'e', 'l', 'l', 'o'));
    }

    @Test
    public void decodesRgbaPngWithPartialAlpha() throws IOException {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        // Full ARGB arrays are compared, so colour channels must survive even at alpha 0, as in
        // 0x000000FF.
        int[] pixels = {0xFFFF0000, 0x8000FF00, 0x000000FF, 0x40123456, 0xFFFFFFFF, 0x01ABCDEF};
        image.setRGB(0, 0, 3, 2, pixels, 0, 3);
        assertPixels(image, ImageDecoder.decode(write(image, "png")));
    }

    @Test
    public void decodesBottomUp24BitBmp() throws IOException {
        BufferedImage image = colourful(5, 3, BufferedImage.TYPE_INT_RGB);
        byte[] bmp = write(image, "bmp");
        // Offset 28 is the BMP bits-per-pixel field, after the 14-byte file header and 14 bytes
        // into the info header.
        assertEquals(24, bmp[28]);
        // A positive height at offset 22 means rows are stored bottom-up.
        assertTrue(ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN).getInt(22) > 0);
        assertPixels(image, ImageDecoder.decode(bmp));
    }

    @Test
    public void decodesGifAndJpegThroughImageIoAndRejectsWebp() throws IOException {
        BufferedImage image = colourful(7, 5, BufferedImage.TYPE_INT_RGB);
        // The colourful image has few enough colours for a GIF palette, so GIF round-trips
        // exactly.
        assertPixels(image, ImageDecoder.decode(write(image, "gif")));

        BufferedImage flat = new BufferedImage(20, 12, BufferedImage.TYPE_INT_RGB);
        for(int i = 0; i < 20 * 12; i++) {
            flat.setRGB(i % 20, i / 20, 0xC83C28);
        }
        // JPEG is lossy, so a single flat colour is used and each channel may differ by up to 4.
        RawImage jpeg = ImageDecoder.decode(write(flat, "jpeg"));
        assertEquals(20, jpeg.getWidth());
        assertEquals(12, jpeg.getHeight());
        for(int pixel : jpeg.getARGBArray()) {
            assertEquals(0xC8, pixel >> 16 & 0xFF, 4);
            assertEquals(0x3C, pixel >> 8 & 0xFF, 4);
            assertEquals(0x28, pixel & 0xFF, 4);
        }

        // A RIFF/WEBP header with a VP8 chunk, zero-padded to 40 bytes, is recognised by sniffing
        // but must not decode.
        byte[] webp = Arrays.copyOf("RIFF\0\0\0\0WEBPVP8 ".getBytes(StandardCharsets.US_ASCII), 40);
        assertThrows(IOException.class, () -> ImageDecoder.decode(webp));
    }

    @Test
    public void decodesFileAndRejectsEmptyOrMissingOne() throws IOException {
        BufferedImage image = colourful(4, 4, BufferedImage.TYPE_INT_ARGB);
        File file = folder.newFile("picture.png");
        Files.write(file.toPath(), write(image, "png"));
        assertPixels(image, ImageDecoder.decodeFile(file));

        File empty = folder.newFile("empty.png");
        // newFile creates a zero-length file.
        assertThrows(IOException.class, () -> ImageDecoder.decodeFile(empty));
        assertThrows(IOException.class, () -> ImageDecoder.decodeFile(new File(folder.getRoot(), "missing.png")));
    }

    @Test
    public void decodesIndexedSubBytePngWithTransparency() throws IOException {
        byte[] red = {(byte)255, 0, 0, 10}, green = {0, (byte)255, 0, 20}, blue = {0, 0, (byte)255, 30};
        byte[] alpha = {(byte)255, (byte)128, 0, (byte)255};
        // Two bits per index, four entries, each with its own alpha.
        IndexColorModel model = new IndexColorModel(2, 4, red, green, blue, alpha);
        BufferedImage image = new BufferedImage(5, 3, BufferedImage.TYPE_BYTE_BINARY, model);
        for(int i = 0; i < 15; i++) {
            // i % 4 cycles through all four palette entries, including the fully transparent one.
            image.getRaster().setSample(i % 5, i / 5, 0, i % 4);
        }
        byte[] png = write(image, "png");
        // In the PNG header, byte 24 is the bit depth and byte 25 the colour type (3 for palette).
        // At 2 bits, each 5-pixel row takes 10 bits and is padded to 2 bytes.
        assertEquals(2, png[24]);
        assertEquals(3, png[25]);
        assertPixels(image, ImageDecoder.decode(png));
    }

    @Test
    public void decodes16BitGrayPng() throws IOException {
        BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_USHORT_GRAY);
        int[] samples = {0x1234, 0xABCD, 0xFFFF, 0x00FF};
        image.getRaster().setPixels(0, 0, 2, 2, samples);
        byte[] png = write(image, "png");
        assertEquals(16, png[24]);
        RawImage decoded = ImageDecoder.decode(png);
        for(int i = 0; i < 4; i++) {
            // Only the high byte is kept, so 0xABCD gives 0xFFABABAB and 0x00FF gives 0xFF000000.
            int gray = samples[i] >> 8;
            assertEquals(0xFF000000 | gray << 16 | gray << 8 | gray, decoded.getARGB(i % 2, i / 2));
        }
    }

    @Test
    public void decodesAdam7InterlacedPng() throws IOException {
        BufferedImage image = colourful(11, 9, BufferedImage.TYPE_INT_RGB);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // MODE_DEFAULT makes the PNG writer interlace, and byte 28 of the PNG header is the
        // interlace method.
        param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
        byte[] png = write(writer, param, image);
        assertEquals(1, png[28]);
        assertPixels(image, ImageDecoder.decode(png));
    }

    @Test
    public void decodesUpAndPaethFilteredRows() throws IOException {
        // This is a 2 by 3 greyscale image with a filter byte before each row. Row 0 (None) gives
        // 18 and 20. Row 1 (Up) adds the row above: 5+18=23 and 2+20=22. In row 2 (Paeth), the
        // first pixel predicts from above, so 20+23=43. The second pixel has left 43, up 22 and
        // upper-left 23, so p=42; left is nearest, giving 2+43=45.
        RawImage gray = ImageDecoder.decode(png(0, 3, new byte[] {0, 18, 20, 2, 5, 2, 4, 20, 2}));
        int[] expected = {0xFF121212, 0xFF141414, 0xFF171717, 0xFF161616, 0xFF2B2B2B, 0xFF2D2D2D};
        assertArrayEquals(expected, gray.getARGBArray());
    }

    @Test(timeout = 10000)
    public void rejectsMalformedPng() throws IOException {
        // PNG defines no colour type 5.
        byte[] unsupportedColourType = png(5, 2, new byte[12]);
        byte[] missingIhdr = png(-1, 2, new byte[18]);
        // A 2 by 2 RGBA image needs 2 rows of 1+8 bytes, 18 in all, but only 5 are given.
        byte[] truncatedPixels = png(6, 2, new byte[5]);
        byte[] presetDictionary = png(6, 2, new byte[18]);
        // The 8-byte signature plus the 25-byte IHDR chunk put IDAT's length at 33 and its data at
        // 41. Byte 41 is the zlib CMF and byte 42 is FLG.
        presetDictionary[42] = (byte)0xBB; // zlib FLG with FDICT set (0x78BB is a multiple of 31)
        byte[] hugeChunk = png(6, 2, new byte[18]);
        // The length claims far more bytes than follow, and the timeout fails the test rather than
        // letting it hang.
        ByteBuffer.wrap(hugeChunk).putInt(33, Integer.MAX_VALUE); // IDAT length
        for(byte[] data : Arrays.asList(unsupportedColourType, missingIhdr, truncatedPixels, presetDictionary,
                hugeChunk)) {
            assertThrows(IOException.class, () -> ImageDecoder.decode(data));
        }
    }

    @Test
    public void decodesTopDownAndPaletteBmp() throws IOException {
        BufferedImage image = colourful(5, 3, BufferedImage.TYPE_INT_RGB);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("bmp").next();
        BMPImageWriteParam param = (BMPImageWriteParam)writer.getDefaultWriteParam();
        param.setTopDown(true);
        byte[] topDown = write(writer, param, image);
        // A negative height at offset 22 marks top-down rows.
        assertTrue(ByteBuffer.wrap(topDown).order(ByteOrder.LITTLE_ENDIAN).getInt(22) < 0);
        assertPixels(image, ImageDecoder.decode(topDown));

        BufferedImage indexed = new BufferedImage(6, 3, BufferedImage.TYPE_BYTE_INDEXED);
        // Setting RGB on TYPE_BYTE_INDEXED maps colours onto its palette, so the expected pixels
        // come from indexed itself.
        indexed.setRGB(0, 0, 6, 3, colourful(6, 3, BufferedImage.TYPE_INT_RGB).getRGB(0, 0, 6, 3, null, 0, 6), 0, 6);
        byte[] bmp = write(indexed, "bmp");
        // Offset 28 is the bits-per-pixel field, so 8 here means the BMP was written with a
        // palette.
        assertEquals(8, bmp[28]);
        assertPixels(indexed, ImageDecoder.decode(bmp));
    }

    @Test
    public void keepsBitfieldsAlphaTakesRgbAlphaZeroAsOpaqueAndRejectsRle() throws IOException {
        byte[] pixels = {10, 20, 30, (byte)0x80, 40, 50, 60, 0};
        // Compression 3 is BI_BITFIELDS with no masks written. Bytes are blue, green, red, alpha,
        // so 10, 20, 30, 0x80 gives 0x801E140A.
        RawImage bitfields = ImageDecoder.decode(bmp(32, 3, pixels));
        assertEquals(0x801E140A, bitfields.getARGB(0, 0));
        assertEquals(0x003C3228, bitfields.getARGB(1, 0));
        // Under compression 0, alpha 0x80 is kept but alpha 0 reads as opaque 0xFF.
        RawImage rgb = ImageDecoder.decode(bmp(32, 0, pixels));
        assertEquals(0x801E140A, rgb.getARGB(0, 0));
        assertEquals(0xFF3C3228, rgb.getARGB(1, 0));
        // Compression 1 is RLE8.
        assertThrows(IOException.class, () -> ImageDecoder.decode(bmp(8, 1, new byte[8])));
    }

    private static ImageDecoder.Format sniff(int... leading) {
        byte[] data = new byte[12];
        // The remaining bytes stay zero, giving a 12-byte array whatever the signature length.
        for(int i = 0; i < leading.length; i++) {
            data[i] = (byte)leading[i];
        }
        return ImageDecoder.sniffFormat(data);
    }

    /** An image whose every pixel differs, of few enough colours for a GIF palette. */
    private static BufferedImage colourful(int width, int height, int type) {
        BufferedImage image = new BufferedImage(width, height, type);
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                // For the sizes used, channels stay below 256, e.g. x=10 gives red 230 and x+y=18
                // gives blue 198 at 11 by 9.
                image.setRGB(x, y, 0xFF000000 | x * 23 << 16 | y * 27 << 8 | (x + y) * 11);
            }
        }
        return image;
    }

    private static void assertPixels(BufferedImage expected, RawImage actual) {
        int w = expected.getWidth(), h = expected.getHeight();
        assertEquals(w, actual.getWidth());
        assertEquals(h, actual.getHeight());
        // getRGB returns row-major ARGB, so every pixel and its alpha must match exactly.
        assertArrayEquals(expected.getRGB(0, 0, w, h, null, 0, w), actual.getARGBArray());
    }

    private static byte[] write(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(image, format, out));
        return out.toByteArray();
    }

    /**
     * This overload serves options ImageIO.write cannot set, such as top-down BMP rows and
     * interlaced PNG.
     */
    private static byte[] write(ImageWriter writer, ImageWriteParam param, BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try(ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        return out.toByteArray();
    }

    /** A 2 x {@code height} 8-bit PNG of {@code colourType} (no IHDR when negative), IDAT {@code raw} deflated. */
    private static byte[] png(int colourType, int height, byte[] raw) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        if(colourType >= 0) {
            // Width is fixed at 2, and the compression, filter and interlace bytes stay zero from
            // allocate.
            ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(2).putInt(height).put((byte)8).put((byte)colourType);
            chunk(out, "IHDR", ihdr.array());
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib format, whose two header bytes begin the IDAT data.
        try(DeflaterOutputStream deflater = new DeflaterOutputStream(deflated)) {
            deflater.write(raw);
        }
        chunk(out, "IDAT", deflated.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        // ByteBuffer writes big-endian, as PNG chunk lengths require.
        out.write(ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.write(new byte[4]); // the CRC, which the decoder doesn't check
    }

    /** A 2x1 BMP with a 40-byte info header and the given pixel bytes. */
    private static byte[] bmp(int bitCount, int compression, byte[] pixels) {
        // 54 is the 14-byte file header plus the 40-byte info header, where the pixel data starts.
        ByteBuffer b = ByteBuffer.allocate(54 + pixels.length).order(ByteOrder.LITTLE_ENDIAN);
        // The fields are signature, file size, reserved, data offset, header size, width 2, height
        // 1, planes, bits per pixel and compression. Every later header field is left zero.
        b.put((byte)'B').put((byte)'M').putInt(54 + pixels.length).putInt(0).putInt(54)
            .putInt(40).putInt(2).putInt(1).putShort((short)1).putShort((short)bitCount).putInt(compression);
        b.position(54);
        b.put(pixels);
        return b.array();
    }
}
