/*
 * Makes a Type 3 font fit for PDF/A by repairing it only for the codes the caller passes in. First
 * the nested helper widens /FirstChar, /LastChar and /Widths until they span every used code.
 * Then, for each used code whose encoding gives a real glyph name, a glyph procedure is added to
 * /CharProcs unless a stream is already there. One warning goes to the report when any procedure
 * was added.
 */
package stirling.software.officeconvert.pdfa;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;

/**
 * Puts a Type 3 font right for PDF/A: widths for every used code, and a glyph procedure for every
 * glyph name a used code refers to.
 */
final class Type3Repair {

    private Type3Repair() {}

    static void run(PDDocument doc, PDType3Font font, TreeSet<Integer> codes, PdfALevel level,
            Report report) throws IOException {
        // An empty set must stop here, because the width helper calls codes.first() and
        // codes.last(), which throw on an empty TreeSet.
        if (codes.isEmpty()) {
            return;
        }
        SimpleFontEntriesForType3.widths(font, codes);
        COSDictionary procs = ContentGraph.dict(font.getCOSObject().getDictionaryObject(COSName.CHAR_PROCS));
        // A font with no /CharProcs gets a new dictionary set on it, so the procedures added below
        // stay with the font.
        if (procs == null) {
            procs = new COSDictionary();
            font.getCOSObject().setItem(COSName.CHAR_PROCS, procs);
        }
        Encoding enc = font.getEncoding();
        boolean added = false;
        for (int code : codes) {
            // With no encoding, no code has a name, so no procedure is added.
            String name = enc == null ? null : enc.getName(code);
            if (name == null || ".notdef".equals(name)) {
                continue;
            }
            COSName key = COSName.getPDFName(name);
            // An entry that exists but is not a stream is replaced as well.
            if (!(procs.getDictionaryObject(key) instanceof COSStream)) {
                // An empty glyph of the width the font declares: draws nothing, as a reader would.
                COSStream proc = doc.getDocument().createCOSStream();
                try (OutputStream out = proc.createOutputStream()) {
                    // d0 takes the horizontal and vertical advance, so a width of 500 writes "500
                    // 0 d0".
                    out.write((fmt(font.getWidth(code)) + " 0 d0\n").getBytes(StandardCharsets.US_ASCII));
                }
                procs.setItem(key, proc);
                added = true;
            }
        }
        // The report gets one warning per font, however many procedures were added.
        if (added) {
            report.warn("Gave a Type 3 font empty glyph procedures for glyphs it named but lacked");
        }
    }

    private static String fmt(float f) {
        // Whole widths are written without a fraction: 500.0 gives "500", while 333.5 stays
        // "333.5".
        return f == Math.rint(f) ? Integer.toString((int) f) : Float.toString(f);
    }

    /** Width entries a Type 3 font needs: all used codes between /FirstChar and /LastChar. */
    private static final class SimpleFontEntriesForType3 {
        static void widths(PDType3Font font, TreeSet<Integer> codes) {
            COSDictionary dict = font.getCOSObject();
            var widths = ContentGraph.array(dict.getDictionaryObject(COSName.WIDTHS));
            int first = dict.getInt(COSName.FIRST_CHAR, -1);
            int last = dict.getInt(COSName.LAST_CHAR, -1);
            // The existing entries are kept when /Widths spans the whole range from /FirstChar to
            // /LastChar and that range covers the lowest and highest used codes.
            if (widths != null && first >= 0 && first <= codes.first() && last >= codes.last()
                    && widths.size() >= last - first + 1) {
                return;
            }
            // Existing bounds count only when they are set and /Widths exists. Otherwise the range
            // is just the used codes.
            int newFirst = first >= 0 && widths != null ? Math.min(first, codes.first()) : codes.first();
            int newLast = last >= 0 && widths != null ? Math.max(last, codes.last()) : codes.last();
            var out = new org.apache.pdfbox.cos.COSArray();
            for (int code = newFirst; code <= newLast; code++) {
                // Old widths are copied by their offset from the old /FirstChar, and any gap
                // becomes 0. Example: /FirstChar 65, widths [500 600] and codes {64, 66} give a
                // range of 64 to 66 and [0 500 600].
                int at = code - first;
                out.add(widths != null && first >= 0 && at >= 0 && at < widths.size()
                                && widths.getObject(at) instanceof org.apache.pdfbox.cos.COSNumber n
                        ? n
                        : org.apache.pdfbox.cos.COSInteger.ZERO);
            }
            dict.setInt(COSName.FIRST_CHAR, newFirst);
            dict.setInt(COSName.LAST_CHAR, newLast);
            dict.setItem(COSName.WIDTHS, out);
        }
    }
}
