/*
 * Converts WebP bytes into a PNG or JPEG MediaBytes, screening the data first with header reads
 * that decode nothing. redraw takes the canvas size from size and bounds its area. It then has
 * fits walk the RIFF chunks, recursing through chunksFit into animation frames and reading each
 * bitstream's own size via bitstreamSize, before any WebP ImageReader is created. Little-endian
 * reads go through le32 and u24, and the 30-byte minimum in is keeps every fixed offset that size
 * reads inside the array. Every rejection or failure yields null rather than an exception.
 */
package stirling.software.officeconvert.topdf.html;

import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import stirling.software.officeconvert.json.MediaBytes;

/**
 * Re-encodes WebP images as PNG or JPEG. Two checks are applied:
 *
 * <p>• <b>Header</b> ({@link #size} / {@link #fits}) reads advertised frame sizes without decoding.
 * • <b>Decode</b> ({@link #redraw}) decodes the image, rejects anything whose pixel count exceeds
 * {@link #MAX_PIXELS} and writes the result as PNG or JPEG. Files that fail the header checks never
 * reach the WebP codec.
 */
final class WebP {

    /** Maximum pixel area accepted, both as declared and as decoded. */
    static final long MAX_PIXELS = 25_000_000L;

    private WebP() {}

    /**
     * True when data is a RIFF container of form type {@code WEBP} and at least 30 bytes long.
     */
    static boolean is(byte[] data) {
        // Thirty bytes covers the furthest fixed offset size reads (index 29); bytes 4 to 7, the
        // RIFF length, are not examined.
        return data.length >= 30
                && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F'
                && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P';
    }

    /**
     * Decodes the WebP and re-encodes it as PNG (JPEG when opaque). Returns {@code null} when the
     * header is unreadable or oversized, the chunk scan fails, decoding fails, the image has more than
     * {@link #MAX_PIXELS} pixels, or no writer accepts the format.
     */
    static MediaBytes redraw(byte[] data) {
        int[] dim = size(data);
        // Area is computed in long so large dimensions cannot overflow int: 5000 x 5000 =
        // 25,000,000 passes, 5001 x 5000 fails. A zero dimension is possible from a lossy VP8
        // header, whose size has no 1 added.
        if (dim == null || dim[0] <= 0 || dim[1] <= 0 || (long) dim[0] * dim[1] > MAX_PIXELS) return null;
        // The chunk scan runs before the codec is invoked; only files that pass reach the decoder.
        if (!fits(data, dim)) return null;

        ImageReader reader = new WebPImageReaderSpi().createReaderInstance(null);
        try (ImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(data))) {
            // Seek-forward-only and ignore-metadata, since only image 0's pixels are read.
            reader.setInput(in, true, true);
            // The codec's own reading of the header is bounded again, separately from size(),
            // before any pixels are decoded.
            if ((long) reader.getWidth(0) * reader.getHeight(0) > MAX_PIXELS) return null;
            BufferedImage src = reader.read(0);
            boolean opaque = !src.getColorModel().hasAlpha();
            BufferedImage out = src;
            // Images without alpha go out as JPEG; anything not already TYPE_INT_RGB is redrawn
            // onto an RGB canvas so the writer receives a plain three-channel image.
            if (opaque && src.getType() != BufferedImage.TYPE_INT_RGB) {
                out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
                out.getGraphics().drawImage(src, 0, 0, null);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            String format = opaque ? "jpeg" : "png";
            try (ImageOutputStream ios = new MemoryCacheImageOutputStream(bos)) {
                // ImageIO.write returns false when no writer accepts this format and image, which
                // maps to null here.
                if (!ImageIO.write(out, format, ios)) return null;
            }
            // The bytes are taken after the image output stream is closed, so its cached data has
            // been flushed into bos.
            return new MediaBytes(bos.toByteArray(), format, src.getWidth(), src.getHeight());
        } catch (IOException | RuntimeException e) {
            // Malformed data that trips the codec, including runtime exceptions, ends as null
            // instead of propagating.
            return null;
        } finally {
            // The reader is disposed on every path, including the early returns inside the try.
            reader.dispose();
        }
    }

    // ---- header checks: advertised sizes, no decode ----

