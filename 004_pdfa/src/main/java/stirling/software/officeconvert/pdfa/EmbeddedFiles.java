package stirling.software.officeconvert.pdfa;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/** Names of embedded file specifications. */
final class EmbeddedFiles {

    private EmbeddedFiles() {}

    /** The file name a specification gives, preferring the Unicode one; "attachment" if none. */
    static String fileName(COSDictionary spec) {
        for (COSName key : new COSName[] {COSName.UF, COSName.F, COSName.DOS, COSName.MAC, COSName.UNIX}) {
            String name = spec.getString(key);
            if (name != null && !name.isBlank()) {
                return name;
            }
        }
        return "attachment";
    }
}
