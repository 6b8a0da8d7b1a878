/*
 * Decides which embedded font programs can be shrunk, and builds the smaller streams. of() reads
 * every content context and records, through CodeReader, the codes each font shows. It counts how
 * many read font maps name each font. plan() then keeps only fonts whose every stored reference
 * comes from those maps, groups them by the program their descriptor names, and drops any program
 * whose chain objects are referenced from outside. Callers then call prepare() for each program id
 * and run the returned Work; apply() publishes a CFF conversion by moving the descriptor key. The
 * shared codes map shrinks as programs are prepared, and any failure leaves the affected programs
 * whole.
 */
package stirling.software.officeconvert.optimize;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType0;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1CFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.font.encoding.MacOSRomanEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.StandardEncoding;

import stirling.software.officeconvert.extract.BrotliBudget;
import stirling.software.officeconvert.extract.PdfFiles;
import stirling.software.officeconvert.fonts.CffSubset;
import stirling.software.officeconvert.fonts.CodeReader;
import stirling.software.officeconvert.fonts.Type1Subset;
import stirling.software.officeconvert.fonts.Type1ToCff;

/**
 * Shrinks embedded font programs to the glyphs the document's text shows. The codes each font
 * shows are collected from the content streams, and a program is rebuilt only when every font
 * using it was read in full and nothing outside those fonts' chains references them.
 *
 * <p>TrueType programs are subset, CFF programs hollowed, and Type 1 programs hollowed or
 * converted to CFF, whichever deflates smaller.
 */
final class Fonts {
    /** Once a font has this many distinct codes it is left whole rather than scanned further. */
    static final int MAX_CODES_PER_FONT = 70_000;

    /** Stream subtype of a bare CFF font program. */
    private static final COSName TYPE1C = COSName.getPDFName("Type1C");
    /**
     * Stream subtype of a CFF program holding a CID-keyed font; cff() accepts only this subtype or
     * TYPE1C.
     */
    private static final COSName CID_FONT_TYPE0C = COSName.getPDFName("CIDFontType0C");
    /**
     * Dropped from the copied stream dictionary, together with the filter and length keys, when
     * work() assembles the rebuilt stream.
     */
    private static final COSName DL = COSName.getPDFName("DL");
    /**
     * The three descriptor keys that can name an embedded program. chain() rejects a descriptor
     * that names more than one of them, and work() picks the shrinking method from the key that
     * was found.
     */
    private static final List<COSName> PROGRAM_KEYS =
            List.of(COSName.FONT_FILE2, COSName.FONT_FILE, COSName.FONT_FILE3);
    /**
     * Offsets added to each shown code before it is looked up in every cmap subtable of a simple
     * TrueType font: code 0x41 is tried as 0x41, 0xF041, 0xF141 and 0xF241.
     */
    private static final int[] SYMBOL_RANGES = {0x0000, 0xF000, 0xF100, 0xF200};

    /** Glyph names of MacOSRomanEncoding mapped back to their codes (first code wins). */
    private static final Map<String, Integer> MAC_ROMAN = new HashMap<>();

    static {
        // Filled once when the class loads and only read afterwards, by simpleGlyphs().
        MacOSRomanEncoding.INSTANCE
                .getCodeToNameMap()
                .forEach((code, name) -> MAC_ROMAN.putIfAbsent(name, code));
    }

    /**
     * These fields are null in the plan from none(). That plan has no programs, so prepare()
     * returns before it touches any of them.
     */
    private final Index index;
    private final Source source;
    private final Recorder recorder;
    /**
     * Pending cleanup removals by holder object id. names() skips the font entries they delete,
     * and rename() applies them to an object before recording it.
     */
    private final Map<Integer, List<Cleanup.Removal>> removals;
    /**
     * Passed on to the content and program decoders, so reading the document for usage and for
     * rebuilding shares one budget.
     */
    private final BrotliBudget budget;

    /** A font using a program: its id, where its descriptor sits, and the objects leading there. */
    private record User(int font, Roles.Loc descriptor, List<Integer> chain) {}

    /**
     * A program's descriptor key and its fonts. Only plan() builds one, and only for a program
     * that passed every check.
     */
    private record Program(COSName key, List<User> users) {}

    /** A candidate reaching the descriptor: the program it names, where, and through what. */
    private record Chain(int program, COSName key, Roles.Loc descriptor, List<Integer> objects) {}

    /** One dictionary link: where it sits and the value it holds. */
    private record Step(Roles.Loc at, COSBase value) {}

    /** A reference from one object to another. */
    private interface Reference {
        /**
         * Called once per stored reference, with the id of the object holding it and the id it
         * points to.
         */
        void found(int from, int to);
    }

    /** Shown codes by font id, dropped once the font's program is prepared. */
    private final Map<Integer, Set<Integer>> codes = new HashMap<>();

    /** Code readers by font id, used while the usage is collected. */
    private final Map<Integer, CodeReader> readers = new HashMap<>();

