/*
 * Turns JBIG2 bytes from an OFD package into a PDF image XObject. is() recognises the data by its
 * file signature or by the declared type name. image() walks the segment headers once, keeping
 * each segment's header bytes and data offset. It then reads the page size from the first
 * page-information segment and sorts segments into a global stream (page 0) and an embedded stream
 * (that page, renumbered to 1). Both are written as raw PDF streams under the JBIG2Decode filter,
 * and the random-access layout gets a second pass that assigns data offsets once all headers are
 * known.
 */
package stirling.software.officeconvert.topdf.ofd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

// JBIG2 images in an OFD: either a standalone JBIG2 file (with its file header) or bare segments;
// the PDF filter needs the embedded form.
final class OfdJbig2 {

    /**
     * Caps the header loop so a stream of tiny segments cannot grow the list without bound;
     * reaching the cap throws rather than truncating.
     */
    static final int MAX_SEGMENTS = 10_000;
    /**
     * Upper bound on page width times height; it is checked by division, so the product is never
     * computed and cannot overflow.
     */
    static final long MAX_PIXELS = 100_000_000L;

    // JBIG2 words are MSB-first. Signature 974A 4232 0D0A 1A0A; header = signature + flags + optional page count.
    static boolean is(byte[] bytes, String type) {
        // Requires eight bytes although only four are compared; shorter data falls through to the
        // type-name test.
        if (bytes.length >= 8
                && (bytes[0] & 0xFF) == 0x97 && bytes[1] == 'J' && bytes[2] == 'B' && bytes[3] == '2')
            return true;
        // A null or blank type becomes an empty string, which matches none of the three names.
        String normal = type == null ? "" : type.trim().toUpperCase(Locale.ROOT);
        return normal.equals("JB2") || normal.equals("JBIG2") || normal.equals("GBIG2");
    }

