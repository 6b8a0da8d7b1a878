/*
 * Builds removal plans keyed by the object number that holds the affected dictionary.
 * unusedResources scans each context's decoded content streams for the resource names they use and
 * drops the other entries of the sub-dictionaries those contexts reach, unless a sub-dictionary is
 * contested. withoutBeads and withoutDeadDestinations add further removals to a plan, and apply
 * carries out one holder's removals on its loaded object. An undecodable stream or an incomplete
 * scan keeps the affected entries.
 */
package stirling.software.officeconvert.optimize;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;

import stirling.software.officeconvert.extract.BrotliBudget;
import stirling.software.officeconvert.extract.PdfFiles;

/** Finds dictionary keys naming unused resources, beads and dead destinations. */
final class Cleanup {
    static final COSName PIECE_INFO = COSName.getPDFName("PieceInfo");

    private static final COSName BEADS = COSName.getPDFName("B");
    private static final COSName GO_TO = COSName.getPDFName("GoTo");
    private static final Set<COSName> DEFAULT_SPACES = Set.of(
            COSName.getPDFName("DefaultGray"),
            COSName.getPDFName("DefaultRGB"),
            COSName.getPDFName("DefaultCMYK"));

    /**
     * A resource sub-dictionary, such as the Font entry, paired with where it lives: its own
     * object with an empty path when referenced indirectly, or its parent's location extended by
     * the key when inline.
     */
    record Sub(Roles.Loc loc, COSDictionary dict) {}

    /**
     * path leads from the holder object to the dictionary to edit: COSName steps look up
     * dictionary keys and Integer steps index arrays; an empty path means the holder itself.
     */
    record Removal(Object[] path, Set<COSName> keys) {}

    private Cleanup() {}

    static Map<Integer, List<Removal>> unusedResources(
            Roles roles, Resolver resolver, Source source, Index index,
            Roles.Loc inherited, BrotliBudget brotli) throws IOException {
        // Contexts that name the same sequence of streams share one scan, keyed by the stream
        // numbers in order.
        Map<List<Integer>, Content.Usage> cache = new HashMap<>();
        Map<Roles.Loc, Set<COSName>> kept = new HashMap<>();
        Map<Roles.Loc, Content.Category> categories = new HashMap<>();
        Map<Roles.Loc, COSDictionary> dicts = new HashMap<>();
        Set<Roles.Loc> contested = new HashSet<>();
        Set<Roles.Loc> associated = new HashSet<>();
        int iterations = 0;
        for (Roles.Context c : roles.contexts) {
            if ((++iterations & 0xFF) == 0) {
                PdfFiles.stopIfInterrupted();
            }
            List<Integer> key = Arrays.stream(c.streams()).boxed().toList();
            Content.Usage u = cache.get(key);
            if (u == null) {
                u = scan(source, index, c.streams(), brotli);
                cache.put(key, u);
            }
            Resolver.Found resources = c.resources() == null ? null : resolver.find(c.resources());
            if (resources != null && resources.value() instanceof COSDictionary d) {
                associated.add(resources.loc());
                for (Content.Category cat : Content.Category.values()) {
                    Sub sub = sub(resolver, index, resources.loc(), d, cat.key);
                    if (sub == null) {
                        continue;
                    }
                    dicts.put(sub.loc, sub.dict);
                    // A sub-dictionary is contested when it is reached under two different
                    // categories, or when any context using it could not be scanned completely,
                    // because its used names are then unknown.
                    Content.Category prior = categories.putIfAbsent(sub.loc, cat);
                    if (prior != null && prior != cat || !u.complete()) {
                        contested.add(sub.loc);
                    }
                    // Names used by every context sharing a sub-dictionary are merged, so an entry
                    // survives if any of them uses it.
                    kept.computeIfAbsent(sub.loc, k -> new HashSet<>())
                            .addAll(u.names().getOrDefault(cat, Set.of()));
                }
            } else if (!u.complete() || u.any()) {
                return Map.of();
            }
        }
        List<Roles.Loc> roots = new ArrayList<>();
        if (inherited != null) {
            roots.add(inherited);
        }
        roots.addAll(roles.resourceDicts);
        // Resource dictionaries that no scanned context reached, and the inherited one in every
        // case, have all their sub-dictionaries contested, so none of their entries is dropped.
        for (Roles.Loc root : roots) {
            Resolver.Found resources = resolver.find(root);
            if (resources == null || !(resources.value() instanceof COSDictionary d)
                    || associated.contains(resources.loc()) && root != inherited) {
                continue;
            }
            for (Content.Category cat : Content.Category.values()) {
                Sub sub = sub(resolver, index, resources.loc(), d, cat.key);
                if (sub != null) {
                    contested.add(sub.loc);
                }
            }
        }

        Map<Integer, List<Removal>> result = new HashMap<>();
        for (Map.Entry<Roles.Loc, Set<COSName>> scope : kept.entrySet()) {
            Roles.Loc loc = scope.getKey();
            if (contested.contains(loc)) {
                continue;
            }
            // In a colour space dictionary, DefaultGray, DefaultRGB and DefaultCMYK are kept even
            // when unused; for example, keys CS0, CS1 and DefaultRGB with only CS0 used drop just
            // CS1.
            boolean color = categories.get(loc) == Content.Category.COLOR_SPACE;
            Set<COSName> drop = new HashSet<>();
            for (COSName name : dicts.get(loc).keySet()) {
                if (!scope.getValue().contains(name)
                        && (!color || !DEFAULT_SPACES.contains(name))) {
                    drop.add(name);
                }
            }
            if (!drop.isEmpty()) {
                result.computeIfAbsent(loc.holder(), k -> new ArrayList<>())
                        .add(new Removal(loc.path(), drop));
            }
        }
        return result;
    }

