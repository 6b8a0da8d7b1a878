/*
 * Builds PNG palettes and the one-byte-per-pixel indices into them. exact keeps every colour of an
 * image with at most 256 distinct colours and returns null otherwise. medianCut groups pixels into
 * 15-bit colour bins and splits boxes of bins by pixel population. Either palette can then go to
 * indices, which maps each pixel through the Nearest cache, and to lookup for the palette bytes.
 * bitsFor and pack narrow the index bytes to 1, 2 or 4 bits per pixel, and meanError scores a
 * palette against the image. Every method that reads pixels reads them a row at a time through
 * rgbRow.
 */
package stirling.software.officeconvert.optimize;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Palette reduction and nearest-colour matching for the indexed images PNGs write out. */
final class Palette {

    /** An 8-bit index is the most a PNG palette can hold. */
    static final int MAX_COLOURS = 256;

    // 15-bit colour bins (5 bits per channel) for the median cut's histogram.
    private static final int BIN_BITS = 5;
    /**
     * 2^15 = 32768 bins, one per 5-bit red, green and blue triple; a pixel's bin drops the low
     * three bits of each channel.
     */
    private static final int BINS = 1 << (3 * BIN_BITS);

    private Palette() {}

    /**
     * The image's distinct colours, or {@code null} if there are more than {@link #MAX_COLOURS}.
     * Small diagrams and UI captures stop here, and keep every colour exactly.
     */
    static int[] exact(BufferedImage image) {
        // Alpha is masked off, so colours differing only in alpha count once; the early return
        // fires as the 257th distinct colour is added, so at most 257 entries are ever held.
        Set<Integer> seen = new LinkedHashSet<>();
        int[] row = new int[image.getWidth()];
        for (int y = 0; y < image.getHeight(); y++) {
            rgbRow(image, y, row);
            for (int x = 0; x < image.getWidth(); x++) {
                if (seen.add(row[x] & 0xffffff) && seen.size() > MAX_COLOURS) {
                    return null;
            }
        }
        }
        int[] palette = seen.stream().mapToInt(Integer::intValue).toArray();
        // Sorted by 0xRRGGBB value, so the palette order depends only on the set of colours, not
        // on where each first appears.
        Arrays.sort(palette);
        return palette;
    }

    /** A palette of {@code colours} entries chosen by Heckbert's median-cut. */
    static int[] medianCut(BufferedImage image, int colours) {
        // counts holds each bin's pixel population and sums the per-channel totals of the true
        // 8-bit values, so each final entry is the mean colour of its pixels rather than a bin's
        // centre.
        long[] counts = new long[BINS];
        long[][] sums = new long[3][BINS];
        int[] row = new int[image.getWidth()];
        for (int y = 0; y < image.getHeight(); y++) {
            rgbRow(image, y, row);
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = row[x];
                int bin = bin(rgb);
                counts[bin]++;
                sums[0][bin] += rgb >> 16 & 0xff;
                sums[1][bin] += rgb >> 8 & 0xff;
                sums[2][bin] += rgb & 0xff;
        }
        }

        // Only occupied bins go into the first box, so no box ever holds a bin the image does not
        // use.
        int occupied = 0;
        int[] all = new int[BINS];
        for (int b = 0; b < BINS; b++) {
            if (counts[b] > 0) {
                all[occupied++] = b;
        }
        }
        List<int[]> boxes = new ArrayList<>();
        boxes.add(Arrays.copyOf(all, occupied));

