/*
 * Hides chosen glyphs from text extraction in PDF/A output by wrapping them in Span marked content
 * with an empty ActualText. The caller supplies, for each font dictionary, the codes to silence.
 * run walks every non-glyph node of the content graph whose font resources use such a font,
 * tokenizes its streams, and rewrites Tj, ', " and TJ into TJ pieces. Silent code runs are
 * enclosed in their own BDC/EMC pair, and the node's content is replaced only when something
 * changed. Glyphs already inside a span carrying ActualText are left alone.
 */
package stirling.software.officeconvert.pdfa;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;

import stirling.software.officeconvert.extract.PdfFiles;

final class SilentGlyphs {

    private static final COSName ACTUAL_TEXT = COSName.getPDFName("ActualText");
    private static final COSName SPAN = COSName.getPDFName("Span");

    private final Map<COSDictionary, Set<Integer>> silent;
    /**
     * Caches parsed fonts by dictionary identity across all nodes of one run.
     */
    private final Map<COSDictionary, PDFont> fonts = new IdentityHashMap<>();

    private SilentGlyphs(Map<COSDictionary, Set<Integer>> silent) {
        this.silent = silent;
    }

    static void run(ContentGraph graph, Map<COSDictionary, Set<Integer>> silent, PdfALevel level)
            throws IOException {
        // Nothing is done when no font has silent codes, when the level does not require Unicode,
        // or for part 1.
        if (silent.isEmpty() || !level.unicode() || level.part() == 1) {
            return;
        }
        SilentGlyphs s = new SilentGlyphs(silent);
        for (ContentGraph.Node n : graph.nodes()) {
            PdfFiles.stopIfInterrupted();
            if (n.kind() == ContentGraph.Kind.GLYPH) {
                continue;
            }
            // A node's own Resources take precedence over those it inherits.
            COSDictionary own = ContentGraph.dict(n.owner().getDictionaryObject(COSName.RESOURCES));
            COSDictionary res = own != null ? own : n.resources();
            COSDictionary fontRes =
                    res == null ? null : ContentGraph.dict(res.getDictionaryObject(COSName.FONT));
            if (fontRes == null || !s.usesSilentFont(fontRes)) {
                continue;
            }
            List<Object> tokens;
            try {
                tokens = ContentTokens.parse(n.streams());
            } catch (IOException e) {
                // A parse failure goes through Decoded.rethrowFatal; if that returns, the node is
                // left untouched.
                Decoded.rethrowFatal(e);
                continue;
            }
            List<Object> out =
                    s.rewrite(
                            tokens,
                            fontRes,
                            ContentGraph.dict(res.getDictionaryObject(COSName.PROPERTIES)));
            if (out != null) {
                ContentTokens.replace(n, out);
            }
        }
    }

