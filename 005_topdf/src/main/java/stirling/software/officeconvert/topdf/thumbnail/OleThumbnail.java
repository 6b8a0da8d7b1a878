/*
 * Draws the preview thumbnail held in the summary-information stream of a Publisher or Visio OLE2
 * file as one PDF page. draw() runs the whole path: preview() reads the stream and takes the
 * thumbnail out of its property set, and clipboard() and windows() strip the clipboard framing.
 * Depending on the format, dib() turns a packed DIB into a BMP file, and enhanced() either lifts
 * out the one bitmap an EMF paints or rewrites its glyph-index text. bitmapSide() then rejects
 * icon-sized rasters, the decoder builds the picture, and pageSize() chooses the page. kind() and
 * summaryBytes() are separate probes. No mutable state is shared; every member is static.
 */
package stirling.software.officeconvert.topdf.thumbnail;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.apache.poi.hpsf.PropertySet;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import stirling.software.officeconvert.topdf.io.DecodedPicture;
import stirling.software.officeconvert.topdf.io.LegacyOffice;
import stirling.software.officeconvert.topdf.io.PictureDecoder;
import stirling.software.officeconvert.topdf.pdf.PdfCanvas;
import stirling.software.officeconvert.topdf.pdf.PdfOutput;

/**
 * Draws the thumbnail stored in the {@code \005SummaryInformation} stream of Publisher and Visio
 * OLE2 files as a page of its own.
 *
 * <p>Fails closed at every step: a missing stream, an unreadable container, or a thumbnail that
 * is not a drawable picture all yield no page.
 */
public final class OleThumbnail {

    /**
     * The root entry that identified the file; kind() returns one of these values or null.
     */
    public enum Kind {
        PUBLISHER,
        VISIO
    }

    /**
     * Only DRAWN means draw() added a page to the output.
     */
    public enum Outcome {
        /** The preview was drawn as a page. */
        DRAWN,
        /** There is no usable preview; nothing was added. */
        NO_PREVIEW,
        /** The preview bitmap is below the minimum side; nothing was added. */
        TOO_SMALL
    }

    /**
     * Cap on the {@code \005SummaryInformation} stream, so an absurd stream size does not become
     * an unbounded read.
     */
    static final int MAX_SUMMARY_BYTES = 8 * 1024 * 1024;

    // ---- Clipboard formats of the summary thumbnail. ----
    private static final int WINDOWS_FORMAT = -1;
    /**
     * Read from the four bytes at offset 8 when the format field at offset 4 is WINDOWS_FORMAT.
     */
    private static final int CF_METAFILEPICT = 3;
    private static final int CF_DIB = 8;
    private static final int CF_ENHMETAFILE = 14;

    /**
     * The METAFILEPICT extents count only in these two mapping modes.
     */
    private static final int MM_ISOTROPIC = 7;
    private static final int MM_ANISOTROPIC = 8;
    /**
     * For example, an extent of 21000 (210 mm) times this factor is about 595.28 points.
     */
    private static final float POINTS_PER_HIMETRIC = 0.028346457f; // 72 / 2540

    // ---- The handful of EMF records the gates must inspect. ----
    private static final int EMR_HEADER = 1;
    /**
     * Record type values as read from the first four bytes of each EMF record.
     */
    private static final int EMR_EOF = 14;
    private static final int EMR_GDICOMMENT = 70;
    private static final int EMR_BITBLT = 76;
    private static final int EMR_STRETCHBLT = 77;
    private static final int EMR_STRETCHDIBITS = 81;
    private static final int EMR_EXTTEXTOUTW = 84;
    /**
     * This option bit is read at record offset 52 and cleared once the glyphs are rewritten.
     */
    private static final int ETO_GLYPH_INDEX = 0x0000_0010;

    // Glyph indices in this range map onto printable ASCII by adding 29; any other glyph drops
    // the record's text.
    private static final int FIRST_STANDARD_GLYPH = 3;
    private static final int LAST_STANDARD_GLYPH = 97;
    /**
     * For example, glyph 3 becomes 32 (a space), glyph 36 becomes 65 ('A'), and glyph 97 becomes
     * 126.
     */
    private static final int STANDARD_GLYPH_TO_ASCII = 29;

    // EMR_GDICOMMENT identifier of an embedded EMF+ record stream.
    private static final int EMF_PLUS = 0x2B464D45;

