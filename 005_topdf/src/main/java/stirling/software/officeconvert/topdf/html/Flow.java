/*
 * Turns a cleaned jsoup element tree into paragraphs and tables, handing each finished block to an
 * Out sink in document order. The walk runs children → walkChildren → element → block/contained.
 * Inline content (text, pictures, controls, gaps) collects in the open paragraph `para`, which
 * start() opens lazily and flush() closes. Block elements flush first, then add to the owed
 * vertical space through margin() and pad(). Framed boxes, float rows, grid and flex plans become
 * tables whose cells are filled by nested Flow instances with inCell set. Every block passes
 * through emit(), which attaches bookmarks and holds break-avoiding runs, then send(), which keeps
 * the last block in `waiting` so a closing box can still add its bottom border; root() releases it
 * at the end.
 */
package stirling.software.officeconvert.topdf.html;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import stirling.software.officeconvert.memory.Admission;
import stirling.software.officeconvert.model.Block;
import stirling.software.officeconvert.model.Inline;
import stirling.software.officeconvert.model.Paragraph;
import stirling.software.officeconvert.model.Picture;
import stirling.software.officeconvert.model.RunStyle;
import stirling.software.officeconvert.model.Section;
import stirling.software.officeconvert.model.Table;
import stirling.software.officeconvert.sink.Links;

/**
 * Turns the cleaned DOM into the renderable model. Paragraphs collect the styled text runs of the
 * ordinary flow; boxes (div, table, hr) are separate blocks that break the current run.
 */
final class Flow {

    /**
     * The sink finished blocks are written to; nested cell flows pass the cell's own add method,
     * so their blocks land in that cell.
     */
    @FunctionalInterface
    interface Out {

        /**
         * Receives each block once, in document order. Outside a cell it arrives one block late,
         * because send() keeps the newest block in `waiting`.
         */
        void add(Block block) throws IOException;
    }

    /** The horizontal frame blocks are laid into: indents from both sides, width and inherited fill. */
    record Frame(float left, float right, float width, int shading) {
        /** The frame inside the given insets, at least 36pt wide, with its own fill if one is given. */
        Frame inner(float left, float right, int fill) {
            // Example: a 500pt frame with insets 20 and 30 yields width 450 at left+20, right+30;
            // insets totalling 480 still leave 36. A fill of -1 keeps the outer shading.
            var width = Math.max(36f, this.width - left - right);
            return new Frame(this.left + left, this.right + right, width, fill >= 0 ? fill : shading);
        }
    }

    /**
     * Used with matches(), so only a whole value of absolute or fixed counts; relative, sticky and
     * static stay in the flow.
     */
    private static final Pattern OUT_OF_FLOW =
            Pattern.compile("(?i)absolute|fixed");

    /**
     * Checked with matches() against tag names, so only h1 to h6 qualify; the digit becomes the
     * suffix of the heading style name.
     */
    private static final Pattern HEADING = Pattern.compile("h[1-6]");

    /**
     * One to three integer digits and up to four decimals, then %, such as 40% or 33.3333%. It is
     * used when an empty bar is split by its filled child.
     */
    private static final Pattern SHARE = Pattern.compile("[0-9]{1,3}([.][0-9]{1,4})?%");

    // Elements that are never laid out.
    static final Set<String> SKIPPED =
            Set.of(
                    "head", "script", "style", "template", "title", "meta", "link", "base", "iframe",
                    "object", "embed", "applet", "frame", "frameset", "video", "audio", "canvas", "area",
                    "input", "select", "option", "datalist", "param", "source", "track", "noembed",
                    "noframes", "dialog", "colgroup", "col");

    // Elements displayed as blocks unless their style says otherwise.
    static final Set<String> BLOCKS =
            Set.of(
                    "address", "article", "aside", "blockquote", "body", "center", "dd", "details", "div",
                    "dl", "dt", "fieldset", "figcaption", "figure", "footer", "form", "h1", "h2", "h3",
                    "h4", "h5", "h6", "header", "hgroup", "hr", "html", "legend", "li", "main", "menu",
                    "nav", "ol", "p", "pre", "section", "summary", "ul", "listing", "xmp", "plaintext",
                    "caption", "table", "tr", "td", "th", "tbody", "thead", "tfoot", "noscript", "search");

    // The largest padding under a paragraph that becomes the space of its bottom border.
    private static final float MAX_BORDER_SPACE = 31f;
    // The tallest empty box still treated as a spacer.
    private static final float MAX_SPACER = 90f;
    // Size and fill of the stand-in for a picture that could not be drawn.
    private static final float BROKEN_PICTURE = 12f;
    private static final int BROKEN_PICTURE_FILL = 0xE1E4E8;
    // The frame color of an empty picture box.
    private static final int MISSING_EDGE = 0xC0C0C0;
    // The longest text a button-like inline box may hold.
    private static final int BUTTON_TEXT = 80;
    // The widest inline edge gap.
    private static final float MAX_INLINE_GAP = 144f;

    /**
     * Shared by this flow and every nested cell flow it creates; the nested flows report into it
     * through enterCell and leaveCell.
     */
    private final HtmlContext ctx;
    private final Out out;
    // When set, rows and nested tables are flattened into paragraphs.
    private final boolean paragraphsOnly;
    /**
     * When set, blocks go straight to `out`, page breaks are dropped, floats and boxes are not
     * built and originX() is zero.
     */
    private final boolean inCell;
    /**
     * Each flow gets its own list tracker, so a nested cell flow starts with its own list nesting.
     */
    private final HtmlLists lists;

    // Whether the next block sits at a top edge, where a quirks default top margin is dropped.
    private boolean edgeTop;
    // The pending margin that came from a quirks default bottom margin, if any.
    private float quirkyMargin;
    // Blocks emitted so far, to tell whether a box wrote anything.
    private int emitted;

    // The paragraph currently being filled and the look/frame new paragraphs open with.
    private Paragraph para;
    /**
     * The look and frame start() gives new paragraphs and flush() uses for right tab stops.
     * contained() saves them before its children and restores them afterwards.
     */
    private Look blockLook;
    private Frame blockFrame;
    /**
     * A style name such as Heading2 while inside h1 to h6; start() gives it to each paragraph
     * opened there and keeps it with the next.
     */
    private String headingStyle;
    // Vertical space owed before the next block; pendingMargin is its collapsible margin part.
    private float pendingSpace;
    /**
     * Invariant: pendingMargin is at most pendingSpace, and the difference is padding, which never
     * collapses. cell() and column() move that difference to the cell's last paragraph.
     */
    private float pendingMargin;
    /**
     * Set by break-before or break-after; consumed by the next start(), breakBefore(), lifted(),
     * anchor() or columns() call, and never written inside a cell.
     */
    private boolean pendingBreak;
    /**
     * Set for each li and attached by start() to the first paragraph the item opens, then cleared
     * so later paragraphs of the item carry no marker.
     */
    private Paragraph.ListRef pendingMarker;

    // Whether the last text ended in white space, so a following leading space collapses.
    private boolean lastSpace = true;
    // Nested links resolve to the nearest enclosing href.
    private String link;
    // Anchor names that attach to the next paragraph flushed.
    private final List<String> pendingAnchors = new ArrayList<>();
    /**
     * Counts registered anchors in this flow; anchorAt() ignores ids once it reaches MAX_ANCHORS.
     */
    private int anchors;
    // Positive while descendants are forced inline; no blocks may be opened inside it.
    private int forceInline;
    // A gap to add before the next inline, unless it would start the paragraph.
    private Inline pendingGap;
    // Leading inline edge gaps, added only once content follows them.
    private final List<Inline> pendingEdges = new ArrayList<>();
    // Counts flushes, so a trailing edge knows whether a block boundary passed.
    private long edgeBoundary;
    // Where the current tabbed-row item starts in the paragraph, or -1 outside one.
    private int rowItemStart = -1;
    /**
     * While positive, breakInRow() ends an item with a space instead of a line break, because the
     * item sits in a flex or grid row nested in a tabbed row.
     */
    private int rowNested;
    // Depth of blocks that avoid page breaks; their output is held and kept together.
    private int avoiding;
    /**
     * Set while a multi-column box lays out its children, so columns() declines nested
     * multi-column boxes.
     */
    private boolean inColumns;
    /**
     * Blocks emitted while `avoiding` is positive; keepTogether() marks and sends them once the
     * outermost avoiding block closes.
     */
    private final List<Block> held = new ArrayList<>();
    // The last block, held back so a closing box can still add its bottom border.
    private Block waiting;
    /**
     * Set when more than 512 blocks were held; until keepTogether() resets it, emit() sends blocks
     * straight on.
     */
    private boolean outrun;
    // The element a cell was sized for; its own width is not applied again.
    private Element sized;
    // The block being entered and the legacy align around it, for narrowed().
    private Element aroundOf;
    /**
     * The layout-table cell being laid out, so contained() can give a padded cell with content the
     * frame's fill.
     */
    private Element stackedCell;
    private Paragraph.Align aroundAlign;
    /**
     * Width taken by floats to the left and right of `sized`; contained() subtracts it from that
     * element's margins so a margin that already clears the float is not applied twice.
     */
    private float besideLeft;
    private float besideRight;
    /**
     * Floated pictures placed while no paragraph was open; start() puts them at the head of the
     * next paragraph.
     */
    private final List<Inline> pendingFloats = new ArrayList<>();
    /**
     * The float side a wrapping box hands to its only picture; place() and onOwnLine() use it when
     * the picture declares none of its own.
     */
    private String floatOf = "none";
    /**
     * Set by page() after it writes a section end, so the next block does not also write the
     * pending break as a page break before itself.
     */
    private boolean sectionStarted;

    // Right-floated runs and leader lines, put behind a right tab stop when the paragraph flushes.
    private Paragraph rightOf;
    /**
     * A bookmark name waiting for the first paragraph of the next emitted block; further names
     * queued before then become aliases of it.
     */
    private String pendingBookmark;
    /**
     * The paragraph holding an open leader, the inline index its trailing content starts at, the
     * fill character ('\0' for none) and the tab's style.
     */
    private Paragraph leaderOf;
    private int leaderFrom;
    private char leaderChar;
    private RunStyle leaderStyle;
    private final List<Inline> right = new ArrayList<>();
    /**
     * Style of the tab that puts the right-floated runs at the right edge, taken from the last
     * element floated right.
     */
    private RunStyle rightStyle;
    /**
     * Height in points still left inside a fixed-height horizontal flex or grid box;
     * Float.MAX_VALUE means no clip. fits() subtracts each paragraph's estimate from it.
     */
    private float clipLeft = Float.MAX_VALUE;

    /**
     * A flow that may still build rows and nested tables.
     */
    Flow(HtmlContext ctx, Out out, boolean inCell) {
        this(ctx, out, inCell, false);
    }

    /**
     * paragraphsOnly is passed only by callers that want rows and nested tables written as
     * paragraphs.
     */
    Flow(HtmlContext ctx, Out out, boolean inCell, boolean paragraphsOnly) {
        this.ctx = ctx;
        this.out = out;
        this.inCell = inCell;
        // The first block in a cell sits at the cell's top edge.
        edgeTop = inCell;
        this.paragraphsOnly = paragraphsOnly;
        lists = new HtmlLists(ctx);
    }

    /**
     * Lays out the document root. Absolutely positioned boxes are placed first, hung from the
     * page's content area.
     */
    void root(Element root, Look look, Frame frame) throws IOException {
        // The root starts at the top edge.
        edgeTop = true;
        // Set before the positioning pass, because anchor() builds its paragraph from blockLook.
        blockLook = look;
        blockFrame = frame;
        // Absolutely positioned boxes under the root are collected, marked placed and hung from
        // the page before any flow content, so element() skips them when the walk reaches them.
        if (ctx.positions()) {
            var boxes = Positioned.absolutes(ctx, root, look, frame.width());
            for (var box : boxes) {
                ctx.place(box.element());
            }
            // Hung across the page's content width, widened by the insets.
            Section section = ctx.defaultSection();
            // Example: a 612pt page with 72pt margins and no insets hangs the boxes at x 72,
            // across a width of 468.
            var stacked =
                    Positioned.hang(
                            ctx,
                            boxes,
                            section.marginLeft - ctx.insetLeft(),
                            section.marginTop,
                            section.pageWidth
                                    - section.marginLeft
                                    - section.marginRight
                                    + ctx.insetLeft()
                                    + ctx.insetRight(),
                            ctx.pageRoom(),
                            0);
            // Only the top-anchored drawings are written here, as an anchor paragraph ahead of all
            // content.
            if (!stacked.top().isEmpty()) {
                anchor(Positioned.moved(stacked.top(), 0, 0, false), frame);
            }
        }
        // The root's declared top margin, 6pt when none is declared.
        var declared = ctx.declared(root, look);
        // A missing margin-top gives the 6pt default; a negative one is clamped to zero.
        var marginTop = declared.get("margin-top");
        margin(marginTop == null ? 6f : Math.max(0f, BoxCss.length(marginTop, look.size, frame.width())));
        // Top padding goes in as non-collapsible space, so a first child's margin adds to it
        // instead of merging with it.
        pad(BoxCss.padding(declared.get("padding-top"), look.size, frame.width()));
        children(root, look, frame);
        // send() always keeps the newest block back, so the last one must be written here or it
        // would never reach the sink.
        if (waiting != null) {
            out.add(waiting);
            waiting = null;
        }
    }

    /**
     * The boxes fixed to the page, hung at the page's content area so they can repeat on every
     * page; limited in count and text.
     */
    static List<Inline> fixedLayer(HtmlContext ctx, Element root, Look rootLook, Section section)
            throws IOException {
        // Boxes are taken in order until the 65th, or until the running text total exceeds 8000
        // characters; the box that crosses a limit is itself left out, and later boxes are not
        // examined.
        var layer = new ArrayList<Positioned.Item>();
        var text = 0;
        // The same geometry as root(): the content width of the default section, widened by both
        // insets.
        var left = section.marginLeft - ctx.insetLeft();
        var width = section.pageWidth - left - section.marginRight + ctx.insetRight();
        for (var box : Positioned.fixed(ctx, root, rootLook, width)) {
            // Each box's text is read with a bound one past the limit, so an oversized box is
            // detected without reading all of it.
            text += Layout.text(box.element(), MAX_FIXED_TEXT + 1).length();
            if (layer.size() >= MAX_FIXED || text > MAX_FIXED_TEXT) {
                ctx.warn(
                        "Only the first boxes fixed to the page are repeated on every page; the"
                                + " rest are drawn once, where they stand");
                break;
            }
            layer.add(box);
            // Marked placed so the main walk does not draw it again where it stands.
            ctx.place(box.element());
        }
        var hung = Positioned.hang(ctx, layer, left, section.marginTop, width, ctx.pageRoom(), 0);
        return Positioned.moved(hung.top(), 0, 0, false);
    }

    /**
     * Lays out the children of a root-level parent at depth zero.
     */
    void children(Element parent, Look look, Frame frame) throws IOException {
        children(parent, look, frame, 0);
    }

    /**
     * Sets the look and frame that new paragraphs take, then lays the children out either as one
     * row of inline-block boxes or one by one.
     */
    void children(Element parent, Look look, Frame frame, int depth) throws IOException {
        blockLook = look;
        blockFrame = frame;
        // Inline-block children laid side by side become a table row.
        var plan =
                forceInline <= 0 && !paragraphsOnly ? Layout.inlineBlocks(parent, look, frame.width(), ctx) : null;
        if (plan != null) {
            row(plan, look, frame, depth);
        } else {
            walkChildren(parent, look, frame, depth);
        }
        // Closes the last paragraph, so the children's text never merges with what follows the
        // parent.
        flush();
        // Floated pictures still waiting need a paragraph to carry them.
        if (!pendingFloats.isEmpty()) {
            start();
            flush();
        }
    }

    /**
     * Text nodes go to text(); each element is first checked for a run of floats with blocks
     * beside it, else laid out on its own one level deeper.
     */
    private void walkChildren(Element parent, Look look, Frame frame, int depth) throws IOException {
        // Siblings already laid out in a float row are skipped.
        var consumed = Collections.newSetFromMap(new IdentityHashMap<Element, Boolean>());
        for (var node : parent.childNodes()) {
            // A checkpoint per child node; once the context reports stopped, the remaining
            // siblings are not laid out.
            Admission.checkpoint();
            if (ctx.stopped()) {
                return;
            }
            if (node instanceof Element element && consumed.contains(element)) {
                continue;
            }
            if (node instanceof TextNode text) {
                // getWholeText keeps the raw white space; text() collapses it by the look's
                // white-space mode.
                text(text.getWholeText(), look);
            } else if (node instanceof Element child) {
                var pair = besideFloat(child, look, frame);
                if (pair != null) {
                    // The floats and the blocks beside them are written as one row; they are later
                    // siblings, so marking them consumed skips them when the loop reaches them.
                    floatRow(pair.floats(), pair.beside(), look, frame, depth + 1);
                    consumed.addAll(pair.beside());
                    consumed.addAll(pair.floats());
                    continue;
                }
                element(child, look, frame, depth + 1);
            }
        }
    }

    /** Floated boxes and the block boxes that flow beside them. */
    private record FloatRun(List<Element> floats, List<Element> beside) {}

