/*
 * Repairs a PDF page tree and, separately, counts a document's pages without changing it. repair
 * walks the catalog's /Pages tree: each kept intermediate node's children go into kids, and each
 * lost page position becomes a slot. reattach then fills the slots from page objects the walk did
 * not reach, and normalize descends the new tree, fixing counts, types, parent links and
 * inheritable values. When the old root reaches no pages, a flat tree is built instead from the
 * page objects that roles reports. Every change sits in edited as a copy-on-write dictionary or a
 * new object until commit hands it to the source, the recorder and the roles. census and count
 * work directly on a COSDocument and only read it.
 */
package stirling.software.officeconvert.optimize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;

import stirling.software.officeconvert.extract.PageNodes;
import stirling.software.officeconvert.extract.PdfFiles;

/**
 * Rewrites a damaged page tree as a well-formed one.
 *
 * <p>Depths are capped, counts and parent links are made exact, and the values a moved page
 * inherited are written onto the page so rearranging it cannot lose them. Page positions whose
 * page cannot be found are filled with a blank page rather than dropped.
 */
final class PageTree {

    /** The deepest a page tree is walked. */
    static final int MAX_DEPTH = 1024;

    /** A ceiling on the nodes walked, in case shared nodes are built to blow up the walk. */
    private static final int MAX_WALKS = 1_000_000;

    /**
     * Held for one repair: index maps between object keys and the int ids used throughout, source
     * loads objects and receives the results, and recorder and roles are told of each committed
     * object.
     */
    private final Index index;
    private final Source source;
    private final Recorder recorder;
    private final Roles roles;

    /**
     * Working copies, by id, of every dictionary changed or made; dict, current and inherited read
     * from here first, so later steps see earlier edits. Insertion order is kept, so commit writes
     * objects in the order they were first touched.
     */
    private final Map<Integer, COSDictionary> edited = new LinkedHashMap<>();
    /**
     * Ids of objects made by create; they exist only in edited until commit, and are removed from
     * it again if the walked root is abandoned.
     */
    private final Set<Integer> created = new HashSet<>();

    /** Each kept intermediate node's new children, in order. */
    private final Map<Integer, List<Integer>> kids = new HashMap<>();

    /** The intermediate nodes whose kids must be relisted. */
    private final Set<Integer> rewired = new HashSet<>();

    /** The leaves found somewhere other than their declared parent. */
    private final Set<Integer> moved = new HashSet<>();

    /** Intermediate nodes that are kept. */
    private final Set<Integer> nodes = new HashSet<>();

    /** The nodes on the path from the root to the one being walked, to spot loops. */
    private final Set<Integer> path = new HashSet<>();

    /** The pages placed in the new tree. */
    private final Set<Integer> leaves = new LinkedHashSet<>();

    /** Page positions lost to pruning, as (parent, index), patched back in by reattach. */
    private final List<int[]> slots = new ArrayList<>();

    /**
     * Messages for the caller; being a set, a message raised by several nodes, such as a cut loop,
     * is reported once.
     */
    private final Set<String> notes = new LinkedHashSet<>();
    /**
     * The next free object number for create, starting one above the highest number in the index.
     */
    private int next;

    /** What the old tree declared the document holds, so the walk is not carried past it. */
    private int declared;

    /**
     * Page positions filled by the walk so far, leaves and slots alike; once it reaches declared,
     * no more shared nodes are duplicated and no more loop slots are left.
     */
    private int placed;
    /**
     * Calls to walk, checked against MAX_WALKS before a shared node is duplicated.
     */
    private int walks;
    /**
     * Set when a subtree was dropped for a loop or too great a depth.
     */
    private boolean cut;

    /**
     * How many nodes had their /Count rewritten, for the note in run.
     */
    private int counts;
    /**
     * How many pages were given a MediaBox by page(), for the note in run.
     */
    private int boxes;

