/*
 * Hands out consecutive object numbers, starting at the constructor's first free id, to objects a
 * rebuild creates, and records each body under its new key in creation order.
 */
package stirling.software.officeconvert.optimize;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;

/** The objects a rebuild adds to the read structure, under fresh numbers. */
final class Fresh {

    /** The number the next fresh object takes. */
    private long next;

    /** The objects to be added, under the numbers assigned so far. */
    private final Map<COSObjectKey, COSBase> created = new LinkedHashMap<>();

    Fresh(long nextFreeId) {
        this.next = nextFreeId;
    }

    /** Records a fresh object under the next number and returns it as an indirect object. */
    COSObject add(COSBase body) {
        // The generation is always 0, and the post-increment means the first call uses nextFreeId
        // itself.
        COSObjectKey key = new COSObjectKey(next++, 0);
        created.put(key, body);
        return new COSObject(body, key);
    }

    /** The recorded objects, under their assigned numbers. */
    Map<COSObjectKey, COSBase> created() {
        // This is the live map, not a copy, and its iteration order follows the order of the add
        // calls.
        return created;
    }
}