        // With colours below 2 the loop never runs and the single box becomes a one-entry palette;
        // the loop also stops early, leaving fewer entries, when no box can be split.
        while (boxes.size() < colours) {
            // Split the box whose widest channel spans the most bins; once that is zero every
            // bin in the image already has one palette entry to itself.
            int[] widest = null;
            int axis = 0;
            int widestRange = 0;
            for (int[] box : boxes) {
                for (int channel = 0; channel < 3; channel++) {
                    int range = range(box, channel);
                    if (range > widestRange) {
                        widestRange = range;
                        widest = box;
                        axis = channel;
            }
        }
        }
            if (widest == null) {
                break;
        }
            boxes.remove(widest);
            // Copied to an effectively final local for the comparator lambda; bins sort by their
            // 5-bit value on the chosen channel.
            int sortAxis = axis;
            Integer[] sorted = Arrays.stream(widest).boxed().toArray(Integer[]::new);
            Arrays.sort(sorted, Comparator.comparingInt(bin -> component(bin, sortAxis)));

            long total = 0;
            for (int bin : sorted) {
                total += counts[bin];
            }
            // Split where the accumulated population first reaches half: equal numbers of
            // pixels, not of distinct colours, so frequent colours get the finer subdivision.
            long below = 0;
            // split always lands between 1 and length - 1, so both halves are non-empty. With
            // populations 6, 2, 2 (total 10) the first bin already reaches half and split is 1;
            // with 1, 1, 8 nothing reaches half before the last bin, and the default leaves that
            // bin alone.
            int split = sorted.length - 1;
            for (int i = 0; i < sorted.length - 1; i++) {
                below += counts[sorted[i]];
                if (below * 2 >= total) {
                    split = i + 1;
                    break;
                }
            }
            boxes.add(
                    Arrays.stream(sorted, 0, split).mapToInt(Integer::intValue).toArray());
            boxes.add(
                    Arrays.stream(sorted, split, sorted.length)
                            .mapToInt(Integer::intValue)
                            .toArray());
        }

        // Each entry averages the true channel values of every pixel in its box, truncating: a box
        // of two pixels with red 10 and 13 gives red 11.
        int[] palette = new int[boxes.size()];
        for (int i = 0; i < palette.length; i++) {
            long count = 0;
            long r = 0;
            long g = 0;
            long b = 0;
            for (int bin : boxes.get(i)) {
                count += counts[bin];
                r += sums[0][bin];
                g += sums[1][bin];
                b += sums[2][bin];
        }
            // The entry is packed as 0xRRGGBB with no alpha byte.
            palette[i] = (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
        }
        return palette;
    }

