/*
 * Decides whether an input is a text e-mail, an Outlook compound-file message or a saved web
 * archive, and renders it to PDF. `kind` judges this from the extension, the requested format and
 * the first 16 KiB of the file. `estimate` and `render` both call `kind` again, so they accept
 * exactly the same inputs. `render` parses the mail, or unpacks the archive into one HTML page
 * plus assets collected in a shared `MimeAssets`. It then draws the page through the HTML
 * renderer, or renders an RTF body through the DOCX path. `attach` optionally embeds planned
 * attachments into the finished PDF. A memory reservation covers the parsing and is released
 * before any drawing starts.
 */
package stirling.software.officeconvert.topdf;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import stirling.software.officeconvert.UnsupportedFormatException;
import stirling.software.officeconvert.memory.Admission;
import stirling.software.officeconvert.topdf.html.HtmlDocument;
import stirling.software.officeconvert.topdf.mail.EmlReader;
import stirling.software.officeconvert.topdf.mail.Mail;
import stirling.software.officeconvert.topdf.mail.MailCharsets;
import stirling.software.officeconvert.topdf.mail.MailFiles;
import stirling.software.officeconvert.topdf.mail.MailPage;
import stirling.software.officeconvert.topdf.mail.MailRtf;
import stirling.software.officeconvert.topdf.mail.Mime;
import stirling.software.officeconvert.topdf.mail.MimeAssets;
import stirling.software.officeconvert.topdf.mail.MsgReader;

final class MailInput {

    /**
     * The three accepted kinds; `kind` returns null instead when the input is not handled here.
     */
    enum Kind {
        EML,
        MSG,
        MHTML
    }

    /**
     * 192 MiB; `render` rejects larger files with an `IOException` before reading them.
     */
    static final long MAX_BYTES = 192L * 1024 * 1024;

    /**
     * Lower-case names; `mailHeaders` lower-cases each parsed name with `Locale.ROOT` before
     * looking it up, so matching is case-insensitive.
     */
    private static final Set<String> MAIL_HEADERS =
            Set.of(
                    "from",
                    "to",
                    "cc",
                    "subject",
                    "date",
                    "message-id",
                    "received",
                    "mime-version",
                    "return-path",
                    "delivered-to",
                    "x-mailer",
                    "content-type",
                    "reply-to",
                    "sender",
                    "x-originating-ip",
                    "in-reply-to",
                    "references",
                    "thread-topic",
                    "x-ms-has-attach",
                    "content-transfer-encoding",
                    "snapshot-content-location",
                    "x-mimeole",
                    "user-agent",
                    "list-id",
                    "dkim-signature",
                    "authentication-results",
                    "x-received",
                    "arc-seal",
                    "importance",
                    "x-priority");

    private MailInput() {}

