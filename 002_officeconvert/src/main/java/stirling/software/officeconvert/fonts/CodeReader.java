package stirling.software.officeconvert.fonts;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.fontbox.cmap.CMap;
import org.apache.fontbox.cmap.CMapParser;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * Splits shown strings into character codes the way a font's encoding does: one byte each for
 * simple fonts, through the Encoding CMap for Type0 fonts (two bytes each when it cannot be read).
 */
public final class CodeReader {

    private final boolean multiByte;
    private final CMap encoding;

    private CodeReader(boolean multiByte, CMap encoding) {
        this.multiByte = multiByte;
        this.encoding = encoding;
    }

    public static CodeReader of(COSDictionary font) {
        if (!COSName.TYPE0.equals(font.getCOSName(COSName.SUBTYPE))) {
            return new CodeReader(false, null);
        }
        CMap cmap = null;
        try {
            COSBase encoding = font.getDictionaryObject(COSName.ENCODING);
            if (encoding instanceof COSName name) {
                cmap = new CMapParser().parsePredefined(name.getName());
            } else if (encoding instanceof COSStream) {
                cmap = cmap(encoding);
            }
        } catch (IOException | RuntimeException e) {
            cmap = null;
        }
        return new CodeReader(true, cmap);
    }

    /** Parses a CMap stream leniently; read failures come out as UncheckedIOException. */
    public static CMap cmap(COSBase stream) {
        try (InputStream in = ((COSStream) stream).createInputStream()) {
            return new CMapParser(false).parse(new RandomAccessReadBuffer(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean multiByte() {
        return multiByte;
    }

    /** The next code; EOFException when the string ends inside one. */
    public int read(InputStream in) throws IOException {
        if (!multiByte) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            return b;
        }
        if (encoding != null) {
            int left = in.available();
            if (left <= 0) {
                throw new EOFException();
            }
            return encoding.readCode(in);
        }
        int hi = in.read();
        int lo = in.read();
        if (hi < 0 || lo < 0) {
            throw new EOFException();
        }
        return hi << 8 | lo;
    }
}