    /**
     * Finds a run of floats starting at this element and the block boxes that flow beside
     * them, up to about the floats' estimated height.
     */
    private FloatRun besideFloat(Element node, Look look, Frame frame) {
        // No float rows inside cells, under forced inline layout or in right-to-left text; the
        // element must also pass floats() as a first float.
        if (inCell
                || forceInline > 0
                || look.rightToLeft
                || !floats(node, look, frame, null)) {
            return null;
        }
        var declared = ctx.declared(node, look);
        // The first float's side; each further float must name the same side and clear it.
        var side = declared.getOrDefault("float", "none").strip().toLowerCase(Locale.ROOT);
        var floating = new ArrayList<Element>();
        floating.add(node);
        var following = node.nextSibling();
        // Collects up to MAX_STACKED_FLOATS consecutive floats, stepping over blank text and
        // comments.
        while (true) {
            if (following instanceof TextNode text && text.isBlank()
                    || following instanceof Comment) {
                // White space and comments between boxes do not end the run.
                following = following.nextSibling();
                continue;
            }
            if (following instanceof Element sibling
                    && floating.size() < MAX_STACKED_FLOATS
                    && floats(sibling, look, frame, side)) {
                floating.add(sibling);
                following = sibling.nextSibling();
                continue;
            }
            break;
        }
        // The first non-float sibling must be a block element shown in the flow; text or an inline
        // element after the floats means no row.
        if (!(following instanceof Element wall)
                || SKIPPED.contains(wall.normalName())
                || !BLOCKS.contains(wall.normalName())) {
            return null;
        }
        if (!flowsBeside(wall, look, false, side)) {
            return null;
        }
        var run = new ArrayList<Element>();
        run.add(wall);
        // The float column is as wide as the widest float, and the floats stack, so their
        // estimated heights add up.
        float wrappedWidth = 0;
        float tallest = 0;
        for (var box : floating) {
            var declaredBox = ctx.declared(box, look);
            wrappedWidth = Math.max(wrappedWidth, floatWidth(box, declaredBox, look, frame.width()));
        }
        for (var box : floating) {
            tallest += estimatedHeight(box, look, wrappedWidth, true);
        }
        // The blocks beside are estimated at what the frame leaves after the float column.
        var besideWidth = frame.width() - wrappedWidth;
        var flowHeight = estimatedHeight(wall, look, besideWidth, false);
        var sibling = wall.nextSibling();
        // Further blocks join only while the content so far is shorter than the floats and the
        // first block is not framed, up to MAX_BESIDE_BLOCKS.
        while (run.size() < MAX_BESIDE_BLOCKS && flowHeight < tallest && !framed(wall, look)) {
            while (sibling instanceof TextNode text && text.isBlank()
                    || sibling instanceof Comment) {
                sibling = sibling.nextSibling();
            }
            if (!(sibling instanceof Element block)
                    || !BLOCKS.contains(block.normalName())
                    || !flowsBeside(block, look, true, side)
                    || framed(block, look)) {
                break;
            }
            var next = estimatedHeight(block, look, besideWidth, false);
            // Stop once the next block would reach more than halfway past the floats.
            if (flowHeight + next / 2f > tallest) {
                break;
            }
            run.add(block);
            flowHeight += next;
            sibling = block.nextSibling();
        }
        return new FloatRun(floating, run);
    }

    /**
     * A block counts as framed when its own declarations frame it or it holds a framed child.
     */
    private boolean framed(Element element, Look look) {
        var declared = ctx.declared(element, look);
        return Layout.framed(declared) || CellBoxes.framedChild(ctx, element, declared, look) != null;
    }

    /**
     * Whether a block may flow beside a float: shown, not cleared, not floated or positioned,
     * and a plain block. Later blocks also may not be tables, rules, preformatted text or start
     * with a page break.
     */
    private boolean flowsBeside(Element child, Look look, boolean later, String side) {
        // Skipped tags and elements with the hidden attribute never flow beside a float.
        if (SKIPPED.contains(child.normalName()) || child.hasAttr("hidden")) {
            return false;
        }
        var declared = ctx.declared(child, look);
        // Only clear values of both or the floats' own side matter; clearing the other side still
        // lets the block sit beside them.
        var clear = declared.getOrDefault("clear", "none").strip().toLowerCase(Locale.ROOT);
        // "both", or a clear on the floats' side, puts the block below the floats.
        return !clear.equals("both")
                && !clear.equals(side)
                && (!later
                        || !Set.of("table", "hr", "pre").contains(child.normalName())
                                && !BoxCss.isPageBreak(declared.get("break-before")))
                && declared.getOrDefault("float", "none").strip().equalsIgnoreCase("none")
                && declared.getOrDefault("display", "block").strip().equalsIgnoreCase("block")
                && !OUT_OF_FLOW.matcher(declared.getOrDefault("position", "").strip()).matches();
    }

    /**
     * A rough height estimate of a block laid out at the given width: its text lines, half a line
     * per nested block, its margins and, when asked, its pictures.
     */
    private float estimatedHeight(Element block, Look outer, float width, boolean withPictures) {
        // The block's look is resolved at no less than 24pt, so percentage sizes do not collapse
        // in a narrow column.
        var declared = ctx.declared(block, outer);
        var look = outer.child(declared, Math.max(24f, width), false);
        // Line height: declared points first, else the declared multiple of the size, else 1.2
        // times the size; at 12pt that is 14.4pt.
        var lineHeight =
                look.linePoints > 0
                        ? look.linePoints
                        : look.size * (look.lineMultiple > 0 ? look.lineMultiple : 1.2f);
        // Characters are taken as half an em wide; example: 300pt at 12pt gives 50 characters per
        // line, never fewer than 8.
        var charsPerLine = Math.max(8f, width / Math.max(1f, look.size * 0.5f));
        int characters = 0;
        // Starts at one so the block itself adds no gap; each nested block element adds half a
        // line.
        var blankGaps = 1;
        var pictureHeight = 0f;
        // A bounded walk: at most 2000 nodes and 100000 characters.
        var pending = new ArrayDeque<Node>();
        pending.add(block);
        int scanned = 0;
        while (!pending.isEmpty() && scanned++ < 2_000 && characters < 100_000) {
            var node = pending.pollFirst();
            if (node instanceof TextNode text) {
                characters += text.text().strip().length();
            } else if (node instanceof Element element && !SKIPPED.contains(element.normalName())) {
                // A picture adds its own estimated height, and its children are not visited.
                if (element.normalName().equals("img")) {
                    pictureHeight += pictureHeight(element, outer, width);
                    continue;
                }
                if (element != block && BLOCKS.contains(element.normalName())) {
                    blankGaps++;
                }
                // Only the first 256 children of each element are visited.
                var children = element.childNodes();
                // Pushing the children last to first onto the front keeps the walk in document
                // order.
                for (int index = Math.min(256, children.size()) - 1; index >= 0; index--) {
                    pending.addFirst(children.get(index));
                }
            }
        }
        // Example: 120 characters at 50 per line make 3 lines, and 2 nested blocks add one more; 4
        // lines of 14.4pt give 57.6pt, plus the non-negative vertical margins.
        var estimate =
                ((float) Math.ceil(characters / charsPerLine) + (blankGaps - 1) * 0.5f) * lineHeight
                        + (Math.max(0f, BoxCss.length(declared.get("margin-top"), look.size, width))
                                + Math.max(0f, BoxCss.length(declared.get("margin-bottom"), look.size, width)));
        if (withPictures) {
            estimate += pictureHeight;
            // A picture box without a sized picture is taken as three quarters as tall as wide.
            if (pictureHeight == 0 && pictureSized(block, declared)) {
                estimate += width * 0.75f;
            }
        }
        return estimate;
    }

    /**
     * One picture's estimated height from its declared or attribute size; without a height,
     * three quarters of its width.
     */
    private float pictureHeight(Element image, Look look, float width) {
        // Declared CSS size wins; the width and height attributes are used only for the dimension
        // CSS leaves unset.
        var declared = ctx.declared(image, look);
        var drawnWidth = BoxCss.boxLength(declared.get("width"), look, width);
        var drawnHeight = BoxCss.boxLength(declared.get("height"), look, width);
        if (drawnWidth == null) {
            drawnWidth = pixels(image.attr("width"), look, width);
        }
        if (drawnHeight == null) {
            drawnHeight = pixels(image.attr("height"), look, width);
        }
        if (drawnHeight == null) {
            // Without a height, three quarters of the width, capped at the column; example: width
            // 400 in a 300pt column gives 225.
            return drawnWidth == null ? 0 : Math.min(drawnWidth, width) * 0.75f;
        }
        // Wider than the column, it scales down proportionally.
        return drawnWidth != null && drawnWidth > width && drawnWidth > 0
                ? drawnHeight * width / drawnWidth
                : drawnHeight;
    }

    /**
     * Only plain digit strings of up to five digits become pixel lengths; values such as 50% or
     * 12.5 give null.
     */
    private static Float pixels(String attribute, Look look, float width) {
        var digits = attribute.strip();
        return digits.isEmpty() || digits.length() >= 6 || !digits.chars().allMatch(Character::isDigit)
                ? null
                : BoxCss.boxLength(digits + "px", look, width);
    }

    /**
     * `of` is null for the first float of a run and names the run's side for later ones.
     */
    private boolean floats(Element element, Look look, Frame frame, String of) {
        var declared = ctx.declared(element, look);
        var side = declared.getOrDefault("float", "none").strip().toLowerCase(Locale.ROOT);
        // Without a declared display, block tags default to block and all others to inline.
        var display =
                declared.getOrDefault(
                        "display", BLOCKS.contains(element.normalName()) ? "block" : "inline");
        var flow = display.strip();
        // A box counts when it is displayed as a block, or as a table while not being a table
        // element.
        var boxed =
                flow.equals("block")
                        || flow.equals("table") && !element.normalName().equals("table");
        // A float that only surrounds a picture is drawn from the paragraph instead.
        var isolated =
                element.ownText().isBlank()
                        && element.children().size() == 1
                        && Set.of("img", "svg").contains(element.child(0).normalName());
        if (!(side.equals("left") || side.equals("right")) || !boxed || isolated) {
            return false;
        }
        // Later floats of a run take the first one's side and clear it.
        if (of != null) {
            var clear = declared.getOrDefault("clear", "none").strip().toLowerCase(Locale.ROOT);
            if (!side.equals(of) || !(clear.equals(side) || clear.equals("both"))) {
                return false;
            }
        }
        // The width must lie between 10% and 70% of the frame; in a 500pt frame that is 50 to
        // 350pt. An unknown width gives zero and fails.
        var width = floatWidth(element, declared, look, frame.width());
        return width >= frame.width() * 0.1f && width <= frame.width() * 0.7f;
    }

    /**
     * Returns the float's outer width in points, or zero when neither a width nor a picture gives
     * one.
     */
    private float floatWidth(
            Element element, Map<String, String> declared, Look look, float width) {
        var claimed = BoxCss.boxLength(declared.get("width"), look, width);
        // A picture box takes its widest picture's width plus its margins.
        if (claimed == null && pictureSized(element, declared)) {
            // Example: a 200pt picture in a box with 10pt margins on each side claims 220pt.
            claimed = pictureWidth(element, look, width);
            if (claimed != null) {
                claimed += Math.max(0f, BoxCss.length(declared.get("margin-left"), look.size, width))
                        + Math.max(0f, BoxCss.length(declared.get("margin-right"), look.size, width));
            }
        }
        if (claimed == null) {
            return 0;
        }
        // Content-box widths add padding and borders.
        return "border-box".equalsIgnoreCase(declared.getOrDefault("box-sizing", "").strip())
                ? claimed
                : claimed
                        + Math.max(0f, BoxCss.length(declared.get("padding-left"), look.size, width))
                        + Math.max(0f, BoxCss.length(declared.get("padding-right"), look.size, width))
                        + BoxCss.border(declared, "left")
                        + BoxCss.border(declared, "right");
    }

    /**
     * Whether a box counts as holding a picture only: figures and display:table boxes always do,
     * other boxes when no text shows outside their captions.
     */
    private static boolean pictureSized(Element image, Map<String, String> declared) {
        // A figure, or a box displayed as a table, counts without looking at its contents.
        if (image.normalName().equals("figure")
                || declared.getOrDefault("display", "").strip().equalsIgnoreCase("table")) {
            return true;
        }
        // Bounded: at most the first 64 children of each element and 256 nodes in all; a larger
        // box does not count.
        var pending = new ArrayDeque<Node>(image.childNodes().subList(0, Math.min(64, image.childNodeSize())));
        int scanned = 0;
        while (!pending.isEmpty()) {
            if (++scanned > 256) {
                return false;
            }
            var node = pending.pollFirst();
            if (node instanceof TextNode text && !text.isBlank()) {
                return false;
            }
            // Captions are not entered, so their text does not stop a box from counting.
            if (node instanceof Element element
                    && !element.normalName().equals("figcaption")
                    && !element.normalName().equals("caption")) {
                var children = element.childNodes();
                for (int index = Math.min(64, children.size()) - 1; index >= 0; index--) {
                    pending.addFirst(children.get(index));
                }
            }
        }
        return true;
    }

    /** The widest declared picture reachable without crossing into nested tables. */
    private Float pictureWidth(Element element, Look look, float width) {
        Float best = null;
        var pending = new ArrayDeque<>(element.children().subList(0, Math.min(64, element.childrenSize())));
        int scanned = 0;
        while (!pending.isEmpty() && scanned++ < 64) {
            var child = pending.pollFirst();
            if (child.normalName().equals("img")) {
                var declaredWidth =
                        BoxCss.boxLength(ctx.declared(child, look).get("width"), look, width);
                // A width attribute counts only as a plain number of up to five digits, read as
                // pixels.
                var attribute = child.attr("width").strip();
                if (declaredWidth == null
                        && !attribute.isEmpty()
                        && attribute.chars().allMatch(Character::isDigit)
                        && attribute.length() < 6) {
                    declaredWidth = BoxCss.boxLength(attribute + "px", look, width);
                }
                if (declaredWidth != null && (best == null || declaredWidth > best)) {
                    best = declaredWidth;
                }
            } else if (!child.normalName().equals("table")) {
                var children = child.children();
                for (int index = Math.min(64, children.size()) - 1; index >= 0; index--) {
                    pending.addFirst(children.get(index));
                }
            }
        }
        return best;
    }

    /**
     * Emits floats and the block boxes beside them as one borderless two-column row; several
     * floats stack in a nested one-column table.
     */
    private void floatRow(
            List<Element> floating, List<Element> flows, Look look, Frame frame, int depth)
            throws IOException {
        // Ends the open paragraph so its text stays above the row.
        flush();
        var declared = ctx.declared(floating.getFirst(), look);
        // Always present here: besideFloat() accepted the first float only with a float of left or
        // right.
        boolean floatsLeft = declared.get("float").strip().equalsIgnoreCase("left");
        // The float column is as wide as the widest float.
        float wrappedWidth = 0;
        for (var box : floating) {
            var declaredBox = ctx.declared(box, look);
            wrappedWidth = Math.max(wrappedWidth, floatWidth(box, declaredBox, look, frame.width()));
        }
        var besideWidth = frame.width() - wrappedWidth;
        Table.Cell floatCell;
        // A single float is its own cell; several share one cell holding a one-column table with
        // one splittable row per float.
        if (floating.size() == 1) {
            floatCell = cell(floating.getFirst(), look, frame, wrappedWidth, 0, depth, 0, 0);
        } else {
            floatCell = cell(null, look, frame, wrappedWidth, 0, depth);
            var nested = new Table();
            nested.cellMarginLeft = 0;
            nested.cellMarginRight = 0;
            nested.columnWidths.add(wrappedWidth);
            for (var box : floating) {
                var entry = new Table.Row();
                entry.splits = true;
                entry.cells.add(cell(box, look, frame, wrappedWidth, 0, depth, 0, 0));
                nested.rows.add(entry);
            }
            floatCell.add(nested);
        }
        // Passing the float width as the beside offset on the float's side lets contained() take
        // it off the block's margin there.
        var flowCell =
                flows.size() == 1
                        ? cell(
                                flows.getFirst(),
                                look,
                                frame,
                                besideWidth,
                                0,
                                depth,
                                floatsLeft ? wrappedWidth : 0,
                                floatsLeft ? 0 : wrappedWidth)
                        // Several blocks beside the floats share one column cell.
                        : column(flows, look, frame, besideWidth, depth, floatsLeft ? wrappedWidth : 0, floatsLeft ? 0 : wrappedWidth);
        var table = new Table();
        table.indent = frame.left();
        table.cellMarginLeft = 0;
        table.cellMarginRight = 0;
        var row = new Table.Row();
        row.splits = true;
        // Left floats take the first column, right floats the second.
        if (floatsLeft) {
            table.columnWidths.add(wrappedWidth);
            table.columnWidths.add(besideWidth);
            row.cells.add(floatCell);
            row.cells.add(flowCell);
        } else {
            table.columnWidths.add(besideWidth);
            table.columnWidths.add(wrappedWidth);
            row.cells.add(flowCell);
            row.cells.add(floatCell);
        }
        // The row is at least as tall as the first float's min-height, capped at the page room.
        var floatBand = BoxCss.boxLength(declared.get("min-height"), look, 0);
        row.height = floatBand == null ? 0 : Math.min(floatBand, ctx.pageRoom());
        table.rows.add(row);
        // The owed space is written as a spacer paragraph ahead of the table and then cleared.
        if (pendingSpace > 0) {
            spacer(pendingSpace, frame);
            space(0);
        }
        // No page break when page() just started a section; breakBefore() clears the pending break
        // in every case.
        breakBefore(table, pendingBreak && !sectionStarted, frame);
        sectionStarted = false;
        ctx.count();
        emit(table);
    }

