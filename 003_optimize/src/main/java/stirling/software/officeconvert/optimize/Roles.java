/*
 * Gathers signals while each top-level object is scanned and resolves them afterwards. collect
 * sets flags and groups in Index and records page tree nodes, form and pattern streams, Type 3
 * fonts, appearance locations, font program references and signature evidence, all as locations
 * rather than loaded objects. resolve then uses a Resolver to walk the page tree, Type 3 glyph
 * procedures and appearance dictionaries. That pass fills contexts with stream sets and the
 * resources they draw against, and marks which streams are drawn first on a page. collect must run
 * over the objects before resolve, because resolve reads only the collected maps and lists.
 */
package stirling.software.officeconvert.optimize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;

/**
 * Signals collected while scanning objects, resolved afterwards in a targeted pass that loads
 * only the objects it needs.
 */
final class Roles {
    /** Location as a path from a top-level object: names are keys, integers are indices. */
    record Loc(int holder, Object[] path) {
        /**
         * Returns a new Loc one level deeper. The path is copied, so the receiver's path is left
         * unchanged.
         */
        Loc child(Object segment) {
            Object[] deeper = java.util.Arrays.copyOf(path, path.length + 1);
            deeper[path.length] = segment;
            return new Loc(holder, deeper);
        }

        /**
         * The record default would compare the path arrays by reference. Comparing their contents
         * lets equal locations match as map keys and set members.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Loc l
                    && l.holder == holder
                    && java.util.Arrays.equals(l.path, path);
        }

        @Override
        public int hashCode() {
            return holder * 31 + java.util.Arrays.hashCode(path);
        }
    }

    /** A content-stream set and the definition its operators resolve fonts and images against. */
    record Context(int[] streams, Loc resources) {}

    private record Page(
            Loc kids,
            Loc contents,
            Loc resources,
            boolean leaf,
            boolean typed) {}

    private record Type3(Loc charProcs, Loc resources) {}

    /**
     * An empty path addresses the top-level object itself.
     */
    private static final Object[] HERE = new Object[0];
    private static final COSName PATTERN_TYPE = COSName.getPDFName("PatternType");
    private static final COSName CHAR_PROCS = COSName.getPDFName("CharProcs");
    private static final COSName TYPE3 = COSName.getPDFName("Type3");
    private static final COSName BYTE_RANGE = COSName.getPDFName("ByteRange");
    private static final COSName PG = COSName.getPDFName("Pg");
    private static final COSName FT = COSName.getPDFName("FT");

    /**
     * A dictionary with any of these /Type values is never value-like.
     */
    private static final Set<COSName> IDENTITY_TYPES =
            Set.of(
                    COSName.CATALOG,
                    COSName.PAGES,
                    COSName.PAGE,
                    COSName.ANNOT,
                    COSName.STRUCT_ELEM,
                    COSName.getPDFName("StructTreeRoot"),
                    COSName.getPDFName("OBJR"),
                    COSName.getPDFName("MCR"),
                    COSName.OUTLINES,
                    COSName.SIG,
                    COSName.OCG,
                    COSName.getPDFName("OCMD"),
                    COSName.getPDFName("Thread"),
                    COSName.getPDFName("Bead"),
                    COSName.getPDFName("Template"),
                    COSName.getPDFName("ObjStm"),
                    COSName.XREF,
                    COSName.getPDFName("DocTimeStamp"));

    /**
     * The presence of any of these keys also makes a dictionary not value-like.
     */
    private static final Set<COSName> IDENTITY_KEYS =
            Set.of(
                    COSName.PARENT,
                    COSName.P,
                    COSName.KIDS,
                    PG,
                    FT,
                    COSName.T,
                    COSName.RECT,
                    BYTE_RANGE);

