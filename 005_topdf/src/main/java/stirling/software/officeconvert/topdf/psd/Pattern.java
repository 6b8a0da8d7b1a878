/*
 * Scans pattern records for one with a given name and decodes its tile into byte planes. Indexed
 * tiles and gray or rgb tiles placed in a document of the other model are converted to the
 * document's colour model. find walks the records, read parses a record's header, name, mode,
 * bounds and channel list, and channel decodes one plane through a raw or run-length row reader.
 * The finished tile is later sampled row by row through row, which repeats the tile in both
 * directions and interpolates bilinearly when the pattern is scaled. Caps on record count, tile
 * pixels and channel slots bound the work a record can cause.
 */
package stirling.software.officeconvert.topdf.psd;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** A pattern's tiled planes, sampled to paint or shade areas with the pattern. */
final class Pattern {

    /** Pixels above which a pattern is treated as pathological. */
    static final long MAX_PIXELS = 4_194_304L;

    /** Patterns considered per document, so a crafted resource cannot spin the scan. */
    static final int MAX_PATTERNS = 2_000;

    /**
     * Caps the declared channel count before the two extra slots are added in read.
     */
    private static final int MAX_CHANNELS = 64;

    /**
     * What a damaged channel returns: distinct from null (absent), so a decode error
     * drops the tile but a declared-empty plane does not.
     */
    private static final byte[] DAMAGED = new byte[0];

    /** The tile's width. */
    final int width;
    /** The tile's height. */
    final int height;
    /** The colour planes: one gray, three rgb, four cmyk. */
    final byte[][] color;
    /** The transparency plane, or null when the pattern is opaque. */
    final byte[] alpha;

    private Pattern(int width, int height, byte[][] color, byte[] alpha) {
        this.width = width;
        this.height = height;
        this.color = color;
        this.alpha = alpha;
    }

    /** The decoded size in bytes (for the document memory charge). */
    long bytes() {
        // The long cast keeps the product from overflowing int: a 100 × 50 rgb tile with alpha
        // charges 100 × 50 × 4 = 20000 bytes.
        return (long) width * height * (color.length + (alpha == null ? 0 : 1));
    }

    /**
     * Finds the named pattern among the raw pattern records. A matching record with an
     * unreadable tile is skipped for the next one, so a damaged first record cannot
     * blank areas a later one paints.
     *
     * @param list the pattern record regions, each as start and length
     */
    static Pattern find(Source source, List<long[]> list, String name, PsdDocument doc)
            throws IOException {
        // Documents with 32-bit depth never get a pattern.
        if (name == null || doc.depth == 32) {
            return null;
        }
        // Counts records across all regions, so the MAX_PATTERNS cap applies to the whole call.
        int scanned = 0;
        for (long[] region : list) {
            Source.Cursor patt = source.cursor(region[0], region[0] + region[1],
                    64 * 1024);
            while (patt.remaining() >= 12 && scanned++ < MAX_PATTERNS) {
                long bsize = patt.u32();
                long bend = patt.position();
                // A length under 8, or one running past the region, cannot frame a record.
                if (bsize < 8 || bsize > patt.remaining()) {
                    break; // a damaged length ends the scan
                }
                Pattern found = null;
                try {
                    found = read(source, source.cursor(bend, bend + bsize,
                            16 * 1024), bend + bsize, name, doc);
                } catch (IOException damaged) {
                    // This record is unreadable; the next may hold the name again.
                }
                if (found != null) {
                    return found;
                }
                // Records are padded to 4 bytes: a 13-byte body advances 16. The target is clamped
                // to the cursor's end.
                patt.seek(Math.min(patt.end(), bend + ((bsize + 3) & ~3L)));
            }
        }
        return null;
    }

