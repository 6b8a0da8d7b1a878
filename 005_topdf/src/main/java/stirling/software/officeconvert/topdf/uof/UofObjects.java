/*
 * Indexes the children of the root's "对象集" element by their "标识符" attribute into two maps, then
 * resolves a shape id into picture bytes, the bag's "公共类型" value, a text element and a width and
 * height in twips. Picture data is base64-decoded only when first requested. Each result,
 * including a refused or failed decode stored as null, is cached per bag id, and the decoded bytes
 * are counted in total against a per-picture cap and a cap across all pictures. size() turns a
 * shape into an EMU extent, trying the anchor size first, then the shape size, then the image's
 * pixel size.
 */
package stirling.software.officeconvert.topdf.uof;

import java.awt.Dimension;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import stirling.software.officeconvert.topdf.io.PictureDecoder;

/** Objects (图形 and 其他对象 inside 对象集) and the decoded picture store. */
final class UofObjects {

    /**
     * width and height are in twips as returned by units.twips. picture is null when no bag
     * resolves or when decoding was refused or failed.
     */
    record Shape(byte[] picture, String format, Element text, long width, long height) {}

    private final Map<String, Element> data = new HashMap<>(); // 其他对象 — base64 picture bags
    private final Map<String, Element> shapes = new HashMap<>(); // 图形 — shapes

    /**
     * Keyed by bag id. A stored null records a skipped or failed decode so that it is never
     * attempted again.
     */
    private final Map<String, byte[]> decoded = new HashMap<>();
    private final UofUnits units;
    /**
     * Running sum of decoded bytes across every picture, checked against MAX_TOTAL_BYTES before
     * each decode.
     */
    private long total;

    UofObjects(Element root, UofUnits units) {
        this.units = units;
        // A missing "对象集" makes kid return null and kids(null) return an empty list, so the maps
        // stay empty. Children without an id are skipped, and putIfAbsent keeps the first of any
        // duplicate ids.
        for (Element o : Uof.kids(Uof.kid(root, "对象集"))) {
            String id = Uof.attr(o, "标识符");
            if (id == null) continue;
            switch (Uof.name(o)) {
                case "其他对象" -> data.putIfAbsent(id, o);
                case "图形" -> shapes.putIfAbsent(id, o);
                default -> {}
            }
        }
    }

    Shape shape(String id) {
        Element e = id == null ? null : shapes.get(id);
        if (e == null) return null;
        String bag = Uof.attr(e, "其他对象");
        // Uses the shape's "其他对象" reference when it names a known bag, otherwise a bag with the
        // shape's own id. If neither exists, the unknown reference is kept, and picture() and
        // data.get then yield null.
        if (bag == null || !data.containsKey(bag)) bag = data.containsKey(id) ? id : bag;
        byte[] bytes = bag == null ? null : picture(bag);
        Element props = Uof.path(e, "预定义图形", "属性");
        // A missing "属性" element makes these reads pass an empty string to units.twips.
        long w = units.twips(Uof.text(Uof.kid(props, "宽度")));
        long h = units.twips(Uof.text(Uof.kid(props, "高度")));
        Element bagElement = bag == null ? null : data.get(bag);
        String extension = bagElement == null ? null : Uof.attr(bagElement, "公共类型");
        return new Shape(bytes, extension, Uof.kid(e, "文本内容"), w, h);
    }

    byte[] picture(String bag) {
        if (bag == null || !data.containsKey(bag)) return null;
        // Uses containsKey rather than a null check so that cached failures also return at once.
        if (decoded.containsKey(bag)) return decoded.get(bag);
        Element bagElement = data.get(bag);
        byte[] bytes = null;
        Element bagData = Uof.kid(bagElement, "数据");
        if (bagData != null) {
            String encoded = bagData.getTextContent();
            // The size is estimated from the encoded text, so oversized data is never allocated.
            // Exceeding either cap leaves bytes null, and that null is cached too.
            long decodedSize = decodedSize(encoded);
            if (decodedSize <= MAX_PICTURE_BYTES && total + decodedSize <= MAX_TOTAL_BYTES)
                try {
                    bytes = Base64.getMimeDecoder().decode(encoded);
                    // total grows by the real decoded length, not by the estimate.
                    total += bytes.length;
                    // An empty payload is stored as null so that callers treat it as having no
                    // picture.
                    if (bytes.length == 0) bytes = null;
                } catch (IllegalArgumentException ignored) {
                    bytes = null;
                }
        }
        decoded.put(bag, bytes);
        return bytes;
    }