    // The PDF Filter wants the embedded form only: page-0 segments go to a JBIG2Globals stream, the first page's
    // segments are re-based onto page 1 and concatenated. Pages over MAX_PIXELS are refused.
    static PDImageXObject image(PDDocument doc, byte[] bytes) throws IOException {
        // With no file header the bytes are taken as bare segments in sequential order, starting
        // at offset 0.
        int position = 0;
        boolean sequential = true;
        if (bytes.length >= 9 && (bytes[0] & 0xFF) == 0x97 && bytes[1] == 'J'
                && bytes[2] == 'B' && bytes[3] == '2') {
            int flags = bytes[8] & 0xFF;
            sequential = (flags & 0x01) != 0;             // bit 0 = sequential
            // Example: flags 0x01 gives position 13 (9 header bytes plus a 4-byte page count), and
            // flags 0x03 gives 9.
            position = 9 + ((flags & 0x02) == 0 ? 4 : 0); // bit 1 clear = a file page count follows
        }
        List<Segment> segments = new ArrayList<>();
        while (position < bytes.length) {
            if (segments.size() >= MAX_SEGMENTS)
                throw new IOException("A JBIG2 picture has too many segments");
            int start = position;
            // Six bytes cover the segment number, the flags byte and the first referred-to byte; a
            // truncated tail ends parsing and keeps the segments read so far.
            if (position + 6 > bytes.length)
                break;
            long number = u32(bytes, position);
            int raw = bytes[position + 4] & 0xFF;
            int type = raw & 0x3F;
            // Bit 6 of the flags byte selects a 4-byte page association instead of a 1-byte one.
            boolean longPage = (raw & 0x40) != 0;
            position += 5;
            // Referred-to segments: short form, or long form signalled by 111 in the 3 high bits.
            long refMark = bytes[position] & 0xFF;
            int refCount = (int) (refMark >>> 5);
            if (refCount == 7) {
                if (position + 4 > bytes.length)
                    break;
                refCount = (int) (u32(bytes, position) & ((1L << 29) - 1));
                if (refCount > 100_000)
                    throw new IOException("A JBIG2 picture refers to too many segments");
                // Skips the 4-byte count word plus one retention bit per referred segment and one
                // for the segment itself, rounded up to whole bytes: refCount 10 needs 11 bits, so
                // (10+8)/8 = 2 bytes.
                position += 4 + (refCount + 8) / 8;
            } else
                position += 1;
            // Referred segment numbers are as wide as this segment's number needs: 1 byte up to
            // 256, 2 up to 65536, otherwise 4. Three references from segment 300 therefore skip 6
            // bytes.
            position += refCount * (number <= 256 ? 1 : number <= 65_536 ? 2 : 4);
            if (position + (longPage ? 4 : 1) + 4 > bytes.length)
                break;
            // Offset of the page association inside the header, kept so firstPage can rewrite it
            // in a copy.
            int pageFrom = position - start;
            long page = longPage ? u32(bytes, position) : bytes[position] & 0xFF;
            position += longPage ? 4 : 1;
            long length = u32(bytes, position);
            position += 4;
            if (length == 0xFFFFFFFFL)
                throw new IOException("A JBIG2 picture has a segment of unknown length");
            // The whole header is copied because it is written out unchanged for globals, and with
            // only the page field replaced for page segments.
            byte[] header = Arrays.copyOfRange(bytes, start, position);
            if (sequential) {
                // Data that runs past the end of the input ends parsing, and the partial segment
                // is not added.
                if (length > bytes.length - position)
                    break;
                segments.add(new Segment(type, page, header, position, (int) length, pageFrom, longPage));
                position += (int) length;
            } else
                // Random access: the data follows after all the segment headers.
                segments.add(new Segment(type, page, header, -1,
                        (int) Math.min(length, Integer.MAX_VALUE), pageFrom, longPage));
            // Type 51 ends the headers; in random-access order, position now points at the first
            // data byte.
            if (type == 51)
                break;
        }
        if (!sequential) {
            // Offsets are handed out in header order, each segment's data placed directly after
            // the previous one. The first segment whose length does not fit, and every segment
            // after it, is dropped.
            List<Segment> bounded = new ArrayList<>();
            for (Segment one : segments) {
                if (one.length() > bytes.length - position)
                    break;
                bounded.add(new Segment(one.type(), one.page(), one.header(), position,
                        one.length(), one.pageFrom(), one.longPage()));
                position += one.length();
            }
            segments = bounded;
        }
        long width = -1, height = -1, page = -1;
        for (Segment one : segments)
            if (one.type() == 48 && one.length() >= 8) {
                width = u32(bytes, one.dataFrom());
                height = u32(bytes, one.dataFrom() + 4);
                page = one.page();
                break;
            }
        // Example: a height of 10 000 allows a width up to 10 000, so a width of 10 001 is
        // refused. A height with all bits set is refused too. Afterwards both values are at most
        // MAX_PIXELS, so the int casts below cannot overflow.
        if (width <= 0 || height <= 0 || height == 0xFFFFFFFFL || width > MAX_PIXELS / height)
            throw new IOException("The JBIG2 picture has no usable page size");
        ByteArrayOutputStream globals = new ByteArrayOutputStream();
        ByteArrayOutputStream embedded = new ByteArrayOutputStream();
        for (Segment one : segments) {
            // End-of-page and end-of-file segments are left out.
            if (one.type() == 49 || one.type() == 51)
                continue;
            // Segments of pages other than the chosen one are dropped, so only one page reaches
            // the PDF.
            if (one.page() == 0) {
                globals.write(one.header());
                globals.write(bytes, one.dataFrom(), one.length());
            } else if (one.page() == page) {
                // The embedded stream is read as page 1 whatever page number the file used, hence
                // the rewritten header.
                embedded.write(firstPage(one));
                embedded.write(bytes, one.dataFrom(), one.length());
            }
        }
        COSStream stream = doc.getDocument().createCOSStream();
        // The raw stream stores the bytes as given; decoding is left to the JBIG2Decode filter set
        // below.
        try (OutputStream out = stream.createRawOutputStream()) {
            embedded.writeTo(out);
        }
        stream.setItem(COSName.TYPE, COSName.XOBJECT);
        stream.setItem(COSName.SUBTYPE, COSName.IMAGE);
        stream.setInt(COSName.WIDTH, (int) width);
        stream.setInt(COSName.HEIGHT, (int) height);
        stream.setInt(COSName.BITS_PER_COMPONENT, 1);
        stream.setItem(COSName.COLORSPACE, COSName.DEVICEGRAY);
        stream.setItem(COSName.FILTER, COSName.JBIG2_DECODE);
        // DecodeParms is set only when page-0 segments exist.
        if (globals.size() > 0) {
            COSStream globalStream = doc.getDocument().createCOSStream();
            try (OutputStream out = globalStream.createRawOutputStream()) {
                globals.writeTo(out);
            }
            COSDictionary parms = new COSDictionary();
            parms.setItem(COSName.JBIG2_GLOBALS, globalStream);
            stream.setItem(COSName.DECODE_PARMS, parms);
        }
        return new PDImageXObject(new PDStream(stream), null);
    }

    /**
     * Returns a copy of the header with its page association set to 1, either big-endian over 4
     * bytes or as a single byte. The stored header is left untouched.
     */
    private static byte[] firstPage(Segment segment) {
        byte[] one = segment.header().clone();
        if (segment.longPage()) {
            one[segment.pageFrom()] = 0;
            one[segment.pageFrom() + 1] = 0;
            one[segment.pageFrom() + 2] = 0;
            one[segment.pageFrom() + 3] = 1;
        } else
            one[segment.pageFrom()] = 1;
        return one;
    }

    /**
     * Reads four bytes big-endian as an unsigned value in a long; callers ensure that at+3 is
     * within the array.
     */
    private static long u32(byte[] bytes, int at) {
        return ((long) (bytes[at] & 0xFF) << 24) | ((long) (bytes[at + 1] & 0xFF) << 16)
                | ((long) (bytes[at + 2] & 0xFF) << 8) | (bytes[at + 3] & 0xFF);
    }

    private OfdJbig2() {
    }

    /**
     * dataFrom is -1 for random-access segments until the second pass assigns it; length is the
     * data length in bytes.
     */
    private record Segment(int type, long page, byte[] header, int dataFrom, int length,
            int pageFrom, boolean longPage) {
    }
}
