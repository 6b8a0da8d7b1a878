/*
 * Converts a narrow subset of TIFF into a PDF image XObject and returns null for anything outside
 * it. decode reads the header and the first image directory and accepts only a single strip of
 * 8-bit gray or RGB samples, uncompressed or LZW, with no tag that could change the pixels. It
 * copies or LZW-decodes the strip into one buffer and undoes horizontal differencing. It then
 * re-encodes each row with a PNG filter chosen by applyPredictor and deflates the rows into a new
 * stream whose dictionary describes the image.
 */
package stirling.software.officeconvert.topdf.xps;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/** Decodes single-strip 8-bit gray or RGB TIFF images, uncompressed or LZW, into PDF images. */
final class XpsTiff {

    private XpsTiff() {}

    static PDImageXObject decode(PDDocument document, byte[] bytes) throws IOException {
        // The byte-order mark must be "II" (little-endian) or "MM" (big-endian); eight bytes cover
        // it, the version 42 and the first directory offset.
        if (bytes.length < 8
                || bytes[0] != bytes[1]
                || (bytes[0] != 'I' && bytes[0] != 'M')) {
            return null;
        }
        boolean littleEndian = bytes[0] == 'I';
        if (u16(bytes, 2, littleEndian) != 42) {
            return null;
        }
        long directory = u32(bytes, 4, littleEndian);
        // The directory must start past the header and leave room for its 2-byte entry count; u32
        // returns a long, so an offset of 2^31 or more fails here instead of turning negative.
        if (directory < 8 || directory + 2 > bytes.length) {
            return null;
        }
        int entries = u16(bytes, (int) directory, littleEndian);
        // All 12-byte entries plus the 4-byte next-directory offset must fit, so each entry read
        // below stays in range; only this first directory is read. Example: 10 entries at offset 8
        // need 8 + 2 + 120 + 4 = 134 bytes.
        if (directory + 2 + 12L * entries + 4 > bytes.length) {
            return null;
        }

        // Defaults apply when a tag is absent: no compression, one sample, no predictor and
        // unbounded rows per strip. photometric stays -1, so an image without it is rejected.
        long width = 0;
        long height = 0;
        int compression = 1;
        int photometric = -1;
        int samplesPerPixel = 1;
        int predictor = 1;
        long stripOffset = -1;
        long stripByteCount = -1;
        long rowsPerStrip = Long.MAX_VALUE;
        boolean bitsKnownEight = false;
        for (int entry = 0; entry < entries; entry++) {
            int offset = (int) directory + 2 + entry * 12;
            int tag = u16(bytes, offset, littleEndian);
            int type = u16(bytes, offset + 2, littleEndian);
            long count = u32(bytes, offset + 4, littleEndian);
            // Only SHORT (type 3) and LONG (type 4) values are read from the inline 4-byte field;
            // any other type gives -1, which fails the dimension checks or the default-value check
            // below.
            long value =
                    type == 3
                            ? u16(bytes, offset + 8, littleEndian)
                            : type == 4 ? u32(bytes, offset + 8, littleEndian) : -1;
            switch (tag) {
                case 256 -> width = value;
                case 257 -> height = value;
                case 258 -> {
                    // Bits per sample gets its own check because an RGB image stores its three
                    // values outside the entry.
                    if (!bitsPerSampleIsEight(bytes, offset, type, count, littleEndian)) {
                        return null;
                    }
                    bitsKnownEight = true;
                }
                case 259 -> compression = (int) value;
                case 262 -> photometric = (int) value;
                case 273 -> {
                    // A strip offset count other than one means a multi-strip image, which is
                    // rejected.
                    if (count != 1) {
                        return null;
                    }
                    stripOffset = value;
                }
                case 277 -> samplesPerPixel = (int) value;
                case 278 -> rowsPerStrip = value;
                case 279 -> {
                    if (count != 1) {
                        return null;
                    }
                    stripByteCount = value;
                }
                case 317 -> predictor = (int) value;
                case 266, 274, 284, 339 -> {
                    // Fill order, orientation, planar configuration and sample format are only
                    // supported with their default value.
                    if (value != 1) {
                        return null;
                    }
                }
                case 269, 270, 271, 272, 282, 283, 285, 296, 297, 305, 306, 315, 316, 254 -> {
                    // Provenance/metadata/page-selection only.
                }
                default -> {
                    // Unknown tags may alter the pixels.
                    return null;
                }
            }
        }
        // Only photometric 1 with one sample or photometric 2 with three samples passes, and
        // compression must be 1 or 5 and predictor 1 or 2.
        boolean isGray = photometric == 1 && samplesPerPixel == 1;
        boolean isRgb = photometric == 2 && samplesPerPixel == 3;
        if (!bitsKnownEight
                || (!isGray && !isRgb)
                || (compression != 1 && compression != 5)
                || (predictor != 1 && predictor != 2)) {
            return null;
        }
        // Each side is capped at 1,048,576, and a single strip must cover all rows.
        if (width <= 0
                || height <= 0
                || width > 1_048_576
                || height > 1_048_576
                || rowsPerStrip < height) {
            return null;
        }
        // With both sides capped the product fits a long; capping pixels at 32,000,000 keeps
        // decodeSize, at most three bytes per pixel (96,000,000), within int. Example: 4000 × 3000
        // RGB gives 36,000,000 bytes.
        long pixelsLong = width * height;
        if (pixelsLong > 32_000_000L
                || stripOffset < 0
                || stripByteCount <= 0
                || stripOffset + stripByteCount > bytes.length) {
            return null;
        }
        int widthInt = (int) width;
        int heightInt = (int) height;
        byte[] decodeBuffer;
        int rowBytes = widthInt * samplesPerPixel;
        int decodeSize = rowBytes * heightInt;
        if (compression == 1) {
            // An uncompressed strip shorter than the image is rejected, and any extra bytes are
            // ignored.
            if (stripByteCount < decodeSize) {
                return null;
            }
            decodeBuffer = new byte[decodeSize];
            System.arraycopy(bytes, (int) stripOffset, decodeBuffer, 0, decodeSize);
        } else {
            int streamStart = (int) stripOffset;
            // Codes are read MSB first, so a stream that opens with the 9-bit clear code 256 has
            // 128 as its first byte; any other first byte is rejected.
            if ((bytes[streamStart] & 0xFF) != 128) {
                return null;
            }
            // lzwDecode returns a buffer longer than decodeSize, and any part it did not fill
            // stays zero; only the first decodeSize bytes are used below.
            decodeBuffer =
                    lzwDecode(
                            bytes,
                            streamStart,
                            (int) (stripOffset + stripByteCount),
                            decodeSize);
        }
        // Predictor 2 stores each sample as the difference from the same channel one pixel to the
        // left; adding from left to right restores it, with byte wraparound. Example: gray row 10,
        // 5, 3 becomes 10, 15, 18.
        if (predictor == 2) {
            for (int y = 0; y < heightInt; y++) {
                int row = y * rowBytes;
                for (int x = row + samplesPerPixel; x < row + rowBytes; x++) {
                    decodeBuffer[x] += decodeBuffer[x - samplesPerPixel];
                }
            }
        }
        COSStream stream = document.getDocument().createCOSStream();
        stream.setItem(COSName.TYPE, COSName.XOBJECT);
        stream.setItem(COSName.SUBTYPE, COSName.IMAGE);
        stream.setInt(COSName.WIDTH, widthInt);
        stream.setInt(COSName.HEIGHT, heightInt);
        stream.setInt(COSName.BITS_PER_COMPONENT, 8);
        stream.setItem(COSName.COLORSPACE, isGray ? COSName.DEVICEGRAY : COSName.DEVICERGB);
        // FlateDecode with Predictor 15 tells the reader that each row starts with its own PNG
        // filter-type byte, and Colors and Columns give the row layout needed to undo the filters.
        stream.setItem(COSName.FILTER, COSName.FLATE_DECODE);
        COSDictionary parameters = new COSDictionary();
        parameters.setInt(COSName.PREDICTOR, 15);
        parameters.setInt(COSName.COLORS, samplesPerPixel);
        parameters.setInt(COSName.BITS_PER_COMPONENT, 8);
        parameters.setInt(COSName.COLUMNS, widthInt);
        stream.setItem(COSName.DECODE_PARMS, parameters);

        // Re-encode the decoded scanlines as PNG-predicted Flate data.
        Deflater deflater = new Deflater(5);
        try (OutputStream deflate =
                new DeflaterOutputStream(stream.createRawOutputStream(), deflater, 65536)) {
            // The extra byte at row[0] holds the filter type.
            byte[] row = new byte[rowBytes + 1];
            for (int y = 0; y < heightInt; y++) {
                // The interrupt flag is checked every 64 rows, so a stopped conversion ends
                // partway through the image with InterruptedIOException.
                if ((y & 63) == 0 && Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("The conversion was stopped");
                }
                // The first row has no row above it, which is signalled by -1.
                applyPredictor(
                        decodeBuffer,
                        y * rowBytes,
                        y == 0 ? -1 : (y - 1) * rowBytes,
                        rowBytes,
                        samplesPerPixel,
                        row);
                deflate.write(row);
            }
        } finally {
            deflater.end();
        }
        PDImageXObject image = new PDImageXObject(new PDStream(stream), null);
        image.setColorSpace(isGray ? PDDeviceGray.INSTANCE : PDDeviceRGB.INSTANCE);
        return image;
    }

