/*
 * Reads JPEG 2000 data, either a bare codestream that starts with the SOC marker or a JP2 file
 * made of boxes. In the box case, boxes pulls out the jp2c codestream and records in a Header
 * whether a palette (pclr) box and channel definitions (cdef) were seen. siz reads the image size
 * and per-component bit depths from the SIZ marker. decode uses those figures to refuse images
 * over the byte limit before handing the codestream bytes to the jai-imageio J2KImageReader, and
 * then packs the raster with the header facts into a JpxImage.
 */
package stirling.software.officeconvert.jpx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import com.github.jaiimageio.jpeg2000.J2KImageReadParam;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReader;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

/**
 * Decodes JPEG 2000 data (a JP2 file or a bare codestream) to its codestream components. The JP2
 * boxes are read here for the palette and channel definitions; the codestream alone goes to the
 * JPEG 2000 reader, so no palette or colour conversion is applied to the samples.
 */
public final class JpxDecoder {

    /**
     * SOC is the JPEG 2000 start-of-codestream marker and SIZ the image-and-tile-size marker that
     * must follow it.
     */
    private static final int SOC = 0xFF4F;
    private static final int SIZ = 0xFF51;

    private JpxDecoder() {}

    /** Width and height from the codestream's SIZ marker. */
    public static int[] size(byte[] data) throws IOException {
        // Goes through codestream, so data with no codestream throws instead of yielding a size.
        Siz siz = siz(codestream(data));
        return new int[] {siz.width, siz.height};
    }

