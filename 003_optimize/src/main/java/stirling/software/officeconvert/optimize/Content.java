/*
 * Works on decoded content streams through ContentLexer and treats each run of operand tokens up
 * to the next operator as that operator's operands. minify rewrites the spacing so that separators
 * appear only where tokens need them. text uses the Shows callback to check that the font set by
 * Tf can show every string, and collects names applied with gs. scan records the resource names
 * each operator category uses. On malformed input minify returns null, text returns false and scan
 * marks its result incomplete.
 */
package stirling.software.officeconvert.optimize;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSName;

/** Re-spaces content-stream tokens and reports referenced resource names. */
final class Content {
    /**
     * These cap nested q saves in text and operands before one operator in text and scan; passing
     * a cap makes text return false and scan return an incomplete usage.
     */
    static final int MAX_SAVED_STATES = 4096;
    static final int MAX_OPERANDS = 1 << 20;

    enum Category {
        FONT(COSName.FONT),
        XOBJECT(COSName.XOBJECT),
        EXT_G_STATE(COSName.EXT_G_STATE),
        SHADING(COSName.SHADING),
        PATTERN(COSName.PATTERN),
        COLOR_SPACE(COSName.COLORSPACE),
        PROPERTIES(COSName.PROPERTIES);

        final COSName key;

        Category(COSName key) {
            this.key = key;
        }
    }

    /**
     * complete is false when some operands could not be attributed to an operator, so names beyond
     * those listed may be in use.
     */
    record Usage(Map<Category, Set<COSName>> names, boolean complete) {
        boolean any() {
            return names.values().stream().anyMatch(set -> !set.isEmpty());
        }

        static Usage unknown() {
            return new Usage(new EnumMap<>(Category.class), false);
        }
    }

    private Content() {}

    /** Null when the stream cannot be safely minified. */
    static byte[] minify(byte[] src) {
        try {
            // Whitespace at either edge of the source is kept as a single newline; without it, the
            // first and last tokens are copied verbatim, so the edges stay byte-identical.
            boolean leadingWhitespace = src.length > 0 && Lexical.whitespace(src[0] & 0xFF);
            boolean trailingWhitespace = src.length > 0
                    && Lexical.whitespace(src[src.length - 1] & 0xFF);
            ContentLexer lex = new ContentLexer(src);
            Bytes out = new Bytes(src.length);
            if (leadingWhitespace) {
                out.write('\n');
            }
            boolean wroteOperand = false;
            boolean first = true;
            int mark = -1;
            int markFrom = -1;
            int markTo = -1;
            boolean markIsOperator = false;
            while (lex.next()) {
                ContentLexer.Kind kind = lex.kind();
                // Streams with inline images are left untouched
                if (kind == ContentLexer.Kind.OPERATOR
                        && (lex.operator("BI") || lex.operator("ID") || lex.operator("EI"))) {
                    return null;
                }
                byte[] token = lex.input();
                int from = lex.start();
                int to = lex.end();
                boolean noLeadingBoundary = first && !leadingWhitespace;
                first = false;
                // Names, operators and other tokens are copied as they are; numbers and strings
                // are re-encoded through Lexical, except a first token with no whitespace before
                // it.
                boolean leadingBoundary = noLeadingBoundary
                        || kind != ContentLexer.Kind.NUMBER && kind != ContentLexer.Kind.STRING;
                // Decides whether a space is needed after an operand that ended in a regular
                // character: rewritten numbers count as starting with one, rewritten strings do
                // not.
                boolean startsRegular = leadingBoundary
                        ? Lexical.regular(token[from] & 0xFF)
                        : kind == ContentLexer.Kind.NUMBER;
                // Example: q  /GS0   gs   Q becomes q, newline, /GS0 gs, newline, Q; a space only
                // separates two regular characters, each operator ends its line, and the final Q
                // gets no newline because the source has no trailing whitespace.
                if (wroteOperand && startsRegular) {
                    out.write(' ');
                }
                mark = out.size();
                if (leadingBoundary) {
                    out.write(token, from, to - from);
                    // A lone slash, the empty name, also counts, since a following regular
                    // character would be read as part of that name.
                    wroteOperand = Lexical.regular(token[to - 1] & 0xFF)
                            || kind == ContentLexer.Kind.NAME && to - from == 1;
                } else if (kind == ContentLexer.Kind.NUMBER) {
                    Lexical.writeNumber(token, from, to, out);
                    wroteOperand = true;
                } else {
                    Lexical.string(lex.stringBytes(), out);
                    wroteOperand = false;
                }
                markFrom = from;
                markTo = to;
                markIsOperator = kind == ContentLexer.Kind.OPERATOR;
                if (markIsOperator) {
                    out.write('\n');
                    wroteOperand = false;
                }
            }
            if (lex.commentAtEnd()) {
                return null;
            }
            // With no tokens, the source is returned unchanged if neither edge is whitespace,
            // otherwise as a single newline.
            if (mark < 0) {
                return !leadingWhitespace && !trailingWhitespace ? src : new byte[] {'\n'};
            }
            // Without trailing whitespace the last token's rewritten form, including an operator's
            // newline, is replaced by its source bytes; with trailing whitespace, a newline is
            // ensured at the end.
            if (!trailingWhitespace) {
                out.size(mark);
                out.write(src, markFrom, markTo - markFrom);
            } else if (!markIsOperator) {
                out.write('\n');
            }
            return out.toByteArray();
        } catch (ContentLexer.Malformed e) {
            return null;
        }
    }