    private static final COSName BEADS = COSName.getPDFName("B");
    /**
     * Matches both the attribute form pdfaid:part="1" and the element form <pdfaid:part>1,
     * capturing the single digit.
     */
    private static final java.util.regex.Pattern PDFA_PART =
            java.util.regex.Pattern.compile(
                    "pdfaid:part(?:\\s*=\\s*[\"']\\s*|\\s*>\\s*)(\\d)");

    private final Index index;

    /** Page tree nodes keyed by id, in the order they were collected. */
    private final java.util.Map<Integer, Page> pages = new java.util.LinkedHashMap<>();

    /** Pages carrying /B. */
    final Set<Integer> beaded = new java.util.TreeSet<>();

    /** Location of each stream's /Resources. */
    private final Map<Integer, Loc> streamResources = new HashMap<>();

    /**
     * Ids of streams with /Subtype /Form or /PatternType 1. Each later gets its own context.
     */
    private final Set<Integer> forms = new HashSet<>();
    private final List<Type3> type3 = new ArrayList<>();
    private final List<Loc> appearances = new ArrayList<>();

    /** Objects referenced as kids, font descriptors or appearance dictionaries. */
    final Set<Integer> indirect = new HashSet<>();

    /** Resources dictionaries found during the scan. */
    final List<Loc> resourceDicts = new ArrayList<>();

    /** Streams that belong to a drawing context. */
    final Set<Integer> content = new HashSet<>();

    /** Streams drawn first on their page. */
    private final Set<Integer> pageFirst = new HashSet<>();

    /** Streams drawn by anything other than as the first content of their own page. */
    private final Set<Integer> drawnElsewhere = new HashSet<>();

    /** FontFile2 streams. */
    final Set<Integer> trueType = new HashSet<>();

    /** Whether any font references an embedded font program. */
    boolean fontPrograms;

    /**
     * Set once any dictionary has /Type /Sig, or has both /ByteRange and /Contents.
     */
    boolean signed;

    Roles(Index index) {
        this.index = index;
    }

    /**
     * Arrays are flagged 1 and grouped as "~array". A dictionary is grouped as "Type/Subtype": for
     * example, /Type /Font /Subtype /TrueType gives "Font/TrueType", and a dictionary with neither
     * key gives "~/". For streams, metadata takes precedence over image, and image over form.
     */
    void collect(int id, COSBase object) {
        if (object instanceof COSArray) {
            index.flag(id, 1);
            index.group(id, "~array");
        }
        if (object instanceof COSDictionary dict) {
            if (valueLike(dict)) index.flag(id, 1);
            COSName type = dict.getCOSName(COSName.TYPE);
            COSName subtype = dict.getCOSName(COSName.SUBTYPE);
            index.group(
                    id,
                    (type == null ? "~" : type.getName())
                            + "/"
                            + (subtype == null ? "" : subtype.getName()));
            if (dict instanceof COSStream stream) {
                if (COSName.METADATA.equals(type)) {
                    index.flag(id, 8);
                } else if (COSName.IMAGE.equals(subtype)) {
                    index.flag(id, 4);
                } else if (COSName.FORM.equals(subtype)
                        || stream.getItem(PATTERN_TYPE)
                                instanceof COSInteger integer
                                && integer.intValue() == 1) {
                    forms.add(id);
                }
                Loc held = ref(new Loc(id, HERE), stream, COSName.RESOURCES);
                if (held != null) streamResources.put(id, held);
            } else if (COSName.PAGE.equals(type)
                    || COSName.PAGES.equals(type)
                    || dict.containsKey(COSName.KIDS)
                            && !dict.containsKey(COSName.NAMES)
                            && !dict.containsKey(COSName.NUMS)) {
                page(id, dict);
            }
            // Both branches walk the object, so nested dictionaries are inspected whatever the
            // top-level kind.
            walk(id, object);
        } else {
            walk(id, object);
        }
    }