    /** Fonts whose code record hit the limit; their programs are left whole. */
    private final Set<Integer> overflowing = new HashSet<>();

    /**
     * Programs to rewrite, by object id. prepare() removes each entry as it takes it, so a program
     * is prepared at most once.
     */
    private final Map<Integer, Program> programs = new HashMap<>();

    private Fonts(
            Index index,
            Source source,
            Recorder recorder,
            Map<Integer, List<Cleanup.Removal>> removals,
            BrotliBudget budget) {
        this.index = index;
        this.source = source;
        this.recorder = recorder;
        this.removals = removals;
        this.budget = budget;
    }

    /** A plan that rewrites no program. */
    static Fonts none() {
        // Its programs map is empty, so every prepare() on this plan returns null.
        return new Fonts(null, null, null, Map.of(), null);
    }

    /**
     * Collect the usage that can justify rewriting a program. A failure anywhere leaves every
     * program whole; it never abandons the document.
     */
    static Fonts of(
            Roles roles,
            Resolver resolver,
            Source source,
            Index index,
            Roles.Loc pageFonts,
            Recorder recorder,
            Map<Integer, List<Cleanup.Removal>> removals,
            BrotliBudget budget)
            throws IOException {
        // When roles reports no font programs, no usage is collected at all.
        if (!roles.fontPrograms) {
            return none();
        }
        var plan = new Fonts(index, source, recorder, removals, budget);
        try {
            // A null usage means some content could not be fully followed, so plan() is never
            // called and programs stays empty.
            var usage = plan.usage(roles, resolver, pageFonts);
            if (usage != null) {
                plan.plan(usage);
            }
        } catch (InterruptedIOException stopping) {
            // An interruption is rethrown rather than treated as a failed plan.
            throw stopping;
        } catch (IOException | RuntimeException e) {
            // Any other failure discards the whole plan, so every program stays whole; the
            // interruption check runs before that.
            PdfFiles.stopIfInterrupted();
            plan.programs.clear();
        }
        // Code records are kept only for fonts of planned programs, which frees the rest before
        // any prepare() runs.
        plan.codes.keySet().retainAll(plan.users());
        plan.readers.clear(); // readers are only needed while the usage is collected.
        return plan;
    }

    /** The fonts still wanting their code records, so nothing else is paid for. */
    private Set<Integer> users() {
        var needed = new HashSet<Integer>();
        for (var program : programs.values()) {
            for (var user : program.users) {
                needed.add(user.font);
            }
        }
        return needed;
    }

    /**
     * How many font maps read by the content reference each font id.
     *
     * @return use counts by font id; {@code null} when some content cannot be fully interpreted.
     */
    private Map<Integer, Integer> usage(Roles roles, Resolver resolver, Roles.Loc pageFonts)
            throws IOException {
        // Font maps read by some content stream, by where they sit.
        var useAt = new HashMap<Roles.Loc, Map<COSName, Integer>>();
        var resourceAt = new HashSet<Roles.Loc>();
        // Counts contexts so that interruption is polled once every 64 of them: the mask 63 lets
        // the check fire at 64, 128 and so on.
        int visited = 0;
        for (var context : roles.contexts) {
            if (((++visited) & 63) == 0) {
                PdfFiles.stopIfInterrupted();
            }
            // A context with no resources reference, or one that does not resolve to a dictionary,
            // is read with no named fonts.
            Resolver.Found located =
                    context.resources() == null ? null : resolver.find(context.resources());
            var resources = located != null && located.value() instanceof COSDictionary r ? r : null;
            Cleanup.Sub fonts = null;
            if (resources != null) {
                // remembered so the pass below can tell which resource dictionaries content read.
                resourceAt.add(located.loc());
                // Only the /Font sub-dictionary is used to map the resource names the content
                // selects to font ids.
                fonts = Cleanup.sub(resolver, index, located.loc(), resources, COSName.FONT);
            }
            // With no font map the names are empty, so the record callback answers false for any
            // font the content selects.
            var names = fonts == null ? Map.<COSName, Integer>of() : names(fonts);
            // A null content ends usage collection with null, so no program is rewritten.
            var content = Cleanup.content(source, index, context.streams(), budget);
            if (content == null) {
                return null;
            }
            // graphics-state names the content applies; one that may set a font defeats the record.
            var selected = new HashSet<COSName>();
            // The callback maps each selected resource name to a font id and records the shown
            // bytes. It answers false when the name is missing from the map or record() rejects
            // the font.
            var readText =
                    Content.text(
                            content,
                            (font, before) -> {
                                var recorded = names.get(font);
                                return recorded != null && record(recorded, before);
                            },
                            selected);
            // If text reading fails, or a graphics state may switch fonts, the codes per font are
            // incomplete, so usage is abandoned entirely.
            if (!readText || setsFont(resources, selected)) {
                return null;
            }
            if (fonts != null) {
                // putIfAbsent counts a font map that several contexts share only once, however
                // many contexts read it.
                useAt.putIfAbsent(fonts.loc(), names);
            }
        }
        // font maps also reachable from resources no content was read through (and the page's
        // own font map) are not counted: their use is not fully known.
        var vantages = new ArrayList<Roles.Loc>();
        if (pageFonts != null) {
            vantages.add(pageFonts);
        }
        vantages.addAll(roles.resourceDicts);
        for (var vantage : vantages) {
            Resolver.Found located = resolver.find(vantage);
            if (located == null || !(located.value() instanceof COSDictionary r)) {
                continue;
            }
            // The != compares identity, and the page map is added to the list as the same object,
            // so the page's own map is never skipped here.
            if (resourceAt.contains(located.loc()) && vantage != pageFonts) {
                continue;
            }
            var fonts = Cleanup.sub(resolver, index, located.loc(), r, COSName.FONT);
            if (fonts != null) {
                // Each font this map names loses the map's count. Such a font either drops out of
                // the result or no longer matches its total of stored references in plan().
                useAt.remove(fonts.loc());
            }
        }
        // Example: a font named in two counted maps gets 2, and plan() then requires exactly 2
        // stored references to it.
        var byFont = new HashMap<Integer, Integer>();
        for (var names : useAt.values()) {
            for (int font : names.values()) {
                byFont.merge(font, 1, Integer::sum);
            }
        }
        return byFont;
    }

