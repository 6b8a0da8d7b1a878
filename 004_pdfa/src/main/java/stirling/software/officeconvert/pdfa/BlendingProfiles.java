/*
 * Finds CMYK ICC profiles that PDF/A-4 does not allow to repeat, and removes or replaces them in
 * place in the document's COS objects, using the pages, forms and resource dictionaries listed by
 * ContentGraph. Two passes run in order. The first drops a transparency group's /CS when the same
 * profile is already used beneath that page or form. The second swaps colour spaces that match the
 * governing output intent profile for DeviceCMYK. Profiles are compared by a digest string that is
 * cached per stream, and resource walks are memoised per resource dictionary for the life of one
 * instance.
 */
package stirling.software.officeconvert.pdfa;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;

final class BlendingProfiles {

    private static final COSName DEFAULT_CMYK = COSName.getPDFName("DefaultCMYK");
    private static final COSName DEST_OUTPUT_PROFILE = COSName.getPDFName("DestOutputProfile");

    /**
     * MAX_DEPTH caps nesting inside colour space arrays, such as Indexed over Separation.
     * MAX_RESOURCE_DEPTH caps how far resource dictionaries are followed through XObjects,
     * patterns and fonts.
     */
    private static final int MAX_DEPTH = 4;
    private static final int MAX_RESOURCE_DEPTH = 64;

    /**
     * Keyed by object identity, so distinct streams with equal content are hashed separately. The
     * cache also stores null results.
     */
    private final Map<COSStream, String> digests = new IdentityHashMap<>();
    /**
     * Stores each resource dictionary's profile set. The set is inserted before it is filled, so a
     * resource cycle gets back the partial set instead of recursing forever.
     */
    private final Map<COSDictionary, Set<String>> reached = new IdentityHashMap<>();

    private BlendingProfiles() {}

    /**
     * A fresh instance per call keeps both caches scoped to one document.
     */
    static void run(PDDocument doc, ContentGraph graph, Report report) {
        new BlendingProfiles().apply(doc, graph, report);
    }

    private void apply(PDDocument doc, ContentGraph graph, Report report) {
        if (dropRepeatedGroupSpaces(graph)) {
            report.warn("Removed transparency group colour spaces that repeat a CMYK profile used"
                    + " in the document, which PDF/A-4 does not allow");
        }
        if (rewriteOutputIntentRepeats(doc, graph)) {
            report.warn("Replaced CMYK colour spaces that repeat the output intent profile with"
                    + " DeviceCMYK, which PDF/A-4 requires");
        }
    }

