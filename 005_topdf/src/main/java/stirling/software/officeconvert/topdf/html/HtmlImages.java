/*
 * Turns the pictures an HTML page asks for into layout pictures whose bytes are registered with a
 * DocSink: img sources and srcset candidates, inline svg elements, CSS gradients and background
 * sources. Base64 data: URIs are decoded, WebP is redrawn, and files beside the HTML are read
 * through Linked when it allows. SVG markup is parsed with the jsoup XML parser and painted to PNG
 * by Svg.paint. One instance holds caches and running budgets (data characters, SVG count and
 * pixels, gradient pixels, tiled pixels, linked SVG characters) that every call shares. Each
 * refusal adds one deduplicated message to the shared warning list.
 */
package stirling.software.officeconvert.topdf.html;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import stirling.software.officeconvert.build.DocSink;
import stirling.software.officeconvert.json.MediaBytes;
import stirling.software.officeconvert.model.Picture;
import stirling.software.officeconvert.model.Picture.MediaRef;
import stirling.software.officeconvert.topdf.io.PictureDecoder;

/**
 * Resolves {@code <img>} and inline {@code <svg>} pictures into layout pictures. Pictures inside
 * the HTML are read (data: URIs), and pictures beside the HTML file when linked files may be read,
 * as are the pictures the page names for backgrounds. SVG pictures and inline SVG are drawn to
 * PNG, then placed like any other picture; pictures linked elsewhere are left out.
 */
final class HtmlImages {

    /**
     * Warned by media() and load() when a picture is not a data: URI and no linked file may be
     * read.
     */
    static final String NOT_FETCHED =
            "Pictures linked from the web or from disk were left out: only pictures "
                    + "inside the HTML file (data: URIs) are drawn";

    /**
     * Warned when a link resolves or reads to nothing while Linked still has reads left; when it
     * has run out, a different message is used.
     */
    static final String NOT_IN_PACKAGE =
            "Left out pictures that could not be found beside the HTML file";

    /** The pictures inside the HTML stop at this much encoded data (96 MB). */
    private static final long MAX_DATA_CHARS = 96L * 1024 * 1024;

    /** The largest SVG, as a data: URI or a file, that is parsed. */
    private static final int MAX_SVG_CHARS = 2_097_152;

    /**
     * Every media reference comes from here; the keys handed over let a picture already registered
     * be looked up instead of written again.
     */
    private final DocSink sink;
    /**
     * Shared with the caller; warn() appends each distinct message at most once.
     */
    private final List<String> warnings;
    /**
     * none() turns off reading files beside the HTML, and exhausted() tells a failed read caused
     * by the read limit from a missing file.
     */
    private final Linked linked;
    /**
     * Raster references keyed by the data: URI text (under 1,048,576 characters) or by the
     * resolved linked path, so a repeat skips decoding and registration.
     */
    private final Map<String, MediaRef> seen = new HashMap<>();
    /**
     * Painted SVGs keyed by source key, box and colour; only calls that pass a key are cached, so
     * inline SVGs are painted each time.
     */
    private final Map<String, Svg.Painted> painted = new HashMap<>();
    /**
     * Gradient references keyed by Gradient.key(width, height, radius), so equal gradients at
     * equal sizes share one picture.
     */
    private final Map<String, MediaRef> gradients = new HashMap<>();
    /**
     * Base64 characters counted across img and background data: URIs; it is added before the
     * check, so the URI that crosses the limit is refused too.
     */
    private long dataChars;
    /**
     * Suffix for generated media keys ("html:", "svg:", "bg:", "bgsvg:", "gradient:");
     * pre-incremented, so the first key ends in 1 and no two keys from this instance collide.
     */
    private int added;
    /** The gradient pictures are painted pixel by pixel: ration them beside the SVG pictures. */
    private long gradientPixels;

    /**
     * Ceiling on gradientPixels; only gradients actually painted are charged.
     */
    private static final long MAX_GRADIENT_PIXELS = 300_000_000L;

    HtmlImages(DocSink sink, List<String> warnings, Linked linked) {
        this.sink = sink;
        this.warnings = warnings;
        this.linked = linked;
    }