    private PageTree(Index index, Source source, Recorder recorder, Roles roles) {
        this.index = index;
        this.source = source;
        this.recorder = recorder;
        this.roles = roles;
        for (int i = 0; i < index.size(); i++) {
            // Done in long, so adding one to the largest number cannot overflow before the
            // comparison.
            next = (int) Math.max(next, index.key(i).getNumber() + 1L);
        }
    }

    /** Rebuilds the tree and returns a note for each problem it fixed. */
    static List<String> repair(
            Index index, Source source, Recorder recorder, Roles roles, int catalog)
            throws IOException {
        PageTree rebuilder = new PageTree(index, source, recorder, roles);
        // Containers are kept while the tree is rebuilt.
        source.keepContainers(true);
        // The finally resets the flag even when the walk throws or is interrupted.
        try {
            rebuilder.run(catalog);
        } finally {
            source.keepContainers(false);
        }
        // An unmodifiable copy, in the order the problems were first noted.
        return List.copyOf(rebuilder.notes);
    }

    /**
     * Counts the pages the document actually holds, without touching it.
     *
     * <p>When strict, any damage to the tree throws instead.
     */
    static int census(COSDocument document, boolean strict) throws IOException {
        // A missing /Root, or a /Pages that is not an indirect reference to a plain dictionary,
        // leaves no tree to count.
        COSDictionary root = document.getTrailer().getCOSDictionary(COSName.ROOT);
        COSBase pages = root == null ? null : root.getItem(COSName.PAGES);
        if (!(pages instanceof COSObject ref)
                || !(ref.getObject() instanceof COSDictionary tree)
                || tree instanceof COSStream) {
            if (strict) {
                throw new IOException("its page tree has no root");
            }
            return 0;
        }
        // A one-element array lets count add to a running total that survives an exception thrown
        // partway through.
        int[] total = {0};
        try {
            count(tree, null, strict, new HashSet<>(), 0, total);
        } catch (IOException | RuntimeException error) {
            // When not strict, the pages counted so far stand.
            if (strict) {
                // Runtime failures are wrapped, so strict callers see only IOException.
                throw error instanceof IOException io ? io : new IOException(error.getMessage(), error);
            }
        }
        return total[0];
    }

    private static int count(
            COSDictionary node, COSBase inherited, boolean strict, Set<COSDictionary> seen,
            int depth, int[] total) throws IOException {
        PdfFiles.stopIfInterrupted();
        // The nearest MediaBox seen on the way down is passed on, so a page without one is checked
        // against its ancestors' box.
        COSBase box = node.getDictionaryObject(COSName.MEDIA_BOX);
        inherited = box != null ? box : inherited;

        // A node is a leaf unless it has a /Kids array and is not typed /Page; anything else, even
        // a node with no /Kids, counts as one page.
        boolean hasKids = node.getDictionaryObject(COSName.KIDS) instanceof COSArray
                && !COSName.PAGE.equals(node.getCOSName(COSName.TYPE));
        if (!hasKids) {
            if (strict && box(inherited) == null) {
                throw new IOException("page " + (total[0] + 1) + " has no usable page size");
            }
            total[0]++;
            return 1;
        }
        // seen keeps every intermediate node visited, so a node shared by two parents throws here
        // just as a true loop does.
        if (!seen.add(node) || depth >= MAX_DEPTH) {
            throw new IOException("its page tree loops or is too deep");
        }

        int found = 0;
        COSArray kids = (COSArray) node.getDictionaryObject(COSName.KIDS);
        for (int i = 0; i < kids.size(); i++) {
            COSBase child = kids.get(i);
            // Only indirect references are followed; an inline dictionary in /Kids is skipped, and
            // rejected when strict.
            COSBase resolved = child instanceof COSObject own ? own.getObject() : null;
            if (resolved instanceof COSDictionary dict && !(dict instanceof COSStream)) {
                found += count(dict, inherited, strict, seen, depth + 1, total);
            } else if (strict) {
                throw new IOException("its page tree has an entry that is not a page");
            }
        }
        if (strict) {
            // A missing /Count reads as -1, which never equals a found total, so strict mode
            // rejects it.
            int declared = node.getInt(COSName.COUNT, -1);
            if (declared != found) {
                throw new IOException("its page count says " + declared + " but it has " + found);
            }
        }
        // found covers only this subtree, for the /Count check, while total keeps the tally for
        // the whole document.
        return found;
    }

