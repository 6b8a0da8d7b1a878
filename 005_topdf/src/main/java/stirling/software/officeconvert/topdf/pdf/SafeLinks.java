package stirling.software.officeconvert.topdf.pdf;

import java.util.Locale;
import java.util.Set;

/** Decides which link targets may become URI actions in the PDF. */
final class SafeLinks {

    private static final Set<String> SCHEMES = Set.of("http", "https", "mailto", "ftp", "tel", "news");

    private SafeLinks() {}

    /**
     * The trimmed URL when it is absolute with a web, mail, ftp, phone or news scheme and holds no
     * control characters; null for anything else (script, data and file URLs, relative paths).
     */
    static String safeUrl(String url) {
        if (url == null) return null;
        String trimmed = url.strip();
        if (trimmed.isEmpty() || trimmed.length() > 8192) return null;
        for (int i = 0; i < trimmed.length(); i++) {
            if (Character.isISOControl(trimmed.charAt(i))) return null;
        }
        int colon = trimmed.indexOf(':');
        if (colon <= 0) return null;
        String scheme = trimmed.substring(0, colon).toLowerCase(Locale.ROOT);
        return SCHEMES.contains(scheme) ? trimmed : null;
    }
}
