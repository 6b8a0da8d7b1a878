/*
 * Reads a ZIP as a set of HTML assets and picks its main page. Entries are indexed by normalised
 * name, both exactly and in lower case, so asset lookups fall back to a case-insensitive match.
 * The page choice made at open can be replaced later, and base() reports whichever page is
 * current. Every read and copy is capped at HtmlInput.MAX_BYTES, and close closes the underlying
 * ZIP.
 */
package stirling.software.officeconvert.topdf;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;

import stirling.software.officeconvert.topdf.io.BoundedZip;

final class HtmlPackage implements HtmlAssets, Closeable {

    private final BoundedZip zip;

    private final Map<String, ZipEntry> byName = new HashMap<>();

    private final Map<String, ZipEntry> byFolded = new HashMap<>();

    private String page;

    /**
     * Directories are skipped. putIfAbsent keeps the first entry when two share a name, or share a
     * name apart from case.
     */
    private HtmlPackage(BoundedZip zip, String page, List<? extends ZipEntry> entries) {
        this.zip = zip;
        this.page = page;
        for (ZipEntry entry : entries) {
            if (entry.isDirectory()) {
                continue;
            }
            String name = BoundedZip.normalised(entry.getName());
            byName.putIfAbsent(name, entry);
            byFolded.putIfAbsent(name.toLowerCase(Locale.ROOT), entry);
        }
    }

    static HtmlPackage open(Path file) throws IOException {
        BoundedZip zip = BoundedZip.open(file);
        try {
            List<? extends ZipEntry> entries = zip.entries();
            return new HtmlPackage(zip, page(entries), entries);
        } catch (RuntimeException e) {
            zip.close();
            throw e;
        }
    }

    String page() {
        return page;
    }

    void page(String page) {
        this.page = page;
    }

    List<String> names() {
        return List.copyOf(byName.keySet());
    }

    // The main HTML page of the package, or null when the ZIP is an Office or OpenDocument file.
    static String page(List<? extends ZipEntry> entries) {
        String page = null;
        for (ZipEntry entry : entries) {
            String name = BoundedZip.normalised(entry.getName());
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.equals("[content_types].xml")
                    || lower.equals("mimetype")
                    || lower.equals("meta-inf/manifest.xml")) {
                return null;
            }
            if (entry.isDirectory()
                    || !HtmlAssets.packagePath(name)
                    || lower.startsWith("__macosx/")
                    || !(lower.endsWith(".html")
                            || lower.endsWith(".htm")
                            || lower.endsWith(".xhtml"))) {
                continue;
            }
            // Keeps the smallest name under PAGE_ORDER. Example: a.html (one segment) wins over
            // docs/index.html (two segments); at equal depth, index.htm wins over about.html.
            if (page == null || PAGE_ORDER.compare(name, page) < 0) {
                page = name;
            }
        }
        return page;
    }

    // Shallowest first, then index pages, then by name.
    private static final Comparator<String> PAGE_ORDER = Comparator
            .comparingInt((String name) -> name.split("/").length)
            .thenComparing(name -> !index(name))
            .thenComparing(name -> name.toLowerCase(Locale.ROOT));

    private static boolean index(String name) {
        return name.substring(name.lastIndexOf('/') + 1)
                .toLowerCase(Locale.ROOT)
                .startsWith("index.");
    }

    @Override
    public String base() {
        return page;
    }

    @Override
    public byte[] read(String path) throws IOException {
        // Paths that fail packagePath are refused before any lookup.
        if (!HtmlAssets.packagePath(path)) {
            return null;
        }
        ZipEntry entry = byName.get(path);
        if (entry == null) {
            entry = byFolded.get(path.toLowerCase(Locale.ROOT));
        }
        // A declared size over the cap gives null. An unknown size (-1) reaches zip.read, which is
        // still bounded by MAX_BYTES.
        return entry == null || entry.getSize() > HtmlInput.MAX_BYTES
                ? null
                : zip.read(entry, HtmlInput.MAX_BYTES);
    }

    void extractPage(Path target) throws IOException {
        // The page may have been set through page(String) to a name with no entry, such as
        // book.html.
        if (page == null || !byName.containsKey(page)) {
            throw new IOException("The ZIP file holds no HTML page");
        }
        ZipEntry entry = byName.get(page);
        try (OutputStream out = Files.newOutputStream(target)) {
            zip.copy(entry, out, HtmlInput.MAX_BYTES);
        }
    }

    long pageSize() {
        ZipEntry entry = page == null ? null : byName.get(page);
        if (entry == null) {
            return 0;
        }
        long declared = entry.getSize();
        // An unknown size is reported as the cap itself, so HtmlInput's "larger than" check does
        // not refuse it.
        return declared < 0 ? HtmlInput.MAX_BYTES : declared;
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
