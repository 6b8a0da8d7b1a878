package stirling.software.officeconvert.pdfa;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/** Resource look-ups shared by the scans over content. */
final class TransparencyScan {

    private TransparencyScan() {}

    /** The dictionary (or stream) named {@code name} in the {@code category} subdictionary of the resources; null
     * when any step is missing or not a dictionary. */
    static COSDictionary lookup(COSDictionary resources, COSName category, COSName name) {
        if (resources == null || name == null
                || !(resources.getDictionaryObject(category) instanceof COSDictionary entries)) {
            return null;
        }
        return entries.getDictionaryObject(name) instanceof COSDictionary d ? d : null;
    }
}
