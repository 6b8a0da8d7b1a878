/*
 * Supplies alternative text for codes of Type0 fonts in Adobe CJK collections when the existing
 * Unicode value looks like the raw code passed through. The font's own ToUnicode, parsed with
 * CodeReader.cmap, takes priority over this.
 */
package stirling.software.officeconvert.extract;

import org.apache.fontbox.cmap.CMap;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

import stirling.software.officeconvert.fonts.CodeReader;

final class CollectionText {

    private final PDType0Font font;
    private final CMap toUnicode;

    private CollectionText(PDType0Font font, CMap toUnicode) {
        this.font = font;
        this.toUnicode = toUnicode;
    }

    static CollectionText of(PDType0Font font) {
        if (!CidLookup.adobe(font)) {
            // Returns null for fonts outside Registry Adobe with an ordering in CJK_ORDERINGS, and
            // also when reading ToUnicode throws.
            return null;
        }
        try {
            COSBase declared = font.getCOSObject().getDictionaryObject(COSName.TO_UNICODE);
            return new CollectionText(font, declared instanceof COSStream ? CodeReader.cmap(declared) : null);
        } catch (RuntimeException e) {
            return null;
        }
    }

    String text(int code, String unicode) {
        // Only applies when unicode is one code point equal to the code, for example code 0x4E00
        // with text U+4E00.
        if (unicode.codePointCount(0, unicode.length()) != 1 || unicode.codePointAt(0) != code) {
            return null;
        }
        // A real ToUnicode entry for the code wins, so nothing is replaced.
        if (toUnicode != null && toUnicode.toUnicode(code) != null) {
            return null;
        }
        String text = CidLookup.text(font, code);
        // Results that UnicodeRecovery.privateUse flags are dropped, as is a null from
        // CidLookup.text.
        return text == null || UnicodeRecovery.privateUse(text) ? null : text;
    }
}