    /**
     * The picture for an {@code <img>}, or null when it cannot be shown.
     *
     * @throws IOException if the output cannot be written
     */
    Picture picture(
            Element element, Map<String, String> style, Look look, float maxW, float maxH)
            throws IOException {
        // An empty src falls back to the first srcset candidate, so "a.png 1x, b.png 2x" yields
        // "a.png".
        String src = element.attr("src").strip();
        if (src.isEmpty()) {
            src = firstCandidate(element.attr("srcset"));
        }
        // A case-insensitive match on the first 14 characters catches "data:image/svg+xml" in
        // either encoding and sends it to be parsed and painted.
        if (src.regionMatches(true, 0, "data:image/svg", 0, 14)) {
            return svgImage(src, element, style, look, maxW, maxH);
        }
        // Only a non-empty, non-data source with linked reading allowed is read from disk;
        // anything else reaches media(), which returns null for empty and warns for remote.
        if (!src.isEmpty() && !src.regionMatches(true, 0, "data:", 0, 5) && !linked.none()) {
            return linkedImage(src, element, style, look, maxW, maxH);
        }
        MediaRef ref = media(src);
        if (ref == null) {
            return null;
        }
        // Pixels become points at 0.75 (72 points per 96 CSS pixels), so a 200 × 100 pixel picture
        // starts at 150 × 75 before box() applies the style and room.
        float[] box = box(style, look, ref.pixelWidth() * 0.75f, ref.pixelHeight() * 0.75f, maxW, maxH);
        Picture picture = new Picture(ref, box[0], box[1]);
        picture.description = element.attr("alt");
        return picture;
    }

    /**
     * An inline {@code <svg>} drawn to a PNG, or null when it draws nothing.
     *
     * @throws IOException if the output cannot be written
     */
    Picture inlineSvg(
            Element element, Map<String, String> style, Look look, float maxW, float maxH)
            throws IOException {
        // The box comes from the svg's own size and the element's style, with percentage sizes
        // dropped.
        float[] box = svgBox(element, style, look, maxW, maxH);
        Document document = element.ownerDocument();
        // The id map spans the whole owner document and is built once; the null key means the
        // paint is not cached and gets a fresh "svg:" media key.
        return painted(element, ids(document), box, look, null);
    }

    /** An SVG picture drawn together with the labels it places. */
    record Labelled(Picture picture, List<Svg.Label> labels) {}

    /**
     * An inline SVG drawn to a picture, with the text its labels draw; null when it cannot be
     * shown.
     *
     * @throws IOException if the output cannot be written
     */
    Labelled labelledSvg(
            Element element, Map<String, String> style, Look look, float maxW, float maxH)
            throws IOException {
        float[] box = svgBox(element, style, look, maxW, maxH);
        Document document = element.ownerDocument();
        // A non-null label list asks Svg.paint for labels, and painted() adds them only when it
        // paints fresh, which it always does here because the key is null.
        ArrayList<Svg.Label> labels = new ArrayList<>();
        Picture picture = painted(element, ids(document), box, look, null, labels);
        return picture == null ? null : new Labelled(picture, labels);
    }

    /** The natural size and aspect of an inline SVG, then the element's box within the room. */
    private static float[] svgBox(
            Element element,
            Map<String, String> style,
            Look look,
            float maxW,
            float maxH) {
        float[] natural = Svg.size(element);
        Map<String, String> styles = style;
        // If either width or height is a percentage, both are removed, so the natural size and
        // aspect-ratio decide the box.
        if (percent(styles.get("width")) || percent(styles.get("height"))) {
            // A percentage size cannot be known against an unbounded box: let the picture say.
            styles = new HashMap<>(styles);
            styles.remove("width");
            styles.remove("height");
        }
        return box(styles, look, natural[0] * 0.75f, natural[1] * 0.75f, maxW, maxH);
    }