    /** Font resource names and the font ids they reference, skipping the entries cleanup removes. */
    private Map<COSName, Integer> names(Cleanup.Sub fonts) {
        var dead = new HashSet<COSName>();
        for (var removal : removals.getOrDefault(fonts.loc().holder(), List.of())) {
            // Only removals on this font map's exact path apply; removals elsewhere in the same
            // holder object are ignored.
            if (Arrays.equals(removal.path(), fonts.loc().path())) {
                dead.addAll(removal.keys());
            }
        }
        var names = new HashMap<COSName, Integer>();
        for (var entry : fonts.dict().entrySet()) {
            // Only indirect references are kept, because grouping relies on object ids. A direct
            // font dictionary gets no entry, so showing text with it fails the record.
            if (!dead.contains(entry.getKey())
                    && entry.getValue() instanceof COSObject ref
                    && ref.getKey() != null) {
                names.put(entry.getKey(), index.id(ref.getKey()));
            }
        }
        return names;
    }

    /** Whether a graphics state the content applies may set a font, or cannot be checked. */
    private static boolean setsFont(COSDictionary resources, Set<COSName> selected) {
        // When the content applies no graphics state, the recorded fonts stand.
        if (selected.isEmpty()) {
            return false;
        }
        // If there is no ExtGState dictionary to look the names up in, the states count as
        // possibly setting a font.
        if (resources == null
                || !(resources.getDictionaryObject(COSName.EXT_G_STATE) instanceof COSDictionary gs)) {
            return true;
        }
        for (var state : selected) {
            // A name missing from the map, a value that is not a dictionary, or a state with a
            // /Font entry each counts as setting a font.
            if (!(gs.getDictionaryObject(state) instanceof COSDictionary one)
                    || one.containsKey(COSName.FONT)) {
                return true;
            }
        }
        return false;
    }

    /** Record a shown string's codes into a font's usage set. */
    private boolean record(int font, byte[] show) {
        var codes = this.codes.computeIfAbsent(font, f -> new HashSet<>());
        // The size is checked before this string is read. Returning true keeps the content reading
        // going while the font is marked to be left whole.
        if (codes.size() >= MAX_CODES_PER_FONT) {
            overflowing.add(font);
            return true;
        }
        var reader = readers.get(font);
        if (reader == null) {
            // A font that cannot be loaded, or that loads as a stream, rejects the show, and that
            // makes the whole usage collection fail.
            if (!(source(font) instanceof COSDictionary dict) || dict instanceof COSStream) {
                return false;
            }
            // The reader is built once per font and cached for later shows of the same font.
            reader = CodeReader.of(dict);
            readers.put(font, reader);
        }
        // Single-byte fonts take every byte as a code: the bytes 0x41 0xE9 record 65 and 233.
        if (!reader.multiByte()) {
            for (byte code : show) {
                codes.add(code & 0xFF);
            }
            return true;
        }
        var in = new ByteArrayInputStream(show);
        // available() on a ByteArrayInputStream is exactly the count of unread bytes, so the loop
        // ends once the string has been consumed.
        while (in.available() > 0) {
            try {
                codes.add(reader.read(in));
            } catch (IOException truncated) {
                return true; // the codes read so far still count.
            }
        }
        return true;
    }