    private void element(Element element, Look inherited, Frame frame, int depth) throws IOException {
        var tag = element.normalName();
        // A leader element draws nothing itself; it marks where the paragraph's right-aligned part
        // begins.
        if (tag.equals("oc-leader")) {
            bookmark(element);
            leader(element, inherited);
            return;
        }
        // Form controls are drawn only when shown and Controls decides they are drawn; they never
        // go through block layout.
        if (Controls.TAGS.contains(tag)) {
            if (!element.hasAttr("hidden") && Controls.drawn(element)) {
                control(element, inherited, frame);
            }
            return;
        }
        if (SKIPPED.contains(tag) || element.hasAttr("hidden")) {
            return;
        }
        var declared = ctx.declared(element, inherited);
        // Under legacy alignment a table keeps its own text at the start unless declared.
        if (tag.equals("table") && inherited.legacyAlign && !declared.containsKey("text-align")) {
            declared.put("text-align", "start");
        }
        var flowDisplay = declared.getOrDefault("display", BLOCKS.contains(tag) ? "block" : "inline");
        var display = flowDisplay.strip().toLowerCase(Locale.ROOT);
        if (display.equals("none")) {
            return;
        }
        // Forced inline turns every element but a table inline; display:contents always lays its
        // children into the current line.
        var inlineLevel =
                (display.startsWith("inline") || forceInline > 0) && !tag.equals("table") || display.equals("contents");
        Look look = inherited.child(declared, frame.width(), inlineLevel);
        if (look.hidden) {
            return;
        }
        if (Hidden.visually(declared, look.size)) {
            return;
        }
        // Out-of-flow boxes are placed by the positioning pass, or where they stand if it did
        // not reach them.
        if (Positioned.outOfFlow(declared)
                && !tag.equals("body")
                && !tag.equals("html")
                && (ctx.positions() || ctx.placed(element))) {
            if (!ctx.placed(element)) {
                bookmark(element);
                anchorAt(element, tag, false);
                ctx.place(element);
                staticBox(element, declared, look, frame, depth);
            }
            return;
        }
        // A bookmark name assigned to this element, if any.
        var named = ctx.bookmarkFor(element);
        // Only block-level elements flush before their bookmark or anchor.
        var breaks = !inlineLevel && !tag.equals("br");
        if (named != null) {
            if (breaks) {
                flush();
            }
            bookmark(named);
        }
        // The anchor flushes only for a block-level element without a bookmark, since the bookmark
        // path already flushed.
        anchorAt(element, tag, breaks && named == null);
        if (depth > MAX_DEPTH) {
            // Too deep to lay out; keep the text rather than drop it.
            text(element.text(), look);
            return;
        }
        // A closed details element shows only its direct summary child.
        if (tag.equals("details") && !element.hasAttr("open")) {
            var summary = element.selectFirst("> summary");
            if (summary != null) {
                element(summary, look, frame, depth + 1);
            }
            return;
        }
        // A stacked item in a tabbed row starts and ends its own line.
        var stackedItem = rowItemStart >= 0 && Layout.stacks(element, tag, declared, inherited, ctx);
        // A horizontal flex or grid inside a tabbed row.
        var markerRow =
                rowItemStart >= 0
                        && (display.endsWith("flex") || display.endsWith("grid"))
                        && !declared
                                .getOrDefault("flex-direction", "row")
                                .strip()
                                .toLowerCase(Locale.ROOT)
                                .startsWith("column");
        if (stackedItem) {
            breakInRow(look);
        }
        // Every exit from here, the button early return included, takes this increment back.
        rowNested += markerRow ? 1 : 0;
        // The button is one inline control with its text; its children are not walked.
        if (display.equals("inline-block") && padded(element, declared, look)) {
            // A padded inline box that looks like a button is drawn at its width, as one control.
            var href = tag.equals("a")
                    ? element.attr("href").strip()
                    : null;
            // When Links returns no URL for the href, or the element is not a link, the enclosing
            // link is used.
            var url = href != null ? Links.safeUrl(href) : null;
            inline(Controls.button(
                            element, declared, look, frame.width(), element.text().strip(), url != null ? url : link),
                    look);
            lastSpace = false;
            rowNested -= markerRow ? 1 : 0;
            if (stackedItem) {
                breakInRow(look);
            }
            return;
        }
        switch (tag) {
                // A line break inside the current paragraph.
                case "br" -> inline(new Inline.Break(), look);
                case "wbr" -> {
                    // A break opportunity only; nothing is drawn.
                }
                case "img" -> image(element, declared, look, frame);
                case "svg" -> {
                    // A shift-only SVG alone on its line may be drawn with its text labels;
                    // otherwise it becomes an inline picture.
                    if (onOwnLine(element, declared, look)
                            && Transform.of(declared.get("transform"), look.size, 0, 0).shiftOnly()) {
                        var labelled = ctx.images().labelledSvg(element, declared, look, frame.width(), pictureRoom());
                        if (labelled != null) {
                            labelled(labelled, declared, look, frame);
                        }
                    } else {
                        var picture = ctx.images().inlineSvg(element, declared, look, frame.width(), pictureRoom());
                        if (picture != null) {
                            FlowImages.turn(picture, declared, look);
                            place(picture, declared, look, frame);
                        }
                    }
                }
                case "hr" -> rule(declared, look, frame);
                // The inherited legacy alignment, when there is one, positions the table.
                case "table" -> table(element, declared, look, frame, inherited.legacyAlign ? inherited.align : null, depth);
                case "a" -> {
                    // Inline links keep their horizontal margins and padding as gaps.
                    var snapshot = edgeBoundary;
                    if (inlineLevel) {
                        leadingGap(edge(declared, "left", look, frame), look);
                    }
                    anchor(element, look, frame, depth);
                    if (inlineLevel) {
                        trailingGap(edge(declared, "right", look, frame), look, snapshot);
                    }
                }
                // Quotation marks are written around the content as curly double quotes.
                case "q" -> {
                    text("\u201C", look);
                    walkChildren(element, look, frame, depth);
                    text("\u201D", look);
                }
                default -> {
                    // An inline box floated right moves to the right edge of its line.
                    if (inlineLevel
                            && forceInline == 0
                            && rowItemStart < 0
                            && !display.equals("contents")
                            && declared
                                    .getOrDefault("float", "none")
                                    .strip()
                                    .equalsIgnoreCase("right")) {
                        floatRight(element, look, frame, depth);
                    } else if (inlineLevel) {
                        var snapshot = edgeBoundary;
                        leadingGap(edge(declared, "left", look, frame), look);
                        // Only a flex container forced inline gets its gap between children here;
                        // other inline elements are walked plainly.
                        if (forceInline > 0 && display.endsWith("flex")) {
                            flexInline(element, look, frame, depth, Layout.gap(declared, look));
                        } else {
                            walkChildren(element, look, frame, depth);
                        }
                        trailingGap(edge(declared, "right", look, frame), look, snapshot);
                    } else {
                        // The context is told while a scrolling or fixed box is being laid out.
                        var scrolling =
                                !tag.equals("body") && !tag.equals("html") && BoxCss.scrolls(declared)
                                        || "fixed".equalsIgnoreCase(declared.getOrDefault("position", "").strip());
                        // Counted up here and down in the finally block, so the count stays
                        // balanced even when layout throws.
                        ctx.scrolling(scrolling ? 1 : 0);
                        // The block and the legacy align around it, for narrowed().
                        aroundOf = element;
                        aroundAlign = inherited.legacyAlign ? inherited.align : null;
                        try {
                            block(element, tag, declared, look, frame, depth);
                        } finally {
                            ctx.scrolling(scrolling ? -1 : 0);
                        }
                    }
                }
            }
        // Matches the increment above, so rowNested is zero again once the element is done.
        rowNested -= markerRow ? 1 : 0;
        if (stackedItem) {
            breakInRow(look);
        }
    }

    /**
     * Queues the element's bookmark for the next emitted block; a second one before then becomes
     * an alias of the first.
     */
    private void bookmark(Element element) {
        bookmark(ctx.bookmarkFor(element));
    }

    /**
     * A null name does nothing; a second name before the next block is made an alias of the first.
     */
    private void bookmark(String named) {
        if (named == null) {
            return;
        }
        if (pendingBookmark == null) {
            pendingBookmark = named;
        } else {
            ctx.alias(named, pendingBookmark);
        }
    }

    /** One inline edge's CSS margin and padding on a side, in points. */
    private float edge(Map<String, String> declared, String side, Look look, Frame frame) {
        // Negative margins and padding count as zero.
        return Math.max(0f, BoxCss.length(declared.get("margin-" + side), look.size, frame.width()))
                + Math.max(0f, BoxCss.length(declared.get("padding-" + side), look.size, frame.width()));
    }

    /** An inline run as wide as the given gap, or null below half a point. */
    private Inline gapInline(float width, Look look) {
        // Below half a point no gap is made.
        if (width < 0.5f) {
            return null;
        }
        // The gap is a no-break space without decoration, in the run's font, size, color and
        // scale.
        var basis = look.run();
        var unit = new RunStyle(basis.font(), basis.size(), false, false, false, false, basis.rgb(), -1, 0, false, 0, basis.scale(), false, -1);
        // The no-break space's own width, from the font's glyph when it has one.
        var floor = Glyphs.drawn(0x00A0, basis.size(), basis.font(), false, false);
        var minimum = floor > 0 ? floor : Measure.width("\u00A0", unit);
        // Letter spacing widens the space to the gap, capped.
        var tightened = new RunStyle(basis.font(), basis.size(), false, false, false, false, basis.rgb(), -1, 0, false, Math.max(-minimum + 0.1f, Math.min(MAX_INLINE_GAP, width) - minimum), basis.scale(), false, -1);
        return new Inline.Text("\u00A0", tightened, null, -1);
    }

    /** Adds a gap of the given width to the current line. */
    private void gap(float width, Look look) throws IOException {
        // Unlike leadingGap(), the gap goes into the paragraph at once.
        var space = gapInline(width, look);
        if (space != null) {
            inline(space, look);
        }
    }

    /** Holds a leading edge gap until content follows it. */
    private void leadingGap(float width, Look look) {
        // Held in pendingEdges; inline() writes them before the next content, flush() drops them.
        var space = gapInline(width, look);
        if (space != null) {
            pendingEdges.add(space);
        }
    }

    /**
     * If a block boundary passed and no paragraph is open, both the held leading gaps and this
     * trailing gap are dropped.
     */
    private void trailingGap(float width, Look look, long boundary) throws IOException {
        // Only when a paragraph is open or no block boundary passed since the leading edge.
        if (para != null || boundary == edgeBoundary) {
            // An empty padded inline box with no boundary inside still writes both its edges, so
            // it takes its width.
            if (!pendingEdges.isEmpty()) {
                var leading = new ArrayList<>(pendingEdges);
                pendingEdges.clear();
                for (var space : leading) {
                    inline(space, look);
                }
            }
            gap(width, look);
        }
    }

    /** Lays a flex container out inline, with its gap between child elements. */
    private void flexInline(
            Element wrapper, Look look, Frame frame, int depth, float between)
            throws IOException {
        // Blank text between flex children is left out, so only the declared gap separates them.
        boolean first = true;
        for (var node : wrapper.childNodes()) {
            if (node instanceof Element element) {
                // A flex gap separates siblings only.
                if (!first) {
                    gap(between, look);
                }
                first = false;
                element(element, look, frame, depth + 1);
            } else if (node instanceof TextNode text && !text.isBlank()) {
                text(text.getWholeText(), look);
            }
        }
    }

    /**
     * Whether an inline-block looks like a button: filled, framed, tall or a sized link, with
     * short text in plain inline markup only, and padding or height of its own.
     */
    private static boolean padded(Element element, Map<String, String> declared, Look look) {
        // A white fill does not count as filled.
        var fill = Css.color(declared.get("background-color"));
        var filled = fill != null && fill >= 0 && fill != 0xFFFFFF;
        var sized = BoxCss.length(declared.get("width"), look.size, 0) > 0;
        var edged = BoxCss.border(declared, "top") > 0
                && BoxCss.border(declared, "bottom") > 0
                && BoxCss.border(declared, "left") > 0
                && BoxCss.border(declared, "right") > 0;
        var tall = BoxCss.height(declared, look) > 0;
        if (!filled && !edged && !tall && !(sized && element.normalName().equals("a"))) {
            return false;
        }
        // Only short labels.
        if (Layout.text(element, BUTTON_TEXT + 1).strip().isEmpty()
                || Layout.text(element, BUTTON_TEXT + 1).length() > BUTTON_TEXT) {
            return false;
        }
        // Only simple inline formatting inside.
        for (var child : element.getAllElements()) {
            // Any other element inside, such as a link or a picture, disqualifies the box.
            if (child != element
                    && !Set.of("b", "strong", "i", "em", "span", "small", "u", "font").contains(child.normalName())) {
                return false;
            }
        }
        for (var side : new String[] {"top", "right", "bottom", "left"}) {
            if (BoxCss.length(declared.get("padding-" + side), look.size, 0) > 0) {
                return true;
            }
        }
        // Without padding, a declared width or height, or a line pitch over 1.5 times the font
        // size, still makes it a button.
        return sized || BoxCss.length(declared.get("height"), look.size, 0) > 0
                || Controls.linePitch(look) > look.size * 1.5f;
    }

    /** Draws a form control inline, on a line of its own when it is displayed as a block. */
    private void control(Element element, Look inherited, Frame frame) throws IOException {
        // Controls supplies default declarations; the element's own ones are merged in through
        // that call.
        var declared = Controls.withDefaults(element, ctx.declared(element, inherited));
        var flow = declared.getOrDefault("display", "inline-block");
        var display = flow.strip().toLowerCase(Locale.ROOT);
        if (display.equals("none")) {
            return;
        }
        var look = inherited.child(declared, frame.width(), true);
        if (look.hidden || Hidden.visually(declared, look.size)) {
            return;
        }
        var caption = Controls.label(element, ctx.labelFor(element));
        var field = Controls.control(element, declared, look, frame.width(), caption);
        // A block control flushes on both sides so it stands on a line of its own.
        var block = forceInline == 0 && display.equals("block");
        if (block) {
            flush();
        }
        bookmark(element);
        anchorAt(element, element.normalName(), false);
        inline(field, look);
        // The control ends the line content, so a following space is kept.
        lastSpace = false;
        if (block) {
            flush();
        }
    }

    /**
     * Opens a leader line: the rest of this paragraph's content goes behind a right tab stop
     * filled with the leader character when the paragraph flushes.
     */
    private void leader(Element element, Look look) {
        // Opens a paragraph when none is open, so the leader has a position to start from.
        if (para == null) {
            start();
        }
        var drawn = element.attr("data-char");
        leaderOf = para;
        // Everything added after this index moves behind the tab when the paragraph flushes.
        leaderFrom = para.inlines.size();
        // No character draws dots; a space draws a plain tab.
        leaderChar = drawn.isEmpty() ? '.' : drawn.charAt(0) == ' ' ? '\0' : drawn.charAt(0);
        leaderStyle = look.run();
        // Set so a space right after the leader collapses.
        lastSpace = true;
    }

    /**
     * Moves the content of an inline box floated right to the right edge of its line, behind a
     * right tab stop added when the paragraph flushes.
     */
    private void floatRight(Element element, Look look, Frame frame, int depth) throws IOException {
        // Opens a paragraph when none is open, so the floated content can be taken out of it
        // afterwards.
        if (para == null) {
            start();
        }
        var paragraph = para;
        var before = paragraph.inlines.size();
        // Saved so the line state after the move is the one before the floated content.
        var floated = lastSpace;
        walkChildren(element, look, frame, depth);
        // Left in place when it opened a new paragraph, wrote nothing or broke the line.
        if (para != paragraph
                || paragraph.inlines.size() == before
                || paragraph.inlines.subList(before, paragraph.inlines.size()).stream()
                        .anyMatch(run -> run instanceof Inline.Break)) {
            return;
        }
        // The floated runs are cut out of the paragraph and kept in `right`.
        var float0 = new ArrayList<>(paragraph.inlines.subList(before, paragraph.inlines.size()));
        paragraph.inlines.subList(before, paragraph.inlines.size()).clear();
        // Several right floats in the same paragraph collect together; a new paragraph starts a
        // fresh list.
        if (rightOf != paragraph) {
            rightOf = paragraph;
            right.clear();
        }
        right.addAll(float0);
        rightStyle = look.run();
        // The moved text no longer ends the line.
        lastSpace = floated;
    }

    /** Registers this element's id, or a link's name, for the next paragraph flushed. */
    private void anchorAt(Element element, String tag, boolean breaks) throws IOException {
        // An anchor without an id uses its name attribute; other elements use only their id.
        var id = element.id().isEmpty() && tag.equals("a") ? element.attr("name") : element.id();
        if (id.isEmpty() || anchors >= MAX_ANCHORS) {
            return;
        }
        // A block-level target starts a new paragraph.
        if (breaks) {
            flush();
        }
        // The name waits in pendingAnchors until flush() attaches it to the next paragraph.
        anchors++;
        pendingAnchors.add(anchorName(id));
    }

    /**
     * A destination name for an id: characters outside [A-Za-z0-9_.:-] become underscores,
     * prefixed with "a_" and capped at 190 characters.
     */
    static String anchorName(String id) {
        // Example: the id "intro section" becomes a_intro_section.
        var cleaned = NOT_ANCHOR.matcher(id).replaceAll("_");
        return "a_" + (cleaned.length() > 190 ? cleaned.substring(0, 190) : cleaned);
    }