    /**
     * A picture made from a CSS gradient the box's paint asks for, sized to the part it covers,
     * null when the geometry paints nothing.
     *
     * @throws IOException if the output cannot be written
     */
    Picture gradient(Gradient gradient, float width, float height, float radius)
            throws IOException {
        // Written as a negated test so NaN sizes are refused along with anything under one point.
        if (!(width >= 1 && height >= 1)) {
            return null;
        }
        String key = gradient.key(width, height, radius);
        MediaRef ref = gradients.get(key);
        if (ref == null) {
            // Charged only on success, so a refused or empty gradient costs nothing and a later,
            // smaller one can still fit.
            long pixels = Gradient.pixelCount(width, height);
            // A very large page's many gradient backgrounds are painted pixel by pixel: past the
            // budget the rest show only their first colours, so the file cannot take forever.
            if (gradientPixels + pixels > MAX_GRADIENT_PIXELS) {
                warn(
                        "Only the first gradient backgrounds of a very large page were painted; the "
                                + "rest show their first colour");
                // Not cached: the same key asked again is checked against the budget again.
                return null;
            }
            Gradient.Painted painted = gradient.paint(width, height, radius);
            if (painted == null) {
                return null;
            }
            gradientPixels += pixels;
            // Each distinct gradient gets its own "gradient:" media key; repeats are served from
            // the gradients map.
            ref =
                    sink.media(
                            painted.bytes(),
                            painted.ext(),
                            painted.pixelWidth(),
                            painted.pixelHeight(),
                            "gradient:" + ++added);
            gradients.put(key, ref);
        }
        // The picture takes the requested size in points, whatever pixel size the gradient was
        // painted at.
        return new Picture(ref, width, height);
    }

    /** The picture for an {@code <img>} whose source is an SVG data: URI. */
    private Picture svgImage(
            String src,
            Element element,
            Map<String, String> style,
            Look look,
            float maxW,
            float maxH)
            throws IOException {
        // Null for a URI without a comma, longer than MAX_SVG_CHARS, with bad base64, or with no
        // svg element.
        Element svg = parseSvg(src);
        if (svg == null) {
            return null;
        }
        float[] natural = Svg.size(svg);
        float[] box = box(style, look, natural[0] * 0.75f, natural[1] * 0.75f, maxW, maxH);
        Map<String, Element> ids = new HashMap<>();
        // Ids come only from this parsed SVG, not from the page.
        collectIds(svg, ids);
        // The URI itself is the cache key when shorter than 65,536 characters; longer ones are
        // painted uncached under a fresh key.
        Picture picture = painted(svg, ids, box, look, src.length() < 65536 ? src : null);
        if (picture != null) {
            picture.description = element.attr("alt");
        }
        return picture;
    }

    /** A picture link the page names, resolved against the HTML file; SVG files are drawn. */
    private Picture linkedImage(
            String src,
            Element element,
            Map<String, String> style,
            Look look,
            float maxW,
            float maxH)
            throws IOException {
        // Either a failed resolve or a failed read leads to the same warning and a null picture.
        String resolved = linked.resolve(linked.base(), src);
        byte[] raw = resolved == null ? null : linked.read(resolved);
        if (raw == null) {
            warn(
                    linked.exhausted()
                            ? "Left out pictures past the limit of linked files"
                            : NOT_IN_PACKAGE);
            return null;
        }
        // Sniffed by extension or by the first bytes, so an SVG served under another name is still
        // painted.
        if (svgFile(resolved, raw)) {
            LinkedSvg linked = linkedSvg(resolved, raw);
            if (linked == null) {
                return null;
            }
            float[] box =
                    box(
                            style,
                            look,
                            linked.natural()[0] * 0.75f,
                            linked.natural()[1] * 0.75f,
                            maxW,
                            maxH);
            // Keyed by resolved path, so the same file at the same box and colour reuses one
            // paint.
            Picture vector = painted(linked.svg(), linked.ids(), box, look, "linked:" + resolved);
            if (vector != null) {
                vector.description = element.attr("alt");
            }
            return vector;
        }
        // Raster files are decoded once per resolved path, while the box is computed per element,
        // so one media reference can serve several sizes.
        MediaRef ref = seen.get(resolved);
        if (ref == null) {
            // A failed decode warns and is not cached, so a second use of the same file tries
            // again.
            ref = decoded(raw, "linked:" + resolved);
            if (ref == null) {
                return null;
            }
            seen.put(resolved, ref);
        }
        float[] box = box(style, look, ref.pixelWidth() * 0.75f, ref.pixelHeight() * 0.75f, maxW, maxH);
        Picture picture = new Picture(ref, box[0], box[1]);
        picture.description = element.attr("alt");
        return picture;
    }

    /** A picture the page draws behind content, either raster bytes or a parsed SVG. */
    record Source(
            MediaBytes raster,
            Element svg,
            Map<String, Element> ids,
            float width,
            float height,
            String key) {}

    /**
     * Results per URL, null included, so a picture that fails is tried only once; the key is the
     * URL as given, before stripping.
     */
    private final Map<String, Source> sources = new HashMap<>();