    private void run(int catalogId) throws IOException {
        // With no catalog dictionary the method returns before commit, so nothing is written.
        COSDictionary catalog = dict(catalogId);
        if (catalog == null) {
            return;
        }
        if (!COSName.CATALOG.equals(catalog.getCOSName(COSName.TYPE))) {
            edit(catalogId).setItem(COSName.TYPE, COSName.CATALOG);
        }

        COSBase rootRef = catalog.getItem(COSName.PAGES);
        // -1 stands for a /Pages entry that is not a usable indirect reference.
        int rootId = rootRef instanceof COSObject ref && ref.getKey() != null
                ? index.id(ref.getKey()) : -1;
        COSDictionary root = rootId < 0 ? null : dict(rootId);

        if (root != null && PageNodes.intermediate(root)) {
            // The old root's /Count bounds how far walkKids duplicates shared nodes and leaves
            // slots for loops; a missing or negative count gives 0.
            declared = Math.max(0, root.getInt(COSName.COUNT, 0));
            walk(rootId, 0);
            if (!slots.isEmpty()) {
                reattach();
            }
            // The root is kept only when the walk reached some pages. If it reached none and
            // anything was cut, or the root never even listed kids, the tree is rebuilt from the
            // page objects instead.
            boolean lostPages = leaves.isEmpty()
                    && (cut || !slots.isEmpty() || !(root.getDictionaryObject(COSName.KIDS)
                            instanceof COSArray));
            // Everything the discarded walk built is undone, new objects included, so the flat
            // rebuild below starts afresh; the edit to the catalog's /Type remains.
            if (lostPages) {
                root = null;
                kids.clear();
                rewired.clear();
                moved.clear();
                nodes.clear();
                slots.clear();
                for (int id : created) {
                    edited.remove(id);
                }
                created.clear();
            }
        }

        if (root == null || !PageNodes.intermediate(root)) {
            // Each page object roles knows becomes a direct child of one new root, in that order;
            // each is marked moved so page() copies down the values it inherited from its old
            // ancestors.
            List<Integer> pageIds = roles.pageObjects();
            if (pageIds.isEmpty()) {
                return;
            }
            int top = create(new COSDictionary());
            List<Integer> kids = new ArrayList<>();
            for (int id : pageIds) {
                if (dict(id) != null) {
                    kids.add(id);
                    moved.add(id);
                }
            }
            this.kids.put(top, kids);
            rewired.add(top);
            nodes.add(top);
            leaves.addAll(kids);
            edit(catalogId).setItem(COSName.PAGES, reference(top));
            notes.add("its page tree was rebuilt from the " + kids.size() + " pages found in the file");
            rootId = top;
        }

        // One array entry per inheritable name; all start null because the root inherits nothing.
        normalize(rootId, -1, new COSBase[PageNodes.INHERITED.size()], 0);
        if (counts > 0) {
            notes.add("its page count" + (counts == 1 ? " was" : "s were") + " corrected");
        }
        if (boxes > 0) {
            notes.add(boxes + (boxes == 1 ? " page was" : " pages were") + " given the default page size");
        }
        // Only now do the working copies reach the source.
        commit();
    }

    // --- gathering ----------------------------------------------------------------------------

    private void walk(int objectId, int depth) throws IOException {
        PdfFiles.stopIfInterrupted();
        // Added to nodes before its kids are read, so a second parent reaching it later is seen as
        // sharing; path is undone on exit, so it holds only the current chain.
        nodes.add(objectId);
        path.add(objectId);
        walks++;
        COSDictionary dict = dict(objectId);
        List<Integer> own = new ArrayList<>();
        // Registered before recursing, so slot, reattach and normalize can find the list by this
        // id.
        kids.put(objectId, own);
        // getItem does not dereference, so /Kids held by reference is also rewritten as a direct
        // array.
        if (!(dict.getItem(COSName.KIDS) instanceof COSArray)) {
            // A node with no kids must still be written back as a page list.
            rewired.add(objectId);
        }
        if (dict.getDictionaryObject(COSName.KIDS) instanceof COSArray array) {
            walkKids(objectId, array, own, depth);
        }
        path.remove(objectId);
    }

