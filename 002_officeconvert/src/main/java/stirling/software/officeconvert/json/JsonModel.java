/*
 * Turns an already parsed JSON tree into document model objects and hands them to a DocSink in a
 * fixed order. First come styles and the language profile, then media, list numbering and the
 * running headers and footers, then begin, each body block, each footnote, and last finish with
 * the page, numbering, title and author. One instance serves one replay and holds the state these
 * steps share: the resolved normal run, the style sheet, the media and list id maps, a table
 * depth, and one block counter that every paragraph and block read adds to. Structural errors
 * raise IOException, while skippable content such as a bad style id or an unreadable picture is
 * dropped with a message added to the caller's warnings list.
 */
package stirling.software.officeconvert.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import stirling.software.officeconvert.build.DocSink;
import stirling.software.officeconvert.model.Block;
import stirling.software.officeconvert.model.Inline;
import stirling.software.officeconvert.model.Numbering;
import stirling.software.officeconvert.model.Paragraph;
import stirling.software.officeconvert.model.Picture;
import stirling.software.officeconvert.model.RunStyle;
import stirling.software.officeconvert.model.Scripts;
import stirling.software.officeconvert.model.Section;
import stirling.software.officeconvert.model.StyleSheet;
import stirling.software.officeconvert.model.Table;

/**
 * Reads a stirling-office-convert JSON document and replays it onto a {@link DocSink}.
 */
public final class JsonModel {

    /** Blocks kept before the document is refused whole. */
    public static final int MAX_BLOCKS = 2_000_000;

    /**
     * Caps the entries kept from a table's "columns" list, the grid columns a row's cells may span
     * together, and the span of any one cell.
     */
    static final int MAX_COLUMNS = 63;

    /**
     * A style id is a letter followed by up to 39 letters or digits, so "Heading1" and "Quote2"
     * pass but "my-style" or an empty id do not.
     */
    private static final Pattern STYLE_ID = Pattern.compile("[A-Za-z][A-Za-z0-9]{0,39}");
    /**
     * A primary subtag of one to eight letters, then up to eight hyphenated subtags of one to
     * eight letters or digits, for example en-US or zh-Hant-TW.
     */
    private static final Pattern LANGUAGE_TAG =
            Pattern.compile("[A-Za-z]{1,8}(-[A-Za-z0-9]{1,8}){0,8}");
    /** A Word number format name: a letter, then up to 39 letters or digits. */
    private static final Pattern NUMBER_FORMAT = Pattern.compile("[A-Za-z][A-Za-z0-9]{0,39}");

    /** The base run of a list marker style: eleven points, no font. */
    private static final RunStyle NO_FONT =
            new RunStyle(null, 11, false, false, false, false, 0, -1, 0, false);

    /** Calibri eleven points, the run used where the document sets no normal style. */
    private static final RunStyle DEFAULT_RUN =
            new RunStyle("Calibri", 11, false, false, false, false, 0, -1, 0, false);

    /**
     * Receives every media item, block and footnote in the order read() produces them.
     */
    private final DocSink sink;
    /**
     * The caller's list; this class only appends to it, and cell() checks it so the nesting
     * message is added once.
     */
    private final List<String> warnings;
    /**
     * Maps a JSON media id to the reference the sink returned; ids whose bytes could not be read
     * are absent, which makes image() drop pictures that point at them. A repeated id replaces the
     * earlier entry.
     */
    private final Map<String, Picture.MediaRef> media = new HashMap<>();
    /** The JSON list id → a painter numId, so paragraphs refer to shared instances. */
    private final Map<Integer, Integer> listIds = new HashMap<>();

    /**
     * Built in styles() before any paragraph is read, since paragraph() resolves style ids and
     * base runs through it.
     */
    private StyleSheet styles;
    /**
     * The whole parsed tree, kept so languages() can count text across the document when no
     * language settings are given.
     */
    private Object root;
    /**
     * Starts as Calibri 11 and is replaced in styles() when the document gives a normal run; every
     * named style and mark style without its own run uses it.
     */
    private RunStyle normal = DEFAULT_RUN;
    /**
     * One running count shared by block() and paragraphs(), so body blocks, header and footer
     * paragraphs, footnotes, text boxes and cell contents all count toward MAX_BLOCKS.
     */
    private int blocks;
    /**
     * How many tables are being read at once; table() raises it around readTable() and cell()
     * reads it to decide whether a nested table is flattened.
     */
    private int nesting;

