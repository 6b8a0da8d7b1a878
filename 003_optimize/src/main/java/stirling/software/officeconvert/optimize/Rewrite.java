/*
 * Rewrites a loaded PDF into a new, renumbered file, and returns what was done together with
 * warnings for the caller. `run` drives a fixed sequence in which each step fills per-node arrays
 * that the next step reads. First `index` records every object and recovers missing ones. Then
 * `lossy` and `prune` change objects in the source. `plan` recodes reachable streams into the
 * spill and stores their SHA-256 digests, and `merge` uses those digests to pick one
 * representative per group of identical nodes. `liveness` marks which representatives are reached
 * and which get inlined, and `write` numbers the survivors and emits plain objects, object
 * streams, the encryption dictionary and a cross-reference section through a byte-counting stream.
 */
package stirling.software.officeconvert.optimize;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;

import stirling.software.officeconvert.extract.BrotliBudget;
import stirling.software.officeconvert.extract.PdfFiles;

/** Writes the optimized document: renumbered, packed, possibly re-encoded. */
final class Rewrite {

    /**
     * Packed objects are split into object streams of at most this many, so a container's number
     * and an object's slot in it follow from its position in the sorted packed list.
     */
    static final int OBJECTS_PER_STREAM = 256;

    /**
     * Bounds how deep `demote` lets a chain of inlined nodes go; `substitute` also stops inlining
     * at twice this depth and writes a reference instead.
     */
    static final int MAX_INLINE_DEPTH = 8;
    /**
     * Caps both the recoding pool and the object-stream pool, and through `WINDOW_DECODED_BYTES`
     * shares the decoded-byte budget among that many jobs.
     */
    static final int MAX_THREADS = 4;

    /** Largest decoded job handed to the worker pool whole; bigger ones stream. */
    static final int INLINE_JOB_BYTES = 8 * 1024 * 1024;

    /** Decoded-byte budget for one pipelined window. */
    static final long WINDOW_DECODED_BYTES = Recoder.MAX_DECODED_BYTES / MAX_THREADS;

    /**
     * Written wherever a value or reference has no body or no object of its own, so the output
     * keeps a well-formed token in that position.
     */
    private static final byte[] NULL = {'n', 'u', 'l', 'l'};

    /**
     * The repaired flag is set when the file needed repairs or had Brotli-encoded streams
     * re-encoded.
     */
    record Run(PdfOptimizer.Result result, boolean repaired) {}

    /**
     * Node ids come from this index; every per-node array below is sized to `index.size()` at the
     * time it is built and is read with the same ids.
     */
    private final Index index;
    /**
     * Objects are loaded, recovered and replaced through this; `lossy`, `index` and `prune` inject
     * changed objects so later loads see them.
     */
    private final Source source;
    private final PdfOptimizer.Options options;

    /** Holds the encoded data of every written stream. */
    private final Spill spill;

    /**
     * Null when the input is not encrypted; it decides whether strings and stream data are
     * encrypted per object number when written.
     */
    private Encryption encryption;
    /**
     * Receives each object's current form, with optional dictionary overrides such as a new
     * /Length; private piece data is dropped unless the options keep it.
     */
    private final Recorder recorder;
    /**
     * Keyed by node id; `prune` applies entries for non-stream nodes, and `plan` applies them to
     * streams just before recoding.
     */
    private Map<Integer, List<Cleanup.Removal>> removals = Map.of();
    private Fonts fonts = Fonts.none();

    /**
     * Filled by `plan`; a node that stays -1 has no stream data to copy, so `writePlain` must only
     * copy for kind 3 nodes that `plan` actually stored.
     */
    private int[] spilled; // per node: spilled segment, or -1
    /**
     * Part of each node's signature in `merge`, so two streams merge only when their encoded bytes
     * hash alike.
     */
    private byte[][] digests; // per node: SHA-256 of its encoded bytes, or null
    /**
     * Compressed adjacency built by `merge`: the reference targets of node i are
     * `edgeTargets[edgeStart[i]]` up to but not including `edgeStart[i + 1]`.
     */
    private int[] edgeStart;
    private int[] edgeTargets;
    /**
     * Maps each node to the node that is written in its place; every traversal after `merge`
     * passes targets through it.
     */
    private int[] rep;
    /**
     * Set by `liveness`: true for representatives reached from the root or info node through
     * representative edges.
     */
    private boolean[] live;
    /**
     * True for live nodes that are written inside their single referrer instead of as numbered
     * objects.
     */
    private boolean[] inline;
    /**
     * Output object number per node, 0 for nodes that get none; `substitute` writes null for a
     * reference to a node whose number is 0.
     */
    private int[] numbers;

    /**
     * Counts streams whose data was actually re-encoded, reported in the result.
     */
    private int recoded;
    // -2: every metadata stream keeps its bytes; -1: none does; >= 0: only that one does.
    private int storedMetadata = -2;
    /**
     * Counts streams whose planned data exceeded the budget and that `large` could not recode
     * either, so their stored bytes were kept.
     */
    private int oversized;
    /**
     * Counts truncated font programs that `index` rebuilt and injected.
     */
    private int cutOff;
    /**
     * Counts streams whose Brotli filter was replaced during recoding; a nonzero count produces
     * the BrotliDecode warning.
     */
    private int brotli;
    private BrotliBudget brotliBudget;

    private Rewrite(
            Index index, Source source, PdfOptimizer.Options options, Spill spill, boolean encrypted) {
        this.index = index;
        this.source = source;
        this.options = options;
        this.spill = spill;
        this.recorder =
                new Recorder(
                        index,
                        encrypted,
                        options.keepPrivateData() ? Set.of() : Set.of(Cleanup.PIECE_INFO));
    }

