package stirling.software.officeconvert.pdfa;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.TTFTable;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Bounds every embedded font program: a program that cannot be decoded within {@link #MAX_BYTES},
 * or whose charstrings expand too far, is withdrawn from its font descriptor; every other program is
 * rewritten decoded and Flate-compressed.
 */
final class FontProgramBounds {

    /** The largest decoded font program read. */
    static final long MAX_BYTES = 32 << 20;

    private FontProgramBounds() {}

    static void run(PDDocument doc) throws IOException {
        // A program shared by several descriptors is judged once.
        Set<COSStream> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // Programs already withdrawn; every further reference to one is removed as well.
        Set<COSStream> doomed = Collections.newSetFromMap(new IdentityHashMap<>());
        CosWalk.walk(doc, object -> {
            // Only dictionaries can hold a font program.
            if (!(object instanceof COSDictionary dictionary)) {
                return;
            }
            for (COSName key : new COSName[] {COSName.FONT_FILE, COSName.FONT_FILE2, COSName.FONT_FILE3}) {
                COSBase value = dictionary.getDictionaryObject(key);
                if (!(value instanceof COSStream stream)) {
                    continue;
                }
                if (doomed.contains(stream)) {
                    dictionary.removeItem(key);
                    continue;
                }
                if (!seen.add(stream)) {
                    continue;
                }
                byte[] bytes;
                try {
                    bytes = Decoded.bytes(stream, MAX_BYTES, "A font program");
                } catch (IOException e) {
                    Decoded.rethrowFatal(e);
                    // A program that cannot be decoded within the bound is withdrawn.
                    doomed.add(stream);
                    dictionary.removeItem(key);
                    continue;
                }
                if (expandsTooFar(stream, key, bytes)) {
                    doomed.add(stream);
                    dictionary.removeItem(key);
                    continue;
                }
                stream.removeItem(COSName.DECODE_PARMS);
                // Rewrite the decoded program with a single Flate filter.
                try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
                    out.write(bytes);
                }
            }
        });
    }

    private static boolean expandsTooFar(COSStream stream, COSName key, byte[] bytes)
            throws IOException {
        FontProgram program = program(stream, key, bytes);
        if (program == null) {
            return false;
        }
        try {
            program.checkExpansion();
            return false;
        } catch (InterruptedIOException e) {
            // an interruption is not a verdict on the program
            throw e;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * The program to measure, or null for a TrueType program, an unknown kind or one that cannot be
     * read.
     */
    private static FontProgram program(COSStream stream, COSName key, byte[] bytes)
            throws IOException {
        // TrueType outlines have no charstrings to expand.
        if (COSName.FONT_FILE2.equals(key)) {
            return null;
        }
        WebFonts.FontKind kind = WebFonts.sniff(bytes);
        byte[] data = bytes;
        if (kind == WebFonts.FontKind.TRUETYPE) {
            data = cffTable(bytes);
            kind = data == null ? null : WebFonts.FontKind.CFF;
        } else if (kind == null && COSName.FONT_FILE.equals(key)) {
            // An unrecognised FontFile program is read as Type 1.
            kind = WebFonts.FontKind.TYPE1;
        }
        if (kind == null) {
            return null;
        }
        boolean type1 = kind == WebFonts.FontKind.TYPE1;
        try {
            return FontProgram.read(
                    data, kind, type1 ? stream.getInt(COSName.LENGTH1) : -1,
                    type1 ? stream.getInt(COSName.LENGTH2) : -1);
        } catch (InterruptedIOException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The 'CFF ' table of an OpenType ({@code OTTO}) wrapper, or null. */
    private static byte[] cffTable(byte[] sfnt) throws IOException {
        boolean otto = sfnt.length >= 4 && sfnt[0] == 'O' && sfnt[1] == 'T' && sfnt[2] == 'T' && sfnt[3] == 'O';
        if (!otto) {
            return null;
        }
        try (TrueTypeFont font = new OTFParser(true).parse(new RandomAccessReadBuffer(sfnt))) {
            TTFTable cff = font.getTableMap().get("CFF ");
            return cff == null ? null : font.getTableBytes(cff);
        } catch (InterruptedIOException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
