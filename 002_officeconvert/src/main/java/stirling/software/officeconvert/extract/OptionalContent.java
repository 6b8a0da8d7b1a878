/*
 * Decides whether content tagged with an optional-content membership should be treated as hidden,
 * using a document's optional-content properties. The factory reads the catalog's properties once
 * and precomputes view-state overrides from the default configuration's auto-state entries. hidden
 * then handles a membership either as an OCMD dictionary, checked through its VE expression or its
 * OCGs list and visibility policy, or as a single group. A group's state comes from the override
 * map first, then from the properties' enabled state. Every failure path falls back to visible,
 * and traversal is capped in breadth, depth and total operands.
 */
package stirling.software.officeconvert.extract;

import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentGroup;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;

final class OptionalContent {

    private static final COSName OCMD = COSName.getPDFName("OCMD");
    private static final COSName ALL_ON = COSName.getPDFName("AllOn");
    private static final COSName ANY_OFF = COSName.getPDFName("AnyOff");
    private static final COSName ALL_OFF = COSName.getPDFName("AllOff");
    private static final COSName VE = COSName.getPDFName("VE");
    private static final COSName AND = COSName.getPDFName("And");
    private static final COSName OR = COSName.getPDFName("Or");
    private static final COSName NOT = COSName.getPDFName("Not");
    private static final COSName AS = COSName.getPDFName("AS");
    private static final COSName EVENT = COSName.getPDFName("Event");
    private static final COSName CATEGORY = COSName.getPDFName("Category");
    private static final COSName USAGE = COSName.getPDFName("Usage");
    private static final COSName VIEW = COSName.getPDFName("View");
    private static final COSName VIEW_STATE = COSName.getPDFName("ViewState");
    private static final COSName OFF = COSName.getPDFName("OFF");

    /**
     * Caps on how many array entries are examined, how deeply VE arrays may nest, and how many
     * operands one VE evaluation may visit in total, bounding work on very large, deeply nested or
     * self-referencing structures.
     */
    private static final int MAX_GROUPS = 256;
    private static final int MAX_DEPTH = 16;
    private static final int MAX_OPERANDS = 4096;

    private final PDOptionalContentProperties properties;
    /**
     * Group dictionary to view state taken from the default configuration's auto-state; empty when
     * there are no properties. Keys are compared by identity, not by content.
     */
    private final Map<COSDictionary, Boolean> viewStates;

    private OptionalContent(PDOptionalContentProperties properties) {
        this.properties = properties;
        this.viewStates = properties == null ? Map.of() : viewStates(properties);
    }

    /**
     * Any runtime failure while reading the catalog yields an instance with no properties, for
     * which hidden always returns false.
     */
    static OptionalContent of(PDDocument document) {
        try {
            return new OptionalContent(
                    document == null ? null : document.getDocumentCatalog().getOCProperties());
        } catch (RuntimeException ignored) {
            return new OptionalContent(null);
        }
    }