    /**
     * Returns without writing anything when the document is signed. Otherwise the order of the
     * steps below matters: removals must exist before `prune` and `Fonts.of`, and `plan` must fill
     * digests before `merge` hashes them. `merge` must build the edges before `liveness` walks
     * them, and `liveness` must finish before `write` numbers nodes.
     */
    static Run run(PDDocument doc, OutputStream os, PdfOptimizer.Options options, long inputBytes)
            throws IOException {
        Encryption encryption = Encryption.of(doc, options.password());
        COSDocument cos = doc.getDocument();
        COSDictionary trailer = cos.getTrailer();
        // The catalog must be an indirect reference with a key; a direct dictionary or a missing
        // entry stops the rewrite here.
        if (!(trailer.getItem(COSName.ROOT) instanceof COSObject rootRef)
                || rootRef.getKey() == null) {
            throw new IOException("The PDF has no document catalog");
        }

        Source source = new Source(cos);
        Index index = new Index();
        Roles roles = new Roles(index);
        List<String> warnings = new ArrayList<>();
        try (Spill spill = new Spill()) {
            Rewrite r = new Rewrite(index, source, options, spill, encryption != null);
            r.encryption = encryption;
            r.brotliBudget = BrotliBudget.of(doc);
            // `index.id` assigns ids on first sight, so the root and info nodes exist before any
            // object is loaded.
            int root = index.id(rootRef.getKey());
            int info =
                    trailer.getItem(COSName.INFO) instanceof COSObject infoRef
                                    && infoRef.getKey() != null
                            ? index.id(infoRef.getKey())
                            : -1;
            List<COSObjectKey> order = source.keys();
            // The returned count is the number of objects that `index` found only by scanning; it
            // feeds the repair message.
            int recovered = r.index(order, roles);
            source.release();
            if (roles.signed) {
                return new Run(
                        new PdfOptimizer.Result(
                                inputBytes,
                                0,
                                false,
                                0,
                                0,
                                0,
                                List.of(
                                        "The PDF is signed; it was left unchanged because rewriting"
                                                + " it would invalidate its signatures")),
                        false);
            }
            // Checked only after indexing, because the root's kind is not known until its object
            // has been loaded.
            if (index.kind(root) != 1) {
                throw new IOException("The PDF has no document catalog");
            }
            // Image and colour changes are applied only to unencrypted files; for encrypted ones
            // the request becomes a warning.
            if ((options.images() != null || options.grayscale()) && encryption == null) {
                r.lossy(doc, order, warnings);
            } else if (options.images() != null || options.grayscale()) {
                warnings.add("The PDF is encrypted, so its images and colours were kept as they are");
            }
            List<String> repairs = new ArrayList<>();
            if (source.rebuilt()) {
                repairs.add("its cross-reference table was rebuilt");
            }
            if (recovered > 0) {
                repairs.add(
                        recovered
                                + (recovered == 1
                                        ? " object missing from it was"
                                        : " objects missing from it were")
                                + " found by scanning the file");
            }
            if (r.cutOff > 0) {
                repairs.add(
                        r.cutOff
                                + (r.cutOff == 1
                                        ? " font program cut off by the end of the file was"
                                        : " font programs cut off by the end of the file were")
                                + " recovered");
            }
            repairs.addAll(PageTree.repair(index, source, r.recorder, roles, root));
            if (!repairs.isEmpty()) {
                warnings.add("The PDF was damaged and has been repaired: " + String.join("; ", repairs));
            }
            // An /Info reference whose object does not have kind 1 is dropped from the trailer
            // rather than written.
            if (info >= 0 && index.kind(info) != 1) {
                info = -1;
            }
            Resolver resolver = new Resolver(source, index);
            roles.resolve(resolver, root);
            Resolver.Found dr =
                    resolver.find(new Roles.Loc(root, new Object[] {COSName.ACRO_FORM, COSName.DR}));
            // When the form has a /DR entry its location is passed along, and both `Cleanup` and
            // `Fonts` take it into account.
            r.removals =
                    Cleanup.unusedResources(roles, resolver, source, index, dr == null ? null : dr.loc(), r.brotliBudget);
            // Without a /Threads entry in the catalog, `Cleanup.withoutBeads` may extend the
            // removals.
            if (source.load(index.key(root)) instanceof COSDictionary catalogDict
                    && !catalogDict.containsKey(COSName.THREADS)) {
                r.removals = Cleanup.withoutBeads(r.removals, roles);
            }
            r.removals = Cleanup.withoutDeadDestinations(r.removals, roles, index, source, root);
            r.prune();
            r.fonts =
                    Fonts.of(
                            roles,
                            resolver,
                            source,
                            index,
                            dr == null ? null : dr.loc(),
                            r.recorder,
                            r.removals,
                            r.brotliBudget);
            // No object streams for PDF/A-1; using them needs version 1.5 or later.
            COSBase catalog = source.load(index.key(root));
            // `pdfaPart` is 0 when the catalog gives no PDF/A part; part 1 turns object streams
            // off, and any other part still allows them.
            int pdfaPart = catalog instanceof COSDictionary pdfaCatalog ? Roles.pdfaPart(pdfaCatalog) : 0;
            // If the catalog did not load as a dictionary, object streams stay enabled.
            boolean objectStreams = !(catalog instanceof COSDictionary) || pdfaPart != 1;
            // Only for non-PDF/A files is `storedMetadata` narrowed: the catalog's own metadata
            // stream is the one kept as stored, or none when it has no indirect one. PDF/A files
            // keep -2, so every metadata stream stays as stored.
            if (pdfaPart == 0 && catalog instanceof COSDictionary metadataCatalog) {
                r.storedMetadata =
                        metadataCatalog.getItem(COSName.METADATA) instanceof COSObject metadataRef
                                        && metadataRef.getKey() != null
                                ? index.find(metadataRef.getKey())
                                : -1;
            }
            // The header version never drops, and object streams raise it to at least 1.5; for
            // example 1.4 with object streams becomes 1.5, while 1.7 stays 1.7.
            float version = Math.max(cos.getVersion(), objectStreams ? 1.5f : 1.0f);
            // The /ID array is dereferenced when the trailer holds it indirectly, because
            // `trailerId` writes it as a direct value.
            COSBase id =
                    trailer.getItem(COSName.ID) instanceof COSObject idObject
                            ? idObject.getObject()
                            : trailer.getItem(COSName.ID);
            // Both the root and the info id are passed, so streams reachable only from the info
            // dictionary are recoded too.
            r.plan(order, roles, new int[] {root, info});
            r.merge(root, info);
            // From here on the root and info are addressed by their representatives, since
            // `liveness` and `write` work only on representatives.
            int rootNode = r.rep[root];
            int infoNode = info < 0 ? -1 : r.rep[info];
            r.liveness(rootNode, infoNode, roles.indirect);
            CountingOutput out = new CountingOutput(os);
            if (r.brotliBudget.spent()) {
                warnings.add(
                        "Streams past the point where "
                                + r.brotliBudget.exhausted()
                                + " were kept as stored, still compressed with BrotliDecode");
            }
            if (r.oversized > 0) {
                warnings.add(
                        r.oversized
                                + (r.oversized == 1
                                        ? " stream decodes"
                                        : " streams decode")
                                + " past the size limit and "
                                + (r.oversized == 1 ? "was" : "were")
                                + " kept as stored");
            }
            boolean brotli = r.brotli > 0 || PdfFiles.decodedBrotli(doc);
            if (brotli) {
                warnings.add(
                        "The PDF uses BrotliDecode, which many viewers cannot read yet; its"
                                + " streams were re-encoded with Flate");
            }
            int objects =
                    r.write(
                            out,
                            version,
                            objectStreams,
                            rootNode,
                            infoNode,
                            id instanceof COSArray array ? array : null);
            // Counts container nodes that were folded into another node whose representative is
            // live, which means duplicates that were removed from a written file.
            int merged = 0;
            for (int i = 0; i < index.size(); i++) {
                if (r.rep[i] == i || !r.live[r.rep[i]]) {
                    continue;
                }
                byte kind = index.kind(i);
                if (container(kind)) {
                    merged++;
                }
            }
            // The written size is the counting stream's position, so it includes everything
            // written through `out`.
            return new Run(
                    new PdfOptimizer.Result(
                            inputBytes,
                            out.position(),
                            true,
                            objects,
                            merged,
                            r.recoded,
                            warnings),
                    !repairs.isEmpty() || brotli);
        }
    }

    /** Kinds that hold references to other nodes. */
    private static boolean container(byte kind) {
        // Only these kinds have their holes turned into edges in `merge` and are candidates for
        // object numbers in `write`.
        return kind == 1 || kind == 2 || kind == 3;
    }