    /**
     * Loads an object by id. Any load failure gives null, which record(), chain() and work() each
     * treat as a font or program that cannot be used.
     */
    private COSBase source(int id) {
        try {
            return source.load(index.key(id));
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    /**
     * Group the precisely-used fonts by embedded program, and keep only the programs that can be
     * rewritten safely.
     */
    private void plan(Map<Integer, Integer> uses) throws IOException {
        // a font qualifies only if every stored reference to it comes from a font map counted above.
        var totals = new HashMap<Integer, Integer>();
        // Every used font starts at zero, so references() has it as a target and a font with no
        // stored reference keeps an explicit 0.
        for (int font : uses.keySet()) {
            totals.put(font, 0);
        }
        references(
                totals.keySet(),
                (holder, target) -> totals.merge(target, 1, Integer::sum));
        var users = new LinkedHashMap<Integer, List<User>>();
        var keyByProgram = new HashMap<Integer, COSName>();
        var split = new HashSet<Integer>();
        for (var entry : uses.entrySet()) {
            PdfFiles.stopIfInterrupted();
            int font = entry.getKey();
            var codes = this.codes.get(font);
            // Example: uses says 2 but references() found 3 holders, so a third referrer that
            // content reading never covered rules the font out. So do fonts with no codes or with
            // an overflowing record.
            if (!entry.getValue().equals(totals.get(font))
                    || codes == null
                    || codes.isEmpty()
                    || overflowing.contains(font)) {
                continue;
            }
            Chain chain = chain(font);
            if (chain == null) {
                continue;
            }
            int program = chain.program();
            COSName key = chain.key();
            var user = new User(font, chain.descriptor(), List.copyOf(chain.objects()));
            // The first key seen for a program is kept. A later font that reaches the same program
            // through another descriptor key marks it as split.
            var seen = keyByProgram.putIfAbsent(program, key);
            if (seen != null && !seen.equals(key)) {
                split.add(program);
            }
            users.computeIfAbsent(program, p -> new ArrayList<>()).add(user);
        }
        users.keySet().removeAll(split); // two program keys over one blob: ambiguous, left whole.

        // the program and every link below each of its fonts must be referenced only from within
        // the program's own chains; anything else may show glyphs the record never saw.
        var near = new HashSet<>(users.keySet());
        for (var group : users.values()) {
            for (var user : group) {
                near.addAll(user.chain.subList(1, user.chain.size()));
            }
        }
        var referrers = new HashMap<Integer, List<Integer>>();
        references(near, (holder, target) ->
                referrers.computeIfAbsent(target, t -> new ArrayList<>()).add(holder));
        for (var entry : users.entrySet()) {
            var own = new HashSet<Integer>();
            var critical = new HashSet<Integer>();
            // The program id is critical too, so any other descriptor or object pointing at the
            // program rules it out.
            critical.add(entry.getKey());
            for (var user : entry.getValue()) {
                own.addAll(user.chain);
                // the font itself is referenced from font maps; only what lies below it is checked.
                critical.addAll(user.chain.subList(1, user.chain.size()));
            }
            var pure = true;
            for (int critic : critical) {
                for (int holder : referrers.getOrDefault(critic, List.of())) {
                    // One referrer outside this program's own chains clears pure; &= keeps
                    // scanning without an early exit.
                    pure &= own.contains(holder);
                }
            }
            if (pure) {
                // The Program is built from the first key recorded for this id. Split programs
                // were removed earlier, so every user agrees on that key.
                programs.put(
                        entry.getKey(), new Program(keyByProgram.get(entry.getKey()), entry.getValue()));
            }
        }
    }

    /** Every stored reference landing on one of {@code targets}, from the object that holds it. */
    private void references(Set<Integer> targets, Reference post) throws IOException {
        // Walks every indexed object as a possible holder and polls for interruption once every
        // 4096 holders.
        int objects = index.size();
        for (int holder = 0; holder < objects; holder++) {
            if ((holder & 4095) == 0) {
                PdfFiles.stopIfInterrupted();
            }
            int holes = index.holeCount(holder);
            for (int k = 0; k < holes; k++) {
                int target = index.holeRef(holder, k);
                // Negative hole targets are skipped, so they never reach the callback.
                if (target >= 0 && targets.contains(target)) {
                    post.found(holder, target);
                }
            }
        }
    }

    /** Walk one font's chain to its descriptor and the one embedded program it names. */
    private Chain chain(int font) throws IOException {
        // Holds the font id first, then each referenced object passed through on the way to the
        // descriptor, in the order they are met.
        var chain = new ArrayList<Integer>();
        chain.add(font);
        if (!(source(font) instanceof COSDictionary dict) || dict instanceof COSStream) {
            return null;
        }
        // A location with an empty path addresses the font object itself. Later steps either
        // extend it or restart at a referenced object.
        var at = new Roles.Loc(font, new Object[0]);
        var subtype = dict.getCOSName(COSName.SUBTYPE);
        if (COSName.TYPE0.equals(subtype)) {
            // a Type0 font's descriptor sits in its single descendant font.
            var link = step(at, dict, COSName.DESCENDANT_FONTS, chain);
            // Exactly one descendant is required; an empty or longer array leaves the font whole.
            if (link == null || !(link.value() instanceof COSArray fonts) || fonts.size() != 1) {
                return null;
            }
            var location = link.at();
            COSBase below = fonts.get(0);
            // A referenced descendant starts a new location at its own object; a direct one is
            // addressed as element 0 under the array's location.
            if (below instanceof COSObject ref && ref.getKey() != null) {
                int objectId = index.id(ref.getKey());
                chain.add(objectId);
                at = new Roles.Loc(objectId, new Object[0]);
                below = source(objectId);
            } else {
                at = location.child(0);
            }
            if (!(below instanceof COSDictionary child) || below instanceof COSStream) {
                return null;
            }
            dict = child;
        } else if (!COSName.TRUE_TYPE.equals(subtype) && !COSName.TYPE1.equals(subtype)) {
            return null;
        }
        // The descriptor is reached through the descendant for Type0 and through the font itself
        // otherwise, and a referenced descriptor joins the chain.
        var descriptorLink = step(at, dict, COSName.FONT_DESC, chain);
        if (descriptorLink == null
                || !(descriptorLink.value() instanceof COSDictionary descriptor)
                || descriptor instanceof COSStream) {
            return null;
        }
        COSName programKey = null;
        int program = -1;
        // Every key is checked, so a second referenced program or any directly embedded one makes
        // the chain ambiguous, whichever key comes first.
        for (var key : PROGRAM_KEYS) {
            if (descriptor.getItem(key) instanceof COSObject ref && ref.getKey() != null) {
                if (programKey != null) {
                    return null; // two embedded programs: ambiguous.
                }
                programKey = key;
                program = index.id(ref.getKey());
            } else if (descriptor.containsKey(key)) {
                return null; // a direct program stream has no id to group by.
            }
        }
        if (programKey == null || index.kind(program) != 3) {
            return null;
        }
        return new Chain(program, programKey, descriptorLink.at(), chain);
    }

    /**
     * Follow one dictionary entry, adding the object it references, if any, to the chain.
     */
    private Step step(Roles.Loc base, COSDictionary dict, COSName key, List<Integer> chain) {
        // getItem returns the raw entry without resolving references, so an indirect value can be
        // told apart from a direct one. A referenced value is addressed at its own object with an
        // empty path, a direct one at the base location extended by the key, and an absent key
        // gives null.
        var item = dict.getItem(key);
        if (item instanceof COSObject ref && ref.getKey() != null) {
            int id = index.id(ref.getKey());
            chain.add(id);
            return new Step(new Roles.Loc(id, new Object[0]), source(id));
        }
        return item == null ? null : new Step(base.child(key), item);
    }

    /**
     * The outcome of rebuilding one program: the new stream, whether it was converted to CFF, and
     * the fonts using it.
     */
    record Rebuilt(COSStream stream, boolean cff, List<User> users) {}

    /** Rebuild work for one program, with the size of the decoded program. */
    record Work(long decoded, Supplier<Rebuilt> task) {
        /**
         * Runs the deferred rebuild. It gives null when the result is no smaller or the rebuild
         * failed.
         */
        Rebuilt run() {
            return task.get();
        }
    }

    /**
     * A deferred shrink of the decoded program. It gives null to keep the program whole.
     */
    private interface Shrink {
        Shrunk run() throws IOException;
    }

    /**
     * Prepare one program for rebuilding.
     *
     * @return the work to rebuild the program; {@code null} to keep the program whole.
     */
    Work prepare(int id, COSStream program, PdfOptimizer.Effort effort) throws IOException {
        // Removing the entry first means a second prepare() for the same id returns null.
        var chosen = programs.remove(id);
        if (chosen == null) {
            return null;
        }
        try {
            return work(chosen, program, effort);
        } catch (InterruptedIOException stopping) {
            throw stopping;
        } catch (IOException | RuntimeException e) {
            PdfFiles.stopIfInterrupted();
            return null;
        } finally {
            for (var user : chosen.users) {
                codes.remove(user.font); // not retained after its one program is prepared.
            }
        }
    }

    /**
     * Publish a rebuild into the document: a program converted to CFF is moved to its
     * descriptors' {@code /FontFile3} key.
     */
    void apply(Rebuilt rebuilt) throws IOException {
        // A rebuild that keeps the original format needs no descriptor change here.
        if (rebuilt.cff) {
            rename(rebuilt.users);
        }
    }

    private Work work(Program chosen, COSStream program, PdfOptimizer.Effort effort)
            throws IOException {
        // The decoded bytes are captured by the deferred task; a null decode leaves the program
        // whole.
        var data = Recoder.decoded(program, budget);
        if (data == null) {
            return null;
        }
        // the fonts as PDFBox reads them; a font it cannot read is left whole.
        var descriptors = new ArrayList<PDFont>();
        // descriptors is filled in the same order as chosen.users, so index k pairs a PDFont with
        // its user's codes in trueType(), cff() and type1().
        for (var user : chosen.users) {
            if (!(source(user.font) instanceof COSDictionary dict)) {
                return null;
            }
            var font = PDFontFactory.createFont(dict);
            // Any single damaged font leaves the whole shared program whole, because its glyph
            // needs cannot be read.
            if (font.isDamaged()) {
                return null;
            }
            descriptors.add(font);
        }
        // the stream's dictionary without the filter and length entries the rebuilt stream sets anew.
        var metadata = new LinkedHashMap<COSName, COSBase>();
        // Every other entry of the original stream dictionary is carried over to the rebuilt
        // stream.
        var shed =
                Set.of(COSName.FILTER, COSName.DECODE_PARMS, DL, COSName.LENGTH,
                        COSName.LENGTH1, COSName.LENGTH2, COSName.LENGTH3);
        for (var entry : program.entrySet()) {
            if (!shed.contains(entry.getKey())) {
                metadata.put(entry.getKey(), entry.getValue());
            }
        }
        Shrink reduce;
        // The descriptor key decides the method: FontFile2 is subset as TrueType, FontFile3 is
        // hollowed as CFF, and FontFile is treated as Type 1.
        if (COSName.FONT_FILE2.equals(chosen.key)) {
            var glyphs = new BitSet();
            var cmap = trueType(chosen, descriptors, glyphs);
            if (cmap == null) {
                return null; // a font PDFBox does not read as TrueType: left whole.
            }
            reduce = () -> {
                var out = Sfnt.subset(data, glyphs, cmap);
                // A TrueType subset reports its whole length as Length1.
                return out == null ? null : new Shrunk(out, false, new int[] {out.length});
            };
        } else if (COSName.FONT_FILE3.equals(chosen.key)) {
            reduce = cff(chosen, descriptors, data, program.getCOSName(COSName.SUBTYPE));
        } else {
            reduce = type1(chosen, descriptors, data, program, effort);
        }
        if (reduce == null) {
            return null;
        }
        // The decoded size is known before the rebuild runs; the shrink itself runs only when the
        // task is called.
        return new Work(
                data.length,
                () -> {
                    try {
                        var shrunk = reduce.run();
                        // The result is compared with the decoded original, not the stored size:
                        // 40,000 decoded bytes that shrink to 40,000 keep the original.
                        if (shrunk == null || shrunk.data.length >= data.length) {
                            return null;
                        }
                        // The new stream has no filter: the shed entries are not copied and the
                        // bytes go through the raw output stream.
                        var stream = new COSStream();
                        metadata.forEach(
                                (key, value) -> {
                                    // a converted program gets /Subtype /Type1C instead.
                                    if (!shrunk.cff || !COSName.SUBTYPE.equals(key)) {
                                        stream.setItem(key, value);
                                    }
                                });
                        if (shrunk.cff) {
                            stream.setItem(COSName.SUBTYPE, TYPE1C);
                        }
                        // the lengths the rebuilt program reports.
                        COSName[] lengths = {COSName.LENGTH1, COSName.LENGTH2, COSName.LENGTH3};
                        // A CFF result has no lengths. A Type 1 hollow sets Length1 to Length3,
                        // and a TrueType subset sets only Length1.
                        for (int k = 0; shrunk.lengths != null && k < shrunk.lengths.length; k++) {
                            stream.setInt(lengths[k], shrunk.lengths[k]);
                        }
                        try (OutputStream out = stream.createRawOutputStream()) {
                            out.write(shrunk.data);
                        }
                        return new Rebuilt(stream, shrunk.cff, chosen.users);
                    } catch (IOException | RuntimeException failed) {
                        // a failed rebuild keeps the program whole.
                        return null;
                    }
                });
    }

    /**
     * Move the program of each descriptor a converted program backs from {@code /FontFile} to
     * {@code /FontFile3}.
     */
    private void rename(List<User> users) throws IOException {
        // Descriptor paths are grouped by holding object and deduplicated by path content, so each
        // object is loaded and recorded once even when several fonts share a descriptor.
        var byObject = new LinkedHashMap<Integer, List<Object[]>>();
        for (var user : users) {
            var paths = byObject.computeIfAbsent(user.descriptor.holder(), id -> new ArrayList<>());
            if (paths.stream().noneMatch(path -> Arrays.equals(path, user.descriptor.path()))) {
                paths.add(user.descriptor.path());
            }
        }
        for (var entry : byObject.entrySet()) {
            int id = entry.getKey();
            COSBase root = source.load(index.key(id));
            for (var path : entry.getValue()) {
                COSBase at = root;
                for (var step : path) {
                    // Each path step is either a name into a dictionary or an index into an array.
                    // Any mismatch or out-of-range index yields null, and that path is skipped.
                    at =
                            step instanceof COSName name && at instanceof COSDictionary map
                                    ? map.getItem(name)
                                    : step instanceof Integer index
                                                    && at instanceof COSArray array
                                                    && index < array.size()
                                    ? array.get(index)
                                    : null;
                }
                if (at instanceof COSDictionary descriptor) {
                    // The raw entry is moved, so the same program reference now sits under
                    // FontFile3.
                    var program = descriptor.getItem(COSName.FONT_FILE);
                    descriptor.removeItem(COSName.FONT_FILE);
                    descriptor.setItem(COSName.FONT_FILE3, program);
                }
            }
            // Pending removals for this object are applied to the edited copy, so the recorded
            // object carries both the rename and the cleanup.
            var outcome = removals.get(id);
            if (outcome != null) {
                Cleanup.apply(root, outcome);
            }
            recorder.record(id, root, null);
        }
    }

    /**
     * Mark every glyph the TrueType fonts of one program can show.
     *
     * @return whether a simple TrueType font uses the program; {@code null} when a font is neither
     *     a simple TrueType font nor a Type0 font over a CIDFontType2.
     */
    private Boolean trueType(Program chosen, List<PDFont> descriptors, BitSet glyphs)
            throws IOException {
        // Set to true only when a simple TrueType font is among the users, and returned as the
        // cmap flag for the subset.
        boolean simple = false;
        for (int k = 0; k < descriptors.size(); k++) {
            var descriptor = descriptors.get(k);
            var codes = this.codes.get(chosen.users.get(k).font);
            if (descriptor instanceof PDType0Font composite
                    && composite.getDescendantFont() instanceof PDCIDFontType2 descendant) {
                // Both the GID and the CID of each code are marked, so the glyph survives
                // whichever one the program is indexed by.
                for (int code : codes) {
                    mark(glyphs, descendant.codeToGID(code));
                    mark(glyphs, descendant.codeToCID(code));
                }
            } else if (descriptor instanceof PDTrueTypeFont font) {
                simple = true;
                simpleGlyphs(font, codes, glyphs);
            } else {
                return null; // a descriptor PDFBox cannot treat as TrueType.
            }
        }
        return simple;
    }

    /**
     * Negative ids and ids past 65535 are ignored.
     */
    private static void mark(BitSet glyphs, int gid) {
        if (gid >= 0 && gid < 0x10000) {
            glyphs.set(gid);
        }
    }

    /**
     * Mark one simple font's glyphs through its literal codes, its encoding name, and the codes
     * the Adobe glyph list and Mac Roman lookup yield.
     */
    private static void simpleGlyphs(PDTrueTypeFont font, Set<Integer> codes, BitSet glyphs)
            throws IOException {
        var file = font.getTrueTypeFont();
        var cmap = file.getCmap();
        var subtables = cmap == null ? new CmapSubtable[0] : cmap.getCmaps();
        var encoding = font.getEncoding();
        for (int code : codes) {
            var cids = new HashSet<Integer>();
            // Each code gets four candidate character codes, one per offset, for the cmap lookups
            // below.
            for (int range : SYMBOL_RANGES) {
                cids.add(range + code);
            }
            // A name from the font's encoding adds its Adobe glyph list code point and its Mac
            // Roman code as further candidates, and marks the glyph the program names directly.
            var name = encoding == null ? null : encoding.getName(code);
            if (name != null && !".notdef".equals(name)) {
                var text = GlyphList.getAdobeGlyphList().toUnicode(name);
                if (text != null && !text.isEmpty()) {
                    cids.add(text.codePointAt(0));
                }
                var mac = MAC_ROMAN.get(name);
                if (mac != null) {
                    cids.add(mac);
                }
                mark(glyphs, file.nameToGID(name));
            }
            // Every candidate is tried in every cmap subtable, so a glyph reachable through any
            // subtable is kept.
            for (var subtable : subtables) {
                for (int cid : cids) {
                    mark(glyphs, subtable.getGlyphId(cid));
                }
            }
            mark(glyphs, code); // the code itself as a glyph id
            mark(glyphs, font.codeToGID(code)); // PDFBox's own mapping
        }
    }

    /**
     * Collect the glyph ids the fonts of a CFF program show; {@code null} when a font cannot be
     * read as the program's kind.
     */
    private Shrink cff(Program chosen, List<PDFont> descriptors, byte[] data, COSName subtype)
            throws IOException {
        var gids = new TreeSet<Integer>();
        // A Type1C stream must be used by PDType1CFont fonts; a CIDFontType0C stream only by Type0
        // fonts over a CIDFontType0.
        boolean simple = TYPE1C.equals(subtype);
        if (!simple && !CID_FONT_TYPE0C.equals(subtype)) {
            return null;
        }
        org.apache.fontbox.cff.CFFType1Font program = null;
        for (int k = 0; k < descriptors.size(); k++) {
            var descriptor = descriptors.get(k);
            var codes = this.codes.get(chosen.users.get(k).font);
            if (simple
                    && descriptor instanceof PDType1CFont font
                    && font.getCFFType1Font() != null) {
                var cff = font.getCFFType1Font();
                // The first font's CFF program is kept for the seac component lookups in the task.
                program = program == null ? cff : program;
                for (int code : codes) {
                    // The glyph is found through the font's own code-to-name mapping.
                    gids.add(cff.nameToGID(font.codeToName(code)));
                    // also the glyph the program's built-in encoding names for the code.
                    var builtIn = cff.getEncoding();
                    var name = builtIn == null ? null : builtIn.getName(code);
                    if (name != null) {
                        gids.add(cff.nameToGID(name));
                    }
                }
            } else if (!simple
                    && descriptor instanceof PDType0Font composite
                    && composite.getDescendantFont() instanceof PDCIDFontType0 descendant
                    && descendant.getCFFFont() != null) {
                // CID-keyed fonts map codes straight to GIDs through the descendant font.
                for (int code : codes) {
                    gids.add(descendant.codeToGID(code));
                }
            } else {
                return null;
            }
        }
        final var cff = program;
        return () -> {
            if (simple) {
                // Only simple CFF programs are checked for seac accents; the gids set is extended
                // inside the task, so the lookup runs when the work runs.
                var carriers = CffSubset.seacComponents(data, gids);
                if (carriers == null) {
                    // without the seac components known, every glyph is kept.
                    return null;
                }
                // a seac entry paints through its two StandardEncoding-named component glyphs, not
                // through any font encoding: both must survive the hollowing.
                for (int code : carriers) {
                    var name = StandardEncoding.INSTANCE.getName(code);
                    if (name != null) {
                        gids.add(cff.nameToGID(name));
                    }
                }
            }
            // The TreeSet passes the glyph ids to hollow in ascending order.
            var out = CffSubset.hollow(data, gids);
            return out == null ? null : new Shrunk(out, false, null);
        };
    }

    /**
     * data is the new program, cff marks a Type 1 to CFF conversion, and lengths fills Length1 to
     * Length3 in order when it is not null.
     */
    private record Shrunk(byte[] data, boolean cff, int[] lengths) {}

    /**
     * Hollow an embedded Type 1 program to the glyphs shown, and convert it to CFF instead when all
     * its fonts agree on every code's glyph name and the CFF form deflates no larger.
     */
    private Shrink type1(
            Program chosen, List<PDFont> descriptors, byte[] data, COSStream program, PdfOptimizer.Effort effort)
            throws IOException {
        // Maps each code to the glyph name from the first font that shows it. bijective turns
        // false once two fonts name different glyphs for the same code.
        var assigned = new TreeMap<Integer, String>();
        var glyphs = new HashSet<String>();
        var bijective = true;
        org.apache.fontbox.type1.Type1Font font = null;
        for (int k = 0; k < descriptors.size(); k++) {
            if (!(descriptors.get(k) instanceof PDType1Font type1)
                    || !type1.isEmbedded()
                    || type1.getType1Font() == null) {
                return null;
            }
            // The first font's Type 1 program is the one converted to CFF.
            font = font == null ? type1.getType1Font() : font;
            var builtIn = type1.getType1Font().getEncoding();
            for (var code : codes.get(chosen.users.get(k).font)) {
                var name = type1.codeToName(code);
                glyphs.add(name);
                var earlier = assigned.putIfAbsent(code, name);
                bijective &= earlier == null || earlier.equals(name);
                // the program's built-in encoding may name another glyph for the code; keep it too.
                var fallback = builtIn == null ? null : builtIn.getName(code);
                if (fallback != null) {
                    glyphs.add(fallback);
                }
            }
        }
        // COSDictionary.getInt gives -1 for an absent key; the values are passed to hollow as
        // read.
        int length1 = program.getInt(COSName.LENGTH1);
        int length2 = program.getInt(COSName.LENGTH2);
        final boolean bijectiveFinal = bijective;
        final org.apache.fontbox.type1.Type1Font converting = font;
        return () -> {
            Shrunk best = null;
            var hollowed = Type1Subset.hollow(data, length1, length2, glyphs);
            if (hollowed != null) {
                best =
                        new Shrunk(
                                hollowed.data(),
                                false,
                                new int[] {hollowed.length1(), hollowed.length2(), hollowed.length3()});
            }
            // Conversion is tried only while every font agrees on each code's glyph name, since
            // one CFF encoding has to serve them all.
            var cff = bijectiveFinal ? Type1ToCff.convert(converting, assigned, glyphs) : null;
            // the conversion wins when it deflates no larger than the hollowed program.
            if (cff != null
                    && (best == null
                            || Deflate.baseline(cff, effort).length
                                    <= Deflate.baseline(best.data, effort).length)) {
                best = new Shrunk(cff, true, null);
            }
            return best;
        };
    }
}
