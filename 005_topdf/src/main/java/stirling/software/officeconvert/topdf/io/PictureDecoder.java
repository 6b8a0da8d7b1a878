package stirling.software.officeconvert.topdf.io;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Turns picture bytes into image XObjects. The kind is told from the leading bytes; a plain JPEG is
 * embedded as it is (DCTDecode), every other raster is decoded with ImageIO and stored losslessly.
 * Vector formats (EMF, WMF) are recognised but not drawn here.
 */
public final class PictureDecoder {

    public enum Kind { JPEG, PNG, GIF, BMP, TIFF, WEBP, EMF, WMF, SVG, UNKNOWN }

    private PictureDecoder() {}

    /** The kind the data starts like; UNKNOWN when none matches. */
    public static Kind sniff(byte[] data) {
        if (data == null || data.length < 4) return Kind.UNKNOWN;
        int b0 = data[0] & 0xff, b1 = data[1] & 0xff, b2 = data[2] & 0xff, b3 = data[3] & 0xff;
        if (b0 == 0xff && b1 == 0xd8 && b2 == 0xff) return Kind.JPEG;
        if (b0 == 0x89 && b1 == 'P' && b2 == 'N' && b3 == 'G') return Kind.PNG;
        if (b0 == 'G' && b1 == 'I' && b2 == 'F' && b3 == '8') return Kind.GIF;
        if (b0 == 'B' && b1 == 'M') return Kind.BMP;
        if ((b0 == 'I' && b1 == 'I' && b2 == 42 && b3 == 0) || (b0 == 'M' && b1 == 'M' && b2 == 0 && b3 == 42)) {
            return Kind.TIFF;
        }
        if (data.length >= 12 && b0 == 'R' && b1 == 'I' && b2 == 'F' && b3 == 'F'
                && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P') {
            return Kind.WEBP;
        }
        // EMF: record type 1 (EMR_HEADER) and the " EMF" signature at offset 40.
        if (data.length >= 44 && b0 == 1 && b1 == 0 && b2 == 0 && b3 == 0
                && data[40] == ' ' && data[41] == 'E' && data[42] == 'M' && data[43] == 'F') {
            return Kind.EMF;
        }
        // WMF: the placeable header key, or a plain header of type 1 or 2 and size 9 words.
        if (b0 == 0xd7 && b1 == 0xcd && b2 == 0xc6 && b3 == 0x9a) return Kind.WMF;
        if (data.length >= 6 && (b0 == 1 || b0 == 2) && b1 == 0 && b2 == 9 && b3 == 0) return Kind.WMF;
        int i = 0;
        while (i < data.length && i < 256 && Character.isWhitespace(data[i])) i++;
        if (i + 4 < data.length && data[i] == '<') {
            String head = new String(data, i, Math.min(data.length - i, 512), java.nio.charset.StandardCharsets.ISO_8859_1);
            if (head.contains("<svg")) return Kind.SVG;
        }
        return Kind.UNKNOWN;
    }

    /** The width and height in pixels read from the header alone, or null when unknown. */
    public static Dimension pixelSize(byte[] data) throws IOException {
        if (data == null) return null;
        if (sniff(data) == Kind.JPEG) {
            JpegFrame frame = JpegFrame.of(data);
            if (frame != null) return new Dimension(frame.width(), frame.height());
        }
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(in, true, true);
                return new Dimension(reader.getWidth(0), reader.getHeight(0));
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Decodes a raster of at most maxPixels pixels, refused from its header size before decoding. */
    public static BufferedImage readRaster(byte[] data, long maxPixels) throws IOException {
        Dimension size = pixelSize(data);
        if (size == null) throw new IOException("the picture format is not recognised");
        if ((long) size.width * size.height > maxPixels) {
            throw new IOException("the picture has too many pixels: " + size.width + "x" + size.height);
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null) throw new IOException("the picture could not be decoded");
        return image;
    }

    /** Decodes a picture into an image XObject of the document. */
    public static DecodedPicture decode(PDDocument doc, byte[] data) throws IOException {
        Kind kind = sniff(data);
        switch (kind) {
            case EMF, WMF, SVG -> throw new IOException("vector pictures (" + kind + ") are not supported here");
            default -> { }
        }
        PDImageXObject image = null;
        if (kind == Kind.JPEG) {
            JpegFrame frame = JpegFrame.of(data);
            if (frame != null && frame.passesThrough()) image = dct(doc, data, frame);
        }
        if (image == null) {
            BufferedImage raster = ImageIO.read(new ByteArrayInputStream(data));
            if (raster == null) throw new IOException("the picture could not be decoded");
            image = LosslessFactory.createFromImage(doc, raster);
        }
        int w = image.getWidth();
        int h = image.getHeight();
        return new DecodedPicture(kind, image, w, h, w * 0.75f, h * 0.75f);
    }

    /** Decodes a picture that makes up a whole page, such as a document preview. */
    public static DecodedPicture decodePage(PDDocument doc, byte[] data) throws IOException {
        return decode(doc, data);
    }

    /** Embeds JPEG bytes unchanged as a DCTDecode image of the frame's size and colours. */
    public static PDImageXObject dct(PDDocument doc, byte[] jpeg, JpegFrame frame) throws IOException {
        PDColorSpace space = frame.components() == 1 ? PDDeviceGray.INSTANCE
                : frame.components() == 4 ? PDDeviceCMYK.INSTANCE : PDDeviceRGB.INSTANCE;
        return new PDImageXObject(doc, new ByteArrayInputStream(jpeg), COSName.DCT_DECODE,
                frame.width(), frame.height(), frame.precision(), space);
    }

    /** The start-of-frame header of a JPEG: coding process, sample precision, size and components. */
    public record JpegFrame(int marker, int precision, int width, int height, int components) {

        /** The frame of the first SOF marker, or null when the bytes hold none. */
        public static JpegFrame of(byte[] jpeg) {
            if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) return null;
            int i = 2;
            while (i + 3 < jpeg.length) {
                if ((jpeg[i] & 0xff) != 0xff) return null;
                int marker = jpeg[i + 1] & 0xff;
                if (marker == 0xff) { i++; continue; }
                if (marker == 0xd9 || marker == 0xda) return null;
                if (marker == 0x01 || (marker >= 0xd0 && marker <= 0xd7)) { i += 2; continue; }
                int length = ((jpeg[i + 2] & 0xff) << 8) | (jpeg[i + 3] & 0xff);
                if (length < 2) return null;
                boolean sof = marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc;
                if (sof) {
                    if (i + 9 >= jpeg.length) return null;
                    int precision = jpeg[i + 4] & 0xff;
                    int height = ((jpeg[i + 5] & 0xff) << 8) | (jpeg[i + 6] & 0xff);
                    int width = ((jpeg[i + 7] & 0xff) << 8) | (jpeg[i + 8] & 0xff);
                    int components = jpeg[i + 9] & 0xff;
                    return new JpegFrame(marker, precision, width, height, components);
                }
                i += 2 + length;
            }
            return null;
        }

        /** Whether a PDF reader's DCTDecode takes these bytes as they are: baseline, extended or progressive Huffman, 8 bits, known size. */
        public boolean passesThrough() {
            return (marker == 0xc0 || marker == 0xc1 || marker == 0xc2) && precision == 8
                    && width > 0 && height > 0 && (components == 1 || components == 3 || components == 4);
        }
    }
}