    private void walkKids(int objectId, COSArray array, List<Integer> own, int depth)
            throws IOException {
        for (int index = 0; index < array.size(); index++) {
            COSBase entry = array.get(index);
            if (entry instanceof COSObject ref && ref.getKey() != null) {
                // this.index because the loop variable shadows the field.
                int childId = this.index.id(ref.getKey());
                COSDictionary child = dict(childId);
                if (child != null && PageNodes.intermediate(child)) {
                    if (path.contains(childId) || depth + 1 >= MAX_DEPTH) {
                        // A loop or an absurd depth. The subtree is not kept; for a loop, a slot
                        // is left where a page can be reattached at the end.
                        rewired.add(objectId);
                        cut = true;
                        notes.add(path.contains(childId)
                                ? "a loop in its page tree was cut"
                                : "its page tree was cut where it nests too deeply");
                        // Past the declared count no slot is left, so a loop cannot add more
                        // positions than the old tree claimed.
                        if (path.contains(childId) && placed < declared) {
                            slot(objectId, own);
                        }
                        continue;
                    }
                    if (nodes.contains(childId)) {
                        // Two parents claim the node. It is duplicated so that each parent has
                        // its own copy, bounded by the declared count and the walk ceiling.
                        rewired.add(objectId);
                        // Once the old count is reached or the walk ceiling hit, the extra parent
                        // simply loses the node.
                        if (placed < declared && walks < MAX_WALKS) {
                            // The copy keeps the same /Kids references, so walking it also
                            // duplicates any shared intermediate nodes below it.
                            int copy = create(copy(child));
                            own.add(copy);
                            walk(copy, depth + 1);
                        }
                        continue;
                    }
                    own.add(childId);
                    walk(childId, depth + 1);
                    continue;
                }
                if (child != null && PageNodes.leaf(child)) {
                    own.add(childId);
                    leaves.add(childId);
                    placed++;
                    continue;
                }
            } else if (entry instanceof COSDictionary inline
                    && !(inline instanceof COSStream)
                    && PageNodes.leaf(inline)) {
                // A page that was never given its own object number.
                int pageId = create(copy(inline));
                own.add(pageId);
                leaves.add(pageId);
                rewired.add(objectId);
                placed++;
                continue;
            }
            // Nulls, dangling references, stray numbers, streams posing as pages: all dropped. A
            // position is kept, though, with a slot where the declared parent can put a page back.
            rewired.add(objectId);
            slot(objectId, own);
        }
    }

    /** Marks a page position lost, so that the declared parent can hand one back. */
    private void slot(int objectId, List<Integer> own) {
        // Slot markers are negative, -1 for the first and -2 for the second, so they never clash
        // with ids, which are zero or more; the pair records the list and position reattach
        // overwrites.
        own.add(-1 - slots.size());
        slots.add(new int[] {objectId, own.size() - 1});
        // A slot counts toward placed like a page, since it will hold one.
        placed++;
    }

    // --- reattaching pages the tree had forgotten ---------------------------------------------