    public static JpxImage decode(byte[] data, JpxOptions options) throws IOException {
        Header header = new Header();
        ByteBuffer codestream = data.length >= 2 && ((data[0] & 0xFF) << 8 | (data[1] & 0xFF)) == SOC
                ? ByteBuffer.wrap(data)
                : boxes(ByteBuffer.wrap(data), header);
        if (codestream == null) {
            throw new IOException("no JPEG 2000 codestream");
        }
        Siz siz = siz(codestream);
        long bytes = 0;
        for (int d : siz.depths) {
            // The estimate uses the full image size before any region or reduction. Each sample
            // takes 1, 2 or 4 bytes by depth: 1000×800 with three 8-bit components needs 2,400,000
            // bytes.
            bytes += (long) siz.width * siz.height * (d <= 8 ? 1 : d <= 16 ? 2 : 4);
        }
        // A maxBytes of zero or less means no limit.
        if (options != null && options.maxBytes() > 0 && bytes > options.maxBytes()) {
            throw new IOException("JPEG 2000 image needs " + bytes + " bytes, over " + options.maxBytes());
        }
        byte[] stream = new byte[codestream.remaining()];
        // duplicate() copies the bytes without moving the shared buffer's position.
        codestream.duplicate().get(stream);
        J2KImageReader reader = new J2KImageReader(new J2KImageReaderSpi());
        try (ImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(stream))) {
            reader.setInput(in, true, true);
            J2KImageReadParam param = new J2KImageReadParam();
            if (options != null && options.region() != null) {
                param.setSourceRegion(options.region());
            }
            if (options != null && options.reduce() > 0) {
                // Reduce r keeps every 2^r-th sample in each direction: r = 2 gives step 4. r is
                // capped at 16 so the shift stays in range.
                int step = 1 << Math.min(options.reduce(), 16);
                param.setSourceSubsampling(step, step, 0, 0);
            }
            JpxRaster raster = new JpxRaster(reader.readRaster(0, param), siz.depths);
            return new JpxImage(raster, header.palette, header.channels);
        } catch (RuntimeException e) {
            // Reader failures surface as runtime exceptions; they are rethrown as IOException, and
            // the reader is disposed in every case.
            throw new IOException("JPEG 2000 decoding failed", e);
        } finally {
            reader.dispose();
        }
    }

    /**
     * Filled in while boxes walks the file: palette is true once a pclr box is seen, and channels
     * holds the cdef rows as channel index, type and association.
     */
    private static final class Header {
        boolean palette;
        int[][] channels;
    }

    private record Siz(int width, int height, int[] depths) {}

    private static ByteBuffer codestream(byte[] data) throws IOException {
        if (data.length >= 2 && ((data[0] & 0xFF) << 8 | (data[1] & 0xFF)) == SOC) {
            return ByteBuffer.wrap(data);
        }
        ByteBuffer found = boxes(ByteBuffer.wrap(data), new Header());
        if (found == null) {
            throw new IOException("no JPEG 2000 codestream");
        }
        return found;
    }

    /** Walks the boxes, noting the header's pclr and cdef boxes; returns the jp2c box's contents. */
    private static ByteBuffer boxes(ByteBuffer b, Header header) throws IOException {
        ByteBuffer codestream = null;
        while (b.remaining() >= 8) {
            int start = b.position();
            // The length is an unsigned 32-bit value: 1 means a 64-bit length follows the type
            // field, and 0 means the box runs to the end of the buffer.
            long length = b.getInt() & 0xFFFFFFFFL;
            int type = b.getInt();
            int headerSize = 8;
            if (length == 1) {
                if (b.remaining() < 8) {
                    break;
                }
                length = b.getLong();
                headerSize = 16;
            } else if (length == 0) {
                length = b.limit() - start;
            }
            // An out-of-range length is accepted only for jp2c, which is then cut at the end of
            // the data; any other box with such a length stops the walk with an error.
            if (length < headerSize || length > b.limit() - start) {
                if (type == box("jp2c")) {
                    length = b.limit() - start;
                } else {
                    throw new IOException("bad JP2 box length");
                }
            }
            ByteBuffer content = b.slice(start + headerSize, (int) length - headerSize);
            if (type == box("jp2h")) {
                // jp2h is a superbox, so its content is walked again to reach the pclr and cdef
                // boxes inside it.
                boxes(content, header);
            } else if (type == box("pclr")) {
                header.palette = true;
            } else if (type == box("cdef") && content.remaining() >= 2) {
                int n = content.getShort() & 0xFFFF;
                // The entry count is capped by the bytes present (6 per entry), so a short cdef
                // box yields fewer rows instead of overrunning.
                int[][] defs = new int[Math.min(n, content.remaining() / 6)][];
                for (int i = 0; i < defs.length; i++) {
                    defs[i] = new int[] {content.getShort() & 0xFFFF, content.getShort() & 0xFFFF,
                        content.getShort() & 0xFFFF};
                }
                header.channels = defs;
            } else if (type == box("jp2c") && codestream == null) {
                codestream = content;
            }
            b.position(start + (int) length);
        }
        return codestream;
    }

    private static int box(String name) {
        // Packs four ASCII characters big-endian, as the type field is read: "jp2c" gives the same
        // int that getInt() returns for that box type.
        return name.charAt(0) << 24 | name.charAt(1) << 16 | name.charAt(2) << 8 | name.charAt(3);
    }

    private static Siz siz(ByteBuffer codestream) throws IOException {
        ByteBuffer b = codestream.duplicate();
        // 42 bytes cover SOC, SIZ, Lsiz, Rsiz, the four image size and offset fields, the four
        // tile fields and Csiz.
        if (b.remaining() < 42 || (b.getShort() & 0xFFFF) != SOC || (b.getShort() & 0xFFFF) != SIZ) {
            throw new IOException("no SIZ marker");
        }
        b.getShort(); // Lsiz
        b.getShort(); // Rsiz
        long xsiz = b.getInt() & 0xFFFFFFFFL;
        long ysiz = b.getInt() & 0xFFFFFFFFL;
        long xo = b.getInt() & 0xFFFFFFFFL;
        long yo = b.getInt() & 0xFFFFFFFFL;
        // Skips XTsiz, YTsiz, XTOsiz and YTOsiz, the four 32-bit tile fields.
        b.position(b.position() + 16);
        int count = b.getShort() & 0xFFFF;
        // The width is Xsiz minus XOsiz, so an offset at or past the size, a result over int
        // range, zero components, or too few component bytes (3 per component) is rejected.
        if (xsiz <= xo || ysiz <= yo || xsiz - xo > Integer.MAX_VALUE || ysiz - yo > Integer.MAX_VALUE
                || count == 0 || b.remaining() < 3L * count) {
            throw new IOException("bad SIZ marker");
        }
        int[] depths = new int[count];
        for (int i = 0; i < count; i++) {
            // The low 7 bits of Ssiz hold the depth minus one (0x07 gives 8 bits, 0x8F gives 16);
            // the signedness bit is dropped, and the two bytes read next are the XRsiz and YRsiz
            // subsampling factors.
            depths[i] = (b.get() & 0x7F) + 1;
            b.get();
            b.get();
        }
        return new Siz((int) (xsiz - xo), (int) (ysiz - yo), depths);
    }
}