    /**
     * Rasters above four million pixels are not handed out as pixels for tiling, and readRaster
     * gets the same limit.
     */
    private static final long MAX_TILE_PIXELS = 4_000_000L;
    /**
     * tiledPixels only grows, so once past this total every later chargeTile call is refused.
     */
    private static final long MAX_TILED_PIXELS = 64_000_000L;
    private long tiledPixels;

    /**
     * The picture {@code url} names, read once: a data picture decoded, an SVG file drawn later,
     * null for anything that cannot be shown.
     */
    Source source(String url) {
        // The CSS keyword none and blank values mean no picture and are not cached.
        if (url == null || url.isBlank() || url.equalsIgnoreCase("none")) {
            return null;
        }
        if (sources.containsKey(url)) {
            return sources.get(url);
        }
        Source source = null;
        try {
            // Any IO or runtime failure, such as IllegalArgumentException from bad base64, becomes
            // a cached null.
            source = load(url.strip());
        } catch (IOException | RuntimeException ignored) {
            // An unreadable picture is remembered as none.
        }
        sources.put(url, source);
        return source;
    }

    private Source load(String url) throws IOException {
        // SVG data: URIs are capped by MAX_SVG_CHARS inside parseSvg rather than by the data
        // budget.
        if (url.regionMatches(true, 0, "data:image/svg", 0, 14)) {
            Element svg = parseSvg(url);
            return svg == null ? null : svgSource(svg, "bgsvg:" + ++added);
        }
        byte[] bytes;
        String key;
        if (url.regionMatches(true, 0, "data:", 0, 5)) {
            int comma = url.indexOf(',');
            // Only base64 raster data is taken; a percent-encoded one returns null without a
            // warning.
            if (comma < 0
                    || !url.substring(5, comma)
                            .toLowerCase(java.util.Locale.ROOT)
                            .endsWith(";base64")) {
                return null;
            }
            // The comma counts as one character: for "data:image/png;base64,AAAA" (26 characters,
            // comma at index 21) five are added.
            dataChars += url.length() - comma;
            if (dataChars > MAX_DATA_CHARS) {
                warn("Left out pictures past the first 96 MB of picture data");
                return null;
            }
            bytes = Base64.getMimeDecoder().decode(url.substring(comma + 1));
            key = "bg:" + ++added;
        } else {
            if (linked.none()) {
                warn(NOT_FETCHED);
                return null;
            }
            String resolved = linked.resolve(linked.base(), url);
            bytes = resolved == null ? null : linked.read(resolved);
            if (bytes == null) {
                warn(
                        linked.exhausted()
                                ? "Left out pictures past the limit of linked files"
                                : NOT_IN_PACKAGE);
                return null;
            }
            key = "linked:" + resolved;
            // A linked SVG is parsed now but painted later, at whatever box picture() or pixels()
            // is given.
            if (svgFile(resolved, bytes)) {
                LinkedSvg linked = linkedSvg(resolved, bytes);
                return linked == null
                        ? null
                        : new Source(
                                null,
                                linked.svg(),
                                linked.ids(),
                                linked.natural()[0] * 0.75f,
                                linked.natural()[1] * 0.75f,
                                key);
            }
        }
        // WebP is redrawn first; a null from either path means the bytes could not be shown.
        MediaBytes raster = WebP.is(bytes) ? WebP.redraw(bytes) : MediaBytes.of(bytes);
        if (raster == null) {
            warn("Left out a picture that could not be read (AVIF is not drawn), or was too large to draw");
            return null;
        }
        // Raster sources carry no SVG or ids, and their size is the pixel size in points.
        return new Source(
                raster,
                null,
                null,
                raster.pixelWidth() * 0.75f,
                raster.pixelHeight() * 0.75f,
                key);
    }

    private static Source svgSource(Element svg, String key) {
        Map<String, Element> ids = new HashMap<>();
        collectIds(svg, ids);
        float[] natural = Svg.size(svg);
        return new Source(null, svg, ids, natural[0] * 0.75f, natural[1] * 0.75f, key);
    }

    /** The source as a PDF picture at the given box, drawing an SVG to PNG here. */
    Picture picture(Source source, float width, float height, Look look) throws IOException {
        // SVG sources are painted at exactly the box asked for and cached under source key, box
        // and colour.
        if (source.svg() != null) {
            return painted(
                    source.svg(), source.ids(), new float[] {width, height}, look, source.key());
        }
        // The sink is asked for the key first, so a raster drawn at several boxes registers its
        // bytes once.
        MediaRef ref = sink.media(source.key());
        if (ref == null) {
            MediaBytes raster = source.raster();
            ref =
                    sink.media(
                            raster.bytes(),
                            raster.ext(),
                            raster.pixelWidth(),
                            raster.pixelHeight(),
                            source.key());
        }
        return new Picture(ref, width, height);
    }

