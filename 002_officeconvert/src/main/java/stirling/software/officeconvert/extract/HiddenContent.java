package stirling.software.officeconvert.extract;

import java.util.List;
import java.util.Set;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;

/**
 * Tracks marked content that belongs to a hidden optional-content layer, so that painting inside
 * it can be suppressed while the rest of the content stream runs unchanged.
 */
public final class HiddenContent {

    /** Path-painting operators; inside a hidden layer they are replaced by {@link #END_PATH}. */
    private static final Set<String> PATH_PAINTING = Set.of("S", "s", "f", "F", "f*", "B", "B*", "b", "b*");

    /** Operators that paint without a path; inside a hidden layer they are dropped. */
    private static final Set<String> PAINTING = Set.of("sh", "Do", "BI");

    /** The only operator ending a path without painting one. */
    private static final Operator END_PATH = Operator.getOperator("n");

    private final OptionalContent layers;
    private int depth;

    HiddenContent(OptionalContent layers) {
        this.layers = layers;
    }

    /** The hidden layers of a document. */
    public static HiddenContent of(PDDocument document) {
        return new HiddenContent(OptionalContent.of(document));
    }

    /**
     * Tracks the operator, and returns the operator to run in its place, or null to skip it.
     */
    public Operator painted(Operator operator, List<COSBase> operands, PDResources resources) {
        operator(operator.getName(), operands, resources);
        if (depth == 0) return operator;
        if (PATH_PAINTING.contains(operator.getName())) return END_PATH;
        return PAINTING.contains(operator.getName()) ? null : operator;
    }

    /** Forgets any hidden layer that is open. */
    public void reset() {
        depth = 0;
    }

    /** Whether the content is currently inside a hidden layer. */
    public boolean active() {
        return depth > 0;
    }

    void operator(String name, List<COSBase> operands, PDResources resources) {
        switch (name) {
            case "BDC" -> {
                if (depth > 0) {
                    depth++;
                } else if (operands.size() >= 2
                        && COSName.OC.equals(operands.get(0))
                        && layers.hidden(properties(operands.get(1), resources))) {
                    depth = 1;
                }
            }
            case "BMC" -> {
                if (depth > 0) depth++;
            }
            case "EMC" -> {
                if (depth > 0) depth--;
            }
            default -> {}
        }
    }

    /** Whether an XObject's own {@code OC} entry hides it. */
    public boolean hidden(PDXObject object) {
        return object != null
                && layers.hidden(object.getCOSObject().getDictionaryObject(COSName.OC));
    }

    /** The properties dictionary a Properties name resolves to, or an inline one. */
    private static COSBase properties(COSBase operand, PDResources resources) {
        if (operand instanceof COSDictionary inline) return inline;
        if (operand instanceof COSName name
                && resources != null
                && resources.getCOSObject().getDictionaryObject(COSName.PROPERTIES)
                        instanceof COSDictionary named) {
            return named.getDictionaryObject(name);
        }
        return null;
    }
}