    /**
     * Private so each replay gets fresh maps and counters; replay() is the only entry point.
     */
    private JsonModel(DocSink sink, List<String> warnings) {
        this.sink = sink;
        this.warnings = warnings;
    }

    /** Reads the parsed document and replays it onto the sink; raises on another format or a later version. */
    public static void replay(Object root, DocSink sink, List<String> warnings) throws IOException {
        // The root is wrapped with the label "the document", which the JsonIn wrapper can use when
        // it reports errors.
        new JsonModel(sink, warnings).read(new JsonIn(root, "the document"));
    }

    private void read(JsonIn doc) throws IOException {
        // Stored before styles() runs, because languages() may walk the whole tree through this
        // field.
        root = doc.raw();
        // A missing format gets its own message so a plain JSON file is told apart from one that
        // names some other format.
        String format = doc.str("format", null);
        if (format == null) {
            throw new IOException(
                    "Not a Stirling Office Convert JSON document: it has no"
                            + " \"format\": \"stirling-office-convert\" field");
        }
        if (!"stirling-office-convert".equals(format)) {
            throw new IOException(
                    "Not a Stirling Office Convert JSON document: format is \"" + format + "\"");
        }
        // A missing version is read as 1; anything above 1 is refused rather than read in part.
        int version = doc.integer("version", 1, 0, Integer.MAX_VALUE);
        if (version > 1) {
            throw new IOException(
                    "The JSON document is version " + version + "; this converter reads up to"
                            + " version 1");
        }
        // Styles come first because header, footer, body and footnote paragraphs all resolve style
        // ids against the sheet built here.
        styles(doc.obj("styles"));
        // Media must be read before any paragraph, since image() looks pictures up by id in the
        // map this loop fills.
        for (Object m : doc.list("media")) {
            media(new JsonIn(m, "media"));
        }
        // Lists are read before any paragraph so listIds already maps JSON ids to numIds when
        // paragraph() looks them up.
        Numbering numbering = lists(doc.list("lists"));
        // Headers and footers are parsed before begin so the sink gets them with the style sheet;
        // a missing key reads as an empty list.
        DocSink.HeaderFooterSet running =
                new DocSink.HeaderFooterSet(
                        paragraphs(doc.list("header")),
                        paragraphs(doc.list("footer")),
                        paragraphs(doc.list("evenHeader")),
                        paragraphs(doc.list("evenFooter")),
                        doc.flag("titlePage"));
        // The sink is opened only after styles, media, numbering and running headers are known,
        // and before any body block arrives.
        sink.begin(styles, running);
        for (Object b : doc.list("body")) {
            Block block = block(new JsonIn(b, "a block"));
            // A null block is a table whose rows were all empty; it is left out silently here,
            // since readTable() already warned.
            if (block != null) {
                sink.block(block);
            }
        }
        // Footnotes are sent after the whole body, so body paragraphs can refer to footnote ids
        // before their notes arrive.
        for (Object n : doc.list("footnotes")) {
            JsonIn note = new JsonIn(n, "a footnote");
            sink.footnote(
                    note.integer("id", 1, 1, 1000000), paragraphs(note.list("paragraphs")));
        }
        // Without a "page" object the document gets the A4 default; the same Section is also the
        // base for each section's settings.
        JsonIn page = doc.obj("page");
        sink.finish(
                page == null ? defaultPage() : section(page),
                null,
                numbering,
                styles,
                doc.str("title", null),
                doc.str("author", null));
    }