    /**
     * Returns true only when the membership resolves to a dictionary that evaluates as off;
     * missing properties, a non-dictionary membership or a runtime failure all report visible,
     * including the exception thrown when the operand budget runs out.
     */
    boolean hidden(COSBase membership) {
        if (properties == null) return false;
        COSBase resolved = resolve(membership);
        if (!(resolved instanceof COSDictionary dict)) return false;
        try {
            // An OCMD is hidden when its visibility test fails; any other dictionary is treated as
            // a single group.
            if (OCMD.equals(dict.getCOSName(COSName.TYPE))) return !visible(dict);
            return off(dict);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private boolean visible(COSDictionary membership) {
        COSBase raw = membership.getDictionaryObject(VE);
        COSBase expression = resolve(raw);
        // A VE array takes precedence over OCGs and P; each evaluation gets a fresh budget of
        // MAX_OPERANDS, which all nested operands share through the one-element array.
        if (expression instanceof COSArray array) {
            return expression(array, 0, new int[] {MAX_OPERANDS});
        }
        COSBase rawGroups = membership.getDictionaryObject(COSName.OCGS);
        COSBase groups = resolve(rawGroups);
        int on = 0;
        int off = 0;
        // OCGs may be a single group or an array; non-dictionary array entries are skipped and
        // count toward neither total.
        if (groups instanceof COSDictionary group) {
            if (off(group)) off++;
            else on++;
        } else if (groups instanceof COSArray array) {
            for (int i = 0; i < Math.min(array.size(), MAX_GROUPS); i++) {
                COSBase member = resolve(array.get(i));
                if (member instanceof COSDictionary group) {
                    if (off(group)) off++;
                    else on++;
                }
            }
        }
        // No usable groups means the membership does not restrict visibility.
        if (on + off == 0) return true;
        // Policy trace with one group on and one off: AllOn gives false, AnyOff gives true, AllOff
        // gives false, and a missing or other P is treated as AnyOn and gives true.
        COSName policy = membership.getCOSName(COSName.P);
        if (ALL_ON.equals(policy)) return off == 0;
        if (ANY_OFF.equals(policy)) return off > 0;
        if (ALL_OFF.equals(policy)) return on == 0;
        return on > 0;
    }

    /**
     * Evaluates And, Or and Not arrays; malformed input (fewer than two entries, nesting past
     * MAX_DEPTH, a non-name head or an unknown operator) evaluates to visible.
     */
    private boolean expression(COSArray array, int depth, int[] remaining) {
        if (array.size() < 2 || depth > MAX_DEPTH) return true;
        COSBase head = resolve(array.get(0));
        if (!(head instanceof COSName operator)) return true;
        // Not looks only at its first operand.
        if (NOT.equals(operator)) return !operand(array.get(1), depth, remaining);
        boolean and = AND.equals(operator);
        if (!and && !OR.equals(operator)) return true;
        for (int i = 1; i < Math.min(array.size(), MAX_GROUPS); i++) {
            boolean value = operand(array.get(i), depth, remaining);
            // Short-circuits: And returns false at the first false operand and Or returns true at
            // the first true one; if the loop finishes, And yields true and Or yields false.
            if (and != value) return value;
        }
        return and;
    }

    private boolean operand(COSBase raw, int depth, int[] remaining) {
        // The shared budget drops before each operand, so more than MAX_OPERANDS operands across
        // all levels throws, and hidden turns that into visible.
        if (--remaining[0] < 0) throw new IllegalStateException("visibility expression too large");
        COSBase value = resolve(raw);
        if (value instanceof COSArray array) return expression(array, depth + 1, remaining);
        // Nested arrays recurse one level deeper; a group counts as true when it is not off, and
        // any other value counts as true.
        return !(value instanceof COSDictionary group) || !off(group);
    }

    /**
     * A view-state override wins over the enabled state recorded in the properties.
     */
    private boolean off(COSDictionary group) {
        Boolean viewed = viewStates.get(group);
        if (viewed != null) return !viewed;
        return !properties.isGroupEnabled(new PDOptionalContentGroup(group));
    }

    /**
     * Collects overrides from the D configuration's AS entries whose Event is View and whose
     * Category names View; for each listed group with a Usage View dictionary carrying ViewState,
     * the state is on unless it is OFF.
     */
    private static Map<COSDictionary, Boolean> viewStates(
            PDOptionalContentProperties properties) {
        Map<COSDictionary, Boolean> states = new IdentityHashMap<>();
        try {
            COSBase rawConfig =
                    properties.getCOSObject().getDictionaryObject(COSName.D);
            COSBase configObject = resolve(rawConfig);
            if (!(configObject instanceof COSDictionary config)) return states;
            COSBase autoObject = resolve(config.getDictionaryObject(AS));
            if (!(autoObject instanceof COSArray auto)) return states;
            for (int i = 0; i < Math.min(auto.size(), MAX_GROUPS); i++) {
                COSBase entryObject = resolve(auto.get(i));
                if (!(entryObject instanceof COSDictionary entry)) continue;
                if (!VIEW.equals(entry.getCOSName(EVENT))
                        || !names(entry.getDictionaryObject(CATEGORY), VIEW)) {
                    continue;
                }
                COSBase groupsObject = resolve(entry.getDictionaryObject(COSName.OCGS));
                if (!(groupsObject instanceof COSArray groups)) continue;
                for (int m = 0; m < Math.min(groups.size(), MAX_GROUPS); m++) {
                    COSBase groupObject = resolve(groups.get(m));
                    if (!(groupObject instanceof COSDictionary group)) continue;
                    COSBase usageObject = resolve(group.getDictionaryObject(USAGE));
                    if (!(usageObject instanceof COSDictionary usage)) continue;
                    COSBase viewObject = resolve(usage.getDictionaryObject(VIEW));
                    if (!(viewObject instanceof COSDictionary view)) continue;
                    if (view.getCOSName(VIEW_STATE) != null) {
                        states.put(group, !OFF.equals(view.getCOSName(VIEW_STATE)));
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // A failure part way through discards partial results, so callers never see a
            // half-built map.
            states.clear();
        }
        return states;
    }

    /**
     * True when the value is the wanted name or an array containing it, checking at most
     * MAX_GROUPS entries.
     */
    private static boolean names(COSBase raw, COSName wanted) {
        COSBase value = resolve(raw);
        if (value instanceof COSName name) return wanted.equals(name);
        if (value instanceof COSArray array) {
            for (int i = 0; i < Math.min(array.size(), MAX_GROUPS); i++) {
                if (wanted.equals(resolve(array.get(i)))) return true;
            }
        }
        return false;
    }

    /**
     * Follows one level of indirect reference; direct objects pass through unchanged.
     */
    private static COSBase resolve(COSBase value) {
        return value instanceof COSObject object ? object.getObject() : value;
    }
}
