/*
 * Makes a non-Type 3 simple font's /FirstChar, /LastChar and /Widths span every code in a set of
 * used codes, keeping its existing numeric widths and filling the rest from the font program.
 */
package stirling.software.officeconvert.pdfa;

import java.io.IOException;
import java.util.TreeSet;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDType3Font;

/** Fills the /FirstChar, /LastChar and /Widths a simple font must have, from its program's widths. */
final class SimpleFontEntries {

    private SimpleFontEntries() {}

    static void complete(PDFont font, TreeSet<Integer> codes) throws IOException {
        if (!(font instanceof PDSimpleFont) || font instanceof PDType3Font || codes.isEmpty()) {
            return;
        }
        COSDictionary dict = font.getCOSObject();
        COSArray widths = ContentGraph.array(dict.getDictionaryObject(COSName.WIDTHS));
        int first = dict.getInt(COSName.FIRST_CHAR, -1);
        int last = dict.getInt(COSName.LAST_CHAR, -1);
        // Nothing changes when the existing array already spans both the lowest and the highest
        // used code.
        boolean covers = widths != null && first >= 0 && last >= first
                && widths.size() >= last - first + 1
                && first <= codes.first() && last >= codes.last();
        if (covers) {
            return;
        }
        // The old range is widened to take in the used codes, or replaced by them when /Widths or
        // a bound is missing; an old range of 32–126 with used codes 10 and 200 gives 10–200.
        int newFirst = first >= 0 && widths != null ? Math.min(first, codes.first()) : codes.first();
        int newLast = last >= 0 && widths != null ? Math.max(last, codes.last()) : codes.last();
        COSArray out = new COSArray();
        for (int code = newFirst; code <= newLast; code++) {
            // at indexes the old array; code 10 with /FirstChar 32 gives −22, so its width comes
            // from getWidthFromFont, as does any entry that is not a number.
            int at = code - first;
            if (widths != null && first >= 0 && at >= 0 && at < widths.size()
                    && widths.getObject(at) instanceof org.apache.pdfbox.cos.COSNumber n) {
                out.add(n);
            } else {
                out.add(new COSFloat(font.getWidthFromFont(code)));
            }
        }
        dict.setItem(COSName.FIRST_CHAR, COSInteger.get(newFirst));
        dict.setItem(COSName.LAST_CHAR, COSInteger.get(newLast));
        dict.setItem(COSName.WIDTHS, out);
    }
}