    /** Adaptive PNG filter for one scanline (choose the filter type with the lowest absolute sum). */
    private static void applyPredictor(
            byte[] data,
            int row,
            int above,
            int rowBytes,
            int bytesPerPixel,
            byte[] output) {
        // Tries None (0), Sub (1) and Up (2), scoring each by the sum of its residuals read as
        // signed bytes. Up is skipped when there is no row above, and a tie keeps the lower type.
        // Example: gray row 10, 12, 14 scores 36 with None and 10 + 2 + 2 = 14 with Sub, so Sub is
        // written.
        int bestType = 0;
        long bestScore = Long.MAX_VALUE;
        for (int type = 0; type < 3 && (above >= 0 || type != 2); type++) {
            long score = 0;
            for (int x = 0; x < rowBytes; x++) {
                byte left = x >= bytesPerPixel ? data[row + x - bytesPerPixel] : 0;
                byte up = above >= 0 ? data[above + x] : 0;
                byte predictor =
                        type == 0 ? 0 : type == 1 ? left : up;
                score += Math.abs((byte) (data[row + x] - predictor));
            }
            if (score < bestScore) {
                bestScore = score;
                bestType = type;
            }
        }
        // The chosen type is written first, then each residual against the same left or up byte
        // the reader will add back; bytes left of the first pixel count as 0.
        output[0] = (byte) bestType;
        for (int x = 0; x < rowBytes; x++) {
            byte left = x >= bytesPerPixel ? data[row + x - bytesPerPixel] : 0;
            byte up = above >= 0 ? data[above + x] : 0;
            byte predictor = bestType == 0 ? 0 : bestType == 1 ? left : up;
            output[x + 1] = (byte) (data[row + x] - predictor);
        }
    }