    /**
     * 32 MB for a single picture and 256 MB for all pictures in one document.
     */
    static final int MAX_PICTURE_BYTES = 32 << 20;
    static final long MAX_TOTAL_BYTES = 256L << 20;

    static long decodedSize(String s) {
        // Only base64 alphabet characters are counted, so line breaks, spaces and '=' padding are
        // ignored. Each full group of four gives three bytes, and a remainder of 2 or 3 gives 1 or
        // 2 more bytes: "QUJD" gives 3 and "QUI=" gives 0*3+2 = 2.
        long symbols = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 'A' && c <= 'Z'
                    || c >= 'a' && c <= 'z'
                    || c >= '0' && c <= '9'
                    || c == '+'
                    || c == '/') symbols++;
        }
        long padding = symbols % 4;
        return symbols / 4 * 3 + (padding == 0 ? 0 : padding - 1);
    }

    static final long EMU_PER_TWIP = 635;
    /**
     * Equal to six times STIRLING_DEFAULT_EMU, the one-inch fallback.
     */
    static final long MAX_WIDTH_EMU = 5486400;

    /**
     * Intrinsic content size in EMU from the parent's 锚点属性, falling back to the shape's
     * 预定义图形 size, then to the image pixel size at 96 dpi (1 inch square when unknown).
     */
    long[] size(Element parent, Shape shape, long limitEmu) {
        Element anchor = Uof.kid(parent, "锚点属性");
        long width = units.twips(Uof.text(Uof.kid(anchor, "宽度")));
        long height = units.twips(Uof.text(Uof.kid(anchor, "高度")));
        // The shape size replaces the anchor size only when the anchor width is unusable and the
        // shape width is known and positive. Height comes along without its own check, which the
        // next test covers.
        if ((!UofUnits.known(width) || width <= 0)
                && UofUnits.known(shape.width())
                && shape.width() > 0) {
            width = shape.width();
            height = shape.height();
        }
        // Sizes are accepted only when both are positive, known and under 200000 twips. For
        // example, 2880×1440 twips gives 1828800×914400 EMU.
        if (UofUnits.known(width) && UofUnits.known(height) && width > 0 && height > 0 && width < 200000 && height < 200000)
            return new long[] {width * EMU_PER_TWIP, height * EMU_PER_TWIP};

        long pixelWidth = 0, pixelHeight = 0;
        // Any IOException or runtime failure from the decoder leaves both pixel sizes at zero,
        // which selects the one-inch square.
        try {
            Dimension dimensions = PictureDecoder.pixelSize(shape.picture());
            pixelWidth = dimensions.width;
            pixelHeight = dimensions.height;
        } catch (IOException | RuntimeException ignored) {
        }
        if (pixelWidth <= 0 || pixelHeight <= 0) return new long[] {STIRLING_DEFAULT_EMU, STIRLING_DEFAULT_EMU};
        // One pixel at 96 dpi is 9525 EMU, so an 800-pixel width gives 7620000 EMU.
        double emuWidth = pixelWidth * ((long) EMU_PER_PIXEL_96DPI);
        double emuHeight = pixelHeight * ((long) EMU_PER_PIXEL_96DPI);
        // The cap is the smaller of limitEmu and MAX_WIDTH_EMU, but never less than one twip.
        // Height scales by the same ratio: 800×600 px gives 7620000×5715000, which becomes
        // 5486400×4114800 under the default cap.
        long maxWidth = Math.max(EMU_PER_TWIP, Math.min(limitEmu, MAX_WIDTH_EMU));
        if (emuWidth > maxWidth) {
            emuHeight = emuHeight * maxWidth / emuWidth;
            emuWidth = maxWidth;
        }
        // Keep an extreme aspect ratio from producing a height beyond MAX_DOCX_MEDIA_EXTENT.
        return new long[] {
            Math.round(emuWidth), Math.max(1, Math.min(Math.round(emuHeight), MAX_DOCX_MEDIA_EXTENT))
        };
    }

    private static final long EMU_PER_PIXEL_96DPI = 9525;
    private static final long STIRLING_DEFAULT_EMU = 914400;
    // Ceiling for a picture's height in EMU.
    private static final long MAX_DOCX_MEDIA_EXTENT = 109728000;
}