    /** Captures a page tree node from its dictionary. */
    void page(int id, COSDictionary dict) {
        // The id is also removed when /B is absent, so recapturing a node keeps beaded current.
        if (dict.containsKey(BEADS)) beaded.add(id);
        else beaded.remove(id);
        Loc at = new Loc(id, HERE);
        COSName type = dict.getCOSName(COSName.TYPE);
        // leaf holds for a typed /Page or any node without /Kids. typed needs both a /Page type
        // and no /Kids.
        pages.put(
                id,
                new Page(
                        ref(at, dict, COSName.KIDS),
                        ref(at, dict, COSName.CONTENTS),
                        ref(at, dict, COSName.RESOURCES),
                        COSName.PAGE.equals(type) || !dict.containsKey(COSName.KIDS),
                        COSName.PAGE.equals(type) && !dict.containsKey(COSName.KIDS)));
    }

    /** Objects typed as /Page without /Kids, in collection order. */
    List<Integer> pageObjects() {
        List<Integer> result = new ArrayList<>();
        for (var entry : pages.entrySet()) {
            if (entry.getValue().typed) result.add(entry.getKey());
        }
        return result;
    }

    /** Where the value under key lives: its own object when indirect, else a path below parent; null when absent. */
    private Loc ref(Loc parent, COSDictionary dict, COSName key) {
        COSBase value = dict.getItem(key);
        // A reference without a key is treated like a direct value and located by path under
        // parent.
        if (value instanceof COSObject hop && hop.getKey() != null) {
            return new Loc(index.id(hop.getKey()), HERE);
        }
        return value == null || value instanceof COSNull ? null : parent.child(key);
    }

    /**
     * Works as a stack, so siblings are visited in reverse push order. dictionary runs for every
     * dictionary reached, including one at depth 64 whose children are not pushed. References are
     * not followed, because a COSObject is neither a dictionary nor an array.
     */
    private void walk(int id, COSBase object) {
        // Iterative; containers nested deeper than 64 levels are not descended into.
        java.util.ArrayDeque<Object[]> work = new java.util.ArrayDeque<>();
        work.push(new Object[] {object, new Loc(id, HERE), 0});
        while (!work.isEmpty()) {
            Object[] top = work.pop();
            COSBase node = (COSBase) top[0];
            Loc at = (Loc) top[1];
            int depth = (Integer) top[2];
            if (node instanceof COSDictionary dict) {
                dictionary(at, dict);
                if (depth < 64) {
                    for (Map.Entry<COSName, COSBase> entry : dict.entrySet()) {
                        if (entry.getValue() instanceof COSDictionary
                                || entry.getValue() instanceof COSArray) {
                            work.push(new Object[] {
                                entry.getValue(), at.child(entry.getKey()), depth + 1
                            });
                        }
                    }
                }
            } else if (node instanceof COSArray array && depth < 64) {
                for (int k = 0; k < array.size(); k++) {
                    COSBase member = array.get(k);
                    if (member instanceof COSDictionary || member instanceof COSArray) {
                        work.push(new Object[] {member, at.child(k), depth + 1});
                    }
                }
            }
        }
    }

