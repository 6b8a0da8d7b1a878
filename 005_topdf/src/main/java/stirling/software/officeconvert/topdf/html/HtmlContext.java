/*
 * Holds the mutable state one HTML walk shares while it writes a document: safety budgets
 * (elements visited, blocks written, open positioned boxes and flow cells, shadow shapes, open
 * scroll containers), identity-keyed caches of elements already placed or measured, and the page
 * section currently being filled. Section lookups go through the page name, with a registered
 * cover taking precedence over cascade page rules of the same name. Bookmark names are indirect:
 * generated-content marks register aliases, and written() follows them when running strings and
 * target bookmarks are gathered. The generated result must be set before bookmarkFor,
 * runningStrings or targetBookmarks can return anything from it.
 */
package stirling.software.officeconvert.topdf.html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stirling.software.officeconvert.build.DocSink;
import stirling.software.officeconvert.model.Numbering;
import stirling.software.officeconvert.model.RunStyle;
import stirling.software.officeconvert.model.Section;
import stirling.software.officeconvert.model.StyleSheet;

/**
 * Writer-side state shared across one conversion: numbering, images, measuring heights, the section
 * currently being filled, and the truncation guard.
 */
final class HtmlContext {

    private final Cascade cascade;
    private final Numbering numbering = new Numbering();
    private final StyleSheet styles;
    private final List<String> warnings;
    private final HtmlImages images;
    private final HtmlTables tables;
    /**
     * Content height of the default page, computed once in the constructor; for example, a page
     * height of 842 with top and bottom margins of 72 gives 698.
     */
    private final float pageRoom;
    private final Section page;
    /**
     * Blocks counted so far; count(), stopped() and truncated() all compare it with 2000000.
     */
    private int blocks;
    /**
     * Largest height passed to wants() outside scroll containers, capped at one million.
     */
    private float wanted;
    private int scrollers;
    /**
     * Name that currentSection() and pageRoom() look up to pick the section being filled.
     */
    private String pageName = "";
    /**
     * Copied into the continuous flag of every section that ending() returns.
     */
    private boolean continuing;
    private float insetLeft;
    private float insetRight;
    /** The canvas being filled, -1 when none. */
    private int canvas = -1;

    /** Total blur/shadow paths drawn in the document, bounded by {@link #MAX_SHADOW_SHAPES}. */
    private int shadowShapes;

    /** Generated-content marks, targets and strings used for bookmarks. */
    private Generated.Result generated = Generated.Result.NONE;

    /** Requested bookmark names mapped to the names their content was actually written under. */
    private final Map<String, String> aliases = new HashMap<>();

    /** Memoized widest-row counts per element. */
    private final Map<org.jsoup.nodes.Element, Integer> rows = new IdentityHashMap<>();

    /** {@code <label for>} elements by the control they name, built on first use. */
    private Map<String, org.jsoup.nodes.Element> labels;

    /** Bound on the number of elements visited. */
    private static final int MAX_VISITS = 400_000;

    /** Rename chains followed before giving up. */
    private static final int MAX_ALIAS_DEPTH = 64;

    /** Blur shapes drawn in total before further shadows are skipped. */
    static final int MAX_SHADOW_SHAPES = 4000;

    /**
     * Keeps rising after MAX_VISITS, so visit() stays false from then on.
     */
    private int visits;

    /** Elements already written, so they are not written a second time. */
    private final java.util.Set<org.jsoup.nodes.Element> placed =
            java.util.Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Returns true for the first 400,000 calls and false for every call after that.
     */
    boolean visit() {
        return ++visits <= MAX_VISITS;
    }

    /**
     * Identity-based, so two elements with equal content are tracked separately.
     */
    void place(org.jsoup.nodes.Element element) {
        placed.add(element);
    }

    boolean placed(org.jsoup.nodes.Element element) {
        return placed.contains(element);
    }

    /** Absolute positions are honoured only while fewer than this many boxes are open. */
    private static final int MAX_NESTED_BOXES = 8;

    private int boxes;

    /**
     * Callers must pair enterBox and leaveBox so the depth returns to its earlier value; at eight
     * or more open boxes, absolute positioning is not honoured whatever the cascade says.
     */
    boolean positions() {
        return boxes < MAX_NESTED_BOXES && cascade.positions();
    }

    void enterBox() {
        boxes++;
    }

    void leaveBox() {
        boxes--;
    }

