/*
 * Collects the fonts, color spaces, draw parameters, media and composite graphic units declared in
 * one or more Res XML files of an OFD package into per-kind maps. Every lookup normalizes the ID
 * with key() and, on a miss, asks the parent scope. load() skips any location already read by this
 * scope or an ancestor. A child copies its parent's resource count when it is built, so the
 * MAX_RESOURCES cap applies to the chain as it stood at that moment.
 */
package stirling.software.officeconvert.topdf.ofd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import stirling.software.officeconvert.topdf.io.Dom;

/**
 * Scoped resource dictionary ({@code Res} files, including {@code BaseLoc}
 * directory indirection). Child scopes fall back to their parents, so document
 * resources are visible in pages and page resources override global ones.
 */
final class OfdResources {
    /**
     * Once the running count passes this cap, load() returns and the rest of that file is left
     * unread.
     */
    static final int MAX_RESOURCES = 100_000;

    /**
     * file is the resolved package path of the FontFile child, or null when there is none.
     */
    record Font(String name, String family, boolean bold, boolean italic, boolean serif, String file) {}

    /**
     * palette keeps one int array per CV entry, in document order.
     */
    record ColorSpace(String type, int bits, List<int[]> palette) {}

    record Media(String format, String file) {}

    private final Map<String, Font> fonts = new HashMap<>();
    private final Map<String, ColorSpace> colorSpaces = new HashMap<>();
    private final Map<String, Element> drawParams = new HashMap<>();
    private final Map<String, Media> media = new HashMap<>();
    private final Map<String, Element> units = new HashMap<>();
    /**
     * Res locations read by this scope; known() also checks every ancestor, so a file is parsed at
     * most once along the chain.
     */
    private final Set<String> loaded = new HashSet<>();
    private final OfdResources parent;
    private int count;

    OfdResources() {
        this.parent = null;
    }

    OfdResources(OfdResources parent) {
        this.parent = parent;
        // The count is copied, not shared: later loads into the parent do not raise it, and the
        // child's loads do not raise the parent's.
        this.count = parent.count;
    }

    private boolean known(String location) {
        return loaded.contains(location) || parent != null && parent.known(location);
    }

    /** An OFD identifier compares as text unless it is entirely decimal. */
    static String key(String id) {
        // A null ID becomes an empty key, which load() treats as having no ID and under which
        // nothing is stored.
        if (id == null) {
            return "";
        }
        String trimmed = id.strip();
        if (trimmed.isEmpty() || trimmed.length() > 20 || trimmed.chars().anyMatch(c -> c < '0' || c > '9')) {
            return trimmed;
        }
        int index = 0;
        // The loop stops one character early, so at least one digit is kept: "007" gives "7" and
        // "000" gives "0". Non-digit IDs and digit strings longer than 20 characters are returned
        // stripped but otherwise unchanged.
        while (index < trimmed.length() - 1 && trimmed.charAt(index) == '0') {
            index++;
        }
        return trimmed.substring(index);
    }

    Font font(String id) {
        Font value = fonts.get(key(id));
        // A null id maps to the empty key, which is never stored, so the search runs through the
        // ancestors and ends with null.
        return value == null && parent != null ? parent.font(id) : value;
    }

    Media media(String id) {
        Media value = media.get(key(id));
        return value == null && parent != null ? parent.media(id) : value;
    }

    Element unit(String id) {
        Element value = units.get(key(id));
        return value == null && parent != null ? parent.unit(id) : value;
    }

    void load(OfdPackage pkg, String resLocation) throws IOException {
        // A missing location is not marked as loaded, so a later call can still read it if it
        // appears.
        if (resLocation == null || known(resLocation) || !pkg.exists(resLocation)) {
            return;
        }
        // The location is marked before parsing, so if reading the XML throws, later calls still
        // skip it.
        loaded.add(resLocation);
        Element root = pkg.xml(resLocation);
        String base = OfdPackage.resolve(resLocation, attr(root, "BaseLoc", ""));
        // When resolving BaseLoc yields null, files resolve against the Res file's own directory.
        // An empty base means the package root, and anything else gets a trailing slash.
        String dir = base == null ? OfdPackage.dir(resLocation) : base.isEmpty() ? "" : base + "/";
        for (Element holder : Dom.kids(root)) {
            for (Element resource : Dom.kids(holder)) {
                // Every child element counts toward the cap, including ones without an ID or of an
                // unknown kind.
                if (++count > MAX_RESOURCES) {
                    return;
                }
                String id = OfdResources.key(resource.getAttribute("ID"));
                if (id.isEmpty()) {
                    continue;
                }
                switch (Dom.local(resource)) {
                    case "Font" -> {
                        Element file = Dom.kid(resource, "FontFile");
                        String path = file == null ? null
                                : OfdPackage.resolve(dir + "x", Dom.text(file));
                        // A repeated ID in the same scope overwrites the earlier entry.
                        fonts.put(id, new Font(attr(resource, "FontName", ""), attr(resource, "FamilyName", ""),
                                bool(resource, "Bold"), bool(resource, "Italic"), bool(resource, "Serif"), path));
                    }
                    case "ColorSpace" -> {
                        List<int[]> palette = new ArrayList<>();
                        for (Element cv : Dom.kids(Dom.kid(resource, "Palette"), "CV")) {
                            palette.add(OfdColors.ints(Dom.text(cv)));
                        }
                        // A missing Type gives "RGB", and BitsPerComponent falls back to 8.
                        colorSpaces.put(id, new ColorSpace(attr(resource, "Type", "RGB"),
                                OfdNumbers.integer(resource.getAttribute("BitsPerComponent"), 8), palette));
                    }
                    case "DrawParam" -> drawParams.put(id, resource);
                    case "MultiMedia" -> {
                        Element file = Dom.kid(resource, "MediaFile");
                        String path = file == null ? null
                                : OfdPackage.resolve(dir + "x", Dom.text(file));
                        media.put(id, new Media(attr(resource, "Format", ""), path));
                    }
                    case "CompositeGraphicUnit" -> {
                        // Units without a Content child are not stored, so lookups for them fall
                        // through to the parent.
                        if (Dom.kid(resource, "Content") != null) {
                            units.put(id, resource);
                        }
                    }
                    default -> { }
                }
            }
        }
    }

    Element drawParam(String id) {
        if (id == null) {
            return null;
        }
        Element value = drawParams.get(key(id));
        return value == null && parent != null ? parent.drawParam(id) : value;
    }

    ColorSpace colorSpace(String id) {
        if (id == null) {
            return null;
        }
        ColorSpace value = colorSpaces.get(key(id));
        return value == null && parent != null ? parent.colorSpace(id) : value;
    }

    static String attr(Element e, String name, String fallback) {
        // A null element or an absent attribute gives the fallback. An attribute that is present
        // but empty gives "".
        return e != null && e.hasAttribute(name) ? e.getAttribute(name).trim() : fallback;
    }

    static boolean bool(Element e, String name) {
        return OfdNumbers.bool(attr(e, name, "false"), false);
    }
}
