/*
 * Streams image rows into a Flate-compressed PDF image XObject created in the given document. The
 * constructor sets the image dictionary entries and, for components of 8 bits or more, PNG
 * predictor parameters. row deflates one scanline at a time, first applying the PNG up filter when
 * predicting. Calls must run in order: construct, row once per scanline from top to bottom, then
 * finish, which flushes the remaining compressed data and closes the output; stream gives the
 * COSStream to place in page resources.
 */
package stirling.software.officeconvert.topdf.psd;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * A flate-encoded image stream (with PNG predictor for 8+ bit components) that receives scanlines
 * one at a time.
 */
final class ImageStream implements Closeable {

    private final COSStream stream;
    private final OutputStream out;
    private final Deflater deflater;
    private final byte[] line;
    /**
     * Scratch space for compressed output, drained after each input so it is reused for every row.
     */
    private final byte[] buffer = new byte[65536];
    /**
     * Previous unfiltered row for the up filter; it starts as zeros, so the first row's
     * differences equal its own bytes.
     */
    private byte[] above;
    private final boolean predict;
    private boolean closed;

    ImageStream(
            PDDocument document,
            int width,
            int height,
            int colorComponents,
            int bitsPerComponent,
            COSBase colorSpace,
            int compressionLevel
    ) throws IOException {
        // Bytes per packed row, rounded up to whole bytes and computed in long so the product
        // cannot overflow before dividing; width 3 at 1 component and 1 bit gives (3 + 7) / 8 = 1.
        int rowBytes = (int) (((long) width * colorComponents * bitsPerComponent + 7) / 8);
        this.predict = bitsPerComponent >= 8;
        // One extra leading byte holds each row's PNG filter type.
        this.line = new byte[rowBytes + 1];
        this.above = new byte[rowBytes];
        this.deflater = new Deflater(compressionLevel);

        this.stream = document.getDocument().createCOSStream();
        stream.setItem(COSName.TYPE, COSName.XOBJECT);
        stream.setItem(COSName.SUBTYPE, COSName.IMAGE);
        stream.setInt(COSName.WIDTH, width);
        stream.setInt(COSName.HEIGHT, height);
        stream.setInt(COSName.BITS_PER_COMPONENT, bitsPerComponent);
        if (colorSpace != null) {
            stream.setItem(COSName.COLORSPACE, colorSpace);
        }

        stream.setItem(COSName.FILTER, COSName.FLATE_DECODE);
        if (predict) {
            COSDictionary parms = new COSDictionary();
            // Predictor 15 tells the reader that each row starts with its own PNG filter byte;
            // Colors, BitsPerComponent and Columns must match the data so the reader can undo the
            // filter.
            parms.setInt(COSName.PREDICTOR, 15);
            parms.setInt(COSName.COLORS, colorComponents);
            parms.setInt(COSName.BITS_PER_COMPONENT, bitsPerComponent);
            parms.setInt(COSName.COLUMNS, width);
            stream.setItem(COSName.DECODE_PARMS, parms);
        }
        this.out = stream.createRawOutputStream();
    }

    COSStream stream() {
        return stream;
    }

    /** Encodes one scanline (rowBytes long, tightly packed). */
    void row(byte[] row) throws IOException {
        int rowBytes = line.length - 1;
        if (predict) {
            line[0] = 2; // PNG "up" filter
            for (int index = 0; index < rowBytes; index++) {
                // Byte subtraction wraps modulo 256, which the reader reverses by adding the byte
                // above.
                line[index + 1] = (byte) (row[index] - above[index]);
            }
            // The raw row, not the filtered one, becomes the reference for the next row.
            System.arraycopy(row, 0, above, 0, rowBytes);
            deflater.setInput(line, 0, rowBytes + 1);
        } else {
            deflater.setInput(row, 0, rowBytes);
        }
        // Deflating continues until the current input is consumed, since the next setInput
        // replaces it; output may lag because the deflater holds data back until finish.
        while (!deflater.needsInput()) {
            int written = deflater.deflate(buffer);
            if (written > 0) out.write(buffer, 0, written);
        }
    }

    void finish() throws IOException {
        deflater.finish();
        while (!deflater.finished()) {
            int written = deflater.deflate(buffer);
            if (written > 0) out.write(buffer, 0, written);
        }
        close();
    }

    @Override
    public void close() throws IOException {
        // Closing twice does nothing; the deflater is ended in finally so its native resources are
        // released even if closing the stream throws.
        if (closed) return;
        closed = true;
        try {
            out.close();
        } finally {
            deflater.end();
        }
    }
}