    /** Nesting guard for flow cells, kept separate from positioned boxes. */
    private int cells;

    /**
     * Returns the raw depth; callers apply their own limit to it.
     */
    int cells() {
        return cells;
    }

    void enterCell() {
        cells++;
    }

    void leaveCell() {
        cells--;
    }

    HtmlContext(
            Cascade cascade,
            StyleSheet styles,
            DocSink sink,
            List<String> warnings,
            Section page,
            Linked linked) {
        this.cascade = cascade;
        this.styles = styles;
        this.warnings = warnings;
        this.images = new HtmlImages(sink, warnings, linked);
        // The table helper receives this context, so it can reach the shared counters and caches.
        this.tables = new HtmlTables(this);
        this.page = page;
        this.pageRoom = page.pageHeight - page.marginTop - page.marginBottom;
    }

    Cascade cascade() {
        return cascade;
    }

    /** The {@code <label for>} naming a control by its id, null when there is none. */
    org.jsoup.nodes.Element labelFor(org.jsoup.nodes.Element element) {
        // Built once from the body of the first element's document and reused on every later call.
        if (labels == null) {
            labels = new HashMap<>();
            var body = element.ownerDocument() == null ? null : element.ownerDocument().body();
            if (body != null) {
                for (var label : body.getElementsByTag("label")) {
                    String target = label.attr("for");
                    if (!target.isEmpty()) {
                        // When several labels name the same id, putIfAbsent keeps the first in
                        // document order.
                        labels.putIfAbsent(target, label);
                    }
                }
            }
        }
        String id = element.id();
        // An element without an id never matches a label.
        return id.isEmpty() ? null : labels.get(id);
    }

    /** Style for an element, with variables, shorthands and opacity resolved. */
    Map<String, String> declared(org.jsoup.nodes.Element element, Look look) {
        var map = cascade.declared(element);
        // Variables are resolved before shorthands are expanded, so the expanded longhands receive
        // resolved values.
        Vars.resolve(map, Vars.scope(look.vars, map));
        Css.expandShorthands(map);
        float opacity = Css.opacity(map.get("opacity"));
        // Checked before Css.fade runs, so it records whether the element's own declarations set a
        // colour.
        boolean translucent = !map.containsKey("color");
        // Combines inherited and own opacity, so an inherited 0.5 with opacity 0.8 fades to 0.4.
        Css.fade(map, look.opacity * opacity);
        // A translucent element with no colour of its own gets the inherited colour faded by its
        // own opacity only.
        if (opacity < 1f && translucent) {
            map.put("color", Css.faded(Css.hex(look.color), opacity));
        }
        // Logical inline margins and padding map to physical sides by text direction.
        String direction = map.get("direction");
        // An explicit direction declaration overrides the inherited text direction.
        boolean rtl =
                direction == null ? look.rightToLeft : "rtl".equalsIgnoreCase(direction.strip());
        for (var property : new String[] {"margin", "padding"}) {
            String start = map.remove(property + "-inline-start");
            String end = map.remove(property + "-inline-end");
            if (start != null) {
                // putIfAbsent lets a declared physical side win; for example, in rtl,
                // margin-inline-start: 10px becomes margin-right only when margin-right is not
                // already set.
                map.putIfAbsent(property + (rtl ? "-right" : "-left"), start);
            }
            if (end != null) {
                map.putIfAbsent(property + (rtl ? "-left" : "-right"), end);
            }
        }
        return map;
    }