    /**
     * Returns null when the key is absent, holds a stream or holds a reference without a key; an
     * indirect dictionary becomes its own holder with an empty path.
     */
    static Sub sub(Resolver resolver, Index index, Roles.Loc loc, COSDictionary d, COSName key) throws IOException {
        COSBase val = d.getItem(key);
        if (val instanceof COSObject ref) {
            if (ref.getKey() == null) {
                return null;
            }
            int target = index.id(ref.getKey());
            return resolver.load(target) instanceof COSDictionary res && !(res instanceof COSStream)
                    ? new Sub(new Roles.Loc(target, new Object[0]), res) : null;
        }
        return val instanceof COSDictionary inline && !(inline instanceof COSStream)
                ? new Sub(loc.child(key), inline) : null;
    }

    /**
     * Adds a removal of the B key at the top of each page object in roles.beaded to the returned
     * map.
     */
    static Map<Integer, List<Removal>> withoutBeads(Map<Integer, List<Removal>> base, Roles roles) {
        if (roles.beaded.isEmpty()) {
            return base;
        }
        Map<Integer, List<Removal>> z = new HashMap<>(base);
        for (int page : roles.beaded) {
            z.computeIfAbsent(page, k -> new ArrayList<>()).add(new Removal(new Object[0], Set.of(BEADS)));
        }
        return z;
    }

    static Map<Integer, List<Removal>> withoutDeadDestinations(Map<Integer, List<Removal>> base, Roles roles, Index index, Source source, int root) throws IOException {
        // With no readable page tree, no page is judged dead and the plan is returned unchanged.
        Set<Integer> tree = pagesInTree(index, source, root);
        if (tree.isEmpty()) {
            return base;
        }
        // Dead pages are page objects known to roles that the catalog's page tree does not reach.
        Set<Integer> dead = new HashSet<>(roles.pageObjects());
        dead.removeAll(tree);
        if (dead.isEmpty()) {
            return base;
        }
        Map<Integer, List<Removal>> z = new HashMap<>(base);
        // Visits every indexed object and checks for interruption every 4096 objects. An object is
        // edited only if it is not a dead page, its recorded references include a dead page, and
        // it loads as a plain dictionary.
        for (int k = 0; k < index.size(); k++) {
            if ((k & 0xFFF) == 0) {
                PdfFiles.stopIfInterrupted();
            }
            if (dead.contains(k) || !refersTo(index, k, dead)
                    || !(source.load(index.key(k)) instanceof COSDictionary d) || d instanceof COSStream) {
                continue;
            }
            Set<COSName> keys = new HashSet<>();
            // Removes Dest, the A entry holding a direct GoTo action whose D is affected, and on
            // the catalog only OpenAction, whenever they point at a dead page.
            if (deadTarget(d.getItem(COSName.DEST), index, dead)) {
                keys.add(COSName.DEST);
            }
            // Actions held as indirect objects are not considered.
            if (d.getDictionaryObject(COSName.A) instanceof COSDictionary action
                    && !(d.getItem(COSName.A) instanceof COSObject)
                    && GO_TO.equals(action.getCOSName(COSName.S))
                    && deadTarget(action.getItem(COSName.D), index, dead)) {
                keys.add(COSName.A);
            }
            if (k == root && deadTarget(d.getItem(COSName.OPEN_ACTION), index, dead)) {
                keys.add(COSName.OPEN_ACTION);
            }
            if (!keys.isEmpty()) {
                z.computeIfAbsent(k, v -> new ArrayList<>())
                        .add(new Removal(new Object[0], keys));
            }
        }
        return z;
    }