    /**
     * Records what a single dictionary reveals. Kids, font descriptors and indirect appearance
     * dictionaries go into indirect; FontFile2 targets go into trueType; resources, Type 3 fonts
     * and appearances are kept as locations for resolve.
     */
    private void dictionary(Loc at, COSDictionary dict) {
        if (dict.getItem(COSName.KIDS) instanceof COSArray kids) {
            for (int k = 0; k < kids.size(); k++) {
                if (kids.get(k) instanceof COSObject member && member.getKey() != null) {
                    indirect.add(index.id(member.getKey()));
                }
            }
        }
        if (dict.getItem(COSName.FONT_DESC) instanceof COSObject descriptor && descriptor.getKey() != null) {
            indirect.add(index.id(descriptor.getKey()));
        }
        if (dict.getItem(COSName.FONT_FILE2) instanceof COSObject program && program.getKey() != null) {
            trueType.add(index.id(program.getKey()));
            fontPrograms = true;
        }
        // FontFile and FontFile3 references set fontPrograms without adding to trueType.
        fontPrograms |=
                dict.getItem(COSName.FONT_FILE) instanceof COSObject
                        || dict.getItem(COSName.FONT_FILE3) instanceof COSObject;
        Loc resources = ref(at, dict, COSName.RESOURCES);
        if (resources != null) resourceDicts.add(resources);
        if (COSName.SIG.equals(dict.getCOSName(COSName.TYPE))
                || dict.containsKey(BYTE_RANGE) && dict.containsKey(COSName.CONTENTS)) {
            signed = true;
        }
        if (TYPE3.equals(dict.getCOSName(COSName.SUBTYPE)) && dict.containsKey(CHAR_PROCS)) {
            type3.add(new Type3(ref(at, dict, CHAR_PROCS), resources));
        }
        Loc apLoc = ref(at, dict, COSName.AP);
        if (apLoc != null) {
            // Only an appearance dictionary that is its own object is recorded as indirect. A
            // direct one stays a path below its holder.
            if (apLoc.path.length == 0) indirect.add(apLoc.holder);
            appearances.add(apLoc);
        }
    }

    /**
     * The page tree runs first so that content and pageFirst are filled before appearance checks
     * content. The catalog's /Pages must resolve to a whole object; a direct /Pages dictionary
     * inside the catalog is not walked. Type 3 glyph streams get the font's resources location,
     * which may be null.
     */
    void resolve(Resolver resolve, int rootNumber) throws IOException {
        Resolver.Found walkedRoot = resolve.find(new Loc(rootNumber, new Object[] {COSName.PAGES}));
        if (walkedRoot != null && walkedRoot.loc().path.length == 0) {
            walkPages(resolve, walkedRoot.loc().holder);
        }

        for (int form : forms) context(form, streamResources.get(form));

        for (Type3 font : type3) {
            Resolver.Found procs =
                    font.charProcs == null ? null : resolve.find(font.charProcs);
            if (procs == null || !(procs.value() instanceof COSDictionary set)) continue;
            for (COSBase glyph : set.getValues()) {
                if (glyph instanceof COSObject g && g.getKey() != null) {
                    context(index.id(g.getKey()), font.resources);
                }
            }
        }

        for (Loc apDict : appearances) {
            Resolver.Found found = resolve.find(apDict);
            if (found == null || !(found.value() instanceof COSDictionary aps)) continue;
            for (COSName state :
                    List.of(COSName.N, COSName.R, COSName.D)) {
                COSBase entry = aps.getItem(state);
                if (entry instanceof COSObject e && e.getKey() != null) {
                    int n = index.id(e.getKey());
                    // Kind 3 is the stream code that Recorder also writes. An /N, /R or /D entry
                    // that is itself a stream is a single appearance.
                    if (index.kind(n) == 3) {
                        appearance(n);
                        continue;
                    }
                    indirect.add(n);
                    // Otherwise the entry is a state dictionary held as its own object. It is
                    // loaded so its per-state streams can be scanned below.
                    entry = resolve.load(n);
                }
                if (entry instanceof COSDictionary set && !(entry instanceof COSStream)) {
                    for (COSBase stream : set.getValues()) {
                        if (stream instanceof COSObject s && s.getKey() != null) {
                            int n = index.id(s.getKey());
                            if (index.kind(n) == 3) appearance(n);
                        }
                    }
                }
            }
        }
    }

    /** Marks an appearance stream as drawn elsewhere and gives it a context unless it has one. */
    private void appearance(int stream) {
        drawnElsewhere.add(stream);
        // Streams already in a context from the page tree or forms are not given a second one,
        // though they are still marked drawn elsewhere.
        if (!content.contains(stream)) context(stream, streamResources.get(stream));
    }

