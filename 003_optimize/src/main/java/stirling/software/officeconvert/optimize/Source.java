/*
 * Resolves objects of one parsed PDF by reading them through the document's private parser and
 * cross-reference table, reaching PDFBox internals (parser, object pool, repair-pass state) by
 * reflection and falling back when a field cannot be read. keys lists every recorded object in
 * file order; the list form of load reads a batch and hands each object to a Visitor, top-level
 * objects first and object-stream members afterwards, container by container. The single-key load
 * answers injected objects first and can reuse unpacked containers once keepContainers is on.
 * recover widens the table with objects that only the repair pass located. Long runs clear the
 * document's object pool and check for interruption at fixed intervals.
 */
package stirling.software.officeconvert.optimize;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.ICOSParser;
import org.apache.pdfbox.pdfparser.BruteForceParser;
import org.apache.pdfbox.pdfparser.COSParser;
import org.apache.pdfbox.pdfparser.PDFObjectStreamParser;

import stirling.software.officeconvert.extract.PdfFiles;

/**
 * Resolves objects out of one existing parsed document, reading them through the document's own
 * parser and cross-reference table.
 *
 * <p>A file that could only be opened through a repair pass reports that through
 * {@link #rebuilt()}, and the objects that pass found can be added with {@link #recover}.
 */
final class Source {

    /** How many resolved objects to go before clearing the document's own object cache. */
    private static final int RELEASE_EVERY = 4096;

    private final COSDocument cos;
    /**
     * Null when the reflective lookup fails; top then falls back to the document's object pool,
     * and locate and cutOff return nothing.
     */
    private final ICOSParser parser;
    /**
     * A positive value is a file offset, a negative value is minus the number of the object stream
     * holding the object, and null or zero entries are treated as absent by keys and exists.
     */
    private final Map<COSObjectKey, Long> xref;
    /**
     * Answered by load(COSObjectKey), exists and injected before the table is consulted; the list
     * form of load does not look here.
     */
    private final Map<COSObjectKey, COSBase> injected = new HashMap<>();

    /** Unpacked object streams by container number, or null when they are not kept. */
    private Map<Long, Map<Long, COSBase>> containers;

    Source(COSDocument cos) {
        this.cos = cos;
        this.parser = parser(cos);
        this.xref = cos.getXrefTable();
    }