    /**
     * Visits each object in `order` once, giving it an id, recording it and collecting its roles,
     * and then runs repeated recovery rounds. The scanned ids never exceed the current index size,
     * which bounds the loop. Finally it tries to rebuild truncated TrueType programs, and returns
     * the number of objects recovered by scanning.
     */
    private int index(List<COSObjectKey> order, Roles roles) throws IOException {
        Source.Visitor visitor =
                (key, object) -> {
                    int id = index.id(key);
                    recorder.record(id, object, null);
                    roles.collect(id, object);
                };
        source.load(order, visitor);
        // Recovered objects may reference further missing ones, so the scan repeats
        // until no new objects appear.
        int scanned = 0;
        int recovered = 0;
        // Loading a recovered object can add new ids, which raises `index.size()`, so the outer
        // loop runs again over only the ids added since the last round; it ends when a round adds
        // none.
        while (scanned < index.size()) {
            List<COSObjectKey> missing = new ArrayList<>();
            for (int end = index.size(); scanned < end; scanned++) {
                if (index.kind(scanned) == 0) {
                    missing.add(index.key(scanned));
                }
                // Checks for interruption once every 1024 ids, when the low ten bits of the
                // counter are zero.
                if ((scanned & 0x3ff) == 0) {
                    PdfFiles.stopIfInterrupted();
                }
            }
            // Recovered keys are appended to `order`, so later steps such as `plan` and `lossy`
            // process them along with the original objects.
            List<COSObjectKey> added = source.recover(missing, visitor);
            recovered += added.size();
            order.addAll(added);
            PdfFiles.stopIfInterrupted();
        }
        // Font programs cut off by the end of the file are rebuilt, unless the
        // document is encrypted.
        List<COSObjectKey> programs = new ArrayList<>();
        for (int id : roles.trueType) {
            // Rebuilding is tried only when there is no encryption, and only for fonts whose
            // program has kind 0 or 5.
            if (encryption == null && (index.kind(id) == 0 || index.kind(id) == 5)) {
                programs.add(index.key(id));
            }
        }
        for (Map.Entry<COSObjectKey, Long> e : source.locate(programs).entrySet()) {
            COSStream damaged = source.cutOff(e.getValue());
            // Each step can yield null, for a stream that cannot be cut off, data that cannot be
            // decoded within the limit, or data from which `Sfnt.complete` produces no font; any
            // null skips that program.
            byte[] data = damaged == null ? null : Truncated.decoded(damaged, Recoder.MAX_DECODED_BYTES);
            byte[] font = data == null ? null : Sfnt.complete(data);
            if (font == null) {
                continue;
            }
            COSStream fixed = Truncated.rebuilt(damaged, font);
            source.inject(e.getKey(), fixed);
            // The rebuilt stream goes through the same visitor as loaded objects, so it is
            // recorded and its roles collected like any other.
            visitor.visit(e.getKey(), fixed);
            order.add(e.getKey());
            cutOff++;
        }
        return recovered;
    }

    /** Converts colours first, then resamples images over that result. */
    private void lossy(PDDocument doc, List<COSObjectKey> order, List<String> warnings)
            throws IOException {
        // Continue after the highest existing number; a collision would overwrite.
        long next = 1;
        for (int i = 0; i < index.size(); i++) {
            next = Math.max(next, index.key(i).getNumber() + 1);
        }
        Fresh fresh = new Fresh(next);
        List<COSBase> changed = new ArrayList<>();
        // Images the colour conversion already rewrote.
        Set<COSStream> images = Set.of();
        if (options.grayscale()) {
            Grayscale.Applied gray = Grayscale.apply(doc, fresh);
            changed.addAll(gray.changed());
            images = gray.images();
            if (gray.unconverted() > 0) {
                warnings.add(
                        gray.unconverted() == 1
                                ? "1 colour could not be converted to gray and was kept"
                                : gray.unconverted()
                                        + " colours could not be converted to gray and were kept");
            }
        }
        Downsample.Applied applied =
                Downsample.apply(doc, options.images(), options.grayscale(), images, fresh);
        changed.addAll(applied.images());
        if (applied.failed() > 0) {
            warnings.add(
                    applied.failed() == 1
                            ? "1 image could not be re-encoded and was kept as it is"
                            : applied.failed()
                                    + " images could not be re-encoded and were kept as they are");
        }
        if (applied.colourKeyed() > 0) {
            warnings.add(
                    applied.colourKeyed() == 1
                            ? "1 image could not be converted to gray and was kept in colour"
                            : applied.colourKeyed()
                                    + " images could not be converted to gray and were kept in colour");
        }
        // Changed objects without a key, or whose key the index does not know, are skipped; the
        // others replace their source object and are recorded again.
        for (COSBase object : changed) {
            int id = object.getKey() == null ? -1 : index.find(object.getKey());
            if (id < 0) {
                continue;
            }
            source.inject(object.getKey(), object);
            recorder.record(id, object, null);
        }
        // Objects created by either pass get fresh ids and are appended to `order`, so `plan`
        // reaches them when they are streams.
        for (Map.Entry<COSObjectKey, COSBase> e : fresh.created().entrySet()) {
            int id = index.id(e.getKey());
            source.inject(e.getKey(), e.getValue());
            recorder.record(id, e.getValue(), null);
            order.add(e.getKey());
        }
    }

    /** Applies the removals to non-stream objects; streams get theirs when planned. */
    private void prune() throws IOException {
        for (Map.Entry<Integer, List<Cleanup.Removal>> e : removals.entrySet()) {
            // Stream nodes are skipped here because `plan` applies their removals to the loaded
            // stream before recoding it.
            if (index.kind(e.getKey()) == 3) {
                continue;
            }
            COSBase fresh = source.load(index.key(e.getKey()));
            Cleanup.apply(fresh, e.getValue());
            // The modified object is recorded again so the index reflects it once the entries are
            // gone.
            recorder.record(e.getKey(), fresh, null);
        }
    }

    /** A stream queued for recoding, with any font rebuild it carries. */
    private record Pending(int node, COSStream stream, Future<Done> plan, boolean windowed, Fonts.Rebuilt font) {}

    /**
     * Carries the stream that was actually planned, which is the rebuilt font stream when a
     * rebuild succeeded, so `finish` stores the right object.
     */
    private record Done(COSStream stream, Recoder.Plan plan, Fonts.Rebuilt font) {}

    /**
     * Runs the font rebuild, if any, and the recoding plan on a pool thread. A rebuilt font is
     * planned in place of the original stream only when `Recoder.prepare` accepts it. Otherwise
     * the original job is planned and no font is returned, so the rebuild is not applied.
     */
    private Future<Done> submit(
            ExecutorService pool,
            COSStream s,
            Recoder.Job job,
            long decodedBudget,
            Fonts.Work work,
            Recoder.Kind kind) {
        return pool.submit(
                () -> {
                    Fonts.Rebuilt font = work == null ? null : work.run();
                    if (font != null) {
                        Recoder.Job smaller =
                                Recoder.prepare(font.stream(), kind, null, brotliBudget);
                        if (smaller != null) {
                            return new Done(
                                    font.stream(),
                                    Recoder.plan(smaller, options.effort(), decodedBudget),
                                    font);
                        }
                    }
                    return new Done(s, Recoder.plan(job, options.effort(), decodedBudget), null);
                });
    }

