/*
 * Reads a MOBI book (.mobi, .azw, .azw3, .prc) into one HTML page. is() checks the PDB type of
 * the first bytes. read() loads the whole file as a PalmDatabase, refuses DRM and then picks the
 * route: a KF8 book (version 8, or a combined book whose EXTH 121 names the KF8 header record)
 * goes to Kf8Book; an older MOBI book has its text decompressed by MobiText, its filepos links
 * turned into anchors, its recindex pictures into image paths and its page breaks into CSS, and
 * the page is stitched by EpubBook.assemble like a one-chapter book.
 */
package stirling.software.officeconvert.topdf;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stirling.software.officeconvert.topdf.io.SourceFile;

/** MOBI and KF8 (AZW3) books. */
final class MobiBook {

    /** Cap on the book file, which is read whole into memory. */
    static final long MAX_BYTES = 128L * 1024 * 1024;

    static final String DRM =
            "The eBook is protected with DRM (encryption), so it cannot be converted; "
                    + "only books without DRM convert";

    // filepos=0000123, quoted or not; group 2 is the byte offset into the text.
    private static final Pattern FILEPOS =
            Pattern.compile("\\bfilepos\\s*=\\s*(['\"]?)0*(\\d{1,10})\\1", Pattern.CASE_INSENSITIVE);
    // recindex="00005" on an img: the picture is the fifth record from the first image record.
    private static final Pattern RECINDEX =
            Pattern.compile("\\brecindex\\s*=\\s*(['\"]?)0*(\\d{1,9})\\1", Pattern.CASE_INSENSITIVE);
    private static final Pattern PAGEBREAK =
            Pattern.compile("<mbp:pagebreak\\s*/?>(?:\\s*</mbp:pagebreak>)?", Pattern.CASE_INSENSITIVE);
    // The path a picture record is served under; the number counts from 1.
    private static final Pattern PICTURE = Pattern.compile("/?images/0*(\\d{1,9})(?:\\.[A-Za-z]+)?");

    private MobiBook() {}

    /** True when the file carries the BOOKMOBI type of a MOBI or KF8 book. */
    static boolean is(Path file) throws IOException {
        return "BOOKMOBI".equals(PalmDatabase.type(SourceFile.head(file, 512)));
    }

    /** True when the name is one a MOBI-family book goes by. */
    static boolean named(Path file) {
        Path name = file.getFileName();
        String lower = name == null ? "" : name.toString().toLowerCase(Locale.ROOT);
        return lower.endsWith(".mobi")
                || lower.endsWith(".azw")
                || lower.endsWith(".azw3")
                || lower.endsWith(".prc");
    }

    /** The message for a file named as a MOBI book whose content is not one. */
    static String unsupported(byte[] head) {
        String type = PalmDatabase.type(head);
        String text = new String(head, StandardCharsets.ISO_8859_1);
        if (type.equals("TEXtREAd")) {
            return "PalmDoc text books cannot be converted; only MOBI, AZW and AZW3 books convert";
        }
        if (type.equals("PNRdPPrs")) {
            return "eReader books cannot be converted; only MOBI, AZW and AZW3 books convert";
        }
        if (text.startsWith("TPZ")) {
            return "Topaz eBooks cannot be converted; only MOBI, AZW and AZW3 books convert";
        }
        if (text.startsWith("CONT") || text.startsWith("\u00EADRMION")) {
            return "KFX eBooks cannot be converted; only MOBI, AZW and AZW3 books convert";
        }
        return "The file is not a MOBI eBook: it has no BOOKMOBI header";
    }