    /**
     * Any reflective or runtime failure yields null rather than an exception.
     */
    private static ICOSParser parser(COSDocument document) {
        try {
            Field field = COSDocument.class.getDeclaredField("parser");
            field.setAccessible(true);
            return (ICOSParser) field.get(document);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Clears the document's object pool so that objects resolved so far can be collected. Objects
     * asked for again afterwards are read from the file again.
     */
    void release() {
        // The pool is reached by reflection and cleared in place; load calls this after every
        // 4096th object it reads, so memory stays bounded on large files.
        try {
            Field field = COSDocument.class.getDeclaredField("objectPool");
            field.setAccessible(true);
            ((Map<?, ?>) field.get(cos)).clear();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Best effort. A pool moved or not reachable leaves behaviour intact, only heavier.
        }
    }

    /** The object number and generation packed into one long, usable as a map key. */
    static long pack(COSObjectKey key) {
        // Generation takes the low 16 bits and the number the rest: object 5 generation 2 packs to
        // 5 * 65536 + 2 = 327682.
        return (key.getNumber() << 16) | (key.getGeneration() & 0xffffL);
    }

    /**
     * Every object the document recorded, on-disk entries first in file order and members of
     * object streams after, grouped by container in container order and by number within each.
     */
    List<COSObjectKey> keys() {
        List<COSObjectKey> onDisk = new ArrayList<>();
        Map<Long, List<COSObjectKey>> members = new HashMap<>();
        for (Map.Entry<COSObjectKey, Long> entry : xref.entrySet()) {
            Long offset = entry.getValue();
            // Null and zero offsets mark entries with no readable location and are left out.
            if (offset == null) {
                continue;
            }
            // A negative offset names the holding object stream: an entry of -7 files the key
            // under container 7.
            if (offset < 0) {
                members.computeIfAbsent(-offset, ignored -> new ArrayList<>()).add(entry.getKey());
            } else if (offset > 0) {
                onDisk.add(entry.getKey());
            }
        }
        onDisk.sort((a, b) -> Long.compare(xref.get(a), xref.get(b)));
        List<COSObjectKey> keys = new ArrayList<>(xref.size());
        keys.addAll(onDisk);

        List<Long> containers = new ArrayList<>(members.keySet());
        // Containers follow their own on-disk offsets; one whose generation-0 entry is missing
        // sorts last through containerOffset's Long.MAX_VALUE.
        containers.sort((a, b) -> Long.compare(containerOffset(a), containerOffset(b)));
        for (Long container : containers) {
            List<COSObjectKey> inside = members.get(container);
            inside.sort((a, b) -> Long.compare(a.getNumber(), b.getNumber()));
            keys.addAll(inside);
        }
        return keys;
    }

    /** Turns caching of unpacked object streams on or off. */
    void keepContainers(boolean on) {
        // Turning it on starts an empty cache, so calling with true again also discards whatever
        // was kept.
        containers = on ? new HashMap<>() : null;
    }

    /** Lets a caller answer one of its own objects, ahead of the document it came from. */
    void inject(COSObjectKey key, COSBase object) {
        // A later inject for the same key replaces the earlier object.
        injected.put(key, object);
    }

    /** True when {@link #inject} has answered this key, ahead of what the document says. */
    boolean injected(COSObjectKey key) {
        return injected.containsKey(key);
    }

    /** True when this source's file could not be read as written and was rebuilt first. */
    boolean rebuilt() {
        return bruteForce() != null;
    }

    /** The repair pass this source was opened through, when one was triggered. */
    private BruteForceParser bruteForce() {
        // Only a COSParser carries the repair state read here; any other parser, or none, means
        // not rebuilt.
        if (!(parser instanceof COSParser)) {
            return null;
        }
        try {
            Field field = COSParser.class.getDeclaredField("bruteForceParser");
            field.setAccessible(true);
            Object brute = field.get(parser);
            // A repair parser that exists but never ran its search counts as not rebuilt.
            return brute instanceof BruteForceParser found && found.bfSearchTriggered()
                    ? found
                    : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /** The object offsets the repair pass found on disk, or an empty map without one. */
    private Map<COSObjectKey, Long> recovered() {
        BruteForceParser brute = bruteForce();
        if (brute == null) {
            return Map.of();
        }
        try {
            Field field = BruteForceParser.class.getDeclaredField("bfSearchCOSObjectKeyOffsets");
            field.setAccessible(true);
            // A missing field or any failure yields an empty map, and recover then adds nothing.
            return (Map<COSObjectKey, Long>) field.get(brute);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Map.of();
        }
    }

    /**
     * Adds the asked-for objects that the repair pass found on disk but the document's table does
     * not hold, reads them through the visitor, and returns them. An object is only added when
     * the table holds no entry at all for its number.
     */
    List<COSObjectKey> recover(List<COSObjectKey> keys, Visitor visitor) throws IOException {
        if (keys.isEmpty()) {
            return List.of();
        }
        Map<COSObjectKey, Long> found = recovered();
        if (found.isEmpty()) {
            return List.of();
        }
        // Keyed on the number alone: -1 marks a number the table does not hold, anything else is
        // the highest generation the table holds for it.
        Map<Long, Integer> blocked = new HashMap<>();
        for (COSObjectKey key : keys) {
            Long offset = found.get(key);
            // First pass marks the number of each asked-for key the table lacks but the repair
            // pass placed at a non-zero offset.
            if (!xref.containsKey(key) && offset != null && offset != 0) {
                blocked.put(key.getNumber(), -1);
            }
        }
        if (blocked.isEmpty()) {
            return List.of();
        }
        int scanned = 0;
        // Second pass raises each marked number to the highest generation the table holds: when 12
        // 0 R is asked for and the table holds 12 1 R, number 12 ends at 1 and is not recovered.
        for (COSObjectKey key : xref.keySet()) {
            Integer generation = blocked.get(key.getNumber());
            if (generation != null) {
                blocked.put(key.getNumber(), Math.max(generation, key.getGeneration()));
            }
            // Checks for interruption every 1024 table entries.
            if ((++scanned & 1023) == 0) {
                PdfFiles.stopIfInterrupted();
            }
        }
        List<COSObjectKey> added = new ArrayList<>();
        for (COSObjectKey key : keys) {
            Integer generation = blocked.get(key.getNumber());
            if (generation == null || generation >= 0 || xref.containsKey(key)) {
                continue; // not recovered, its number is in the table, or already added
            }
            Long offset = found.get(key);
            if (offset != null && offset != 0) {
                // Written into the table, so later keys, exists and load calls treat the object as
                // an ordinary on-disk entry, and a repeat of the same key in the list fails the
                // containsKey test above.
                xref.put(key, offset);
                added.add(key);
            }
        }
        // The added keys are read through the list form of load, so the visitor sees them before
        // recover returns.
        load(added, visitor);
        return added;
    }

    /** Where each of these objects begins in the file, as found by {@link Truncated}. */
    Map<COSObjectKey, Long> locate(List<COSObjectKey> keys) throws IOException {
        return parser == null ? Map.of() : Truncated.locate(parser, keys);
    }

    /** A stream read from the given offset, or null when it cannot be read. */
    COSStream cutOff(long offset) {
        try {
            // Reading is capped at Recoder.MAX_RAW_BYTES; a missing parser, an IOException or a
            // runtime failure all give null.
            return parser == null
                    ? null
                    : Truncated.read(parser, offset, Recoder.MAX_RAW_BYTES);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /** The container's place on disk, so containers can be read in file order. */
    private long containerOffset(long container) {
        // Object streams are looked up as generation 0 only.
        Long offset = xref.get(new COSObjectKey(container, 0));
        return offset == null ? Long.MAX_VALUE : offset;
    }

    /**
     * True when this exact key is injected or has a non-zero entry in the document's table. This
     * answers without decoding anything.
     */
    boolean exists(COSObjectKey key) {
        if (injected.containsKey(key)) {
            return true;
        }
        Long offset = xref.get(key);
        // Negative offsets count, so an object-stream member exists without its container being
        // read.
        return offset != null && offset != 0;
    }

    /**
     * Reads the given objects and hands each to the visitor. On-disk objects are read in the order
     * they are given; members of object streams follow afterwards, one container at a time, in
     * the order each container was first met.
     */
    void load(List<COSObjectKey> keys, Visitor visitor) throws IOException {
        // Object-stream members are deferred and grouped by container, so each container is
        // unpacked once per call whatever order the keys arrive in.
        Map<Long, List<COSObjectKey>> containers = new HashMap<>();
        List<Long> order = new ArrayList<>();
        int done = 0;
        int read = 0;
        for (COSObjectKey key : keys) {
            Long offset = xref.get(key);
            // Keys with a null or non-negative offset, including keys absent from the table, are
            // read as top-level objects.
            if (offset != null && offset < 0) {
                List<COSObjectKey> inside = containers.get(-offset);
                if (inside == null) {
                    inside = new ArrayList<>();
                    containers.put(-offset, inside);
                    order.add(-offset);
                }
                inside.add(key);
            } else {
                visitor.visit(key, top(key));
                // True on every 4096th object read, the interval RELEASE_EVERY names.
                if ((++read & 4095) == 0) {
                    release();
                }
            }
            // Counts every key, deferred ones included, and checks for interruption every 1024.
            if ((++done & 1023) == 0) {
                PdfFiles.stopIfInterrupted();
            }
        }
        for (Long container : order) {
            // Unpacked fresh here, not through the keepContainers cache; a member its container
            // lacks reaches the visitor as COSNull.NULL.
            Map<Long, COSBase> members = unpack(container);
            for (COSObjectKey key : containers.get(container)) {
                COSBase object = members.get(key.getNumber());
                visitor.visit(key, object == null ? COSNull.NULL : object);
                if ((++read & 4095) == 0) {
                    release();
                }
            }
            PdfFiles.stopIfInterrupted(); // between object streams
        }
    }

    /** Resolves one object, injected ones first. */
    COSBase load(COSObjectKey key) throws IOException {
        COSBase object = injected.get(key);
        if (object != null) {
            return object;
        }
        Long offset = xref.get(key);
        if (offset != null && offset < 0) {
            long container = -offset;
            Map<Long, COSBase> members =
                    containers == null ? unpack(container) : containers.computeIfAbsent(container, this::unpack);
            COSBase member = members.get(key.getNumber());
            return member == null ? COSNull.NULL : member;
        }
        return top(key);
    }

    /** A top-level object, read straight out of the file. */
    private COSBase top(COSObjectKey key) {
        COSBase object;
        try {
            // A fresh COSObject bound to the parser resolves the key through the parser; without a
            // parser the pool entry for the key is dereferenced instead.
            object = parser != null
                    ? new COSObject(key, parser).getObject()
                    : cos.getObjectFromPool(key).getObject();
        } catch (RuntimeException ignored) {
            object = null;
        }
        // A runtime failure, like a null result, becomes COSNull.NULL, so callers never receive
        // null.
        return object == null ? COSNull.NULL : object;
    }

    /**
     * Receives each object read by the list form of load, and so by recover, with its key; an
     * IOException it throws stops the load and propagates.
     */
    @FunctionalInterface
    interface Visitor {
        void visit(COSObjectKey key, COSBase object) throws IOException;
    }

    /** An object stream parser that keys members by number and generation as given. */
    private static final class Unpacker extends PDFObjectStreamParser {
        Unpacker(COSStream stream, COSDocument document) throws IOException {
            super(stream, document);
        }

        @Override
        protected COSObjectKey getObjectKey(long number, int genNum) {
            return new COSObjectKey(number, genNum);
        }
    }

    /**
     * Unpacks an object stream into its members by object number.
     *
     * <p>{@link Unpacker#parseAllObjects()} is tried first. When it fails, each member the
     * stream's table names is parsed on its own and whatever reads is kept.
     */
    private Map<Long, COSBase> unpack(long container) {
        Map<Long, COSBase> members = new HashMap<>();
        // Anything that is not a stream yields an empty map, so every member asked for becomes
        // COSNull.NULL.
        COSBase holder = top(new COSObjectKey(container, 0));
        if (holder instanceof COSStream stream) {
            try {
                for (Map.Entry<COSObjectKey, COSBase> member
                        : new Unpacker(stream, cos).parseAllObjects().entrySet()) {
                    // Members are keyed by number alone, so only the first seen for a number is
                    // kept.
                    members.putIfAbsent(member.getKey().getNumber(), member.getValue());
                }
                return members;
            } catch (IOException | RuntimeException ignored) {
                // A failed bulk parse discards partial results before the per-member retry.
                members.clear();
            }
            try {
                Unpacker unpacker = new Unpacker(stream, cos);
                // The fallback takes the numbers from the stream's header and parses each member
                // on its own, so one bad member costs only itself.
                for (Long number : unpacker.readObjectNumbers().keySet()) {
                    try {
                        COSBase member = unpacker.parseObject(number);
                        if (member != null) {
                            members.putIfAbsent(number, member);
                        }
                    } catch (IOException | RuntimeException ignored) {
                        // A member that cannot be parsed is skipped.
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // The stream itself is unreadable; whatever was read is kept.
            }
        }
        return members;
    }
}