    /**
     * Puts back the pages that the broken tree did not reach.
     *
     * <p>Each lost position takes first a page declared to have lived under that node, then a
     * page whose declared parent is not kept; positions left over get a blank page. Remaining
     * pages whose declared parent is kept are appended to it.
     */
    private void reattach() throws IOException {
        // Candidates are page objects the walk never placed that still load as dictionaries, in
        // the order roles gives them.
        List<Integer> missing = new ArrayList<>();
        for (int id : roles.pageObjects()) {
            if (!leaves.contains(id) && dict(id) != null) {
                missing.add(id);
            }
        }

        // used stops one page from filling two slots, or from being appended after filling one.
        boolean[] used = new boolean[missing.size()];

        // The page chosen for each slot; -1 means none yet.
        int[] filled = new int[slots.size()];
        Arrays.fill(filled, -1);
        // The strict pass covers every slot before the loose one, so a page naming a slot's parent
        // is not taken first by another slot. Example: slots under node 7 at positions 0 and 1,
        // page A with /Parent 7, page B with /Parent 3, node 3 not kept: pass one gives A to slot
        // 0, pass two gives B to slot 1.
        for (boolean pass : new boolean[] {true, false}) {
            for (int index = 0; index < slots.size(); index++) {
                if (filled[index] >= 0) {
                    continue;
                }
                for (int candidate = 0; candidate < missing.size(); candidate++) {
                    if (used[candidate]) {
                        continue;
                    }
                    int declared = declaredParent(missing.get(candidate));
                    // First, only a page that points at this very parent. Failing that, take
                    // anything whose parent is not a kept node.
                    boolean wanted = pass
                            ? declared == slots.get(index)[0]
                            : !nodes.contains(declared);
                    if (!wanted) {
                        continue;
                    }
                    used[candidate] = true;
                    filled[index] = missing.get(candidate);
                    break;
                }
            }
        }

        int restored = 0;
        int blank = 0;
        for (int index = 0; index < slots.size(); index++) {
            int parent = slots.get(index)[0];
            int childIndex = slots.get(index)[1];
            int resolved;
            if (filled[index] >= 0) {
                resolved = filled[index];
                restored++;
                // A page placed under another parent than its declared one is marked moved, so
                // its inherited values are written down.
                if (declaredParent(resolved) != parent) {
                    moved.add(resolved);
                }
            } else {
                // Made before the set below, so this position is still negative and placeholder
                // looks only at its neighbours.
                resolved = create(placeholder(parent, childIndex));
                blank++;
            }
            kids.get(parent).set(childIndex, resolved);
            leaves.add(resolved);
        }

        // Pages that are left over go back under their declared parent, if that node is kept.
        for (int candidate = 0; candidate < missing.size(); candidate++) {
            int declared = declaredParent(missing.get(candidate));
            // A leftover page whose declared parent was dropped, or which names none (-1), stays
            // out of the tree.
            if (!used[candidate] && nodes.contains(declared)) {
                kids.get(declared).add(missing.get(candidate));
                rewired.add(declared);
                leaves.add(missing.get(candidate));
                restored++;
            }
        }

        if (restored > 0) {
            notes.add(restored + (restored == 1
                    ? " page that its page tree had lost was"
                    : " pages that its page tree had lost were") + " reattached");
        }
        if (blank > 0) {
            notes.add(blank + (blank == 1
                    ? " missing page was" : " missing pages were") + " replaced by a blank page");
        }
    }

    /** A blank page to hold a position whose page the damaged file no longer has. */
    private COSDictionary placeholder(int parent, int childIndex) throws IOException {
        // Borrows the page size of the nearest sibling that has a usable one.
        COSArray mediaBox = null;
        List<Integer> siblings = kids.get(parent);
        // Neighbours are tried outward, left before right: for position 3 that is 2, 4, 1, 5 and
        // so on; unfilled slots, still negative, are skipped.
        for (int distance = 1; mediaBox == null && distance <= siblings.size(); distance++) {
            for (int neighbour : new int[] {childIndex - distance, childIndex + distance}) {
                if (mediaBox == null && neighbour >= 0 && neighbour < siblings.size()
                        && siblings.get(neighbour) >= 0) {
                    // inherited follows the sibling's /Parent chain; when box rejects what it
                    // finds, mediaBox stays null and the search goes on to the next neighbour.
                    mediaBox = box(inherited(siblings.get(neighbour), COSName.MEDIA_BOX));
                }
            }
        }
        COSDictionary page = new COSDictionary();
        page.setItem(COSName.TYPE, COSName.PAGE);
        if (mediaBox != null) {
            // Copied so the blank page does not share the sibling's array.
            page.setItem(COSName.MEDIA_BOX, copy(mediaBox));
        }
        // With its own empty /Resources, the blank page does not depend on any ancestor's.
        page.setItem(COSName.RESOURCES, new COSDictionary());
        return page;
    }