    /**
     * Lays out a link's children with `link` set to its target, then restores the outer one, so
     * nested links resolve to the nearest href.
     */
    private void anchor(Element element, Look look, Frame frame, int depth) throws IOException {
        var saved = link;
        var url = element.attr("href").strip();
        // A bare # is not treated as in-document; it goes to Links like any other href.
        String allowed = url.isEmpty()
                ? null
                : url.startsWith("#") && url.length() > 1
                        // In-document links point at the target's destination name.
                        ? "#" + anchorName(HtmlRefs.percentDecoded(url.substring(1)))
                        : Links.safeUrl(url);
        // An empty or rejected href keeps the enclosing link.
        if (allowed != null) {
            link = allowed;
        }
        walkChildren(element, look, frame, depth);
        link = saved;
    }

    private void block(
            Element element,
            String tag,
            Map<String, String> declared,
            Look look,
            Frame frame,
            int depth)
            throws IOException {
        // Closes the open paragraph before the block, so text before it stays separate.
        flush();
        // A named page may end the current section and change the frame.
        frame = page(declared.get("page"), frame);
        var size = look.size;
        // A box transformed beyond a shift is drawn as a lifted drawing of its own.
        var transform =
                forceInline > 0
                        ? Transform.NONE
                        : Transform.of(declared.get("transform"), size, frame.width(), 0);
        // With positioning enabled, a block whose transform is more than a shift is drawn by
        // lifted() instead of the flow.
        if (!transform.shiftOnly() && ctx.positions()) {
            lifted(element, declared, look, frame, depth);
            return;
        }
        // Relative positioning shifts the frame sideways and the owed space vertically.
        var shift = BoxCss.relativeShift(declared, look, frame, transform);
        float cranked = 0;
        if (shift[0] != 0 || shift[1] != 0) {
            frame =
                    new Frame(
                            frame.left() + shift[0],
                            frame.right() - shift[0],
                            frame.width(),
                            frame.shading());
            // Example: 10pt owed and a 15pt upward shift give 0, so cranked is -10; after the
            // block, those 10pt are added back to what is then owed.
            var base = pendingSpace;
            pendingSpace = Math.max(0, pendingSpace + shift[1]);
            cranked = pendingSpace - base;
        }
        // Only a box that contains positioned children, outside body and html and with positioning
        // on, collects them.
        var boxes =
                Positioned.contains(declared) && ctx.positions() && !tag.equals("body") && !tag.equals("html")
                        ? Positioned.absolutes(ctx, element, look, frame.width())
                        : List.<Positioned.Item>of();
        // Absolutely positioned descendants are placed here, not in the flow.
        for (var box : boxes) {
            ctx.place(box.element());
        }
        // The vertical shift is undone even when layout throws.
        try {
            contained(element, tag, declared, look, frame, depth, boxes);
        } finally {
            if (cranked != 0) {
                pendingSpace = Math.max(0, pendingSpace - cranked);
            }
        }
    }

    private void contained(
            Element element,
            String tag,
            Map<String, String> declared,
            Look look,
            Frame frame,
            int depth,
            List<Positioned.Item> boxes)
            throws IOException {
        var size = look.size;
        // A negative margin has no effect, since margin() keeps the larger of it and what is
        // pending.
        var marginTop = BoxCss.length(declared.get("margin-top"), size, frame.width());
        var marginBottom = BoxCss.length(declared.get("margin-bottom"), size, frame.width());
        // Nested lists take no vertical margins.
        if ((tag.equals("ul") || tag.equals("ol")) && lists.nested()) {
            marginTop = 0;
            marginBottom = 0;
        }
        // At a top edge a quirks-mode default top margin is dropped.
        if (edgeTop && declared.containsKey("-oc-default-margin-top") && quirks(element)) {
            marginTop = 0;
        }
        // Margins already covered by a float beside this cell are not applied twice.
        var besideL = element == sized ? besideLeft : 0;
        var besideR = element == sized ? besideRight : 0;
        // Horizontal insets: margin, padding and border on each side.
        float left =
                Math.max(
                        0,
                        Math.max(
                                        0,
                                        BoxCss.length(declared.get("margin-left"), size, frame.width() + besideL)
                                                - besideL)
                                + BoxCss.length(declared.get("padding-left"), size, frame.width())
                                + BoxCss.border(declared, "left"));
        float right =
                Math.max(
                        0,
                        Math.max(
                                        0,
                                        BoxCss.length(declared.get("margin-right"), size, frame.width() + besideR)
                                                - besideR)
                                + BoxCss.length(declared.get("padding-right"), size, frame.width())
                                + BoxCss.border(declared, "right"));
        // Plus the room a narrower declared width leaves.
        var narrowed = narrowed(element, declared, look, frame.width());
        float left0 = left + narrowed[0];
        float right0 = right + narrowed[1];

        // -1 when the box has no fill of its own.
        var shading = fill(declared, look);
        // A padded cell of a stacked layout table wears the frame's fill unless it has its own.
        var stackedBox =
                element == stackedCell
                        && BoxCss.hasPadding(declared)
                        && StackedTables.holdsContent(element);
        if (stackedBox && shading < 0) {
            shading = frame.shading();
        }

        // A multi-column box is written as its own section; nothing more is done here when that
        // succeeds.
        if (columns(element, declared, look, frame, depth, left0, right0, marginTop, marginBottom, shading)) {
            return;
        }

        TextFit.measureFixed(ctx, element, declared, look, frame, left0, right0);

        Frame inner = frame.inner(left0, right0, shading);
        // Grid and flex layouts; none under forced inline layout.
        var plan =
                forceInline > 0 ? null : Layout.of(element, declared, look, inner.width(), ctx, inCell);
        // A grid whose items need more columns than it has is not laid out as a row.
        if (plan != null && !plan.inline() && widerInside(plan, look, inner.width())) {
            plan = null;
        }
        // Cells limit nested grids.
        if (plan != null
                && inCell
                && !plan.inline()
                && (paragraphsOnly || ctx.cells() >= 8)) {
            plan = null;
        }

        // Positioned children in a box of fixed height need a box of their own.
        boolean overflows = !boxes.isEmpty()
                && BoxCss.height(declared, look) > 0
                && element.selectFirst("table") == null;
        // Filled, framed or shadowed blocks become a one-cell table.
        if (plan == null && (overflows || boxed(element, tag, declared, shading, stackedBox)) && !ctx.holdsRow(element, look, inner.width())) {
            box(element, declared, look, frame, depth, shading, marginTop, marginBottom, boxes);
            return;
        }

        // Blocks that avoid page breaks are held and kept together.
        var remember = !inCell && BoxCss.avoidsBreaks(declared);
        if (remember) {
            avoiding++;
        }
        Positioned.Hung push = null;
        // Positioned children are hung before the box's content, so their top drawings lead it.
        if (!boxes.isEmpty()) {
            // Positioned children hang from the box's content edge, as wide as the box.
            var boxLeft = BoxCss.length(declared.get("margin-left"), size, frame.width());
            var boxRight = BoxCss.length(declared.get("margin-right"), size, frame.width());
            var wrapWidth = Math.max(12f, frame.width() - boxLeft - boxRight - BoxCss.border(declared, "left") - BoxCss.border(declared, "right"));
            // Example: content-box width 300 with 10pt padding each side gives 320; border-box
            // width 300 with 1pt borders gives 298. The smaller of that and the room left wins.
            var width = Css.length(declared.getOrDefault("width", "auto"), size, frame.width());
            if (width != null && width > 0) {
                var inBox = "border-box".equalsIgnoreCase(declared.getOrDefault("box-sizing", "").strip());
                var chrome = BoxCss.padding(declared.get("padding-left"), size, frame.width()) + BoxCss.padding(declared.get("padding-right"), size, frame.width());
                wrapWidth =
                        Math.min(
                                wrapWidth,
                                inBox
                                        ? width - BoxCss.border(declared, "left") - BoxCss.border(declared, "right")
                                        : width + chrome);
            }
            // Only a declared height gives them a height to hang in.
            var band = BoxCss.height(declared, look);
            // NaN tells the hanging that the box has no declared height.
            var wrapHeight = band > 0 ? band + BoxCss.padding(declared.get("padding-top"), size, frame.width()) + BoxCss.padding(declared.get("padding-bottom"), size, frame.width()) : Float.NaN;
            // The vertical origin includes what is owed before the box and only the part of its
            // top margin not already pending, since the two collapse.
            push =
                    Positioned.hang(
                            ctx,
                            boxes,
                            originX() + frame.left() + boxLeft + BoxCss.border(declared, "left"),
                            1f
                                    + pendingSpace
                                    + Math.max(0, marginTop - pendingMargin)
                                    + BoxCss.border(declared, "top"),
                            wrapWidth,
                            wrapHeight,
                            depth);
            if (!push.top().isEmpty()) {
                anchor(push.top(), frame);
            }
        }
        // The top margin collapses with what is pending; the padding after it does not.
        margin(marginTop);
        // A top border ends the top edge.
        if (BoxCss.border(declared, "top") > 0) {
            edgeTop = false;
        }
        pad(BoxCss.padding(declared.get("padding-top"), size, frame.width()));
        // A cell's content starts at its own top edge.
        if (tag.equals("td") || tag.equals("th")) {
            // The content of a td or th element starts at the cell's own top edge again, after the
            // padding.
            edgeTop = true;
        }
        if (BoxCss.isPageBreak(declared.get("break-before"))) {
            pendingBreak = true;
        }
        // The last block before this box, to tell the box's own last block afterwards.
        var closes = lastBlock();
        var base = emitted;
        // Saved here and restored after the box, so siblings open paragraphs with the outer look
        // and frame.
        var childLook = blockLook;
        var childFrame = blockFrame;
        var heading = headingStyle;
        blockLook = look;
        blockFrame = inner;
        // Only h1 to h6; the digit picks the heading level.
        if (HEADING.matcher(tag).matches()) {
            headingStyle = "Heading" + tag.charAt(1);
        }
        boolean isList = tag.equals("ul") || tag.equals("ol") || tag.equals("menu");
        // Lists are opened before the children and closed after them, so nested lists see the
        // outer one.
        if (isList) {
            lists.open(element, tag, look);
        }
        if (tag.equals("li")) {
            // The marker attaches to the item's first paragraph and is cleared when the item ends.
            pendingMarker = lists.marker(look);
        }

        // A box holding only a picture hands its float to the picture.
        var sideOf = floatOf;
        var only = element.children().size() == 1 ? element.child(0) : null;
        if (only != null
                && element.ownText().isBlank()
                && (only.normalName().equals("img") || only.normalName().equals("svg"))) {
            floatOf = declared.getOrDefault("float", "none");
        }
        // A horizontal flex or grid box not laid out as a row clips its text to its height.
        var savedClip = clipLeft;
        var display = declared.getOrDefault("display", "block").strip().toLowerCase(Locale.ROOT);
        var flexOrGrid = display.endsWith("flex") || display.endsWith("grid");
        // Only a horizontal flex or grid box not laid out as a plan clips; others give -1.
        var fenced = !flexOrGrid || plan != null || declared.getOrDefault("flex-direction", "row").strip().toLowerCase(Locale.ROOT).startsWith("column")
                ? -1f : BoxCss.clipHeight(declared, look);
        if (fenced >= 0) {
            // Flushes first, so text before the box is not charged against its clip.
            flush();
            clipLeft = Math.min(clipLeft, fenced);
        }
        // The clip after this box's limit is applied; it later shows how much of the outer clip
        // the box used.
        var baseline = clipLeft;
        // An empty box of small fixed height is a spacer.
        var spacer =
                plan == null
                        && boxes.isEmpty()
                        && BoxCss.height(declared, look) > 0
                        && BoxCss.height(declared, look) <= MAX_SPACER
                        && declared.getOrDefault("float", "none").strip().equalsIgnoreCase("none")
                        && blankSpacer(element);
        if (spacer) {
            // Example: a 20pt empty box in a 14pt line pitch reserves 20pt; a 5pt one reserves the
            // 14pt line pitch.
            pad(Math.max(BoxCss.height(declared, look), Controls.linePitch(look)));
        } else if (plan == null) {
            walkChildren(element, look, inner, depth);
        } else if (plan.inline()) {
            inlineRow(plan, declared, look, inner, depth);
        } else {
            row(plan, look, inner, depth);
        }
        floatOf = sideOf;
        flush();
        // A block that wrote nothing still takes its declared height, up to a spacer's size.
        if (!spacer && plan == null && emitted == base && boxes.isEmpty() && declared.getOrDefault("float", "none").strip().equalsIgnoreCase("none")) {
            var reserved = Math.max(BoxCss.height(declared, look), BoxCss.minHeight(declared, look));
            // Border-box heights include the padding, which is added on its own.
            if ("border-box".equalsIgnoreCase(declared.getOrDefault("box-sizing", "").strip())) {
                // Example: a border-box height of 40 with 10pt padding top and bottom reserves 20,
                // as the padding is padded on its own.
                reserved -=
                        BoxCss.padding(declared.get("padding-top"), size, frame.width()) + BoxCss.padding(declared.get("padding-bottom"), size, frame.width());
            }
            // Taller empty blocks reserve nothing.
            if (reserved <= MAX_SPACER) {
                pad(reserved);
            }
        }
        // Bottom-anchored positioned children hang below the content, past the bottom padding.
        if (push != null && !push.bottom().isEmpty()) {
            // The space owed at the end is included only when a bottom padding or border closes
            // the box.
            var foot = BoxCss.padding(declared.get("padding-bottom"), size, frame.width());
            var owed = foot > 0 || BoxCss.border(declared, "bottom") > 0 ? pendingSpace : 0f;
            anchor(Positioned.moved(push.bottom(), 0, foot + owed, true), frame);
        }
        if (fenced >= 0) {
            // Restore the outer clip, less what this box used of it.
            clipLeft = savedClip == Float.MAX_VALUE ? savedClip : savedClip - (baseline - clipLeft);
        }
        if (isList) {
            lists.close();
        }
        if (tag.equals("li")) {
            pendingMarker = null;
        }

        // A bottom border goes onto the box's own last block: as a paragraph border, or onto
        // the last row's cells of a table.
        var border = BoxCss.border(declared, "bottom");
        var bottom = BoxCss.padding(declared.get("padding-bottom"), size, frame.width());
        var followed = lastBlock();
        // Only when the box wrote a block of its own outside a cell, and either blocks are held or
        // the box has no side borders.
        if (border > 0
                && followed != null
                && followed != closes
                && !inCell
                && (!held.isEmpty() || BoxCss.border(declared, "left") <= 0 && BoxCss.border(declared, "right") <= 0)) {
            var colored = Css.color(declared.getOrDefault("border-bottom-color", BoxCss.colorOf(declared.get("border-bottom"))));
            // Black when no border color is readable.
            var drawn = colored == null || colored < 0 ? 0x000000 : colored;
            var doubled = BoxCss.doubled(declared, "bottom");
            if (followed instanceof Paragraph paragraph) {
                paragraph.borderBottom = border;
                paragraph.borderBottomRgb = drawn;
                paragraph.borderBottomDouble = doubled;
                // Example: 12pt bottom padding becomes the border's space and is not padded again;
                // 40pt stays padding.
                if (bottom > 0 && bottom <= MAX_BORDER_SPACE) {
                    paragraph.borderBottomSpace = bottom;
                    bottom = 0;
                }
            } else if (followed instanceof Table stack && !stack.rows.isEmpty()) {
                var matched = false;
                // Only cells without a visible bottom border take the box's border; the padding
                // goes after each such cell's last paragraph.
                for (var cel : stack.rows.getLast().cells) {
                    if (!cel.bottom.visible()) {
                        cel.bottom = new Table.Border(border, drawn, doubled);
                        if (bottom > 0 && !cel.paragraphs.isEmpty()) {
                            cel.paragraphs.getLast().spaceAfter += bottom;
                            matched = true;
                        }
                    }
                }
                if (matched) {
                    bottom = 0;
                }
            }
        }
        // Siblings of this box again open paragraphs with the outer look, frame and heading style.
        blockLook = childLook;
        blockFrame = childFrame;
        headingStyle = heading;
        // A quirks default margin does not carry out of a table cell.
        if (tag.equals("td") || tag.equals("th")) {
            // Only when the pending margin is the quirks default itself; an explicit margin still
            // carries out.
            if (quirkyMargin > 0 && quirkyMargin == pendingMargin) {
                pendingSpace = Math.max(0, pendingSpace - pendingMargin);
                pendingMargin = 0;
            }
        }

        // Padding first, then the bottom margin, so the margin can still collapse with a sibling's
        // top margin.
        pad(bottom);
        var margin = pendingMargin;
        margin(marginBottom);
        // A quirks default bottom margin is remembered only when it raised the pending margin.
        if (pendingMargin > margin) {
            quirkyMargin = declared.containsKey("-oc-default-margin-bottom") && quirks(element) ? pendingMargin : 0;
        }
        if (BoxCss.isPageBreak(declared.get("break-after"))) {
            pendingBreak = true;
        }
        // The outermost break-avoiding block releases the held blocks; at zero depth this also
        // runs with nothing held.
        if (remember) {
            avoiding--;
        }
        if (avoiding == 0) {
            keepTogether();
        }
    }

