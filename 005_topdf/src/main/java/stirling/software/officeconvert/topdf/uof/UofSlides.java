/*
 * Converts the body of a parsed UOF presentation into PresentationML slide parts, their
 * relationship parts and media files, then hands the slide names and size to UofPresentation. The
 * constructor indexes shape definitions, group offsets and masters once; write then walks the
 * slides in order, emitting each slide's background, its master's non-placeholder anchors and its
 * own anchors sorted by stacking level. Groups recurse through place and group, with member
 * positions resolved relative to the group anchor. Picture files and the shape and media counters
 * are shared across all slides, so media names and limits accumulate over the whole presentation.
 */
package stirling.software.officeconvert.topdf.uof;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import stirling.software.officeconvert.topdf.io.OfficeZip;

/**
 * Builds the slide parts of a UOF presentation. Shapes are placed from their anchors, and the
 * members of a group are placed relative to the group anchor.
 */
final class UofSlides {

    /** EMU per centimetre. */
    static final long EMU_PER_CM = 360000L;

    /**
     * Caps on slides written, on shapes counted across the whole presentation, on group nesting
     * and on names read from one member list; content beyond them is dropped instead of failing
     * the conversion.
     */
    static final int MAX_SLIDES = 5000;
    static final int MAX_SHAPES = 200000;
    static final int MAX_GROUP_DEPTH = 16;
    static final int MAX_GROUP_MEMBERS = 10000;

    static final String P_NS =
            "xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\" "
                    + "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" "
                    + "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"";

    private final Element root;
    private final UofParts parts;
    private final UofUnits units;
    private final UofObjects objects;
    private final UofRuns runs;
    /**
     * Shape definitions by identifier; the first definition with a given identifier wins.
     */
    private final Map<String, Element> shapes = new HashMap<>();
    /**
     * Masters in document order, which slideSize relies on when it picks the first slide master
     * whose page setup resolves.
     */
    private final Map<String, Element> masters = new LinkedHashMap<>();
    /**
     * Group-relative offsets in EMU, stored as {x, y}, for shapes that declare a usable one.
     */
    private final Map<String, long[]> offsets = new HashMap<>();
    /**
     * Media file name per picture byte array, keyed by array identity, so bytes are written once
     * only when the same array instance comes back; equal content in a different array gets a new
     * file.
     */
    private final Map<byte[], String> written = new IdentityHashMap<>();
    /**
     * Counts every anchored shape and group member across all slides against MAX_SHAPES.
     */
    private int shapeCount;
    /**
     * Running total of slide XML characters, compared against parts.limit() after each slide.
     */
    private long writtenChars;
    /**
     * Numbers media files image1, image2 and so on across the whole presentation.
     */
    private int pictureCount;

    private UofSlides(Element root, UofParts parts) {
        this.root = root;
        this.parts = parts;
        String raw =
                Uof.text(
                        Uof.kid(
                                Uof.path(root, "演示文稿", "公用处理规则"),
                                "度量单位"))
                        .strip();
        // An empty unit text defaults to centimetres here, while UofUnits itself treats an unknown
        // name as points.
        units = UofUnits.of(raw.isEmpty() ? "cm" : raw);
        objects = new UofObjects(root, units);
        runs = new UofRuns(root);
        String lastShape = null;
        // A position element may sit inside a shape or follow it as a sibling; the sibling form is
        // credited to the most recent shape, and a shape without an identifier resets lastShape to
        // null so later siblings are not misattributed.
        for (Element o : Uof.kids(Uof.kid(root, "对象集"))) {
            String name = Uof.name(o);
            if (name.equals("图形")) {
                lastShape = Uof.attr(o, "标识符");
                if (lastShape != null) {
                    shapes.putIfAbsent(lastShape, o);
                    offset(lastShape, Uof.kid(o, "组合位置"));
                }
            } else if (name.equals("组合位置") && lastShape != null) {
                offset(lastShape, o);
            }
        }
        for (Element master :
                Uof.kids(
                        Uof.path(root, "演示文稿", "主体", "母版集"),
                        "母版")) {
            String identifier = Uof.attr(master, "标识符");
            if (identifier != null) {
                masters.putIfAbsent(identifier, master);
            }
        }
    }