    /**
     * Count of SVG paints shared by painted() and pixels(); both stop at 3,000.
     */
    private int svgs;
    /**
     * Painted SVG pixels; checked before painting, so the paint that crosses 300 million still
     * finishes.
     */
    private long svgPixels;
    /**
     * A one-element holder handed to every Svg.paint call from this instance, so all paints share
     * one value.
     */
    private final long[] svgWork = {600_000_000L};

    /** The source's pixels at the given box, null when too large or unreadable. */
    BufferedImage pixels(Source source, float width, float height, Look look) {
        try {
            byte[] bytes;
            if (source.svg() != null) {
                // The same caps as painted(), but here a refusal adds no warning.
                if (svgs >= 3_000 || svgPixels > 300_000_000L) {
                    return null;
                }
                svgs++;
                Svg.Painted painted =
                        Svg.paint(source.svg(), source.ids(), width, height, look.color, svgWork);
                if (painted == null) {
                    return null;
                }
                svgPixels += (long) painted.pixelWidth() * painted.pixelHeight();
                bytes = painted.png();
            } else {
                // Rasters too large are refused from their header size, before any decoding.
                if ((long) source.raster().pixelWidth() * source.raster().pixelHeight() > MAX_TILE_PIXELS) {
                    return null;
                }
                bytes = source.raster().bytes();
            }
            // Every path decodes through readRaster with the tile limit, and any failure returns
            // null.
            return PictureDecoder.readRaster(bytes, MAX_TILE_PIXELS);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /** A picture the sink reuses by its key, for the parts that repeat across a background. */
    MediaRef tile(String key) {
        // Only a lookup; png() registers new bytes under a key.
        return sink.media(key);
    }

    /** Asks to tile {@code pixels} more pixels, within the budget the background layers share. */
    boolean chargeTile(long pixels) {
        // The pixels are charged even when refused, so once the total is over the limit it stays
        // over.
        tiledPixels += pixels;
        if (tiledPixels > MAX_TILED_PIXELS) {
            warn("Left out repeating background pictures past the first 64 million pixels of them");
            return false;
        }
        return true;
    }

    /** A media reference for a PNG the background pictures drew, under a key they reuse by. */
    MediaRef png(byte[] png, int width, int height, String key) throws IOException {
        return sink.media(png, "png", width, height, key);
    }

    /**
     * Total bytes of distinct linked SVG files parsed by one instance.
     */
    static final long MAX_LINKED_SVG_CHARS = 8_388_608L;

    /** A parsed SVG file with its ids and natural size. */
    private record LinkedSvg(Element svg, Map<String, Element> ids, float[] natural) {}

    /**
     * Holds parsed files, and null for files with no svg element; files refused for size are not
     * stored and are checked again next time.
     */
    private final Map<String, LinkedSvg> linkedSvgs = new HashMap<>();
    private long linkedSvgChars;

    /** The SVG a picture file holds, parsed once; null for one too large or without an svg. */
    private LinkedSvg linkedSvg(String key, byte[] data) {
        if (linkedSvgs.containsKey(key)) {
            return linkedSvgs.get(key);
        }
        // A single file over MAX_SVG_CHARS bytes is refused without a warning and does not count
        // toward the total.
        if (data.length > MAX_SVG_CHARS) {
            return null;
        }
        // The total is charged only for files that pass, so a refused file leaves room for smaller
        // ones.
        if (linkedSvgChars + data.length > MAX_LINKED_SVG_CHARS) {
            warn("Left out pictures past the limit of linked files");
            return null;
        }
        linkedSvgChars += data.length;
        // Bytes are read as UTF-8 and parsed as XML, so SVG element and attribute case is kept.
        var document =
                org.jsoup.Jsoup.parse(
                        new String(data, java.nio.charset.StandardCharsets.UTF_8),
                        "",
                        org.jsoup.parser.Parser.xmlParser());
        Element svg = document.selectFirst("svg");
        LinkedSvg linked = null;
        if (svg != null) {
            Map<String, Element> ids = new HashMap<>();
            collectIds(svg, ids);
            linked = new LinkedSvg(svg, ids, Svg.size(svg));
        }
        linkedSvgs.put(key, linked);
        return linked;
    }

    /** True when the file holds vector markup: its extension says so or its first bytes do. */
    private static boolean svgFile(String key, byte[] data) {
        if (HtmlRefs.extension(key).equals("svg")) {
            return true;
        }
        // ISO-8859-1 maps each byte to one character, so the first 256 bytes can be tested as text
        // after leading whitespace is stripped.
        String head =
                new String(data, 0, Math.min(data.length, 256), java.nio.charset.StandardCharsets.ISO_8859_1)
                        .stripLeading();
        // An XML declaration counts only when an svg tag appears within those same 256 bytes.
        return head.startsWith("<svg") || (head.startsWith("<?xml") && head.contains("<svg"));
    }

    /** The first candidate URL of an srcset value: {@code url width, url 2x}. */
    static String firstCandidate(String srcset) {
        String value = srcset.strip();
        if (value.isEmpty()) {
            return "";
        }
        // Stops at the first whitespace or comma, so "a.png,b.png" gives "a.png" and a leading
        // comma gives "".
        int end = 0;
        while (end < value.length()
                && !Character.isWhitespace(value.charAt(end))
                && value.charAt(end) != ',') {
            end++;
        }
        return value.substring(0, end);
    }

    /** An SVG data: URI, as one parsed picture; null when it cannot be read. */
    private static Element parseSvg(String url) {
        int comma = url.indexOf(',');
        // The cap applies to the whole URI, header included, before anything is decoded.
        if (comma < 0 || url.length() > MAX_SVG_CHARS) {
            return null;
        }
        // The media type and parameters, such as "image/svg+xml;base64", lowercased so the base64
        // test ignores case.
        String head = url.substring(5, comma).toLowerCase(java.util.Locale.ROOT);
        String body = url.substring(comma + 1);
        String text;
        try {
            // The base64 MIME decoder ignores line breaks and other characters outside the
            // alphabet; invalid input throws IllegalArgumentException, which becomes null.
            text =
                    head.endsWith(";base64")
                            ? new String(
                                    Base64.getMimeDecoder().decode(body),
                                    java.nio.charset.StandardCharsets.UTF_8)
                            : percentDecoded(body);
        } catch (IllegalArgumentException e) {
            return null;
        }
        var document =
                org.jsoup.Jsoup.parse(text, "", org.jsoup.parser.Parser.xmlParser());
        // Only the first svg element is kept; null when there is none.
        return document.selectFirst("svg");
    }

    /** A data: URI body with its % escapes decoded (reserved glyphs arrive unescaped). */
    private static String percentDecoded(String text) {
        java.io.ByteArrayOutputStream out =
                new java.io.ByteArrayOutputStream(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // hi and lo are worked out for every character but used only after '%'; "%3C" becomes
            // '<', while a '%' without two hex digits after it, as in "100%", is kept as is.
            int hi = i + 2 < text.length() ? Character.digit(text.charAt(i + 1), 16) : -1;
            int lo = i + 2 < text.length() ? Character.digit(text.charAt(i + 2), 16) : -1;
            if (c == '%' && hi >= 0 && lo >= 0) {
                // Escapes are collected as raw bytes, so a run like "%C3%A9" joins into one UTF-8
                // character when the buffer is decoded.
                out.write(hi << 4 | lo);
                i += 2;
            } else {
                // Unescaped characters are re-encoded as UTF-8 so they sit in the same byte stream
                // as the decoded escapes.
                byte[] bytes =
                        String.valueOf(c)
                                .getBytes(java.nio.charset.StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
            }
        }
        return out.toString(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Draws an SVG element to PNG without collecting its labels. */
    private Picture painted(
            Element svg,
            Map<String, Element> ids,
            float[] box,
            Look look,
            String key)
            throws IOException {
        return painted(svg, ids, box, look, key, null);
    }

    /** Draws an SVG element to PNG and makes the media reference (with an optional media key). */
    private Picture painted(
            Element svg,
            Map<String, Element> ids,
            float[] box,
            Look look,
            String key,
            java.util.List<Svg.Label> labels)
            throws IOException {
        // Checked before the cache, so past either cap even a cached picture is refused.
        if (svgs >= 3_000 || svgPixels > 300_000_000L) {
            warn("Only the first SVG pictures of a very large page were drawn");
            return null;
        }
        // The box and colour join the key, e.g. "linked:a.svg|100.0x50.0|" plus the colour, so one
        // file drawn at two sizes paints twice.
        String cacheKey =
                key == null ? null : key + "|" + box[0] + "x" + box[1] + "|" + look.color;
        // A cache hit skips Svg.paint and is not charged against the SVG count or pixels.
        Svg.Painted shot = cacheKey == null ? null : painted.get(cacheKey);
        if (shot == null) {
            svgs++;
            // The last argument asks Svg.paint to gather labels only when a label list was given.
            shot = Svg.paint(svg, ids, box[0], box[1], look.color, svgWork, labels != null);
            if (shot == null) {
                return null;
            }
            svgPixels += (long) shot.pixelWidth() * shot.pixelHeight();
            if (labels != null) {
                labels.addAll(shot.labels());
            }
            if (cacheKey != null) {
                painted.put(cacheKey, shot);
            }
        }
        // Keyed pictures reuse one media entry per key; unkeyed ones get a fresh "svg:" key on
        // every call.
        String cached = cacheKey != null ? cacheKey : "svg:" + ++added;
        MediaRef ref = sink.media(cached);
        if (ref == null) {
            ref = sink.media(shot.png(), "png", shot.pixelWidth(), shot.pixelHeight(), cached);
        }
        // The size comes from the painted result rather than the requested box.
        return new Picture(ref, shot.width(), shot.height());
    }

    /** The document's ids, gathered once for every SVG picture to share. */
    private Map<String, Element> documentIds;

    /**
     * Built from the document of the first call and reused for every later call; a null document
     * leaves it empty.
     */
    private Map<String, Element> ids(Document document) {
        if (documentIds == null) {
            documentIds = new HashMap<>();
            if (document != null) {
                collectIds(document, documentIds);
            }
        }
        return documentIds;
    }

    private static void collectIds(Element root, Map<String, Element> ids) {
        // Stops at 50,000 ids; putIfAbsent keeps the first element in document order when an id
        // repeats.
        for (Element element : root.select("[id]")) {
            if (ids.size() >= 50_000) {
                return;
            }
            ids.putIfAbsent(element.id(), element);
        }
    }

    /** The box a picture takes: the requested size and object-fit, shrunk to fit the room. */
    private static float[] box(
            Map<String, String> style,
            Look look,
            float naturalW,
            float naturalH,
            float maxW,
            float maxH) {
        // An aspect ratio sets the natural height from the natural width.
        float aspect = aspectRatio(style.get("aspect-ratio"));
        // With natural 200 × 100 and aspect-ratio 1, the natural height becomes 200.
        if (aspect > 0) {
            naturalH = naturalW / aspect;
        }
        Float w = size(style.get("width"), look, maxW);
        // A percentage height is ignored and treated like auto.
        Float h = percent(style.get("height")) ? null : size(style.get("height"), look, maxH);
        String fit = style.getOrDefault("object-fit", "fill").strip().toLowerCase(Locale.ROOT);
        // For a 300 × 300 box and natural 200 × 100, ratio = min(1.5, 3) = 1.5, giving 300 × 150.
        if (w != null && h != null && (fit.equals("cover") || fit.equals("contain") || fit.equals("scale-down"))) {
            // The picture keeps its shape, scaled to fit inside the given box.
            float ratio = Math.min(w / naturalW, h / naturalH);
            w = naturalW * ratio;
            h = naturalH * ratio;
        } else if (w == null && h == null) {
            w = naturalW;
            h = naturalH;
        } else if (w == null) {
            w = h * naturalW / naturalH;
        } else if (h == null) {
            h = w * naturalH / naturalW;
        }
        // max-width / max-height only ever shrink.
        Float maxWidth = size(style.get("max-width"), look, maxW);
        Float maxHeight = percent(style.get("max-height")) ? null : size(style.get("max-height"), look, maxH);
        // The room always caps the size; max-width and max-height can only narrow it further.
        float limitW = Math.min(maxW, maxWidth == null ? Float.MAX_VALUE : maxWidth);
        float limitH = Math.min(maxH, maxHeight == null ? Float.MAX_VALUE : maxHeight);
        // One factor for both sides keeps the shape, and the 0.1 floor prevents division by zero:
        // 600 × 300 in 400 of width gives 0.667 and so 400 × 200.
        float shrink = Math.min(1f, Math.min(limitW / Math.max(0.1f, w), limitH / Math.max(0.1f, h)));
        // Neither side is ever under half a point.
        return new float[] {Math.max(0.5f, w * shrink), Math.max(0.5f, h * shrink)};
    }

    /** aspect-ratio: "16 / 9" or "1.5"; 0 when not usable. */
    static float aspectRatio(String value) {
        if (value == null) {
            return 0;
        }
        // "auto 16 / 9" becomes "16 / 9" and then splits on the slash.
        String[] parts =
                value.strip()
                        .toLowerCase(Locale.ROOT)
                        .replace("auto", "")
                        .strip()
                        .split("/");
        try {
            float width = Float.parseFloat(parts[0].strip());
            float tall = parts.length > 1 ? Float.parseFloat(parts[1].strip()) : 1f;
            float ratio = width / tall;
            // More than two parts, and ratios outside 0.001 to 1000, give 0; a zero divisor yields
            // infinity, which also fails the test.
            return parts.length <= 2 && ratio > 0.001f && ratio < 1000 ? ratio : 0;
        } catch (NumberFormatException e) {
            // An empty or non-numeric part, such as a bare "auto", lands here.
            return 0;
        }
    }

    private static boolean percent(String value) {
        return value != null && value.strip().endsWith("%");
    }

    /** A CSS length in points against a font-relative unit's size; null for auto or unknown. */
    private static Float size(String value, Look look, float axisUnknown) {
        if (value == null || value.equalsIgnoreCase("auto")) {
            return null;
        }
        // Zero and negative lengths become null, so box() treats them like auto.
        Float length = Css.length(value, look.size, axisUnknown);
        return length == null || length <= 0 ? null : length;
    }

    /**
     * The media reference for a data: URI, or null (with a reason) when it cannot be shown.
     *
     * @throws IOException if the output cannot be written
     */
    private MediaRef media(String src) throws IOException {
        if (src.isEmpty()) {
            return null;
        }
        // With linked reading allowed, picture() sends non-data sources elsewhere first, so this
        // warning is for the case where none may be read.
        if (!src.regionMatches(true, 0, "data:", 0, 5)) {
            // Remote pictures are not fetched and neighbouring picture files are not read.
            warn(NOT_FETCHED);
            return null;
        }
        // A hit returns before the budget, so a repeated small URI is not counted twice.
        MediaRef cached = seen.get(src);
        if (cached != null) {
            return cached;
        }
        int comma = src.indexOf(',');
        if (comma < 0) {
            return null;
        }
        String head = src.substring(5, comma).toLowerCase(Locale.ROOT);
        // Percent-encoded raster data is refused; SVG data never reaches this method.
        if (!head.endsWith(";base64")) {
            // Encodings other than base64 are not read here.
            warn("Left out pictures that are not base64 PNG, JPEG, GIF, BMP or SVG data");
            return null;
        }
        dataChars += src.length() - comma;
        if (dataChars > MAX_DATA_CHARS) {
            warn("Left out pictures past the first 96 MB of picture data");
            return null;
        }
        byte[] raw;
        try {
            raw = Base64.getMimeDecoder().decode(src.substring(comma + 1));
        } catch (IllegalArgumentException e) {
            warn("Left out a picture whose data is not valid base64");
            return null;
        }
        MediaRef ref = decoded(raw, "html:" + ++added);
        if (ref == null) {
            return null;
        }
        // Only URIs shorter than 1,048,576 characters are kept as keys; a longer one is decoded
        // and counted again each time it appears.
        if (src.length() < 1_048_576) {
            seen.put(src, ref);
        }
        return ref;
    }

    /** A decoded picture's media reference, WebP redrawn first; null if it drew nothing. */
    private MediaRef decoded(byte[] raw, Object key) throws IOException {
        // Shared by data: URIs and linked files; the key is whichever key the caller built.
        MediaBytes shot = WebP.is(raw) ? WebP.redraw(raw) : MediaBytes.of(raw);
        if (shot == null) {
            warn("Left out a picture that could not be read (AVIF is not drawn), or was too large to draw");
            return null;
        }
        return sink.media(shot.bytes(), shot.ext(), shot.pixelWidth(), shot.pixelHeight(), key);
    }

    private void warn(String message) {
        // A linear search keeps only the first copy of each message, in the order they first
        // arose.
        if (!warnings.contains(message)) {
            warnings.add(message);
        }
    }
}