    private static byte[] raw(ContentLexer lex) {
        byte[] result = new byte[lex.end() - lex.start()];
        System.arraycopy(lex.input(), lex.start(), result, 0, result.length);
        return result;
    }

    interface Shows {
        /** True when the font can show these string bytes. */
        boolean show(COSName font, byte[] bytes);
    }

    /**
     * True only for a supportable text-showing stream whose every shown string the fonts can show.
     * {@code fonts} receives the graphics-state names the stream applies.
     */
    static boolean text(byte[] src, Shows selection, Set<COSName> fonts) {
        // current is the font set by the latest Tf and saved restores it across q and Q; operand
        // keeps the last name among the pending operands, and strings keeps every string among
        // them.
        COSName current = null;
        COSName operand = null;
        int operands = 0;
        List<COSName> saved = new ArrayList<>();
        List<byte[]> strings = new ArrayList<>();
        try {
            ContentLexer lex = new ContentLexer(src);
            while (lex.next()) {
                ContentLexer.Kind kind = lex.kind();
                if (kind != ContentLexer.Kind.OPERATOR) {
                    if (++operands > MAX_OPERANDS) {
                        return false;
                    }
                    if (kind == ContentLexer.Kind.NAME) {
                        // Example: in /F1 12 Tf the name /F1 is kept as operand while 12 is only
                        // counted.
                        operand = COSName.getPDFName(lex.nameBytes());
                    } else if (kind == ContentLexer.Kind.STRING) {
                        strings.add(lex.stringBytes());
                    }
                    continue;
                }
                if (lex.operator("BI")) {
                    if (!InlineImage.skip(lex, null)) {
                        return false;
                    }
                } else if (lex.operator("ID") || lex.operator("EI")) {
                    return false;
                } else if (lex.operator("q")) {
                    if (saved.size() >= MAX_SAVED_STATES) {
                        return false;
                    }
                    saved.add(current);
                } else if (lex.operator("Q")) {
                    // An unmatched Q is ignored and leaves the current font as it is.
                    if (!saved.isEmpty()) {
                        current = saved.remove(saved.size() - 1);
                    }
                } else if (lex.operator("Tf")) {
                    if (operand == null) {
                        return false;
                    }
                    current = operand;
                } else if (lex.operator("gs")) {
                    if (operand != null) {
                        fonts.add(operand);
                    }
                } else if (lex.operator("Tj") || lex.operator("'") || lex.operator("\"")) {
                    // Tj, ' and " show one string, checked as the last one collected; with no
                    // string operand nothing is checked, and a shown string with no font set
                    // fails.
                    if (!strings.isEmpty()
                            && (current == null
                            || !selection.show(current, strings.get(strings.size() - 1)))) {
                        return false;
                    }
                } else if (lex.operator("TJ")) {
                    // TJ checks every string collected since the previous operator.
                    for (byte[] text : strings) {
                        if (current == null || !selection.show(current, text)) {
                            return false;
                        }
                    }
                }
                // Every operator consumes the preceding operands
                strings.clear();
                operand = null;
                operands = 0;
            }
        } catch (ContentLexer.Malformed e) {
            return false;
        }
        // Operands left with no operator after them make the stream unsupported.
        return operands == 0;
    }