    /** {@code [width, height]} from the WebP container by fourcc, or {@code null} when unreadable. */
    static int[] size(byte[] data) {
        if (!is(data)) return null;
        String fourcc = new String(data, 12, 4, StandardCharsets.US_ASCII);
        switch (fourcc) {
            case "VP8X": // extended: 1-based canvas, 24-bit LE at bytes 24 / 27
                // Example: bytes 24 to 26 = FF 01 00 give 0x1FF + 1 = 512.
                return new int[]{u24(data, 24) + 1, u24(data, 27) + 1};
            case "VP8L": // lossless: 1-based size packed in 32-bit LE at byte 21 after the 0x2f sig
                int b = le32(data, 21);
                // Width-1 is the low 14 bits and height-1 the next 14; low bits 1023 and next bits
                // 767 give 1024 x 768.
                return new int[]{(b & 0x3fff) + 1, ((b >>> 14) & 0x3fff) + 1};
            case "VP8 ": // lossy (note trailing space): 14-bit size after the 0x9d012a frame tag
                // Only the low 14 bits of each 16-bit field are kept, dropping the top two bits,
                // and no 1 is added.
                return new int[]{(data[26] & 0xff | (data[27] & 0xff) << 8) & 0x3fff,
                        (data[28] & 0xff | (data[29] & 0xff) << 8) & 0x3fff};
            default:
                return null;
        }
    }

    /**
     * False when a {@code VP8}/{@code VP8L} bitstream is truncated or declares a size larger than its
     * canvas, or when an {@code ANMF} frame is truncated, nested in another frame, or extends past the
     * canvas. Walks top-level chunks and descends into {@code ANMF} frames, whose bitstreams are
     * checked against the frame size.
     */
    static boolean fits(byte[] data, int[] dim) {
        // Scanning starts at byte 12, just past the RIFF header and WEBP form type, with the
        // canvas from size as the outer bound.
        return chunksFit(data, 12, data.length, dim[0], dim[1], false);
    }

    private static boolean chunksFit(byte[] data, int pos, int end, int maxW, int maxH, boolean animFrame) {
        // Kept as long so a huge declared chunk size ends the walk instead of wrapping around.
        long next = pos;
        // A chunk is examined only when its whole 8-byte header (fourcc plus LE length) lies
        // before end.
        while (next + 8 <= end) {
            pos = (int) next;
            String fourcc = new String(data, pos, 4, StandardCharsets.US_ASCII);
            long size = le32(data, pos + 4) & 0xffffffffL;
            int body = pos + 8;
            // The body is clamped to end, so a chunk claiming more bytes than remain is judged on
            // what is actually present.
            int bodyEnd = (int) Math.min(end, body + size);
            switch (fourcc) {
                case "ANMF":
                    // Sixteen bytes cover the four 24-bit fields read below plus four more that
                    // are skipped before the frame's inner chunks.
                    if (animFrame || bodyEnd - body < 16) return false;
                    int fw = u24(data, body + 6) + 1;
                    int fh = u24(data, body + 9) + 1;
                    // Offsets are stored halved, so an X field of 10 and a width field of 99 mean
                    // 20 + 100 = 120 columns, which must not exceed maxW.
                    if (2L * u24(data, body) + fw > maxW || 2L * u24(data, body + 3) + fh > maxH) return false;
                    // Inner chunks are checked against this frame's size, with animFrame set so a
                    // nested ANMF fails.
                    if (!chunksFit(data, body + 16, bodyEnd, fw, fh, true)) return false;
                    break;
                case "VP8 ":
                case "VP8L":
                    int[] s = bitstreamSize(data, fourcc, body, bodyEnd);
                    if (s == null || s[0] > maxW || s[1] > maxH) return false;
                    break;
                // ALPH, ANIM, EXIF, XMP, ICCP and any unknown chunk carry no size here
            }
            // Odd-sized chunks carry one padding byte: size 9 at pos 12 gives next = 20 + 9 + 1 =
            // 30. A size near 4 GiB pushes next past end and stops the loop.
            next = body + size + (size & 1);
        }
        return true;
    }

    /** {@code [width, height]} declared by a {@code VP8} or {@code VP8L} bitstream, or {@code null}. */
    private static int[] bitstreamSize(byte[] data, String fourcc, int body, int bodyEnd) {
        if (fourcc.equals("VP8L")) {
            // Five bytes hold the one-byte signature and the 32-bit packed size, decoded as in
            // size().
            if (bodyEnd - body < 5) return null;
            int b = le32(data, body + 1);
            return new int[]{(b & 0x3fff) + 1, ((b >>> 14) & 0x3fff) + 1};
        }
        // Ten bytes reach the 14-bit width and height at body offsets 6 to 9, the same layout
        // size() reads at bytes 26 to 29.
        if (bodyEnd - body < 10) return null;
        return new int[]{(data[body + 6] & 0xff | (data[body + 7] & 0xff) << 8) & 0x3fff,
                (data[body + 8] & 0xff | (data[body + 9] & 0xff) << 8) & 0x3fff};
    }

    private static int le32(byte[] data, int pos) {
        // Each byte is masked with 0xff before shifting so sign extension of negative bytes does
        // not set high bits.
        return data[pos] & 0xff
                | (data[pos + 1] & 0xff) << 8
                | (data[pos + 2] & 0xff) << 16
                | (data[pos + 3] & 0xff) << 24;
    }

    private static int u24(byte[] data, int pos) {
        return data[pos] & 0xff | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16;
    }
}