    /** Decodes one pattern record, or returns null when its name does not match. */
    private static Pattern read(Source source, Source.Cursor cur, long block,
            String name, PsdDocument doc) throws IOException {
        if (cur.u32() != 1) {
            return null; // unsupported pattern version
        }
        int mode = (int) cur.u32();
        cur.skip(4); // point
        long anchors = cur.u32();
        // The anchor count is capped at 4096, and its 2-byte entries must fit inside the record
        // before they are skipped.
        if (anchors > 4096 || anchors * 2 > block - cur.position()) {
            return null;
        }
        cur.skip(anchors * 2);
        // The name is prefixed by a single length byte, so it is at most 255 bytes.
        byte[] named = new byte[cur.u8()];
        cur.fully(named);
        // ISO-8859-1 maps each byte to one character, and NULs are removed, so a stored "Ab\0"
        // matches "Ab".
        if (!new String(named, StandardCharsets.ISO_8859_1).replace("\0", "")
                .equals(name)) {
            return null;
        }
        byte[] palette = null;
        if (mode == 2) {
            // 256 entries of 3 bytes; an index of 255 reads up to offset 767.
            palette = new byte[768]; // the indexed palette
            cur.fully(palette);
            cur.skip(4);
        }
        int numColor = switch (mode) {
            case 1, 2, 8 -> 1; // gray / indexed / duotone
            case 3, 9 -> 3; // rgb / lab
            case 4 -> 4; // cmyk
            default -> 0; // multichannel patterns have no agreed interpretation
        };
        // Besides an exact mode match, indexed or gray tiles are accepted on rgb documents and rgb
        // tiles on gray ones; these are the cases converted below.
        boolean matchMode = mode == doc.mode
                || (mode == 2 && doc.mode == 3)
                || (mode == 1 && doc.mode == 3)
                || (mode == 3 && doc.mode == 1);
        if (numColor == 0 || !matchMode) {
            return null;
        }
        if (cur.u32() != 3) {
            return null; // the tile descriptor
        }
        cur.skip(4); // version, length
        long top = (long) cur.u32();
        long left = (long) cur.u32();
        long bottom = (long) cur.u32();
        long right = (long) cur.u32();
        long w = right - left;
        long h = bottom - top;
        // 4194304 is 2048 × 2048; a 3000 × 3000 tile (9,000,000 pixels) is refused even though
        // each side is under 30000.
        if (w <= 0 || h <= 0 || w > 30000
                || h > 30000 || w * h > MAX_PIXELS) {
            return null;
        }
        int width = (int) w;
        int height = (int) h;
        // A declared count of 3 yields 5 slots; the loop also stops when fewer than 4 bytes
        // remain.
        long channels = Math.min((long) cur.u32(), MAX_CHANNELS) + 2;
        // Slots 0..numColor-1 are colour and slot numColor is alpha; later channels are skipped
        // without being stored.
        byte[][] planes = new byte[numColor + 1][];
        for (int i = 0; i < channels && cur.remaining() >= 4; i++) {
            if (cur.u32() == 0) {
                continue; // an absent channel
            }
            long clen = cur.u32();
            if (clen == 0) {
                continue;
            }
            long cend = cur.position();
            if (clen > block - cend) {
                return null;
            }
            // 23 bytes is the channel header that channel reads: a 4-byte version, four 4-byte
            // bounds, 2 skipped bytes and a 1-byte compression.
            if (i <= numColor && clen >= 23) {
                planes[i] = channel(source, cur, cend + clen, width, height);
                if (planes[i] == DAMAGED) {
                    return null; // any present plane failing ends the record
                }
            }
            // Seeking to the declared end, whatever channel consumed, keeps the next channel
            // aligned.
            cur.seek(cend + clen);
        }
        // Only colour slots must be present; a null alpha slot leaves the tile opaque.
        for (int i = 0; i < numColor; i++) {
            if (planes[i] == null) {
                return null; // a missing colour plane ends it too
            }
        }
        byte[] alpha = planes[numColor];
        byte[][] color;
        if (palette != null) {
            // The product fits in an int, since the tile is capped at MAX_PIXELS.
            color = new byte[3][width * height]; // the rare indexed pattern, resolved here
            for (int i = 0; i < width * height; i++) {
                int idx = planes[0][i] & 0xFF;
                color[0][i] = palette[3 * idx];
                color[1][i] = palette[3 * idx + 1];
                color[2][i] = palette[3 * idx + 2];
            }
        } else if (mode == 1 && doc.mode == 3) {
            // The same plane array is shared by all three entries.
            color = new byte[][] {planes[0], planes[0], planes[0]}; // gray tile on an rgb document
        } else if (mode == 3 && doc.mode == 1) {
            byte[] gray = new byte[width * height];
            for (int i = 0; i < gray.length; i++) { // rgb tile to gray with luma weights
                // Pure red (255, 0, 0) gives 0.30 × 255 = 76.5, which rounds to 77.
                gray[i] = (byte) Math.round(
                        0.30f * (planes[0][i] & 0xFF) + 0.59f * (planes[1][i] & 0xFF)
                                + 0.11f * (planes[2][i] & 0xFF));
            }
            color = new byte[][] {gray};
        } else {
            // Truncating to numColor drops the alpha slot, which is kept separately.
            color = Arrays.copyOf(planes, numColor);
        }
        return new Pattern(width, height, color, alpha);
    }