    private int declaredParent(int pageId) throws IOException {
        // Reads the working copy when there is one; -1 for a page with no /Parent reference, which
        // never matches a kept node.
        COSBase parent = current(pageId).getItem(COSName.PARENT);
        return parent instanceof COSObject ref && ref.getKey() != null
                ? this.index.id(ref.getKey()) : -1;
    }

    // --- normalizing --------------------------------------------------------------------------

    /**
     * Fixes one node and returns the pages it now holds, which its parent sums for its count.
     */
    private int normalize(int objectId, int parentId, COSBase[] inherit, int depth)
            throws IOException {
        PdfFiles.stopIfInterrupted();
        COSDictionary node = current(objectId);

        // An inheritable value that is not usable is removed, so the node falls back on the
        // value above it.
        COSBase[] withHere = inherit.clone();
        for (int i = 0; i < PageNodes.INHERITED.size(); i++) {
            COSBase here = usable(PageNodes.INHERITED.get(i),
                    node.getDictionaryObject(PageNodes.INHERITED.get(i)));
            if (here != null) {
                withHere[i] = here;
            } else if (node.getItem(PageNodes.INHERITED.get(i)) != null) {
                edit(objectId).removeItem(PageNodes.INHERITED.get(i));
            }
        }

        int count = 0;
        List<Integer> list = kids.get(objectId);
        for (int childId : list) {
            // A child is handled as a page unless it is a kept node within the depth cap.
            if (nodes.contains(childId) && depth + 1 < MAX_DEPTH) {
                count += normalize(childId, objectId, withHere, depth + 1);
            } else {
                page(childId, objectId, withHere);
                count++;
            }
        }

        // The new /Kids holds references to the working copies; by now every slot has been filled
        // by reattach.
        if (rewired.contains(objectId)) {
            COSArray relisted = new COSArray();
            for (int childId : list) {
                relisted.add(reference(childId));
            }
            edit(objectId).setItem(COSName.KIDS, relisted);
        }

        // A /Count that is not a direct integer, such as one held by reference, is rewritten as
        // well as a wrong one. Example: a node whose children are two pages and a node holding
        // three gets 5.
        if (!(node.getItem(COSName.COUNT) instanceof COSInteger declared)
                || declared.longValue() != count) {
            edit(objectId).setInt(COSName.COUNT, count);
            counts++;
        }

        if (!COSName.PAGES.equals(node.getCOSName(COSName.TYPE))) {
            edit(objectId).setItem(COSName.TYPE, COSName.PAGES);
        }
        // The parent link is set after the children are done, and the count is returned for the
        // parent's sum.
        parent(objectId, parentId);
        return count;
    }

    /** A value that would break rendering is discarded, as if it had never been there. */
    private static COSBase usable(COSName name, COSBase value) {
        if (COSName.MEDIA_BOX.equals(name)) {
            return box(value);
        }
        if (COSName.RESOURCES.equals(name)) {
            return value instanceof COSDictionary dict && !(dict instanceof COSStream) ? dict : null;
        }
        // A null value counts as absent.
        return value instanceof COSNull ? null : value;
    }

