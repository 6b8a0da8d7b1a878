/*
 * Loads parsed objects by id through Source, using Index to map ids to keys, and keeps the most
 * recently used 256 in a cache. find walks a Roles.Loc path from its holder and follows every
 * indirect reference it meets on the way. It returns the object the path ends in, re-rooted at the
 * last indirect object it entered.
 */
package stirling.software.officeconvert.optimize;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;

/** Reads objects on demand, resolving indirect hops, with a bounded cache. */
final class Resolver {
    private static final int CACHE = 256;
    private final Source source;
    private final Index index;

    /**
     * Access order plus removeEldestEntry make this an LRU cache: once a put pushes the size past
     * 256, the least recently read entry is evicted.
     */
    private final Map<Integer, COSBase> cache =
            new LinkedHashMap<>(CACHE, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Integer, COSBase> eldest) {
                    return size() > CACHE;
                }
            };

    Resolver(Source source, Index index) {
        this.source = source;
        this.index = index;
    }

    COSBase load(int id) throws IOException {
        COSBase parsed = cache.get(id);
        // A null result from Source is stored, but get then reports a miss, so that id is fetched
        // from Source again on each call.
        if (parsed == null) {
            parsed = source.load(index.key(id));
            cache.put(id, parsed);
        }
        return parsed;
    }

    /**
     * Drops the cached parse so the next load reads the object from Source again.
     */
    void forget(int id) {
        cache.remove(id);
    }

    record Found(Roles.Loc loc, COSBase value) {}

    /**
     * Each segment must match the container: a name against a dictionary, an integer below the
     * size against an array; any other pairing returns null. For example, Loc(10, [/Pages]) where
     * object 10's /Pages is a reference to 3 yields Found(Loc(3, []), object 3).
     */
    Found find(Roles.Loc at) throws IOException {
        int owner = at.holder();
        COSBase cursor = load(owner);
        int settledAt = 0;
        for (int step = 0; step < at.path().length; step++) {
            Object segment = at.path()[step];
            COSBase next;
            if (segment instanceof COSName name && cursor instanceof COSDictionary dict) {
                next = dict.getItem(name);
            } else if (segment instanceof Integer index
                    && cursor instanceof COSArray nums
                    && index < nums.size()) {
                next = nums.get(index);
            } else {
                return null;
            }
            // Only references that carry a key are followed. settledAt records how much of the
            // path the new owner already covers.
            if (next instanceof COSObject hop && hop.getKey() != null) {
                owner = index.id(hop.getKey());
                next = load(owner);
                settledAt = step + 1;
            }
            cursor = next;
        }
        // A dictionary key that is absent ends the walk here with null.
        if (cursor == null) {
            return null;
        }
        Object[] fromHere =
                java.util.Arrays.copyOfRange(at.path(), settledAt, at.path().length);
        return new Found(new Roles.Loc(owner, fromHere), cursor);
    }
}