    /**
     * Breadth-first search over `index.edges`, which uses the original references, not
     * representatives, because it runs before `merge`; negative roots such as a missing info id
     * are ignored.
     */
    private boolean[] reachable(int[] roots) {
        boolean[] seen = new boolean[index.size()];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int r : roots) {
            if (r >= 0 && !seen[r]) {
                seen[r] = true;
                queue.add(r);
            }
        }
        while (!queue.isEmpty()) {
            int n = queue.poll();
            for (int e : index.edges(n)) {
                if (!seen[e]) {
                    seen[e] = true;
                    queue.add(e);
                }
            }
        }
        return seen;
    }

    /**
     * Recodes every reachable stream in `order` sequence. A job that cannot be prepared goes
     * straight to `large`. Big jobs, or font work over the window budget, run alone with the full
     * budget after the window has drained. Other jobs share a sliding window with a smaller
     * per-job budget. Windowed plans that exceed that budget are collected in `retry` and planned
     * again one at a time at full size. The pool is always shut down, including when an exception
     * is thrown.
     */
    private void plan(List<COSObjectKey> order, Roles roles, int[] roots) throws IOException {
        int n = index.size();
        // Allocated with the index size at this point, so the ids that `lossy` and `index` added
        // earlier are covered.
        spilled = new int[n];
        digests = new byte[n][];
        Arrays.fill(spilled, -1);
        MessageDigest sha = sha256();
        // For example, 8 processors give 4 threads and 2 processors give 2; the result is never
        // below 1.
        int threads = Math.max(1, Math.min(Runtime.getRuntime().availableProcessors(), MAX_THREADS));
        ExecutorService pool = new ForkJoinPool(threads);
        ArrayDeque<Pending> window = new ArrayDeque<>();
        List<Pending> retry = new ArrayList<>();
        // Only streams reachable from the roots are recoded.
        boolean[] reached = reachable(roots);
        List<COSObjectKey> streams = new ArrayList<>();
        for (COSObjectKey key : order) {
            int id = index.find(key);
            if (id >= 0 && reached[id] && index.kind(id) == 3) {
                streams.add(key);
            }
        }
        try {
            for (COSObjectKey key : streams) {
                PdfFiles.stopIfInterrupted();
                int i = index.find(key);
                COSBase loaded = source.load(key);
                if (loaded instanceof COSStream stored) {
                    COSStream s = stored;
                    if (encryption != null
                            && encryption.encrypts(s)
                            && Encryption.usesCryptFilter(s)) {
                        // This optimizer writes a single document-wide cipher, so a
                        // stream naming its own crypt filter cannot be reproduced.
                        throw new IOException(
                                "The PDF names crypt filters on its streams, which this"
                                        + " optimizer does not write");
                    }
                    List<Cleanup.Removal> drop = removals.get(i);
                    if (drop != null) {
                        Cleanup.apply(s, drop);
                    }
                    Recoder.Kind kind = kind(i, roles);
                    Recoder.Job job =
                            Recoder.prepare(
                                    s,
                                    kind,
                                    kind == Recoder.Kind.IMAGE ? Roles.layout(s) : null,
                                    brotliBudget);
                    if (job == null) {
                        large(i, s, kind, sha);
                        continue;
                    }
                    Fonts.Work work = fonts.prepare(i, s, options.effort());
                    if (job.raw().length > INLINE_JOB_BYTES
                            || (work != null && work.decoded() > WINDOW_DECODED_BYTES)) {
                        // Before a big job runs, the window is drained so that no windowed job is
                        // left pending behind it.
                        while (!window.isEmpty()) {
                            finish(window.poll(), sha, retry);
                        }
                        finish(
                                new Pending(
                                        i,
                                        s,
                                        submit(pool, s, job, Recoder.MAX_DECODED_BYTES, work, kind),
                                        false,
                                        null),
                                sha,
                                retry);
                        continue;
                    }
                    // With 4 threads each windowed job gets a quarter of
                    // `Recoder.MAX_DECODED_BYTES`; a plan that would exceed this comes back
                    // without data and is retried.
                    long decodedBudget = WINDOW_DECODED_BYTES;
                    window.add(new Pending(i, s, submit(pool, s, job, decodedBudget, work, kind), true, null));
                    // With 4 threads at most 8 jobs stay pending; the oldest is finished first, so
                    // results are stored in stream order.
                    while (window.size() > threads * 2) {
                        finish(window.poll(), sha, retry);
                    }
                } else {
                    // Loaded as something other than a stream.
                    index.kind(i, (byte) 5);
                }
            }
            while (!window.isEmpty()) {
                finish(window.poll(), sha, retry);
            }
            // Retries carry no font work, because `finish` already kept any rebuilt font in
            // `p.font()`, and their plans use the full budget, not the window's.
            for (Pending p : retry) {
                PdfFiles.stopIfInterrupted();
                Recoder.Job job =
                        Recoder.prepare(
                                p.stream(),
                                kind(p.node(), roles),
                                kind(p.node(), roles) == Recoder.Kind.IMAGE
                                        ? Roles.layout(p.stream())
                                        : null,
                                brotliBudget);
                if (job == null) {
                    large(p.node(), p.stream(), kind(p.node(), roles), sha);
                    continue;
                }
                finish(
                        new Pending(
                                p.node(),
                                p.stream(),
                                submit(
                                        pool,
                                        p.stream(),
                                        job,
                                        Recoder.MAX_DECODED_BYTES,
                                        null,
                                        kind(p.node(), roles)),
                                false,
                                p.font()),
                        sha,
                        retry);
            }
        } finally {
            pool.shutdownNow();
        }
    }

    /**
     * The choice goes in this order, and the first match wins: a metadata stream kept as stored,
     * page content that starts in the default state, other content, an image, a TrueType program,
     * and anything else. For example, with `storedMetadata` at 7, node 7 with the metadata flag is
     * KEEP, while another metadata node falls through to the later tests.
     */
    private Recoder.Kind kind(int i, Roles roles) {
        return index.has(i, 8) && (storedMetadata == -2 || storedMetadata == i)
                // Metadata stays as stored: every metadata stream while storedMetadata
                // is -2, otherwise only the one it names.
                ? Recoder.Kind.KEEP
                : roles.startsInDefaultState(i)
                        ? Recoder.Kind.PAGE_CONTENT
                        : roles.content.contains(i)
                                ? Recoder.Kind.CONTENT
                                : index.has(i, 4)
                                        ? Recoder.Kind.IMAGE
                                        : roles.trueType.contains(i)
                                                ? Recoder.Kind.TRUETYPE
                                                : Recoder.Kind.OTHER;
    }

    /**
     * Blocks on the plan and then does one of two things. A windowed plan without data goes to
     * `retry` along with any rebuilt font, without applying it. Otherwise the font, if any, is
     * applied and the result stored. Worker failures are rethrown as their own IOException,
     * runtime exception or error, and anything else is wrapped.
     */
    private void finish(Pending p, MessageDigest sha, List<Pending> retry) throws IOException {
        try {
            Done done = p.plan().get();
            Fonts.Rebuilt font = done.font() != null ? done.font() : p.font();
            if (done.plan().data() == null && p.windowed()) {
                retry.add(new Pending(p.node(), done.stream(), null, false, font));
                return;
            }
            if (font != null) {
                fonts.apply(font);
            }
            store(p.node(), done.stream(), done.plan(), sha);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while optimizing");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException io) {
                throw io;
            }
            if (cause instanceof RuntimeException r) {
                throw r;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IOException(cause);
        }
    }

    /**
     * Hands the stream to `Streamed.recode`, which works through the spill. When it returns null,
     * the raw stored bytes are copied into the spill and /Length is overridden with the spilled
     * length. Returns whether the data was recoded; `store` counts a false result as oversized.
     */
    private boolean large(int i, COSStream s, Recoder.Kind kind, MessageDigest sha)
            throws IOException {
        Streamed.Result big =
                Streamed.recode(
                        s,
                        kind,
                        kind == Recoder.Kind.IMAGE ? Roles.layout(s) : null,
                        s.getInt(COSName.HEIGHT, -1),
                        spill,
                        sha,
                        options.effort());
        if (big != null) {
            spilled[i] = big.spilled();
            digests[i] = big.digest();
            recorder.record(i, s, big.replace());
            recoded++;
            return true;
        }
        try (InputStream in = s.createRawInputStream()) {
            spilled[i] = spill.put(in, sha);
        }
        // Reads the digest that `spill.put` accumulated in `sha` while copying; `digest()` also
        // resets `sha` for the next stream.
        digests[i] = sha.digest();
        recorder.record(i, s, Map.of(COSName.LENGTH, COSInteger.get(spill.length(spilled[i]))));
        return false;
    }

    /**
     * A plan without data falls back to `large`, with its kind reduced to IMAGE or OTHER. A stream
     * counts toward `brotli` only when it was recoded, its old filter was Brotli and the
     * replacement filter is not.
     */
    private void store(int i, COSStream s, Recoder.Plan p, MessageDigest sha) throws IOException {
        if (p.data() == null) {
            if (!large(i, s, index.has(i, 4) ? Recoder.Kind.IMAGE : Recoder.Kind.OTHER, sha)) {
                oversized++;
            }
            return;
        }
        spilled[i] = spill.put(p.data());
        digests[i] = sha.digest(p.data());
        boolean wasBrotli =
                p.recoded()
                        && Filters.brotli(s.getItem(COSName.FILTER))
                        && !Filters.brotli(p.replace().get(COSName.FILTER));
        recorder.record(i, s, p.replace());
        if (p.recoded()) {
            recoded++;
        }
        if (wasBrotli) {
            brotli++;
        }
    }

    /**
     * Turns the holes that hold references into compressed edge lists, then hashes each node's own
     * content into a 128-bit signature. For example, counts of 2, 0 and 1 give `edgeStart` values
     * 0, 2, 2 and 3. The signatures hash string holes and stream digests but not reference
     * targets; the targets go to `Merge.representatives` as edges.
     */
    private void merge(int root, int info) throws IOException {
        int n = index.size();
        long[] signatures = new long[2 * n];
        edgeStart = new int[n + 1];
        for (int i = 0; i < n; i++) {
            int count = 0;
            if (container(index.kind(i))) {
                for (int k = 0; k < index.holeCount(i); k++) {
                    count += index.holeRef(i, k) >= 0 ? 1 : 0;
                }
            }
            edgeStart[i + 1] = edgeStart[i] + count;
        }
        edgeTargets = new int[edgeStart[n]];
        for (int i = 0; i < n; i++) {
            if (container(index.kind(i))) {
                int at = edgeStart[i];
                for (int k = 0; k < index.holeCount(i); k++) {
                    if (index.holeRef(i, k) >= 0) {
                        edgeTargets[at++] = index.holeRef(i, k);
                    }
                }
            }
        }
        boolean[] mergeable = new boolean[n];
        MessageDigest sha = sha256();
        // Checks for interruption once every 4096 nodes.
        for (int i = 0; i < n; i++) {
            if ((i & 0xFFF) == 0) {
                PdfFiles.stopIfInterrupted();
            }
            byte kind = index.kind(i);
            byte[] body = index.bytes(i);
            sha.update(kind);
            // Each variable-length part is preceded by its length, with -1 for absent, so two
            // different splits of the same bytes cannot hash alike.
            length(sha, body == null ? -1 : body.length);
            if (body != null) {
                sha.update(body);
            }
            length(sha, index.holeCount(i));
            for (int k = 0; k < index.holeCount(i); k++) {
                length(sha, index.holeAt(i, k));
                sha.update((byte) (index.holeRef(i, k) < 0 ? 1 : 0));
            }
            byte[][] strings = index.strings(i);
            length(sha, strings == null ? -1 : strings.length);
            if (strings != null) {
                for (byte[] s : strings) {
                    length(sha, s.length);
                    sha.update(s);
                }
            }
            length(sha, digests == null || digests[i] == null ? -1 : digests[i].length);
            if (digests != null && digests[i] != null) {
                sha.update(digests[i]);
            }
            // The first 16 bytes of the SHA-256 become two longs per node, stored at positions 2i
            // and 2i+1.
            ByteBuffer digest = ByteBuffer.wrap(sha.digest());
            signatures[2 * i] = digest.getLong();
            signatures[2 * i + 1] = digest.getLong();
            // The root and info nodes never merge, so `rep` keeps them as themselves; besides
            // them, only flagged nodes or nodes of kind 0, 3, 4 or 5 may merge.
            mergeable[i] =
                    i != root
                            && i != info
                            && (index.has(i, 1)
                                    || kind == 3
                                    || kind == 4
                                    || kind == 5
                                    || kind == 0);
        }
        rep = Merge.representatives(signatures, edgeStart, edgeTargets, mergeable);
    }

    /**
     * Writes the value as four big-endian bytes; -1 hashes as four 0xFF bytes.
     */
    private static void length(MessageDigest sha, int value) {
        sha.update((byte) (value >>> 24));
        sha.update((byte) (value >>> 16));
        sha.update((byte) (value >>> 8));
        sha.update((byte) value);
    }

    /**
     * Breadth-first from the root and info representatives, counting one reference per edge from a
     * live node, so one node pointing twice at a target counts two. A node is inlined only if it
     * has exactly one such reference and is not the root or info node. It must also be kind 1 or
     * 2, carry flag 1, and not be in `indirect`. `demote` then runs until a full pass changes
     * nothing.
     */
    private void liveness(int root, int info, Set<Integer> indirect) {
        int n = index.size();
        live = new boolean[n];
        int[] refs = new int[n];
        int[] queue = new int[n];
        int head = 0;
        int tail = 0;
        live[root] = true;
        queue[tail++] = root;
        if (info >= 0 && !live[info]) {
            live[info] = true;
            queue[tail++] = info;
        }
        while (head < tail) {
            int r = queue[head++];
            for (int e = edgeStart[r]; e < edgeStart[r + 1]; e++) {
                // Targets are mapped through `rep`, so a merged duplicate's references count
                // toward its representative.
                int t = rep[edgeTargets[e]];
                refs[t]++;
                if (!live[t]) {
                    live[t] = true;
                    queue[tail++] = t;
                }
            }
        }
        inline = new boolean[n];
        for (int i = 0; i < n; i++) {
            byte kind = index.kind(i);
            inline[i] =
                    live[i]
                            && refs[i] == 1
                            && i != root
                            && i != info
                            && (kind == 1 || kind == 2)
                            && index.has(i, 1)
                            && !indirect.contains(i);
        }
        boolean[] onPath = new boolean[n];
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = 0; i < n; i++) {
                // Each DFS starts from a node that will be written as a numbered container, since
                // inlined chains start below those.
                if (live[i] && !inline[i] && container(index.kind(i))) {
                    changed |= demote(i, onPath);
                }
            }
        }
    }

    /**
     * Clears inline on targets that close a cycle on the current DFS path or lie
     * deeper than MAX_INLINE_DEPTH; true if it changed anything.
     */
    private boolean demote(int top, boolean[] onPath) {
        boolean changed = false;
        ArrayDeque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[] {top, 0, 0});
        onPath[top] = true;
        while (!stack.isEmpty()) {
            int[] frame = stack.peek();
            int node = frame[0];
            // Clears the path flag when a frame is popped, so a node reached again along a
            // different path is not mistaken for a cycle.
            if (frame[1] >= edgeStart[node + 1] - edgeStart[node]) {
                onPath[node] = false;
                stack.pop();
                continue;
            }
            int t = rep[edgeTargets[edgeStart[node] + frame[1]++]];
            if (!inline[t]) {
                continue;
            }
            if (onPath[t] || frame[2] + 1 > MAX_INLINE_DEPTH) {
                inline[t] = false;
                changed = true;
            } else {
                onPath[t] = true;
                stack.push(new int[] {t, 0, frame[2] + 1});
            }
        }
        return changed;
    }

    /**
     * Copies the body between holes. A string hole takes its next raw string, encrypted with the
     * object number when encryption is active and the number is positive. A reference hole is
     * substituted. Number 0 is used inside object streams, whose strings are not encrypted one by
     * one because the whole stream is encrypted afterwards.
     */
    private void emit(int node, Bytes out, int number, int depth) throws IOException {
        byte[] body = index.bytes(node);
        if (body == null) {
            out.write(NULL);
            return;
        }
        int holes = index.holeCount(node);
        byte[][] strings = index.strings(node);
        int pos = 0;
        int string = 0;
        for (int k = 0; k < holes; k++) {
            int at = index.holeAt(node, k);
            out.write(body, pos, at - pos);
            pos = at;
            int start = out.size();
            int ref = index.holeRef(node, k);
            if (ref < 0) {
                byte[] raw = strings[string++];
                Lexical.string(encryption != null && number > 0 ? encryption.string(raw, number) : raw, out);
            } else {
                substitute(ref, out, number, depth);
            }
            // The hole's output is checked against the following body byte, so a substituted token
            // cannot merge with the text after it.
            space(out, start, body, pos);
        }
        out.write(body, pos, body.length - pos);
    }

    /**
     * Writes a reference for a node that is not inlined, or once the depth reaches 16, except that
     * kind 4 targets are always written in place. A reference to an unnumbered or non-container
     * target becomes null. A space is added first when the previous output ends in a regular
     * character or slash, so `/Name 5 0 R` stays separate.
     */
    private void substitute(int target, Bytes out, int number, int depth) throws IOException {
        int t = rep[target];
        byte kind = index.kind(t);
        boolean regularBefore = endsAfterRegular(out);
        if (kind != 4 && (!inline[t] || depth >= 2 * MAX_INLINE_DEPTH)) {
            if (regularBefore) {
                out.write(' ');
            }
            if (container(kind) && numbers[t] > 0) {
                out.ascii(numbers[t] + " 0 R");
            } else {
                // Not written as an object of its own, so the reference reads as null.
                out.write(NULL);
            }
            return;
        }
        byte[] body = index.bytes(t);
        // A separating space is needed only when the inlined body starts with a regular character;
        // a body starting with a delimiter such as `<<` or `[` needs none.
        if (regularBefore && body != null && body.length > 0 && Lexical.regular(body[0] & 0xFF)) {
            out.write(' ');
        }
        emit(t, out, number, depth + 1);
    }

    /** Splits two regular characters a hole's removal would have run together. */
    private static void space(Bytes out, int start, byte[] body, int pos) {
        if (out.size() > start
                && pos < body.length
                && endsAfterRegular(out)
                && Lexical.regular(body[pos] & 0xFF)) {
            out.write(' ');
        }
    }

    /** Whether the text emitted so far ends with a regular character or a slash. */
    private static boolean endsAfterRegular(Bytes out) {
        if (out.size() == 0) {
            return false;
        }
        // A trailing slash counts too, because a name token followed directly by a regular
        // character would absorb it.
        int last = out.at(out.size() - 1) & 0xFF;
        return Lexical.regular(last) || last == '/';
    }

    /**
     * Gives numbered containers that are live and not inlined an object number, and streams or any
     * containers without object streams are written as plain objects. The rest are packed. It
     * emits the header, the plain objects, the object streams, the encryption dictionary and the
     * cross-reference section, recording each object's offset on the way. Returns the number of
     * object numbers used, not counting 0.
     */
    private int write(
            CountingOutput out,
            float version,
            boolean objectStreams,
            int root,
            int info,
            COSArray id)
            throws IOException {
        int n = index.size();
        List<Integer> packed = new ArrayList<>();
        List<Integer> plain = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (!live[i] || inline[i] || !container(index.kind(i))) {
                continue;
            }
            if (index.kind(i) == 3 || !objectStreams) {
                plain.add(i);
            } else {
                packed.add(i);
            }
        }
        // Objects of one group are written together, so they compress better.
        packed.sort(
                Comparator.comparing((Integer node) -> index.group(node) == null ? "" : index.group(node))
                        .thenComparingInt(node -> node));

        numbers = new int[n];
        // Rounds up, so 300 packed objects need 2 containers and 256 need exactly 1.
        int containers = (packed.size() + OBJECTS_PER_STREAM - 1) / OBJECTS_PER_STREAM;
        int firstContainer = packed.size() + 1;
        // For example, 300 packed and 10 plain objects give packed numbers 1 to 300, containers
        // 301 and 302, and plain numbers 303 to 312; `next` then becomes 313, after which the
        // encryption and xref objects take the next numbers.
        int next = number(packed, plain, containers);
        int encryptNumber = encryption != null ? next++ : 0;
        int xrefNumber = objectStreams ? next++ : 0;
        int size = next;
        long[] offsets = new long[size];
        // A nonzero `containerOf` entry marks an object that lives inside an object stream, which
        // is why container numbers start after the packed ones and are never 0.
        int[] containerOf = new int[size];
        int[] indexIn = new int[size];
        out.ascii(versionHeader(version));
        // Four bytes above 0x7f, so transfers treat the file as binary.
        out.write(new byte[] {'%', (byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, '\n'});

        // Plain objects come before any object stream.
        writePlain(out, plain, offsets);
        writeObjectStreams(out, packed, containers, firstContainer, offsets, containerOf, indexIn);

        if (encryption != null) {
            writeEncryptDict(out, encryptNumber, offsets);
        }

        Bytes trailerId = trailerId(id);
        String head = trailerHead(size, root, info, encryptNumber);
        if (objectStreams) {
            xrefStream(out, size, xrefNumber, offsets, containerOf, indexIn, head, trailerId);
        } else {
            xrefTable(out, size, offsets, head, trailerId);
        }
        out.flush();
        // Size counts entry 0 as well, so subtracting one gives the number of objects written.
        return size - 1;
    }

    /**
     * Reserves the numbers right after the packed objects for their containers, which is what
     * makes `firstContainer` equal to the packed count plus one.
     */
    private int number(List<Integer> packed, List<Integer> plain, int containers) {
        int next = 1;
        for (int i : packed) {
            numbers[i] = next++;
        }
        next += containers;
        for (int i : plain) {
            numbers[i] = next++;
        }
        return next;
    }

    private void writePlain(CountingOutput out, List<Integer> plain, long[] offsets)
            throws IOException {
        Bytes b = new Bytes(64 * 1024);
        int written = 0;
        for (int i : plain) {
            written++;
            // Checks for interruption once every 256 plain objects.
            if ((written & 0xFF) == 0) {
                PdfFiles.stopIfInterrupted();
            }
            int number = numbers[i];
            // The offset is taken before anything is buffered for the object, so it points at its
            // `N 0 obj` line.
            offsets[number] = out.position();
            b.reset();
            b.ascii(number + " 0 obj\n");
            emit(i, b, number, 0);
            // For streams the buffered dictionary is flushed before the spilled data is copied, so
            // large stream data does not pass through `Bytes`.
            if (index.kind(i) == 3) {
                if (encryption == null) {
                    // Length is already the payload length.
                    b.ascii("stream\n");
                    b.writeTo(out);
                    spill.copy(spilled[i], out);
                } else {
                    int length = spill.length(spilled[i]);
                    // Whether a stream is encrypted depends on its metadata flag, and when it is,
                    // the stored length may differ from the plain length, so /Length has to be
                    // rewritten first.
                    boolean encrypted = encryption.encrypts(index.has(i, 8));
                    long stored = encrypted ? encryption.encryptedLength(length) : length;
                    // Bytes has no write-at; rebuild the small dictionary in place.
                    byte[] dict = b.toByteArray();
                    b.reset();
                    b.write(lengthReplaced(dict, length, stored));
                    b.ascii("stream\n");
                    b.writeTo(out);
                    long start = out.position();
                    if (encrypted) {
                        try (OutputStream c = encryption.encrypting(out, number)) {
                            spill.copy(spilled[i], c);
                        }
                    } else {
                        spill.copy(spilled[i], out);
                    }
                    // Compares the bytes actually written with the length already declared in the
                    // dictionary, since a mismatch would leave /Length pointing at the wrong end
                    // of the stream.
                    if (out.position() - start != stored) {
                        throw new IOException(
                                "A stream was encrypted to "
                                        + (out.position() - start)
                                        + " bytes where "
                                        + stored
                                        + " were expected");
                    }
                }
                out.ascii("\nendstream\nendobj\n");
            } else {
                b.ascii("\nendobj\n");
                b.writeTo(out);
            }
        }
    }

    // Object stream bodies are compressed, and encrypted if needed, on background
    // threads when there is more than one; they are written out in order.
    private void writeObjectStreams(
            CountingOutput out,
            List<Integer> packed,
            int containers,
            int firstContainer,
            long[] offsets,
            int[] containerOf,
            int[] indexIn)
            throws IOException {
        // With a single container, or a single processor, compression runs inline and each result
        // is wrapped as an already completed future, so the draining loop handles both paths the
        // same way.
        boolean parallel = containers > 1 && Runtime.getRuntime().availableProcessors() > 1;
        ExecutorService pool =
                !parallel
                        ? null
                        : Executors.newFixedThreadPool(
                                Math.min(4, Runtime.getRuntime().availableProcessors()),
                                Thread.ofPlatform().name("pdf-optimize-pack-", 0).daemon()
                                        .factory());
        try {
            ArrayDeque<Future<byte[]>> queue = new ArrayDeque<>();
            ArrayDeque<int[]> meta = new ArrayDeque<>();
            // The loop runs one step past the last container, with `c == containers`, so the final
            // drain happens after every body has been queued.
            for (int c = 0; c <= containers; c++) {
                if (c < containers) {
                    PdfFiles.stopIfInterrupted();
                    Bytes body = new Bytes(64 * 1024);
                    StringBuilder idx = new StringBuilder();
                    int from = c * OBJECTS_PER_STREAM;
                    int to = Math.min(packed.size(), from + OBJECTS_PER_STREAM);
                    for (int k = from; k < to; k++) {
                        int node = packed.get(k);
                        // The header always gets a space between pairs, but the body only gets one
                        // when the previous object ends in a regular character; the offset is
                        // taken after that space.
                        if (k > from) {
                            idx.append(' ');
                            if (body.size() > 0 && Lexical.regular(body.at(body.size() - 1) & 0xFF)) {
                                body.write(' ');
                            }
                        }
                        // Each header pair is the object number and its offset from the start of
                        // the bodies. For example, two objects of 10 and 7 bytes give `1 0 2 10`,
                        // assuming no separating space was needed.
                        idx.append(numbers[node]).append(' ').append(body.size());
                        containerOf[numbers[node]] = firstContainer + c;
                        indexIn[numbers[node]] = k - from;
                        emit(node, body, 0, 0);
                    }
                    idx.append('\n');
                    Bytes raw = new Bytes(idx.length() + body.size());
                    raw.ascii(idx.toString());
                    body.writeTo(raw);
                    byte[] data = raw.toByteArray();
                    int number = firstContainer + c;
                    // Copies the local `number` for the job so it encrypts with the container's
                    // own object number, whatever the loop variable holds when it runs.
                    Callable<byte[]> job = () -> {
                        byte[] z = Deflate.best(data, options.effort());
                        return encryption != null ? encryption.encrypt(z, number) : z;
                    };
                    queue.add(
                            parallel
                                    ? pool.submit(job)
                                    : CompletableFuture.completedFuture(job.call()));
                    // Keeps the container number, the object count for /N and the header length
                    // for /First in the same order as the futures.
                    meta.add(new int[] {number, to - from, idx.length()});
                }
                // Keep at most MAX_THREADS * 2 bodies queued; drain everything once
                // the last one has been queued.
                while (!queue.isEmpty() && (c == containers || queue.size() > MAX_THREADS * 2)) {
                    // Futures are taken in submission order, so containers are written in numbered
                    // order, whichever finishes first.
                    byte[] data = get(queue.poll());
                    int[] m = meta.poll();
                    offsets[m[0]] = out.position();
                    out.ascii(
                            m[0]
                                    + " 0 obj\n<</Type/ObjStm/N "
                                    + m[1]
                                    + "/First "
                                    + m[2]
                                    + "/Filter/FlateDecode/Length "
                                    + data.length
                                    + ">>stream\n");
                    out.write(data);
                    out.ascii("\nendstream\nendobj\n");
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            if (pool != null) {
                pool.shutdownNow();
            }
        }
    }

    private void writeEncryptDict(CountingOutput out, int encryptNumber, long[] offsets)
            throws IOException {
        offsets[encryptNumber] = out.position();
        Bytes e = new Bytes(512);
        e.ascii(encryptNumber + " 0 obj\n");
        // References inside the encryption dictionary are written as their referenced values.
        new Syntax((ref, s) -> s.value(ref.getObject())).into(e).dictionary(encryption.dictionary, null);
        e.ascii("\nendobj\n");
        e.writeTo(out);
    }

    private static Bytes trailerId(COSArray id) throws IOException {
        Bytes trailerId = new Bytes(96);
        if (id != null) {
            // References inside the ID array are written as null; with no ID the buffer stays
            // empty and callers omit /ID.
            new Syntax((ref, s) -> s.word("null")).into(trailerId).value(id);
        }
        return trailerId;
    }

    private String trailerHead(int size, int root, int info, int encryptNumber) {
        // /Info is written only when the info node survived and got a number; /Encrypt only when
        // the output is encrypted.
        return "/Size " + size + "/Root " + numbers[root] + " 0 R"
                + (info >= 0 && numbers[info] > 0 ? "/Info " + numbers[info] + " 0 R" : "")
                + (encryption != null ? "/Encrypt " + encryptNumber + " 0 R" : "");
    }

    /**
     * Unwraps a pack job's failure into its IOException or runtime exception, and wraps other
     * causes.
     */
    private static byte[] get(Future<byte[]> f) throws IOException {
        try {
            return f.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while optimizing");
        } catch (ExecutionException e) {
            if (e.getCause() instanceof IOException io) {
                throw io;
            }
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            throw new IOException(e.getCause());
        }
    }

    /** Replaces the value of the last /Length entry with the given old value. */
    private static byte[] lengthReplaced(byte[] dict, int oldLength, long newLength) {
        // ISO-8859-1 maps every byte to one char and back, so non-ASCII bytes in the dictionary
        // survive the round trip.
        String s = new String(dict, StandardCharsets.ISO_8859_1);
        String from = "/Length " + oldLength;
        int at = s.lastIndexOf(from);
        if (at < 0) {
            return dict;
        }
        return (s.substring(0, at) + "/Length " + newLength + s.substring(at + from.length()))
                .getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Builds one row per object number: type, then a second field of width w2, then a third field
     * of width w3. Type 2 rows give the container number and the slot inside it; type 1 rows give
     * the file offset and 0. Rows are PNG-predicted with the Up filter and deflated, and the
     * stream records its own offset before the widths are computed, so its row holds the right
     * value.
     */
    private void xrefStream(
            CountingOutput out,
            int size,
            int self,
            long[] offsets,
            int[] containerOf,
            int[] indexIn,
            String head,
            Bytes id)
            throws IOException {
        long start = out.position();
        offsets[self] = start;
        long maxField = 0;
        int maxIndex = 0;
        for (int k = 1; k < size; k++) {
            maxField = Math.max(maxField, containerOf[k] != 0 ? containerOf[k] : offsets[k]);
            maxIndex = Math.max(maxIndex, indexIn[k]);
        }
        // The second field's width fits the largest offset or container number; for example 70000
        // needs 3 bytes.
        int w2 = bytesFor(maxField);
        // The third field is at least 1 byte even when every slot index is 0, so the free entry's
        // all-ones marker has somewhere to go.
        int w3 = Math.max(1, bytesFor(maxIndex));
        int row = 1 + w2 + w3;
        byte[] rows = new byte[size * row];
        // Entry 0 is the free-list head: type 0 with all-ones in its last field.
        for (int k = 0; k < w3; k++) {
            rows[1 + w2 + k] = (byte) 0xFF;
        }
        for (int k = 1; k < size; k++) {
            int p = k * row;
            boolean inStream = containerOf[k] != 0;
            rows[p] = (byte) (inStream ? 2 : 1);
            put(rows, p + 1, w2, inStream ? containerOf[k] : offsets[k]);
            put(rows, p + 1 + w2, w3, inStream ? indexIn[k] : 0);
        }
        // Predictor 2 is the PNG Up filter, with one byte per sample and a row width of `row`
        // columns, matching the `/Predictor 12/Columns` entry written below.
        byte[] data =
                Deflate.best(
                        Predictors.encodePng(rows, new Predictors.Layout(1, 8, row), 2),
                        options.effort() == PdfOptimizer.Effort.MAX
                                ? PdfOptimizer.Effort.MAX
                                : PdfOptimizer.Effort.FAST);
        boolean usePredictor = true;
        out.ascii(self + " 0 obj\n<</Type/XRef" + head + "/W[1 " + w2 + " " + w3 + "]");
        if (id.size() > 0) {
            out.ascii("/ID");
            id.writeTo(out);
        }
        out.ascii(
                "/Filter/FlateDecode"
                        + (usePredictor
                                ? "/DecodeParms<</Predictor 12/Columns " + row + ">>"
                                : "")
                        + "/Length "
                        + data.length
                        + ">>stream\n");
        out.write(data);
        // `startxref` points at the xref stream object, whose offset was taken at the start of
        // this method.
        out.ascii("\nendstream\nendobj\nstartxref\n" + start + "\n%%EOF\n");
    }

    /** Caps the label at 2.0; versions below 1.0 are labelled 1.4. */
    private static String versionHeader(float version) {
        // For example, 1.7 is written as `%PDF-1.7`, 2.5 as `%PDF-2.0`, and 0.9 as `%PDF-1.4`.
        float v = Math.min(version, 2.0f);
        return "%PDF-" + String.format(Locale.ROOT, "%.1f", v < 1.0f ? 1.4f : v) + "\n";
    }

    /**
     * Writes the classic table with one 20-byte entry per object number: a 10-digit offset,
     * generation 00000, `n`, and CRLF. Entry 0 is the free-list head with generation 65535.
     */
    private void xrefTable(
            CountingOutput out, int size, long[] offsets, String head, Bytes id)
            throws IOException {
        long start = out.position();
        StringBuilder b = new StringBuilder(size * 20 + 64);
        b.append("xref\n0 ").append(size).append('\n').append("0000000000 65535 f\r\n");
        for (int k = 1; k < size; k++) {
            String o = Long.toString(offsets[k]);
            // Offsets are left-padded with zeros to 10 digits; for example 1234 becomes
            // `0000001234`.
            b.append("0".repeat(Math.max(0, 10 - o.length()))).append(o).append(" 00000 n\r\n");
        }
        out.ascii(b.toString());
        out.ascii("trailer\n<<" + head);
        if (id.size() > 0) {
            out.ascii("/ID");
            id.writeTo(out);
        }
        out.ascii(">>\nstartxref\n" + start + "\n%%EOF\n");
    }

    /**
     * Every Java platform is required to provide SHA-256, so the checked exception is turned into
     * an unchecked one.
     */
    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Smallest byte count from 1 to 8 that holds v; for example 255 gives 1, 256 gives 2 and 65536
     * gives 3.
     */
    private static int bytesFor(long v) {
        int w = 1;
        while (w < 8 && v >= (1L << (8 * w))) {
            w++;
        }
        return w;
    }

    /**
     * Writes the low `width` bytes of value, most significant first; for example 258 with width 2
     * gives 0x01 and 0x02.
     */
    private static void put(byte[] rows, int at, int width, long value) {
        for (int k = 0; k < width; k++) {
            rows[at + k] = (byte) (value >>> (8 * (width - 1 - k)));
        }
    }

    /** Counts what is written, so offsets need no second pass to compute. */
    static final class CountingOutput extends OutputStream {
        private final OutputStream out;
        /**
         * Every write path adds to this, and `OutputStream.write(byte[])` delegates to the
         * three-argument form, so `position` stays equal to the total bytes passed on.
         */
        private long position;

        CountingOutput(OutputStream out) {
            this.out = out;
        }

        long position() {
            return position;
        }

        /**
         * ISO-8859-1 gives one byte per char, so the position advances by exactly the string's
         * length.
         */
        void ascii(String s) throws IOException {
            write(s.getBytes(StandardCharsets.ISO_8859_1));
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            position++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            position += len;
        }

        @Override
        public void flush() throws IOException {
            // Only flushes; closing the wrapped stream is left to whoever owns it.
            out.flush();
        }
    }
}