    /** True when any direct child lays out a row. */
    boolean holdsRow(org.jsoup.nodes.Element parent, Look look, float scale) {
        // Each call memoizes through widestRow, so later checks of the same children are cheap.
        for (var child : parent.children()) {
            if (widestRow(child, look, scale) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The widest row an element or any of its descendants lays out as flex or grid items, memoized
     * per element.
     */
    int widestRow(org.jsoup.nodes.Element element, Look look, float scale) {
        // Results persist across calls in rows, keyed by element identity.
        Integer memo = rows.get(element);
        if (memo != null) {
            return memo;
        }
        // Iterative so nesting depth cannot overflow the stack.
        var looks = new IdentityHashMap<org.jsoup.nodes.Element, Look>();
        var decls = new IdentityHashMap<org.jsoup.nodes.Element, java.util.Map<String, String>>();
        var stack = new java.util.ArrayDeque<org.jsoup.nodes.Element>();
        stack.push(element);
        var rootDecls = declared(element, look);
        decls.put(element, rootDecls);
        looks.put(element, look.child(rootDecls, scale, false));
        // Post-order walk: an element stays on the stack until all its children have memo entries,
        // and only then is its own count computed.
        while (!stack.isEmpty()) {
            var current = stack.peek();
            // The element may already have been memoized by an earlier call.
            if (rows.containsKey(current)) {
                stack.pop();
                continue;
            }
            var decl = decls.get(current);
            // Hidden elements count as no row and are not descended into.
            String display = decl.getOrDefault("display", "").strip().toLowerCase(Locale.ROOT);
            if (display.equals("none")) {
                rows.put(current, 0);
                stack.pop();
                continue;
            }
            boolean pushed = false;
            for (var child : current.children()) {
                // A child that is already memoized, or already declared during this call, is not
                // pushed again, so each element is expanded once.
                if (!rows.containsKey(child) && !decls.containsKey(child)) {
                    var childDecls = declared(child, looks.get(current));
                    decls.put(child, childDecls);
                    looks.put(child, looks.get(current).child(childDecls, scale, false));
                    stack.push(child);
                    pushed = true;
                }
            }
            if (pushed) {
                // The current element is visited again once the pushed children have been
                // finished.
                continue;
            }
            stack.pop();
            int widest = 0;
            for (var child : current.children()) {
                // Hidden children contribute 0, so they add no row width.
                widest = Math.max(widest, rows.getOrDefault(child, 0));
            }
            // The suffix test also matches inline-flex and inline-grid; Layout.of then decides,
            // and inline plans are ignored.
            if (display.endsWith("flex") || display.endsWith("grid")) {
                var plan = Layout.of(current, decl, looks.get(current), scale, this);
                if (plan != null && !plan.inline()) {
                    // For example, a flex container with 3 items whose child grid lays out 5 items
                    // yields 5.
                    widest = Math.max(widest, plan.items().size());
                }
            }
            rows.put(current, widest);
        }
        return rows.get(element);
    }

    /** Records the height content wants, ignored inside scroll containers. */
    void wants(float height) {
        // Keeps the maximum, so wants(500) followed by wants(300) leaves 500.
        if (scrollers == 0) {
            wanted = Math.max(wanted, Math.min(height, 1_000_000f));
        }
    }

    /** Adjusts the count of open scroll containers, never below zero. */
    void scrolling(int delta) {
        // Clamping at zero means an extra closing call cannot make later wants() calls be ignored.
        scrollers = Math.max(0, scrollers + delta);
    }

    float wanted() {
        return wanted;
    }

    Numbering numbering() {
        return numbering;
    }

    HtmlImages images() {
        return images;
    }

    HtmlTables tables() {
        return tables;
    }

    /** Content height of the section being filled: the cover's own while the cover is open. */
    float pageRoom() {
        // Computed on each call from the cover's own margins, and only while the cover page name
        // is active.
        if (cover != null && "office-convert-cover".equals(pageName)) {
            return cover.pageHeight - cover.marginTop - cover.marginBottom;
        }
        return pageRoom;
    }

    /** Registers the named style and returns its id. */
    String heading(String name, RunStyle style) {
        return styles.use(name, style).id();
    }

    void warn(String message) {
        // Exact duplicate messages are dropped, so repeated warnings appear once.
        if (!warnings.contains(message)) {
            warnings.add(message);
        }
    }

    boolean nothingWritten() {
        return blocks == 0;
    }

    /** Counts a block, warning once when the block limit is reached. */
    void count() {
        // The equality test fires only on the 2,000,000th block, so the warning is added once.
        if (++blocks == 2000000) {
            warn("Only the start of the document was converted: it has more than 2000000 blocks");
        }
    }

    /** Page settings for the cover page, if any. */
    private Section cover;

    void cover(Section cover) {
        this.cover = cover;
    }

    /** The stored page a {@code page:} value names, null when no rule does. */
    Section section(String name) {
        // A registered cover is used ahead of any cascade page rule with the same name.
        if (cover != null && "office-convert-cover".equals(name)) {
            return cover;
        }
        var rules = cascade.page(name);
        // A new Section is built from the rules on each lookup.
        return rules == null ? null : HtmlDocument.page(rules);
    }

    /** The document default the very first page runs under. */
    Section defaultSection() {
        return page;
    }

    /** The current section closed at the current transition state. */
    Section lastSection() {
        return ending(currentSection());
    }

    Section currentSection() {
        var stored = section(pageName);
        // Falls back to the document default when the page name matches no rule.
        return stored != null ? stored : page;
    }

    /** A copy of the section closed at the current transition state. */
    Section ending(Section closing) {
        // The flag is set on the result of copy(), using the last value given to continuing().
        var section = closing.copy();
        section.continuous = continuing;
        return section;
    }

    void continuing(boolean value) {
        this.continuing = value;
    }

    String pageName() {
        return pageName;
    }

    void pageName(String name) {
        this.pageName = name;
    }

    /** True once the truncation guard has stopped the walk or the thread was interrupted. */
    boolean stopped() {
        // Unlike truncated(), this also becomes true when the current thread is interrupted.
        return blocks >= 2000000 || Thread.currentThread().isInterrupted();
    }

    boolean truncated() {
        return blocks >= 2000000;
    }

    /** Text-width bounds of the block about to be painted. */
    void inset(float left, float right) {
        this.insetLeft = left;
        this.insetRight = right;
    }

    void canvas(int id) {
        this.canvas = id;
    }

    int canvas() {
        return canvas;
    }

    /** False once the blur shape budget is spent. */
    boolean shadowsLeft() {
        // Checked before drawing, so the total can pass the budget by one batch; for example, 3990
        // drawn plus 20 more gives 4010, and only then does this return false.
        return shadowShapes < MAX_SHADOW_SHAPES;
    }

    void drewShadows(int shapes) {
        shadowShapes += shapes;
    }

    float insetLeft() {
        return insetLeft;
    }

    float insetRight() {
        return insetRight;
    }

    void generated(Generated.Result generated) {
        this.generated = generated;
    }

    /** Bookmark name for generated-content targets on the element, null when there are none. */
    String bookmarkFor(org.jsoup.nodes.Element element) {
        // A mark takes precedence; if the element's id is also a target, links to that id are
        // aliased to the mark, so id intro with mark m1 maps oc-target-intro to m1.
        String mark = generated.marks().get(element);
        String id = element.id();
        boolean byId = !id.isEmpty() && generated.targets().contains(id);
        if (mark != null) {
            if (byId) {
                alias("oc-target-" + id, mark);
            }
            return mark;
        }
        return byId ? "oc-target-" + id : null;
    }

    /** Maps a requested bookmark name to the written one; the map is bounded in size. */
    void alias(String requested, String written) {
        // Once 100,000 entries exist, both new renames and updates to existing names are dropped.
        if (aliases.size() < 100_000) {
            aliases.put(requested, written);
        }
    }

    /** Follows renames from a requested bookmark name to where its content was written. */
    String written(String requested) {
        String name = requested;
        // With a to b and b to c, this returns c; a two-way loop between a and b runs all 64 steps
        // and returns a.
        for (int i = 0; i < MAX_ALIAS_DEPTH; i++) {
            String next = aliases.get(name);
            // A name that aliases to itself ends the chain there.
            if (next == null || next.equals(name)) {
                return name;
            }
            name = next;
        }
        return requested; // Cycle: fall back to the requested name.
    }

    /** Generated strings grouped as flat pairs by written bookmark. */
    Map<String, String[]> runningStrings() {
        var grouped = new LinkedHashMap<String, List<String>>();
        // Each entry holds a bookmark name followed by two strings, which are appended as a pair
        // under the name the bookmark was written under.
        for (var entry : generated.strings().values()) {
            // Grouping by the written name merges strings from renamed marks; for example, x
            // aliased to y with entries (x,a,1) and (y,b,2) gives y mapped to a,1,b,2.
            grouped.computeIfAbsent(written(entry[0]), key -> new ArrayList<>()).add(entry[1]);
            grouped.get(written(entry[0])).add(entry[2]);
        }
        var result = new LinkedHashMap<String, String[]>();
        // Groups keep the order in which their written names first appeared.
        grouped.forEach((name, pairs) -> result.put(name, pairs.toArray(String[]::new)));
        return result;
    }

    /** Written bookmark name per generated target id. */
    Map<String, String> targetBookmarks() {
        var result = new HashMap<String, String>();
        for (String id : generated.targets()) {
            // Each target id resolves through any aliases, so an id renamed by bookmarkFor points
            // at its mark.
            result.put(id, written("oc-target-" + id));
        }
        return result;
    }
}
