/*
 * Holds one token of a formula layout: text tied to a source glyph or bar at a nesting level, or
 * an empty marker whose kind opens, splits or closes a fraction, root, n-ary operator, limit or
 * stack.
 */
package stirling.software.officeconvert.layout;

import stirling.software.officeconvert.extract.Glyph;

/** One token of a formula's layout tree, rendered in display or linear form. */
record MathToken(String text, int level, Glyph source, Object bar, float size, Kind kind, boolean linear) {

    enum Kind {
        TEXT,
        FRAC_OPEN,
        FRAC_MID,
        FRAC_CLOSE,
        ROOT_OPEN,
        ROOT_MID,
        ROOT_CLOSE,
        NARY_OPEN,
        NARY_SUB,
        NARY_SUP,
        NARY_CLOSE,
        LIM_OPEN,
        LIM_MID,
        LIM_CLOSE,
        STACK_OPEN,
        STACK_ROW,
        STACK_CLOSE
    }

    /**
     * Plain display-form text token.
     */
    MathToken(String text, int level, Glyph source, Object bar, float size) {
        this(text, level, source, bar, size, Kind.TEXT, false);
    }

    /**
     * Markers carry no text or source and sit at level 0; only their kind and size matter.
     */
    static MathToken marker(Kind kind, float size) {
        return new MathToken("", 0, null, null, size, kind, false);
    }

    static MathToken linear(String text, Object bar, Glyph source, float size) {
        return new MathToken(text, 0, source, bar, size, Kind.TEXT, true);
    }

    /**
     * True only for a bare space token with no source glyph or bar.
     */
    boolean space() {
        return kind == Kind.TEXT && source == null && bar == null && text.equals(" ");
    }

    boolean marker() {
        return kind != Kind.TEXT;
    }

    /**
     * Copies every field except the level, so a token can be moved to another nesting depth.
     */
    MathToken withLevel(int l) {
        return new MathToken(text, l, source, bar, size, kind, linear);
    }
}
