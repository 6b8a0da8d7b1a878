/*
 * Decides whether two COS objects are equal by value. same resolves indirect references, then
 * walks dictionaries and arrays entry by entry; for streams it also compares the raw bytes and
 * skips /Length. Any other value is compared with equals. A map of pairs under comparison lets
 * cyclic graphs end, and MAX_DEPTH bounds the nesting.
 */
package stirling.software.officeconvert.pdfa;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;

/** Structural equality of COS objects: same entries, same values, same stream bytes. */
final class CosEquality {

    /** The most raw stream bytes compared; longer streams are equal only when identical. */
    private static final int MAX_STREAM = 16 * 1024 * 1024;
    /**
     * Nesting deeper than this counts as unequal.
     */
    private static final int MAX_DEPTH = 64;

    private CosEquality() {}

    static boolean same(COSBase a, COSBase b) {
        return same(a, b, new IdentityHashMap<>(), 0);
    }

    private static boolean same(COSBase a, COSBase b, Map<COSBase, COSBase> assumed, int depth) {
        a = a instanceof COSObject o ? o.getObject() : a;
        b = b instanceof COSObject o ? o.getObject() : b;
        // The same object, or both null, is always equal.
        if (a == b) {
            return true;
        }
        if (a == null || b == null || depth > MAX_DEPTH) {
            return false;
        }
        // A pair already being compared is taken as equal, so cycles end.
        if (assumed.get(a) == b) {
            return true;
        }
        if (a instanceof COSDictionary da && b instanceof COSDictionary db) {
            // Same size plus every key of a found in b means both hold the same set of keys.
            if ((a instanceof COSStream) != (b instanceof COSStream) || da.size() != db.size()) {
                return false;
            }
            assumed.put(a, b);
            for (Map.Entry<COSName, COSBase> e : da.entrySet()) {
                if (!db.containsKey(e.getKey())) {
                    return false;
                }
                // /Length is skipped because the bytes themselves are compared below.
                if (COSName.LENGTH.equals(e.getKey()) && a instanceof COSStream) {
                    continue;
                }
                if (!same(e.getValue(), db.getItem(e.getKey()), assumed, depth + 1)) {
                    return false;
                }
            }
            // Stream bytes are compared only after every dictionary entry has matched.
            return !(a instanceof COSStream sa) || sameBytes(sa, (COSStream) b);
        }
        if (a instanceof COSArray aa && b instanceof COSArray ab) {
            if (aa.size() != ab.size()) {
                return false;
            }
            assumed.put(a, b);
            for (int i = 0; i < aa.size(); i++) {
                if (!same(aa.get(i), ab.get(i), assumed, depth + 1)) {
                    return false;
                }
            }
            return true;
        }
        // Names, numbers, strings and other scalars use their own equals.
        return a.equals(b);
    }

    private static boolean sameBytes(COSStream a, COSStream b) {
        try (InputStream ia = a.createRawInputStream(); InputStream ib = b.createRawInputStream()) {
            // Reading one byte past the limit shows when a stream is too long; two distinct
            // streams over 16 MiB are then unequal.
            byte[] ba = ia.readNBytes(MAX_STREAM + 1);
            byte[] bb = ib.readNBytes(MAX_STREAM + 1);
            // Encoded bytes are compared, so the same data compressed two ways counts as unequal.
            return ba.length <= MAX_STREAM && Arrays.equals(ba, bb);
        } catch (IOException e) {
            return false;
        }
    }
}