    /** TIFF LZW with the required MSB-first bit order, early-change behaviour and clear codes. */
    static byte[] lzwDecode(byte[] input, int offset, int end, int limit) {
        // The dictionary is stored as chains: for each code, previous holds its prefix code, texts
        // its last byte, lengths its length and dictionaryFirst its first byte. Codes 0 to 255 are
        // single bytes, 256 clears and 257 ends.
        byte[] dictionaryFirst = new byte[4096];
        // limit is checked only before each code, and one entry expands to fewer than 4,097 bytes,
        // so the extra room holds the overshoot of the last code.
        byte[] output = new byte[limit + 4097];
        short[] previous = new short[4096];
        byte[] texts = new byte[4096];
        int[] lengths = new int[4096];
        for (int i = 0; i < 256; i++) {
            texts[i] = (byte) i;
            dictionaryFirst[i] = (byte) i;
            lengths[i] = 1;
        }
        int outLength = 0;
        long bits = 0;
        int bitCount = 0;
        int position = offset;
        int codeLength = 9;
        int nextCode = 258;
        int old = -1;
        while (outLength < limit) {
            // Bytes are shifted in MSB first until a whole code is available; running out of input
            // ends decoding with whatever was produced.
            while (bitCount < codeLength && position < end) {
                bits = (bits << 8) | (input[position++] & 0xFF);
                bitCount += 8;
            }
            if (bitCount < codeLength) {
                break;
            }
            int code = (int) (bits >>> (bitCount - codeLength)) & ((1 << codeLength) - 1);
            bitCount -= codeLength;
            // A clear code resets the next free code and the width; old entries stay in the arrays
            // until new codes overwrite them.
            if (code == 256) {
                nextCode = 258;
                codeLength = 9;
                old = -1;
                continue;
            }
            if (code == 257) {
                break;
            }
            // The first code after a clear must be a literal byte; it is output as it is and adds
            // no entry.
            if (old < 0) {
                if (code > 255) {
                    break;
                }
                output[outLength++] = (byte) code;
                old = code;
                continue;
            }
            int source;
            byte first;
            // A known code yields its own string, and the new entry is the previous string plus
            // that string's first byte.
            if (code < nextCode) {
                source = code;
                first = dictionaryFirst[code];
            } else if (code == nextCode && nextCode < 4096) {
                // The code refers to the entry that is about to be added.
                source = -1;
                first = dictionaryFirst[old];
            } else {
                // A code beyond the next free one ends decoding.
                break;
            }
            // Once code 4095 is assigned, no more entries are added and the width stays at 12 bits
            // until a clear code.
            if (nextCode < 4096) {
                previous[nextCode] = (short) old;
                texts[nextCode] = first;
                dictionaryFirst[nextCode] = dictionaryFirst[old];
                lengths[nextCode] = lengths[old] + 1;
                nextCode++;
            }
            int entry = source < 0 ? nextCode - 1 : source;
            int copyLength = lengths[entry];
            int cursor = entry;
            // The string is walked from its last byte back through previous, so it is written
            // right to left into its final place.
            for (int i = outLength + copyLength - 1; i >= outLength; i--) {
                output[i] = texts[cursor];
                cursor = previous[cursor];
            }
            outLength += copyLength;
            old = entry;
            // The width grows one code early: at 9 bits it becomes 10 once nextCode reaches 511,
            // so code 511 is already read with 10 bits.
            if (nextCode >= (1 << codeLength) - 1 && codeLength < 12) {
                codeLength++;
            }
        }
        return output;
    }