    // Record limit for the sole-bitmap scan.
    private static final int MAX_SOLE_BITMAP_RECORDS = 64;

    // Minimum pixel side for a raster thumbnail to become a page; smaller ones are taken for icons.
    private static final int MIN_BITMAP_SIDE = 600;

    // ---- Placeable WMF key and the WMF records the bitmap-size scan inspects. ----
    private static final int PLACEABLE_WMF = 0x9AC6CDD7;
    /**
     * Function 0 ends the WMF scan, which then returns the side found so far.
     */
    private static final int META_EOF = 0x0000;

    /**
     * For the three DIB records, the embedded DIB header starts 16, 20 or 22 bytes past the 6-byte
     * record header, as wmfBitmapSide() computes.
     */
    private static final int META_DIBBITBLT = 0x0940;

    private static final int META_DIBSTRETCHBLT = 0x0B41;

    private static final int META_STRETCHDIB = 0x0F43;

    // State-setting WMF records the bitmap-size scan passes over; any other record ends it.
    private static final Set<Integer> WMF_STATE =
            Set.of(
                    0x001E,
                    0x0102,
                    0x0103,
                    0x0107,
                    0x0127,
                    0x012D,
                    0x01F0,
                    0x0201,
                    0x0209,
                    0x020B,
                    0x020C,
                    0x020D,
                    0x020E,
                    0x02FC,
                    0x061D,
                    0x0626);

    // Known paper sizes in points; a picture whose aspect ratio matches one, in either
    // orientation, gets that page.
    private static final float MIN_PAGE_SIDE = 144; // two inches
    private static final float MIN_FRAMED_SIDE = 36; // half an inch
    private static final float MAX_PAGE_SIDE = 14_400;
    /**
     * Relative tolerance on the aspect ratio: a ratio within 1.5% of a paper's ratio takes that
     * paper.
     */
    private static final float PAPER_TOLERANCE = 0.015f;
    private static final float[][] PAPERS = {
        {612, 792}, {595.28f, 841.89f}, {612, 1_008}, {792, 1_224}, {841.89f, 1_190.55f},
        {419.53f, 595.28f}, // A5
    };

    /**
     * Holds only static members, so it is never instantiated.
     */
    private OleThumbnail() {}

