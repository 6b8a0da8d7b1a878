package stirling.software.officeconvert.pdfa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

import org.apache.fontbox.cmap.CMap;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.fontbox.cmap.CMapParser;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

/** Repairs the CMap (/Encoding) of composite fonts. */
final class CMapFixer {

    private CMapFixer() {}

    /**
     * Points a composite font whose /Encoding is missing or names no predefined CMap at Identity-H.
     * Returns whether it did.
     */
    static boolean unknownName(COSDictionary font) {
        if (!COSName.TYPE0.equals(font.getCOSName(COSName.SUBTYPE))) {
            return false;
        }
        COSBase enc = font.getDictionaryObject(COSName.ENCODING);
        if (enc instanceof COSStream) {
            return false;
        }
        if (enc instanceof COSName name) {
            try {
                new CMapParser().parsePredefined(name.getName());
                return false;
            } catch (IOException | RuntimeException e) {
                // not a predefined CMap
            }
        }
        font.setItem(COSName.ENCODING, COSName.IDENTITY_H);
        return true;
    }

    /**
     * Merges an embedded CMap with an embedded CMap it names through /UseCMap, so that it refers to
     * no other CMap. Returns whether it did.
     */
    static boolean inline(PDDocument doc, COSDictionary font) throws IOException {
        if (!(font.getDictionaryObject(COSName.ENCODING) instanceof COSStream child)
                || !(child.getDictionaryObject(COSName.USE_CMAP) instanceof COSStream parent)) {
            return false;
        }
        String own = text(child);
        String used = text(parent);
        int from = used.indexOf("begincodespacerange");
        int to = used.lastIndexOf("endcmap");
        int end = own.lastIndexOf("endcmap");
        if (from < 0 || to < from || end < 0) {
            return false;
        }
        // The referred mappings go first so the font's own override them.
        String body = used.substring(from, to);
        String merged = own.replaceAll("/[^\\s/]+\\s+usecmap", "");
        int start = merged.indexOf("begincodespacerange");
        if (start < 0) {
            start = merged.lastIndexOf("endcmap");
        }
        merged = merged.substring(0, start) + body + merged.substring(start);
        try (OutputStream out = child.createOutputStream(COSName.FLATE_DECODE)) {
            out.write(merged.getBytes(StandardCharsets.ISO_8859_1));
        }
        child.removeItem(COSName.USE_CMAP);
        return true;
    }

    private static String text(COSStream s) throws IOException {
        try (InputStream in = s.createInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Makes the /WMode of an embedded CMap's dictionary agree with the program. Returns a note when
     * something changed, else null.
     */
    static String run(PDDocument doc, PDType0Font font, TreeSet<Integer> codes, PdfALevel level) {
        if (!(font.getCOSObject().getDictionaryObject(COSName.ENCODING) instanceof COSStream stream)) {
            return null;
        }
        CMap cmap = font.getCMap();
        if (cmap == null) {
            return null;
        }
        int declared = stream.getInt(COSName.getPDFName("WMode"), 0);
        if (declared == cmap.getWMode()) {
            return null;
        }
        stream.setItem(COSName.getPDFName("WMode"), COSInteger.get(cmap.getWMode()));
        return "Made the WMode of an embedded CMap agree with the CMap program";
    }
}
