/*
 * Reads stream objects that the document's parser could not load because the file ends inside
 * them. locate scans the file for "N G obj" headers of the asked-for keys, read takes the
 * dictionary at such an offset and the body after its "stream" keyword up to "endstream" or the
 * end of the file, decoded runs the body through its filter chain keeping what decodes before the
 * cut, and rebuilt wraps repaired bytes in a fresh unfiltered stream with the old dictionary.
 */
package stirling.software.officeconvert.optimize;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.ICOSParser;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.pdfparser.BaseParser;

import stirling.software.officeconvert.extract.PdfFiles;
import stirling.software.officeconvert.extract.Salvage;

/** Objects cut off by the end of the file, read straight from the bytes. */
final class Truncated {

    /** Bytes read per scan step; the overlap keeps a header split across two blocks whole. */
    private static final int BLOCK = 1 << 20;
    private static final int OVERLAP = 64;
    /** The most bytes read for an object's dictionary before its stream keyword. */
    private static final int MAX_HEADER = 64 * 1024;
    private static final COSName DL = COSName.getPDFName("DL");

    private Truncated() {}

    /** The file under the parser, or null when it cannot be reached. */
    private static RandomAccessRead file(ICOSParser parser) {
        try {
            Field field = BaseParser.class.getDeclaredField("source");
            field.setAccessible(true);
            return parser instanceof BaseParser ? (RandomAccessRead) field.get(parser) : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /** Reads up to length bytes at offset, putting the file position back afterwards. */
    private static byte[] bytes(RandomAccessRead file, long offset, int length) throws IOException {
        synchronized (file) {
            long position = file.getPosition();
            try {
                file.seek(offset);
                byte[] out = new byte[(int) Math.max(0, Math.min(length, file.length() - offset))];
                int got = 0;
                while (got < out.length) {
                    int n = file.read(out, got, out.length - got);
                    if (n <= 0) {
                        break;
                    }
                    got += n;
                }
                return got == out.length ? out : java.util.Arrays.copyOf(out, got);
            } finally {
                file.seek(position);
            }
        }
    }

    /**
     * Where each of the keys' "N G obj" headers begins in the file. When a key's header appears
     * more than once, the last one wins, as an incremental update would have it; keys not found
     * are left out.
     */
    static Map<COSObjectKey, Long> locate(ICOSParser parser, List<COSObjectKey> keys)
            throws IOException {
        RandomAccessRead file = keys.isEmpty() ? null : file(parser);
        if (file == null) {
            return Map.of();
        }
        Set<COSObjectKey> wanted = new HashSet<>(keys);
        Map<COSObjectKey, Long> found = new HashMap<>();
        long length = file.length();
        for (long start = 0; start < length; start += BLOCK) {
            PdfFiles.stopIfInterrupted();
            long from = Math.max(0, start - OVERLAP);
            byte[] block = bytes(file, from, (int) Math.min(BLOCK + OVERLAP, length - from));
            // Headers ending inside the overlap were seen by the previous block already.
            int first = (int) (start - from);
            for (int i = first; i + 3 <= block.length; i++) {
                if (block[i] != 'o' || block[i + 1] != 'b' || block[i + 2] != 'j'
                        || (i + 3 < block.length && Lexical.regular(block[i + 3] & 0xff))) {
                    continue;
                }
                int p = i - 1;
                if (p < 0 || !Lexical.whitespace(block[p] & 0xff)) {
                    continue;
                }
                while (p >= 0 && Lexical.whitespace(block[p] & 0xff)) {
                    p--;
                }
                int genEnd = p;
                while (p >= 0 && block[p] >= '0' && block[p] <= '9') {
                    p--;
                }
                if (p == genEnd || p < 0 || genEnd - p > 5 || !Lexical.whitespace(block[p] & 0xff)) {
                    continue;
                }
                int genStart = p + 1;
                while (p >= 0 && Lexical.whitespace(block[p] & 0xff)) {
                    p--;
                }
                int numEnd = p;
                while (p >= 0 && block[p] >= '0' && block[p] <= '9') {
                    p--;
                }
                if (p == numEnd || numEnd - p > 10 || (p >= 0 && Lexical.regular(block[p] & 0xff))) {
                    continue;
                }
                long number = Long.parseLong(new String(block, p + 1, numEnd - p, StandardCharsets.ISO_8859_1));
                int generation = Integer.parseInt(
                        new String(block, genStart, genEnd - genStart + 1, StandardCharsets.ISO_8859_1));
                COSObjectKey key = new COSObjectKey(number, generation);
                if (wanted.contains(key)) {
                    found.put(key, from + p + 1);
                }
            }
        }
        return found;
    }

    /**
     * The stream object whose header begins at offset: its dictionary, and as raw data the bytes
     * after the stream keyword up to endstream or the end of the file. Null when there is no
     * stream there or the body is longer than max.
     */
    static COSStream read(ICOSParser parser, long offset, long max) throws IOException {
        RandomAccessRead file = file(parser);
        if (file == null || offset < 0 || offset >= file.length()) {
            return null;
        }
        byte[] head = bytes(file, offset, MAX_HEADER);
        int open = indexOf(head, "obj", 0, head.length);
        if (open < 0) {
            return null;
        }
        int at = open + 3;
        while (at < head.length && Lexical.whitespace(head[at] & 0xff)) {
            at++;
        }
        if (at + 1 >= head.length || head[at] != '<' || head[at + 1] != '<') {
            return null;
        }
        COSDictionary dict;
        int after;
        try (Salvage.DictionaryParser dictionary =
                new Salvage.DictionaryParser(java.util.Arrays.copyOfRange(head, at, head.length))) {
            dict = dictionary.read();
            after = at + (int) dictionary.position();
        }
        while (after < head.length && Lexical.whitespace(head[after] & 0xff)) {
            after++;
        }
        if (after + 6 > head.length
                || !new String(head, after, 6, StandardCharsets.ISO_8859_1).equals("stream")) {
            return null;
        }
        after += 6;
        // The keyword is followed by CRLF or LF; a lone CR is accepted too.
        if (after < head.length && head[after] == '\r') {
            after++;
        }
        if (after < head.length && head[after] == '\n') {
            after++;
        }
        long start = offset + after;
        long available = file.length() - start;
        byte[] body = bytes(file, start, (int) Math.min(available, max + 1));
        int end = indexOf(body, "endstream", 0, body.length);
        if (end >= 0) {
            // The end-of-line before endstream belongs to the syntax, not the data.
            if (end > 0 && body[end - 1] == '\n') {
                end--;
            }
            if (end > 0 && body[end - 1] == '\r') {
                end--;
            }
            body = java.util.Arrays.copyOf(body, end);
        }
        if (body.length > max) {
            return null;
        }
        COSStream stream = new COSStream();
        for (Map.Entry<COSName, COSBase> entry : dict.entrySet()) {
            stream.setItem(entry.getKey(), entry.getValue());
        }
        try (OutputStream out = stream.createRawOutputStream()) {
            out.write(body);
        }
        stream.setItem(COSName.LENGTH, COSInteger.get(body.length));
        return stream;
    }

    /**
     * The stream's data through its filter chain, keeping what a cut-off Flate body inflates to.
     * Null when the chain cannot be read or decoded, or the result would pass max bytes.
     */
    static byte[] decoded(COSStream stream, long max) {
        List<COSName> filters = new ArrayList<>();
        List<COSBase> parms = new ArrayList<>();
        if (stream.containsKey(COSName.F) || !Recoder.chain(stream, filters, parms)) {
            return null;
        }
        try (var in = stream.createRawInputStream()) {
            byte[] data = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 8, max + 1));
            if (data.length > max) {
                return null;
            }
            for (int i = 0; i < filters.size(); i++) {
                COSBase p = Recoder.resolve(parms.get(i));
                data = Filters.decode(filters.get(i), p instanceof COSDictionary d ? d : null, data, max, null);
            }
            return data;
        } catch (IOException | Filters.Undecodable | RuntimeException failed) {
            return null;
        }
    }

    /**
     * A new stream holding bytes unfiltered, with the damaged stream's dictionary minus its
     * filter chain and sizes; Length1 gives the new length, as a TrueType program needs.
     */
    static COSStream rebuilt(COSStream damaged, byte[] bytes) throws IOException {
        COSStream stream = new COSStream();
        for (Map.Entry<COSName, COSBase> entry : damaged.entrySet()) {
            stream.setItem(entry.getKey(), entry.getValue());
        }
        stream.removeItem(COSName.FILTER);
        stream.removeItem(COSName.DECODE_PARMS);
        stream.removeItem(DL);
        try (OutputStream out = stream.createRawOutputStream()) {
            out.write(bytes);
        }
        stream.setItem(COSName.LENGTH, COSInteger.get(bytes.length));
        stream.setItem(COSName.LENGTH1, COSInteger.get(bytes.length));
        return stream;
    }

    /** The first place word occurs in data between from and end, or -1. */
    private static int indexOf(byte[] data, String word, int from, int end) {
        byte[] w = word.getBytes(StandardCharsets.ISO_8859_1);
        outer:
        for (int i = from; i + w.length <= end; i++) {
            for (int k = 0; k < w.length; k++) {
                if (data[i + k] != w[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
