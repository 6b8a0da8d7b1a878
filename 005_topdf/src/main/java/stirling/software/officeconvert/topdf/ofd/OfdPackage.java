/*
 * Wraps one open OFD zip archive so that the converter can find parts by path, read their bytes
 * under a size limit and parse them as XML. The constructor indexes each non-directory entry
 * twice, once by its normalised name and once by that name lower-cased, and lookups try the exact
 * map before the folded one. Static helpers work without an open package: is checks a file for the
 * PK signature and an OFD root element, largestXml sizes the biggest non-media part, and resolve
 * and dir turn references into package paths. The package owns the BoundedZip and releases it in
 * close.
 */
package stirling.software.officeconvert.topdf.ofd;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;

import stirling.software.officeconvert.topdf.io.BoundedZip;
import stirling.software.officeconvert.topdf.io.OfficeZip;
import stirling.software.officeconvert.topdf.io.SecureXml;
import stirling.software.officeconvert.topdf.io.SourceFile;

/**
 * Zip-entry lookup (exact, then case-folded), XML access and path resolution for one open OFD
 * package.
 *
 * <p>The lookup tables are built once from the entries of the {@link BoundedZip} when the
 * package is opened.
 */
final class OfdPackage implements Closeable {

    /** Largest part parsed as XML; bounds the parsers. */
    static final long MAX_XML_BYTES = 64L * 1024 * 1024;

    /** Largest embedded media (image, font, signature payload) materialised by the converter. */
    static final long MAX_MEDIA_BYTES = 64L * 1024 * 1024;

    /**
     * A URI scheme. A reference carrying a scheme points outside the package and is never
     * resolved to a package part.
     */
    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:");

    /**
     * The reader that every part read goes through; it is owned by this package and closed by
     * close.
     */
    private final BoundedZip zip;
    /** Normalised entry name to its first entry. */
    private final Map<String, ZipEntry> entries = new HashMap<>();
    /** The same names case-folded, for case-insensitive lookup. */
    private final Map<String, ZipEntry> folded = new HashMap<>();

    /**
     * Directory entries are skipped, so only file parts can be found.
     */
    private OfdPackage(BoundedZip zip) {
        this.zip = zip;
        for (ZipEntry entry : zip.entries()) {
            if (entry.isDirectory()) {
                continue;
            }
            String name = BoundedZip.normalised(entry.getName());
            // With putIfAbsent the first entry wins on a duplicate key in both maps, so two names
            // that differ only in case share one folded key holding whichever came first.
            entries.putIfAbsent(name, entry);
            folded.putIfAbsent(name.toLowerCase(Locale.ROOT), entry);
        }
    }

    /** Open the package through the bounded ZIP reader with the default limits. */
    static OfdPackage open(Path path) throws IOException {
        // Uses OfficeZip's default limits, whereas largestXml and is call the single-argument
        // BoundedZip.open.
        return new OfdPackage(BoundedZip.open(path, OfficeZip.Limits.DEFAULT));
    }

    /**
     * The size of the largest non-media part in the archive, capped at {@link #MAX_XML_BYTES}
     * (an unknown size counts as the cap), or 0 when the archive cannot be read.
     */
    static long largestXml(Path path) {
        // Starts at 0, so an archive of only directories and media reports 0, the same as an
        // unreadable one.
        long largest = 0;
        try (BoundedZip zip = BoundedZip.open(path)) {
            for (ZipEntry entry : zip.entries()) {
                if (entry.isDirectory() || media(BoundedZip.normalised(entry.getName()))) {
                    continue;
                }
                // A negative size means the entry records none, and it counts as the full cap. For
                // example, sizes of 10 MB and 100 MB give min(100, 64) = 64 MB.
                largest = Math.max(largest,
                        entry.getSize() < 0 ? MAX_XML_BYTES : Math.min(entry.getSize(), MAX_XML_BYTES));
            }
        } catch (IOException | RuntimeException ignored) {
            // Runtime failures from a malformed archive also give 0 instead of propagating.
            return 0;
        }
        return largest;
    }

    /**
     * Binary resource types. Media is exempt from the XML size bound: it is not parsed as XML.
     */
    private static final Pattern MEDIA = Pattern.compile(
            "(?i).*\\.(png|jpe?g|gif|bmp|tiff?|jb2|jbig2|gbig2|webp|ttf|otf|ttc|woff2?|pfb|cff|pdf|ofd|esl|der|p7s|sig|mp3|mp4|wav|avi|zip)");

    /**
     * matches() needs the whole name to fit, so the extension must end the name, in any case:
     * Res/Image_1.PNG is media, Res/a.png.xml is not.
     */
    private static boolean media(String name) {
        return MEDIA.matcher(name).matches();
    }

