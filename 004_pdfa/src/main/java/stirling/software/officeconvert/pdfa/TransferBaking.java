/*
 * Bakes PDF transfer functions (the TR and TR2 entries of graphics states) into the colours,
 * images, forms and patterns they affect, then strips those entries from every graphics state. run
 * first checks whether any graphics state in the graph's resources has a non-identity transfer. If
 * none does, it only removes the entries. Otherwise it walks each page and appearance stream,
 * tracking the transfer and the stroke and fill colours across q/Q. It rewrites colour operators
 * as transferred RGB and points Do and scn at copies baked per (object, transfer) pair. Instance
 * maps cache parsed transfers, baked copies and XObject uses, and the lost and wroteRgb flags
 * decide the warnings and the colour registration made after the walk.
 */
package stirling.software.officeconvert.pdfa;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.common.function.PDFunction;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDInlineImage;

import stirling.software.officeconvert.extract.ImageBudget;
import stirling.software.officeconvert.extract.PdfFiles;

final class TransferBaking {

    /**
     * Graphics-state key that takes precedence over /TR in transfer() whenever it is present and
     * not /Default.
     */
    private static final COSName TR2 = COSName.getPDFName("TR2");

    /**
     * Nesting limit for forms and patterns reached through Do, scn and containsTransfer. Objects
     * deeper than this are left unbaked and are treated as holding no transfer.
     */
    private static final int MAX_DEPTH = 12;

    /**
     * Samples per channel in a lookup table. The count matches the 0..255 index that apply derives
     * from x * 255.
     */
    private static final int SAMPLES = 256;

    /**
     * The single identity instance: parse returns it for every near-identity transfer. That lets
     * content detect a transfer change with a reference comparison (next != st.transfer).
     */
    private static final Transfer IDENTITY = new Transfer(null);

    private final PDDocument doc;

    /**
     * A transfer sampled into one lookup table per channel, with 16-bit outputs. A null table
     * means identity, so callers check identity() before apply, which would otherwise dereference
     * null.
     */
    private static final class Transfer {

        /**
         * Indexed lut[channel][sample], with values 0..65535. It has one row for a single
         * function, or three rows taken from a four-entry TR array.
         */
        final int[][] lut;

        Transfer(int[][] lut) {
            this.lut = lut;
        }

        boolean identity() {
            return lut == null;
        }

        /**
         * Clamps v to [0,1], scales it to 0..255 and interpolates linearly between neighbouring
         * samples. A channel past the last row uses the last row, so a one-row table serves red,
         * green and blue alike. Example: v = 0.5 gives x = 127.5, i = 127 and f = 0.5, so the
         * result is the mean of t[127] and t[128], divided by 65535.
         */
        float apply(int channel, float v) {
            int[] t = lut[Math.min(channel, lut.length - 1)];
            float x = Math.max(0f, Math.min(1f, v)) * 255f;
            int i = (int) Math.floor(x);
            // Reached only when v clamps to 1 (x = 255). Without it, t[i + 1] would index past the
            // table.
            if (i >= 255) {
                return t[255] / 65535f;
            }
            float f = x - i;
            return (t[i] * (1 - f) + t[i + 1] * f) / 65535f;
        }

        /**
         * 8-bit form used for pixels. Example: v = 255 becomes 1f, then t[255] / 65535 * 255,
         * rounded.
         */
        int apply8(int channel, int v) {
            return Math.round(apply(channel, v / 255f) * 255f);
        }
    }

    /**
     * The colour last set for stroking or filling, kept two ways. The tokens that set it can be
     * replayed unchanged, and its space and components can be converted to RGB. The defaults are
     * DeviceGray 0, replayed as "0 G" or "0 g".
     */
    private static final class Colour {
        /**
         * Operands to replay when the transfer returns to identity. After CS or cs this list also
         * holds the space name and the operator itself.
         */
        List<Object> original = List.of(COSInteger.ZERO);
        /**
         * Operator appended after original by emit. It is null when original already ends with its
         * own CS or cs operator.
         */
        String originalOp;
        PDColorSpace space = PDDeviceGray.INSTANCE;
        float[] values = {0f};
        /**
         * Pattern name from the last SC or SCN whose final operand was a name. spaceName is the
         * resource name from the last CS or cs, replayed before SC operands so that the colour
         * space is restored too.
         */
        COSName pattern;
        COSName spaceName;
        /**
         * False while the starting colour is unknown: form content entered with defaultColour
         * false, before it sets its own colour. A gs switch cannot re-emit such a colour.
         */
        boolean known = true;

        Colour(boolean stroke) {
            this.originalOp = stroke ? "G" : "g";
        }

        /**
         * Shares values and original with the source. The operator handlers in content only ever
         * assign new arrays and lists to these fields and never modify them in place.
         */
        Colour copy(boolean stroke) {
            Colour c = new Colour(stroke);
            c.original = original;
            c.originalOp = originalOp;
            c.space = space;
            c.values = values;
            c.pattern = pattern;
            c.spaceName = spaceName;
            c.known = known;
            return c;
        }
    }

    /**
     * What q saves and Q restores. copy duplicates both colours because the handlers overwrite
     * Colour fields in place.
     */
    private static final class State {
        Transfer transfer;
        Colour stroke;
        Colour fill;

