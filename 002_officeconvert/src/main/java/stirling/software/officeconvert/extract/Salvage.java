/*
 * Recovers a PDF whose cross-reference data or page tree cannot be used, by scanning the raw bytes
 * for "N G obj" headers, reading each object's dictionary text and unpacking object streams that
 * are unfiltered, Flate or Brotli encoded. Leaf page dictionaries found this way are sorted by
 * file position and made the kids of one /Pages object. That object reuses the number the latest
 * catalog points at, or else takes a fresh number above the highest in use. The output is the
 * original bytes unchanged, a newline, the compressed members rewritten as plain objects, the new
 * /Pages, a new catalog when the old one cannot be kept, then a classic xref table and trailer.
 * rebuildEmpty runs the same rebuild only when the root and its /Pages claim a positive /Count,
 * and sizes are capped by MAX_BYTES, MAX_OBJECTS and a shared decode budget.
 */
package stirling.software.officeconvert.extract;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.COSWriter;
import org.brotli.dec.BrotliInputStream;

/**
 * Rebuilds a PDF's page tree and xref by scanning object headers directly and appending a new
 * /Pages, catalog if needed, and xref table after the original data.
 */
public final class Salvage {

    /** Files larger than this are not salvaged. */
    public static final long MAX_BYTES = 256L * 1024 * 1024;

    /** Upper bound on the number of objects a salvaged file may hold. */
    static final int MAX_OBJECTS = 2000000;

