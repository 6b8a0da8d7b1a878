/*
 * Wraps the caller's HtmlAssets, or HtmlAssets.NONE when null, to resolve references and to read
 * linked resources under one cache and budget. resolve passes cid: and absolute web references
 * through according to the caller's flags, and otherwise defers to HtmlRefs.resolve. rebase can
 * replace the caller's base with a resolved document url, which base then reports. read counts
 * attempts and bytes across every call on an instance and sets exhausted once a limit refuses
 * data. text decodes what read returns.
 */
package stirling.software.officeconvert.topdf.html;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import stirling.software.officeconvert.topdf.HtmlAssets;

/** Caching, bounded reads over the caller's linked resources. */
final class Linked implements HtmlAssets {
    /** Aggregate byte budget across all linked-resource reads. */
    static final long MAX_TOTAL_BYTES = 192L * 1024 * 1024;

    /** Fetch-attempt cap: bounds request count independent of byte budget. */
    static final int MAX_READS = 4000;

    private final HtmlAssets assets;
    /**
     * Null values record failed or dropped reads, so a path is attempted once per instance.
     */
    private final Map<String, byte[]> cache = new HashMap<>();
    private long total;
    /**
     * Counts attempts, including ones that failed.
     */
    private int reads;
    /**
     * Once set it is never cleared in this class.
     */
    private boolean exhausted;

    /** The caller's web base resolved against a document url, or null. */
    private String rebased;

    Linked(HtmlAssets assets) {
        // Null is replaced by NONE, so none() can compare identity.
        this.assets = assets == null ? HtmlAssets.NONE : assets;
    }

    boolean none() {
        return assets == HtmlAssets.NONE;
    }

    /** The rebased url when set, else the caller's base, empty if none. */
    @Override
    public String base() {
        if (rebased != null) {
            return rebased;
        }
        String own = assets.base();
        return own == null ? "" : own;
    }

    /**
     * Resolves a reference under a document entry base. cid: references pass through when the
     * caller supports content ids; absolute and scheme-relative http(s) references stand as they
     * are when the caller allows absolute web urls; everything else goes through HtmlRefs.
     */
    String resolve(String entryBase, String ref) {
        if (ref != null && assets.contentIds() && ref.strip().regionMatches(true, 0, "cid:", 0, 4)) {
            // The stripped form is returned, not the original.
            return ref.strip();
        }
        if (ref != null && assets.absoluteWeb()) {
            String candidate = ref.strip();
            if (candidate.startsWith("//")) {
                // Scheme-relative: http only when the entry base, or failing a web entry base
                // the caller's base, is plain http; otherwise https.
                candidate = (plainHttp(entryBase) || !web(entryBase) && plainHttp(base()) ? "http:" : "https:")
                        + candidate;
            }
            if (candidate.regionMatches(true, 0, "http://", 0, 7)
                    || candidate.regionMatches(true, 0, "https://", 0, 8)) {
                return candidate;
            }
        }
        // Receives the original ref, not the stripped candidate.
        return HtmlRefs.resolve(entryBase, ref);
    }

    private static boolean plainHttp(String url) {
        return url != null && url.strip().regionMatches(true, 0, "http://", 0, 7);
    }

    private static boolean web(String url) {
        return plainHttp(url)
                || url != null && url.strip().regionMatches(true, 0, "https://", 0, 8);
    }

    /**
     * Resolves a document url against the caller's base when that base is an http(s) url, and
     * uses the result as the base from then on; otherwise clears the rebased base.
     */
    void rebase(String documentUrl) {
        String ownBase = assets.base();
        // HtmlRefs.resolve can itself return null, for example for a non-web absolute document
        // url. In that case base() falls back to the caller's base.
        rebased = ownBase != null
                        && (ownBase.regionMatches(true, 0, "http://", 0, 7)
                                || ownBase.regionMatches(true, 0, "https://", 0, 8))
                ? HtmlRefs.resolve(ownBase, documentUrl)
                : null;
    }

    boolean exhausted() {
        return exhausted;
    }

    /**
     * Caches each attempted read, failures included; reads refused because the budget is spent
     * are not cached. A single resource over 64 MiB is dropped like an over-budget one.
     */
    @Override
    public byte[] read(String path) {
        // These return without counting a read.
        if (path == null || none()) {
            return null;
        }
        // containsKey rather than a null check, so a cached failure returns null at once without
        // spending another attempt.
        if (cache.containsKey(path)) {
            return cache.get(path);
        }
        // Refused reads are not cached. Once total reaches the cap, every uncached path is
        // refused.
        if (reads >= MAX_READS || total >= MAX_TOTAL_BYTES) {
            exhausted = true;
            return null;
        }
        // Counted before the call so that throwing reads consume the attempt cap too.
        reads++;
        byte[] data;
        try {
            data = assets.read(path);
        } catch (IOException | RuntimeException ignored) {
            data = null; // never throws
        }
        // Example: with 150 MiB already read, a 50 MiB resource would make 200 MiB, over the 192
        // MiB cap. It is dropped and cached as null, yet smaller later reads can still fit.
        if (data != null && (data.length > 64L * 1024 * 1024 || total + data.length > MAX_TOTAL_BYTES)) {
            exhausted = true;
            data = null;
        }
        if (data != null) {
            total += data.length;
        }
        cache.put(path, data);
        return data;
    }

    /** A linked text resource as UTF-8 text, BOM stripped. */
    String text(String path) {
        byte[] data = read(path);
        if (data == null) {
            return null;
        }
        // The bytes are masked because Java bytes are signed. EF BB BF is the UTF-8 byte order
        // mark.
        int skip = data.length >= 3
                        && (data[0] & 0xFF) == 0xEF
                        && (data[1] & 0xFF) == 0xBB
                        && (data[2] & 0xFF) == 0xBF
                ? 3
                : 0;
        // Invalid UTF-8 sequences become replacement characters instead of throwing.
        return new String(data, skip, data.length - skip, StandardCharsets.UTF_8);
    }
}
