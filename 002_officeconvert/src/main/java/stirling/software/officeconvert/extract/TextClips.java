package stirling.software.officeconvert.extract;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;

/**
 * Glyphs used as a clipping path, and whether a later painting operator draws through that clip.
 * Pending clips are discarded when the graphics state they were set in is restored.
 */
final class TextClips {

    /** Colour recorded when the painting operator does not fill. */
    static final int KEEP = -1;

    private static final int MAX_PENDING = 20_000;

    private record Pending(Glyph glyph, int level) {}

    private final List<Pending> pending = new ArrayList<>();
    private final Map<Glyph, Integer> painted = new IdentityHashMap<>();
    private int level;

    void reset() {
        pending.clear();
        painted.clear();
        level = 0;
    }

    void save() {
        level++;
    }

    void restore() {
        level--;
        pending.removeIf(p -> p.level() > level);
    }

    void clip(Glyph glyph) {
        if (pending.size() < MAX_PENDING) {
            pending.add(new Pending(glyph, level));
        }
    }

    /**
     * A painting operator marks all pending clip glyphs as painted, recording the fill colour when
     * the operator fills.
     */
    void operator(String name, IntSupplier fillRgb) {
        if (pending.isEmpty() || !paints(name)) {
            return;
        }
        int colour = fills(name) ? fillRgb.getAsInt() : KEEP;
        for (Pending p : pending) {
            painted.put(p.glyph(), colour);
        }
        pending.clear();
    }

    int mark() {
        return pending.size();
    }

    int level() {
        return level;
    }

    void leave(int mark, int outerLevel) {
        if (pending.size() > mark) {
            pending.subList(mark, pending.size()).clear();
        }
        level = outerLevel;
    }

    boolean painted(Glyph glyph) {
        return !painted.isEmpty() && painted.containsKey(glyph);
    }

    /** The colour the painting operator filled with, or KEEP when none was written. */
    int colour(Glyph glyph) {
        return painted.getOrDefault(glyph, KEEP);
    }

    /** The operators that paint with the fill colour. */
    private static boolean fills(String name) {
        return switch (name) {
            case "f", "F", "f*", "B", "B*", "b", "b*" -> true;
            default -> false;
        };
    }

    /** Anything that paints and so consumes pending clips. */
    private static boolean paints(String name) {
        return switch (name) {
            case "f", "F", "f*", "B", "B*", "b", "b*",
                    "S", "s", "sh", "Do", "BI" ->
                    true;
            default -> false;
        };
    }
}