    /** Conservative when the operator stream cannot be proven complete. */
    static Usage scan(byte[] src) {
        Map<Category, Set<COSName>> used = new EnumMap<>(Category.class);
        for (Category c : Category.values()) {
            used.put(c, new HashSet<>());
        }
        List<COSName> names = new ArrayList<>();
        List<ContentLexer.Kind> kinds = new ArrayList<>();
        try {
            ContentLexer lex = new ContentLexer(src);
            while (lex.next()) {
                ContentLexer.Kind kind = lex.kind();
                if (kind != ContentLexer.Kind.OPERATOR) {
                    // names keeps one slot per operand, null for non-names, so operand positions
                    // can be counted back from the end.
                    if (kinds.size() >= MAX_OPERANDS) {
                        return new Usage(used, false);
                    }
                    kinds.add(kind);
                    names.add(
                            kind == ContentLexer.Kind.NAME
                                    ? COSName.getPDFName(lex.nameBytes())
                                    : null);
                    continue;
                }
                // A stray ID or EI means the stream cannot be read reliably
                if (lex.operator("ID") || lex.operator("EI")) {
                    return new Usage(used, false);
                }
                Category category = null;
                int operand = -1;
                if (lex.operator("BI")) {
                    // The COLOR_SPACE set is handed to InlineImage.skip for the image's colour
                    // space.
                    if (!InlineImage.skip(lex, used.get(Category.COLOR_SPACE))) {
                        return new Usage(used, false);
                    }
                } else if (lex.operator("Tf")) {
                    category = Category.FONT;
                    // Tf takes a font name then a size, so its name is second from last.
                    operand = names.size() - 2;
                } else if (lex.operator("Do")) {
                    category = Category.XOBJECT;
                    operand = names.size() - 1;
                } else if (lex.operator("gs")) {
                    category = Category.EXT_G_STATE;
                    operand = names.size() - 1;
                } else if (lex.operator("sh")) {
                    category = Category.SHADING;
                    operand = names.size() - 1;
                } else if (lex.operator("cs") || lex.operator("CS")) {
                    category = Category.COLOR_SPACE;
                    operand = names.size() - 1;
                } else if (lex.operator("scn") || lex.operator("SCN")) {
                    category = Category.PATTERN;
                    operand = names.size() - 1;
                } else if (lex.operator("BDC") || lex.operator("DP")) {
                    category = Category.PROPERTIES;
                    operand = names.size() - 1;
                }
                // For most categories every name operand is recorded, even one off the expected
                // position; for scn, SCN, BDC and DP only the name in the last position counts.
                // Example: /OC /MC0 BDC records MC0 as a property but not OC.
                if (category != null) {
                    for (int i = 0; i < names.size(); i++) {
                        COSName name = names.get(i);
                        if (name != null
                                && (i == operand
                                        || category != Category.PATTERN
                                                && category != Category.PROPERTIES)) {
                            used.get(category).add(name);
                        }
                    }
                }
                names.clear();
                kinds.clear();
            }
            // Operands left at the end without an operator make the usage incomplete.
            if (!kinds.isEmpty()) {
                return new Usage(used, false);
            }
            return new Usage(used, true);
        } catch (ContentLexer.Malformed e) {
            return new Usage(used, false);
        }
    }
}