    /** Drawn by anything other than its own page's initial content. */
    private void context(int stream, Loc resources) {
        drawnElsewhere.add(stream);
        pageContext(stream, resources);
    }

    /**
     * True only when the stream was collected as first page content and nothing else draws it.
     */
    boolean startsInDefaultState(int group) {
        return pageFirst.contains(group) && !drawnElsewhere.contains(group);
    }

    /** Adds a single-stream context when the object is a stream. */
    private void pageContext(int stream, Loc resources) {
        if (index.kind(stream) != 3) return;
        content.add(stream);
        contexts.add(new Context(new int[] {stream}, resources));
    }

    /**
     * Each entry pairs a stream set with its resources location. A page whose /Contents is an
     * array of streams gives one multi-stream entry.
     */
    final List<Context> contexts = new ArrayList<>();

    /**
     * Depth-first traversal with two parallel stacks: node ids and the resources inherited from
     * above. Kids are pushed in reverse so they pop in array order. seen skips repeated or cyclic
     * kids, and ids not captured as page nodes are ignored. A node's own /Resources replaces the
     * inherited one. For example, node 3 with resources at Loc(3, [/Resources]) passes that
     * location to a kid that has none.
     */
    private void walkPages(Resolver resolve, int root) throws IOException {
        Set<Integer> seen = new HashSet<>();
        java.util.ArrayDeque<Integer> work = new java.util.ArrayDeque<>();
        java.util.ArrayDeque<Loc> inherited = new java.util.ArrayDeque<>();
        Loc noneInherited = new Loc(-1, HERE);
        work.push(root);
        inherited.push(noneInherited);
        while (!work.isEmpty()) {
            int id = work.pop();
            Loc above = inherited.pop();
            Page page = pages.get(id);
            if (page == null || !seen.add(id)) continue;
            Loc resources = page.resources != null ? page.resources : above;
            if (!page.leaf) {
                Resolver.Found kids =
                        page.kids == null ? null : resolve.find(page.kids);
                if (kids != null && kids.value() instanceof COSArray array) {
                    for (int k = array.size() - 1; k >= 0; k--) {
                        if (array.get(k) instanceof COSObject member && member.getKey() != null) {
                            work.push(index.id(member.getKey()));
                            inherited.push(resources);
                        }
                    }
                }
                continue;
            }
            // The sentinel is compared by identity, so only a leaf with no resources anywhere
            // above it gets null.
            Loc pageResources = resources == noneInherited ? null : resources;
            Resolver.Found contents =
                    page.contents == null ? null : resolve.find(page.contents);
            if (contents == null) continue;
            // A single indirect stream is the page's first drawing and forms a one-stream context.
            if (contents.loc().path.length == 0
                    && index.kind(contents.loc().holder) == 3) {
                pageFirst.add(contents.loc().holder);
                pageContext(contents.loc().holder, pageResources);
                continue;
            }
            // In an array, the first stream goes to pageFirst and the rest to drawnElsewhere. For
            // example, [12 0 R, 13 0 R] gives the context {12, 13}. If any member is not an
            // indirect stream, the members still join content but no context is added.
            if (!(contents.value() instanceof COSArray array)) continue;
            int[] memberStreams = new int[array.size()];
            boolean allStreams = true;
            for (int k = 0; k < array.size(); k++) {
                if (array.get(k) instanceof COSObject member
                        && member.getKey() != null
                        && index.kind(index.id(member.getKey())) == 3) {
                    memberStreams[k] = index.id(member.getKey());
                    content.add(memberStreams[k]);
                    (k == 0 ? pageFirst : drawnElsewhere).add(memberStreams[k]);
                } else {
                    allStreams = false;
                }
            }
            if (allStreams && memberStreams.length > 0) {
                contexts.add(new Context(memberStreams, pageResources));
            }
        }
    }