    /**
     * The normal run is read against Calibri 11, so a normal object without a size still gets 11
     * points; a null font is then filled with Calibri so the base run always names a font.
     */
    private void styles(JsonIn in) throws IOException {
        if (in != null && in.has("normal")) {
            normal = run(in.obj("normal"), DEFAULT_RUN);
            if (normal.font() == null) {
                normal = normal.withFont(DEFAULT_RUN.font());
            }
        }
        styles = new StyleSheet(normal);
        // Languages are set even when there is no styles object, in which case they come from
        // counting the document's text.
        styles.scripts = languages(in == null ? null : in.obj("languages"));
        if (in == null) {
            return;
        }
        // Normal is set before any of these styles inherits it.
        for (Object o : in.list("styles")) {
            JsonIn s = new JsonIn(o, "a style");
            String id = s.str("id", "");
            // "Heading" followed by anything other than one digit 1 to 9 is refused, so "Heading3"
            // is kept while "Heading10" and "HeadingX" are skipped with a warning.
            if (!STYLE_ID.matcher(id).matches()
                    || (id.startsWith("Heading") && !id.matches("Heading[1-9]"))) {
                warnings.add(
                        "Left out the style \"" + id + "\": style ids are letters and digits,"
                                + " headings Heading1-9");
                continue;
            }
            // A style without a run takes the normal run unchanged; one with a run reads it with
            // normal as the base for font and size.
            styles.use(id, s.has("run") ? run(s.obj("run"), normal) : normal);
        }
    }

    /**
     * Explicit settings are checked and passed through; without them the profile is built by
     * feeding every "text" string in the document to Scripts.Profile.
     */
    private Scripts.Profile languages(JsonIn in) throws IOException {
        if (in == null) {
            Scripts.Profile counted = new Scripts.Profile();
            countText(root, counted, 0);
            return counted;
        }
        return Scripts.Profile.of(
                new Scripts.Profile.Answers(
                        language(in, "latin"),
                        language(in, "eastAsian"),
                        language(in, "complex"),
                        script(in.str("latinScript", null)),
                        script(in.str("complexScript", null)),
                        in.flag("rightToLeft")));
    }

    /**
     * Raises instead of dropping a bad tag, so a malformed language setting stops the whole
     * replay; a missing key gives null.
     */
    private static String language(JsonIn in, String key) throws IOException {
        String tag = in.str(key, null);
        if (tag != null && !LANGUAGE_TAG.matcher(tag).matches()) {
            throw new IOException("\"" + key + "\" is a language tag such as en-US, was \"" + tag + "\"");
        }
        return tag;
    }

    /**
     * A missing format is read as "decimal"; a present one must look like a number format name or
     * the replay fails.
     */
    private static String numberFormat(JsonIn in) throws IOException {
        String format = in.str("format", "decimal");
        if (!NUMBER_FORMAT.matcher(format).matches()) {
            throw new IOException(
                    "\"format\" of a list level is a Word number format such as decimal,"
                            + " was \""
                            + format
                            + "\"");
        }
        return format;
    }