    /**
     * One channel plane of the pattern's tile, null when it is not a supported record
     * or does not match the tile size, {@link #DAMAGED} when its rows failed to decode.
     */
    private static byte[] channel(Source source, Source.Cursor cur, long cend,
            int width, int height) throws IOException {
        if (cur.u32() != 8) {
            return null; // not a supported channel record
        }
        long top = cur.u32();
        long left = cur.u32();
        long bottom = cur.u32();
        long right = cur.u32();
        // Bounds are compared as differences, so an offset plane of the right size still matches.
        if (right - left != width || bottom - top != height) {
            return null; // the plane must match the tile size
        }
        cur.skip(2); // the two bytes before the compression byte
        int compression = cur.u8();
        long data = cur.position();
        byte[] plane = new byte[width * height];
        byte[] row = new byte[width];
        Rows rows;
        if (compression == 0) {
            rows = Rows.raw(source.cursor(data, cend, 16 * 1024), width);
        } else if (compression == 1) {
            // Row counts are 2 bytes each (big is passed as false): 50 rows need 100 bytes.
            long counts = 2L * height;
            if (counts > cend - data) {
                return null;
            }
            rows = Rows.rle(source.cursor(data, data + counts, 16 * 1024),
                    source.cursor(data + counts, cend, 16 * 1024), false,
                    width);
        } else {
            return null; // other compressions are not supported
        }
        try {
            for (int y = 0; y < height; y++) {
                rows.next(row);
                System.arraycopy(row, 0, plane, y * width, width);
            }
        } finally {
            // The reader is closed even when a row read throws.
            rows.close();
        }
        // A plane whose rows failed to decode is reported as damaged, dropping the tile.
        return rows.damaged ? DAMAGED : plane;
    }

    /**
     * Normalized colour/alpha samples for one output row of an area painted with the
     * pattern, tiled from {@code x0,y0} and bilinearly resampled when scaled.
     *
     * @param stride  the floats per output pixel (alpha at {@code channels})
     * @param scale   the pattern's scale (1 for an unscaled pattern)
     */
    void row(int y, int count, double x0, double y0, double scale,
            float[] out, int stride, int channels) {
        // Scales at or below 0.01 fall back to 1.
        double s = scale > 0.01 ? scale : 1;
        boolean scaled = Math.abs(s - 1) > 1e-6;
        // Unscaled, the offset is floored, so both weights are 0 and each sample is the plain tile
        // value. With scale 2, y = 5 and y0 = 2.5 give fy = 1.25: row 1 with weight 0.25 toward
        // row 2.
        double fy = scaled ? (y - y0) / s : Math.floor(y - y0);
        int y0i = (int) Math.floor(fy);
        float wy = (float) (fy - y0i);
        // floorMod wraps negative offsets: y0i = -1 on a 10-row tile reads row 9.
        int row0 = Math.floorMod(y0i, height) * width;
        int row1 = Math.floorMod(y0i + 1, height) * width;
        for (int x = 0; x < count; x++) {
            double fx = scaled ? (x - x0) / s : Math.floor(x - x0);
            int x0i = (int) Math.floor(fx);
            float wx = (float) (fx - x0i);
            int c0 = Math.floorMod(x0i, width);
            int c1 = Math.floorMod(x0i + 1, width);
            int o = x * stride;
            // Output channels beyond the tile's colour planes are left untouched.
            for (int c = 0; c < channels && c < color.length; c++) {
                out[o + c] = sample(color[c], row0, row1, c0, c1, wx, wy);
            }
            // Alpha goes in the slot after the colour channels; an opaque tile writes 1.
            out[o + channels] = alpha == null ? 1 : sample(alpha, row0, row1, c0, c1,
                    wx, wy);
        }
    }

    /** One bilinear sample of a plane, normalized to 0..1. */
    private static float sample(byte[] plane, int row0, int row1, int c0, int c1,
            float wx, float wy) {
        // Values 0 and 200 with wx 0.25 give 50 along the top edge; the two edges are then blended
        // by wy and divided by 255.
        float top = (plane[row0 + c0] & 0xFF)
                + ((plane[row0 + c1] & 0xFF) - (plane[row0 + c0] & 0xFF)) * wx;
        float bottom = (plane[row1 + c0] & 0xFF)
                + ((plane[row1 + c1] & 0xFF) - (plane[row1 + c0] & 0xFF)) * wx;
        return (top + (bottom - top) * wy) / 255f;
    }
}
