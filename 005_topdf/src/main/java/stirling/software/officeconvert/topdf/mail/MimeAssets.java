package stirling.software.officeconvert.topdf.mail;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import stirling.software.officeconvert.topdf.HtmlAssets;
import stirling.software.officeconvert.topdf.html.HtmlRefs;

/**
 * The parts of one mail or web archive that its page may refer to, by content id ({@code cid:})
 * and by content location. Relative locations are matched against the root set by {@link #root}.
 * The first part registered under a key keeps it.
 */
public final class MimeAssets implements HtmlAssets {

    private final Map<String, byte[]> ids = new HashMap<>();
    private final Map<String, byte[]> locations = new HashMap<>();
    private String root = "";
    private int inline;

    /** Registers a part under its content id and its location; either may be null. */
    public void add(String contentId, String location, byte[] body) {
        if (body == null) {
            return;
        }
        if (contentId != null && !contentId.isBlank()) {
            ids.putIfAbsent(contentId.strip().toLowerCase(Locale.ROOT), body);
        }
        if (location != null && !location.isBlank()) {
            locations.putIfAbsent(location.strip(), body);
        }
    }

    /** The page's own location, against which relative references resolve; null means none. */
    public void root(String base) {
        root = base == null ? "" : base.strip();
    }

    /** A fresh {@code cid:} reference for a part that has no content id of its own. */
    public String inlineId() {
        return "cid:inline-" + (++inline) + "@mail";
    }

    @Override
    public String base() {
        return root;
    }

    @Override
    public boolean contentIds() {
        return true;
    }

    @Override
    public byte[] read(String path) {
        if (path == null) {
            return null;
        }
        String value = path.strip();
        if (value.regionMatches(true, 0, "cid:", 0, 4)) {
            String id = value.substring(4).strip();
            if (id.startsWith("<") && id.endsWith(">") && id.length() > 1) {
                id = id.substring(1, id.length() - 1);
            }
            id = id.toLowerCase(Locale.ROOT);
            byte[] found = ids.get(id);
            return found != null ? found : ids.get(percentDecoded(id));
        }
        byte[] found = locations.get(value);
        if (found != null) {
            return found;
        }
        for (Map.Entry<String, byte[]> entry : locations.entrySet()) {
            if (value.equals(HtmlRefs.resolve(root, entry.getKey()))) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** The value with its percent escapes decoded as UTF-8. */
    public static String percentDecoded(String value) {
        return HtmlRefs.percentDecoded(value);
    }
}
