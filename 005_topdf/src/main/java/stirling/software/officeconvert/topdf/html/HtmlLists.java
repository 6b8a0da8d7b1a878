/*
 * Tracks the HTML lists open during a conversion as a stack, so that each list paragraph can be
 * tied to a numbering instance and level. open pushes an entry: it takes the parent's instance one
 * level deeper, or a new instance from the context's numbering at level 0, and defines that level
 * from the list's marker type. close pops the innermost entry, so each open needs exactly one
 * matching close. marker reads the top entry to build a paragraph's list reference, and nested
 * reports whether any list is open.
 */
package stirling.software.officeconvert.topdf.html;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jsoup.nodes.Element;

import stirling.software.officeconvert.model.Numbering;
import stirling.software.officeconvert.model.Paragraph;

/**
 * The lists a conversion is inside. One numbering instance per OUTERMOST list: a nested list joins
 * its parent's instance one level deeper, so a second top-level list starts a fresh instance.
 * A nested list whose type differs from the level already defined there forks and repeats the
 * inherited levels.
 */
final class HtmlLists {
    /** A numbering instance and the level a list sits at in it. */
    private record ListLevel(Numbering.Instance list, int level, boolean bullets) {}

    private final HtmlContext ctx;

    /** Open lists, innermost on top. */
    private final Deque<ListLevel> lists = new ArrayDeque<>();

    HtmlLists(HtmlContext ctx) {
        this.ctx = ctx;
    }

    boolean nested() {
        return !lists.isEmpty();
    }

    /** Closes the innermost open list. */
    void close() {
        // Throws NoSuchElementException when no list is open, because ArrayDeque.pop does so on an
        // empty deque.
        lists.pop();
    }

    /** Opens a list: nests it one level deeper, or starts a fresh instance at the top. */
    void open(Element element, String tag, Look look) {
        boolean nested = !lists.isEmpty();
        Numbering.Instance list = nested ? lists.peek().list() : ctx.numbering().create();
        // Depth is capped at 8, so a list nested below level 8 shares level 8 with its parent.
        int level = nested ? Math.min(8, lists.peek().level() + 1) : 0;
        String type = listType(element, tag, look);
        // Anything outside these ordered names counts as bullets, including "none" and
        // unrecognised types.
        boolean bullets = !type.matches(
                "decimal|decimal-leading-zero|lower-alpha|lower-latin|upper-alpha|upper-latin"
                        + "|lower-roman|upper-roman|1|a|A|i|I");
        Numbering.Level numberingLevel = level(type, level);
        // Example: an earlier nested ul defined level 1 as a "◦" bullet. A later ol at the same
        // depth wants "decimal" with "%2.", so the formats differ and the ol forks.
        Numbering.Level existing = list.definition.levels[level];
        if (existing != null
                && (!existing.format().equals(numberingLevel.format())
                        || !existing.text().equals(numberingLevel.text()))) {
            // The level is already defined with another format, so this list gets its own
            // instance that copies the levels above it.
            Numbering.Instance fork = ctx.numbering().create();
            // Only levels 0 to level-1 are copied into the fork, so its own level is still empty
            // and gets defined just below. Start values are not copied.
            System.arraycopy(list.definition.levels, 0, fork.definition.levels, 0, level);
            list = fork;
        }
        // Only the list that first defines a level sets its start. A later list that matches the
        // same format there keeps the existing definition, and its own start attribute is ignored.
        if (list.definition.levels[level] == null) {
            list.definition.levels[level] = numberingLevel;
            if (tag.equals("ol") && element.hasAttr("start")) {
                try {
                    // Clamped to 0..32767: "-3" gives 0 and "99999" gives 32767. A non-numeric
                    // value leaves the start unset.
                    list.starts[level] = Math.max(0, Math.min(32767, Integer.parseInt(element.attr("start").strip())));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        lists.push(new ListLevel(list, level, bullets));
    }

    /**
     * The list's marker type: a non-empty `type` attribute wins, then list-style, then the element
     * default — a `<ul>` cycles disc/circle/square by depth.
     */
    private String listType(Element element, String tag, Look look) {
        // jsoup returns "" for a missing attribute. Matching is case-sensitive, so "a" and "A"
        // give lower and upper letters.
        String type = element.attr("type").strip();
        if (!type.isEmpty()) {
            return type;
        }
        if (look.listStyle != null) {
            return look.listStyle;
        }
        return tag.equals("ol")
                ? "decimal"
                : switch (lists.size() % 3) {
                    case 0 -> "disc";
                    case 1 -> "circle";
                    default -> "square";
                };
    }

    private static Numbering.Level level(String type, int level) {
        // The placeholder is 1-based: level 2 gives "%3.". The first float grows by 36 per level
        // (level 2 gives 108), and the second is always 18.
        String text = "%" + (level + 1) + ".";
        return switch (type) {
            case "decimal", "1" -> new Numbering.Level("decimal", text, null, 36f * (level + 1), 18f);
            case "decimal-leading-zero" -> new Numbering.Level("decimalZero", text, null, 36f * (level + 1), 18f);
            case "lower-alpha", "lower-latin", "a" -> new Numbering.Level("lowerLetter", text, null, 36f * (level + 1), 18f);
            case "upper-alpha", "upper-latin", "A" -> new Numbering.Level("upperLetter", text, null, 36f * (level + 1), 18f);
            case "lower-roman", "i" -> new Numbering.Level("lowerRoman", text, null, 36f * (level + 1), 18f);
            case "upper-roman", "I" -> new Numbering.Level("upperRoman", text, null, 36f * (level + 1), 18f);
            case "circle" -> new Numbering.Level("bullet", "◦", null, 36f * (level + 1), 18f);
            case "square" -> new Numbering.Level("bullet", "▪", null, 36f * (level + 1), 18f);
            case "none" -> new Numbering.Level("none", "", null, 36f * (level + 1), 18f);
            // Covers "disc" and any unrecognised type.
            default -> new Numbering.Level("bullet", "•", null, 36f * (level + 1), 18f);
        };
    }

    /** The innermost open list's marker binding, or null for a plain indent level. */
    Paragraph.ListRef marker(Look look) {
        ListLevel open = lists.peek();
        // A list-style of "none" suppresses the reference. A type attribute of "none" still
        // returns one, whose level has the "none" format.
        return open == null || "none".equals(look.listStyle) ? null : new Paragraph.ListRef(open.list().numId, open.level());
    }
}