    /**
     * Keeps only the first usable offset per shape, and only when both coordinates convert; a
     * partly unknown position leaves the shape without an offset, so group later treats it as
     * lacking geometry.
     */
    private void offset(String shape, Element position) {
        if (position == null || offsets.containsKey(shape)) {
            return;
        }
        long x = emu(Uof.attr(position, "x坐标"));
        long y = emu(Uof.attr(position, "y坐标"));
        if (x != Long.MIN_VALUE && y != Long.MIN_VALUE) {
            offsets.put(shape, new long[] {x, y});
        }
    }

    static void write(Element root, UofParts parts) throws IOException {
        new UofSlides(root, parts).write();
    }

    // --- measurement helpers --------------------------------------------------------------

    private long emu(String value) {
        // Unknown lengths stay Long.MIN_VALUE, which callers test directly or through a
        // negative-size check; since twips are capped at ten million, the product stays below
        // 6.35e9 and cannot overflow.
        long twips = units.twips(value);
        // twips to EMU is exactly 635 EMU per twentieth of a point.
        return UofUnits.known(twips) ? twips * 635L : Long.MIN_VALUE;
    }

    // --- document structure ---------------------------------------------------------------

    private void write() throws IOException {
        // The size is resolved once before any slide so every slide and the presentation part
        // share it.
        long[] size = slideSize();
        List<Element> slides =
                Uof.kids(
                        Uof.path(root, "演示文稿", "主体", "幻灯片集"),
                        "幻灯片");
        // Slides past MAX_SLIDES are silently left out rather than rejected.
        if (slides.size() > MAX_SLIDES) {
            slides = slides.subList(0, MAX_SLIDES);
        }
        List<String> names = new ArrayList<>();
        int index = 0;
        for (Element slide : slides) {
            OfficeZip.checkNotInterrupted();
            index++;
            List<String[]> relationships = new ArrayList<>();
            String xml = slide(slide, relationships, size);
            // The size check runs after the slide is built but before it is stored, so an
            // oversized presentation fails as a whole with an IOException.
            writtenChars += xml.length();
            if (writtenChars > parts.limit()) {
                throw new IOException("The UOF presentation is too large to convert");
            }
            parts.add("ppt/slides/slide" + index + ".xml", xml);
            StringBuilder rels = new StringBuilder();
            rels.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
            rels.append(
                    "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
            // Every slide points at the same single layout under the fixed id rL, which cannot
            // clash with the rI ids that media hands out.
            rels.append(
                            "<Relationship Id=\"rL\" Type=\"")
                    .append(
                            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/")
                    .append(
                            "slideLayout\" Target=\"../slideLayouts/slideLayout1.xml\"/>");
            // Image relationships collected while building this slide; their targets are relative
            // to ppt/slides, hence ../media.
            for (String[] relationship : relationships) {
                rels.append("<Relationship Id=\"")
                        .append(relationship[0])
                        .append("\" Type=\"")
                        .append(
                                "http://schemas.openxmlformats.org/officeDocument/2006/relationships/")
                        .append("image\" Target=\"../media/")
                        .append(relationship[1])
                        .append("\"/>");
            }
            rels.append("</Relationships>");
            parts.add("ppt/slides/_rels/slide" + index + ".xml.rels", rels.toString());
            names.add("slide" + index);
        }
        // The names passed on, slide1, slide2 and so on, match the part names written above.
        UofPresentation.write(parts, names, size);
    }

    /**
     * Prefers the page setup referenced by the first master of type slide whose reference
     * resolves, otherwise the first page setup listed.
     */
    private long[] slideSize() {
        Element processing = Uof.path(root, "演示文稿", "公用处理规则");
        Map<String, Element> pages = new HashMap<>();
        Element fallback = null;
        for (Element page :
                Uof.kids(Uof.kid(processing, "页面设置集"), "页面设置")) {
            String identifier = Uof.attr(page, "标识符");
            if (identifier != null) {
                pages.putIfAbsent(identifier, page);
            }
            // A page setup without an identifier can still serve as the fallback.
            if (fallback == null) {
                fallback = page;
            }
        }
        Element chosen = null;
        for (Element master : masters.values()) {
            if (!"slide".equals(Uof.attr(master, "类型"))) {
                continue;
            }
            chosen =
                    pages.get(
                            String.valueOf(
                                    Uof.attr(
                                            master,
                                            "页面设置引用")));
            if (chosen != null) {
                break;
            }
        }
        if (chosen == null) {
            chosen = fallback;
        }
        Element paper = Uof.kid(chosen, "纸张");
        long width = emu(Uof.attr(paper, "宽度"));
        long height = emu(Uof.attr(paper, "高度"));
        // Sizes that are unknown (Long.MIN_VALUE), at most 100,000 EMU, or 56 inches (51,206,400
        // EMU) and above fall back to 10 × 7.5 inches, 9,144,000 × 6,858,000 EMU. A 25.4 cm width,
        // for example, is 14,400 twips, 9,144,000 EMU, and is kept.
        if (width <= 100_000 || height <= 100_000 || width >= 51_206_400L || height >= 51_206_400L) {
            return new long[] {9_144_000L, 6_858_000L};
        }
        return new long[] {width, height};
    }

    private String slide(Element slide, List<String[]> relationships, long[] size)
            throws IOException {
        StringBuilder out = new StringBuilder();
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        out.append("<p:sld ").append(P_NS).append("><p:cSld>");
        // The slide's own background wins; the master's is used only when the slide has none or it
        // yields neither a usable picture nor a colour.
        String background = background(Uof.kid(slide, "背景"), relationships);
        Element master = masters.get(String.valueOf(Uof.attr(slide, "母版引用")));
        if (background == null && master != null) {
            background = background(Uof.kid(master, "背景"), relationships);
        }
        if (background != null) {
            out.append("<p:bg><p:bgPr>").append(background).append("<a:effectLst/></p:bgPr></p:bg>");
        }
        // Shape id 1 belongs to the root group of the shape tree, so drawn shapes are numbered
        // from 2 upward, each place call returning the next free id.
        out.append(
                "<p:spTree><p:nvGrpSpPr><p:cNvPr id=\"1\" name=\"\"/><p:cNvGrpSpPr/><p:nvPr/>"
                        + "</p:nvGrpSpPr><p:grpSpPr/>");
        int id = 2;
        // Master shapes are drawn first, so they lie behind the slide's own shapes, unless the
        // slide sets its background-objects flag to false in any letter case; master anchors bound
        // to a placeholder are never drawn.
        if (master != null
                && !"false"
                        .equalsIgnoreCase(
                                String.valueOf(
                                        Uof.attr(
                                                slide,
                                                "显示背景对象")))) {
            for (Element anchor : ordered(Uof.kids(master, "锚点"))) {
                if (Uof.attr(anchor, "占位符") == null) {
                    id = shape(out, anchor, relationships, id);
                }
            }
        }
        for (Element anchor : ordered(Uof.kids(slide, "锚点"))) {
            id = shape(out, anchor, relationships, id);
        }
        out.append("</p:spTree></p:cSld><p:clrMapOvr><a:masterClrMapping/></p:clrMapOvr></p:sld>");
        return out.toString();
    }

    /** Back-to-front by each referenced shape's declared stacking level. */
    private List<Element> ordered(List<Element> anchors) {
        List<Element> result = new ArrayList<>(anchors);
        // List.sort is stable, so anchors with equal levels keep document order; an absent or
        // non-numeric level counts as 0. Levels 3, none and 1 are drawn as none, 1, 3.
        result.sort(
                Comparator.comparingDouble(
                        a -> {
                            Element s = shapes.get(String.valueOf(Uof.attr(a, "图形引用")));
                            double z = Uof.number(Uof.attr(s, "层次"));
                            return Double.isNaN(z) ? 0 : z;
                        }));
        return result;
    }

    /**
     * Returns the fill XML for a background, or null when it is absent or has neither a picture in
     * a recognised format nor a colour; a usable picture takes precedence over the colour.
     */
    private String background(Element background, List<String[]> relationships) throws IOException {
        if (background == null) {
            return null;
        }
        String colour = Uof.colour(Uof.text(Uof.kid(background, "颜色")));
        Element picture = Uof.kid(background, "图片");
        if (picture != null) {
            // The picture is looked up first by its shape reference, then by its name.
            byte[] data =
                    objects.picture(
                            Uof.attr(picture, "图形引用"));
            if (data == null) {
                data = objects.picture(Uof.attr(picture, "名称"));
            }
            String rid = data == null ? null : media(data, relationships);
            if (rid != null) {
                return "<a:blipFill><a:blip r:embed=\""
                        + rid
                        + "\"/><a:stretch><a:fillRect/></a:stretch></a:blipFill>";
            }
        }
        return colour == null ? null : "<a:solidFill><a:srgbClr val=\"" + colour + "\"/></a:solidFill>";
    }

    /**
     * Writes the bytes to ppt/media on first sight and returns their relationship id on the
     * current slide, reusing an id the slide already holds for the same file. Returns null,
     * writing nothing, when UofParts.extension cannot name a format.
     */
    private String media(byte[] data, List<String[]> relationships) throws IOException {
        String name = written.get(data);
        if (name == null) {
            String extension = UofParts.extension(data, null);
            if (extension == null) {
                return null;
            }
            name = "image" + (++pictureCount) + "." + extension;
            parts.add("ppt/media/" + name, data);
            written.put(data, name);
        }
        for (String[] relationship : relationships) {
            if (relationship[1].equals(name)) {
                return relationship[0];
            }
        }
        // Ids run rI1, rI2 and so on per slide because the list belongs to one slide; an image
        // already written for an earlier slide still gets a fresh relationship here.
        String rid = "rI" + (relationships.size() + 1);
        relationships.add(new String[] {rid, name});
        return rid;
    }

    // --- shapes -----------------------------------------------------------------------------

    private int shape(
            StringBuilder out, Element anchor, List<String[]> relationships, int id)
            throws IOException {
        // Counted before the reference is resolved, so anchors to unknown shapes and skipped
        // placeholders still use up the budget.
        if (shapeCount++ > MAX_SHAPES) {
            return id;
        }
        String reference = Uof.attr(anchor, "图形引用");
        Element definition = shapes.get(String.valueOf(reference));
        if (definition == null) {
            return id;
        }
        long x = emu(Uof.attr(anchor, "x坐标"));
        long y = emu(Uof.attr(anchor, "y坐标"));
        long width = emu(Uof.attr(anchor, "宽度"));
        long height = emu(Uof.attr(anchor, "高度"));
        Element predefined = Uof.path(definition, "预定义图形", "属性");
        // Missing or unparsable anchor sizes come back as Long.MIN_VALUE, so the negative test
        // falls back to the shape's predefined size; if that is unknown too, place drops the
        // shape.
        if (width < 0) {
            width = emu(Uof.text(Uof.kid(predefined, "宽度")));
        }
        if (height < 0) {
            height = emu(Uof.text(Uof.kid(predefined, "高度")));
        }
        String placeholder = Uof.attr(anchor, "占位符");
        if ("notes".equals(placeholder) || "page".equals(placeholder) || "handout".equals(placeholder)) {
            // Notes, page and handout placeholders are not drawn on the slide.
            return id;
        }
        return place(
                out,
                reference,
                definition,
                x,
                y,
                width,
                height,
                placeholder,
                relationships,
                id,
                0);
    }

    private int place(
            StringBuilder out,
            String shape,
            Element definition,
            long x,
            long y,
            long width,
            long height,
            String placeholder,
            List<String[]> relationships,
            int id,
            int depth)
            throws IOException {
        // Drops a shape whose position is unknown, whose size is negative or unknown, or whose
        // size exceeds 2^33 EMU; returning id unchanged means no id is consumed.
        if (x == Long.MIN_VALUE || y == Long.MIN_VALUE || width < 0 || height < 0
                || width > 8_589_934_592L || height > 8_589_934_592L) {
            return id;
        }
        // A non-blank member list makes the definition a group: only its members are drawn, not
        // its own geometry or text.
        String members = Uof.attr(definition, "组合列表");
        if (members != null && !members.isBlank()) {
            return group(
                    out,
                    members,
                    x,
                    y,
                    width,
                    height,
                    relationships,
                    id,
                    depth);
        }
        Element properties = Uof.path(definition, "预定义图形", "属性");
        double rotation = Uof.number(Uof.text(Uof.kid(properties, "旋转角度")));
        StringBuilder position = new StringBuilder();
        // Zero, NaN and angles outside (0, 360) leave the shape unrotated. The angle is written as
        // 360 minus the value in 60,000ths of a degree, so 90 gives 16,200,000; the modulo turns
        // an angle so near 0 that it rounds to 21,600,000 into 0.
        if (rotation > 0 && rotation < 360) {
            long pptRotation = Math.round((360 - rotation) * 60_000);
            position.append(" rot=\"").append(pptRotation % 21_600_000L).append("\"");
        }
        String xfrm =
                "<a:xfrm"
                        + position
                        + "><a:off x=\""
                        + x
                        + "\" y=\""
                        + y
                        + "\"/><a:ext cx=\""
                        + width
                        + "\" cy=\""
                        + height
                        + "\"/></a:xfrm>";
        // A shape with picture bytes becomes a picture only when it has no paragraphs; if its
        // format is not recognised it falls through and is drawn as a plain shape.
        UofObjects.Shape picture = objects.shape(shape);
        byte[] image = picture == null ? null : picture.picture();
        Element body = Uof.kid(definition, "文本内容");
        if (image != null && (body == null || Uof.kids(body, "段落").isEmpty())) {
            String rid = media(image, relationships);
            if (rid != null) {
                out.append("<p:pic><p:nvPicPr><p:cNvPr id=\"")
                        .append(id)
                        .append("\" name=\"Picture ")
                        .append(id)
                        .append("\"/><p:cNvPicPr/><p:nvPr/></p:nvPicPr><p:blipFill><a:blip r:embed=\"")
                        .append(rid)
                        .append(
                                "\"/><a:stretch><a:fillRect/></a:stretch></p:blipFill><p:spPr>")
                        .append(xfrm)
                        .append("<a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom></p:spPr></p:pic>");
                return id + 1;
            }
        }
        out.append("<p:sp><p:nvSpPr><p:cNvPr id=\"")
                .append(id)
                .append("\" name=\"Shape ")
                .append(id)
                .append("\"/><p:cNvSpPr/><p:nvPr/></p:nvSpPr><p:spPr>")
                .append(xfrm)
                .append("<a:prstGeom prst=\"")
                .append(geometry(definition))
                .append("\"><a:avLst/></a:prstGeom>");
        // A missing or unreadable fill colour gives no fill rather than a default colour.
        String fill = Uof.colour(Uof.text(Uof.path(properties, "填充", "颜色")));
        out.append(
                fill == null
                        ? "<a:noFill/>"
                        : "<a:solidFill><a:srgbClr val=\""
                                + fill
                                + "\"/></a:solidFill>");
        // An empty or none line type draws no outline; otherwise the weight is taken as points at
        // 12,700 EMU each, capped at 100, with 9,525 EMU (0.75 pt) when absent or not positive. A
        // weight of 2 gives 25,400, and an absent line colour is black.
        String lineType = Uof.text(Uof.kid(properties, "线型")).strip();
        String lineColour = Uof.colour(Uof.text(Uof.kid(properties, "线颜色")));
        if (lineType.isEmpty() || lineType.equals("none")) {
            out.append("<a:ln><a:noFill/></a:ln>");
        } else {
            double weight = Uof.number(Uof.text(Uof.kid(properties, "线粗细")));
            long emu = Double.isNaN(weight) || weight <= 0 ? 9_525L : Math.round(Math.min(weight, 100) * 12_700);
            out.append("<a:ln w=\"")
                    .append(emu)
                    .append("\"><a:solidFill><a:srgbClr val=\"")
                    .append(lineColour == null ? "000000" : lineColour)
                    .append("\"/></a:solidFill></a:ln>");
        }
        out.append("</p:spPr>");
        // The text body is built from the text content and the placeholder kind; group members
        // always pass a null placeholder.
        out.append(runs.textBody(body, placeholder));
        out.append("</p:sp>");
        return id + 1;
    }

    /**
     * Places the members of a group. A member with its own offset and size is placed relative to
     * the group anchor. A member without usable geometry that has an inner member list, a picture
     * or text is laid out in an equal share along the group's longer side; any other member is
     * skipped.
     */
    private int group(
            StringBuilder out,
            String members,
            long x,
            long y,
            long width,
            long height,
            List<String[]> relationships,
            int id,
            int depth)
            throws IOException {
        // Nesting at or beyond MAX_GROUP_DEPTH drops the whole group silently; depth is 0 for a
        // group anchored directly on the slide.
        if (depth >= MAX_GROUP_DEPTH) {
            return id;
        }
        List<String> listed = new ArrayList<>();
        List<String> unplaced = new ArrayList<>();
        // Names are separated by commas or whitespace; empty tokens from a leading separator are
        // skipped, at most MAX_GROUP_MEMBERS names are kept, and a repeated name is drawn again.
        for (String item : members.split("[,\\s]+")) {
            if (item.isEmpty() || listed.size() >= MAX_GROUP_MEMBERS) {
                continue;
            }
            listed.add(item);
        }
        for (String member : listed) {
            Element definition = shapes.get(member);
            // Unknown members are skipped; each known member counts against MAX_SHAPES even if it
            // is later dropped.
            if (definition == null || shapeCount++ > MAX_SHAPES) {
                continue;
            }
            Element props = Uof.path(definition, "预定义图形", "属性");
            long childWidth = emu(Uof.text(Uof.kid(props, "宽度")));
            long childHeight = emu(Uof.text(Uof.kid(props, "高度")));
            long[] childOffset = offsets.get(member);
            // The member sits at the group origin plus its recorded offset with its own predefined
            // size; the offset is not scaled to the group's extent.
            if (childOffset != null && childWidth >= 0 && childHeight >= 0) {
                id = place(
                        out,
                        member,
                        definition,
                        x + childOffset[0],
                        y + childOffset[1],
                        childWidth,
                        childHeight,
                        null,
                        relationships,
                        id,
                        depth + 1);
            } else if (Uof.attr(definition, "组合列表") != null
                    || objects.shape(member) != null
                    || hasText(definition)) {
                unplaced.add(member);
            }
        }
        // Lay out the members without usable geometry in equal shares along the group's longer side.
        boolean vertical = height > width;
        for (int i = 0; i < unplaced.size(); i++) {
            String member = unplaced.get(i);
            long share = (vertical ? height : width) / unplaced.size();
            id =
                    vertical
                            ? place(
                                    out,
                                    member,
                                    shapes.get(member),
                                    x,
                                    y + share * i,
                                    width,
                                    share,
                                    null,
                                    relationships,
                                    id,
                                    depth + 1)
                            : place(
                                    out,
                                    member,
                                    shapes.get(member),
                                    x + share * i,
                                    y,
                                    share,
                                    height,
                                    null,
                                    relationships,
                                    id,
                                    depth + 1);
        }
        return id;
    }

    /**
     * True when any paragraph of the text content has non-blank text; used only to decide whether
     * a member without geometry joins the fallback layout.
     */
    private static boolean hasText(Element definition) {
        for (Element paragraph : Uof.kids(Uof.kid(definition, "文本内容"), "段落")) {
            if (!Uof.text(paragraph).isBlank()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recognised names map to the presets line, ellipse, triangle or roundRect; any other name, an
     * empty one included, gives rect.
     */
    private static String geometry(Element definition) {
        return switch (Uof.text(Uof.path(definition, "预定义图形", "名称")).strip()) {
            case "直线", "line" -> "line";
            case "椭圆", "圆", "ellipse" -> "ellipse";
            case "等腰三角形", "三角形" -> "triangle";
            case "圆角矩形" -> "roundRect";
            default -> "rect";
        };
    }
}