    private boolean usesSilentFont(COSDictionary fontRes) {
        for (COSBase v : fontRes.getValues()) {
            COSDictionary d = ContentGraph.dict(v);
            if (d != null && silent.containsKey(d)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups the tokens into operations, each being the operands up to and including one operator,
     * and tracks marked-content nesting and the current font. Returns null when no operation was
     * split, so the caller keeps the stream as it was.
     */
    private List<Object> rewrite(
            List<Object> tokens, COSDictionary fontRes, COSDictionary properties) {
        Deque<Boolean> spans = new ArrayDeque<>();
        int actual = 0;
        List<Object> out = new ArrayList<>(tokens.size());
        boolean changed = false;
        COSDictionary current = null;
        int start = 0;
        for (int i = 0; i < tokens.size(); i++) {
            if (!(tokens.get(i) instanceof Operator op)) {
                continue;
            }
            List<Object> operation = tokens.subList(start, i + 1);
            start = i + 1;
            String name = op.getName();
            // Each BMC or BDC pushes whether it supplies ActualText and each EMC pops. actual
            // counts the open spans that do, and an EMC with nothing open is ignored.
            if ("BMC".equals(name)) {
                spans.push(false);
            } else if ("BDC".equals(name)) {
                boolean has = operation.size() == 3 && actualText(operation.get(1), properties);
                spans.push(has);
                actual += has ? 1 : 0;
            } else if ("EMC".equals(name) && !spans.isEmpty()) {
                actual -= spans.pop() ? 1 : 0;
            }
            // Only a well-formed name-size-Tf triple changes the current font; the name is
            // resolved through this node's font resources.
            if ("Tf".equals(name)
                    && operation.size() == 3
                    && operation.get(0) instanceof COSName f) {
                current = ContentGraph.dict(fontRes.getDictionaryObject(f));
            }
            // Codes apply only outside every ActualText span, since an enclosing ActualText
            // already defines the extracted text.
            Set<Integer> codes = current != null && actual <= 0 ? silent.get(current) : null;
            PDFont font = codes == null ? null : font(current);
            List<Object> split = font == null ? null : split(operation, name, font, codes);
            if (split != null) {
                out.addAll(split);
                changed = true;
            } else {
                out.addAll(operation);
            }
        }
        // Operands left after the last operator are copied through unchanged.
        if (start < tokens.size()) {
            out.addAll(tokens.subList(start, tokens.size()));
        }
        return changed ? out : null;
    }

    /**
     * The BDC property operand is either an inline dictionary or a name looked up in the resource
     * Properties.
     */
    private static boolean actualText(Object operand, COSDictionary properties) {
        COSDictionary d =
                operand instanceof COSDictionary inline
                        ? inline
                        : operand instanceof COSName n && properties != null
                                ? ContentGraph.dict(properties.getDictionaryObject(n))
                                : null;
        return d != null && d.containsKey(ACTUAL_TEXT);
    }

    private PDFont font(COSDictionary dict) {
        return fonts.computeIfAbsent(
                dict,
                d -> {
                    try {
                        return PDFontFactory.createFont(d);
                    } catch (IOException | RuntimeException e) {
                        return null;
                    }
                });
    }

    /**
     * Normalizes one text-showing operation into TJ form. ' becomes T* followed by the text, and "
     * becomes aw Tw ac Tc T* followed by the text. For example, Tj (abc) with b silent yields
     * [(a)] TJ /Span <</ActualText ()>> BDC [(b)] TJ EMC [(c)] TJ. Returns null for other
     * operators, malformed operands, undecodable strings, or when no code is silent.
     */
    private List<Object> split(
            List<Object> operation, String name, PDFont font, Set<Integer> codes) {
        List<Object> prefix = new ArrayList<>();
        List<Object> items = new ArrayList<>();
        switch (name) {
            case "Tj":
                if (operation.size() == 2 && operation.get(0) instanceof COSString s) {
                    items.add(s);
                } else {
                    return null;
                }
                break;
            case "'":
                if (operation.size() == 2 && operation.get(0) instanceof COSString s) {
                    prefix.add(Operator.getOperator("T*"));
                    items.add(s);
                } else {
                    return null;
                }
                break;
            case "\"":
                if (operation.size() == 4 && operation.get(2) instanceof COSString s) {
                    prefix.add(operation.get(0));
                    prefix.add(Operator.getOperator("Tw"));
                    prefix.add(operation.get(1));
                    prefix.add(Operator.getOperator("Tc"));
                    prefix.add(Operator.getOperator("T*"));
                    items.add(s);
                } else {
                    return null;
                }
                break;
            case "TJ":
                if (operation.size() == 2 && operation.get(0) instanceof COSArray a) {
                    for (int i = 0; i < a.size(); i++) {
                        items.add(a.getObject(i));
                    }
                } else {
                    return null;
                }
                break;
            default:
                return null;
        }
        List<Object> out = new ArrayList<>(prefix);
        COSArray pending = new COSArray();
        boolean any = false;
        for (Object item : items) {
            // TJ spacing numbers stay in the pending array, so they keep their position relative
            // to the surrounding text.
            if (item instanceof COSNumber num) {
                pending.add(num);
            } else if (item instanceof COSString s) {
                List<byte[]> runs = new ArrayList<>();
                List<Boolean> quiet = new ArrayList<>();
                if (!runs(s.getBytes(), font, codes, runs, quiet)) {
                    return null;
                }
                for (int r = 0; r < runs.size(); r++) {
                    if (!quiet.get(r)) {
                        pending.add(new COSString(runs.get(r)));
                        continue;
                    }
                    any = true;
                    // The visible text gathered so far is emitted before the span, which preserves
                    // drawing order.
                    flush(out, pending);
                    pending = new COSArray();
                    COSDictionary props = new COSDictionary();
                    props.setItem(ACTUAL_TEXT, new COSString(""));
                    out.add(SPAN);
                    out.add(props);
                    out.add(Operator.getOperator("BDC"));
                    COSArray one = new COSArray();
                    one.add(new COSString(runs.get(r)));
                    out.add(one);
                    out.add(Operator.getOperator("TJ"));
                    out.add(Operator.getOperator("EMC"));
                }
            }
        }
        if (!any) {
            return null;
        }
        flush(out, pending);
        return out;
    }

    private static void flush(List<Object> out, COSArray pending) {
        if (pending.size() > 0) {
            out.add(pending);
            out.add(Operator.getOperator("TJ"));
        }
    }

    /**
     * Decodes the bytes code by code with the font and cuts them into maximal runs that are all
     * silent or all visible, recording each run's kind in quiet. Returns false when decoding fails
     * or a read does not advance; empty input yields no runs and true.
     */
    private static boolean runs(
            byte[] bytes,
            PDFont font,
            Set<Integer> codes,
            List<byte[]> runs,
            List<Boolean> quiet) {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        int at = 0;
        int runStart = 0;
        Boolean state = null;
        try {
            while (in.available() > 0) {
                int code = font.readCode(in);
                int next = bytes.length - in.available();
                // A read that consumes no bytes would loop forever, so it aborts the split.
                if (next <= at) {
                    return false;
                }
                boolean q = codes.contains(code);
                if (state != null && q != state) {
                    runs.add(Arrays.copyOfRange(bytes, runStart, at));
                    quiet.add(state);
                    runStart = at;
                }
                state = q;
                at = next;
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
        if (state != null) {
            runs.add(Arrays.copyOfRange(bytes, runStart, at));
            quiet.add(state);
        }
        return true;
    }
}
