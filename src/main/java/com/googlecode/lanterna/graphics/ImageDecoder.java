package com.googlecode.lanterna.graphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Decodes raster images held in a byte array into a {@link RawImage} of ARGB pixels: a hand-written decoder
 * (DEFLATE via {@link java.util.zip.Inflater}) for <b>PNG</b> and <b>BMP</b>, and a reflective bridge to
 * {@code javax.imageio.ImageIO} for <b>JPEG</b>, <b>GIF</b> and <b>WEBP</b>, which only decode where the
 * runtime provides a reader. Any failure is reported as an {@link IOException}.
 */
public class ImageDecoder {

    private ImageDecoder() {}

    /** Image formats recognized by {@link #sniffFormat(byte[])}. */
    public enum Format {
        PNG, JPEG, GIF, BMP, WEBP
    }

    /**
     * Identifies the image format from the leading magic bytes.
     *
     * @param data bytes to sniff (only the first few bytes are inspected)
     * @return the detected {@link Format}, or {@code null} if {@code data} is null, too short, or not a
     *         recognized image format
     */
    public static Format sniffFormat(byte[] data) {
        // Requires 12 bytes before any check, so even a valid 8-byte PNG signature in a shorter
        // array yields null; 12 covers the WEBP tag at bytes 8 to 11.
        if(data == null || data.length < 12) {
            return null;
        }
        // PNG: 89 50 4E 47 0D 0A 1A 0A
        if((data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G'
                && data[4] == 0x0D && data[5] == 0x0A && data[6] == 0x1A && data[7] == 0x0A) {
            return Format.PNG;
        }
        // JPEG: FF D8 FF
        if((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8 && (data[2] & 0xFF) == 0xFF) {
            return Format.JPEG;
        }
        // GIF: "GIF87a" / "GIF89a"
        if(data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8'
                && (data[4] == '7' || data[4] == '9') && data[5] == 'a') {
            return Format.GIF;
        }
        // BMP: "BM"
        if(data[0] == 'B' && data[1] == 'M') {
            return Format.BMP;
        }
        // WEBP: "RIFF" <size> "WEBP"
        if(data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F'
                && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P') {
            return Format.WEBP;
        }
        return null;
    }

    /**
     * Decodes an image from raw bytes (format auto-detected), throwing the reason if it can't be decoded.
     *
     * @param data the encoded image bytes
     * @return the decoded {@link RawImage}, ARGB top-down
     * @throws IOException if the data is malformed, unsupported, or no decoder is available at runtime
     */
    public static RawImage decode(byte[] data) throws IOException {
        Format format = sniffFormat(data);
        if(format == null) {
            throw new IOException("Not a recognized image format (png/jpeg/gif/bmp/webp)");
        }
        switch(format) {
            case PNG:
                return decodePng(data);
            case BMP:
                return decodeBmp(data);
            // JPEG, GIF and WEBP are not decoded here; they succeed only where the runtime has
            // ImageIO and a matching reader.
            default:
                return decodeViaImageIO(data, format);
        }
    }

    /**
     * Like {@link #decode(byte[])} but reads the file first.
     *
     * @param file path to the image file
     * @return the decoded {@link RawImage}, ARGB top-down
     * @throws IOException if the file can't be read or its contents aren't a readable image
     */
    public static RawImage decodeFile(File file) throws IOException {
        long length = file.length();
        // File.length() is 0 for a missing or unreadable file, so those cases fail here; files of
        // 2 GiB or more cannot fit in one byte array.
        if(length <= 0 || length > Integer.MAX_VALUE) {
            throw new IOException("Cannot read image file: " + file);
        }
        byte[] data = new byte[(int)length];
        InputStream in = new FileInputStream(file);
        try {
            int offset = 0;
            // A single read may return fewer bytes than requested, so the loop repeats until the
            // array is full.
            while(offset < data.length) {
                int read = in.read(data, offset, data.length - offset);
                if(read < 0) {
                    throw new IOException("Unexpected EOF reading " + file);
                }
                offset += read;
            }
        } finally {
            in.close();
        }
        return decode(data);
    }

    /**
     * Decodes via the JDK's {@code javax.imageio.ImageIO}, reached entirely through reflection so the class
     * needn't even exist at compile time and a missing runtime becomes a clean "unsupported format" failure
     * (never a crash). Writes the decoded pixels out with {@code BufferedImage.getRGB} into a top-down ARGB
     * array, which is exactly {@link RawImage}'s layout.
     */
    private static RawImage decodeViaImageIO(byte[] data, Format format) throws IOException {
        Object image;
        Method getWidth;
        Method getHeight;
        Method getRGB;
        try {
            Class<?> imageIO = Class.forName("javax.imageio.ImageIO");
            Method read = imageIO.getMethod("read", InputStream.class);
            image = read.invoke(null, new ByteArrayInputStream(data));
            // ImageIO.read returns null rather than throwing when no installed reader accepts the
            // stream.
            if(image == null) {
                throw new IOException("ImageIO has no reader for format " + format);
            }
            Class<?> bufferedImage = Class.forName("java.awt.image.BufferedImage");
            getWidth = bufferedImage.getMethod("getWidth");
            getHeight = bufferedImage.getMethod("getHeight");
            getRGB = bufferedImage.getMethod("getRGB",
                int.class, int.class, int.class, int.class, int[].class, int.class, int.class);
        } catch(IOException e) {
            throw e;
        } catch(Throwable t) {
            throw new IOException("Unsupported image format " + format
                + " (ImageIO unavailable in this runtime)", t);
        }
        try {
            int w = (Integer)getWidth.invoke(image);
            int h = (Integer)getHeight.invoke(image);
            int[] argb = new int[w * h];
            // Scansize w makes getRGB write rows back to back, top-down, matching RawImage's
            // row-major layout.
            getRGB.invoke(image, 0, 0, w, h, argb, 0, w);
            return new RawImage(w, h, argb);
        } catch(Throwable t) {
            throw new IOException("Failed to decode " + format + " via ImageIO", t);
        }
    }

    // ---------------------------------------------------------------------
    // PNG
    // ---------------------------------------------------------------------

    // Adam7 interlacing passes (origin/step in pixels).
    private static final int[] ADAM7_X_ORIGIN = {0, 4, 0, 2, 0, 1, 0};
    private static final int[] ADAM7_Y_ORIGIN = {0, 0, 4, 0, 2, 0, 1};
    private static final int[] ADAM7_X_STEP = {8, 8, 4, 4, 2, 2, 1};
    private static final int[] ADAM7_Y_STEP = {8, 8, 8, 4, 4, 2, 2};

    /** Decodes a PNG: walks the chunks, inflates the concatenated IDATs, unfilters, and emits ARGB. */
    static RawImage decodePng(byte[] data) throws IOException {
        int width = 0, height = 0, bitDepth = 0, colorType = 0, interlace = 0;
        byte[] palette = null, transparency = null;
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        boolean sawIhdr = false;

        int pos = 8; // skip 8-byte signature
        // Each chunk needs an 8-byte length+type header. Fewer trailing bytes end the walk, so a
        // file without IEND still decodes.
        while(pos + 8 <= data.length) {
            int len = readIntBE(data, pos);
            String type = new String(data, pos + 4, 4, StandardCharsets.US_ASCII);
            int body = pos + 8;
            // Rejects a negative length (a value of 2^31 or more read as signed) and any chunk
            // whose data plus 4-byte CRC would run past the array; this also keeps the pos
            // arithmetic below from overflowing.
            if(len < 0 || len > data.length - body - 4) {
                throw new IOException("Truncated PNG chunk: " + type);
            }
            // A repeated IHDR, PLTE or tRNS overwrites the earlier one; unknown chunk types are
            // skipped.
            if("IHDR".equals(type)) {
                if(len < 13) {
                    throw new IOException("Bad IHDR");
                }
                width = readIntBE(data, body);
                height = readIntBE(data, body + 4);
                bitDepth = data[body + 8] & 0xFF;
                colorType = data[body + 9] & 0xFF;
                if((data[body + 10] & 0xFF) != 0 || (data[body + 11] & 0xFF) != 0) {
                    throw new IOException("Unsupported PNG compression/filter method");
                }
                interlace = data[body + 12] & 0xFF;
                sawIhdr = true;
            } else if("PLTE".equals(type)) {
                palette = new byte[len];
                System.arraycopy(data, body, palette, 0, len);
            } else if("tRNS".equals(type)) {
                transparency = new byte[len];
                System.arraycopy(data, body, transparency, 0, len);
            } else if("IDAT".equals(type)) {
                // IDAT payloads are concatenated in file order, because the zlib stream may be
                // split across several chunks.
                idat.write(data, body, len);
            } else if("IEND".equals(type)) {
                break;
            }
            pos = body + len + 4; // body + chunk data + CRC
        }
        if(!sawIhdr) {
            throw new IOException("PNG missing IHDR");
        }
        // Width and height come from signed reads, so values of 2^31 or more show up as negative
        // and fail here. The product is capped at 2^26 pixels, which keeps width*height below int
        // overflow for the argb array.
        if(width <= 0 || height <= 0 || (long)width * height > 67108864L) {
            throw new IOException("Unsupported PNG dimensions: " + width + "x" + height);
        }
        if(interlace != 0 && interlace != 1) {
            throw new IOException("Unsupported PNG interlace method: " + interlace);
        }
        // Color type and depth are validated first, so expectedRawSize and sample() only ever see
        // legal combinations.
        int channels = pngChannels(colorType);
        validatePngDepth(colorType, bitDepth);
        if(colorType == 3 && palette == null) {
            throw new IOException("Indexed PNG missing PLTE");
        }

        // The inflate output is sized from IHDR, not from the compressed data, so a short stream
        // fails as truncated instead of being read past its end.
        int expected = expectedRawSize(width, height, channels, bitDepth, interlace == 1);
        byte[] raw = inflate(idat.toByteArray(), expected);

        int[] argb = new int[width * height];
        if(interlace == 0) {
            // Bytes per row, rounded up. Example: width 5, gray, depth 2 gives (10+7)/8 = 2.
            int stride = (width * channels * bitDepth + 7) / 8;
            unfilterAndEmit(raw, 0, width, height, channels, bitDepth, stride, colorType, palette,
                transparency, argb, width, 0, 0, 1, 1);
        } else {
            int offset = 0;
            for(int pass = 0; pass < 7; pass++) {
                // Ceiling division gives the pass width. Example: width 10, pass 1 (origin 4, step
                // 8) gives (10-4+7)/8 = 1. Width 3 gives 0, and the pass is skipped.
                int pw = (width - ADAM7_X_ORIGIN[pass] + ADAM7_X_STEP[pass] - 1) / ADAM7_X_STEP[pass];
                int ph = (height - ADAM7_Y_ORIGIN[pass] + ADAM7_Y_STEP[pass] - 1) / ADAM7_Y_STEP[pass];
                if(pw <= 0 || ph <= 0) {
                    continue;
                }
                int stride = (pw * channels * bitDepth + 7) / 8;
                unfilterAndEmit(raw, offset, pw, ph, channels, bitDepth, stride, colorType, palette,
                    transparency, argb, width, ADAM7_X_ORIGIN[pass], ADAM7_Y_ORIGIN[pass],
                    ADAM7_X_STEP[pass], ADAM7_Y_STEP[pass]);
                // Passes are stored one after another, each row with a leading filter byte. This
                // must advance in the same order and sizes that expectedRawSize sums.
                offset += ph * (stride + 1);
            }
        }
        return new RawImage(width, height, argb);
    }

    /** Samples per pixel for a PNG color type, or {@code IOException} for unsupported types. */
    private static int pngChannels(int colorType) throws IOException {
        switch(colorType) {
            case 0: return 1; // grayscale
            case 2: return 3; // RGB
            case 3: return 1; // indexed
            case 4: return 2; // gray + alpha
            case 6: return 4; // RGBA
            default: throw new IOException("Unsupported PNG color type: " + colorType);
        }
    }

    /** Bit depth is bounded per color type; reject combinations PNG forbids so odd files fail cleanly. */
    private static void validatePngDepth(int colorType, int bitDepth) throws IOException {
        boolean ok;
        switch(colorType) {
            // Indexed images allow at most 8 bits; gray allows 1 to 16; the multi-channel types
            // allow only 8 or 16.
            case 3: ok = bitDepth == 1 || bitDepth == 2 || bitDepth == 4 || bitDepth == 8; break;
            case 0: ok = bitDepth == 1 || bitDepth == 2 || bitDepth == 4 || bitDepth == 8 || bitDepth == 16; break;
            default: ok = bitDepth == 8 || bitDepth == 16; break;
        }
        if(!ok) {
            throw new IOException("Unsupported PNG bit depth " + bitDepth + " for color type " + colorType);
        }
    }

    /** Expected total filtered-data byte count for the IHDR, overflow-checked, to size the inflater. */
    private static int expectedRawSize(int width, int height, int channels, int bitDepth, boolean interlaced)
            throws IOException {
        long size;
        if(!interlaced) {
            // Computed in long, so large widths times channels times 16 bits cannot overflow
            // before the size cap.
            long stride = (((long)width * channels * bitDepth) + 7) / 8;
            size = (stride + 1) * height;
        } else {
            size = 0;
            for(int pass = 0; pass < 7; pass++) {
                long pw = (width - ADAM7_X_ORIGIN[pass] + ADAM7_X_STEP[pass] - 1) / ADAM7_X_STEP[pass];
                long ph = (height - ADAM7_Y_ORIGIN[pass] + ADAM7_Y_STEP[pass] - 1) / ADAM7_Y_STEP[pass];
                if(pw <= 0 || ph <= 0) {
                    continue;
                }
                long stride = (pw * channels * bitDepth + 7) / 8;
                size += (stride + 1) * ph;
            }
        }
        // The 2^29-byte cap bounds the buffer allocated before any data is inflated.
        if(size <= 0 || size > 536870912L) {
            throw new IOException("Unsupported PNG payload size");
        }
        return (int)size;
    }

    /** Inflates zlib {@code compressed} into a buffer of exactly {@code expectedSize} bytes. */
    private static byte[] inflate(byte[] compressed, int expectedSize) throws IOException {
        Inflater inflater = new Inflater(); // zlib-wrapped, as PNG requires
        inflater.setInput(compressed);
        byte[] out = new byte[expectedSize];
        int written = 0;
        try {
            // Stops once the buffer is full, so any extra inflated bytes beyond the expected size
            // are ignored.
            while(written < expectedSize && !inflater.finished()) {
                int n = inflater.inflate(out, written, expectedSize - written);
                if(n == 0) {
                    // With no progress and no more input, or a preset dictionary required, nothing
                    // more can be produced. Breaking here leaves the shortfall to the truncation
                    // check.
                    if(inflater.needsInput() || inflater.needsDictionary()) { // truncated, or wants a preset dictionary
                        break;
                    }
                }
                written += n;
            }
        } catch(DataFormatException e) {
            throw new IOException("Corrupt PNG pixel data", e);
        } finally {
            // end() frees the inflater's native memory on every path, including the corrupt-data
            // exception.
            inflater.end();
        }
        if(written < expectedSize) {
            throw new IOException("Truncated PNG pixel data (" + written + " of " + expectedSize + " bytes)");
        }
        return out;
    }

    /**
     * Reverses PNG row filtering for a rectangle of {@code width x height} samples stored at {@code rawOffset}
     * in {@code raw} (one filter byte before every row), then scatters the decoded pixels into {@code argb}
     * (a {@code imageWidth}-wide buffer) starting at ({@code originX}, {@code originY}) stepping by
     * ({@code stepX}, {@code stepY}) — full-image non-interlaced uses origin 0 / step 1. Reuses two row
     * buffers (current + prior) so filter math is O(width).
     */
    private static void unfilterAndEmit(byte[] raw, int rawOffset, int width, int height, int channels,
                                        int bitDepth, int stride, int colorType, byte[] palette,
                                        byte[] transparency, int[] argb, int imageWidth, int originX,
                                        int originY, int stepX, int stepY) throws IOException {
        // Filters work on whole bytes. Example: 16-bit RGBA gives 8; sub-byte gray gives 0, which
        // is raised to 1 as PNG specifies.
        int bpp = Math.max(1, (channels * bitDepth) / 8); // filter "bytes per pixel" is at least 1
        // Starts zero-filled, so the first row of each image or pass treats the row above as
        // zeros, as Up, Average and Paeth require.
        byte[] prev = new byte[stride];
        byte[] cur = new byte[stride];
        for(int y = 0; y < height; y++) {
            int lineStart = rawOffset + y * (stride + 1);
            int filter = raw[lineStart] & 0xFF;
            // Fully overwrites cur, so the row left in it by the swap never leaks into the next
            // row.
            System.arraycopy(raw, lineStart + 1, cur, 0, stride);
            switch(filter) {
                case 0: // None
                    break;
                case 1: // Sub
                    for(int i = bpp; i < stride; i++) {
                        cur[i] = (byte)(cur[i] + cur[i - bpp]);
                    }
                    break;
                case 2: // Up
                    for(int i = 0; i < stride; i++) {
                        cur[i] = (byte)(cur[i] + prev[i]);
                    }
                    break;
                case 3: { // Average
                    for(int i = 0; i < stride; i++) {
                        // Summed in int before the shift, so the average of two bytes cannot wrap.
                        int left = i >= bpp ? cur[i - bpp] & 0xFF : 0;
                        cur[i] = (byte)(cur[i] + ((left + (prev[i] & 0xFF)) >>> 1));
                    }
                    break;
                }
                case 4: { // Paeth
                    for(int i = 0; i < stride; i++) {
                        int a = i >= bpp ? cur[i - bpp] & 0xFF : 0;
                        int b = prev[i] & 0xFF;
                        int c = i >= bpp ? prev[i - bpp] & 0xFF : 0;
                        int p = a + b - c;
                        int pa = Math.abs(p - a);
                        int pb = Math.abs(p - b);
                        int pc = Math.abs(p - c);
                        // Tie order a, then b, then c is part of the Paeth definition; changing it
                        // corrupts output.
                        int pred = pa <= pb && pa <= pc ? a : (pb <= pc ? b : c);
                        cur[i] = (byte)(cur[i] + pred);
                    }
                    break;
                }
                default:
                    throw new IOException("Unsupported PNG filter type: " + filter);
            }
            emitScanline(cur, width, channels, bitDepth, colorType, palette, transparency, argb,
                imageWidth, originX, originY + y * stepY, stepX);
            // swap prev/cur for the next row
            byte[] tmp = prev; prev = cur; cur = tmp;
        }
    }

    /** Converts one decoded (unfiltered) scanline of {@code width} samples to ARGB at row {@code y}. */
    private static void emitScanline(byte[] line, int width, int channels, int bitDepth, int colorType,
                                     byte[] palette, byte[] transparency, int[] argb, int imageWidth,
                                     int originX, int y, int stepX) throws IOException {
        // originX + x*stepX places pass pixels on the Adam7 grid; with origin 0 and step 1 it
        // fills the row directly.
        int rowBase = y * imageWidth;
        for(int x = 0; x < width; x++) {
            int r, g, b, a = 0xFF;
            switch(colorType) {
                case 0: { // grayscale
                    int gray = scaleSample(sample(line, x, 0, channels, bitDepth), bitDepth);
                    r = g = b = gray;
                    if(transparency != null && transparency.length >= 2
                            && sample(line, x, 0, channels, bitDepth) == readShortBE(transparency, 0, bitDepth)) {
                        a = 0;
                    }
                    break;
                }
                case 2: { // RGB
                    r = scaleSample(sample(line, x, 0, channels, bitDepth), bitDepth);
                    g = scaleSample(sample(line, x, 1, channels, bitDepth), bitDepth);
                    b = scaleSample(sample(line, x, 2, channels, bitDepth), bitDepth);
                    if(transparency != null && transparency.length >= 6
                            && sample(line, x, 0, channels, bitDepth) == readShortBE(transparency, 0, bitDepth)
                            && sample(line, x, 1, channels, bitDepth) == readShortBE(transparency, 2, bitDepth)
                            && sample(line, x, 2, channels, bitDepth) == readShortBE(transparency, 4, bitDepth)) {
                        a = 0;
                    }
                    break;
                }
                case 3: { // indexed
                    int idx = sample(line, x, 0, channels, bitDepth);
                    int p = idx * 3;
                    // Rejects an index whose RGB triple lies past the end of PLTE, which can
                    // happen with a short palette.
                    if(p + 2 >= palette.length) {
                        throw new IOException("PNG palette index out of range: " + idx);
                    }
                    r = palette[p] & 0xFF;
                    g = palette[p + 1] & 0xFF;
                    b = palette[p + 2] & 0xFF;
                    // A tRNS shorter than the palette leaves the remaining entries opaque.
                    if(transparency != null && idx < transparency.length) {
                        a = transparency[idx] & 0xFF;
                    }
                    break;
                }
                case 4: { // gray + alpha
                    int gray = scaleSample(sample(line, x, 0, channels, bitDepth), bitDepth);
                    r = g = b = gray;
                    a = scaleSample(sample(line, x, 1, channels, bitDepth), bitDepth);
                    break;
                }
                default: { // 6: RGBA
                    r = scaleSample(sample(line, x, 0, channels, bitDepth), bitDepth);
                    g = scaleSample(sample(line, x, 1, channels, bitDepth), bitDepth);
                    b = scaleSample(sample(line, x, 2, channels, bitDepth), bitDepth);
                    a = scaleSample(sample(line, x, 3, channels, bitDepth), bitDepth);
                    break;
                }
            }
            // Every channel is 0 to 255 at this point, so the shifts cannot overlap.
            argb[rowBase + originX + x * stepX] = (a << 24) | (r << 16) | (g << 8) | b;
        }
    }

    /** Reads sample {@code c} of pixel {@code x}, honoring sub-byte packing for depths 1/2/4. */
    private static int sample(byte[] line, int x, int c, int channels, int bitDepth) {
        if(bitDepth == 8) {
            return line[x * channels + c] & 0xFF;
        }
        if(bitDepth == 16) {
            int i = (x * channels + c) * 2;
            return ((line[i] & 0xFF) << 8) | (line[i + 1] & 0xFF);
        }
        // sub-byte (1, 2, 4), only ever single-channel (gray or index)
        int bitIndex = x * bitDepth; // c is 0 here
        int b = line[bitIndex >> 3] & 0xFF;
        int shift = 8 - bitDepth - (bitIndex & 7);
        return (b >> shift) & ((1 << bitDepth) - 1);
    }

    /** Scales a raw sample of bit depth {@code bitDepth} up to 8 bits. */
    private static int scaleSample(int v, int bitDepth) {
        switch(bitDepth) {
            // Multipliers map the top value to 255: 3*85, 15*17, 1*255. 16-bit keeps the high
            // byte.
            case 2: return v * 85;
            case 4: return v * 17;
            case 8: return v;
            case 16: return v >> 8;
            default: return v * 255; // 1-bit
        }
    }

    private static int readShortBE(byte[] data, int off, int bitDepth) {
        int v = ((data[off] & 0xFF) << 8) | (data[off + 1] & 0xFF);
        // For 8-bit images tRNS still stores two bytes per value; only the low byte is compared.
        return bitDepth == 8 ? (v & 0xFF) : v;
    }

    private static int readIntBE(byte[] data, int off) {
        return ((data[off] & 0xFF) << 24) | ((data[off + 1] & 0xFF) << 16)
            | ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
    }

    // ---------------------------------------------------------------------
    // BMP
    // ---------------------------------------------------------------------

    /**
     * Decodes an uncompressed 8/24/32-bit Windows BMP into ARGB. Handles bottom-up (positive height) and
     * top-down (negative height) rows and the 54-byte {@code BITMAPFILEHEADER+BITMAPINFOHEADER}; a BMP with
     * a larger DIB header still decodes as long as it reports one of those bit counts. RLE-compressed BMPs
     * are rejected.
     */
    static RawImage decodeBmp(byte[] data) throws IOException {
        if(data.length < 54) {
            throw new IOException("Truncated BMP header");
        }
        int pixelOffset = readIntLE(data, 10);
        int headerSize = readIntLE(data, 14);
        if(headerSize < 40) {
            throw new IOException("Unsupported BMP header size: " + headerSize);
        }
        int width = readIntLE(data, 18);
        int heightRaw = readIntLE(data, 22);
        boolean topDown = heightRaw < 0;
        // Math.abs(Integer.MIN_VALUE) stays negative, so that height is rejected by the dimension
        // check below.
        int height = Math.abs(heightRaw);
        int bitCount = readShortLE(data, 28);
        int compression = readIntLE(data, 30);
        if(width <= 0 || height <= 0 || (long)width * height > 67108864L) {
            throw new IOException("Unsupported BMP dimensions: " + width + "x" + heightRaw);
        }
        // BI_BITFIELDS is accepted only for 32-bit, and its masks are not read; BGRA byte order is
        // assumed.
        if(compression != 0 && !(compression == 3 && bitCount == 32)) { // BI_RGB, or BI_BITFIELDS for 32-bit
            throw new IOException("Unsupported BMP compression: " + compression);
        }
        if(bitCount != 8 && bitCount != 24 && bitCount != 32) {
            throw new IOException("Unsupported BMP bit count: " + bitCount);
        }

        int[] paletteArgb = null;
        if(bitCount == 8) {
            int colorsUsed = readIntLE(data, 46);
            // Zero or an out-of-range count means the full 256-entry palette.
            if(colorsUsed <= 0 || colorsUsed > 256) {
                colorsUsed = 256;
            }
            paletteArgb = new int[colorsUsed];
            int p = 14 + headerSize; // palette follows file header + DIB header (BGRA quads)
            // Entries past the end of the data are never read and stay 0.
            for(int i = 0; i < colorsUsed && p + 3 < data.length; i++, p += 4) {
                paletteArgb[i] = 0xFF000000 | ((data[p + 2] & 0xFF) << 16)
                    | ((data[p + 1] & 0xFF) << 8) | (data[p] & 0xFF);
            }
        }

        int bytesPerPixel = bitCount / 8;
        // Rounds up to a multiple of 4. Example: width 3 at 24-bit gives 9 bytes, padded to 12.
        int stride = (width * bytesPerPixel + 3) & ~3; // rows padded to 4-byte boundary
        int[] argb = new int[width * height];
        for(int row = 0; row < height; row++) {
            int srcRow = topDown ? row : height - 1 - row; // BMP rows are bottom-up unless top-down
            int lineStart = pixelOffset + srcRow * stride;
            // Only the pixel bytes are required; padding after the last row may be missing.
            if(lineStart + width * bytesPerPixel > data.length) {
                throw new IOException("Truncated BMP pixel data");
            }
            int rowBase = row * width;
            for(int x = 0; x < width; x++) {
                int p = lineStart + x * bytesPerPixel;
                int r, g, b, a;
                switch(bitCount) {
                    case 8: {
                        int idx = data[p] & 0xFF;
                        // Indices beyond the palette read as opaque black.
                        argb[rowBase + x] = idx < paletteArgb.length ? paletteArgb[idx] : 0xFF000000;
                        break;
                    }
                    case 24:
                        b = data[p] & 0xFF; g = data[p + 1] & 0xFF; r = data[p + 2] & 0xFF;
                        argb[rowBase + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
                        break;
                    default: // 32: BGRA. Untagged 32-bit BMPs (BI_RGB) are commonly byte 0x00; treat 0 as opaque.
                        b = data[p] & 0xFF; g = data[p + 1] & 0xFF; r = data[p + 2] & 0xFF; a = data[p + 3] & 0xFF;
                        // Under BITFIELDS, alpha 0 is kept as fully transparent.
                        if(compression != 3 && a == 0) {
                            a = 0xFF;
                        }
                        argb[rowBase + x] = (a << 24) | (r << 16) | (g << 8) | b;
                        break;
                }
            }
        }
        return new RawImage(width, height, argb);
    }

    private static int readIntLE(byte[] data, int off) {
        return (data[off] & 0xFF) | ((data[off + 1] & 0xFF) << 8)
            | ((data[off + 2] & 0xFF) << 16) | ((data[off + 3] & 0xFF) << 24);
    }

    private static int readShortLE(byte[] data, int off) {
        return (data[off] & 0xFF) | ((data[off + 1] & 0xFF) << 8);
    }
}