    /**
     * Writes a page's inherited values down, so that putting it under a new parent cannot lose
     * them.
     *
     * <p>Values it already has on its own dictionary are kept whatever they are. A page the walk
     * moved out from under its declared parent has its values taken from its own ancestry and
     * written down here rather than left to an ancestor it no longer has.
     */
    private void page(int objectId, int parentId, COSBase[] inherit) throws IOException {
        boolean relocated = moved.contains(objectId);
        for (int i = 0; i < PageNodes.INHERITED.size(); i++) {
            COSName name = PageNodes.INHERITED.get(i);
            // A page's own entry, usable or not, is never replaced here; an unmoved page relies on
            // its new ancestors and looks up its old ancestry only when they supply nothing.
            if (current(objectId).getItem(name) != null || (!relocated && inherit[i] != null)) {
                continue;
            }
            // Take the value from where it actually is, following the page's own ancestry.
            COSBase here = usable(name, inherited(objectId, name));
            if (here != null) {
                edit(objectId).setItem(name, copy(here));
            }
        }

        // Read after the loop, so a MediaBox just copied down counts.
        COSDictionary page = current(objectId);
        if (!COSName.PAGE.equals(page.getCOSName(COSName.TYPE))) {
            edit(objectId).setItem(COSName.TYPE, COSName.PAGE);
        }

        COSBase box = page.getDictionaryObject(COSName.MEDIA_BOX);
        // inherit[1] is read as the MediaBox and inherit[0] as the Resources, so
        // PageNodes.INHERITED must keep that order. The default applies when the page's own box is
        // present but unusable, or absent with no usable box above it.
        if (box(box) == null && (box != null || inherit[1] == null)) {
            // Falls back on the page's own CropBox, or else the default page size.
            COSArray crop = box(page.getDictionaryObject(COSName.CROP_BOX));
            // The CropBox is copied so the two entries do not share one array.
            edit(objectId).setItem(COSName.MEDIA_BOX, crop != null ? copy(crop) : letter());
            boxes++;
        }

        if (page.getItem(COSName.RESOURCES) == null && inherit[0] == null) {
            // A page with no resources anywhere gets an empty set.
            edit(objectId).setItem(COSName.RESOURCES, new COSDictionary());
        }
        parent(objectId, parentId);
    }

    /** The default page size, 612 x 792, for a page with nowhere to inherit a size from. */
    private static COSArray letter() {
        COSArray box = new COSArray();
        box.add(COSInteger.ZERO);
        box.add(COSInteger.ZERO);
        box.add(COSInteger.get(612));
        box.add(COSInteger.get(792));
        return box;
    }

    private void parent(int objectId, int parentId) throws IOException {
        COSBase current = current(objectId).getItem(COSName.PARENT);
        // Only the root is given -1, and the root must carry no /Parent.
        if (parentId < 0) {
            if (current != null) {
                edit(objectId).removeItem(COSName.PARENT);
            }
            return;
        }
        // Rewritten unless it is already a reference to the right id, so a correct link leaves the
        // object untouched and out of edited.
        if (!(current instanceof COSObject ref)
                || ref.getKey() == null
                || index.id(ref.getKey()) != parentId) {
            edit(objectId).setItem(COSName.PARENT, reference(parentId));
        }
    }

    /**
     * A value a page or one of its declared ancestors carries, following /Parent links.
     */
    private COSBase inherited(int objectId, COSName key) throws IOException {
        Set<Integer> seen = new HashSet<>();
        int current = objectId;
        // Stops at a missing parent, a repeated id or MAX_DEPTH steps, so a /Parent loop ends in
        // null rather than spinning.
        for (int depth = 0; current >= 0 && depth < MAX_DEPTH && seen.add(current); depth++) {
            COSDictionary node = current != objectId && !edited.containsKey(current)
                    && !created.contains(current) ? dict(current) : current(current);
            if (node == null) {
                return null;
            }
            // The first entry found wins even when unusable; callers filter it with usable or box,
            // so a bad value on a near ancestor hides a good one further up.
            COSBase value = node.getDictionaryObject(key);
            if (value != null) {
                return value;
            }
            current = node.getItem(COSName.PARENT) instanceof COSObject ref && ref.getKey() != null
                    ? index.id(ref.getKey())
                    : -1;
        }
        return null;
    }

