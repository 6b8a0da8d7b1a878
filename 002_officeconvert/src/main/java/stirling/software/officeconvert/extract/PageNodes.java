/*
 * Classifies page-tree dictionaries as intermediate nodes or leaf pages without relying on Type
 * alone, so mistyped or untyped nodes can still be told apart. A dictionary matches at most one
 * test, and an untyped node with none of the checked keys matches neither.
 */
package stirling.software.officeconvert.extract;

import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;

/**
 * PDF page-tree node classification.
 */
public final class PageNodes {

    /** Page attributes inherited from an ancestor when absent on the leaf. */
    public static final List<COSName> INHERITED = List.of(
            COSName.RESOURCES, COSName.MEDIA_BOX, COSName.CROP_BOX, COSName.ROTATE);

    private PageNodes() {
    }

    /** A {@code /Type /Pages} node, or a node with {@code Kids} that is not typed {@code /Page}. */
    public static boolean intermediate(COSDictionary dictionary) {
        // Kids marks a node as intermediate unless it is explicitly typed Page, so a Page with a
        // stray Kids entry stays a leaf.
        return COSName.PAGES.equals(dictionary.getCOSName(COSName.TYPE))
                || dictionary.containsKey(COSName.KIDS)
                        && !COSName.PAGE.equals(dictionary.getCOSName(COSName.TYPE));
    }

    /** An explicit {@code /Type /Page}, or a node without Kids that is not {@code /Type /Pages}:
     *  an untyped one carrying Contents, MediaBox or Parent, or another typed one carrying a
     *  MediaBox or a Contents stream or array. */
    public static boolean leaf(COSDictionary dictionary) {
        COSName type = dictionary.getCOSName(COSName.TYPE);
        if (COSName.PAGE.equals(type)) return true;
        if (dictionary.containsKey(COSName.KIDS) || COSName.PAGES.equals(type)) return false;
        // Untyped nodes need only one of these keys to be present; its value is not checked.
        if (type == null) {
            return dictionary.containsKey(COSName.CONTENTS)
                    || dictionary.containsKey(COSName.MEDIA_BOX)
                    || dictionary.containsKey(COSName.PARENT);
        }
        // For other types, Contents counts only when it resolves to a stream or an array.
        COSBase contents = dictionary.getDictionaryObject(COSName.CONTENTS);
        return dictionary.containsKey(COSName.MEDIA_BOX)
                || contents instanceof COSStream || contents instanceof COSArray;
    }
}