    /**
     * The name must match a Character.UnicodeScript constant exactly, such as LATIN or ARABIC; any
     * other spelling raises.
     */
    private static Character.UnicodeScript script(String name) throws IOException {
        if (name == null) {
            return null;
        }
        try {
            return Character.UnicodeScript.valueOf(name);
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown script \"" + name + "\"");
        }
    }

    /**
     * Walks maps and lists depth first, adding each map's "text" string to the profile; past 128
     * levels it stops so a very deep tree cannot overflow the stack.
     */
    private static void countText(Object node, Scripts.Profile profile, int depth) {
        if (depth > 128) {
            return;
        }
        if (node instanceof Map<?, ?> m) {
            // The map's values are still walked after its text is added, so text held inside
            // nested content is counted as well.
            if (m.get("text") instanceof String s) {
                profile.add(s);
            }
            for (Object v : m.values()) {
                countText(v, profile, depth + 1);
            }
        } else if (node instanceof List<?> l) {
            for (Object v : l) {
                countText(v, profile, depth + 1);
            }
        }
    }

    /**
     * Decodes one media entry and registers it with the sink; a missing id or data, or data that
     * is not base64, stops the replay.
     */
    private void media(JsonIn m) throws IOException {
        String id = m.str("id", null);
        String data = m.str("data", null);
        if (id == null || data == null) {
            throw new IOException("Each media item needs an \"id\" and base64 \"data\"");
        }
        byte[] bytes;
        try {
            // The MIME decoder skips line breaks and other characters outside the base64 alphabet,
            // so data wrapped over several lines still decodes.
            bytes = Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new IOException("The data of media \"" + id + "\" is not base64", e);
        }
        MediaBytes pic = MediaBytes.of(bytes);
        // Bytes that MediaBytes cannot read as a picture are skipped with a warning, so later
        // images naming this id are left out too.
        if (pic == null) {
            warnings.add(
                    "Left out the picture \"" + id + "\": it is not a PNG, JPEG, GIF or BMP"
                            + " picture that can be read");
            return;
        }
        media.put(
                id,
                sink.media(
                        pic.bytes(),
                        pic.ext(),
                        pic.pixelWidth(),
                        pic.pixelHeight(),
                        "json:" + id));
    }

    /**
     * Each JSON list becomes its own numbering instance, in list order, and listIds links its JSON
     * id to that instance's numId.
     */
    private Numbering lists(List<?> list) throws IOException {
        Numbering numbering = new Numbering();
        for (Object o : list) {
            JsonIn l = new JsonIn(o, "a list");
            Numbering.Instance inst = numbering.create();
            // Paragraphs name a list by its JSON id; a list without one is known by its numId.
            listIds.put(l.integer("id", inst.numId, Integer.MIN_VALUE, Integer.MAX_VALUE),
                    inst.numId);
            List<?> levels = l.list("levels");
            // Only the first nine levels are read, and a null level is skipped, leaving that
            // definition slot as the instance made it.
            for (int i = 0; i < Math.min(9, levels.size()); i++) {
                if (levels.get(i) == null) {
                    continue;
                }
                JsonIn lv = new JsonIn(levels.get(i), "a list level");
                // Missing fields give level i a marker text of "%" plus i+1 and a period, and an
                // indent of 36 points per level, so level 2 (i = 2) defaults to "%3." at 108
                // points with an 18-point hang.
                inst.definition.levels[i] =
                        new Numbering.Level(
                                numberFormat(lv),
                                lv.str("text", "%" + (i + 1) + "."),
                                lv.has("markerStyle") ? run(lv.obj("markerStyle"), NO_FONT) : null,
                                lv.num("indentLeft", 36f * (i + 1), 0, 14400),
                                lv.num("hanging", 18, 0, 14400));
                // The start number may be 0 to 32767 and defaults to 1.
                inst.starts[i] = lv.integer("start", 1, 0, 32767);
            }
        }
        return numbering;
    }

    /**
     * Counts the block before reading it, so a document over the cap fails as soon as the count
     * passes MAX_BLOCKS; a missing type reads as a paragraph.
     */
    private Block block(JsonIn b) throws IOException {
        if (++blocks > MAX_BLOCKS) {
            throw new IOException(
                    "The document has more than " + MAX_BLOCKS + " blocks");
        }
        String type = b.str("type", "paragraph");
        return switch (type) {
            case "paragraph" -> paragraph(b);
            case "table" -> table(b);
            default -> throw new IOException("Unknown block type \"" + type + "\"");
        };
    }

    /** Paragraphs of a header, footer, note, text box or cell, counted against the same cap as the body. */
    private List<Paragraph> paragraphs(List<?> list) throws IOException {
        // Each paragraph is counted before it is read, in the same counter as block(), so deep
        // header or cell content cannot get around the cap.
        List<Paragraph> out = new ArrayList<>(list.size());
        for (Object o : list) {
            if (++blocks > MAX_BLOCKS) {
                throw new IOException("The document has more than " + MAX_BLOCKS + " blocks");
            }
            out.add(paragraph(new JsonIn(o, "a paragraph")));
        }
        return out;
    }

    /**
     * Builds one paragraph from its settings; missing keys leave it left aligned with no spacing,
     * AUTO line rule, no list and no tabs.
     */
    private Paragraph paragraph(JsonIn in) throws IOException {
        Paragraph p = new Paragraph();
        String style = in.str("style", "Normal");
        // The id that the style sheet returns is stored, not the requested name, so later lookups
        // use the sheet's id.
        p.style = styles.get(style).id();
        p.align = in.choice("align", Paragraph.Align.class, Paragraph.Align.LEFT);
        p.indentLeft = in.length("indentLeft");
        p.indentRight = in.length("indentRight");
        p.indentFirst = in.length("indentFirst");
        p.spaceBefore = in.num("spaceBefore", 0, 0, 14400);
        p.spaceAfter = in.num("spaceAfter", 0, 0, 14400);
        p.lineHeight = in.num("lineHeight", 0, 0, 14400);
        p.lineRule = in.choice("lineRule", Paragraph.LineRule.class, Paragraph.LineRule.AUTO);
        JsonIn list = in.obj("list");
        if (list != null) {
            // A list id that no JSON list declared finds no numId, and the paragraph is then read
            // as an ordinary paragraph with no list.
            Integer numId = listIds.get(list.integer("id", 0, Integer.MIN_VALUE, Integer.MAX_VALUE));
            if (numId != null) {
                // Levels run 0 to 8, matching the nine levels lists() reads.
                p.list = new Paragraph.ListRef(numId, list.integer("level", 0, 0, 8));
            }
        }
        p.pageBreakBefore = in.flag("pageBreakBefore");
        p.keepNext = in.flag("keepNext");
        p.keepLines = in.flag("keepLines");
        p.bidi = in.flag("rightToLeft");
        p.noHangingPunctuation = in.flag("noHangingPunctuation");
        p.shading = in.color("shading", -1);
        p.borderBottom = in.num("borderBottom", 0, 0, 100);
        p.borderBottomRgb = in.color("borderBottomColor", 0);
        p.borderBottomDouble = in.flag("borderBottomDouble");
        p.bookmark = in.str("bookmark", null);
        if (in.has("markStyle")) {
            // The mark style is read on top of the normal run, not the paragraph's style.
            p.markStyle = run(in.obj("markStyle"), normal);
        }
        for (Object o : in.list("tabs")) {
            JsonIn t = new JsonIn(o, "a tab stop");
            // Only the first character of the leader is kept, and an empty or missing leader
            // becomes '\0' for no leader.
            String leader = t.str("leader", "");
            p.tabs.add(
                    new Paragraph.TabStop(
                            t.num("pos", 0, 0, 14400),
                            t.choice("kind", Paragraph.TabStop.Kind.class, Paragraph.TabStop.Kind.LEFT),
                            leader.isEmpty() ? '\0' : leader.charAt(0)));
        }
        if (in.has("endsSection")) {
            // A paragraph that ends a section carries that section's page, starting from the A4
            // default for every key it leaves out.
            p.endsSection = section(in.obj("endsSection"));
        }
        // Runs without their own style inherit the paragraph style's run, so text in a heading
        // picks up that heading's font and size.
        RunStyle base = styles.get(p.style).run();
        for (Object o : in.list("content")) {
            Inline inline = inline(new JsonIn(o, "paragraph content"), base);
            // Only images whose media is missing give null; they are left out of the paragraph.
            if (inline != null) {
                p.inlines.add(inline);
            }
        }
        return p;
    }

    private Inline inline(JsonIn in, RunStyle base) throws IOException {
        String type = in.str("type", "text");
        switch (type) {
            case "text":
                // linkPage is a 1-based page number in the file.
                int page = in.integer("linkPage", 0, 0, 1000000);
                return new Inline.Text(
                        in.str("text", ""),
                        style(in, base),
                        in.str("link", null),
                        page - 1);
            case "tab":
                return new Inline.Tab(style(in, base));
            case "break":
                return new Inline.Break();
            case "columnBreak":
                return new Inline.ColumnBreak();
            case "pageBreak":
                return new Inline.PageBreak();
            case "pageNumber":
                return new Inline.PageNumber(style(in, base), in.flag("total"));
            case "image":
                return image(in);
            case "footnoteRef":
                return new Inline.FootnoteRef(
                        in.integer("id", 1, 1, 1000000),
                        in.str("marker", ""),
                        in.flag("custom"),
                        style(in, base));
            case "footnoteMark":
                return new Inline.FootnoteMark(
                        in.str("marker", ""), in.flag("custom"), style(in, base));
            case "textBox":
                // The paragraphs inside a text box go through paragraphs(), so they count toward
                // the block cap like body text.
                return new Inline.TextBox(
                        in.length("x"), in.length("y"),
                        in.num("width", 0, 0, 14400), in.num("height", 0, 0, 14400),
                        in.color("fill", -1), in.length("insetLeft"), in.length("insetRight"),
                        in.length("wrapGap"),
                        paragraphs(in.list("paragraphs")), in.color("line", -1),
                        in.num("lineWidth", 0, 0, 100), in.flag("rounded"), in.flag("overlay"),
                        in.integer("direction", 0, -360, 360), in.color("ground", -1),
                        in.flag("upright"));
            case "shape":
                return new Inline.Shape(
                        in.length("x"), in.length("y"),
                        in.num("width", 0, 0, 14400), in.num("height", 0, 0, 14400),
                        in.color("fill", -1), in.color("line", -1), in.num("lineWidth", 0, 0, 100),
                        in.flag("rounded"), in.flag("ellipse"), in.flag("fromParagraph"),
                        in.integer("z", 0, 0, 503316480), in.num("radius", 0, 0, 14400));
            default:
                throw new IOException("Unknown paragraph content type \"" + type + "\"");
        }
    }

    /**
     * An image names its media by id; when the id is unknown or its picture was unreadable, the
     * image is dropped with a warning.
     */
    private Inline image(JsonIn in) throws IOException {
        String id = in.str("media", "");
        Picture.MediaRef ref = media.get(id);
        if (ref == null) {
            warnings.add("Left out a picture: no readable media with id \"" + id + "\"");
            return null;
        }
        // Without a given size, pixels are taken at 96 per inch.
        Picture p =
                new Picture(
                        ref,
                        in.num("width", ref.pixelWidth() * 0.75f, 0.1f, 14400),
                        in.num("height", ref.pixelHeight() * 0.75f, 0.1f, 14400));
        p.wrap = in.choice("wrap", Picture.Wrap.class, Picture.Wrap.INLINE);
        p.x = in.length("x");
        p.y = in.length("y");
        p.behind = in.flag("behind");
        p.backdrop = in.flag("backdrop");
        p.z = in.integer("z", 0, 0, 503316480);
        // A missing paint order is read as -1.
        p.paintOrder = in.integer("paintOrder", -1, -1, Integer.MAX_VALUE);
        p.fromParagraph = in.flag("fromParagraph");
        p.wrapGap = in.num("wrapGap", 0, 0, 1000);
        // Each crop is a fraction of the picture from 0 to 0.99.
        p.cropLeft = in.num("cropLeft", 0, 0, 0.99f);
        p.cropTop = in.num("cropTop", 0, 0, 0.99f);
        p.cropRight = in.num("cropRight", 0, 0, 0.99f);
        p.cropBottom = in.num("cropBottom", 0, 0, 0.99f);
        p.rotation = in.integer("rotation", 0, -360, 360);
        p.flipH = in.flag("flipHorizontal");
        p.baselineShift = in.length("baselineShift");
        p.description = in.str("description", "");
        return new Inline.Image(p);
    }

    private Table table(JsonIn in) throws IOException {
        // Tracks table depth so cells can write tables nested too deep as their text.
        nesting++;
        try {
            return readTable(in);
        } finally {
            nesting--;
        }
    }

    private Table readTable(JsonIn in) throws IOException {
        Table t = new Table();
        // At most MAX_COLUMNS widths are kept; each must be a Double and is held to 1 to 14400
        // points.
        for (Object w : in.list("columns")) {
            if (t.columnWidths.size() >= MAX_COLUMNS) {
                break;
            }
            if (!(w instanceof Double d)) {
                throw new IOException("Table \"columns\" must be a list of widths");
            }
            t.columnWidths.add((float) Math.max(1, Math.min(14400, d)));
        }
        t.indent = in.length("indent");
        t.indentEnd = in.length("indentEnd");
        t.cellMarginLeft = in.num("cellMarginLeft", 2, 0, 1000);
        t.cellMarginRight = in.num("cellMarginRight", 2, 0, 1000);
        t.pageBreakBefore = in.flag("pageBreakBefore");
        t.rightToLeft = in.flag("rightToLeft");
        // Float settings are read only when floatY is given; a missing floatX is kept as NaN.
        if (in.has("floatY")) {
            t.floatX = in.has("floatX") ? in.length("floatX") : Float.NaN;
            t.floatY = in.length("floatY");
            t.floatRoom = in.length("floatRoom");
        }
        int widest = 0;
        for (Object r : in.list("rows")) {
            JsonIn ri = new JsonIn(r, "a table row");
            Table.Row row = new Table.Row();
            row.height = ri.num("height", 0, 0, 14400);
            row.header = ri.flag("header");
            row.exactHeight = ri.flag("exactHeight");
            row.splits = ri.flag("splits");
            int span = 0;
            // span adds up each row's grid columns, and the row stops taking cells once 63 columns
            // are used, with a warning.
            for (Object c : ri.list("cells")) {
                if (span >= MAX_COLUMNS) {
                    warnings.add("Only the first " + MAX_COLUMNS + " columns of a table were kept");
                    break;
                }
                Table.Cell cell = cell(new JsonIn(c, "a table cell"));
                // A cell's span is cut to fit the columns left, so a cell asking for 10 when 60
                // are used gets 3 and the row ends at 63.
                cell.gridSpan = Math.min(cell.gridSpan, MAX_COLUMNS - span);
                span += cell.gridSpan;
                row.cells.add(cell);
            }
            // The widest row is measured before empty rows are removed, which does not change the
            // result since an empty row spans 0.
            widest = Math.max(widest, span);
            t.rows.add(row);
        }
        // Rows with no cells are removed, and a table left with no rows becomes null, which
        // callers skip.
        t.rows.removeIf(row -> row.cells.isEmpty());
        if (t.rows.isEmpty()) {
            warnings.add("Left out a table with no cells");
            return null;
        }
        // Without widths the columns share 468 points; missing columns repeat the last width.
        float fill = t.columnWidths.isEmpty()
                ? 468f / Math.max(1, widest) : t.columnWidths.getLast();
        while (t.columnWidths.size() < widest) {
            t.columnWidths.add(fill);
        }
        return t;
    }

    private Table.Cell cell(JsonIn in) throws IOException {
        Table.Cell c = new Table.Cell();
        // A missing span reads as 1.
        c.gridSpan = in.integer("span", 1, 1, MAX_COLUMNS);
        String merge = in.str("verticalMerge", null);
        c.vMerge =
                merge == null ? 0
                        : switch (merge) {
                            case "restart" -> 1;
                            case "continue" -> 2;
                            default ->
                                    throw new IOException(
                                            "\"verticalMerge\" is restart or continue, was "
                                                    + merge);
                        };
        c.top = border(in.obj("top"));
        c.bottom = border(in.obj("bottom"));
        c.left = border(in.obj("left"));
        c.right = border(in.obj("right"));
        c.shading = in.color("shading", -1);
        c.vAlign = in.choice("verticalAlign", Table.VAlign.class, Table.VAlign.TOP);
        // "blocks" takes precedence: when present, any "paragraphs" list of the cell is not read.
        if (!in.has("blocks")) {
            // A cell without blocks holds plain paragraphs.
            c.paragraphs.addAll(paragraphs(in.list("paragraphs")));
            return c;
        }
        for (Object o : in.list("blocks")) {
            Block b = block(new JsonIn(o, "a block in a table cell"));
            // nesting still counts the table that holds this cell, so inside an eighth-level table
            // any further nested table is written as its text.
            if (b instanceof Table nested && nesting >= 8) {
                // Past eight levels a table goes in as its text.
                String flat = "Tables nested more than 8 deep were written as their text";
                // The warning is added once per replay, however many tables are flattened.
                if (!warnings.contains(flat)) {
                    warnings.add(flat);
                }
                c.paragraphs.addAll(nested.flatParagraphs());
            } else if (b != null) {
                c.add(b);
            }
        }
        return c;
    }

    /**
     * A missing side has no border; a present one defaults to a single 0.5-point line in color 0.
     */
    private static Table.Border border(JsonIn in) throws IOException {
        if (in == null) {
            return Table.Border.NONE;
        }
        return new Table.Border(
                in.num("width", 0.5f, 0, 50), in.color("color", 0), in.flag("double"));
    }

    /**
     * Starts from a fresh A4 default, so every key the object leaves out keeps the default value.
     */
    private Section section(JsonIn in) throws IOException {
        Section s = defaultPage();
        s.pageWidth = in.num("width", s.pageWidth, 36, 14400);
        s.pageHeight = in.num("height", s.pageHeight, 36, 14400);
        // Each pair of margins leaves at least 18 points of body: with a height of 200 and a top
        // margin of 150, the bottom margin can be at most 32.
        s.marginTop = Math.min(in.num("marginTop", s.marginTop, 0, s.pageHeight - 18), s.pageHeight - 18);
        s.marginBottom =
                Math.min(
                        in.num("marginBottom", s.marginBottom, 0, s.pageHeight - 18 - s.marginTop),
                        s.pageHeight - 18 - s.marginTop);
        s.marginLeft = Math.min(in.num("marginLeft", s.marginLeft, 0, s.pageWidth - 18), s.pageWidth - 18);
        s.marginRight =
                Math.min(
                        in.num("marginRight", s.marginRight, 0, s.pageWidth - 18 - s.marginLeft),
                        s.pageWidth - 18 - s.marginLeft);
        // Header and footer distances may not exceed the page height; the default 36 is capped too
        // when a page is shorter.
        s.headerDistance = in.num("headerDistance", Math.min(s.headerDistance, s.pageHeight), 0, s.pageHeight);
        s.footerDistance = in.num("footerDistance", Math.min(s.footerDistance, s.pageHeight), 0, s.pageHeight);
        s.continuous = in.flag("continuous");
        s.titlePage = in.flag("titlePage");
        s.pageNumberStart = in.integer("pageNumberStart", 1, 0, 32767);
        List<?> cols = in.list("columns");
        // At most 45 columns are kept, each with its own width and the gap after it.
        for (int i = 0; i < Math.min(cols.size(), 45); i++) {
            JsonIn c = new JsonIn(cols.get(i), "a column");
            s.columns.add(new float[] {c.num("width", 0, 1, 14400), c.num("gap", 0, 0, 14400)});
        }
        return s;
    }

    /** A4 with one-inch margins: the page a section's settings start from. */
    public static Section defaultPage() {
        Section s = new Section();
        s.pageWidth = 595.3f;
        s.pageHeight = 841.9f;
        s.marginTop = 72;
        s.marginBottom = 72;
        s.marginLeft = 72;
        s.marginRight = 72;
        s.headerDistance = 36;
        s.footerDistance = 36;
        return s;
    }

    /**
     * A missing style key keeps the base run; a key that is present but has() does not accept
     * gives a null run style.
     */
    private RunStyle style(JsonIn in, RunStyle base) throws IOException {
        if (!in.present("style")) {
            return base;
        }
        return in.has("style") ? run(in.obj("style"), base) : null;
    }

    /**
     * Only font and size fall back to the base run; bold, italic, colors, spacing, scale and the
     * other fields come from this object alone or their defaults, so a run that sets only a size
     * drops any bold in its base.
     */
    private static RunStyle run(JsonIn in, RunStyle base) throws IOException {
        String va = in.str("vertAlign", null);
        int vert =
                va == null
                        ? 0
                        : switch (va) {
                            case "super" -> 1;
                            case "sub" -> -1;
                            default ->
                                    throw new IOException(
                                            "\"vertAlign\" is super or sub, was " + va);
                        };
        // A font key set to null clears the font; a missing key keeps the base font.
        String font = in.present("font") ? in.str("font", null) : base.font();
        return new RunStyle(
                font,
                in.num("size", base.size(), 1, 1638),
                in.flag("bold"),
                in.flag("italic"),
                in.flag("underline"),
                in.flag("strike"),
                in.color("color", 0),
                in.color("highlight", -1),
                vert,
                in.flag("symbol"),
                in.num("spacing", 0, -100, 100),
                in.integer("scale", 100, 1, 600),
                in.flag("smallCaps"),
                in.color("border", -1));
    }
}