    private boolean dropRepeatedGroupSpaces(ContentGraph graph) {
        // Collects the group streams named by soft masks in every ExtGState, so forms used only as
        // mask groups are not treated as blending groups.
        Set<COSBase> softMasks = Collections.newSetFromMap(new IdentityHashMap<>());
        for (COSDictionary res : graph.resources()) {
            softMasks(res, softMasks);
        }
        boolean changed = false;
        for (ContentGraph.Node n : graph.nodes()) {
            // Because && binds tighter than ||, this reads as: any page, or a form that is not a
            // soft-mask group.
            boolean blends =
                    n.kind() == ContentGraph.Kind.PAGE
                            || n.kind() == ContentGraph.Kind.FORM
                                    && !softMasks.contains(n.owner());
            COSDictionary group =
                    ContentGraph.dict(n.owner().getDictionaryObject(COSName.GROUP));
            // Pages are checked whenever they have a /Group. A form is checked only when its group
            // is isolated (/I true).
            if (!blends
                    || group == null
                    || n.kind() != ContentGraph.Kind.PAGE
                            && !group.getBoolean(COSName.I, false)) {
                continue;
            }
            String profile = cmykProfile(group.getDictionaryObject(COSName.CS));
            if (profile != null && usedUnder(n).contains(profile)) {
                // The entry is removed from the shared group dictionary, so every use of that
                // dictionary loses its /CS.
                group.removeItem(COSName.CS);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Collects the profiles in the node's own resources and, for pages, also the profiles
     * reachable from annotation appearance streams.
     */
    private Set<String> usedUnder(ContentGraph.Node n) {
        Set<String> out = new HashSet<>(profilesIn(n.resources(), 0));
        if (n.kind() == ContentGraph.Kind.PAGE) {
            COSArray annots = ContentGraph.array(n.owner().getDictionaryObject(COSName.ANNOTS));
            for (int i = 0; annots != null && i < annots.size(); i++) {
                COSDictionary annot = ContentGraph.dict(annots.getObject(i));
                COSDictionary ap = annot == null ? null : ContentGraph.dict(annot.getDictionaryObject(COSName.AP));
                if (ap == null) {
                    continue;
                }
                // An appearance entry is either a single stream or a dictionary of state-named
                // streams, so both shapes are searched.
                for (COSName k : ap.keySet()) {
                    COSBase v = ap.getDictionaryObject(k);
                    if (v instanceof COSStream s) {
                        out.addAll(profilesIn(ContentGraph.dict(s.getDictionaryObject(COSName.RESOURCES)), 0));
                    } else if (v instanceof COSDictionary states) {
                        for (COSName state : states.keySet()) {
                            if (states.getDictionaryObject(state) instanceof COSStream s) {
                                out.addAll(profilesIn(ContentGraph.dict(s.getDictionaryObject(COSName.RESOURCES)), 0));
                            }
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * The depth rises by one for each XObject, pattern or font step. Beyond MAX_RESOURCE_DEPTH it
     * yields an empty set, not an error.
     */
    private Set<String> profilesIn(COSDictionary res, int depth) {
        if (res == null || depth > MAX_RESOURCE_DEPTH) {
            return Set.of();
        }
        Set<String> known = reached.get(res);
        if (known != null) {
            return known;
        }
        Set<String> out = new HashSet<>();
        reached.put(res, out);
        for (COSDictionary holder : holders(res)) {
            for (COSName k : spaceKeys(holder)) {
                collect(holder.getDictionaryObject(k), out, 0);
            }
        }
        // Forms, tiling patterns and fonts can carry their own /Resources, and each of these is
        // searched recursively.
        for (COSName kind : List.of(COSName.XOBJECT, COSName.PATTERN, COSName.FONT)) {
            COSDictionary entries = ContentGraph.dict(res.getDictionaryObject(kind));
            if (entries == null) {
                continue;
            }
            for (COSName k : entries.keySet()) {
                COSDictionary child = ContentGraph.dict(entries.getDictionaryObject(k));
                if (child != null) {
                    out.addAll(profilesIn(
                            ContentGraph.dict(child.getDictionaryObject(COSName.RESOURCES)), depth + 1));
                }
            }
        }
        return out;
    }

    private boolean rewriteOutputIntentRepeats(PDDocument doc, ContentGraph graph) {
        // Only the first catalog output intent counts, and only when its profile has four
        // components. Otherwise the intent is null.
        String documentIntent =
                intentProfile(doc.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.OUTPUT_INTENTS));
        // Maps page index to page dictionary, so any node can find the /OutputIntents of the page
        // it sits on.
        Map<Integer, COSDictionary> pages = new HashMap<>();
        for (ContentGraph.Node n : graph.nodes()) {
            if (n.kind() == ContentGraph.Kind.PAGE) {
                pages.put(n.page(), n.owner());
            }
        }
        Map<COSDictionary, Set<String>> allowed = new IdentityHashMap<>();
        for (ContentGraph.Node n : graph.nodes()) {
            COSDictionary page = pages.get(n.page());
            COSBase pageIntents = page == null ? null : page.getDictionaryObject(COSName.OUTPUT_INTENTS);
            // A page's own /OutputIntents overrides the catalog's, even when the page entry yields
            // no CMYK profile.
            String intent = pageIntents != null ? intentProfile(pageIntents) : documentIntent;
            Set<String> context = intent == null ? Set.of() : Set.of(intent);
            for (COSDictionary holder : holders(n.resources())) {
                // A holder reached from several nodes keeps only the intents they all share. For
                // example, if one page gives {A} and another gives {B}, the holder ends with an
                // empty set and is left unchanged.
                Set<String> current = allowed.get(holder);
                if (current == null) {
                    allowed.put(holder, new HashSet<>(context));
                } else {
                    current.retainAll(context);
                }
            }
        }
        boolean changed = false;
        for (Map.Entry<COSDictionary, Set<String>> e : allowed.entrySet()) {
            if (e.getValue().isEmpty()) {
                continue;
            }
            COSDictionary holder = e.getKey();
            for (COSName k : spaceKeys(holder)) {
                COSBase replacement = replace(holder.getDictionaryObject(k), e.getValue(), 0);
                if (replacement == null) {
                    continue;
                }
                // A DefaultCMYK entry whose replacement would just be DeviceCMYK is removed, not
                // rewritten.
                if (DEFAULT_CMYK.equals(k)) {
                    holder.removeItem(k);
                } else {
                    holder.setItem(k, replacement);
                }
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Gathers every dictionary that can hold a colour space: the /ColorSpace resource, image
     * XObjects, shadings, and shadings inside patterns. Form XObjects are excluded.
     */
    private static List<COSDictionary> holders(COSDictionary res) {
        List<COSDictionary> out = new ArrayList<>();
        if (res == null) {
            return out;
        }
        COSDictionary spaces = ContentGraph.dict(res.getDictionaryObject(COSName.COLORSPACE));
        if (spaces != null) {
            out.add(spaces);
        }
        COSDictionary xobjects = ContentGraph.dict(res.getDictionaryObject(COSName.XOBJECT));
        if (xobjects != null) {
            for (COSName k : xobjects.keySet()) {
                if (xobjects.getDictionaryObject(k) instanceof COSStream s && COSName.IMAGE.equals(s.getCOSName(COSName.SUBTYPE))) {
                    out.add(s);
                }
            }
        }
        COSDictionary shadings = ContentGraph.dict(res.getDictionaryObject(COSName.SHADING));
        if (shadings != null) {
            for (COSName k : shadings.keySet()) {
                COSDictionary s = ContentGraph.dict(shadings.getDictionaryObject(k));
                if (s != null) {
                    out.add(s);
                }
            }
        }
        COSDictionary patterns = ContentGraph.dict(res.getDictionaryObject(COSName.PATTERN));
        if (patterns != null) {
            for (COSName k : patterns.keySet()) {
                COSDictionary p = ContentGraph.dict(patterns.getDictionaryObject(k));
                COSDictionary s = p == null ? null : ContentGraph.dict(p.getDictionaryObject(COSName.SHADING));
                if (s != null) {
                    out.add(s);
                }
            }
        }
        return out;
    }

    // Shadings and images carry a single /ColorSpace entry; colour space dictionaries use every key.
    private static List<COSName> spaceKeys(COSDictionary holder) {
        if (holder.containsKey(COSName.SHADING_TYPE) || holder instanceof COSStream) {
            return List.of(COSName.COLORSPACE);
        }
        // Returns a copy of the keys because callers remove or replace entries while looping over
        // them.
        return new ArrayList<>(holder.keySet());
    }

    private static void softMasks(COSDictionary res, Set<COSBase> out) {
        COSDictionary states = ContentGraph.dict(res.getDictionaryObject(COSName.EXT_G_STATE));
        if (states == null) {
            return;
        }
        for (COSName k : states.keySet()) {
            COSDictionary gs = ContentGraph.dict(states.getDictionaryObject(k));
            COSDictionary mask = gs == null ? null : ContentGraph.dict(gs.getDictionaryObject(COSName.SMASK));
            // Only a soft mask whose /G is a stream is recorded. Masks without a group stream are
            // ignored.
            if (mask == null || !(mask.getDictionaryObject(COSName.G) instanceof COSStream g)) {
                continue;
            }
            out.add(g);
        }
    }

    /**
     * Records a CMYK ICC profile found directly, or follows the base or alternate space of
     * Indexed, Pattern, Separation or DeviceN for up to MAX_DEPTH levels.
     */
    private void collect(COSBase space, Set<String> out, int depth) {
        String profile = cmykProfile(space);
        if (profile != null) {
            out.add(profile);
            return;
        }
        int slot = nestedSlot(space);
        if (slot > 0 && depth < MAX_DEPTH) {
            collect(((COSArray) space).getObject(slot), out, depth + 1);
        }
    }

    /**
     * Returns the replacement for a colour space, or null when nothing changes. A direct match
     * becomes /DeviceCMYK.
     */
    private COSBase replace(COSBase space, Set<String> targets, int depth) {
        String profile = cmykProfile(space);
        if (profile != null) {
            return targets.contains(profile) ? COSName.DEVICECMYK : null;
        }
        int slot = nestedSlot(space);
        // Only Indexed and Pattern bases (slot 1) are rewritten. Separation and DeviceN alternates
        // are left as they are.
        if (slot != 1 || depth >= MAX_DEPTH) {
            return null;
        }
        COSArray a = (COSArray) space;
        COSBase inner = replace(a.getObject(slot), targets, depth + 1);
        if (inner == null) {
            return null;
        }
        // Builds a new array so the original, which may be shared, stays intact. For example,
        // [/Indexed [/ICCBased s] 255 lookup] becomes [/Indexed /DeviceCMYK 255 lookup] when s
        // matches.
        COSArray copy = new COSArray();
        for (int i = 0; i < a.size(); i++) {
            copy.add(i == slot ? inner : a.get(i));
        }
        return copy;
    }

    // Position of the base or alternate colour space inside a colour space array, or -1.
    private static int nestedSlot(COSBase space) {
        if (!(space instanceof COSArray a) || a.size() < 2 || !(a.getObject(0) instanceof COSName family)) {
            return -1;
        }

        int slot =
                switch (family.getName()) {
                    case "Separation", "DeviceN" -> 2;
                    case "Indexed", "Pattern" -> 1;
                    default -> -1;
                };
        // A truncated array returns -1. For example, [/Separation /Spot] has size 2, so slot 2 is
        // rejected.
        return slot < a.size() ? slot : -1;
    }

    private String intentProfile(COSBase intents) {
        COSArray a = ContentGraph.array(intents);
        if (a == null || a.size() == 0) {
            return null;
        }
        COSDictionary oi = ContentGraph.dict(a.getObject(0));
        if (oi == null || !(oi.getDictionaryObject(DEST_OUTPUT_PROFILE) instanceof COSStream s)) {
            return null;
        }
        return s.getInt(COSName.N, -1) == 4 ? digest(s) : null;
    }

    /**
     * Matches only [/ICCBased stream] where the stream's /N is 4, and returns that stream's
     * digest. A digest may still be null.
     */
    private String cmykProfile(COSBase space) {
        if (!(space instanceof COSArray a)
                || a.size() < 2
                || !COSName.ICCBASED.equals(a.getObject(0))
                || !(a.getObject(1) instanceof COSStream s)
                || s.getInt(COSName.N, -1) != 4) {
            return null;
        }
        return digest(s);
    }

    /**
     * Uses containsKey rather than a null check on get, so a cached null digest is not recomputed.
     */
    private String digest(COSStream s) {
        if (digests.containsKey(s)) {
            return digests.get(s);
        }
        String d = md5(s);
        digests.put(s, d);
        return d;
    }

    private static String md5(COSStream s) {
        byte[] data = ColourFixer.read(s);
        // Anything shorter than 128 bytes cannot hold a full ICC header, so it yields no digest.
        if (data == null || data.length < 128) {
            return null;
        }
        // When the stored profile ID is non-zero, it is used directly with an "id:" prefix, so
        // that form never equals a computed MD5 hex string.
        byte[] id = Arrays.copyOfRange(data, 84, 100);
        for (byte b : id) {
            if (b != 0) {
                return "id:" + HexFormat.of().formatHex(id);
            }
        }
        // The profile size is read big-endian from the first four bytes. It must cover the header
        // and fit the data read. Any trailing bytes beyond it are excluded from the hash.
        int size = ByteBuffer.wrap(data).getInt(0);
        if (size < 128 || size > data.length) {
            return null;
        }
        // Flags, rendering intent and profile ID are zeroed before hashing, as for an ICC profile ID.
        byte[] profile = Arrays.copyOf(data, size);
        Arrays.fill(profile, 44, 48, (byte) 0);
        Arrays.fill(profile, 64, 68, (byte) 0);
        Arrays.fill(profile, 84, 100, (byte) 0);
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(profile));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