    /** A usable MediaBox: four finite numbers spanning at least one point each way. */
    private static COSArray box(COSBase value) {
        if (!(value instanceof COSArray array) || array.size() != 4) {
            return null;
        }
        float[] bounds = new float[4];
        for (int i = 0; i < 4; i++) {
            // getObject dereferences, so numbers held by reference count too.
            if (!(array.getObject(i) instanceof COSNumber number) || !Float.isFinite(number.floatValue())) {
                return null;
            }
            bounds[i] = number.floatValue();
        }
        // abs lets the corners come in either order: [612 0 0 792] passes, while [0 0 0.5 792]
        // fails for being under one point wide.
        return Math.abs(bounds[2] - bounds[0]) >= 1 && Math.abs(bounds[3] - bounds[1]) >= 1
                ? array
                : null;
    }

    // --- objects ------------------------------------------------------------------------------

    private COSDictionary dict(int objectId) throws IOException {
        // Working copies come first, so a node edited or created earlier is seen with its changes.
        if (created.contains(objectId) || edited.containsKey(objectId)) {
            return current(objectId);
        }
        // Only ids the index gives kind 1 are loaded; any other id reads as absent.
        if (index.kind(objectId) != 1) {
            return null;
        }
        COSBase base = source.load(index.key(objectId));
        return base instanceof COSDictionary dict && !(dict instanceof COSStream)
                ? dict
                : null;
    }

    private COSDictionary current(int objectId) throws IOException {
        COSDictionary current = edited.get(objectId);
        return current != null ? current : dict(objectId);
    }

    private COSDictionary edit(int objectId) throws IOException {
        COSDictionary current = edited.get(objectId);
        if (current == null) {
            // Copy on write: the first edit puts the loaded dictionary's entries into a new one,
            // so the source's object is unchanged until commit; nested values are shared. The id
            // must load as a dictionary.
            current = new COSDictionary(dict(objectId));
            edited.put(objectId, current);
        }
        return current;
    }

    private int create(COSDictionary page) {
        // Generation 0 under the next free number, with the id the index gives that key; being put
        // in edited, the object is visible to dict and current at once and is committed with the
        // rest.
        int id = index.id(new COSObjectKey(next++, 0));
        created.add(id);
        edited.put(id, page);
        return id;
    }

    private COSObject reference(int objectId) throws IOException {
        COSDictionary value = current(objectId);
        // The value is the working copy, so the reference carries the edited version; an id with
        // no dictionary yields a reference to COSNull.
        return new COSObject(value != null ? value : COSNull.NULL, index.key(objectId));
    }

    private void commit() throws IOException {
        for (var entry : edited.entrySet()) {
            int objectId = entry.getKey();
            COSDictionary dict = entry.getValue();
            source.inject(index.key(objectId), dict);
            recorder.record(objectId, dict, null);
            // New objects go to roles.collect, kept nodes and placed pages to roles.page; any
            // other edit, such as to the catalog, is only injected and recorded.
            if (created.contains(objectId)) {
                roles.collect(objectId, dict);
            } else if (nodes.contains(objectId) || leaves.contains(objectId)) {
                roles.page(objectId, dict);
            }
        }
    }

    private static COSBase copy(COSBase value) {
        return copy(value, 0);
    }

    private static COSBase copy(COSBase value, int depth) {
        if (depth > MAX_DEPTH) {
            // Bounded against a value nested deep enough to exhaust the stack: better a shared
            // subobject than no output.
            return value;
        }
        if (value instanceof COSArray array) {
            COSArray copy = new COSArray();
            for (int i = 0; i < array.size(); i++) {
                copy.add(copy(array.get(i), depth + 1));
            }
            return copy;
        }
        if (value instanceof COSDictionary dict && !(dict instanceof COSStream)) {
            COSDictionary copy = new COSDictionary();
            for (var entry : dict.entrySet()) {
                copy.setItem(entry.getKey(), copy(entry.getValue(), depth + 1));
            }
            return copy;
        }
        // Streams and every other value, names, numbers and references alike, are returned shared.
        return value;
    }

    private static COSDictionary copy(COSDictionary dict) {
        // A copied node keeps references to the same children, so duplicating one does not
        // duplicate what it points at.
        return (COSDictionary) copy((COSBase) dict);
    }
}