    /** Lays a multi-column box out as a section with columns; false when it cannot. */
    private boolean columns(Element element, Map<String, String> declared, Look look, Frame frame, int depth, float left, float right, float marginTop, float marginBottom, int shading)
            throws IOException {
        // Columns are not nested and never start inside cells, rows, clips, held runs or
        // right-to-left text.
        if (inColumns
                || inCell
                || forceInline > 0
                || rowItemStart >= 0
                || avoiding > 0
                || !held.isEmpty()
                || clipLeft != Float.MAX_VALUE
                || look.rightToLeft) {
            return false;
        }
        var room = frame.width() - left - right;
        var gap = BoxCss.columnGap(declared, look);
        var count = BoxCss.columnCount(declared, look, room, gap);
        // Example: 480pt of room, a 12pt gap and 3 columns give (480 - 24) / 3 = 152pt per column;
        // narrower than 36pt is refused.
        var per = count < 2 ? 0 : (room - gap * (count - 1)) / count;
        if (count < 2 || per < 36f) {
            return false;
        }

        var size = look.size;
        var section = ctx.currentSection();
        margin(marginTop);
        // Space and a pending page break before the columns go into a paragraph of their own.
        var spacing = pendingSpace;
        boolean breakIt = pendingBreak && !sectionStarted;
        if (spacing > 0 || breakIt) {
            var gap0 = sectionMark(frame);
            gap0.lineHeight = Math.max(1f, Math.min(spacing, 400f));
            gap0.inlines.add(new Inline.Text("\u00A0", look.run().withSize(1), null, -1));
            gap0.pageBreakBefore = breakIt;
            emit(gap0);
        }
        // This marker ends the section in force before the columns.
        var sectionHold = sectionMark(frame);
        sectionHold.endsSection = ctx.ending(section);
        // Everything owed was written above, so the owed space starts at zero before the top
        // padding.
        space(0);
        pad(BoxCss.padding(declared.get("padding-top"), size, frame.width()));
        pendingBreak = false;
        sectionStarted = false;
        ctx.count();
        emit(sectionHold);

        ctx.continuing(true);
        // The column section is a copy of the current one, with its margins widened by the box's
        // indents.
        var copy = section.copy();
        copy.marginLeft += frame.left() + left;
        copy.marginRight += frame.right() + right;
        for (int column = 0; column < count; column++) {
            // Each column entry is its width and the gap after it; the last column has no gap.
            copy.columns.add(new float[] {per, column + 1 < count ? gap : 0});
        }
        copy.columnRule = BoxCss.columnRule(declared) > 0;

        var savedLook = blockLook;
        var savedFrame = blockFrame;
        // The frame starts at zero because the section margins already carry the indent; only a
        // non-white fill carries into the columns.
        var inner = new Frame(0, 0, per, shading >= 0 && shading != 0xFFFFFF ? shading : -1);
        blockLook = look;
        blockFrame = inner;
        inColumns = true;
        walkChildren(element, look, inner, depth);
        flush();
        inColumns = false;

        // A second marker ends the column section, so the content after it returns to the outer
        // section.
        var mark = sectionMark(inner);
        mark.endsSection = ctx.ending(copy);
        ctx.count();
        emit(mark);
        blockLook = savedLook;
        blockFrame = savedFrame;
        space(0);
        pad(BoxCss.padding(declared.get("padding-bottom"), size, frame.width()));
        margin(marginBottom);
        return true;
    }

    /** An exact one-point paragraph that can carry a section end. */
    private Paragraph sectionMark(Frame frame) {
        // Line height one point exactly, indented to the frame.
        var gap = new Paragraph();
        gap.indentLeft = frame.left();
        gap.lineRule = Paragraph.LineRule.EXACT;
        gap.lineHeight = 1;
        return gap;
    }

    /** Adjacent vertical margins collapse by keeping the larger one. */
    private void margin(float amount) {
        // Example: 10pt pending and a 20pt margin add 10pt; a 5pt or negative margin adds nothing.
        // After padding, pendingMargin is zero, so a margin adds in full.
        var surviving = Math.max(pendingMargin, amount);
        pendingSpace += surviving - pendingMargin;
        pendingMargin = surviving;
    }

    /** Whether the element's document is in quirks mode. */
    private static boolean quirks(Element element) {
        // No owner document counts as not quirks.
        var owner = element.ownerDocument();
        return owner != null && owner.quirksMode() == Document.QuirksMode.quirks;
    }

    /**
     * Zero or negative amounts do nothing; positive padding ends the top edge and stops later
     * margins from collapsing with what was owed.
     */
    private void pad(float amount) {
        if (amount > 0) {
            edgeTop = false;
            quirkyMargin = 0;
            pendingSpace += amount;
            pendingMargin = 0;
        }
    }

    /** Sets the pending space, all of it collapsible margin. */
    private void space(float amount) {
        // Used once space has been written out, or to make a bottom margin the only space owed.
        pendingSpace = amount;
        pendingMargin = amount;
    }

    /**
     * Every block goes out through here; it ends the top edge and any quirks margin.
     */
    private void emit(Block block) throws IOException {
        edgeTop = false;
        quirkyMargin = 0;
        emitted++;
        // A pending bookmark lands on the block's first paragraph; for a table, on the first
        // paragraph of its first cell.
        if (pendingBookmark != null) {
            var first =
                    switch (block) {
                        case Paragraph paragraph -> paragraph;
                        case Table table ->
                                !table.rows.isEmpty()
                                                && !table.rows.getFirst().cells.isEmpty()
                                                && !table.rows.getFirst().cells.getFirst().paragraphs.isEmpty()
                                        ? table.rows.getFirst().cells.getFirst().paragraphs.getFirst()
                                        : null;
                    };
            // A paragraph that already carries a bookmark keeps it.
            if (first != null && first.bookmark == null) {
                first.bookmark = pendingBookmark;
                pendingBookmark = null;
            }
        }
        // Outside break-avoiding blocks, or after the hold has overflowed, blocks go straight on.
        if (avoiding == 0 || outrun) {
            send(block);
        } else {
            held.add(block);
            // Past the limit, held blocks go out as ordinary blocks.
            if (held.size() > 512) {
                for (var pinned : held) {
                    send(pinned);
                }
                held.clear();
                outrun = true;
            }
        }
    }

    /**
     * Marks every held paragraph to keep its lines together, then sends the blocks in order and
     * resets the hold.
     */
    private void keepTogether() throws IOException {
        for (int i = 0; i < held.size(); i++) {
            if (held.get(i) instanceof Paragraph content) {
                content.keepLines = true;
                // Every held paragraph but the last keeps with the next.
                content.keepNext |= i < held.size() - 1;
            }
            send(held.get(i));
        }
        held.clear();
        outrun = false;
    }

    /**
     * Outside cells the newest block is kept in `waiting` and the previous one is written, so
     * lastBlock() can still reach it for a bottom border.
     */
    private void send(Block block) throws IOException {
        if (inCell) {
            out.add(block);
        } else if (waiting != null) {
            out.add(waiting);
            waiting = block;
        } else {
            waiting = block;
        }
    }

    // Elements an empty spacer box may contain.
    private static final Set<String> SPACER_PARTS =
            Set.of(
                    "span", "font", "b", "i", "strong", "em", "u", "small", "sup", "sub", "br", "p",
                    "div", "a");