    /**
     * Only a null, `HTML` or `DOCX` format can yield a kind; any other format returns null at
     * once. The extension is then combined with content sniffing, and content wins over a
     * misleading extension in several branches.
     */
    static Kind kind(Path input, OfficeToPdf.Format format) throws IOException {
        if (format != null
                && format != OfficeToPdf.Format.HTML
                && format != OfficeToPdf.Format.DOCX) {
            return null;
        }
        String extension = extension(input);
        boolean archiveExtension =
                extension.equals("eml")
                        || extension.equals("msg")
                        || extension.equals("mht")
                        || extension.equals("mhtml");
        byte[] head;
        try (InputStream stream = Files.newInputStream(input)) {
            // Reads at most 16 KiB; a shorter file gives a shorter array, and every check below
            // works on this head only.
            head = stream.readNBytes(16 * 1024);
        }
        // OLE2 compound document signature, as used by Outlook .msg files
        if (head.length >= 8
                && (head[0] & 0xFF) == 0xD0
                && (head[1] & 0xFF) == 0xCF
                && (head[2] & 0xFF) == 0x11
                && (head[3] & 0xFF) == 0xE0) {
            // An OLE2 file requested as DOCX counts as mail only when it is named .msg.
            if (format == OfficeToPdf.Format.DOCX && !extension.equals("msg")) {
                return null;
            }
            // An OLE2 file counts as MSG only if `outlook` finds message streams in it; other
            // compound documents return null.
            return outlook(input) ? Kind.MSG : null;
        }
        // For a DOCX request without a mail or archive extension, only an HTML `multipart/related`
        // archive is accepted, even when it carries mail headers.
        if (format == OfficeToPdf.Format.DOCX && !archiveExtension) {
            return mhtml(head, true) ? Kind.MHTML : null;
        }
        if (extension.equals("mht") || extension.equals("mhtml")) {
            // A .mht/.mhtml file stays MHTML unless it starts with '<' and has no mail header
            // block, which marks it as a plain HTML page.
            return html(head) && !mailHeaders(head) ? null : Kind.MHTML;
        }
        if (extension.equals("eml") || extension.equals("msg")) {
            // A .eml/.msg file that has mail headers, or does not look like HTML, is EML unless
            // browser-archive markers make it MHTML. For example, a From of "<Saved by Example>"
            // gives MHTML.
            if (mailHeaders(head) || !html(head)) {
                return mhtml(head, false) && archived(head) ? Kind.MHTML : Kind.EML;
            }
            return null;
        }
        if (extension.equals("html")
                || extension.equals("htm")
                || extension.equals("xhtml")) {
            // A file with an HTML extension that really starts with '<' is left alone. Otherwise
            // it falls through to header sniffing, so a message saved as .htm is still detected.
            if (html(head)) {
                return null;
            }
        }
        if (!mailHeaders(head)) {
            return null;
        }
        // With no telling extension, a mail header block is required, and `mhtml` then decides
        // between archive and message.
        return mhtml(head, false) ? Kind.MHTML : Kind.EML;
    }

    /**
     * Opens the compound file read-only and looks for stream names that message files carry. Any
     * parse failure or runtime error counts as "not a message".
     */
    private static boolean outlook(Path input) {
        try (POIFSFileSystem poifs = new POIFSFileSystem(input.toFile(), true)) {
            DirectoryNode root = poifs.getRoot();
            return root.hasEntryCaseInsensitive("__substg1.0_0037001F")
                    || root.hasEntryCaseInsensitive("__substg1.0_0037001E")
                    || root.hasEntryCaseInsensitive("__nameid_version1.0")
                    || (root.hasEntryCaseInsensitive("__properties_version1.0")
                            && root.hasEntryCaseInsensitive("__substg1.0_001A001F"));
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * ISO-8859-1 maps each byte to one char and cannot fail. Leading whitespace in the first 512
     * bytes is skipped before checking for '<'.
     */
    private static boolean html(byte[] head) {
        String text =
                new String(head, 0, Math.min(head.length, 512), StandardCharsets.ISO_8859_1)
                        .stripLeading();
        return text.startsWith("<");
    }

    /** Looks for a well-formed header block with at least two well-known mail headers. */
    static boolean mailHeaders(byte[] head) {
        // The split limit of 200 caps the lines examined; the final element then holds the unsplit
        // remainder.
        String[] lines = new String(head, StandardCharsets.ISO_8859_1).split("\r\n|\n|\r", 200);
        int index = 0;
        int known = 0;
        int headers = 0;
        while (index < lines.length && lines[index].isBlank()) {
            index++;
        }
        // Skips a leading mbox separator line such as "From user date".
        if (index < lines.length && lines[index].startsWith("From ")) {
            index++;
        }
        // Stops before the last element, because it may be cut at the 16 KiB boundary or hold the
        // unsplit remainder.
        while (index < lines.length - 1) {
            String line = lines[index++];
            // The blank line that ends the header block stops the scan.
            if (line.isEmpty()) {
                break;
            }
            // A folded continuation line is allowed only after at least one header.
            if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
                if (headers == 0) {
                    return false;
                }
                continue;
            }
            int colon = line.indexOf(':');
            // A missing colon, or a colon in first position, means this is not a header block.
            if (colon <= 0) {
                return false;
            }
            String name = line.substring(0, colon);
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                // Field names must be printable ASCII without spaces; "X Foo: y" fails here.
                if (c <= 0x20 || c >= 0x7F) {
                    return false;
                }
            }
            headers++;
            if (MAIL_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
                known++;
            }
        }
        // Example: "From: a\nTo: b\n\nbody" counts two known headers and passes, while "Subject:
        // x\n\nbody" counts one and fails.
        return known >= 2;
    }