        State(Transfer transfer, Colour stroke, Colour fill) {
            this.transfer = transfer;
            this.stroke = stroke;
            this.fill = fill;
        }

        State copy() {
            return new State(transfer, stroke.copy(true), fill.copy(false));
        }
    }

    /**
     * Cache key for baked. Transfer does not override equals, so transfers compare by identity.
     * Graphics states that refer to one transfer object still share an entry, because the
     * transfers map yields a single Transfer per object.
     */
    private record Key(COSBase object, Transfer transfer) {}

    /**
     * Parsed transfer per TR or TR2 object, keyed by identity.
     */
    private final Map<COSBase, Transfer> transfers = new IdentityHashMap<>();
    /**
     * Result per graphics-state dictionary, including null for a state that sets no transfer.
     */
    private final Map<COSDictionary, Transfer> states = new IdentityHashMap<>();
    /**
     * Replacement image, form or pattern per (source, transfer) pair. Forms and patterns are
     * stored here before their content is rewritten, so a self-reference finds the copy instead of
     * recursing again.
     */
    private final Map<Key, COSBase> baked = new HashMap<>();
    /**
     * Memo for containsTransfer(COSStream, int). A placeholder false is entered before the
     * recursion.
     */
    private final Map<COSStream, Boolean> containsTransfer = new IdentityHashMap<>();
    /**
     * Per resource dictionary and XObject name, whether any Do kept the original. Values merge
     * with OR, so a single unreplaced use keeps the entry alive in dropReplaced.
     */
    private final Map<COSDictionary, Map<COSName, Boolean>> uses = new IdentityHashMap<>();
    /**
     * Resource dictionaries made by copyDict during this run. dropReplaced may edit them even when
     * a non-root node also uses them.
     */
    private final Map<COSDictionary, Boolean> fresh = new IdentityHashMap<>();
    /**
     * Set whenever a transfer's effect could not be reproduced somewhere. It adds the second
     * warning in run.
     */
    private boolean lost;
    /**
     * Set whenever DeviceRGB colour or image data is written. run then reports the "rg" operator
     * to colours.
     */
    private boolean wroteRgb;

    private TransferBaking(PDDocument doc) {
        this.doc = doc;
    }

    /**
     * The order matters. The scan decides whether anything needs baking at all. dropReplaced needs
     * uses gathered from every node. dropTransfers runs only after the walk, because transfer()
     * reads TR and TR2 when it first meets a state.
     */
    static void run(PDDocument doc, ContentGraph graph, Report report, DeviceColours colours)
            throws IOException {
        TransferBaking b = new TransferBaking(doc);
        // Becomes true only if some graphics state in the graph's resources has a non-identity
        // transfer.
        boolean any = false;
        for (COSDictionary res : graph.resources()) {
            COSDictionary gs = ContentGraph.dict(res.getDictionaryObject(COSName.EXT_G_STATE));
            if (gs == null) {
                continue;
            }
            for (COSName k : gs.keySet()) {
                COSDictionary state = ContentGraph.dict(gs.getDictionaryObject(k));
                if (state != null) {
                    Transfer t = b.transfer(state);
                    any |= t != null && !t.identity();
                }
            }
        }
        // Only identity transfers were found. Removing them changes no rendering, so content is
        // not rewritten and no warning is given.
        if (!any) {
            dropTransfers(graph);
            return;
        }
        for (ContentGraph.Node n : graph.nodes()) {
            PdfFiles.stopIfInterrupted();
            // Only pages and appearance streams are entered as roots. Forms and patterns are
            // reached through Do and scn, so each is baked under the transfer in effect where it
            // is drawn.
            if (n.kind() != ContentGraph.Kind.PAGE && n.kind() != ContentGraph.Kind.APPEARANCE) {
                continue;
            }
            // Starts from the identity transfer with the default colour known. A null result means
            // nothing changed, and the node's streams are left untouched.
            List<Object> out = b.content(n.streams(), n.resources(), IDENTITY, 0, true);
            if (out != null) {
                ContentTokens.replace(n, out);
            }
        }
        b.dropReplaced(graph);
        dropTransfers(graph);
        if (b.wroteRgb) {
            colours.operator("rg");
        }
        report.warn("Applied transfer functions, which PDF/A does not allow, to the colours they change");
        if (b.lost) {
            report.warn(
                    "Some transfer functions could not be applied to the content they change");
        }
    }

    // Removes the transfer functions from every graphics state once their effect is in the colours.
    private static void dropTransfers(ContentGraph graph) {
        for (COSDictionary res : graph.resources()) {
            COSDictionary gs = ContentGraph.dict(res.getDictionaryObject(COSName.EXT_G_STATE));
            // A resource dictionary without ExtGState is iterated as an empty list.
            for (COSBase v : gs == null ? List.<COSBase>of() : gs.getValues()) {
                COSDictionary state = ContentGraph.dict(v);
                if (state != null) {
                    state.removeItem(COSName.TR);
                    state.removeItem(TR2);
                }
            }
        }
    }