    /**
     * Arrays and streams always count as value-like. A dictionary counts unless its type or one of
     * its keys is in the identity sets, so a plain font dictionary is value-like and one with
     * /Rect is not. Any other value does not count.
     */
    static boolean valueLike(COSBase base) {
        if (base instanceof COSArray) return true;
        if (base instanceof COSDictionary dict) {
            if (base instanceof COSStream) return true;
            COSName type = dict.getCOSName(COSName.TYPE);
            if (type != null && IDENTITY_TYPES.contains(type)) return false;
            for (COSName key : IDENTITY_KEYS) {
                if (dict.containsKey(key)) return false;
            }
            return true;
        }
        return false;
    }

    /** The PDF/A part from the declared XMP (first 4 MiB); 0 when none or unreadable. */
    static int pdfaPart(COSDictionary catalog) {
        if (!(catalog.getDictionaryObject(COSName.METADATA) instanceof COSStream metadata)) {
            return 0;
        }
        // At most 4 << 20 = 4,194,304 bytes are read and decoded as UTF-8. Only the first match
        // counts, and any I/O or runtime failure gives 0.
        try (var stream = metadata.createInputStream()) {
            String xmp =
                    new String(stream.readNBytes(4 << 20), java.nio.charset.StandardCharsets.UTF_8);
            var match = PDFA_PART.matcher(xmp);
            return match.find() ? match.group(1).charAt(0) - '0' : 0;
        } catch (IOException | RuntimeException ignored) {
            return 0;
        }
    }

    /** The image's row layout, or null when it cannot be stated exactly. */
    static Predictors.Layout layout(COSStream image) {
        if (!COSName.IMAGE.equals(image.getCOSName(COSName.SUBTYPE))) return null;
        int width = image.getInt(COSName.WIDTH, image.getInt(COSName.W, -1));
        if (width < 1 || width > 1 << 24) return null;
        if (image.getBoolean(COSName.IMAGE_MASK, image.getBoolean(COSName.IM, false))) {
            return new Predictors.Layout(1, 1, width);
        }
        int bits = image.getInt(COSName.BITS_PER_COMPONENT, image.getInt(COSName.BPC, -1));
        int planes = components(image.getDictionaryObject(COSName.COLORSPACE, COSName.CS), 0);
        if (planes < 1 || bits != 1 && bits != 2 && bits != 4 && bits != 8 && bits != 16) {
            return null;
        }
        return new Predictors.Layout(planes, bits, width);
    }

    /**
     * Returns the number of components per sample, or -1 when unknown. Indexed and Separation
     * count 1 because each sample is a single index or tint. ICCBased reads /N from its profile,
     * and DeviceN counts its colorant names. Unrecognised names such as Pattern give -1.
     */
    private static int components(COSBase space, int depth) {
        if (depth > 4) return -1;
        if (space instanceof COSName name) {
            return switch (name.getName()) {
                case "DeviceRGB", "CalRGB", "RGB", "Lab" -> 3;
                case "DeviceCMYK", "CMYK" -> 4;
                case "DeviceGray", "CalGray", "G", "Indexed", "I", "Separation" -> 1;
                default -> -1;
            };
        }
        if (!(space instanceof COSArray array) || array.size() == 0) return -1;
        if (!(array.getObject(0) instanceof COSName family)) return -1;
        return switch (family.getName()) {
            case "ICCBased" ->
                    array.size() > 1 && array.getObject(1) instanceof COSStream profile
                            ? profile.getInt(COSName.N, -1)
                            : -1;
            case "CalRGB", "Lab" -> 3;
            case "CalGray", "Indexed", "I", "Separation" -> 1;
            case "DeviceN" ->
                    array.size() > 1 && array.getObject(1) instanceof COSArray names
                            ? names.size()
                            : -1;
            // A one-element array such as [/DeviceGray] falls back to the name table. depth caps
            // the recursion.
            default -> array.size() == 1 ? components(family, depth + 1) : -1;
        };
    }
}