    /**
     * Row indices mapping every pixel to its nearest palette entry, in reading order. A pixel's
     * index is fixed by its colour alone, so the map is cached by colour.
     */
    static byte[] indices(BufferedImage image, int[] palette) {
        // One byte per pixel with no row padding, for pack to turn into PNG rows. An index above
        // 127 is stored as a negative byte, so readers mask it with 0xff, as meanError does.
        byte[] out = new byte[image.getWidth() * image.getHeight()];
        Nearest nearest = new Nearest(palette);
        int[] row = new int[image.getWidth()];
        int i = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            rgbRow(image, y, row);
            for (int x = 0; x < image.getWidth(); x++) {
                // Masking alpha keeps the key a non-negative 24-bit colour, which the cache's -1
                // empty marker relies on.
                out[i++] = nearest.of(row[x] & 0xffffff);
        }
        }
        return out;
    }

    /** An open-addressed colour-to-index cache. */
    static final class Nearest {
        /**
         * The palette array is held, not copied; cached answers stay valid only while its contents
         * are unchanged.
         */
        private final int[] palette;

        /** {@code -1} marks an empty slot, which no RGB colour can be. */
        private int[] keys = new int[1024];

        private byte[] values = new byte[1024];
        /**
         * The hash keeps the top 32 - shift bits, 10 here, matching the 1024-slot table; grow
         * lowers shift by one each time the table doubles.
         */
        private int shift = 32 - 10;
        private int size;

        Nearest(int[] palette) {
            this.palette = palette;
            Arrays.fill(keys, -1);
        }

        /**
         * Probes linearly from the hash slot. A miss computes the nearest entry once and stores
         * it, so each distinct colour pays for the palette scan only once.
         */
        byte of(int colour) {
            int mask = keys.length - 1;
            // Multiplicative hashing spreads the colour's clustered bits across the whole table.
            int i = (colour * 0x9e3779b1) >>> shift;
            while (true) {
                if (keys[i] == colour) {
                    return values[i];
                }
                if (keys[i] < 0) {
                    byte index = (byte) nearest(palette, colour);
                    keys[i] = colour;
                    values[i] = index;
                    // The table is kept at most half full, so probing always reaches an empty slot
                    // and chains stay short; the 513th colour in a 1024-slot table doubles it to
                    // 2048.
                    if (++size * 2 > keys.length) {
                        grow();
                }
                    return index;
            }
                i = (i + 1) & mask;
        }
        }

        /**
         * Current slot count: 1024 at first, doubling on each growth.
         */
        int capacity() {
            return keys.length;
        }

        /**
         * Every stored colour is reinserted under the new hash, since its slot now uses one more
         * bit. Keys are unique, so reinsertion only looks for an empty slot and never compares
         * keys.
         */
        private void grow() {
            int[] old = keys;
            byte[] oldValues = values;
            keys = new int[old.length * 2];
            values = new byte[old.length * 2];
            shift--;
            Arrays.fill(keys, -1);
            int mask = keys.length - 1;
            for (int s = 0; s < old.length; s++) {
                if (old[s] < 0) {
                    continue;
            }
                int i = (old[s] * 0x9e3779b1) >>> shift;
                while (keys[i] >= 0) {
                    i = (i + 1) & mask;
            }
                keys[i] = old[s];
                values[i] = oldValues[s];
        }
        }
    }

    /** Mean per-channel distance between the pixels and the palette's reproduction of them. */
    static double meanError(BufferedImage image, int[] palette, byte[] indices) {
        long total = 0;
        int i = 0;
        int[] row = new int[image.getWidth()];
        for (int y = 0; y < image.getHeight(); y++) {
            rgbRow(image, y, row);
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = row[x];
                // indices must come from this same image and palette, in reading order; the byte
                // is masked back to 0..255.
                int entry = palette[indices[i++] & 0xff];
                total +=
                        Math.abs((rgb >> 16 & 0xff) - (entry >> 16 & 0xff))
                                + Math.abs((rgb >> 8 & 0xff) - (entry >> 8 & 0xff))
                                + Math.abs((rgb & 0xff) - (entry & 0xff));
        }
        }
        // An empty image gives 0 rather than dividing by zero. For example, a pixel (10, 20, 30)
        // drawn as (12, 20, 27) adds 2 + 0 + 3 = 5, a mean of about 1.67 over its three channels.
        return i == 0 ? 0 : (double) total / (3.0 * i);
    }

    /**
     * One row of 0xAARRGGBB pixels. A plain sRGB image is read straight from its backing array;
     * the general {@code getRGB} path converts every pixel through Java2D.
     */
    static void rgbRow(BufferedImage image, int y, int[] row) {
        // row.length sets how many pixels are read, so callers pass an array exactly as wide as
        // the image.
        if (image.getType() == BufferedImage.TYPE_INT_RGB
                && image.getColorModel().getColorSpace().isCS_sRGB()) {
            image.getRaster().getDataElements(0, y, row.length, 1, row);
            for (int i = 0; i < row.length; i++) {
                // The raster of a TYPE_INT_RGB image leaves the top byte zero; forcing it to 0xff
                // makes this path return the same opaque ARGB values getRGB does.
                row[i] |= 0xff000000;
        }
            return;
        }
        image.getRGB(0, y, row.length, 1, row, 0, row.length);
    }

    /** The shallowest bit depth, of 1, 2, 4 or 8 bits, that still holds {@code colours}. */
    static int bitsFor(int colours) {
        // For example, 3 colours need 2 bits and 17 need 8; anything above 256 also gets 8, which
        // cannot index them all.
        return colours <= 2 ? 1 : colours <= 4 ? 2 : colours <= 16 ? 4 : 8;
    }

    /** Packs row-major 8-bit indices into PNG rows of {@code bits} per pixel, high bits first. */
    static byte[] pack(byte[] indices8, int width, int height, int bits) {
        // At 8 bits the input array itself is returned, not a copy.
        if (bits == 8) {
            return indices8;
        }
        // Rows round up to whole bytes because each PNG row starts on a byte boundary: width 5 at
        // 2 bits needs 10 bits, so 2 bytes.
        int rowBytes = (width * bits + 7) / 8;
        byte[] out = new byte[rowBytes * height];
        // Only 1, 2 and 4 give whole pixels per byte here, and those are the values bitsFor yields
        // below 8.
        int perByte = 8 / bits;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = indices8[y * width + x] & 0xff;
                // Pixel x sits in byte x / perByte, with the first pixel in the highest bits: at 2
                // bits, x = 4 goes to byte 1 with shift 8 - 2 * 1 = 6. OR-ing relies on the new
                // array starting at zero and on each index fitting in bits.
                int shift = 8 - bits * (x % perByte + 1);
                out[y * rowBytes + x / perByte] |= (byte) (index << shift);
        }
        }
        return out;
    }

    /** The PNG palette chunk, RGB triples in index order. */
    static byte[] lookup(int[] palette) {
        // The byte casts keep each channel's low eight bits, giving red, green and blue in order.
        byte[] plte = new byte[3 * palette.length];
        for (int i = 0; i < palette.length; i++) {
            plte[i * 3] = (byte) (palette[i] >> 16);
            plte[i * 3 + 1] = (byte) (palette[i] >> 8);
            plte[i * 3 + 2] = (byte) palette[i];
        }
        return plte;
    }

    /**
     * Scans every entry and returns the index with the smallest 2·dr² + 4·dg² + 3·db². Ties keep
     * the earlier entry because only a strictly smaller distance replaces the best. The largest
     * possible sum, 9 · 255², fits an int.
     */
    private static int nearest(int[] palette, int rgb) {
        // Weighted distance: green counts most, then blue, then red.
        int r = rgb >> 16 & 0xff;
        int g = rgb >> 8 & 0xff;
        int b = rgb & 0xff;
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int dg = g - (palette[i] >> 8 & 0xff);
            int distance = 4 * dg * dg;
            // Skip the rest once green alone reaches the best distance so far.
            if (distance >= bestDistance) {
                continue;
        }
            int db = b - (palette[i] & 0xff);
            distance += 3 * db * db;
            if (distance >= bestDistance) {
                continue;
        }
            int dr = r - (palette[i] >> 16 & 0xff);
            distance += 2 * dr * dr;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
        }
        }
        return best;
    }

    /**
     * Takes the top five bits of each channel, with red highest: 0xFF8040 maps to 31 << 10 | 16 <<
     * 5 | 8 = 32264.
     */
    private static int bin(int rgb) {
        return ((rgb >> 16 & 0xff) >> 3) << (2 * BIN_BITS)
                | ((rgb >> 8 & 0xff) >> 3) << BIN_BITS
                | ((rgb & 0xff) >> 3);
    }

    /**
     * Reverses bin for one channel, 0 for red through 2 for blue: component(32264, 0) is 31.
     */
    private static int component(int bin, int channel) {
        return bin >> ((2 - channel) * BIN_BITS) & ((1 << BIN_BITS) - 1);
    }

    private static int range(int[] box, int channel) {
        // A box of fewer than two bins reports 0 on every channel, so medianCut never picks it to
        // split.
        if (box.length < 2) {
            return 0;
        }
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int bin : box) {
            int c = component(bin, channel);
            min = Math.min(min, c);
            max = Math.max(max, c);
        }
        return max - min;
    }
}