    /**
     * Removes XObject entries whose every use was replaced by a baked copy, skipping resource
     * dictionaries shared with forms unless they are copies made here.
     */
    private void dropReplaced(ContentGraph graph) {
        // Resource dictionaries of nodes other than pages and appearances. Their original entries
        // may still be drawn from content that this walk did not redirect.
        Map<COSDictionary, Boolean> shared = new IdentityHashMap<>();
        for (ContentGraph.Node n : graph.nodes()) {
            if (n.resources() != null
                    && n.kind() != ContentGraph.Kind.PAGE
                    && n.kind() != ContentGraph.Kind.APPEARANCE) {
                shared.put(n.resources(), Boolean.TRUE);
            }
        }
        for (Map.Entry<COSDictionary, Map<COSName, Boolean>> e : uses.entrySet()) {
            COSDictionary res = e.getKey();
            if (shared.containsKey(res) && !fresh.containsKey(res)) {
                continue;
            }
            COSDictionary xobjects = ContentGraph.dict(res.getDictionaryObject(COSName.XOBJECT));
            for (Map.Entry<COSName, Boolean> use : e.getValue().entrySet()) {
                // A false value means every Do met for this name was redirected to a baked copy,
                // so this dictionary's original entry has no remaining use.
                if (xobjects != null && !use.getValue()) {
                    xobjects.removeItem(use.getKey());
                }
            }
        }
    }

    /** The transfer in effect for a graphics state, or {@code null} when it sets none. */
    private Transfer transfer(COSDictionary gs) {
        // Tests containsKey rather than the value, so that a cached null (no transfer) is also
        // reused.
        if (states.containsKey(gs)) {
            return states.get(gs);
        }
        // TR2 wins unless it is absent or /Default, in which case TR is read. Example: TR2
        // /Default with a TR function uses the TR function.
        COSBase tr = gs.getDictionaryObject(TR2);
        if (tr == null || COSName.DEFAULT.equals(tr)) {
            tr = gs.getDictionaryObject(COSName.TR);
        }
        // A name such as /Identity parses to IDENTITY, since name entries are sampled as y = x.
        Transfer t = tr == null ? null : transfers.computeIfAbsent(tr, TransferBaking::parse);
        states.put(gs, t);
        return t;
    }

    /**
     * Turns a TR or TR2 value into sampled tables. A four-entry array contributes its first three
     * functions as the red, green and blue rows, because all baked output is RGB. Any other value
     * becomes a single row.
     */
    private static Transfer parse(COSBase tr) {
        List<COSBase> functions = new ArrayList<>();
        if (tr instanceof COSArray a) {
            // An array of any other length, or one holding a name, is taken as identity and
            // nothing is baked for it.
            if (a.size() != 4) {
                return IDENTITY;
            }
            for (int i = 0; i < 4; i++) {
                if (a.getObject(i) instanceof COSName) {
                    return IDENTITY;
                }
            }
            for (int i = 0; i < 3; i++) {
                functions.add(a.getObject(i));
            }
        } else {
            functions.add(tr);
        }
        // Each function is sampled at 256 evenly spaced inputs, x = i / 255.
        int[][] lut = new int[functions.size()][SAMPLES];
        boolean identity = true;
        for (int c = 0; c < functions.size(); c++) {
            COSBase f = functions.get(c);
            PDFunction fn = null;
            // A name entry, or a function that cannot be built, leaves fn null, and that row
            // samples as y = x.
            if (!(f instanceof COSName)) {
                try {
                    fn = PDFunction.create(f);
                } catch (IOException | RuntimeException e) {
                    fn = null;
                }
            }
            for (int i = 0; i < SAMPLES; i++) {
                float x = i / (float) (SAMPLES - 1);
                float y = x;
                if (fn != null) {
                    try {
                        float[] r = fn.eval(new float[] {x});
                        // Empty or non-finite results keep y = x. Other results are clamped to
                        // [0,1]. An evaluation failure also falls back to x for that sample.
                        if (r.length > 0 && Float.isFinite(r[0])) {
                            y = Math.max(0f, Math.min(1f, r[0]));
                        }
                    } catch (IOException | RuntimeException e) {
                        y = x;
                    }
                }
                lut[c][i] = Math.round(y * 65535f);
                // Counts as identity only if every sample lies within 64 of the 16-bit identity
                // value. That is 64/257, about a quarter of one 8-bit step.
                identity &= Math.abs(lut[c][i] - Math.round(x * 65535f)) <= 0x40;
            }
        }
        return identity ? IDENTITY : new Transfer(lut);
    }