    // The lookahead keeps /Type /Pages from matching.
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z0-9])");

    /**
     * Matches the catalog's type entry; the lookahead rejects longer names that merely begin with
     * Catalog.
     */
    private static final Pattern CATALOG = Pattern.compile("/Type\\s*/Catalog(?![A-Za-z0-9])");

    /**
     * Captures the object and generation numbers of the reference under /Pages, so "/Pages 3 0 R"
     * gives 3 and 0.
     */
    private static final Pattern PAGES_REF = Pattern.compile("/Pages\\s+(\\d+)\\s+(\\d+)\\s+R");

    // With /Type/ObjStm, compressed objects live inside these streams.
    private static final Pattern OBJECT_STREAM = Pattern.compile("/Type\\s*/ObjStm(?![A-Za-z0-9])");

    /**
     * The /N entry of an object stream: how many members its index lists.
     */
    private static final Pattern COUNT = Pattern.compile("/N\\s+(\\d+)");

    /**
     * The /First entry: the offset in the decoded stream where member data begins, after the index
     * of number and offset pairs.
     */
    private static final Pattern FIRST = Pattern.compile("/First\\s+(\\d+)");

    // Total decoded bytes allowed across all object streams of one file.
    private static final int MAX_UNPACKED = 64 * 1024 * 1024;

    /**
     * How many leaf pages became kids of the new /Pages, and how many compressed objects were
     * rewritten as plain objects.
     */
    public record Rebuilt(int pages, int unpacked) {}

    private Salvage() {}

    /**
     * Rebuilds without a /Count check; returns null when the file is too large, mentions /Encrypt,
     * holds no object headers or has no leaf page.
     */
    public static Rebuilt rebuild(Path in, Path out) throws IOException {
        return rebuild(in, out, false);
    }

    /**
     * Like {@link #rebuild} but only when the dictionary at {@code rootOffset} and the /Pages object
     * the catalog names both declare a {@code /Count} greater than zero.
     */
    public static Rebuilt rebuildEmpty(Path in, Path out, long rootOffset) throws IOException {
        // A negative offset or an oversized file ends the check at once; null means nothing was
        // written.
        if (rootOffset < 0 || Files.size(in) > MAX_BYTES) return null;
        try (SeekableByteChannel file = Files.newByteChannel(in)) {
            // An offset at or past the end leaves nothing to parse, so the file is refused.
            if (rootOffset >= file.size()) return null;
            file.position(rootOffset);
            // At most 64 KiB from the root offset is read, the same window declaresPages parses;
            // near the end the buffer shrinks to what is left, e.g. 300 bytes when the offset lies
            // 300 bytes before the end.
            ByteBuffer bytes = ByteBuffer.allocate((int) Math.min(64 * 1024, file.size() - rootOffset));
            while (bytes.hasRemaining() && file.read(bytes) >= 0) PdfFiles.stopIfInterrupted();
            // ISO-8859-1 turns each byte into one char, so declaresPages gets the same bytes back
            // when it re-encodes them.
            if (!declaresPages(new String(bytes.array(), 0, bytes.position(), StandardCharsets.ISO_8859_1))) {
                return null;
            }
        }
        // The second /Count check, on the /Pages object the catalog names, happens inside rebuild
        // once that object is located.
        return rebuild(in, out, true);
    }

    /** Throws {@link InterruptedIOException} when a large linear scan is cancelled. */
    private static Rebuilt rebuild(Path in, Path out, boolean emptyOnly) throws IOException {
        PdfFiles.stopIfInterrupted();
        if (Files.size(in) > MAX_BYTES) return null;
        // The whole file is held in memory, bounded by the MAX_BYTES check just above.
        byte[] data = Files.readAllBytes(in);
        // ISO-8859-1 maps each byte to exactly one char, so indexes into text equal byte offsets
        // into data, which all the offset arithmetic below relies on.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        // Salvage copies objects out verbatim and emits no /Encrypt, so ciphertext would come out unreadable
        // and look like success.
        if (text.contains("/Encrypt")) return null;

        // Generation of each object's last header found, keyed by object number; filled by objects
        // as a side result.
        Map<Integer, Integer> generations = new HashMap<>();
        // Object number to the byte offset of its last header; an empty map also comes back when
        // the header count passes MAX_OBJECTS.
        TreeMap<Integer, Integer> offsets = objects(data, generations);
        // Without a single object header there is nothing to rebuild.
        if (offsets.isEmpty()) return null;

        // A later definition of a number replaces an earlier one.
        Map<Integer, String> bodies = new HashMap<>();
        // Sort key per object: its file offset shifted left by 20 bits, plus 1 and its index for
        // members of an object stream.
        Map<Integer, Long> order = new HashMap<>();
        // Members unpacked from object streams, keyed by number so appended objects come out in
        // number order.
        TreeMap<Integer, String> packed = new TreeMap<>();
        // Fills bodies with each loose object's dictionary text and packed with the members of
        // every object stream it can decode.
        scan(data, text, offsets, bodies, order, packed);
        // A compressed copy of a loose object would otherwise be emitted twice. The loose one wins.
        packed.keySet().removeAll(offsets.keySet());
        // Checked again because unpacked members can push the combined total past MAX_OBJECTS.
        if (offsets.size() + packed.size() > MAX_OBJECTS) return null;
        // Loose duplicates were removed above, so this only adds numbers and bodies keeps one text
        // per number for the page search.
        bodies.putAll(packed);

        List<Integer> pages = new ArrayList<>();
        // Collects every page dictionary without /Kids and returns the catalog with the greatest
        // order key, or -1 when there is none.
        int catalog = leaves(bodies, order, pages);
        // A file without a single leaf page cannot be rebuilt.
        if (pages.isEmpty()) return null;

        // Pages are listed in the order they appear in the file.
        pages.sort((p, q) -> Long.compare(order.get(p), order.get(q)));

        // New objects are numbered past the highest number the file itself already uses; the new
        // /Pages, any new catalog and the xref are appended after the original data.
        int highest = Math.max(offsets.lastKey(), packed.isEmpty() ? 0 : packed.lastKey());
        // Fresh numbers are handed out from next; /Pages takes the first unless the catalog's own
        // reference is kept. Example: highest 57 gives /Pages 58 and, if needed, catalog 59.
        int next = highest + 1;
        int pagesNumber = next++;
        int catalogNumber = catalog;
        // A compressed catalog always has generation zero; a loose one uses the generation from
        // its header.
        int catalogGeneration =
                packed.containsKey(catalog) ? 0 : generations.getOrDefault(catalog, 0);
        int pagesGeneration = 0;

        // A found catalog is kept only if its /Pages reference is usable; the new /Pages then
        // takes over that number so the old catalog points at it.
        if (catalog >= 0) {
            // The catalog's text comes from its compressed body, or from its header up to endobj.
            Matcher ref = PAGES_REF.matcher(packed.containsKey(catalog) ? packed.get(catalog) : objectText(text, offsets, catalog));
            if (ref.find()) {
                try {
                    int r = Integer.parseInt(ref.group(1));
                    int g = Integer.parseInt(ref.group(2));
                    // The reference is refused when it is out of range, names the catalog itself,
                    // or names a leaf page, which would be overwritten; then a fresh catalog is
                    // written. Example: /Pages 12 0 R with page 12 in the leaf list gives a new
                    // catalog.
                    if (r <= 0
                            || r >= MAX_OBJECTS * 4
                            || g < 0
                            || g >= 65535
                            || r == catalog
                            || pages.contains(r)) {
                        catalogNumber = -1;
                    } else {
                        pagesNumber = r;
                        pagesGeneration = g;
                    }
                } catch (NumberFormatException e) {
                    // Digits too long for an int also lead to a new catalog.
                    catalogNumber = -1;
                }
            } else {
                // A catalog with no /Pages reference is replaced by a new one.
                catalogNumber = -1;
            }
        }

        // A /Pages dictionary carries the inherited attributes (/Resources, /MediaBox). They are taken
        // from the object the catalog named, which must match the generation being replaced, or
        // another object's attributes follow. A compressed entry has generation zero.
        String inheritedFrom = packed.containsKey(pagesNumber) && pagesGeneration == 0
                ? packed.get(pagesNumber)
                : generations.getOrDefault(pagesNumber, -1) == pagesGeneration
                        && offsets.containsKey(pagesNumber)
                ? text.substring(offsets.get(pagesNumber), Math.min(text.length(), offsets.get(pagesNumber) + 64 * 1024))
                : null;
        // For rebuildEmpty the named /Pages must itself declare a positive /Count, otherwise
        // nothing is written.
        if (emptyOnly && !declaresPages(inheritedFrom)) return null;

        // added collects the text appended after the original bytes; extra records the byte offset
        // of each appended object.
        StringBuilder added = new StringBuilder();
        TreeMap<Integer, Long> extra = new TreeMap<>();
        // Appended offsets start one past the original length because a single newline is written
        // between the original data and the new objects.
        long position = data.length + 1L;

        // Compressed objects are written out as ordinary objects.
        position = appendPacked(packed, pagesNumber, added, extra, position);

        // Every leaf found becomes a kid of the new /Pages.
        StringBuilder kids = kids(pages, packed, generations);

        // /Count matches the number of kids.
        String keep = pagesNumber + " " + pagesGeneration + " obj\n<</Type/Pages" + inherited(inheritedFrom)
                + "/Kids[" + kids + "]/Count " + pages.size() + ">>\nendobj\n";
        // Recorded after the packed objects, so the xref points at this new /Pages and not at any
        // original object of the same number.
        extra.put(pagesNumber, position);
        added.append(keep);
        // Lengths count chars, and each char becomes one byte under ISO-8859-1, so position stays
        // a true byte offset.
        position += keep.length();

        // Only when no usable catalog exists is a new one appended; pagesNumber is then a fresh
        // number with generation zero, matching the reference written here.
        if (catalogNumber < 0) {
            catalogNumber = next++;
            catalogGeneration = 0;
            String object = catalogNumber + " 0 obj\n<</Type/Catalog/Pages " + pagesNumber + " 0 R>>\nendobj\n";
            extra.put(catalogNumber, position);
            added.append(object);
            position += object.length();
        }

        // Appended objects override original offsets of the same number, so the xref resolves to
        // the replacement.
        TreeMap<Integer, Long> all = new TreeMap<>();
        offsets.forEach((number, offset) -> all.put(number, (long) offset));
        all.putAll(extra);
        // Size is one more than the highest number used; numbers up to 59 give /Size 60 and xref
        // rows 0 to 59.
        int size = Math.max(all.lastKey(), next - 1) + 1;

        // startxref must hold the byte offset of the xref keyword, which lands right after the
        // appended objects.
        long xref = position;
        StringBuilder table = xrefTable(size, all, extra, generations, pagesNumber, pagesGeneration);
        table.append("trailer\n<</Size ")
                .append(size)
                .append("/Root ")
                .append(catalogNumber)
                .append(' ')
                .append(catalogGeneration)
                .append(" R>>\nstartxref\n")
                .append(xref)
                .append("\n%%EOF\n");
        // The write order must match the offsets computed above: original data, the one newline,
        // the appended objects, then the table.
        try (OutputStream os = Files.newOutputStream(out)) {
            os.write(data);
            os.write('\n');
            os.write(added.toString().getBytes(StandardCharsets.ISO_8859_1));
            os.write(table.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
        return new Rebuilt(pages.size(), packed.size());
    }

    /**
     * Walks loose objects in file offset order, storing each dictionary text and order key, and
     * unpacks object streams while the shared byte budget lasts.
     */
    private static void scan(
            byte[] data,
            String text,
            TreeMap<Integer, Integer> offsets,
            Map<Integer, String> bodies,
            Map<Integer, Long> order,
            TreeMap<Integer, String> packed)
            throws IOException {
        // Objects are visited in file order.
        List<Map.Entry<Integer, Integer>> byOffset = new ArrayList<>(offsets.entrySet());
        byOffset.sort(Map.Entry.comparingByValue());
        // One brotli budget is shared by all object streams of the file.
        BrotliBudget budget = BrotliBudget.create();
        // A one-element array lets unpack lower the remaining budget seen by later streams.
        long[] left = {MAX_UNPACKED};
        for (int k = 0; k < byOffset.size(); k++) {
            // Checked for cancellation every 1024 objects.
            if ((k & 0x3ff) == 0) PdfFiles.stopIfInterrupted();
            int number = byOffset.get(k).getKey();
            int start = byOffset.get(k).getValue();
            // An object ends where the next header begins, or at end of file for the last one.
            int end = k + 1 < byOffset.size()
                    ? byOffset.get(k + 1).getValue()
                    : data.length;
            // Only the first 64 KiB of each object is read.
            String body = text.substring(start, Math.min(end, start + 64 * 1024));
            // This is -1 when the object has no stream or its keyword lies beyond the 64 KiB
            // window.
            int stream = body.indexOf("stream");
            // The dictionary part ends where the stream keyword begins.
            String head = stream >= 0 ? body.substring(0, stream) : body;
            bodies.put(number, head);
            // Shifted so the members of an object stream sort right after it.
            order.put(number, ((long) start) << 20);
            // Unpacking is skipped once the budget is spent, and only dictionaries typed as object
            // streams are unpacked.
            if (stream >= 0 && left[0] > 0 && OBJECT_STREAM.matcher(head).find()) {
                unpack(data, start, Math.min(end, data.length), head, packed, order, budget, left);
            }
        }
    }

    /**
     * A page with /Kids is an inner tree node and is left out, since the new /Pages lists leaves
     * only. Among several catalogs the one with the highest order key, the latest in the file,
     * wins; a body matching both patterns counts as a page.
     */
    private static int leaves(Map<Integer, String> bodies, Map<Integer, Long> order, List<Integer> pages) {
        int catalog = -1;
        for (Map.Entry<Integer, String> e : bodies.entrySet()) {
            String head = e.getValue();
            if (PAGE.matcher(head).find() && !head.contains("/Kids")) {
                pages.add(e.getKey());
            } else if (CATALOG.matcher(head).find()
                    && (catalog < 0 || order.get(e.getKey()) > order.get(catalog))) {
                catalog = e.getKey();
            }
        }
        return catalog;
    }

    /**
     * Writes each compressed member as "N 0 obj ... endobj", records its offset in extra and
     * returns the position after the last one. Members get generation zero because objects inside
     * a stream have no generation of their own.
     */
    private static long appendPacked(
            TreeMap<Integer, String> packed,
            int pagesNumber,
            StringBuilder added,
            TreeMap<Integer, Long> extra,
            long size) {
        for (Map.Entry<Integer, String> e : packed.entrySet()) {
            if (e.getKey() == pagesNumber) continue; // written below with its new Kids and Count
            String object = e.getKey() + " 0 obj\n" + e.getValue() + "\nendobj\n";
            extra.put(e.getKey(), size);
            added.append(object);
            size += object.length();
        }
        return size;
    }

    /**
     * Builds the /Kids entries "N G R " in page order; compressed pages get generation zero, loose
     * ones the generation from their header.
     */
    private static StringBuilder kids(
            List<Integer> pages, TreeMap<Integer, String> packed, Map<Integer, Integer> generations) {
        StringBuilder kids = new StringBuilder();
        for (int p : pages) {
            kids.append(p)
                    .append(' ')
                    .append(packed.containsKey(p) ? 0 : generations.getOrDefault(p, 0))
                    .append(" R ");
        }
        return kids;
    }

    /**
     * Writes one 20-byte row per number from 0 to size-1. Example: offset 1234 with generation 0
     * becomes "0000001234 00000 n" plus CR LF; a number with no offset becomes a free row.
     */
    private static StringBuilder xrefTable(
            int size,
            TreeMap<Integer, Long> all,
            TreeMap<Integer, Long> extra,
            Map<Integer, Integer> generations,
            int pagesNumber,
            int pagesGeneration)
            throws IOException {
        // The header "0 size" declares one subsection covering every row; row 0 is the free-list
        // head with generation 65535.
        StringBuilder table = new StringBuilder("xref\n0 " + size + "\n0000000000 65535 f\r\n");
        for (int n = 1; n < size; n++) {
            if ((n & 0x3ff) == 0) PdfFiles.stopIfInterrupted();
            Long offset = all.get(n);
            // Appended objects carry generation zero except /Pages, which keeps the generation of
            // the reference it replaces so the old catalog's reference still resolves.
            int gen = offset == null
                    ? 0
                    : extra.containsKey(n)
                            ? (n == pagesNumber ? pagesGeneration : 0)
                            : generations.getOrDefault(n, 0);
            if (offset == null) {
                table.append("0000000000 65535 f\r\n");
            } else {
                padded(table, offset, 10);
                table.append(' ');
                padded(table, gen, 5);
                table.append(" n\r\n");
            }
        }
        return table;
    }

    /** True when the filter entry names only the given filter, bare or as a one-element array. */
    private static boolean only(String filter, String name) {
        // filter is the dictionary text from /Filter on, so "/Filter /FlateDecode/Length 10"
        // matches, while "/Filter[/ASCII85Decode/FlateDecode]" does not, since the array must hold
        // only the given name.
        return filter.startsWith("/Filter/" + name)
                || filter.startsWith("/Filter /" + name)
                || filter.matches("(?s)/Filter\\s*\\[\\s*/" + name + "\\s*\\].*");
    }

    /**
     * Reads the members of one object stream into {@code packed}. {@code complete} is false when the
     * Flate data did not reach its end.
     */
    private static void unpack(
            byte[] data,
            int start,
            int end,
            String head,
            Map<Integer, String> packed,
            Map<Integer, Long> order,
            BrotliBudget budget,
            long[] left)
            throws IOException {
        // The per-stream cap is the smaller of MAX_UNPACKED and what is left of the file's budget.
        int cap = (int) Math.min(MAX_UNPACKED, left[0]);
        Matcher count = COUNT.matcher(head);
        Matcher first = FIRST.matcher(head);
        // Streams lacking /N or /First, or carrying decode parameters, are left unread.
        if (!count.find() || !first.find() || head.contains("/DecodeParms") || head.contains("/DP")) {
            return;
        }
        // Empty when the dictionary has no /Filter, in which case the data is used as stored.
        String filter = head.contains("/Filter") ? head.substring(head.indexOf("/Filter")) : "";
        boolean flate = only(filter, "FlateDecode");
        boolean brotli = only(filter, "BrotliDecode");
        // Any other filter, or a chain of filters, makes the stream unreadable here.
        if (!filter.isEmpty() && !flate && !brotli) return;
        // Since head stops right before the first "stream" text, the byte search starts at that
        // keyword's offset.
        int keyword = indexOf(data, "stream", start + head.length(), end);
        if (keyword < 0) return;
        // Data begins after the keyword and its line end; CR LF, LF and a lone CR are each
        // skipped.
        int from = keyword + 6;
        if (from < end && data[from] == '\r') from++;
        if (from < end && data[from] == '\n') from++;
        int stop = indexOf(data, "endstream", from, end);
        // Without an endstream the data runs to the end of the object.
        byte[] raw = Arrays.copyOfRange(data, from, stop < 0 ? end : stop);

        byte[] decoded;
        boolean complete;
        if (flate) {
            Inflater inflater = new Inflater();
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            try {
                inflater.setInput(raw);
                // Stops at stream end, when input runs out, or once cap is reached; with 256-byte
                // steps the output can pass the cap by less than 256 bytes.
                while (!inflater.finished() && !inflater.needsInput() && plain.size() < cap) {
                    int got = inflater.inflate(buffer);
                    // A zero-byte step that needs a dictionary or more input cannot progress, so
                    // the loop ends instead of spinning.
                    if (got == 0 && (inflater.needsDictionary() || inflater.needsInput())) break;
                    plain.write(buffer, 0, got);
                }
                // True only when the deflate data reached its end marker; truncated or capped data
                // leaves it false.
                complete = inflater.finished();
            } catch (DataFormatException e) {
                // Corrupt data keeps whatever was inflated before the error and is marked
                // incomplete.
                complete = false;
            } finally {
                inflater.end();
            }
            decoded = plain.toByteArray();
        } else if (brotli) {
            // Output beyond the cap or the shared budget, or a decoding error, discards the whole
            // stream.
            decoded = brotli(raw, cap, budget);
            if (decoded == null) return;
            complete = true;
        } else {
            // Unfiltered data is used exactly as stored.
            decoded = raw;
            complete = true;
        }
        // Draw down the file-global budget, so the ObjStms together stay within MAX_UNPACKED.
        left[0] -= decoded.length;

        int n;
        int on;
        try {
            n = Integer.parseInt(count.group(1));
            on = Integer.parseInt(first.group(1));
        } catch (NumberFormatException e) {
            return;
        }
        // /First must lie inside the decoded bytes and /N must be positive and within MAX_OBJECTS,
        // or the index is unusable.
        if (n <= 0 || n > MAX_OBJECTS || on <= 0 || on > decoded.length) return;

        String content = new String(decoded, StandardCharsets.ISO_8859_1);
        // The text before /First holds whitespace-separated pairs of object number and relative
        // offset.
        String[] index = content.substring(0, on).trim().split("\\s+");
        List<int[]> members = new ArrayList<>();
        // At most n pairs are read; a bad or out-of-range pair ends the index, keeping the members
        // read before it.
        for (int i = 0; i + 1 < index.length && members.size() < n; i += 2) {
            try {
                int number = Integer.parseInt(index[i]);
                int at = Integer.parseInt(index[i + 1]);
                if (number <= 0 || number >= MAX_OBJECTS * 4 || at < 0 || (long) on + at > content.length())
                    break;
                // Offsets are stored absolute: /First 20 with the pair "7 15" puts object 7 at
                // char 35.
                members.add(new int[] {number, on + at});
            } catch (NumberFormatException e) {
                break;
            }
        }
        for (int m = 0; m < members.size(); m++) {
            int at = members.get(m)[1];
            boolean last = m + 1 == members.size();
            // The last member of a truncated stream may be cut off mid-object, so it is dropped.
            if (last && !complete) break;
            // A member runs to the next member's start; the last one runs to the end of the
            // decoded data.
            int to = last ? content.length() : members.get(m + 1)[1];
            // Members listed out of order, or sharing a start, are skipped.
            if (to <= at) continue;
            String body = content.substring(at, to).strip();
            if (body.isEmpty()) continue;
            // The first compressed copy of a number is kept.
            if (packed.putIfAbsent(members.get(m)[0], body) == null) {
                // The key places a member just after its own object stream and in index order, so
                // a page stored inside a stream sorts by where that stream sits in the file.
                order.put(members.get(m)[0], ((long) start << 20) + 1 + m);
            }
        }
    }

    /**
     * Byte search for word within data from from up to end, returning its index or -1; a negative
     * from is raised to zero.
     */
    private static int indexOf(byte[] data, String word, int from, int end) {
        byte[] w = word.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = Math.max(0, from); i + w.length <= end; i++) {
            boolean hit = true;
            for (int k = 0; k < w.length && hit; k++) if (data[i + k] != w[k]) hit = false;
            if (hit) return i;
        }
        return -1;
    }

    /**
     * Text of a loose object from its header to endobj, or 4096 chars when no endobj follows.
     */
    private static String objectText(String text, TreeMap<Integer, Integer> offsets, int number) {
        int start = offsets.get(number);
        int end = text.indexOf("endobj", start);
        return text.substring(start, end < 0 ? Math.min(text.length(), start + 4096) : end);
    }

    /**
     * Left-pads with zeros to width; values with more digits are written in full.
     */
    private static void padded(StringBuilder out, long value, int width) {
        String digits = Long.toString(value);
        for (int i = digits.length(); i < width; i++) out.append('0');
        out.append(digits);
    }

    /** True when the first dictionary in {@code text} has a {@code /Count} above zero. */
    private static boolean declaresPages(String text) {
        if (text == null) return false;
        // Parsing starts at the first "<<" inside the first 64 KiB, so text before it, such as the
        // "N G obj" header, is skipped.
        int end = Math.min(text.length(), 64 * 1024);
        int start = text.indexOf("<<");
        if (start < 0 || start >= end) return false;
        byte[] data = text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
        try (DictionaryParser parser = new DictionaryParser(data)) {
            // A missing /Count reads as zero; parse errors and runtime failures count as declaring
            // no pages.
            return parser.read().getInt(COSName.COUNT, 0) > 0;
        } catch (IOException | RuntimeException invalid) {
            return false;
        }
    }

    /**
     * Copies the inheritable page attributes of the first dictionary in {@code text}, written
     * without the enclosing brackets.
     */
    private static String inherited(String text) {
        // Without a source object the new /Pages carries no inherited entries.
        if (text == null) return "";
        int end = Math.min(text.length(), 64 * 1024);
        int start = text.indexOf("<<");
        if (start < 0 || start >= end) return "";
        byte[] data = text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
        try (DictionaryParser parser = new DictionaryParser(data)) {
            COSDictionary source = parser.read();
            COSDictionary values = new COSDictionary();
            // Only these four inheritable attributes are copied; an absent key gives a null value,
            // which write leaves out.
            for (COSName name : new COSName[] {COSName.RESOURCES, COSName.MEDIA_BOX, COSName.CROP_BOX, COSName.ROTATE}) {
                values.setItem(name, source.getItem(name));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // write prints references as "N G R", follows each token with a space and fails past
            // 64 nesting levels, which lands in the catch below.
            write(values, out, 0);
            String dictionary = out.toString(StandardCharsets.ISO_8859_1).strip();
            // Cuts off the outer brackets so the entries can be spliced into the /Pages text:
            // "<</MediaBox [0 0 612 792 ] >>" gives "/MediaBox [0 0 612 792 ] ".
            return dictionary.substring(2, dictionary.length() - 2);
        } catch (IOException | RuntimeException invalid) {
            return "";
        }
    }

    /** Parses a single dictionary from raw bytes. */
    public static final class DictionaryParser extends PDFStreamParser implements AutoCloseable {
        /**
         * Each parser owns its own empty COSDocument, released again by close.
         */
        public DictionaryParser(byte[] data) {
            super(data);
            document = new COSDocument();
        }

        public COSDictionary read() throws IOException {
            // Parses one dictionary from the current position, so the input must start at "<<".
            return parseCOSDictionary(false);
        }

        /**
         * Byte position the parser has reached in its input, e.g. just past a dictionary after
         * read.
         */
        public long position() throws IOException {
            return source.getPosition();
        }

        @Override
        public void close() throws IOException {
            // The document is closed first, and the parser is closed even if that throws.
            try {
                document.close();
            } finally {
                super.close();
            }
        }
    }

    /**
     * Finds "N G obj" headers by looking for "obj" at every byte and reading backwards over
     * whitespace, a generation of up to five digits, whitespace and a number of up to nine digits.
     * A later header for the same number replaces the earlier offset and generation.
     */
    private static TreeMap<Integer, Integer> objects(byte[] bytes, Map<Integer, Integer> generations)
            throws IOException {
        TreeMap<Integer, Integer> found = new TreeMap<>();
        for (int i = 0; i + 3 <= bytes.length; i++) {
            if ((i & 0xfff) == 0) PdfFiles.stopIfInterrupted();
            // "obj" must not run into a regular character, so "object" is not taken; "endobj"
            // passes here but fails next, as 'd' precedes its "obj".
            if (bytes[i] != 'o'
                    || bytes[i + 1] != 'b'
                    || bytes[i + 2] != 'j'
                    || (i + 3 < bytes.length && regular(bytes[i + 3] & 0xff))) continue;
            int p = i - 1;
            if (p < 0 || !whitespace(bytes[p] & 0xff)) continue;
            while (p >= 0 && whitespace(bytes[p] & 0xff)) p--;
            int genEnd = p;
            while (p >= 0 && bytes[p] >= '0' && bytes[p] <= '9') p--;
            // The generation must be one to five digits, preceded by whitespace.
            if (p == genEnd || p < 0 || !whitespace(bytes[p] & 0xff) || genEnd - p > 5) continue;
            int genStart = p + 1;
            while (p >= 0 && whitespace(bytes[p] & 0xff)) p--;
            int numEnd = p;
            while (p >= 0 && bytes[p] >= '0' && bytes[p] <= '9') p--;
            // The number is one to nine digits, so it fits an int, and must not follow a regular
            // character. Example: "\n12 0 obj" gives number 12 at the offset of '1', generation 0.
            if (p == numEnd || numEnd - p > 9 || (p >= 0 && regular(bytes[p] & 0xff))) continue;
            int number = Integer.parseInt(new String(bytes, p + 1, numEnd - p, StandardCharsets.ISO_8859_1));
            int gen = Integer.parseInt(
                    new String(bytes, genStart, genEnd - genStart + 1, StandardCharsets.ISO_8859_1));
            // Number zero, numbers of MAX_OBJECTS * 4 or more, and generation 65535 or more are
            // ignored.
            if (number > 0 && number < MAX_OBJECTS * 4 && gen < 65535) {
                found.put(number, p + 1);
                generations.put(number, gen);
                // Past MAX_OBJECTS headers the whole scan gives up with an empty map, which makes
                // rebuild return null.
                if (found.size() > MAX_OBJECTS) {
                    return new TreeMap<>();
                }
            }
        }
        return found;
    }

    /**
     * Decodes the whole Brotli stream in 64 KiB reads, returning null when output would pass cap,
     * the shared budget refuses more bytes, or decoding fails; InterruptedIOException is passed
     * on.
     */
    static byte[] brotli(byte[] raw, int cap, BrotliBudget budget) throws IOException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (BrotliInputStream brotli = new BrotliInputStream(new ByteArrayInputStream(raw))) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = brotli.read(buffer, 0, buffer.length)) > 0) {
                PdfFiles.stopIfInterrupted();
                // With cap 1000 and 900 bytes already decoded, a read of 200 returns null rather
                // than a truncated result.
                if (plain.size() + (long) n > cap || !budget.take(n)) return null;
                plain.write(buffer, 0, n);
            }
        } catch (InterruptedIOException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return plain.toByteArray();
    }

    /**
     * Serializes a parsed value as PDF text with a space after each token; null dictionary values
     * are left out and types not listed become null.
     */
    private static void write(COSBase value, OutputStream out, int depth) throws IOException {
        if (depth > 64) throw new IOException("nested too deeply");
        if (value instanceof COSObject ref) {
            out.write(
                    (ref.getKey().getNumber() + " " + ref.getKey().getGeneration() + " R ")
                            .getBytes(StandardCharsets.ISO_8859_1));
        } else if (value instanceof COSDictionary dict) {
            out.write("<<".getBytes(StandardCharsets.ISO_8859_1));
            for (Map.Entry<COSName, COSBase> e : dict.entrySet()) {
                if (e.getValue() == null) continue;
                e.getKey().writePDF(out);
                out.write(' ');
                write(e.getValue(), out, depth + 1);
            }
            out.write(">>".getBytes(StandardCharsets.ISO_8859_1));
        } else if (value instanceof COSArray array) {
            out.write('[');
            for (COSBase item : array) write(item, out, depth + 1);
            out.write(']');
        } else if (value instanceof COSName name) {
            name.writePDF(out);
        } else if (value instanceof COSString string) {
            COSWriter.writeString(string, out);
        } else if (value instanceof COSInteger integer) {
            integer.writePDF(out);
        } else if (value instanceof COSFloat real) {
            real.writePDF(out);
        } else if (value instanceof COSBoolean bool) {
            bool.writePDF(out);
        } else {
            COSNull.NULL.writePDF(out);
        }
        out.write(' ');
    }

    /** The six PDF whitespace bytes, NUL included. */
    private static boolean whitespace(int c) {
        return c == 0 || c == 9 || c == 10 || c == 12 || c == 13 || c == 32;
    }

    /**
     * True for any byte that is neither whitespace nor a PDF delimiter, so it can belong to a
     * number, keyword or name.
     */
    private static boolean regular(int c) {
        return !whitespace(c)
                && c != '('
                && c != ')'
                && c != '<'
                && c != '>'
                && c != '['
                && c != ']'
                && c != '{'
                && c != '}'
                && c != '/'
                && c != '%';
    }
}
