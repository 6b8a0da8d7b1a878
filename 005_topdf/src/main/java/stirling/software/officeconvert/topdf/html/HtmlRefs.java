/*
 * Turns an asset reference found in HTML into a package-relative path, an http(s) URL, or null.
 * resolve drops empty, fragment-only and data: references and handles schemed targets and web
 * bases with java.net.URI. Everything else is percent-decoded and its dot-segments are walked
 * against the directory of the base entry, with the joined path finally checked by
 * HtmlAssets.packagePath. extension and percentDecoded are string helpers with no state.
 */
package stirling.software.officeconvert.topdf.html;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.regex.Pattern;

import stirling.software.officeconvert.topdf.HtmlAssets;

/** Resolves HTML asset references — relative paths, percent-encoding, and absolute URLs. */
public final class HtmlRefs {
    /** A URI scheme (RFC 3986): a letter, then any run of letters, digits, `+`, `-` and `.`,
     * then a colon. */
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:.*", Pattern.DOTALL);

    private HtmlRefs() {}

    /**
     * Resolves an HTML asset reference against the entry it appears in. Percent-encoding is
     * decoded (names legally carry spaces and accents); query strings and fragments are
     * dropped; dot-segments are normalised, so a reference escaping the package root resolves
     * to null. An absolute http(s) URL is returned unchanged only under a web base; a relative
     * reference under a web base resolves against it; anything else absolute resolves to null.
     */
    public static String resolve(String base, String ref) {
        if (ref == null) {
            return null;
        }
        String target = ref.strip();
        // The "data:" test ignores case, so "DATA:" is dropped as well.
        if (target.isEmpty() || target.startsWith("#") || target.regionMatches(true, 0, "data:", 0, 5)) {
            return null;
        }
        // A drive path such as "C:/img.png" also matches the scheme pattern, so it is treated as
        // absolute and rejected below.
        if (SCHEME.matcher(target).matches()) {
            if (!web(base) || !web(target)) {
                return null;
            }
            return target;
        }
        if (base != null && SCHEME.matcher(base).matches()) {
            if (!web(base)) {
                return null; // a schemed base that is not http(s) resolves nothing
            }
            try {
                // Raw spaces are escaped first because URI.create rejects them. Any other illegal
                // character throws IllegalArgumentException, which is caught below and gives null.
                String absolute = URI.create(base).resolve(target.replace(" ", "%20")).toString();
                return web(absolute) ? absolute : null;
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        String path = target;
        // The query and fragment are cut before decoding, so an encoded "%3F" stays part of the
        // name: "a%3Fb.png" becomes "a?b.png".
        int query = indexOfAny(path, '?', '#');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        // Backslashes become slashes after decoding, so an encoded "%5C" also separates segments.
        path = percentDecoded(path).replace('\\', '/');
        if (path.isEmpty()) {
            return null;
        }
        Deque<String> segments = new ArrayDeque<>();
        // A leading slash means the package root, so the base is ignored. Otherwise the base
        // directory is everything before its last slash: "text/ch1/page.html" seeds ["text",
        // "ch1"].
        if (!path.startsWith("/") && base != null) {
            String baseDir = base.replace('\\', '/');
            int slash = baseDir.lastIndexOf('/');
            for (String segment : (slash < 0 ? "" : baseDir.substring(0, slash)).split("/")) {
                if (!segment.isEmpty() && !segment.equals(".")) {
                    segments.addLast(segment);
                }
            }
        }
        // Trace: base "text/ch1/page.html" with "../img/a%20b.png" seeds text and ch1, pops ch1,
        // then adds img and "a b.png", giving "text/img/a b.png".
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..")) {
                // Climbing above the root fails: "../../x" from "text/page.html" gives null.
                if (segments.isEmpty()) {
                    return null;
                }
                segments.removeLast();
            } else {
                segments.addLast(segment);
            }
        }
        // For example "./" with no base, or "text/.." from a root-level base, leaves no segments.
        if (segments.isEmpty()) {
            return null;
        }
        String joined = String.join("/", segments);
        return HtmlAssets.packagePath(joined) ? joined : null;
    }

    private static boolean web(String url) {
        return url != null && (url.regionMatches(true, 0, "http://", 0, 7)
                || url.regionMatches(true, 0, "https://", 0, 8));
    }

    /** The lowercased, query-stripped extension of a package part name, empty if none. */
    public static String extension(String name) {
        // The whole name is lowercased, so "A.PNG?x=1" gives "png".
        String part = name.toLowerCase(Locale.ROOT);
        int query = indexOfAny(part, '?', '#');
        if (query >= 0) {
            part = part.substring(0, query);
        }
        int dot = part.lastIndexOf('.');
        // The dot must come after the last slash, so "dir.v2/file" gives "".
        return dot < 0 || dot < part.lastIndexOf('/') ? "" : part.substring(dot + 1);
    }

    private static int indexOfAny(String value, char first, char second) {
        int a = value.indexOf(first);
        int b = value.indexOf(second);
        // Returns -1 only when neither character occurs; otherwise it returns the earlier of the
        // two positions.
        return a < 0 ? b : b < 0 ? a : Math.min(a, b);
    }

    /** Percent-escapes decoded to UTF-8 bytes; malformed sequences pass through literally. */
    public static String percentDecoded(String value) {
        // Text without '%' is returned as is, with no re-encoding.
        if (value.indexOf('%') < 0) {
            return value;
        }
        ByteArrayOutputStream decoded = new ByteArrayOutputStream(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // An escape needs two characters after the '%'. A trailing "%4", or "%zz", fails this
            // check and is copied literally.
            int hi = c == '%' && i + 2 < value.length() ? Character.digit(value.charAt(i + 1), 16) : -1;
            int lo = hi >= 0 ? Character.digit(value.charAt(i + 2), 16) : -1;
            if (hi >= 0 && lo >= 0) {
                // Bytes are collected and decoded together, so multi-byte escapes such as "%C3%A9"
                // yield one character. Invalid UTF-8 becomes the replacement character.
                decoded.write((hi << 4) | lo);
                i += 2;
            } else {
                // Plain characters are re-encoded as UTF-8 so they sit in the same byte stream as
                // the decoded escapes.
                byte[] passthrough = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                decoded.write(passthrough, 0, passthrough.length);
            }
        }
        return decoded.toString(StandardCharsets.UTF_8);
    }
}
