package stirling.software.officeconvert.topdf.io;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stirling.software.officeconvert.memory.Admission;

/**
 * An OPC (Office Open XML / XPS) package read through {@link BoundedZip}: parts are found by
 * their canonical name ignoring case, and the content types and relationships are read from the
 * package's own parts.
 */
public final class OfficeZip implements Closeable {

    /** Limits a package is read under. */
    public record Limits(
            int maxEntries,
            long maxEntryBytes,
            long maxTotalBytes,
            long graceBytes,
            double minInflateRatio) {
        /** 100 000 entries, 1 GiB per part, 4 GiB in all; past 1 MiB a part must keep 1% of its size compressed. */
        public static final Limits DEFAULT =
                new Limits(100_000, 1L << 30, 4L << 30, 1L << 20, 0.01);
    }

    /** A part or package over one of the limits. */
    public static class Oversized extends IOException {
        public Oversized(String message) {
            super(message);
        }
    }

    /** A part that cannot be read, naming the part. */
    public static class DamagedPart extends IOException {
        private final String part;

        public DamagedPart(String part, String message, Throwable cause) {
            super(message, cause);
            this.part = part;
        }

        public String part() {
            return part;
        }
    }

    private final BoundedZip zip;
    private final Map<String, ZipEntry> parts = new LinkedHashMap<>();
    private final List<String> notes = new ArrayList<>();
    private Map<String, String> overrides;
    private Map<String, String> defaults;
    private final Map<String, Relationships> relationships = new HashMap<>();

    private OfficeZip(BoundedZip zip) {
        this.zip = zip;
        for (ZipEntry entry : zip.entries()) {
            if (entry.isDirectory()) continue;
            String name = canonical(entry.getName());
            if (parts.putIfAbsent(name.toLowerCase(Locale.ROOT), entry) != null) {
                notes.add("The package holds the part " + name + " twice; the first copy was used");
            }
        }
    }

    public static OfficeZip open(Path file) throws IOException {
        return new OfficeZip(BoundedZip.open(file, Limits.DEFAULT));
    }