    /**
     * A `Snapshot-Content-Location` header or a browser "Saved by" From marks an archive outright.
     * Otherwise the root must be `multipart/related` with a `type` parameter that is absent or
     * text/html. With `assets` false, any To, Received, Message-ID or Cc header makes it a real
     * message instead, so a mail with a related HTML body stays EML.
     */
    private static boolean mhtml(byte[] data, boolean assets) {
        Mime.Part part = Mime.parse(data);
        String root = part.type();
        if (part.header("Snapshot-Content-Location") != null) {
            return true;
        }
        if (savedByBrowser(part.header("From"))) {
            return true;
        }
        if (!root.equals("multipart/related")) {
            return false;
        }
        String type = part.param("type");
        boolean html = type == null || type.equalsIgnoreCase("text/html");
        return assets
                ? html
                : html
                        && part.header("To") == null
                        && part.header("Received") == null
                        && part.header("Message-ID") == null
                        && part.header("Cc") == null;
    }

    /**
     * Returns null for a null base, an empty reference or any malformed URI rather than throwing.
     */
    static String resolve(String base, String reference) {
        if (base == null || reference.isEmpty()) {
            return null;
        }
        try {
            return URI.create(base.strip()).resolve(URI.create(reference)).toString();
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Example: "<Saved by Example>" passes, but "<Saved by x@y>" fails because an '@' suggests a
     * real sender address.
     */
    static boolean savedByBrowser(String value) {
        String text = value == null ? "" : value.strip();
        return text.startsWith("<Saved by ") && text.endsWith(">") && text.indexOf('@') < 0;
    }

    private static boolean archived(byte[] data) {
        Mime.Part part = Mime.parse(data);
        String from = part.header("From");
        return part.header("Snapshot-Content-Location") != null || savedByBrowser(from);
    }

    /**
     * Takes the text after the last dot, lower-cased: "a.tar.EML" gives "eml", and a name with no
     * dot gives "".
     */
    static String extension(Path input) {
        Path name = input.getFileName();
        String value = name == null ? "" : name.toString().toLowerCase(Locale.ROOT);
        int dot = value.lastIndexOf('.');
        return dot < 0 ? "" : value.substring(dot + 1);
    }

    /**
     * Returns null when `kind` rejects the input. Example: a 10 MiB file estimates 40 MiB, plus
     * `HtmlDocument.estimate(10 MiB)`, plus 12 MiB; the HTML part never counts more than 64 MiB of
     * input.
     */
    static Long estimate(Path input, OfficeToPdf.Format format) throws IOException {
        if (kind(input, format) == null) {
            return null;
        }
        long bytes = Files.size(input);
        return 4L * bytes
                + HtmlDocument.estimate(Math.min(bytes, 64L * 1024 * 1024))
                + 12L * 1024 * 1024;
    }

    /**
     * Lets `attach` run either the RTF renderer or the HTML renderer into a stream it chooses.
     */
    private interface Drawing {
        OfficeToPdf.Result to(OutputStream output) throws IOException;
    }

    /**
     * Returns null when the input is not mail or an archive, so a caller can try other handlers.
     */
    static OfficeToPdf.Result render(
            Path input,
            OfficeToPdf.Format format,
            OutputStream output,
            OfficeToPdf.Options options,
            OfficeToPdf.Renderer renderer)
            throws IOException {
        Kind kind = kind(input, format);
        if (kind == null) {
            return null;
        }
        long bytes = Files.size(input);
        if (bytes > MAX_BYTES) {
            throw new IOException(
                    "The "
                            + (kind == Kind.MHTML ? "web archive" : "e-mail")
                            + " is larger than 192 MB");
        }
        MimeAssets assets = new MimeAssets();
        Mail mail = null;
        String html;
        List<MailFiles.File> files = List.of();
        // Reserves four times the file size plus 6 MiB while the raw bytes and the parsed mail are
        // held; the finally block below releases it.
        var retainedInput = Admission.jvm().enter(bytes * 4L + 6L * 1024 * 1024);
        try {
            switch (kind) {
                case EML -> mail = EmlReader.read(Files.readAllBytes(input), assets);
                case MSG -> mail = MsgReader.read(input, assets);
                default -> {}
            }
            // Checks for cancellation and memory pressure between parsing and layout.
            OfficeToPdf.stopIfInterrupted();
            Admission.checkpoint();
            if (mail != null) {
                MailPage.dropInline(mail);
                OfficeToPdf.MailAttachments attachments = options.mailAttachments();
                // Attachments are planned only when options ask for them. Otherwise `files` stays
                // empty and `attach` writes straight to the output.
                if (attachments != null) {
                    files =
                            MailFiles.plan(
                                    mail,
                                    attachments.maxEachBytes(),
                                    attachments.maxTotalBytes());
                }
                // An RTF body is written with a prepended header block to a temporary .rtf file
                // and rendered through the DOCX path.
                if (mail.rtf() != null) {
                    byte[] document = MailRtf.withHeader(mail.rtf(), mail);
                    Path converted = Files.createTempFile("office-to-pdf-", ".rtf");
                    try {
                        Files.write(converted, document);
                        // The reservation is released and nulled before the nested render, so the
                        // outer finally does not close it a second time.
                        retainedInput.close();
                        retainedInput = null;
                        return attach(
                                files,
                                output,
                                to ->
                                        OfficeToPdf.render(
                                                converted,
                                                OfficeToPdf.Format.DOCX,
                                                to,
                                                options,
                                                renderer));
                    } finally {
                        // The temporary RTF is removed whether the nested render succeeds or
                        // throws.
                        OfficeToPdf.deleteQuietly(converted);
                    }
                }
                html = MailPage.html(mail);
            } else {
                // Archives have no `Mail`; their page comes straight from the MIME tree, and the
                // parts it refers to fill `assets`.
                html = archive(Files.readAllBytes(input), assets);
            }
        } finally {
            if (retainedInput != null) {
                retainedInput.close();
            }
        }
        OfficeToPdf.stopIfInterrupted();
        // The lambda captures `html` and `assets`, so the page is drawn only after the reservation
        // has been released.
        return attach(
                files,
                output,
                to -> HtmlInput.renderPage(html, to, options, renderer, assets));
    }

    private static OfficeToPdf.Result attach(
            List<MailFiles.File> files, OutputStream output, Drawing drawing) throws IOException {
        if (files.isEmpty()) {
            return drawing.to(output);
        }
        // Embedding needs a finished PDF file, so the page is first rendered to a temporary file
        // through a 64 KiB buffer.
        Path raw = Files.createTempFile("office-to-pdf-", ".pdf");
        try {
            OfficeToPdf.Result result;
            try (OutputStream stream =
                    new BufferedOutputStream(Files.newOutputStream(raw), 64 * 1024)) {
                // The try-with-resources closes the stream before embedding, so the file is fully
                // flushed when `embed` reads it.
                result = drawing.to(stream);
            }
            OfficeToPdf.stopIfInterrupted();
            MailFiles.embed(raw, files, output);
            return result;
        } finally {
            // The temporary PDF is deleted even if rendering or embedding fails.
            OfficeToPdf.deleteQuietly(raw);
        }
    }

    /**
     * Picks the page part of a multipart archive in this order: the part named by `start`, then
     * the first HTML or XHTML child, then the first child. The other leaf parts go into `assets`
     * as resources.
     */
    static String archive(byte[] data, MimeAssets assets) throws IOException {
        Mime.Part root = Mime.parse(data);
        Mime.Part html = root;
        if (root.multipart()) {
            if (root.children().isEmpty()) {
                throw new UnsupportedFormatException("The web archive holds no page");
            }
            String root2 = root.param("start");
            html = null;
            if (root2 != null) {
                // Strips surrounding angle brackets, so "<page@x>" is compared as "page@x" against
                // each child's content id.
                String start = root2.strip().replaceAll("^<|>$", "");
                for (Mime.Part candidate : root.children()) {
                    if (start.equals(candidate.contentId())) {
                        html = candidate;
                        break;
                    }
                }
            }
            if (html == null) {
                for (Mime.Part candidate : root.children()) {
                    if (candidate.type().equals("text/html")
                            || candidate.type().equals("application/xhtml+xml")) {
                        html = candidate;
                        break;
                    }
                }
            }
            if (html == null) {
                html = root.children().get(0);
            }
            // Nested multipart children are skipped; each other leaf part is registered under its
            // content id and location.
            for (Mime.Part child : root.children()) {
                if (child != html && !child.multipart()) {
                    assets.add(child.contentId(), child.location(), child.body());
                }
            }
        }
        // The page's own location is preferred as the base for relative links, with the root
        // snapshot header as fallback.
        String base = html.location();
        if (base == null) {
            base = root.header("Snapshot-Content-Location");
        }
        assets.root(base);
        String page = html.type();
        if (!page.equals("text/html") && !page.equals("application/xhtml+xml")) {
            // A non-HTML text page is rendered as plain text; any other type is refused.
            if (page.startsWith("text/")) {
                return MailPage.webText(html.text());
            }
            throw new UnsupportedFormatException("The web archive's page is " + page + ", not HTML");
        }
        String charset = html.charsetName();
        byte[] htmlBytes = html.body();
        // Without a charset parameter, the page's own meta declaration is used.
        if (charset == null) {
            charset = MailCharsets.metaCharset(htmlBytes);
        }
        // Other HTML parts are indexed as possible frame sources, under "cid:" plus the id and
        // under their location. With duplicate keys, the first part keeps the key.
        Map<String, Mime.Part> parts = new HashMap<>();
        for (Mime.Part child : root.children()) {
            if (child != html
                    && (child.type().equals("text/html")
                            || child.type().equals("application/xhtml+xml"))) {
                if (child.contentId() != null) {
                    parts.putIfAbsent("cid:" + child.contentId(), child);
                }
                if (child.location() != null) {
                    parts.putIfAbsent(child.location(), child);
                }
            }
        }
        return MailPage.web(
                MailCharsets.decode(htmlBytes, charset),
                base,
                (carrier, reference) -> {
                    // Lookup order is: the exact key; then a case-insensitive "cid:" reference
                    // with brackets stripped ("CID:<f1>" becomes "cid:f1"); then the reference
                    // resolved against the embedding document's base.
                    String value = reference.strip();
                    Mime.Part childPart = parts.get(value);
                    if (childPart == null && value.regionMatches(true, 0, "cid:", 0, 4)) {
                        childPart =
                                parts.get("cid:" + value.substring(4).replaceAll("^<|>$", ""));
                    }
                    if (childPart == null) {
                        String absolute = resolve(carrier, value);
                        childPart = absolute == null ? null : parts.get(absolute);
                    }
                    if (childPart == null) {
                        return null;
                    }
                    // A frame's text is decoded with its header charset or its meta charset.
                    // Without its own location, the frame inherits the carrier's base, so its
                    // relative references still resolve.
                    String frameCharset = childPart.charsetName();
                    return new MailPage.Frame(
                            MailCharsets.decode(
                                    childPart.body(),
                                    frameCharset != null
                                            ? frameCharset
                                            : MailCharsets.metaCharset(childPart.body())),
                            childPart.location() != null ? childPart.location() : carrier);
                });
    }
}
