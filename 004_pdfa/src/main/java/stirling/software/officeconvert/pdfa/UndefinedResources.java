/*
 * Rewrites a content stream one operation at a time, dropping or replacing operators that name a
 * resource absent from the dictionary chosen for that stream. The caller builds an instance per
 * content node through in, passing the map from glyphResources so Type 3 glyph streams are checked
 * against their font's resources. Every operation of the stream is then fed to fix in order, and
 * removed reports the count afterward. Order matters because fix tracks q/Q nesting and whether
 * the last Tf named an undefined font.
 */
package stirling.software.officeconvert.pdfa;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;

/**
 * Drops the operators of a content stream that name resources its resources dictionary does not
 * define, along with the text shown in an undefined font.
 */
final class UndefinedResources {

    /**
     * This may be null, in which case every named resource counts as undefined.
     */
    private final COSDictionary resources;

    /**
     * True after a Tf naming an undefined font; while set, text-showing operators are removed. A
     * Tf naming a defined font clears it.
     */
    private boolean textOff;

    /**
     * Holds textOff at each q. A Q with nothing saved leaves the current value unchanged.
     */
    private final Deque<Boolean> saved = new ArrayDeque<>();

    /**
     * Counts operations dropped or replaced, including those swapped for T*, Tw/Tc or BMC.
     */
    private int removed;

    private UndefinedResources(COSDictionary resources) {
        this.resources = resources;
    }

    /** Glyph streams draw with the resources of the font that calls them. */
    static Map<COSStream, COSDictionary> glyphResources(ContentGraph graph) {
        // Streams are keyed by identity, so each COSStream object maps to its own entry.
        Map<COSStream, COSDictionary> out = new IdentityHashMap<>();

        for (var e : graph.type3Fonts().entrySet()) {
            COSDictionary own = ContentGraph.dict(e.getKey().getDictionaryObject(COSName.RESOURCES));
            // The font's own Resources entry wins; otherwise the dictionary the graph pairs with
            // the font is used.
            COSDictionary res = own != null ? own : e.getValue();
            COSDictionary procs = ContentGraph.dict(e.getKey().getDictionaryObject(COSName.CHAR_PROCS));

            if (procs == null) {
                continue;
            }

            for (COSBase v : procs.getValues()) {
                // Indirect references are resolved so that streams reached through objects are
                // also mapped.
                COSBase s = v instanceof COSObject o ? o.getObject() : v;

                if (s instanceof COSStream stream) {
                    out.put(stream, res);
                }
            }
        }

        return out;
    }

    static UndefinedResources in(ContentGraph.Node node, Map<COSStream, COSDictionary> glyphs) {
        COSDictionary res;

        if (node.kind() == ContentGraph.Kind.GLYPH) {
            // A glyph node uses its font's resources when glyphResources knows the stream, and
            // otherwise the node's own.
            res = glyphs.containsKey(node.owner()) ? glyphs.get(node.owner()) : node.resources();
        }
        else {
            COSDictionary own = ContentGraph.dict(node.owner().getDictionaryObject(COSName.RESOURCES));

            res = own != null ? own : node.resources();
        }

        return new UndefinedResources(res);
    }

    int removed() {
        return removed;
    }

    /** Returns what replaces the operation: itself, nothing, or a form without the undefined name. */
    List<Object> fix(List<Object> operation) {
        // The operator is always the last element; its operands come before it.
        String op = ((Operator) operation.get(operation.size() - 1)).getName();

        switch (op) {
            case "q" -> saved.push(textOff);
            case "Q" -> textOff = saved.isEmpty() ? textOff : saved.pop();

            case "Tf" -> {
                boolean missing = operation.size() >= 2
                        && operation.get(0) instanceof COSName name
                        && !defined(COSName.FONT, name);

                textOff = missing;

                if (missing) {
                    removed++;

                    return List.of();
                }
            }

            case "gs" -> {
                return dropIfMissing(operation, COSName.EXT_G_STATE);
            }
            case "Do" -> {
                return dropIfMissing(operation, COSName.XOBJECT);
            }
            case "sh" -> {
                return dropIfMissing(operation, COSName.SHADING);
            }
            case "DP" -> {
                return dropIfMissing(operation, COSName.PROPERTIES);
            }
            case "BDC" -> {
                // A size of three means a tag, a property-list name and BDC. An inline dictionary
                // operand is not a COSName, so it is left alone.
                if (operation.size() == 3 && operation.get(1) instanceof COSName name
                        && !defined(COSName.PROPERTIES, name)) {
                    removed++;

                    // Keeping the tag as BMC leaves the matching EMC balanced.
                    return List.of(operation.get(0), Operator.getOperator("BMC"));
                }
            }
            case "Tj", "TJ" -> {
                if (textOff) {
                    removed++;

                    return List.of();
                }
            }
            case "'" -> {
                if (textOff) {
                    removed++;

                    // The quote operator moves to the next line and then shows text, so T* keeps
                    // the line move without the text.
                    return List.of(Operator.getOperator("T*"));
                }
            }
            case "\"" -> {
                if (textOff) {
                    removed++;

                    List<Object> out = new ArrayList<>();

                    // The double-quote operator sets word spacing, character spacing, then moves
                    // and shows. For example, 2 1 (x) " becomes 2 Tw 1 Tc T*. Non-string spacing
                    // operands are kept so later text still spaces correctly.
                    if (operation.size() == 4 && !(operation.get(0) instanceof COSString)
                            && !(operation.get(1) instanceof COSString)) {
                        out.add(operation.get(0));
                        out.add(Operator.getOperator("Tw"));
                        out.add(operation.get(1));
                        out.add(Operator.getOperator("Tc"));
                    }

                    out.add(Operator.getOperator("T*"));

                    return out;
                }
            }
            default -> {
            }
        }

        return operation;
    }

    private List<Object> dropIfMissing(List<Object> operation, COSName kind) {
        // The resource name is the operand just before the operator.
        if (operation.size() >= 2 && operation.get(operation.size() - 2) instanceof COSName name
                && !defined(kind, name)) {
            removed++;

            return List.of();
        }

        return operation;
    }

    private boolean defined(COSName kind, COSName name) {
        COSDictionary part = resources == null ? null
                : ContentGraph.dict(resources.getDictionaryObject(kind));

        // A name is defined only when the subdictionary for that kind has an entry for it.
        return part != null && part.getDictionaryObject(name) != null;
    }

}
