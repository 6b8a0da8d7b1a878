/*
 * Reads the first four decoded bytes of a descriptor's FontFile3 stream to tell an OpenType
 * program, which begins with "OTTO", from a bare CFF one. It then writes the matching Subtype on
 * that stream in place. Bare CFF is labelled CIDFontType0C when the caller says the font is
 * composite, and Type1C otherwise.
 */
package stirling.software.officeconvert.pdfa;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;

/** Sets the /Subtype of an embedded /FontFile3 to the kind of program it holds. */
final class FontFileSubtype {

    private static final COSName TYPE1C = COSName.getPDFName("Type1C");
    private static final COSName CID_TYPE0C = COSName.getPDFName("CIDFontType0C");
    private static final COSName OPEN_TYPE = COSName.getPDFName("OpenType");

    private FontFileSubtype() {}

    /** Returns a note for the report when the Subtype was changed, else null. */
    static String fix(PDDocument doc, COSDictionary fontDescriptor, boolean composite, PdfALevel level)
            throws IOException {
        // A descriptor with no FontFile3 stream, such as one with FontFile, FontFile2 or no
        // program at all, is left alone.
        if (!(fontDescriptor.getDictionaryObject(COSName.FONT_FILE3) instanceof COSStream file)) {
            return null;
        }
        byte[] head = new byte[4];
        int n;
        try (InputStream in = file.createInputStream()) {
            // A stream shorter than four bytes leaves n below 4, so it can never be taken for
            // OpenType.
            n = in.readNBytes(head, 0, 4);
        }
        COSName wanted;
        if (n == 4 && head[0] == 'O' && head[1] == 'T' && head[2] == 'T' && head[3] == 'O') {
            wanted = OPEN_TYPE;
        } else {
            wanted = composite ? CID_TYPE0C : TYPE1C;
        }
        COSName current = file.getCOSName(COSName.SUBTYPE);
        // A missing Subtype gives a null current, which never equals wanted, so a missing entry is
        // always written.
        if (wanted.equals(current)) {
            return null;
        }
        file.setItem(COSName.SUBTYPE, wanted);
        return "Set the Subtype of an embedded font program to " + wanted.getName();
    }
}