    /**
     * Only SHORT values with one to four samples pass. Up to two values fit in the 4-byte inline
     * field; three or four are read from the offset stored there, which must lie within the file,
     * and every value must be 8.
     */
    private static boolean bitsPerSampleIsEight(
            byte[] bytes, int entryOffset, int type, long count, boolean littleEndian) {
        if (type != 3 || count < 1 || count > 4) {
            return false;
        }
        if (count <= 2) {
            for (int i = 0; i < count; i++) {
                if (u16(bytes, entryOffset + 8 + i * 2, littleEndian) != 8) {
                    return false;
                }
            }
            return true;
        }
        long offset = u32(bytes, entryOffset + 8, littleEndian);
        if (offset < 0 || offset + count * 2L > bytes.length) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (u16(bytes, (int) offset + i * 2, littleEndian) != 8) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bytes are masked to unsigned before they are combined, so results run from 0 to 65,535.
     */
    private static int u16(byte[] bytes, int offset, boolean littleEndian) {
        return littleEndian
                ? (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8)
                : ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    /**
     * Returns a long, so values of 2^31 and above stay positive and fail the size checks instead
     * of wrapping to negative.
     */
    private static long u32(byte[] bytes, int offset, boolean littleEndian) {
        return littleEndian
                ? ((bytes[offset] & 0xFFL) | ((bytes[offset + 1] & 0xFFL) << 8)
                | ((bytes[offset + 2] & 0xFFL) << 16)
                | ((bytes[offset + 3] & 0xFFL) << 24))
                : (((bytes[offset] & 0xFFL) << 24)
                | ((bytes[offset + 1] & 0xFFL) << 16)
                | ((bytes[offset + 2] & 0xFFL) << 8)
                | (bytes[offset + 3] & 0xFFL));
    }
}