    /** Throws when the current thread was interrupted, so long reads stop on cancellation. */
    public static void checkNotInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("The conversion was cancelled");
        }
    }

    /** A point in long work where cancellation is honoured, unchecked for work that reads no file. */
    public static void checkpoint() {
        if (Thread.currentThread().isInterrupted()) {
            throw new Admission.Stopped("The conversion was cancelled");
        }
    }

    /** A part name with a single leading slash, forward slashes and percent escapes decoded. */
    public static String canonical(String part) {
        String name = part.replace('\\', '/');
        if (name.indexOf('%') >= 0) {
            try {
                name = URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
                // a stray percent sign stays as it is
            }
        }
        int start = 0;
        while (start < name.length() && name.charAt(start) == '/') start++;
        return "/" + name.substring(start);
    }

    /**
     * The part a target refers to from {@code base}: an absolute target from the package root,
     * a relative one from the folder of the base part, with dot segments removed.
     */
    public static String resolve(String base, String target) {
        String t = target.strip().replace('\\', '/');
        String joined;
        if (t.startsWith("/")) {
            joined = t;
        } else {
            String b = canonical(base == null ? "/" : base);
            joined = b.substring(0, b.lastIndexOf('/') + 1) + t;
        }
        List<String> segments = new ArrayList<>();
        for (String segment : joined.split("/")) {
            if (segment.isEmpty() || segment.equals(".")) continue;
            if (segment.equals("..")) {
                if (!segments.isEmpty()) segments.remove(segments.size() - 1);
            } else {
                segments.add(segment);
            }
        }
        return canonical(String.join("/", segments));
    }

    private ZipEntry entry(String part) {
        return parts.get(canonical(part).toLowerCase(Locale.ROOT));
    }

    public boolean exists(String part) {
        return entry(part) != null;
    }

    /** The canonical names of all parts, in archive order. */
    public List<String> partNames() {
        List<String> names = new ArrayList<>();
        for (ZipEntry entry : parts.values()) names.add(canonical(entry.getName()));
        return names;
    }

    /** The uncompressed size of the part, -1 when unknown or missing. */
    public long size(String part) {
        ZipEntry entry = entry(part);
        return entry == null ? -1 : entry.getSize();
    }

    public InputStream open(String part) throws IOException {
        ZipEntry entry = entry(part);
        if (entry == null) throw new FileNotFoundException("The document has no part " + canonical(part));
        return zip.open(entry, Limits.DEFAULT.maxEntryBytes());
    }

    /** The part parsed as XML, under the element limit for DOM parts. */
    public Document xml(String part) throws IOException {
        try (InputStream in = XmlElements.dom(open(part), canonical(part))) {
            return SecureXml.parse(in);
        }
    }

    /** The part a relationship points at, parsed as XML. */
    public Document xml(Relationship relationship) throws IOException {
        if (relationship.external() || relationship.part() == null) {
            throw new FileNotFoundException("The relationship " + relationship.id() + " has no part");
        }
        return xml(relationship.part());
    }

    /** The content type of the part from [Content_Types].xml, or null (also when that is unreadable). */
    public String contentType(String part) {
        if (overrides == null) {
            overrides = new HashMap<>();
            defaults = new HashMap<>();
            if (exists("/[Content_Types].xml")) {
                Element root;
                try {
                    root = xml("/[Content_Types].xml").getDocumentElement();
                } catch (IOException unreadable) {
                    return null;
                }
                for (Element e : Dom.kids(root)) {
                    if (e.getLocalName().equals("Override") && e.hasAttribute("PartName")) {
                        overrides.put(canonical(e.getAttribute("PartName")).toLowerCase(Locale.ROOT),
                                e.getAttribute("ContentType"));
                    } else if (e.getLocalName().equals("Default") && e.hasAttribute("Extension")) {
                        defaults.put(e.getAttribute("Extension").toLowerCase(Locale.ROOT),
                                e.getAttribute("ContentType"));
                    }
                }
            }
        }
        String key = canonical(part).toLowerCase(Locale.ROOT);
        String type = overrides.get(key);
        if (type != null) return type;
        int dot = key.lastIndexOf('.');
        return dot < key.lastIndexOf('/') ? null : defaults.get(key.substring(dot + 1));
    }

    /** The relationships of the package itself (/_rels/.rels). */
    public Relationships packageRelationships() throws IOException {
        return relationships("/");
    }

    /** The relationships of a part, from its .rels part; empty when it has none. */
    public Relationships relationships(String part) throws IOException {
        String source = part == null || part.equals("/") ? "/" : canonical(part);
        Relationships cached = relationships.get(source.toLowerCase(Locale.ROOT));
        if (cached != null) return cached;
        String rels = source.equals("/")
                ? "/_rels/.rels"
                : source.substring(0, source.lastIndexOf('/') + 1) + "_rels/"
                        + source.substring(source.lastIndexOf('/') + 1) + ".rels";
        List<Relationship> all = new ArrayList<>();
        if (exists(rels)) {
            Element root = xml(rels).getDocumentElement();
            for (Element e : Dom.kids(root)) {
                if (!"Relationship".equals(e.getLocalName())) continue;
                String target = e.getAttribute("Target");
                boolean external = "External".equalsIgnoreCase(e.getAttribute("TargetMode"));
                String resolved = null;
                if (!external) {
                    String path = target;
                    int hash = path.indexOf('#');
                    if (hash >= 0) path = path.substring(0, hash);
                    if (!path.isEmpty() && !hasScheme(path)) resolved = resolve(source, path);
                }
                all.add(new Relationship(e.getAttribute("Id"), e.getAttribute("Type"), target,
                        resolved, external));
            }
        }
        Relationships found = new Relationships(Collections.unmodifiableList(all));
        relationships.put(source.toLowerCase(Locale.ROOT), found);
        return found;
    }

    private static boolean hasScheme(String target) {
        try {
            URI uri = new URI(target.replace(" ", "%20"));
            return uri.getScheme() != null && uri.getScheme().length() > 1;
        } catch (Exception e) {
            return false;
        }
    }

    /** Notes about repairs made while reading the archive. */
    public List<String> notes() {
        return Collections.unmodifiableList(notes);
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