    /** Whether a box holds nothing but white space and a few empty inline shells. */
    private static boolean blankSpacer(Element box) {
        // Only the first 64 characters are read; no-break spaces count as blank.
        if (!Layout.text(box, 64).replace('\u00A0', ' ').isBlank()) {
            return false;
        }
        var parts = 0;
        for (var element : box.getAllElements()) {
            // More than 16 shell elements, or any element outside SPACER_PARTS, means it is not a
            // spacer.
            if (element != box && (!SPACER_PARTS.contains(element.normalName()) || ++parts > 16)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The newest block: the last held one, else the one waiting in send().
     */
    private Block lastBlock() {
        return held.isEmpty()
                ? waiting
                : held.getLast();
    }

    // Elements never drawn as boxes, unless a stacked cell.
    private static final Set<String> NOT_BOXES =
            Set.of(
                    "p", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "li", "menu", "dl", "dt",
                    "dd", "table", "tr", "td", "th", "caption", "body", "html");

    // Limits on the boxes fixed to the page that repeat on every page.
    private static final int MAX_FIXED = 64;
    private static final int MAX_FIXED_TEXT = 8_000;
    static final int MAX_STACKED_FLOATS = 8;
    /**
     * Element nesting beyond this depth is written as plain text.
     */
    static final int MAX_DEPTH = 200;
    /**
     * Blocks with this much text or more are not drawn as boxes.
     */
    private static final int BOX_TEXT = 4_000;
    static final int MAX_BESIDE_BLOCKS = 32;
    private static final int MAX_ANCHORS = 100_000;
    private static final float ANCHOR = 1f;
    /**
     * Characters outside this set are replaced in anchor names.
     */
    private static final Pattern NOT_ANCHOR = Pattern.compile("[^A-Za-z0-9_.:-]");

    /**
     * The box's background color, or -1. A background picture that cannot be drawn behind light
     * text falls back to dark gray.
     */
    private int fill(Map<String, String> declared, Look look) {
        // An own background color always wins.
        var own = Css.color(declared.get("background-color"));
        if (own != null && own >= 0) {
            return own;
        }
        // Light text over a background picture that cannot be drawn gets a dark fill instead, so
        // the text stays readable.
        if ("picture".equals(declared.get("background-image"))
                && BoxCss.light(look.color)
                && (Backgrounds.url(declared) == null
                        || !Backgrounds.drawable(declared, ctx.images()))) {
            return 0x2B2B2B;
        }
        return -1;
    }

    /**
     * Whether a block is drawn as a box: filled, framed, shadowed or with a drawable background,
     * and with less than a box's worth of text.
     */
    private boolean boxed(
            Element element, String tag, Map<String, String> declared, int shading, boolean stacked) {
        // No boxes in cells or under forced inline layout; paragraph, list and table tags only
        // when stacked.
        if (inCell || forceInline > 0 || NOT_BOXES.contains(tag) && !stacked) {
            return false;
        }
        int edged = 0;
        for (var side : new String[] {"top", "bottom", "left", "right"}) {
            edged += BoxCss.border(declared, side) > 0 ? 1 : 0;
        }
        // A fill counts when it differs from the enclosing frame's; white counts only for a
        // stacked cell while the context has a canvas color.
        var filled =
                (shading >= 0 && (shading != 0xFFFFFF || stacked && ctx.canvas() >= 0)
                                && shading != blockFrame.shading())
                        || Backgrounds.url(declared) != null && Backgrounds.drawable(declared, ctx.images());
        var sided = BoxCss.border(declared, "left") > 0 || BoxCss.border(declared, "right") > 0;
        var shadowed = !BoxPaint.shadows(declared.get("box-shadow"), 12, 0).isEmpty();
        // Three bordered sides, or a left or right border alone, also make a box.
        return (filled || edged >= 3 || sided || shadowed)
                && Layout.text(element, BOX_TEXT).length() < BOX_TEXT;
    }

    /**
     * The extra left and right insets of a block made narrower than its frame by `width' or
     * `max-width', placed by auto margins, legacy alignment or direction. Flex and grid items and
     * an element its cell was already sized for take none.
     */
    private float[] narrowed(Element element, Map<String, String> declared, Look look, float width) {
        var none = new float[] {0, 0};
        // The cell was already sized to this element's width.
        if (element == sized) {
            return none;
        }
        var wrapper = element.parent();
        if (wrapper == null
                || element.normalName().equals("body")
                || element.normalName().equals("html")) {
            return none;
        }
        // Items of a flex or grid parent are sized by that layout.
        var layout = ctx.declared(wrapper, look).getOrDefault("display", "").strip().toLowerCase(Locale.ROOT);
        if (layout.endsWith("flex") || layout.endsWith("grid")) {
            return none;
        }
        var cap = BoxCss.boxLength(declared.get("width"), look, width);
        var upper = BoxCss.boxLength(declared.get("max-width"), look, width);
        if (cap == null && upper == null) {
            return none;
        }
        var size = look.size;
        // The smaller of width and max-width; content-box adds padding and borders.
        var chrome = (cap == null
                        ? upper
                        : upper == null ? cap : Math.min(cap, upper))
                + (!"border-box".equalsIgnoreCase(declared.getOrDefault("box-sizing", "").strip())
                        ? Math.max(0, BoxCss.length(declared.get("padding-left"), size, width))
                                + Math.max(0, BoxCss.length(declared.get("padding-right"), size, width))
                                + BoxCss.border(declared, "left")
                                + BoxCss.border(declared, "right")
                        : 0);
        // Example: a 500pt frame and width 300 with 10pt padding each side leave 180. Auto margins
        // both sides give 90 and 90, the default gives 0 and 180, right-to-left 180 and 0.
        var room =
                width
                        - Math.max(0, BoxCss.length(declared.get("margin-left"), size, width))
                        - Math.max(0, BoxCss.length(declared.get("margin-right"), size, width))
                        - chrome;
        // No narrowing when the block already fills its frame.
        if (room < 1) {
            return none;
        }
        var lead = "auto".equalsIgnoreCase(declared.getOrDefault("margin-left", "").strip());
        var tail = "auto".equalsIgnoreCase(declared.getOrDefault("margin-right", "").strip());
        // Legacy alignment applies only to the block entered from element() and only without auto
        // margins.
        var pinned = element == aroundOf && !lead && !tail ? aroundAlign : null;
        if (lead && tail || pinned == Paragraph.Align.CENTER) {
            return new float[] {room / 2f, room / 2f};
        }
        if (pinned != null) {
            return pinned == Paragraph.Align.RIGHT ? new float[] {room, 0} : new float[] {0, room};
        }
        return lead || look.rightToLeft && !tail ? new float[] {room, 0} : new float[] {0, room};
    }

    /** Whether any item of the plan needs more columns side by side than the plan has items. */
    private boolean widerInside(Layout.Plan plan, Look look, float width) {
        // Asks the context for each item's widest row; more columns than the plan has items
        // rejects the plan.
        for (var item : plan.items()) {
            if (ctx.widestRow(item, look, width) > plan.items().size()) {
                return true;
            }
        }
        return false;
    }

    /** Draws a block as a one-cell table carrying its fill, borders, background and positioned children. */
    private void box(Element element, Map<String, String> declared, Look look, Frame frame, int depth, int shading, float marginTop, float marginBottom, List<Positioned.Item> boxes)
            throws IOException {
        var size = look.size;
        // Negative margins and padding count as zero for the box.
        var outerL = Math.max(0, BoxCss.length(declared.get("margin-left"), size, frame.width()));
        var outerR = Math.max(0, BoxCss.length(declared.get("margin-right"), size, frame.width()));
        var padL = Math.max(0, BoxCss.length(declared.get("padding-left"), size, frame.width()));
        var padR = Math.max(0, BoxCss.length(declared.get("padding-right"), size, frame.width()));
        var spanned = narrowed(element, declared, look, frame.width());
        var left = outerL + spanned[0];
        var right = outerR + spanned[1];
        // The box is never narrower than 36pt.
        var width = Math.max(36f, frame.width() - left - right);
        var cell = new Table.Cell();
        // White is dropped unless the context has a canvas color, so white boxes stay unfilled on
        // a plain page.
        cell.shading = shading >= 0 && (shading != 0xFFFFFF || ctx.canvas() >= 0) ? shading : -1;
        cell.top = HtmlTables.border(declared, "top", 0);
        cell.bottom = HtmlTables.border(declared, "bottom", 0);
        cell.left = HtmlTables.border(declared, "left", 0);
        cell.right = HtmlTables.border(declared, "right", 0);
        // The content is laid out by a nested flow writing into the cell.
        var inner = new Flow(ctx, cell::add, true);
        // Top padding becomes the first paragraph's space before inside the cell.
        inner.pad(Math.max(0, BoxCss.padding(declared.get("padding-top"), size, frame.width())));
        ctx.enterCell();
        try {
            // The content is at least 24pt wide, after the horizontal padding.
            inner.children(element, look, new Frame(0, 0, Math.max(24f, width - padL - padR), -1), depth);
        } finally {
            ctx.leaveCell();
        }
        var bottomChrome = Math.max(0, BoxCss.padding(declared.get("padding-bottom"), size, frame.width()));

        var padTop = Math.max(0, BoxCss.padding(declared.get("padding-top"), size, frame.width()));
        // Null when no height is declared, unlike declaredHeight below.
        var minHeight = BoxCss.boxLength(declared.get("height"), look, 0);
        var declaredHeight = BoxCss.height(declared, look);
        // A content-box height adds the vertical padding and borders.
        var declaredBox =
                declaredHeight > 0
                        && !"border-box".equalsIgnoreCase(
                                declared.getOrDefault("box-sizing", "").strip());
        // Example: a content-box height of 100 with 10pt padding top and bottom and 1pt borders
        // gives 122; border-box keeps 100; no height gives -1.
        var boxHeight =
                declaredHeight <= 0
                        ? -1f
                        : declaredBox
                                ? declaredHeight
                                        + padTop
                                        + bottomChrome
                                        + cell.top.width()
                                        + cell.bottom.width()
                                : declaredHeight;
        // Without a declared height the background covers the measured content.
        var innerWidth = Math.max(24f, width - padL - padR);
        // With a declared height the background covers that; otherwise it covers the measured
        // content plus bottom padding and borders.
        var anchored =
                boxHeight > 0
                        ? boxHeight
                        : Measure.height(cell.blocks(), innerWidth)
                                + bottomChrome
                                + cell.top.width()
                                + cell.bottom.width();
        // The background is painted from the padding edge across the full box width.
        var sky =
                Backgrounds.url(declared) == null
                        ? List.<Inline>of()
                        : Backgrounds.paint(declared, look, ctx.images(), -padL, 0, width, anchored, true);
        // Positioned children hang inside the cell.
        var stack =
                Positioned.hang(
                        ctx,
                        boxes,
                        -padL,
                        0f,
                        width,
                        boxHeight > 0 ? boxHeight : Float.NaN,
                        depth);
        var layered = !sky.isEmpty() || !stack.top().isEmpty() || !stack.bottom().isEmpty();
        // An empty box with nothing to draw only leaves its margins.
        if (cell.empty()
                && !layered
                && (minHeight == null || minHeight < 1 || cell.shading < 0 && !cell.top.visible() && !cell.bottom.visible())) {
            margin(marginTop + marginBottom);
            return;
        }

        // Under a background picture the fill is drawn as a shape beneath it.
        if (!sky.isEmpty() && (BoxCss.covers(declared) || boxHeight > 0) && cell.shading >= 0) {
            sky = new ArrayList<>(sky);
            sky.add(
                    0,
                    new Inline.Shape(-padL, 0, width, anchored, cell.shading, -1, 0, false, false, true, 0));
            cell.shading = -1;
        }

        var table = new Table();
        var row = new Table.Row();
        // An empty box of declared height draws as a bar of that height plus its vertical padding.
        if (cell.empty() && !layered) {
            // An empty box of declared height draws as a bar.
            var barHeight = minHeight + padTop + bottomChrome;
            cell.paragraphs.add(CellBoxes.bar(barHeight, look));

            var only = element.children().size() == 1 ? element.child(0) : null;
            var drawn = only == null ? Map.<String, String>of() : ctx.declared(only, look);
            var fill = Css.color(drawn.get("background-color"));
            // A single filled child with a percentage width fills that share of the bar.
            var share = drawn.getOrDefault("width", "").strip();
            if (fill != null
                    && fill >= 0
                    && padL + padR < 1
                    && SHARE.matcher(share).matches()) {
                // Example: a 40% child in a 300pt box claims 120pt; the bar takes a 120pt column
                // with the fill and the box keeps 180. At 100% the whole cell takes the fill.
                var claimed = Math.min(1, Float.parseFloat(share.substring(0, share.length() - 1)) / 100) * width;
                if (width - claimed < 1) {
                    cell.shading = fill;
                } else if (claimed >= 1) {
                    var bar = new Table.Cell();
                    bar.shading = fill;
                    bar.top = cell.top;
                    bar.bottom = cell.bottom;
                    bar.left = cell.left;
                    cell.left = Table.Border.NONE;
                    bar.paragraphs.add(CellBoxes.bar(barHeight, look));
                    row.cells.add(bar);
                    table.columnWidths.add(claimed);
                    width -= claimed;
                }
            }
        } else {
            // Bottom-anchored drawings go into an anchor paragraph, moved down by the bottom
            // padding.
            if (!stack.bottom().isEmpty()) {
                cell.paragraphs.add(
                        anchorParagraph(
                                Positioned.moved(stack.bottom(), 0, bottomChrome, true), 0));
            }
            // Background and top-anchored children lead the cell's first paragraph.
            if (!stack.top().isEmpty() || !sky.isEmpty()) {
                // When the cell is empty or starts with a table, an anchor paragraph is put first,
                // and each nested table's position is moved one on to stay after the same
                // paragraphs.
                if (cell.empty() || !(cell.blocks().getFirst() instanceof Paragraph)) {
                    cell.tables.replaceAll(nested -> new Table.Nested(nested.before() + 1, nested.table()));
                    cell.paragraphs.addFirst(anchorParagraph(List.of(), 0));
                }
                var text = cell.paragraphs.getFirst();
                text.inlines.addAll(0, stack.top());
                text.inlines.addAll(0, sky);
            }
            // The bottom padding inside the cell.
            if (bottomChrome >= 1) {
                // The nested flow writes this spacer into the cell, like its other blocks.
                inner.spacer(bottomChrome, new Frame(0, 0, width, -1));
            }
        }
        boolean stroked = false;
        // A gradient fills a box whose content exists and whose height is declared; the row then
        // takes that height, capped at the page room.
        if (!cell.empty() && minHeight != null && minHeight >= 1) {
            var grown =
                    "border-box".equalsIgnoreCase(declared.getOrDefault("box-sizing", "").strip());
            var height =
                    Math.min(
                            ctx.pageRoom(),
                            minHeight
                                    + (grown
                                            ? 0
                                            : Math.max(
                                                            0,
                                                            BoxCss.padding(
                                                                    declared.get("padding-top"), size, frame.width()))
                                                    + bottomChrome));
            if (CellBoxes.gradient(ctx, cell, declared.get("background-gradient"), width, height, padL,
                            BoxCss.corner(declared, look, width, height), look)) {
                row.height = height;
                stroked = true;
            }
        }

        // Decorations only without a gradient, background or bar column.
        if (!stroked && sky.isEmpty() && row.cells.isEmpty() && CellBoxes.decorate(ctx, blockLook, cell, declared, look, -padL, width, anchored, frame.shading())) {
            row.splits = false;
            row.height = Math.max(row.height, Math.min(anchored, ctx.pageRoom()));
        }
        table.columnWidths.add(width);
        table.indent = frame.left() + left;
        // Right-to-left boxes are indented from the right.
        if (look.rightToLeft) {
            table.rightToLeft = true;
            table.indent = frame.right() + right;
        }
        table.cellMarginLeft = padL;
        table.cellMarginRight = padR;
        row.splits = !BoxCss.avoidsBreaks(declared);
        row.cells.add(cell);
        // Without a taller height from decoration, the row takes the declared box height, capped
        // at the page room.
        if (boxHeight > 0 && row.height <= 0) {
            row.height = Math.min(boxHeight, ctx.pageRoom());
        }
        table.rows.add(row);

        // The top margin collapses with what is owed, and the owed space is written as a spacer
        // before the table.
        margin(marginTop);
        if (pendingSpace > 0) {
            spacer(pendingSpace, frame);
        }
        breakBefore(table, pendingBreak && !sectionStarted, frame);
        sectionStarted = false;
        ctx.count();
        emit(table);
        // The bottom margin replaces whatever was owed.
        space(marginBottom);
    }

    /**
     * Starts a new section when `page' names one, ending the previous section first so its
     * content keeps its own page settings.
     */
    private Frame page(String named, Frame frame) throws IOException {
        // Cells and blank names never change pages.
        if (named == null || inCell || named.isBlank()) {
            return frame;
        }
        // `auto' returns to the unnamed page.
        boolean common = named.strip().equalsIgnoreCase("auto");
        // auto maps to the empty key of the unnamed page.
        var key = common ? "" : named.strip();
        // Nothing changes for the current page or an unknown one.
        if (key.equals(ctx.pageName()) || !common && ctx.section(key) == null) {
            return frame;
        }
        // Before any content, the named page becomes the first page, with no marker.
        if (ctx.nothingWritten()) {
            // Nothing precedes: the first page is whatever was declared.
            ctx.pageName(key);
            return cover(key, frame);
        }

        var current = ctx.section(ctx.pageName());
        // A one-point marker paragraph ends the current section, or the default one when the
        // current name has none.
        var paragraph = new Paragraph();
        paragraph.indentLeft = frame.left();
        paragraph.lineRule = Paragraph.LineRule.EXACT;
        paragraph.lineHeight = 1;
        // A marker paragraph ends the current section.
        paragraph.endsSection = ctx.ending(current != null ? current : ctx.defaultSection());
        emit(paragraph);

        ctx.continuing(false);
        ctx.pageName(key);
        // The next block must not also write the pending page break.
        sectionStarted = true;
        return cover(key, frame);
    }

    /** The cover page's frame is wider by the margins its section saves over the default one. */
    private Frame cover(String named, Frame frame) {
        // Only the cover page widens its frame.
        if (!"office-convert-cover".equals(named)) {
            return frame;
        }
        var body = ctx.defaultSection();
        var cover = ctx.section(named);
        // Example: default margins of 72 and 72 with cover margins of 36 and 36 widen the frame by
        // 72.
        var inset = body.marginLeft + body.marginRight - cover.marginLeft - cover.marginRight;
        return new Frame(frame.left(), frame.right(), frame.width() + inset, frame.shading());
    }

    /**
     * Lays a plan's items out inline in one paragraph, separated by their gap and facing
     * margins; on tab stops when the plan has them.
     */
    private void inlineRow(Layout.Plan plan, Map<String, String> declared, Look look, Frame frame, int depth)
            throws IOException {
        // Right-to-left rows never use tab stops.
        var stops = look.rightToLeft ? null : Layout.stops(plan, declared, look, frame.width(), ctx);
        if (stops != null) {
            tabbedRow(plan, stops, look, frame, depth);
            return;
        }
        for (int i = 0; i < plan.items().size(); i++) {
            // Example: a plan gap of 8, a previous margin-right of 4 and a next padding-left of 2
            // make 14, an en space; 3 makes a plain space and under 1 nothing.
            var gap =
                    i == 0
                            ? 0
                            : plan.gap()
                                    + sideSpace(plan.items().get(i - 1), look, "right")
                                    + sideSpace(plan.items().get(i), look, "left");
            // Gaps of 6pt and more become an en space, smaller ones a plain space.
            pendingGap = gap >= 1 ? new Inline.Text(gap >= 6 ? "\u2002" : " ", look.run(), link, -1) : null;
            // Items are forced inline, so none of them opens a block inside the row.
            forceInline++;
            try {
                element(plan.items().get(i), look, frame, depth + 1);
            } finally {
                forceInline--;
            }
            // Set so a leading space in the next item is kept.
            lastSpace = false;
        }
        pendingGap = null;
    }

    /**
     * Lays a row of items out on tab stops in one paragraph: each item's lines form a column,
     * joined line by line with tabs.
     */
    private void tabbedRow(
            Layout.Plan plan,
            List<Paragraph.TabStop> stops,
            Look look,
            Frame frame,
            int depth)
            throws IOException {
        // The row is built in the open paragraph, or a new one, and aligned left so the tab stops
        // place its items.
        if (para == null) {
            start();
        }
        var paragraph = para;
        paragraph.align = Paragraph.Align.LEFT;
        int items = plan.items().size();
        // ends[i] is where item i's inlines begin; ends[items] marks the end of the last item.
        var ends = new int[items + 1];
        var marker = rowItemStart;
        try {
            for (int i = 0; i < items; i++) {
                ends[i] = para.inlines.size();
                rowItemStart = ends[i];
                pendingGap = null;
                lastSpace = true;
                forceInline++;
                try {
                    element(plan.items().get(i), look, frame, depth + 1);
                } finally {
                    forceInline--;
                }
                // An item that opened a new paragraph ends the row.
                if (para != paragraph) {
                    return;
                }
            }
        } finally {
            rowItemStart = marker;
        }
        ends[items] = paragraph.inlines.size();

        int rows = 0;
        var cells = new ArrayList<List<List<Inline>>>();
        for (int i = 0; i < items; i++) {
            // Each item's runs are split into lines; the row gets as many lines as the tallest
            // item.
            var lines = TextFit.lines(paragraph.inlines.subList(ends[i], ends[i + 1]));
            cells.add(lines);
            rows = Math.max(rows, lines.size());
        }

        var flat = new ArrayList<Inline>(paragraph.inlines.subList(0, ends[0]));
        // Example: item A with two lines and B with one give tab A1 tab B1, a break, then tab A2
        // tab, so B's column stays aligned.
        for (int row = 0; row < rows; row++) {
            if (row > 0) {
                flat.add(new Inline.Break());
            }
            for (int item = 0; item < items; item++) {
                // Items whose stop is null get no tab.
                if (stops.get(item) != null) {
                    flat.add(new Inline.Tab(look.run()));
                }
                if (row < cells.get(item).size()) {
                    flat.addAll(cells.get(item).get(row));
                }
            }
        }
        paragraph.inlines.clear();
        paragraph.inlines.addAll(flat);
        for (var stop : stops) {
            if (stop != null) {
                // Stops are measured from the frame's left edge.
                paragraph.tabs.add(new Paragraph.TabStop(stop.pos() + frame.left(), stop.kind(), stop.leader()));
            }
        }
        lastSpace = false;
    }

    /**
     * Ends the current row item's line with a break, or with a space inside a nested flex or
     * grid row.
     */
    private void breakInRow(Look look) {
        // Nothing is added when the item wrote nothing yet or the line already ends with a break.
        if (para == null || para.inlines.size() <= rowItemStart || para.inlines.getLast() instanceof Inline.Break) {
            return;
        }
        if (rowNested == 0) {
            para.inlines.add(new Inline.Break());
        } else if (!lastSpace) {
            para.inlines.add(new Inline.Text(" ", look.run(), link, -1));
        }
        lastSpace = true;
    }

    /** A box's horizontal margin and padding on one side. */
    private float sideSpace(Element box, Look look, String side) {
        // Percentages resolve against zero here.
        var declared = ctx.declared(box, look);
        return Math.max(0, BoxCss.length(declared.get("margin-" + side), look.size, 0))
                + Math.max(0, BoxCss.length(declared.get("padding-" + side), look.size, 0));
    }

    /**
     * A cell without beside offsets.
     */
    private Table.Cell cell(
            Element element, Look inherited, Frame frame, float usable, float gap, int depth)
            throws IOException {
        return cell(element, inherited, frame, usable, gap, depth, 0, 0);
    }

    private Table.Cell cell(
            Element element, Look inherited, Frame frame, float usable, float gap, int depth, float besideLeft, float besideRight)
            throws IOException {
        Table.Cell cell = new Table.Cell();
        // No element leaves an empty cell.
        if (element == null) {
            return cell;
        }
        var declared = ctx.declared(element, inherited);
        // A framed child lends its declarations to the cell.
        var framed = CellBoxes.framedChild(ctx, element, declared, inherited);
        if (framed != null) {
            declared = framed;
        }
        var fill = Css.color(declared.get("background-color"));
        // Without a fill of its own the cell wears the frame's.
        cell.shading = fill != null && fill >= 0 ? fill : frame.shading();
        cell.top = HtmlTables.border(declared, "top", 0);
        cell.bottom = HtmlTables.border(declared, "bottom", 0);
        cell.left = HtmlTables.border(declared, "left", 0);
        cell.right = HtmlTables.border(declared, "right", 0);
        // A shadowed box without borders gets a thin light gray frame.
        if (BoxCss.shadowed(declared)
                && cell.top.width() <= 0
                && cell.bottom.width() <= 0
                && cell.left.width() <= 0
                && cell.right.width() <= 0) {
            var drawn = new Table.Border(0.5f, 0xD9D9D9);
            cell.top = drawn;
            cell.bottom = drawn;
            cell.left = drawn;
            cell.right = drawn;
        }

        // The nested flow inherits the clip and knows the element its cell is sized for, plus the
        // float widths beside it.
        var inner = new Flow(ctx, cell::add, true);
        inner.clipLeft = clipLeft;
        inner.sized = element;
        inner.besideLeft = besideLeft;
        inner.besideRight = besideRight;
        ctx.enterCell();
        try {
            // The element is laid out at the usable width less the gap, at least 24pt.
            inner.single(element, inherited, new Frame(0, 0, Math.max(24f, usable - gap), -1), depth + 1);
        } finally {
            ctx.leaveCell();
        }

        // Space owed beyond a margin at the end becomes space after the last paragraph.
        var cellBlocks = cell.blocks();
        // Example: 10pt bottom padding then a 6pt margin leave 16 owed with 6 margin, so 10pt goes
        // after the last paragraph and the trailing margin is dropped.
        if (inner.pendingSpace > inner.pendingMargin
                && !cellBlocks.isEmpty()
                && cellBlocks.getLast() instanceof Paragraph tail) {
            tail.spaceAfter += inner.pendingSpace - inner.pendingMargin;
        }
        return cell;
    }

    /** Several elements laid out one after another in a single cell of the given width. */
    private Table.Cell column(
            List<Element> elements, Look inherited, Frame frame, float usable, int depth, float besideLeft, float besideRight) throws IOException {
        // Takes the frame's shading and no borders of its own.
        var cell = new Table.Cell();
        cell.shading = frame.shading();

        var inner = new Flow(ctx, cell::add, true);
        inner.clipLeft = clipLeft;
        inner.besideLeft = besideLeft;
        inner.besideRight = besideRight;
        ctx.enterCell();
        try {
            for (var element : elements) {
                // Each element in turn is the one sized, so each takes the beside offsets off its
                // own margins.
                inner.sized = element;
                inner.single(element, inherited, new Frame(0, 0, Math.max(24f, usable), -1), depth + 1);
            }
        } finally {
            ctx.leaveCell();
        }

        var seated = cell.blocks();
        if (inner.pendingSpace > inner.pendingMargin
                && !seated.isEmpty()
                && seated.getLast() instanceof Paragraph tail) {
            tail.spaceAfter += inner.pendingSpace - inner.pendingMargin;
        }
        return cell;
    }

    private void row(Layout.Plan plan, Look inherited, Frame frame, int depth)
            throws IOException {
        flush();

        var row = new Table();
        for (var width : plan.widths()) {
            row.columnWidths.add(width);
        }
        // Right-to-left rows are indented from the right.
        row.indent = inherited.rightToLeft ? frame.right() : frame.left();
        row.rightToLeft = inherited.rightToLeft;
        // Half the gap on each side of every cell.
        row.cellMarginLeft = plan.gap() / 2;
        row.cellMarginRight = plan.gap() / 2;

        var items = plan.items();
        int columns = plan.columns();
        // Grid areas give each cell its item, span and vertical merge.
        if (plan.areas() != null) {
            // Each area entry holds the item index (-1 for an empty cell), the column span and the
            // vertical merge; its width is the first column width times the span.
            for (List<int[]> rowCells : plan.areas()) {
                var rowOut = new Table.Row();
                rowOut.splits = avoiding == 0;
                for (int[] areaCell : rowCells) {
                    var cel = cell(areaCell[0] < 0 ? null : items.get(areaCell[0]), inherited, frame, plan.widths()[0] * areaCell[1], plan.gap(), depth);
                    cel.gridSpan = areaCell[1];
                    cel.vMerge = areaCell[2];
                    rowOut.cells.add(cel);
                }
                row.rows.add(rowOut);
            }
        }
        // Otherwise the items fill the columns row by row.
        var source = new IdentityHashMap<Table.Cell, Element>();
        // The areas check in the loop header stops this fill when grid areas were used.
        for (int start = 0; plan.areas() == null && start < items.size(); start += columns) {
            var rowOut = new Table.Row();
            rowOut.splits = avoiding == 0;
            for (int column = 0; column < columns; column++) {
                // Past the last item, the row is padded with empty cells.
                var element = start + column < items.size() ? items.get(start + column) : null;
                var cel = cell(element, inherited, frame, plan.widths()[column], plan.gap(), depth);
                if (element != null) {
                    source.put(cel, element);
                }
                rowOut.cells.add(cel);
            }
            row.rows.add(rowOut);
        }
        if (plan.areas() == null) {
            CellBoxes.dropEmptyColumns(row);
            // Framed items keep their gap as a column; otherwise a gutter found between them.
            var quiet =
                    CellBoxes.gutter(ctx, items, inherited, frame);
            // Framed items keep their gap as a separate column; otherwise a gutter column is used
            // when one of at least 1pt is found.
            if (plan.gap() >= 1 && Layout.framed(items, inherited, ctx)) {
                CellBoxes.gapColumns(row, plan.gap());
            } else if (quiet >= 1) {
                CellBoxes.gapColumns(row, quiet);
            }

            // Item gradients and decorations are painted cell by cell.
            for (var rowOut : row.rows) {
                // Cells painted with a gradient are recorded, so the row decoration can treat them
                // apart.
                var banded =
                        Collections.newSetFromMap(new IdentityHashMap<Table.Cell, Boolean>());
                for (int column = 0;
                        column < rowOut.cells.size() && column < row.columnWidths.size();
                        column++) {
                    var raw = source.get(rowOut.cells.get(column));
                    if (raw != null
                            && CellBoxes.itemGradient(
                                    ctx,
                                    rowOut,
                                    rowOut.cells.get(column),
                                    raw,
                                    inherited,
                                    row.columnWidths.get(column),
                                    row.cellMarginLeft)) {
                        banded.add(rowOut.cells.get(column));
                    }
                }
                // Row decorations apply only with two or more columns.
                if (row.columnWidths.size() >= 2) {
                    CellBoxes.decorate(ctx, blockLook, rowOut, row, source, banded, inherited, frame);
                }
            }
        }
        // A single column needs no table: its blocks go out on their own.
        if (row.columnWidths.size() < 2) {
            for (var rowOut : row.rows) {
                for (var cel : rowOut.cells) {
                    for (var block : cel.blocks()) {
                        switch (block) {
                            // Each block is shifted by the frame's left edge, since cells lay out
                            // from zero.
                            case Paragraph paragraph -> paragraph.indentLeft += frame.left();
                            case Table nested -> nested.indent += frame.left();
                        }
                        ctx.count();
                        emit(block);
                    }
                }
            }
            return;
        }

        // The owed space goes out as a spacer before the row.
        if (pendingSpace > 0) {
            spacer(pendingSpace, frame);
            space(0);
        }
        breakBefore(row, pendingBreak, frame);
        ctx.count();
        emit(row);
    }

    /** Lays out one element on its own, as the content of a cell. */
    void single(Element element, Look inherited, Frame frame, int depth)
            throws IOException {
        // Sets the look and frame that new paragraphs take before the element is laid out, then
        // closes the last paragraph.
        blockLook = inherited;
        blockFrame = frame;
        element(element, inherited, frame, depth);
        flush();
    }

    /**
     * Collapses each run of spaces, tabs, form feeds, carriage returns and, unless `newlines' is
     * set, line feeds into one space.
     */
    static String collapse(String text, boolean newlines) {
        // Example: "a \t b" gives "a b"; a string with no multi-character runs returns the same
        // string. With newlines set, line feeds stay as they are.
        StringBuilder out = null;
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            boolean bundled = c == ' ' || c == '\t' || c == '\f' || c == '\r'
                    || c == '\n' && !newlines;
            if (!bundled) {
                if (out != null) {
                    out.append(c);
                }
                i++;
                continue;
            }
            int e = i + 1;
            while (e < n) {
                char d = text.charAt(e);
                if (!(d == ' ' || d == '\t' || d == '\f' || d == '\r'
                        || d == '\n' && !newlines)) {
                    break;
                }
                e++;
            }
            // A copy is only needed once a run is not already a single space.
            if (out == null && (c != ' ' || e > i + 1)) {
                out = new StringBuilder(n).append(text, 0, i);
            }
            if (out != null) {
                out.append(' ');
            }
            i = e;
        }
        return out == null ? text : out.toString();
    }

    private void text(String text, Look look) throws IOException {
        if (text.isEmpty()) {
            return;
        }
        var mode = look.whiteSpace;
        // pre, pre-wrap and break-spaces keep white space as it is; pre-line collapses spaces but
        // keeps line feeds.
        boolean preserveLines = mode.startsWith("pre") && !mode.equals("pre-line") || mode.equals("break-spaces");
        boolean forced = mode.startsWith("pre") || mode.equals("break-spaces");
        if (!preserveLines) {
            // Collapsible white space.
            var collapsed = collapse(text, forced);
            // A leading space after white space is dropped, so spaces across elements collapse.
            if (lastSpace && collapsed.startsWith(" ")) {
                collapsed = collapsed.substring(1);
            }
            if (collapsed.isEmpty()) {
                return;
            }
            text = collapsed;
        }

        // The look's text transform, applied after collapsing.
        text = look.transform(text);
        var style = look.run();
        int run = 0;
        // The loop runs one past the end, so the last run is written too.
        for (int i = 0; i <= text.length(); i++) {
            // Kept line feeds become breaks and kept tabs become tabs.
            boolean keep = i < text.length() && text.charAt(i) == '\n' && forced;
            boolean stopped = i < text.length() && text.charAt(i) == '\t' && preserveLines;
            if (i == text.length() || keep || stopped) {
                if (i > run) {
                    inline(new Inline.Text(text.substring(run, i), style, link, -1), look);
                }
                if (keep) {
                    inline(new Inline.Break(), look);
                    lastSpace = true;
                } else if (stopped && tabsInARow() < MAX_TABS_IN_A_ROW) {
                    inline(new Inline.Tab(style), look);
                }
                run = i + 1;
            }
        }
        if (!text.isEmpty()) {
            // Ending in a space or line feed lets a following leading space collapse.
            lastSpace = text.endsWith(" ") || text.endsWith("\n");
        }
    }

    // At most this many tabs in a row are kept.
    private static final int MAX_TABS_IN_A_ROW = 32;

    /**
     * Counts the tabs at the end of the open paragraph.
     */
    private int tabsInARow() {
        int run = 0;
        if (para != null) {
            for (int i = para.inlines.size() - 1; i >= 0 && para.inlines.get(i) instanceof Inline.Tab; i--) {
                run++;
            }
        }
        return run;
    }

    private void inline(Inline inline, Look look) throws IOException {
        // Any content opens a paragraph when none is open.
        if (para == null) {
            start();
        }
        if (pendingGap != null) {
            // A gap goes only between siblings, never at the start of a paragraph.
            if (!para.inlines.isEmpty()) {
                para.inlines.add(pendingGap);
            }
            pendingGap = null;
        }
        // Leading edge gaps are now followed by content.
        para.inlines.addAll(pendingEdges);
        pendingEdges.clear();
        // Text carries its own line height when it needs more than the paragraph gives.
        if (inline instanceof Inline.Text word
                && !word.text().isBlank()
                && para.lineRule != Paragraph.LineRule.EXACT) {
            // For at-least paragraphs the text's own line height is measured from its font; for
            // auto ones only a declared line height counts.
            boolean boxes = para.lineRule == Paragraph.LineRule.AT_LEAST;
            var drawn = word.style();
            var own =
                    look.linePoints > 0
                            ? look.linePoints
                            : look.lineMultiple > 0
                                    ? look.lineMultiple * look.size
                                    : boxes
                                            ? Glyphs.lineHeight(
                                                    drawn.size(),
                                                    drawn.font(),
                                                    drawn.bold(),
                                                    drawn.italic())
                                            : 0f;
            // Example: in an at-least paragraph of 14pt, text with a declared 18pt line height
            // carries 18; with 13 it carries none.
            if (own > (boxes ? para.lineHeight : 0f) + 0.01f) {
                inline =
                        new Inline.Text(
                                word.text(), word.style().withLineHeight(own), word.link(), word.anchorPage());
            }
        }
        para.inlines.add(inline);
    }

    private void start() {
        var look = blockLook;
        var frame = blockFrame;
        Paragraph current = new Paragraph();
        // A new paragraph takes its alignment, indents and first-line indent from the current look
        // and frame.
        current.align = look.visualAlign();
        current.indentLeft = frame.left();
        current.indentRight = frame.right();
        current.indentFirst = look.textIndent;
        // Everything owed becomes its space before, capped at 400pt, and is then cleared.
        current.spaceBefore = Math.min(pendingSpace, 400f);
        space(0);
        // Cells never break pages.
        current.pageBreakBefore = pendingBreak && !inCell && !sectionStarted;
        pendingBreak = false;
        sectionStarted = false;

        current.bidi = look.rightToLeft;
        current.hyphenate = look.hyphenates();
        current.autoSpaceLetters = look.autoSpaceLetters;
        current.autoSpaceDigits = look.autoSpaceDigits;
        current.widows = look.widows;
        current.orphans = look.orphans;
        // The frame's fill shades the paragraph.
        current.shading = frame.shading();
        edgeTop = false;
        quirkyMargin = 0;
        // A declared line height is a minimum, with half leading above and below.
        if (look.linePoints > 0) {
            current.lineRule = Paragraph.LineRule.AT_LEAST;
            current.lineHeight = look.linePoints;
            current.halfLeading = true;
        } else if (look.lineMultiple > 0) {
            current.lineRule = Paragraph.LineRule.AT_LEAST;
            current.lineHeight = look.lineMultiple * look.size;
            current.halfLeading = true;
        }

        if (headingStyle != null && !inCell) {
            // Heading paragraphs outside cells take the heading style and keep with the next
            // block.
            current.style = ctx.heading(headingStyle, look.run());
            current.keepNext = true;
        }
        if (pendingMarker != null) {
            current.list = pendingMarker;
            // The marker hangs in front of the text.
            current.indentFirst = -18;
            pendingMarker = null;
        }

        para = current;
        // Floated pictures waiting for a paragraph lead it.
        current.inlines.addAll(pendingFloats);
        pendingFloats.clear();
        // A new paragraph starts as after white space, so its first space collapses.
        lastSpace = true;
    }

    /**
     * Closes the open paragraph: leaders and right floats go behind right tab stops, white space
     * is trimmed, the clip is checked and the paragraph is emitted.
     */
    void flush() throws IOException {
        // Each call is a block boundary for trailingGap(), even with no paragraph open.
        edgeBoundary++;
        // Leading gaps not followed by content before a boundary are dropped.
        pendingEdges.clear();
        if (para == null) {
            return;
        }
        var base = para;
        para = null;
        if (leaderOf == base) {
            // The text after a leader moves behind a right tab stop filled with the leader.
            var run = new ArrayList<>(base.inlines.subList(leaderFrom, base.inlines.size()));
            base.inlines.subList(leaderFrom, base.inlines.size()).clear();
            TextFit.trimEnd(base.inlines);
            TextFit.trimStart(run);
            base.inlines.add(new Inline.Tab(leaderStyle));
            base.inlines.addAll(run);
            // The leader's tab stop is the frame's right edge, so the trailing text ends there.
            base.tabs.add(
                    new Paragraph.TabStop(blockFrame.left() + blockFrame.width(), Paragraph.TabStop.Kind.RIGHT, leaderChar));
            leaderOf = null;
        }
        if (rightOf == base) {
            TextFit.trimEnd(base.inlines);
            TextFit.trimStart(right);
            base.inlines.add(new Inline.Tab(rightStyle));
            base.inlines.addAll(right);
            base.tabs.add(
                    new Paragraph.TabStop(blockFrame.left() + blockFrame.width(), Paragraph.TabStop.Kind.RIGHT, (char) 0));
            rightOf = null;
            right.clear();
        }
        // Records whether the paragraph had any inlines before white space is trimmed.
        boolean lined = !base.inlines.isEmpty();
        TextFit.trimEnd(base.inlines, true);
        // A paragraph that held only white space keeps one blank line.
        if (base.inlines.isEmpty() && lined) {
            base.inlines.add(new Inline.Text("\u00A0", blockLook.run(), null, -1));
        }
        if (base.inlines.isEmpty()) {
            return;
        }

        // A paragraph the clip cannot hold is dropped; its anchors stay pending for the next one.
        if (clipLeft != Float.MAX_VALUE && !fits(base)) {
            return;
        }
        TextFit.measureUnwrapped(ctx, base, blockLook.whiteSpace);
        // Pending anchors land on this paragraph.
        base.anchors.addAll(pendingAnchors);
        pendingAnchors.clear();
        lastSpace = true;
        ctx.count();
        // A bold label paragraph keeps with the next one.
        if (!inCell && base.list == null && base.orphans > 1 && TextFit.boldLabel(base)) {
            base.keepNext = true;
        }
        emit(base);
    }

    /**
     * Whether the paragraph fits into the remaining clip height, by an estimate of its lines. A
     * paragraph that does not fit is cut to the lines that still do, or dropped when none do or
     * it holds a picture or control.
     */
    private boolean fits(Paragraph base) {
        var body = ctx.defaultSection();
        // The measure is at least three quarters of the default content width; example: a 468pt
        // body width gives at least 351pt.
        var measure =
                Math.max(
                        (body.pageWidth - body.marginLeft - body.marginRight) * 0.75f,
                        Math.max(24f, blockFrame.width() - base.indentLeft - base.indentRight));
        float lines = 0;
        float tallest = 0;
        int run = 0;
        var size = blockLook.size;
        for (var inline : base.inlines) {
            if (inline instanceof Inline.Text text) {
                size = text.style().size();
                run += text.text().length();
            } else if (inline instanceof Inline.Image image) {
                tallest = Math.max(tallest, image.picture().height);
            } else if (inline instanceof Inline.FormControl control) {
                tallest = Math.max(tallest, control.height());
            } else if (inline instanceof Inline.Break) {
                // Each break ends a line group; example: 100 characters at 12pt take 600pt, so 2
                // lines at a 351pt measure, never fewer than one.
                lines += Math.max(1, (float) Math.ceil(run * size * 0.5f / measure));
                run = 0;
            }
        }
        // A paragraph holding only pictures or controls adds no text line after its last break.
        lines += Math.max(
                run <= 0 && tallest != 0 ? 0f : 1f,
                (float) Math.ceil(run * size * 0.5f / measure));
        // Characters are taken as half an em wide.
        var height = Math.max(lines * Math.max(base.lineHeight, size * 1.15f), tallest);
        // A paragraph that fits uses up its height from the clip.
        if (height <= clipLeft + 0.5f) {
            clipLeft -= height;
            return true;
        }
        // Example: 30pt left with 14pt lines allow 2 lines, cut to 2 × 351 / 6 = 117 characters at
        // 12pt. The clip is then used up, so later paragraphs are dropped.
        var lit = (int) Math.floor(clipLeft / Math.max(base.lineHeight, size * 1.15f));
        clipLeft = 0;
        if (lit < 1 || tallest > 0) {
            return false;
        }
        TextFit.cut(base, (int) (lit * measure / (size * 0.5f)));
        return true;
    }

    private void image(Element element, Map<String, String> declared, Look look, Frame frame)
            throws IOException {
        // A percentage width is taken of its containing box's width.
        var room =
                declared.getOrDefault("width", "").strip().endsWith("%")
                        ? FlowImages.percentBase(ctx, element, look, frame.width())
                        : frame.width();

        FlowImages.measureImage(ctx, element, declared, look, frame);
        // Inside cells the picture may take at most three quarters of the page room.
        var picture = ctx.images().picture(element, declared, look, room, pictureRoom());
        if (picture == null) {
            // A picture with a declared size leaves an empty box of that size.
            var frame0 = missingPicture(element, declared, look, room);
            if (frame0 != null) {
                var block0 =
                        forceInline == 0
                                && declared.getOrDefault("display", "")
                                        .strip()
                                        .equalsIgnoreCase("block");
                // A block-level placeholder stands on a line of its own.
                if (block0) {
                    flush();
                }
                inline(frame0, look);
                lastSpace = false;
                if (block0) {
                    flush();
                }
                return;
            }
            // Otherwise its alt text stands in; a picture without alt text leaves a small gray
            // box, and one with an empty alt a space unless text is already on the line.
            var label = element.attr("alt").strip();
            // Alt text appears in brackets; no alt at all gives a 12pt gray box; an empty alt
            // gives a blank only when no text is on the line yet.
            if (!label.isEmpty()) {
                text("[" + label + "]", look);
            } else if (!element.hasAttr("alt") || para == null || para.inlines.isEmpty()) {
                var basis = look.run();
                var size = element.hasAttr("alt") ? basis.size() : Math.max(basis.size(), BROKEN_PICTURE);
                var width = element.hasAttr("alt") ? 0f : BROKEN_PICTURE;
                // The letter spacing is the box width less a quarter of the size, and the fill is
                // set only for the gray box.
                var style = new RunStyle(basis.font(), size, false, false, false, false, basis.rgb(), width > 0 ? BROKEN_PICTURE_FILL : -1, 0, false, width - size * 0.25f, basis.scale(), false, -1);
                inline(new Inline.Text("\u00A0", style, link, -1), look);
            }
            return;
        }
        FlowImages.turn(picture, declared, look);
        place(picture, declared, look, frame);
    }

    /**
     * An empty box in place of a picture of declared width and height, framed and labelled with
     * its alt text when there is room. Null without a usable size.
     */
    private Inline.FormControl missingPicture(
            Element element, Map<String, String> declared, Look look, float room) {
        var height = declared.getOrDefault("height", "").strip();
        var width = BoxCss.boxLength(declared.get("width"), look, room);
        // Percentage heights are not used.
        var high = height.endsWith("%") ? null : BoxCss.boxLength(height, look, room);
        if (width == null || high == null || width <= 0 || high < 1) {
            return null;
        }
        // Example: 800 by 400 in a 400pt room scales to 400 by 200; the height is then capped at
        // the page room.
        if (width > room) {
            high = high * room / width;
            width = room;
        }
        high = Math.min(high, ctx.pageRoom());
        // A picture marked decorative by an empty alt gets no frame.
        var label = element.attr("alt").strip();
        boolean framed = !(element.hasAttr("alt") && label.isEmpty())
                && width >= 8
                && high >= 8;
        var content = new Paragraph();
        content.align = Paragraph.Align.LEFT;
        var style = look.run();
        var pad = framed ? 2f : 0f;
        // The label only when at least one line of it fits.
        var floor = (float) Math.floor((high - 2 * pad) / (style.size() * 1.2f));
        if (!label.isEmpty() && floor >= 1 && width - 2 * pad >= style.size()) {
            content.inlines.add(new Inline.Text(label, style, link, -1));
        }
        return new Inline.FormControl(null, content, width, high, pad, pad, pad, pad, -1, framed ? MISSING_EDGE : -1, framed ? 0.75f : 0f, 0, false, 0, false, true);
    }

    /**
     * Inside cells pictures may take only three quarters of the page room.
     */
    private float pictureRoom() {
        return inCell ? ctx.pageRoom() * 0.75f : ctx.pageRoom();
    }

    /**
     * Places a picture: inline, on a line of its own when it is a block or floated, or as a
     * square-wrapped float at the frame's edge when it is narrow enough.
     */
    private void place(Picture picture, Map<String, String> declared, Look look, Frame frame) throws IOException {
        var side = declared.getOrDefault("float", floatOf).strip().toLowerCase(Locale.ROOT);
        // Square wrapping needs a left or right float outside cells and forced inline layout, and
        // a picture under 70% of the frame width.
        if (!side.equals("left") && !side.equals("right")
                || forceInline != 0
                || inCell
                || !(picture.width < frame.width() * 0.7f)) {
            // Display block, or any float that failed the tests above, puts the picture on a line
            // of its own; a right float there is aligned right.
            var block =
                    forceInline == 0
                            && (declared.getOrDefault("display", "").strip().equalsIgnoreCase("block")
                                    || !side.equals("none"));
            if (block) {
                flush();
            }
            inline(new Inline.Image(picture), look);
            lastSpace = false;
            if (block) {
                if (para != null && side.equals("right")) {
                    para.align = Paragraph.Align.RIGHT;
                }
                flush();
            }
            return;
        }
        Section section = ctx.defaultSection();
        picture.wrap = Picture.Wrap.SQUARE;
        picture.fromParagraph = true;
        picture.wrapGap = 6f;
        // Example: a 72pt margin and a 100pt picture floated right in a 500pt frame at left 0 sit
        // at x 472; floated left at x 72.
        picture.x = section.marginLeft + frame.left() + (side.equals("right") ? frame.width() - picture.width : 0f);
        picture.y = 0;
        // Without an open paragraph the float waits for the next one.
        if (para != null) {
            para.inlines.add(new Inline.Image(picture));
        } else {
            pendingFloats.add(new Inline.Image(picture));
        }
    }

    /**
     * Whether an element stands on a line of its own: not floated, nothing before it on the
     * line, and only blank text or blocks after it.
     */
    private boolean onOwnLine(Element element, Map<String, String> declared, Look look) {
        // Never under forced inline layout or in right-to-left text.
        if (forceInline > 0 || look.rightToLeft) {
            return false;
        }
        if (!declared.getOrDefault("float", floatOf).strip().equalsIgnoreCase("none")) {
            return false;
        }
        // Anything but blank runs already on the line fails.
        if (para != null && !TextFit.blank(para.inlines)) {
            return false;
        }
        for (var sibling = element.nextSibling(); sibling != null; sibling = sibling.nextSibling()) {
            if (sibling instanceof TextNode text && !text.isBlank()) {
                return false;
            }
            // The first following element that is shown decides: a block keeps the line, inline
            // content after it does not.
            if (sibling instanceof Element other
                    && (!SKIPPED.contains(other.normalName())
                            || Controls.TAGS.contains(other.normalName()))) {
                var shown = ctx.declared(other, look);
                var display =
                        shown.getOrDefault(
                                        "display",
                                        BLOCKS.contains(other.normalName()) ? "block" : "inline")
                                .strip()
                                .toLowerCase(Locale.ROOT);
                if (!display.equals("none")) {
                    return !display.startsWith("inline") && !display.equals("contents");
                }
            }
        }
        return true;
    }

    private void labelled(HtmlImages.Labelled labelled, Map<String, String> declared, Look look, Frame frame)
            throws IOException {
        var picture = labelled.picture();
        // Without labels it is an ordinary picture.
        if (labelled.labels().isEmpty()) {
            place(picture, declared, look, frame);
            return;
        }

        flush();
        // The owed space goes out as a spacer so the picture's paragraph keeps line height zero.
        if (pendingSpace > 0) {
            spacer(pendingSpace, blockFrame);
            space(0);
        }
        // The labels are text boxes over the picture, placed by the paragraph's alignment.
        start();
        var paragraph = para;
        paragraph.lineRule = Paragraph.LineRule.AUTO;
        paragraph.lineHeight = 0;
        // Example: a 300pt picture centered in a 400pt frame puts the labels 50pt in from the
        // indent.
        float frac =
                switch (paragraph.align) {
                    case CENTER -> 0.5f;
                    case RIGHT -> 1f;
                    default -> 0f;
                };
        float dead = Math.max(0, blockFrame.width() - picture.width);
        float at = paragraph.indentLeft + dead * frac;
        paragraph.inlines.add(new Inline.Image(picture));
        for (var draw : labelled.labels()) {
            paragraph.inlines.add(FlowImages.textBox(draw, at, look));
        }
        lastSpace = false;
        flush();
    }

    private void rule(Map<String, String> declared, Look look, Frame frame) throws IOException {
        flush();
        var size = look.size;
        // The top margin collapses with what is owed and becomes the rule's space before.
        margin(BoxCss.length(declared.get("margin-top"), size, frame.width()));

        // A hairline paragraph draws the rule.
        var rule = new Paragraph();
        rule.indentLeft = frame.left();
        rule.indentRight = frame.right();
        rule.spaceBefore = Math.min(pendingSpace, 400f);
        rule.lineRule = Paragraph.LineRule.EXACT;
        // An exact 0.75pt line carrying a 0.75pt bottom border draws the rule.
        rule.lineHeight = 0.75f;
        rule.borderBottom = 0.75f;
        rule.borderBottomSpace = 0;
        // Its color comes from the top border, the text color or the background, else gray.
        var strokeColor =
                Css.color(declared.getOrDefault(
                        "border-top-color",
                        declared.getOrDefault("color", declared.get("background-color"))));
        rule.borderBottomRgb = strokeColor == null || strokeColor < 0 ? 0xA0A0A0 : strokeColor;
        rule.inlines.add(new Inline.Text("\u00A0", look.run().withSize(1), null, -1));
        // The bottom margin replaces what was owed.
        space(BoxCss.length(declared.get("margin-bottom"), size, frame.width()));
        ctx.count();
        emit(rule);
    }

    private void table(Element element, Map<String, String> declared, Look look, Frame frame, Paragraph.Align align, int depth)
            throws IOException {
        flush();
        // Inside a cell, a table nested too deep or too wide is written as text.
        if (inCell
                && (paragraphsOnly
                        || element.parents().stream()
                                        .filter(parent -> parent.normalName().equals("table"))
                                        .count()
                                >= 8
                        || HtmlTables.least(element, look) > frame.width())) {
            nestedTable(element, look, frame, depth);
            return;
        }
        // A table used only for layout lends its cells to the flow, one below another.
        if (HtmlTables.layoutOnly(element, declared, ctx, look)) {
            var fill = Css.color(declared.get("background-color"));
            // Example: a 500pt room without margins and a 400pt stack leave 100pt spare, split by
            // the stack indent, 50 each side when centered.
            var room = frame.width();
            var margins = Math.max(0f, BoxCss.length(declared.get("margin-left"), look.size, room))
                            + Math.max(0f, BoxCss.length(declared.get("margin-right"), look.size, room));
            var stack = StackedTables.stackWidth(element, declared, look, room);
            // When the margins take the whole room, the stack width is used as it is.
            var spare = room - (margins < room ? Math.min(stack, room - margins) : stack);
            var inset = StackedTables.stackIndent(element, declared, look, align, room, spare);
            var rooted = frame.inner(inset, spare - inset, fill == null ? -1 : fill);
            // Each cell is laid out one below the other at the stacked frame, marked so
            // contained() may give it the frame's fill.
            for (var row : element.select(HtmlTables.ROW_QUERY)) {
                for (var cell : row.select(HtmlTables.CELL_QUERY)) {
                    stackedCell = cell;
                    element(cell, look, rooted, depth + 1);
                }
            }
            flush();
            return;
        }

        var size = look.size;
        margin(BoxCss.length(declared.get("margin-top"), size, frame.width()));
        if (BoxCss.isPageBreak(declared.get("break-before"))) {
            pendingBreak = true;
        }

        // When no table is built, the margin and any pending break stay owed for the next block.
        var built = ctx.tables().table(element, declared, look, frame, align, depth);
        if (built == null) {
            return;
        }
        // A page break inside a cell is ignored.
        boolean breaks = pendingBreak && !sectionStarted && !inCell;
        pendingBreak = false;
        sectionStarted = false;
        // With a page break the owed space is not written, since the table starts the new page.
        if (pendingSpace > 0 && !breaks) {
            spacer(pendingSpace, frame);
        }
        space(Math.max(0, BoxCss.length(declared.get("margin-bottom"), size, frame.width())));
        var table = built;
        breakBefore(table, breaks, frame);
        ctx.count();
        emit(table);
    }

    /**
     * Writes a table that cannot nest here as text: each row a paragraph, its cells separated by
     * two en spaces.
     */
    private void nestedTable(Element element, Look look, Frame frame, int depth)
            throws IOException {
        // Each row becomes a paragraph; the cells are forced inline so their blocks stay on that
        // line.
        for (var row : element.select(HtmlTables.ROW_QUERY)) {
            var first = true;
            for (var cell : row.select(HtmlTables.CELL_QUERY)) {
                pendingGap = first ? null : new Inline.Text("\u2002\u2002", look.run(), null, -1);
                first = false;
                forceInline++;
                try {
                    element(cell, look, frame, depth + 1);
                } finally {
                    forceInline--;
                }
                lastSpace = false;
            }
            pendingGap = null;
            flush();
        }
    }

    /**
     * Draws an absolutely positioned box the positioning pass did not reach where it stands in
     * the flow: into the open paragraph, or an anchor paragraph of its own.
     */
    private void staticBox(Element element, Map<String, String> declared, Look look, Frame frame, int depth)
            throws IOException {
        // Laid out across the frame width without a height limit.
        var item = Positioned.lay(ctx, new Positioned.Item(element, declared, look), frame.width(), Float.NaN, false, depth);
        if (item.drawings().isEmpty()) {
            return;
        }
        float left = originX() + frame.left();
        // A box placed from its bottom edge moves down by its height.
        float drop = item.fromBottom() ? item.height() : 0;
        if (para != null) {
            // With a paragraph open the drawings join it; otherwise they go into an anchor
            // paragraph placed below what is owed.
            para.inlines.addAll(columned(Positioned.moved(item.drawings(), left, drop, true)));
        } else {
            anchor(Positioned.moved(item.drawings(), left, 1f + pendingSpace + drop, true), frame);
        }
    }

    /**
     * Draws a transformed block as positioned drawings in an anchor paragraph as tall as the
     * block.
     */
    private void lifted(Element element, Map<String, String> declared, Look look, Frame frame, int depth)
            throws IOException {
        var size = look.size;
        var before = BoxCss.length(declared.get("margin-top"), size, frame.width());
        var after = BoxCss.length(declared.get("margin-bottom"), size, frame.width());
        var item = Positioned.lay(ctx, new Positioned.Item(element, declared, look), frame.width(), Float.NaN, true, depth);
        // The laid-out height, without the transform's vertical scale.
        var drawnT = Transform.of(declared.get("transform"), size, item.width(), item.height());
        // Example: a 100pt item scaled vertically by 2 takes a 50pt band; the scale is floored at
        // 0.05.
        var band = item.height() / Math.max(0.05f, drawnT.scaleY());
        margin(before);

        // Shifted across to the frame and down by the owed space.
        var drawn = columned(Positioned.moved(item.drawings(), originX() + frame.left(), pendingSpace, true));
        var anchor = anchorParagraph(drawn, frame.left());
        // The anchor paragraph is as tall as the band, between 1pt and the page room.
        anchor.lineHeight = Math.max(1f, Math.min(band, ctx.pageRoom()));
        anchor.spaceBefore = Math.min(pendingSpace, 400f);
        anchor.keepNext = false;
        anchor.pageBreakBefore = pendingBreak && !inCell && !sectionStarted;
        pendingBreak = false;
        sectionStarted = false;
        space(0);
        ctx.count();
        emit(anchor);
        // The bottom margin becomes the only space owed.
        space(after);
    }

    /** Emits positioned drawings in an anchor paragraph of their own, leaving the top edge as it was. */
    private void anchor(List<Inline> boxes, Frame frame)
            throws IOException {
        var anchor = anchorParagraph(columned(boxes), frame.left());
        anchor.pageBreakBefore = pendingBreak && !inCell && !sectionStarted;
        pendingBreak = false;
        sectionStarted = false;
        ctx.count();
        // emit() ends the top edge and the quirks margin; both are restored so an anchor paragraph
        // does not count as content.
        var atEdge = edgeTop;
        var quirky = quirkyMargin;
        emit(anchor);
        edgeTop = atEdge;
        quirkyMargin = quirky;
    }

    private Paragraph anchorParagraph(List<Inline> boxes, float left) {
        // Its one-point run takes the style of the current block look.
        return anchorParagraph(boxes, left, blockLook.run());
    }

    /** An exact one-point paragraph carrying the given inlines, kept with the next block. */
    static Paragraph anchorParagraph(
            List<Inline> inlines, float indentLeft, RunStyle lead) {
        var anchor = new Paragraph();
        anchor.indentLeft = indentLeft;
        anchor.lineRule = Paragraph.LineRule.EXACT;
        anchor.lineHeight = 1;
        anchor.keepNext = true;
        anchor.inlines.addAll(inlines);
        // A one-point no-break space gives the paragraph a run of its own.
        anchor.inlines.add(new Inline.Text("\u00A0", lead.withSize(1), null, -1));
        return anchor;
    }

    // Positioned drawings are shifted left by the section's left margin.
    private List<Inline> columned(List<Inline> inlines) {
        // Returns the same list when there is no margin to take off.
        float dx = originX();
        return dx == 0 ? inlines : Positioned.boxesShifted(inlines, -dx);
    }

    private float originX() {
        if (inCell) {
            return 0; // cells lay out from their own left edge
        }
        // The margin of the section for the current page name, else the default section.
        var current = ctx.section(ctx.pageName());
        return (current != null ? current : ctx.defaultSection()).marginLeft;
    }

    private void breakBefore(Table table, boolean breakBefore, Frame frame)
            throws IOException {
        // Clears the pending break whether or not it is written.
        pendingBreak = false;
        if (!breakBefore) {
            return;
        }
        // A one-point paragraph carries the page break before the table.
        Paragraph lead = new Paragraph();
        lead.indentLeft = frame.left();
        lead.lineRule = Paragraph.LineRule.EXACT;
        lead.lineHeight = 1;
        lead.inlines.add(new Inline.Text("\u00A0", blockLook.run().withSize(1), null, -1));
        lead.pageBreakBefore = true;
        lead.keepNext = true;
        emit(lead);
    }

    private void spacer(float amount, Frame frame) throws IOException {
        Paragraph gap = new Paragraph();
        gap.indentLeft = frame.left();
        gap.lineRule = Paragraph.LineRule.EXACT;
        // Example: 600pt owed gives a 400pt line; anything under 1pt gives 1pt.
        gap.lineHeight = Math.max(1f, Math.min(amount, 400f));
        gap.inlines.add(new Inline.Text("\u00A0", blockLook.run().withSize(1), null, -1));
        emit(gap);
    }
}