    private static boolean refersTo(Index index, int object, Set<Integer> targets) {
        // Checks the index's recorded reference slots of the object, so objects pointing at no
        // target are never loaded.
        for (int slot = 0; slot < index.holeCount(object); slot++) {
            if (targets.contains(index.holeRef(object, slot))) {
                return true;
            }
        }
        return false;
    }

    private static boolean deadTarget(COSBase val, Index index, Set<Integer> dead) {
        // Matches only an explicit destination array whose first element is an indirect reference
        // to a dead page; named destinations never match.
        return val instanceof COSArray a && a.size() > 0
                && a.get(0) instanceof COSObject ref
                && ref.getKey() != null && dead.contains(index.find(ref.getKey()));
    }

    /** Leaf nodes reachable from the catalog's page tree. */
    private static Set<Integer> pagesInTree(Index index, Source source, int root) throws IOException {
        Set<Integer> result = new HashSet<>();
        if (!(source.load(index.key(root)) instanceof COSDictionary catalog)
                || !(catalog.getItem(COSName.PAGES) instanceof COSObject tree)
                || tree.getKey() == null) {
            return result;
        }
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        Set<Integer> seen = new HashSet<>();
        // Breadth-first walk from the catalog's Pages reference. seen stops cycles, negative
        // numbers from find are skipped, nodes with a Kids array are descended into and any other
        // dictionary counts as a leaf.
        queue.add(index.find(tree.getKey()));
        while (!queue.isEmpty()) {
            int k = queue.poll();
            if (k < 0 || !seen.add(k) || !(source.load(index.key(k)) instanceof COSDictionary node)) {
                continue;
            }
            if (node.getDictionaryObject(COSName.KIDS) instanceof COSArray kids) {
                for (COSBase kid : kids) {
                    if (kid instanceof COSObject ref && ref.getKey() != null) {
                        queue.add(index.find(ref.getKey()));
                    }
                }
            } else {
                result.add(k);
            }
        }
        return result;
    }

    /**
     * Walks each path over raw, undereferenced entries. A step that does not fit, such as a wrong
     * type, an index out of range or an indirect reference in the way, leaves the node null and
     * its keys are skipped.
     */
    static void apply(COSBase root, List<Removal> removals) {
        for (Removal removal : removals) {
            COSBase node = root;
            for (Object step : removal.path()) {
                if (step instanceof COSName name && node instanceof COSDictionary d) {
                    node = d.getItem(name);
                } else if (step instanceof Integer element && node instanceof COSArray a
                        && element < a.size()) {
                    node = a.get(element);
                } else {
                    node = null;
                }
            }
            if (node instanceof COSDictionary d) {
                for (COSName key : removal.keys()) {
                    d.removeItem(key);
                }
            }
        }
    }

    private static Content.Usage scan(Source source, Index index, int[] streams, BrotliBudget brotli)
            throws IOException {
        // An undecodable stream yields an unknown, incomplete usage, which contests every
        // sub-dictionary its context reaches.
        byte[] content = content(source, index, streams, brotli);
        return content == null ? Content.Usage.unknown() : Content.scan(content);
    }

    static byte[] content(Source source, Index index, int[] streams, BrotliBudget brotli)
            throws IOException {
        // A single stream is returned as decoded. Several are joined with a newline after each so
        // tokens cannot merge across a boundary, and null is returned if any part fails to decode
        // or the total would pass Recoder.MAX_DECODED_BYTES.
        if (streams.length == 1) {
            return decoded(source.load(index.key(streams[0])), brotli);
        }
        Bytes result = new Bytes(4096);
        for (int stream : streams) {
            byte[] part = decoded(source.load(index.key(stream)), brotli);
            if (part == null || result.size() + (long) part.length + 1 > Recoder.MAX_DECODED_BYTES) {
                return null;
            }
            result.write(part);
            result.write('\n');
        }
        return result.toByteArray();
    }

    private static byte[] decoded(COSBase base, BrotliBudget brotli) {
        if (!(base instanceof COSStream stream)) {
            return null;
        }
        try {
            return Recoder.decoded(stream, brotli);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