    /**
     * Whether the resources, or the forms and patterns they name, hold a graphics state with a
     * non-trivial transfer.
     */
    private boolean containsTransfer(COSDictionary resources, int depth) {
        // Null resources, or nesting past MAX_DEPTH, report no transfer.
        if (resources == null || depth > MAX_DEPTH) {
            return false;
        }
        COSDictionary gs = ContentGraph.dict(resources.getDictionaryObject(COSName.EXT_G_STATE));
        if (gs != null) {
            for (COSName k : gs.keySet()) {
                COSDictionary state = ContentGraph.dict(gs.getDictionaryObject(k));
                Transfer t = state == null ? null : transfer(state);
                if (t != null && !t.identity()) {
                    return true;
                }
            }
        }
        // Recurses only into non-image XObject streams and pattern streams. Shading pattern
        // dictionaries and images hold no graphics states.
        for (COSName category : List.of(COSName.XOBJECT, COSName.PATTERN)) {
            COSDictionary d = ContentGraph.dict(resources.getDictionaryObject(category));
            if (d == null) {
                continue;
            }
            for (COSName k : d.keySet()) {
                if (d.getDictionaryObject(k) instanceof COSStream s
                        && !COSName.IMAGE.equals(s.getCOSName(COSName.SUBTYPE))
                        && containsTransfer(s, depth + 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean containsTransfer(COSStream s, int depth) {
        Boolean known = containsTransfer.get(s);
        if (known != null) {
            return known;
        }
        // The placeholder breaks cycles: a form met again during its own check reads false instead
        // of recursing.
        containsTransfer.put(s, false);
        boolean r = containsTransfer(ContentGraph.dict(s.getDictionaryObject(COSName.RESOURCES)),
                depth);
        containsTransfer.put(s, r);
        return r;
    }

    /**
     * Replays the token stream into out while tracking the graphics state, and rewrites what the
     * transfer in effect changes. It returns the new tokens, or null when nothing changed or the
     * stream could not be parsed. entry is the transfer in force on entry. defaultColour tells
     * whether the starting colours are known.
     */
    private List<Object> content(
            List<COSStream> streams, COSDictionary resources, Transfer entry, int depth,
            boolean defaultColour)
            throws IOException {
        List<Object> tokens;
        try {
            tokens = ContentTokens.parse(streams);
        } catch (IOException e) {
            // rethrowFatal may rethrow. Otherwise the stream is kept as is, and lost is set only
            // if a non-identity transfer applied to it.
            Decoded.rethrowFatal(e);
            lost |= !entry.identity();
            return null;
        }
        PDResources pdRes = resources == null ? null : new PDResources(resources);
        List<Object> out = new ArrayList<>(tokens.size() + 16);
        Deque<State> stack = new ArrayDeque<>();
        State st = initial(entry, defaultColour);
        boolean changed = false;
        int start = 0;
        for (int i = 0; i < tokens.size(); i++) {
            if (!(tokens.get(i) instanceof Operator op)) {
                continue;
            }
            // Operands are all non-operator tokens since the previous operator.
            List<Object> operands = tokens.subList(start, i);
            start = i + 1;
            String name = op.getName();
            // Upper-case operators (G, RG, K, CS, SC, SCN) set the stroking colour, and lower-case
            // ones set the fill.
            boolean stroke = !name.isEmpty() && Character.isUpperCase(name.charAt(0));
            Transfer t = st.transfer;
            switch (name) {
                case "q" -> stack.push(st.copy());
                // An unbalanced Q restores the initial state instead of failing.
                case "Q" -> st = stack.isEmpty() ? initial(entry, defaultColour) : stack.pop();
                case "gs" -> {
                    COSDictionary gs =
                            operands.size() == 1 && operands.get(0) instanceof COSName gn
                                    ? TransparencyScan.lookup(
                                            resources, COSName.EXT_G_STATE, gn)
                                    : null;
                    Transfer next = gs == null ? null : transfer(gs);
                    // A state that sets no transfer (null) keeps the current one. Only a real
                    // change keeps the gs operator and then re-emits both known colours under the
                    // new transfer: the original operators for identity, or transferred RGB
                    // otherwise.
                    if (next != null && next != st.transfer) {
                        st.transfer = next;
                        out.addAll(operands);
                        out.add(op);
                        if (st.stroke.known) {
                            emit(out, st.stroke, true, next, resources, pdRes, depth);
                        }
                        if (st.fill.known) {
                            emit(out, st.fill, false, next, resources, pdRes, depth);
                        }
                        // A colour that cannot be re-emitted under a non-identity transfer keeps
                        // its untransferred value, which counts as lost.
                        lost |= !next.identity() && (!st.stroke.known || !st.fill.known);
                        changed = true;
                        continue;
                    }
                }
                // Records a device colour, then rewrites it as RGB if a transfer applies. Example:
                // "0.2 g" under y = 1 - x converts to grey 0.2 on every channel and becomes "0.8
                // 0.8 0.8 rg". Non-numeric operands leave the colour untouched and the operator
                // copied through.
                case "G", "g", "RG", "rg", "K", "k" -> {
                    Colour c = colour(st, stroke);
                    float[] v = numbers(operands);
                    if (v != null) {
                        c.space =
                                switch (name.toLowerCase()) {
                                    case "g" -> PDDeviceGray.INSTANCE;
                                    case "rg" -> PDDeviceRGB.INSTANCE;
                                    default -> PDDeviceCMYK.INSTANCE;
                                };
                        c.values = v;
                        c.original = new ArrayList<>(operands);
                        c.originalOp = name;
                        c.pattern = null;
                        c.spaceName = null;
                        c.known = true;
                    }
                    if (!t.identity() && v != null) {
                        rgb(out, c, stroke, t);
                        changed = true;
                        continue;
                    }
                }
                case "CS", "cs" -> {
                    Colour c = colour(st, stroke);
                    if (operands.size() == 1 && operands.get(0) instanceof COSName csName) {
                        PDColorSpace cs = space(csName, pdRes);
                        if (cs != null) {
                            c.space = cs;
                            c.spaceName = csName;
                            // A Pattern space has no components to start from. Other spaces start
                            // from their initial colour, which is transferred just below.
                            c.values =
                                    cs instanceof PDPattern
                                            ? new float[0]
                                            : cs.getInitialColor().getComponents();
                            c.pattern = null;
                            c.original = List.of(csName, Operator.getOperator(name));
                            c.originalOp = null;
                            c.known = true;
                        }
                    }
                    // When the current space is Pattern, nothing is rewritten here, because the
                    // pattern is baked when scn names it.
                    if (!t.identity() && !(c.space instanceof PDPattern)) {
                        // Keep the colour space operator, then set the transferred initial colour
                        // as RGB.
                        out.addAll(operands);
                        out.add(op);
                        rgb(out, c, stroke, t);
                        changed = true;
                        continue;
                    }
                }
                case "SC", "SCN", "sc", "scn" -> {
                    Colour c = colour(st, stroke);
                    // A trailing name selects a pattern. Any numbers before it are the components
                    // of an uncoloured pattern.
                    COSName pat =
                            !operands.isEmpty()
                                            && operands.get(operands.size() - 1)
                                                    instanceof COSName pn
                                    ? pn
                                    : null;
                    float[] v = numbers(pat == null ? operands : operands.subList(0, operands.size() - 1));
                    if (v != null) {
                        c.values = v;
                        c.pattern = pat;
                        List<Object> orig = new ArrayList<>();
                        // The space name is prepended so that replaying original restores the
                        // colour space as well as the components.
                        if (c.spaceName != null) {
                            orig.add(c.spaceName);
                            orig.add(Operator.getOperator(stroke ? "CS" : "cs"));
                        }
                        orig.addAll(operands);
                        c.original = orig;
                        c.originalOp = name;
                    }
                    if (!t.identity() && v != null) {
                        if (pat != null) {
                            List<Object> p =
                                    pattern(c, stroke, t, resources, pdRes, depth);
                            if (p != null) {
                                out.addAll(p);
                                changed = true;
                                continue;
                            }
                            // A pattern that could not be baked is counted as lost, and break
                            // copies the original operator through.
                            lost = true;
                            break;
                        }
                        rgb(out, c, stroke, t);
                        changed = true;
                        continue;
                    }
                }
                // Shadings are not converted; under a non-identity transfer they are only counted
                // as lost.
                case "sh" -> lost |= !st.transfer.identity();
                case "Do" -> {
                    if (operands.size() == 1 && operands.get(0) instanceof COSName xn) {
                        // Returns the name of a baked replacement, or null to keep the original.
                        COSName replacement = xobject(xn, t, resources, depth);
                        if (resources != null) {
                            uses.computeIfAbsent(resources, k -> new HashMap<>())
                                    .merge(xn, replacement == null, Boolean::logicalOr);
                        }
                        if (replacement != null) {
                            out.add(replacement);
                            out.add(op);
                            changed = true;
                            continue;
                        }
                    }
                }
                case "BI" -> {
                    // The operator carries the inline image's parameters and data. A successful
                    // bake replaces it with a new BI operator holding RGB data.
                    if (!t.identity()) {
                        Operator image = inline(op, t, pdRes);
                        if (image != null) {
                            out.add(image);
                            changed = true;
                            continue;
                        }
                    }
                }
                default -> {}
            }
            // Reached by every operator that was not rewritten above, which is copied through with
            // its operands.
            out.addAll(operands);
            out.add(op);
        }
        return changed ? out : null;
    }

    /**
     * The entry transfer with DeviceGray black for both colours. Both are marked unknown when
     * defaultColour is false.
     */
    private static State initial(Transfer entry, boolean defaultColour) {
        State st = new State(entry, new Colour(true), new Colour(false));
        st.stroke.known = defaultColour;
        st.fill.known = defaultColour;
        return st;
    }

    private static Colour colour(State st, boolean stroke) {
        return stroke ? st.stroke : st.fill;
    }

    /**
     * Re-establishes colour c after a gs switch. Identity replays the original tokens. A Pattern
     * space rebuilds the selection only when a pattern was named. Any other space becomes
     * transferred RGB.
     */
    private void emit(
            List<Object> out, Colour c, boolean stroke, Transfer t, COSDictionary resources,
            PDResources pdRes, int depth)
            throws IOException {
        if (t.identity()) {
            out.addAll(c.original);
            if (c.originalOp != null) {
                out.add(Operator.getOperator(c.originalOp));
            }
        } else if (c.space instanceof PDPattern) {
            if (c.pattern != null) {
                List<Object> p = pattern(c, stroke, t, resources, pdRes, depth);
                if (p != null) {
                    out.addAll(p);
                } else {
                    lost = true;
                }
            }
        } else {
            rgb(out, c, stroke, t);
        }
    }

    /**
     * Converts through the colour's space and applies the transfer per channel. It rounds to four
     * decimals, for example 0.123456 gives 1234.56, then 1235, then 0.1235. A colour that cannot
     * be converted is written as black and counted as lost.
     */
    private void rgb(List<Object> out, Colour c, boolean stroke, Transfer t) {
        float[] rgb = toRgb(c.space, c.values);
        if (rgb == null) {
            lost = true;
            rgb = new float[] {0f, 0f, 0f};
        }
        for (int i = 0; i < 3; i++) {
            out.add(new COSFloat(Math.round(t.apply(i, rgb[i]) * 10000) / 10000f));
        }
        out.add(Operator.getOperator(stroke ? "RG" : "rg"));
        wroteRgb = true;
    }

    private static float[] toRgb(PDColorSpace cs, float[] v) {
        try {
            // Pattern spaces, too few components, or any failed conversion give null.
            if (cs == null || cs instanceof PDPattern || v.length < cs.getNumberOfComponents()) {
                return null;
            }
            float[] r = cs.toRGB(v);
            return r == null || r.length < 3 ? null : r;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static PDColorSpace space(COSName name, PDResources res) {
        try {
            return PDColorSpace.create(name, res);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The operands as numbers, or {@code null} when any is not one (a pattern's name). */
    private static float[] numbers(List<Object> operands) {
        // An empty operand list yields an empty array, not null.
        float[] v = new float[operands.size()];
        for (int i = 0; i < v.length; i++) {
            if (!(operands.get(i) instanceof COSNumber n)) {
                return null;
            }
            v[i] = n.floatValue();
        }
        return v;
    }

    /**
     * Appends "_tr" and the first free counter, for example Im1 becomes Im1_tr1, or Im1_tr2 if
     * Im1_tr1 is taken.
     */
    private static COSName unique(COSDictionary category, COSName base) {
        for (int n = 1; ; n++) {
            COSName candidate = COSName.getPDFName(base.getName() + "_tr" + n);
            if (!category.containsKey(candidate)) {
                return candidate;
            }
        }
    }

    /** The name {@code value} is reachable under, or a newly unique one to give it. */
    private static COSName register(
            COSDictionary resources, COSName category, COSName base, COSBase value) {
        // Creates the category dictionary when the resources lack one.
        COSDictionary d = ContentGraph.dict(resources.getDictionaryObject(category));
        if (d == null) {
            d = new COSDictionary();
            resources.setItem(category, d);
        }
        for (COSName k : d.keySet()) {
            // Matches the value held either directly or through an indirect reference. Repeated
            // registration of one baked copy in the same dictionary therefore reuses a single
            // name.
            if (d.getItem(k) == value || d.getDictionaryObject(k) == value) {
                return k;
            }
        }
        COSName n = unique(d, base);
        d.setItem(n, value);
        return n;
    }

    /**
     * Resolves a Do target and bakes it if needed. Images are baked only under a non-identity
     * transfer, and stencil masks never. Forms are also copied under identity when they contain a
     * transfer of their own, so that their nested gs switches get baked.
     */
    private COSName xobject(COSName name, Transfer t, COSDictionary resources, int depth)
            throws IOException {
        COSDictionary x = TransparencyScan.lookup(resources, COSName.XOBJECT, name);
        if (x instanceof COSStream s && depth <= MAX_DEPTH) {
            COSName sub = s.getCOSName(COSName.SUBTYPE);
            if (COSName.IMAGE.equals(sub)) {
                if (t.identity() || s.getBoolean(COSName.IMAGE_MASK, false)) {
                    return null;
                }
                COSBase img = baked.get(new Key(s, t));
                if (img == null) {
                    img = image(s, t);
                    if (img == null) {
                        lost = true;
                        return null;
                    }
                    baked.put(new Key(s, t), img);
                }
                // The copy is registered in the caller's resource dictionary, which may itself be
                // a fresh copy.
                return register(resources, COSName.XOBJECT, name, img);
            }
            // Forms are rewritten against a private copy of their resources. Their content starts
            // with defaultColour false, since the colours are inherited from whatever drew the
            // form.
            if (COSName.FORM.equals(sub) && (!t.identity() || containsTransfer(s, 0))) {
                COSBase form = baked.get(new Key(s, t));
                if (form == null) {
                    COSStream copy = copyStream(s);
                    // Entered before recursing, so that a form drawing itself reaches this copy
                    // instead of looping.
                    baked.put(new Key(s, t), copy);
                    COSDictionary res =
                            ContentGraph.dict(copy.getDictionaryObject(COSName.RESOURCES));
                    if (res != null) {
                        // A copy of a dictionary still shared with other occurrences: replacing
                        // entries of it would change them, so take our own first.
                        res = copyDict(res);
                        fresh.put(res, Boolean.TRUE);
                        copy.setItem(COSName.RESOURCES, res);
                    }
                    // Parses the original stream, whose raw bytes match the copy's. A null result
                    // leaves the copy's bytes unchanged.
                    List<Object> out = content(List.of(s), res, t, depth + 1, false);
                    if (out != null) {
                        ContentTokens.write(copy, out);
                    }
                    form = copy;
                }
                return register(resources, COSName.XOBJECT, name, form);
            }
        }
        return null;
    }

    /**
     * A writable copy of a dictionary and of its nested non-stream dictionaries, whose values stay
     * shared.
     */
    private static COSDictionary copyDict(COSDictionary d) {
        COSDictionary c = new COSDictionary();
        for (Map.Entry<COSName, COSBase> e : d.entrySet()) {
            COSBase v = e.getValue();
            // Indirect references to plain dictionaries are resolved so those dictionaries get
            // copied too. Streams stay shared, and copying goes only one level deep.
            if (v instanceof COSObject o && o.getObject() instanceof COSDictionary inner
                    && !(inner instanceof COSStream)) {
                v = inner;
            }
            if (v instanceof COSDictionary inner
                    && !(inner instanceof COSStream)) {
                COSDictionary sub = new COSDictionary();
                for (Map.Entry<COSName, COSBase> f : inner.entrySet()) {
                    sub.setItem(f.getKey(), f.getValue());
                }
                v = sub;
            }
            c.setItem(e.getKey(), v);
        }
        return c;
    }

    /** A fresh copy of a stream — same filters and bytes, no shared dictionary. */
    private COSStream copyStream(COSStream s) throws IOException {
        COSStream copy = doc.getDocument().createCOSStream();
        for (Map.Entry<COSName, COSBase> e : s.entrySet()) {
            // Length is left to the new stream. The raw, still-encoded bytes are copied, so the
            // copied Filter entries still describe them.
            if (!COSName.LENGTH.equals(e.getKey())) {
                copy.setItem(e.getKey(), e.getValue());
            }
        }
        try (InputStream in = s.createRawInputStream();
                OutputStream o = copy.createRawOutputStream()) {
            in.transferTo(o);
        }
        return copy;
    }

    /**
     * The tokens that select a pattern with its colour-bearing content rewritten. Shading patterns
     * and uncoloured tiling patterns carry no colour operators of their own: they are kept as-is,
     * shading patterns being flagged when the transfer is not trivial.
     */
    private List<Object> pattern(
            Colour c, boolean stroke, Transfer t, COSDictionary resources, PDResources pdRes,
            int depth)
            throws IOException {
        // A missing pattern, or one past MAX_DEPTH, yields null, which callers count as lost.
        COSDictionary p = TransparencyScan.lookup(resources, COSName.PATTERN, c.pattern);
        if (p == null || depth > MAX_DEPTH) {
            return null;
        }
        COSBase replacement = baked.get(new Key(p, t));
        if (replacement == null) {
            // Shading patterns are kept unchanged, and they count as lost when the transfer is not
            // identity.
            if (p.getInt(COSName.PATTERN_TYPE, 1) == 2) {
                replacement = p;
                lost |= !t.identity();
            } else if (p instanceof COSStream ps
                    && p.getInt(COSName.PAINT_TYPE, 1) == 1) {
                COSStream copy = copyStream(ps);
                baked.put(new Key(p, t), copy);
                COSDictionary res = ContentGraph.dict(copy.getDictionaryObject(COSName.RESOURCES));
                if (res != null) {
                    res = copyDict(res);
                    fresh.put(res, Boolean.TRUE);
                    fresh.put(res, Boolean.TRUE);
                    copy.setItem(COSName.RESOURCES, res);
                }
                List<Object> out = content(List.of(ps), res, t, depth + 1, true);
                if (out != null) {
                    ContentTokens.write(copy, out);
                }
                replacement = copy;
            } else {
                replacement = p;
            }
            baked.put(new Key(p, t), replacement);
        }
        COSName name =
                replacement == p
                        ? c.pattern
                        : register(resources, COSName.PATTERN, c.pattern, replacement);
        List<Object> out = new ArrayList<>();
        // An uncoloured pattern's components are converted to RGB under a [/Pattern /DeviceRGB]
        // colour space; otherwise plain /Pattern is selected.
        float[] comps = c.values;
        // For an uncoloured pattern the components are converted through the underlying space and
        // transferred. They are then selected under a registered [/Pattern /DeviceRGB] space.
        // Coloured patterns have no components and use plain /Pattern.
        if (comps.length > 0 && c.space instanceof PDPattern pp) {
            float[] rgb = toRgb(pp.getUnderlyingColorSpace(), comps);
            if (rgb == null) {
                return null;
            }
            COSArray space = new COSArray();
            space.add(COSName.PATTERN);
            space.add(COSName.DEVICERGB);
            out.add(register(
                    resources, COSName.COLORSPACE, COSName.getPDFName("PatternRGB"), space));
            wroteRgb = true;
            out.add(Operator.getOperator(stroke ? "CS" : "cs"));
            for (int i = 0; i < 3; i++) {
                out.add(new COSFloat(Math.round(t.apply(i, rgb[i]) * 10000) / 10000f));
            }
        } else {
            out.add(COSName.PATTERN);
            out.add(Operator.getOperator(stroke ? "CS" : "cs"));
        }
        out.add(name);
        out.add(Operator.getOperator(stroke ? "SCN" : "scn"));
        return out;
    }

    private COSStream image(COSStream s, Transfer t) throws IOException {
        BufferedImage masked = null;
        BufferedImage opaque;
        try {
            PDImageXObject img = new PDImageXObject(new PDStream(s), null);
            // Images that exceed the budget are not decoded and are counted as lost.
            if (!ImageBudget.affordable(img)) {
                lost = true;
                return null;
            }
            opaque = img.getOpaqueImage();
            // With a colour-key Mask array the masked image is decoded as well, so that its alpha
            // can become an SMask below.
            if (s.getDictionaryObject(COSName.MASK) instanceof COSArray) {
                masked = img.getImage();
            }
        } catch (IOException | RuntimeException e) {
            Decoded.rethrowFatal(e instanceof IOException io ? io : new IOException(e));
            return null;
        }
        if (opaque == null) {
            return null;
        }
        BufferedImage rgb = transferred(opaque, t);
        // JPEG is kept only when the source's last filter was DCTDecode and the result looks
        // photographic. All other images are re-encoded losslessly.
        boolean jpeg =
                COSName.DCT_DECODE.equals(lastFilter(s)) && Transparency.photographic(rgb);
        PDImageXObject out;
        if (jpeg) {
            out = JPEGFactory.createFromImage(doc, rgb, 0.92f);
        } else {
            out = LosslessFactory.createFromImage(doc, rgb);
        }
        wroteRgb = true;
        COSStream o = out.getCOSObject();
        // Carry over the source's soft mask, intent, structure parent and metadata.
        for (COSName k :
                List.of(COSName.SMASK, COSName.INTENT, COSName.STRUCT_PARENT, COSName.METADATA)) {
            if (s.getItem(k) != null) {
                o.setItem(k, s.getItem(k));
            }
        }
        // A stencil mask stream is reattached as is. A colour-key mask becomes an SMask built from
        // the alpha channel, unless the source already carried an SMask.
        if (s.getDictionaryObject(COSName.MASK) instanceof COSStream mask) {
            o.setItem(COSName.MASK, mask);
        } else if (masked != null
                && masked.getColorModel().hasAlpha()
                && o.getItem(COSName.SMASK) == null) {
            BufferedImage alpha =
                    new BufferedImage(
                            masked.getWidth(), masked.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            // createTranslatedChild moves the alpha band to origin (0,0), so it lines up with the
            // grey image it fills.
            alpha.setData(masked.getAlphaRaster().createTranslatedChild(0, 0));
            o.setItem(COSName.SMASK,
                    GreyImages.lossless(doc, alpha).getCOSObject());
        }
        return o;
    }

    /**
     * The name of the image's final filter, consulted so a baked image keeps the codec that suits
     * it.
     */
    private static COSName lastFilter(COSStream s) {
        COSBase f = s.getDictionaryObject(COSName.FILTER);
        if (f instanceof COSArray a
                && a.size() > 0
                && a.getObject(a.size() - 1) instanceof COSName n) {
            return n;
        }
        return f instanceof COSName n ? n : null;
    }

    /**
     * Builds an 8-bit table per channel once, then maps every pixel's red, green and blue through
     * it. The output is TYPE_INT_RGB, so any alpha is dropped here.
     */
    private static BufferedImage transferred(BufferedImage src, Transfer t) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[][] lut = new int[3][256];
        for (int c = 0; c < 3; c++) {
            for (int v = 0; v < 256; v++) {
                lut[c][v] = t.apply8(c, v);
            }
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            src.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                int p = row[x];
                row[x] = lut[0][(p >> 16) & 0xff] << 16
                        | lut[1][(p >> 8) & 0xff] << 8
                        | lut[2][p & 0xff];
            }
            out.setRGB(0, y, w, 1, row, 0, w);
        }
        return out;
    }

    /**
     * An inline image declaring the same geometry as the one decoded, so widths and row strides can
     * never disagree.
     */
    private Operator inline(Operator op, Transfer t, PDResources res) throws IOException {
        COSDictionary params = op.getImageParameters();
        // Missing parameters or image masks keep the original inline image.
        if (params == null
                || params.getBoolean(COSName.IM, false)
                || params.getBoolean(COSName.IMAGE_MASK, false)) {
            return null;
        }
        BufferedImage img;
        try {
            PDInlineImage inline = new PDInlineImage(params, op.getImageData(), res);
            if (!ImageBudget.affordable(inline)) {
                lost = true;
                return null;
            }
            img = inline.getImage();
        } catch (IOException | RuntimeException e) {
            Decoded.rethrowFatal(e instanceof IOException io ? io : new IOException(e));
            lost = true;
            return null;
        }
        BufferedImage rgb = transferred(img, t);
        wroteRgb = true;
        int w = rgb.getWidth();
        int h = rgb.getHeight();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Writes the pixels as 8-bit RGB rows compressed with Deflate at level 9, matching the W,
        // H, BPC, RGB and Fl entries set below.
        try (DeflaterOutputStream z =
                new DeflaterOutputStream(data, new Deflater(9))) {
            int[] row = new int[w];
            byte[] bytes = new byte[w * 3];
            for (int y = 0; y < h; y++) {
                rgb.getRGB(0, y, w, 1, row, 0, w);
                for (int x = 0; x < w; x++) {
                    bytes[3 * x] = (byte) (row[x] >> 16);
                    bytes[3 * x + 1] = (byte) (row[x] >> 8);
                    bytes[3 * x + 2] = (byte) row[x];
                }
                z.write(bytes);
            }
        }
        COSDictionary p = new COSDictionary();
        p.setInt(COSName.W, w);
        p.setInt(COSName.H, h);
        p.setInt(COSName.BPC, 8);
        p.setItem(COSName.CS, COSName.getPDFName("RGB"));
        p.setItem(COSName.F, COSName.getPDFName("Fl"));
        Operator bi = Operator.getOperator("BI");
        bi.setImageParameters(p);
        bi.setImageData(data.toByteArray());
        return bi;
    }
}