    /** Which kind of file {@code in} is, or {@code null} when it is neither or unreadable. */
    public static Kind kind(Path in) throws IOException {
        // Files that fail the OLE2 check are never opened as a POI file system.
        if (!LegacyOffice.ole2(in)) return null;
        try (POIFSFileSystem fs = LegacyOffice.open(in)) {
            DirectoryNode root = fs.getRoot();
            // Publisher is tested first, so a root holding both entries reports PUBLISHER.
            if (root.hasEntryCaseInsensitive("Quill")) return Kind.PUBLISHER;
            if (root.hasEntryCaseInsensitive("VisioDocument")) return Kind.VISIO;
        } catch (InterruptedIOException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return null;
    }

    /**
     * Size of the summary stream, capped at {@link #MAX_SUMMARY_BYTES}; 0 when it is absent or
     * the container is unreadable.
     */
    public static long summaryBytes(Path in) throws IOException {
        try (POIFSFileSystem fs = LegacyOffice.open(in)) {
            DocumentEntry summary = summary(fs.getRoot());
            // The cap widens to long; for example, a 20 MiB stream reports 8 MiB.
            return summary == null ? 0 : Math.min(summary.getSize(), MAX_SUMMARY_BYTES);
        } catch (InterruptedIOException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /**
     * Draws the preview of {@code in} as a page of {@code out} and reports the outcome; nothing is
     * added to {@code out} unless the outcome is {@link Outcome#DRAWN}. Interruptions and errors
     * while writing the page propagate.
     */
    public static Outcome draw(Path in, PdfOutput out) throws IOException {
        // A null preview covers a missing stream, an unreadable container and an undrawable
        // thumbnail alike.
        Preview preview = preview(in);
        if (preview == null) return Outcome.NO_PREVIEW;

        int side = bitmapSide(preview.data());
        // -1 means the size is unknown, and such previews go on; only a known side under 600 stops
        // here, so a 256x256 icon returns TOO_SMALL.
        if (side >= 0 && side < MIN_BITMAP_SIDE) return Outcome.TOO_SMALL;

        DecodedPicture picture;
        try {
            // A decode failure reports NO_PREVIEW, and nothing has been added to out at this point
            // because the page is created only afterwards.
            picture = PictureDecoder.decodePage(out.document(), preview.data());
        } catch (InterruptedIOException e) {
            throw e;
        } catch (IOException e) {
            return Outcome.NO_PREVIEW;
        }
        // Interpolation is set only when the decoded picture carries an image, so scaled-up raster
        // pixels are smoothed.
        if (picture.image() != null) picture.image().setInterpolate(true);
        float[] pageSize = pageSize(preview, picture);
        // The picture fills the whole page from the origin, and try-with-resources closes the
        // canvas even when drawing throws.
        try (PdfCanvas canvas = out.newPage(pageSize[0], pageSize[1])) {
            canvas.image(picture, 0, 0, pageSize[0], pageSize[1]);
        }
        return Outcome.DRAWN;
    }

    /**
     * A copy of an EMF whose glyph-index text records are made drawable: when every glyph of a
     * record lies in the standard range, each becomes the character {@code 29} above it;
     * otherwise the record draws nothing. Every other record is kept, and the input array is
     * never written.
     */
    static byte[] characters(byte[] emf) {
        // Non-EMF input is returned as the same array, not copied.
        if (PictureDecoder.sniff(emf) != PictureDecoder.Kind.EMF) return emf;
        byte[] out = emf.clone();
        ByteBuffer b = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        int pos = 0;
        // The walk reads each record's type at pos and its size at pos+4, and it advances by that
        // size until a bad size or EOF.
        while (pos + 8 <= out.length) {
            int type = b.getInt(pos);
            int size = b.getInt(pos + 4);
            // A size under 8 or one running past the data stops the walk, which prevents both
            // overruns and an endless loop on size 0.
            if (size < 8 || size > out.length - pos) break;
            if (type == EMR_EOF) break; // end of the record stream
            // The character count sits at offset 44 and the glyph array offset at 48, both
            // relative to the record start; 76 bytes must be present to read the options at 52.
            if (type == EMR_EXTTEXTOUTW && size >= 76 && (b.getInt(pos + 52) & ETO_GLYPH_INDEX) != 0) {
                long count = b.getInt(pos + 44) & 0xFFFFFFFFL;
                long offset = b.getInt(pos + 48) & 0xFFFFFFFFL;
                // The glyph array has to lie inside the record; when it does not, the count is
                // zeroed instead.
                if (offset + 2 * count > size) {
                    b.putInt(pos + 44, 0); // undecodable: draws nothing
                } else {
                    // The first pass checks every glyph and the second rewrites them, so a record
                    // is converted entirely or not at all.
                    boolean recognized = true;
                    for (int i = 0; i < count; i++) {
                        int glyph = b.getShort(pos + (int) offset + 2 * i) & 0xFFFF;
                        recognized &= glyph >= FIRST_STANDARD_GLYPH && glyph <= LAST_STANDARD_GLYPH;
                    }
                    if (recognized) {
                        for (int i = 0; i < count; i++) {
                            b.putShort(
                                    pos + (int) offset + 2 * i,
                                    (short)
                                            ((b.getShort(pos + (int) offset + 2 * i) & 0xFFFF)
                                                    + STANDARD_GLYPH_TO_ASCII));
                        }
                    }
                    // The bit is cleared in both branches, so the values are read as characters;
                    // an unrecognised record then has its count zeroed and draws nothing.
                    b.putInt(pos + 52, b.getInt(pos + 52) & ~ETO_GLYPH_INDEX);
                    if (!recognized) b.putInt(pos + 44, 0); // draws nothing
                }
            }
            pos += size;
        }
        return out;
    }

    /**
     * The one bitmap an EMF paints, rebuilt as a BMP, when its records up to EOF are only the
     * header, comments that are not EMF+, and a single raster record; otherwise null.
     */
    static byte[] soleBitmap(byte[] emf) {
        // The walk runs on the original array and never writes to it.
        if (PictureDecoder.sniff(emf) != PictureDecoder.Kind.EMF) return null;
        ByteBuffer b = ByteBuffer.wrap(emf).order(ByteOrder.LITTLE_ENDIAN);
        byte[] accepted = null;
        int pos = 0;
        int step = 0;
        // After 64 records without EOF the loop ends and 276 returns null.
        while (pos + 8 <= emf.length && step++ < MAX_SOLE_BITMAP_RECORDS) {
            int type = b.getInt(pos);
            int size = b.getInt(pos + 4);
            if (size < 8 || size > emf.length - pos) return null;
            switch (type) {
                case EMR_HEADER -> {
                    // A header is allowed only as the very first record.
                    if (pos != 0) return null;
                }
                case EMR_GDICOMMENT -> {
                    // The comment identifier is at offset 12; an EMF+ stream means the picture is
                    // more than the bitmap.
                    if (size >= 16 && b.getInt(pos + 12) == EMF_PLUS) return null;
                }
                case EMR_BITBLT, EMR_STRETCHBLT, EMR_STRETCHDIBITS -> {
                    if (accepted != null) return null; // sole, not merely first
                    // A raster record whose bitmap cannot be extracted rejects the whole picture.
                    accepted = bitmapRecord(b, pos, size, type);
                    if (accepted == null) return null;
                }
                case EMR_EOF -> {
                    // This is null when EOF arrives before any raster record.
                    return accepted;
                }
                default -> {
                    // Any other record: the picture is more than one bitmap.
                    return null;
                }
            }
            pos += size;
        }
        return null; // no EOF within the record limit
    }

    /** The DIB a raster EMR_* record blits onto the page, rebuilt as a BMP, or null. */
    private static byte[] bitmapRecord(ByteBuffer b, int pos, int size, int type) {
        // Offset/size of the bitmap header, then of the bits: at 48 in EMR_STRETCHDIBITS, at 84 in
        // EMR_BITBLT and EMR_STRETCHBLT.
        int near = type == EMR_STRETCHDIBITS ? 48 : 84;
        // Four uint32 fields start at near: the header offset, header size, bits offset and bits
        // size, each relative to the record start.
        if (size < near + 16) return null;
        long at = b.getInt(pos + near) & 0xFFFFFFFFL;
        long len = b.getInt(pos + near + 4) & 0xFFFFFFFFL;
        long bitsAt = b.getInt(pos + near + 8) & 0xFFFFFFFFL;
        long bitsLen = b.getInt(pos + near + 12) & 0xFFFFFFFFL;
        // The header must be at least 40 bytes and the bits non-empty, and both ranges must lie
        // within the record; long arithmetic keeps the sums from overflowing.
        if (len < 40 || bitsLen == 0 || at + len > size || bitsAt + bitsLen > size) return null;
        byte[] dib = new byte[(int) len];
        // The absolute bulk get copies the bytes from the record start plus the offset and leaves
        // the buffer position alone.
        b.get(pos + (int) at, dib);
        byte[] bits = new byte[(int) bitsLen];
        b.get(pos + (int) bitsAt, bits);
        return bitmap(dib, bits);
    }

    /**
     * The packed DIB between {@code pos} and {@code end} rebuilt as a BMP byte array, or null when
     * the bytes do not read as one DIB.
     */
    private static byte[] dib(byte[] b, int pos, int end) {
        // In a packed DIB the header, palette, masks and bits are contiguous, so the start of the
        // bits is computed rather than read.
        if (end - pos < 40) return null;
        ByteBuffer d = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        int headerSize = d.getInt(pos);
        if (headerSize < 40 || headerSize > end - pos) return null;
        int bitCount = d.getShort(pos + 14) & 0xFFFF;
        int compression = d.getInt(pos + 16);
        long colors = d.getInt(pos + 32) & 0xFFFFFFFFL; // biClrUsed; 0 = the bitCount maximum
        // For example, an 8-bit DIB with biClrUsed 0 has 256 entries of 4 bytes each (1024 bytes),
        // and a 24-bit one with 0 has no palette.
        long palette = 4 * (colors != 0 ? colors : bitCount <= 8 ? 1L << bitCount : 0);
        // With a bare 40-byte header, BI_BITFIELDS (3) is followed by three colour masks and
        // BI_ALPHABITFIELDS (6) by four; they belong in front of the bits.
        long masks =
                headerSize == 40
                                && (compression == 3 || compression == 6)
                                ? (compression == 3 ? 12 : 16)
                                : 0;
        // For example, a 40-byte header plus a 1024-byte palette puts the bits at 1064.
        long bitsAt = headerSize + palette + masks;
        // At least one byte of bits must follow the computed start.
        if (bitsAt >= end - pos) return null;
        return bitmap(
                Arrays.copyOfRange(b, pos, pos + (int) bitsAt),
                Arrays.copyOfRange(b, pos + (int) bitsAt, end));
    }

    /** A BMP file: the 14-byte file header, then the DIB header and its bits. */
    private static byte[] bitmap(byte[] dib, byte[] bits) {
        // The offset field is 14 plus the header length because the bits follow it directly; the
        // four bytes before it are written as zero.
        int total = 14 + dib.length + bits.length;
        return ByteBuffer.allocate(total)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 'B')
                .put((byte) 'M')
                .putInt(total)
                .putInt(0)
                .putInt(14 + dib.length)
                .put(dib)
                .put(bits)
                .array();
    }

    /**
     * The widths and heights are in points and are 0 when the clipboard framing declared no size.
     */
    record Preview(byte[] data, float widthPoints, float heightPoints) {}

    /**
     * Largest pixel side of a raster preview, or of the single bitmap a WMF paints; -1 when it
     * cannot be read from the bytes, including all of EMF.
     */
    static int bitmapSide(byte[] data) {
        // EMF returns -1 without a scan, so an EMF preview is never TOO_SMALL; other formats use
        // the decoder's pixel size, and any failure gives -1.
        PictureDecoder.Kind kind = PictureDecoder.sniff(data);
        if (kind == PictureDecoder.Kind.WMF) return wmfBitmapSide(data);
        if (kind == PictureDecoder.Kind.EMF) return -1;
        try {
            Dimension size = PictureDecoder.pixelSize(data);
            return Math.max(size.width, size.height);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /**
     * Largest side of the only bitmap in a WMF record stream, or {@code -1} when there is none,
     * more than one, or a record the scan does not know.
     */
    static int wmfBitmapSide(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // When the placeable key is present, its 22-byte header comes before the standard one.
        int pos = data.length >= 22 && b.getInt(0) == PLACEABLE_WMF ? 22 : 0;
        // 18 bytes of the standard header must follow.
        if (pos + 18 > data.length) return -1;
        // The header-size field at pos+2 counts 16-bit words; for example, 9 words skips 18 bytes.
        pos += 2 * (b.getShort(pos + 2) & 0xFFFF); // past the header
        int side = -1;
        int records = 0;
        // Record sizes are 16-bit word counts stored at pos, the function is at pos+4, and the
        // scan stops after 64 records.
        while (pos + 6 <= data.length && records++ < 64) {
            long size = 2 * (b.getInt(pos) & 0xFFFFFFFFL);
            int function = b.getShort(pos + 4) & 0xFFFF;
            if (size < 6 || size > data.length - pos) return -1;
            int dims;
            // This points at the embedded DIB header inside the parameters, or is -1 for a record
            // that carries no bitmap.
            dims =
                    switch (function) {
                        case META_DIBSTRETCHBLT -> pos + 6 + 20;
                        case META_DIBBITBLT -> pos + 6 + 16;
                        case META_STRETCHDIB -> pos + 6 + 22;
                        default -> -1;
                    };
            if (function == META_EOF) return side;
            if (dims >= 0) {
                // Width and height are read at dims+4 and dims+8, so 12 bytes must fit in the
                // record; abs() turns a negative height into a plain side.
                if (side >= 0 || dims + 12 > pos + size) return -1; // second bitmap, or undecodable
                // Width and height of the embedded DIB header.
                side =
                        Math.max(
                                Math.abs(b.getInt(dims + 4)),
                                Math.abs(b.getInt(dims + 8)));
            } else if (!WMF_STATE.contains(function)) {
                return -1; // a record whose effect the scan does not know
            }
            pos += (int) size;
        }
        // The data ran out, or 64 records passed, without reaching EOF.
        return -1;
    }

    /** Reads the thumbnail out of the summary stream of {@code in}, or null when there is none usable. */
    static Preview preview(Path in) throws IOException {
        byte[] summary;
        try (POIFSFileSystem fs = LegacyOffice.open(in)) {
            DocumentEntry entry = summary(fs.getRoot());
            // The size is checked before reading, so an empty stream or one over the cap is never
            // read.
            if (entry == null || entry.getSize() <= 0 || entry.getSize() > MAX_SUMMARY_BYTES) {
                return null;
            }
            try (InputStream stream = new DocumentInputStream(entry)) {
                // readNBytes stops early if the stream ends before entry.getSize() bytes.
                summary = stream.readNBytes(entry.getSize());
            }
        } catch (InterruptedIOException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            return null;
        }
        byte[] thumbnail;
        try {
            // The bytes are parsed as an HPSF property set, and only a summary-information set
            // goes on to the thumbnail lookup.
            PropertySet set = new PropertySet(new ByteArrayInputStream(summary));
            if (!set.isSummaryInformation()) return null;
            thumbnail = new SummaryInformation(set).getThumbnail();
        } catch (InterruptedIOException e) {
            throw e;
        } catch (Exception e) { // corrupt streams surface as undeclared runtime exceptions
            return null;
        }
        // A thumbnail still has its clipboard framing, which clipboard() removes.
        return thumbnail == null ? null : clipboard(thumbnail);
    }

    /** Splits the clipboard framing off the picture stored behind it. */
    static Preview clipboard(byte[] b) {
        // Twelve bytes hold the framing: the format field at 4 and, for Windows formats, the
        // clipboard format at 8.
        if (b.length < 12) return null;
        ByteBuffer d = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        Preview preview;
        int format = d.getInt(4);
        // For example, a format value of 10 means a 10-byte name, and the data starts at offset
        // 18.
        if (format == WINDOWS_FORMAT) {
            preview = windows(d.getInt(8), b);
        } else if (format > 0 && format < b.length - 8) {
            // A positive value is the length of a format name that precedes the data.
            preview = new Preview(Arrays.copyOfRange(b, 8 + format, b.length), 0, 0);
        } else {
            return null;
        }
        // Only formats the decoder can draw, and no EMF with empty bounds.
        if (preview == null
                || !drawable(PictureDecoder.sniff(preview.data()))
                || blank(preview.data())) return null;
        // The declared size here is still zero for named formats and may be set for Windows ones.
        return preview;
    }

    /**
     * Every Windows-format payload starts at offset 12.
     */
    private static Preview windows(int format, byte[] b) {
        ByteBuffer d = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        return switch (format) {
            case CF_METAFILEPICT -> {
                // Mapping mode and extents, then the metafile itself.
                if (b.length < 20) yield null;
                // The mapping mode is at 12 and the extents at 14 and 16; the metafile bytes begin
                // at 20.
                short mm = d.getShort(12);
                short xExt = d.getShort(14);
                short yExt = d.getShort(16);
                // Extents count only in the isotropic and anisotropic modes, in 0.01 mm, with both
                // set; otherwise the size is learned from the metafile itself.
                boolean bounds =
                        (mm == MM_ISOTROPIC || mm == MM_ANISOTROPIC) && xExt > 0 && yExt > 0;
                // For example, an extent of 21590 gives about 612 points.
                yield new Preview(
                        Arrays.copyOfRange(b, 20, b.length),
                        bounds ? xExt * POINTS_PER_HIMETRIC : 0,
                        bounds ? yExt * POINTS_PER_HIMETRIC : 0);
            }
            case CF_ENHMETAFILE -> enhanced(Arrays.copyOfRange(b, 12, b.length));
            case CF_DIB -> {
                // Rebuilding the DIB as a BMP file gives the decoder a format it can sniff.
                byte[] bmp = dib(b, 12, b.length);
                yield bmp == null ? null : new Preview(bmp, 0, 0);
            }
            // Other formats: the data as it is; clipboard() decides whether it can be drawn.
            default -> new Preview(Arrays.copyOfRange(b, 12, b.length), 0, 0);
        };
    }

    /**
     * An EMF preview: the sole bitmap it paints, sized by the header frame, or else the metafile
     * itself with its standard glyph indices turned into characters.
     */
    private static Preview enhanced(byte[] emf) {
        // When no sole bitmap is found, the metafile is kept but with its glyph-index text
        // rewritten.
        byte[] only = soleBitmap(emf);
        if (only == null) return new Preview(characters(emf), 0, 0);
        ByteBuffer d = ByteBuffer.wrap(emf).order(ByteOrder.LITTLE_ENDIAN);
        // The header's frame rectangle, in 0.01 mm.
        long width = (long) d.getInt(32) - d.getInt(24);
        long height = (long) d.getInt(36) - d.getInt(28);
        return new Preview(
                only,
                width > 0 && height > 0 ? width * POINTS_PER_HIMETRIC : 0,
                width > 0 && height > 0 ? height * POINTS_PER_HIMETRIC : 0);
    }

    /**
     * Any kind outside these six makes clipboard() return null.
     */
    private static boolean drawable(PictureDecoder.Kind kind) {
        return switch (kind) {
            case PNG, JPEG, GIF, BMP, EMF, WMF -> true;
            default -> false;
        };
    }

    /** Whether an EMF's header bounds are empty (right before left, or bottom above top). */
    static boolean blank(byte[] emf) {
        if (PictureDecoder.sniff(emf) != PictureDecoder.Kind.EMF) return false;
        ByteBuffer d = ByteBuffer.wrap(emf).order(ByteOrder.LITTLE_ENDIAN);
        // The bounds are left 8, top 12, right 16 and bottom 20; equal edges do not count as
        // blank.
        return d.getInt(16) < d.getInt(8) || d.getInt(20) < d.getInt(12);
    }

    /**
     * Page size for a preview, in points: the declared size, else the picture's natural size, else
     * its pixel size. A ratio within tolerance of a known paper gets that paper; a size within the
     * page bounds is kept; anything else is scaled, keeping its proportions, to fit Letter. Without
     * any size the page is Letter.
     */
    static float[] pageSize(Preview preview, DecodedPicture picture) {
        // Each side falls back on its own, so a declared width can pair with a natural height.
        float width = preview.widthPoints() > 0 ? preview.widthPoints() : picture.naturalWidth();
        float height = preview.heightPoints() > 0 ? preview.heightPoints() : picture.naturalHeight();
        if (!(width > 0 && height > 0) && picture.pixelWidth() > 0 && picture.pixelHeight() > 0) {
            width = picture.pixelWidth();
            height = picture.pixelHeight();
        }
        // A clone is returned so callers cannot write into the constant table.
        if (!(width > 0 && height > 0)) return PAPERS[0].clone();
        float ratio = width / height;
        for (float[] paper : PAPERS) {
            // For example, 1224x1584 has the ratio of PAPERS[0] and becomes 612x792, while
            // 1584x1224 matches the swapped check and becomes 792x612.
            if (Math.abs(ratio * paper[1] / paper[0] - 1) <= PAPER_TOLERANCE) return paper.clone();
            if (Math.abs(ratio * paper[0] / paper[1] - 1) <= PAPER_TOLERANCE) {
                return new float[] {paper[1], paper[0]};
            }
        }
        // A bare EMF without a declared size may be smaller and still be kept as it is.
        boolean deviceUnits = picture.vector() && picture.kind() == PictureDecoder.Kind.EMF && preview.widthPoints() <= 0;
        // For a bare EMF the minimum side drops to 36 points.
        float minimumSide = deviceUnits ? MIN_PAGE_SIDE / 4 : MIN_PAGE_SIDE;
        if (Math.min(width, height) >= minimumSide && Math.max(width, height) <= MAX_PAGE_SIDE) {
            return new float[] {width, height};
        }
        // Keep the drawing's proportions, but scale it to fit Letter within the page bounds.
        float maxWidth = PAPERS[0][0];
        float maxHeight = PAPERS[0][1];
        // The shorter side is scaled toward 612 and the longer toward 792, whichever is tighter;
        // for example, 100x50 scales by 7.92 to 792x396, and each side is then clamped to between
        // 1 and 14400.
        float scale = Math.min(maxWidth / Math.min(width, height), maxHeight / Math.max(width, height));
        return new float[] {
            Math.min(MAX_PAGE_SIDE, Math.max(1, width * scale)),
            Math.min(MAX_PAGE_SIDE, Math.max(1, height * scale))
        };
    }

    private static DocumentEntry summary(DirectoryNode root) {
        // The first document entry with the standard summary name is returned; a directory of that
        // name is skipped.
        for (Iterator<Entry> it = root.iterator(); it.hasNext(); ) {
            Entry entry = it.next();
            if (entry instanceof DocumentEntry document
                    && SummaryInformation.DEFAULT_STREAM_NAME.equals(entry.getName())) {
                return document;
            }
        }
        return null;
    }
}