    /** True when the file is an OFD package: the zip signature and an {@code OFD.xml} whose root element's local name is {@code OFD}. */
    static boolean is(Path path) {
        byte[] head;
        try {
            // Only two bytes are read first, so a non-zip file is rejected without opening an
            // archive.
            head = SourceFile.head(path, 2);
        } catch (IOException ignored) {
            return false;
        }
        // The length test also rejects files shorter than two bytes.
        if (head.length < 2 || head[0] != 'P' || head[1] != 'K') {
            return false;
        }
        try (BoundedZip zip = BoundedZip.open(path)) {
            // The exact name is tried first; the loop is a case-insensitive fallback that takes
            // the first match in entry order.
            ZipEntry entry = zip.entry("OFD.xml");
            if (entry == null) {
                for (ZipEntry candidate : zip.entries()) {
                    if (BoundedZip.normalised(candidate.getName()).equalsIgnoreCase("OFD.xml")) {
                        entry = candidate;
                        break;
                    }
                }
            }
            if (entry == null || entry.isDirectory()) {
                return false;
            }
            // Just the root element, read through SecureXml's hardened StAX reader.
            try (InputStream in = zip.open(entry, MAX_XML_BYTES)) {
                XMLStreamReader reader = SecureXml.reader(in);
                try {
                    // Skips prolog events until the first start tag and decides on its local name
                    // alone, so any namespace prefix on the root is accepted.
                    while (reader.hasNext()) {
                        if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                            return "OFD".equals(reader.getLocalName());
                        }
                    }
                } finally {
                    reader.close();
                }
            }
            // Reached when the document contains no element at all.
            return false;
        } catch (IOException | XMLStreamException | RuntimeException ignored) {
            // Parse and read failures all count as not an OFD package rather than surfacing.
            return false;
        }
    }

    /**
     * Resolve {@code ref} against {@code base} (a package-relative part path such as
     * {@code Doc_0/Document.xml}): a relative reference is appended to the base's directory, a
     * leading slash starts from the package root. {@code .} and {@code ..} segments are folded,
     * and {@code ..} never climbs above the root.
     *
     * <p>An empty or scheme-carrying reference resolves to null.
     */
    static String resolve(String base, String ref) {
        if (ref == null) {
            return null;
        }
        // Backslashes become slashes, so Windows-style references split into the same segments.
        String trimmed = ref.trim().replace('\\', '/');
        if (trimmed.isEmpty() || SCHEME.matcher(trimmed).find()) {
            return null;
        }
        String resolved;
        if (trimmed.startsWith("/")) {
            // A rooted reference ignores base; its leading slash becomes an empty segment below
            // and drops out.
            resolved = trimmed;
        } else {
            // A null base, or one without a slash, has no directory, so the reference resolves
            // from the root.
            int cut = base == null ? -1 : base.lastIndexOf('/');
            String prefix = cut < 0 ? "" : base.substring(0, cut + 1);
            resolved = prefix + trimmed;
        }
        Deque<String> stack = new ArrayDeque<>();
        // Example: base Doc_0/Pages/Page_0/Content.xml and ref ../../Res/a.png give the segments
        // Doc_0, Pages, Page_0, .., .., Res, a.png, which fold to Doc_0/Res/a.png.
        for (String part : resolved.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                if (!stack.isEmpty()) {
                    stack.removeLast();    // ".." above the root is ignored, never escapes
                }
            } else {
                stack.addLast(part);
            }
        }
        // The result has no leading or trailing slash, and it is empty when everything folds away,
        // e.g. ref .. against base OFD.xml.
        return String.join("/", stack);
    }

    /** The directory prefix of a package-relative part path ({@code "Doc_0/Res/x.xml"} gives {@code "Doc_0/Res/"}). */
    static String dir(String part) {
        // A name with no slash gives the empty prefix.
        int cut = part.lastIndexOf('/');
        return cut < 0 ? "" : part.substring(0, cut + 1);
    }

    /**
     * A null part finds nothing rather than failing; otherwise exact lookup comes first, then the
     * lower-cased key.
     */
    private ZipEntry entry(String part) {
        if (part == null) {
            return null;
        }
        ZipEntry found = entries.get(part);
        return found != null ? found : folded.get(part.toLowerCase(Locale.ROOT));
    }

    boolean exists(String part) {
        return entry(part) != null;
    }

    /** The part's bytes, read through {@link BoundedZip} up to {@code limit}. */
    byte[] read(String part, long limit) throws IOException {
        // A missing part raises IOException rather than returning null; exists gives the same
        // check without the exception.
        ZipEntry entry = entry(part);
        if (entry == null) {
            throw new IOException("The OFD package has no part " + part);
        }
        return zip.read(entry, limit);
    }

    /** The part parsed by {@link SecureXml}, as its document's root element. */
    Element xml(String part) throws IOException {
        // The part is read whole under MAX_XML_BYTES before parsing, so the parser never sees more
        // than that.
        byte[] bytes = read(part, MAX_XML_BYTES);
        return SecureXml.parse(new ByteArrayInputStream(bytes)).getDocumentElement();
    }

    /** The actual entry name of a located part, or the given name when there is none. */
    String name(String part) {
        ZipEntry found = entry(part);
        // Gives the archive's own normalised spelling, which can differ in case from the request
        // when the folded map matched.
        return found == null ? part : BoundedZip.normalised(found.getName());
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