    static Ebook read(Path file) throws IOException {
        if (Files.size(file) > MAX_BYTES) {
            throw new IOException("The eBook file is larger than 128 MB");
        }
        PalmDatabase pdb = new PalmDatabase(Files.readAllBytes(file));
        byte[] record = pdb.record(0);
        MobiHeader first = MobiHeader.parse(record, false);
        if (first.encryption() != 0) {
            throw new IOException(DRM);
        }
        // The file version sits 20 bytes into the MOBI header.
        if (PalmDatabase.index(record, 0x24) == 8) {
            return Kf8Book.read(pdb, 0, first);
        }
        int kf8 = first.number(121);
        if (kf8 > 0 && pdb.has(kf8) && mobi(pdb.record(kf8))) {
            return Kf8Book.read(pdb, kf8, first);
        }
        return mobi6(pdb, record, first);
    }

    private static boolean mobi(byte[] record) {
        return record.length >= 20
                && new String(record, 16, 4, StandardCharsets.ISO_8859_1).equals("MOBI");
    }

    private static Ebook mobi6(PalmDatabase pdb, byte[] record, MobiHeader first)
            throws IOException {
        byte[] text = MobiText.read(pdb, 0, first);
        Charset charset = PalmDatabase.index(record, 0x1C) == 65001
                ? StandardCharsets.UTF_8 : Charset.forName("windows-1252");
        // Positions are byte offsets, so the anchors go in over the Latin-1 view, where one char
        // is one byte, before the text is decoded.
        String raw = new String(text, StandardCharsets.ISO_8859_1);
        TreeSet<Integer> targets = new TreeSet<>();
        Matcher links = FILEPOS.matcher(raw);
        while (links.find()) {
            long at = Long.parseLong(links.group(2));
            if (at <= raw.length()) {
                targets.add((int) at);
            }
        }
        StringBuilder anchored = new StringBuilder(raw.length() + 32 * targets.size());
        int done = 0;
        for (int at : targets) {
            // A target inside a tag moves to the start of that tag.
            int lt = raw.lastIndexOf('<', at - 1);
            int gt = raw.lastIndexOf('>', at - 1);
            int put = lt > gt && lt >= done ? lt : Math.max(at, done);
            anchored.append(raw, done, put).append("<a id=\"filepos").append(at).append("\"></a>");
            done = put;
        }
        anchored.append(raw, done, raw.length());
        String html = new String(
                FILEPOS.matcher(anchored).replaceAll(m -> "href=\"#filepos" + Long.parseLong(m.group(2)) + "\"")
                        .getBytes(StandardCharsets.ISO_8859_1),
                charset);
        html = RECINDEX.matcher(html).replaceAll(m -> "src=\"/images/" + Long.parseLong(m.group(2)) + "\"");
        html = PAGEBREAK.matcher(html).replaceAll("<div style=\"page-break-before:always\"></div>");
        byte[] page = html.getBytes(StandardCharsets.UTF_8);

        int resources = first.firstImage();
        HtmlAssets assets = Ebook.assets(reference -> {
            if (reference.equals(Ebook.PAGE)) {
                return page;
            }
            int at = picture(reference, resources);
            return at >= 0 && pdb.picture(at) ? pdb.record(at) : null;
        });
        int coverOffset = first.number(201);
        String cover = coverOffset >= 0 && pdb.picture(picture("images/" + (coverOffset + 1), resources))
                ? "images/" + (coverOffset + 1)
                : null;
        return new Ebook(EpubBook.assemble(assets, List.of(Ebook.PAGE), first.title(), first.text(100),
                cover), assets);
    }

    /**
     * The record an "images/N" reference names, N counting from 1 at the first resource record;
     * -1 when the reference is not a picture path or there are no resource records.
     */
    static int picture(String reference, int resources) {
        if (reference == null || resources < 0) {
            return -1;
        }
        Matcher m = PICTURE.matcher(reference);
        if (!m.matches()) {
            return -1;
        }
        long n = Long.parseLong(m.group(1));
        return n < 1 || resources + n - 1 > Integer.MAX_VALUE ? -1 : (int) (resources + n - 1);
    }

    /** Escapes text for HTML content and double-quoted attribute values. */
    static String escape(String s) {
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
