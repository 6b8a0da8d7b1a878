/*
 * Reads an Outlook message file through Apache POI and fills a Mail with its headers, recipients,
 * date, attachments and one body. read opens the file, loads the name table once and calls mail,
 * which recurses into embedded messages through attachments. One reader instance carries the name
 * table and the embedded-message counter across that whole tree. Within mail the order matters:
 * attachments are collected before signed looks among them for a wrapped MIME payload, and body
 * runs only when that unwrapping did not yield a body. Property lookups by numeric id go through
 * small static helpers that return null instead of throwing on unreadable data.
 */
package stirling.software.officeconvert.topdf.mail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.poi.hmef.CompressedRTF;
import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.datatypes.AttachmentChunks;
import org.apache.poi.hsmf.datatypes.ByteChunk;
import org.apache.poi.hsmf.datatypes.Chunk;
import org.apache.poi.hsmf.datatypes.Chunks;
import org.apache.poi.hsmf.datatypes.MAPIProperty;
import org.apache.poi.hsmf.datatypes.PropertyValue;
import org.apache.poi.hsmf.datatypes.RecipientChunks;
import org.apache.poi.hsmf.datatypes.StringChunk;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/** Converts a binary Outlook .msg (MAPI/OLE) into the shared {@link Mail} model. */
public final class MsgReader {

    /**
     * Upper bound on decompressed RTF output, 64 × 1024 × 1024 = 67,108,864 bytes; rtf gives up
     * and returns null once the output would exceed it.
     */
    static final int MAX_RTF_BYTES = 64 * 1024 * 1024;

    private final MimeAssets assets;
    /**
     * Named-property table shared by every message in the tree; it stays empty until read replaces
     * it, and it is handed to MsgItems.describe for each message.
     */
    private Map<String, Integer> names = Map.of();
    /**
     * Counts embedded messages met anywhere in the tree, including ones skipped by the limits, so
     * the cap of 64 applies to the whole file rather than to each level.
     */
    private int nestedCount;

    private MsgReader(MimeAssets assets) {
        this.assets = assets;
    }

    public static Mail read(Path file, MimeAssets assets) throws IOException {
        // The second argument opens the file read-only; try-with-resources closes it after mail
        // returns, so all chunk data must be read inside this block.
        try (POIFSFileSystem poifs = new POIFSFileSystem(file.toFile(), true)) {
            MAPIMessage message = new MAPIMessage(poifs);
            MsgReader reader = new MsgReader(assets);
            // Loaded before mail runs so describe sees the table for the top-level message and for
            // every nested one.
            reader.names = MsgItems.names(message);
            return reader.mail(message, 0);
        } catch (RuntimeException ex) {
            // Any RuntimeException from POI or the parsing below becomes an IOException carrying
            // its message, so callers handle a single checked failure type.
            throw new IOException(
                    "The Outlook message could not be read: " + ex.getMessage(), ex);
        }
    }

    private Mail mail(MAPIMessage message, int depth) {
        // Makes POI return null for a missing chunk instead of throwing, which is why every chunk
        // read below checks for null.
        message.setReturnNullOnMissingChunk(true);
        try {
            // A failure here is ignored and reading continues with the strings as POI already
            // decodes them.
            message.guess7BitEncoding();
        } catch (RuntimeException ignored) {
            // best-effort
        }
        Mail mail = new Mail();
        Chunks chunks = message.getMainChunks();

        mail.subject = EmlReader.clean(string(message, chunks.getSubjectChunk()));

        String representing = representing(chunks);
        String sender = sender(message, chunks, representing != null);
        if (representing != null && sender != null && samePerson(representing, sender)) {
            representing = null;
        }
        mail.from = representing != null ? representing : sender;
        mail.sender = representing != null ? sender : null;

        // Property 0x0050 is read as the reply-to list; its semicolon separators become commas to
        // match the other address fields.
        String replyTo = EmlReader.clean(stringProperty(chunks, 0x0050));
        mail.replyTo = replyTo == null ? null : replyTo.replace(";", ",");

        List<String> to = new ArrayList<>();
        List<String> cc = new ArrayList<>();
        List<String> bcc = new ArrayList<>();
        for (RecipientChunks recipient : safeRecipients(message)) {
            String name = recipient.getRecipientName();
            String email = recipientAddress(recipient);
            String representation;
            if (name != null && !name.isBlank()) {
                representation =
                        email == null || email.isBlank() || name.equalsIgnoreCase(email)
                                ? name
                                : name + " <" + email + ">";
            } else {
                representation = email;
            }
            if (representation == null || representation.isBlank()) continue;
            // Type 2 goes to Cc, 3 to Bcc, and every other value, including the fallback 1 from
            // recipientType, goes to To.
            switch (recipientType(recipient)) {
                case 2 -> cc.add(representation.strip());
                case 3 -> bcc.add(representation.strip());
                default -> to.add(representation.strip());
            }
        }
        // The display To, CC and BCC strings are used only when no structured recipient of that
        // kind produced an entry.
        mail.to =
                to.isEmpty()
                        ? EmlReader.clean(string(message, chunks.getDisplayToChunk()))
                        : String.join(", ", to);
        mail.cc =
                cc.isEmpty()
                        ? EmlReader.clean(string(message, chunks.getDisplayCCChunk()))
                        : String.join(", ", cc);
        mail.bcc =
                bcc.isEmpty()
                        ? EmlReader.clean(string(message, chunks.getDisplayBCCChunk()))
                        : String.join(", ", bcc);

        mail.date = date(message);

        // describe receives the same Chunks and name table; what it adds to mail is decided there.
        MsgItems.describe(mail, chunks, names);
        // Must run before signed, which searches mail.attachments for the signed MIME part.
        attachments(message, mail, depth);
        // The property with id 0x001A serves as the message class. Body extraction is skipped only
        // when signed returns true, that is, after an unwrap that leaves mail.body non-empty.
        if (!signed(mail, stringProperty(chunks, 0x001A))) {
            body(message, chunks, mail, depth);
        }
        return mail;
    }

    /**
     * An S/MIME message keeps its signed MIME part as an attachment. Unwrap it — parse the MIME
     * and use its body/attachments — instead of leaving the payload inside one opaque file.
     */
    private boolean signed(Mail mail, String messageClass) {
        if (messageClass == null
                || !messageClass.toLowerCase(java.util.Locale.ROOT).startsWith("ipm.note.smime")) {
            return false;
        }
        // Only the first matching attachment is unwrapped. Removing it inside the for-each does
        // not disturb iteration because the method returns right after, before the iterator
        // advances.
        for (Mail.Attachment attachment : mail.attachments) {
            String type =
                    attachment.type() == null ? "" : attachment.type().toLowerCase(java.util.Locale.ROOT);
            String name =
                    attachment.name() == null ? "" : attachment.name().toLowerCase(java.util.Locale.ROOT);
            // A match needs a multipart/signed type or the name smime.p7m, and its data must start
            // with a MIME header; data that fails mime stays an ordinary attachment.
            if ((type.startsWith("multipart/signed") || name.equals("smime.p7m"))
                    && mime(attachment.data())) {
                Mail inner = EmlReader.read(attachment.data(), assets);
                mail.attachments.remove(attachment);
                mail.body.addAll(inner.body);
                mail.attachments.addAll(inner.attachments);
                mail.nested.addAll(inner.nested);
                // If the inner message has no body, false lets body fill one from the outer
                // message while the inner attachments are kept.
                return !mail.body.isEmpty();
            }
        }
        return false;
    }

    private static boolean mime(byte[] bytes) {
        // Only the first 512 bytes are inspected. They are decoded as ISO-8859-1, so each byte
        // maps to one character and decoding cannot fail; leading whitespace is ignored and header
        // names match case-insensitively.
        String head =
                new String(bytes, 0, Math.min(bytes.length, 512), StandardCharsets.ISO_8859_1)
                        .stripLeading()
                        .toLowerCase(java.util.Locale.ROOT);
        return head.startsWith("content-type:") || head.startsWith("mime-version:");
    }

    /**
     * Null or a runtime failure from POI both yield an empty array, so the recipient loop adds
     * nothing.
     */
    private static RecipientChunks[] safeRecipients(MAPIMessage message) {
        try {
            RecipientChunks[] recipients = message.getRecipientDetailsChunks();
            return recipients == null ? new RecipientChunks[0] : recipients;
        } catch (RuntimeException ex) {
            return new RecipientChunks[0];
        }
    }

    /**
     * The SMTP chunk wins when it holds an '@'. Otherwise the plain e-mail address is used under
     * the same rule, and a value without '@' gives null.
     */
    private static String recipientAddress(RecipientChunks recipient) {
        StringChunk smtp = recipient.getRecipientSMTPChunk();
        if (smtp != null && smtp.getValue() != null && smtp.getValue().contains("@")) {
            return smtp.getValue().strip();
        }
        String email = recipient.getRecipientEmailAddress();
        return email != null && email.contains("@") ? email.strip() : null;
    }

    /**
     * Scans the recipient's fixed properties for id 0x0C15 and returns its first numeric value;
     * absence, a non-numeric value or a POI failure gives 1, which the caller files under To.
     */
    private static int recipientType(RecipientChunks recipient) {
        try {
            for (Map.Entry<MAPIProperty, List<PropertyValue>> entry :
                    recipient.getProperties().entrySet()) {
                if (entry.getKey().id == 0x0C15
                        && !entry.getValue().isEmpty()
                        && entry.getValue().get(0).getValue() instanceof Number number) {
                    return number.intValue();
                }
            }
        } catch (RuntimeException ignored) {
            // fall through to MAPI_TO
        }
        return 1;
    }

    /**
     * Builds the actual sender. The address comes from property 0x5D01, else the e-mail-from
     * chunk, else the transport headers, and each source is accepted only if it contains '@'. The
     * display name is then paired with that address as "Name <address>", unless the name already
     * equals or contains it.
     */
    private static String sender(MAPIMessage message, Chunks chunks, boolean hasRepresenting) {
        String displayFromName = EmlReader.clean(string(message, chunks.getDisplayFromChunk()));
        String smtpAddress = stringProperty(chunks, 0x5D01);
        if (smtpAddress == null || !smtpAddress.contains("@")) smtpAddress = null;
        if (smtpAddress == null) {
            String emailFrom = EmlReader.clean(string(message, chunks.getEmailFromChunk()));
            if (emailFrom != null && emailFrom.contains("@")) smtpAddress = emailFrom;
        }
        if (smtpAddress == null) {
            String headers = string(message, chunks.getMessageHeaders());
            if (headers != null) {
                Mime.Part part = Mime.parse(headers.getBytes(MailCharsets.WESTERN));
                // The Sender header is tried first only when a representing party exists, because
                // that party already fills From; otherwise the From header is read.
                String sender = hasRepresenting ? part.header("Sender") : null;
                boolean senderFromSender = sender != null;
                if (sender == null) {
                    sender = part.header("From");
                }
                List<String> addresses = sender == null ? List.of() : MimeWords.addresses(sender);
                if (!addresses.isEmpty()) {
                    String decoded = MimeWords.decode(addresses.get(0), MailCharsets.WESTERN);
                    if (!senderFromSender || displayFromName == null) return decoded;
                    int open = decoded.lastIndexOf('<');
                    String address =
                            open >= 0 && decoded.endsWith(">")
                                    ? decoded.substring(open + 1, decoded.length() - 1)
                                    : decoded;
                    smtpAddress = address.contains("@") ? address.strip() : null;
                }
            }
        }
        if (displayFromName == null) return smtpAddress;
        if (smtpAddress == null
                || displayFromName.equalsIgnoreCase(smtpAddress)
                || displayFromName.contains(smtpAddress)) {
            return displayFromName;
        }
        return displayFromName + " <" + smtpAddress + ">";
    }

    /** Whether two addresses name the same person: by e-mail when both have one, else by name. */
    static boolean samePerson(String first, String second) {
        String[] a = person(first);
        String[] b = person(second);
        if (!a[1].isEmpty() && !b[1].isEmpty()) return a[1].equals(b[1]);
        return !a[0].isEmpty() && a[0].equals(b[0]);
    }

    private static String[] person(String value) {
        String s = value.strip();
        String email = "";
        int open = s.lastIndexOf('<');
        if (open >= 0 && s.endsWith(">")) {
            email = s.substring(open + 1, s.length() - 1);
            s = s.substring(0, open);
        } else if (s.contains("@") && !s.contains(" ")) {
            email = s;
            s = "";
        }
        return new String[] {
            s.replaceAll("[\"'\\s]", "").toLowerCase(java.util.Locale.ROOT),
            email.strip().toLowerCase(java.util.Locale.ROOT)
        };
    }

    /**
     * The represented party's name comes from 0x0042 and its address from 0x5D02, falling back to
     * 0x0065 when the first has no '@'. An address without '@' is discarded, and the pair is
     * combined by the same rules as sender.
     */
    private static String representing(Chunks chunks) {
        String name = EmlReader.clean(stringProperty(chunks, 0x0042));
        String smtp = stringProperty(chunks, 0x5D02);
        if (smtp == null || !smtp.contains("@")) {
            smtp = stringProperty(chunks, 0x0065);
        }
        if (smtp != null && !smtp.contains("@")) smtp = null;
        if (name == null) return smtp;
        if (smtp == null || name.equalsIgnoreCase(smtp) || name.contains(smtp)) return name;
        return name + " <" + smtp + ">";
    }

    /**
     * Returns the stripped value of the first non-null StringChunk under the id, or null when
     * there is none or POI throws while listing chunks.
     */
    static String stringProperty(Chunks chunks, int id) {
        try {
            for (Map.Entry<MAPIProperty, List<Chunk>> entry : chunks.getAll().entrySet()) {
                if (entry.getKey().id != id) continue;
                for (Chunk chunk : entry.getValue()) {
                    if (chunk instanceof StringChunk sc && sc.getValue() != null) {
                        return sc.getValue().strip();
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // fall through
        }
        return null;
    }

    /** The chunk's text, or null when the chunk is absent, blank or unreadable. */
    private static String string(MAPIMessage message, StringChunk chunk) {
        if (chunk == null) return null;
        try {
            String value = chunk.getValue();
            // Blank text counts as absent, but unlike value the returned text keeps its
            // surrounding whitespace.
            return value == null || value.isBlank() ? null : value;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Prefers property 0x0039, then 0x0E06, then the Date header from the transport headers, which
     * is returned as written after cleaning, and finally POI's own message date. Calendar results
     * are formatted in UTC, so the zone offset always prints +0000.
     */
    private static String date(MAPIMessage message) {
        Calendar date = systemTime(message.getMainChunks(), 0x0039);
        if (date == null) date = systemTime(message.getMainChunks(), 0x0E06);
        if (date == null) {
            String headers = string(message, message.getMainChunks().getMessageHeaders());
            if (headers != null) {
                String header =
                        EmlReader.clean(
                                Mime.parse(headers.getBytes(MailCharsets.WESTERN))
                                        .decodedHeader("Date", MailCharsets.WESTERN));
                if (header != null) return header;
            }
            try {
                // Any exception here, checked or not, means no date rather than a failed read.
                date = message.getMessageDate();
            } catch (Exception ignored) {
                return null;
            }
        }
        if (date == null) return null;
        SimpleDateFormat format =
                new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date.getTime());
    }

    /**
     * Same scan as stringProperty, but over ByteChunks; the array is returned as POI holds it,
     * with no stripping.
     */
    static byte[] binaryProperty(Chunks chunks, int id) {
        try {
            for (Map.Entry<MAPIProperty, List<Chunk>> entry : chunks.getAll().entrySet()) {
                if (entry.getKey().id != id) continue;
                for (Chunk chunk : entry.getValue()) {
                    if (chunk instanceof ByteChunk bytes && bytes.getValue() != null) {
                        return bytes.getValue();
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // fall through
        }
        return null;
    }

    /**
     * Returns the raw value of the first fixed-size property with the id, of whatever type POI
     * decoded, or null.
     */
    static Object fixed(Chunks chunks, int id) {
        try {
            for (Map.Entry<MAPIProperty, List<PropertyValue>> entry :
                    chunks.getProperties().entrySet()) {
                if (entry.getKey().id == id && !entry.getValue().isEmpty()) {
                    return entry.getValue().get(0).getValue();
                }
            }
        } catch (RuntimeException ignored) {
            // fall through
        }
        return null;
    }

    /**
     * Returns the first value for the id only when POI decoded it as a Calendar; any other type or
     * absence gives null, which lets date move on to its next source.
     */
    static Calendar systemTime(Chunks chunks, int id) {
        try {
            for (Map.Entry<MAPIProperty, List<PropertyValue>> entry :
                    chunks.getProperties().entrySet()) {
                if (entry.getKey().id == id
                        && !entry.getValue().isEmpty()
                        && entry.getValue().get(0).getValue() instanceof Calendar value) {
                    return value;
                }
            }
        } catch (RuntimeException ignored) {
            // fall through
        }
        return null;
    }

    /**
     * Collects the attachments of one message, at most 1000. An embedded message becomes a nested
     * Mail instead of an attachment, and it is skipped once 64 have been met in the file or the
     * current depth is 8 or more, so nesting reaches at most depth 8. An attachment whose
     * embedded-message check or parse throws is dropped, and the rest still load.
     */
    private void attachments(MAPIMessage message, Mail mail, int depth) {
        final AttachmentChunks[] attached;
        try {
            attached = message.getAttachmentFiles();
        } catch (RuntimeException ex) {
            return;
        }
        if (attached == null) return;
        for (AttachmentChunks one : attached) {
            if (mail.attachments.size() >= 1000) break;
            try {
                if (one.isEmbeddedMessage()) {
                    if (nestedCount++ >= 64 || depth >= 8) {
                        continue;
                    }
                    MAPIMessage embedded = one.getEmbeddedMessage();
                    if (embedded != null) mail.nested.add(mail(embedded, depth + 1));
                    continue;
                }
            } catch (IOException | RuntimeException ex) {
                continue;
            }
            // The name falls back from the long file name to the short file name to the display
            // name, and it may stay null.
            String name = value(one.getAttachLongFileName());
            if (name == null) name = value(one.getAttachFileName());
            if (name == null) name = value(one.getAttachDisplayName());
            String type = value(one.getAttachMimeTag());
            String cid = value(one.getAttachContentId());
            String locationValue = value(one.getAttachContentLocation());
            ByteChunk data = one.getAttachData();
            byte[] bytes = data == null ? null : data.getValue();
            // Missing data becomes an empty array, so each Attachment carries a non-null array
            // whose length matches the recorded size.
            if (bytes == null) bytes = new byte[0];
            if (type == null || type.isBlank()) type = guessType(name);
            // Angle brackets around a content id are removed, so "<img1@x>" becomes "img1@x", the
            // form cid: references use.
            if (cid != null && cid.startsWith("<") && cid.endsWith(">") && cid.length() > 1) {
                cid = cid.substring(1, cid.length() - 1);
            }

            // Offer the part to embedded content by every identifier the body may use: its
            // content id, its content location and its file name.
            assets.add(cid, locationValue, bytes);
            if (name != null) assets.add(null, name, bytes);

            // The location falls back to the file name when the part has none of its own.
            mail.attachments.add(
                    new Mail.Attachment(
                            name == null ? "" : name,
                            type,
                            bytes.length,
                            bytes,
                            cid,
                            locationValue == null ? name : locationValue));
        }
    }

    /** Derives a content type from the file extension for an attachment that has none. */
    private static String guessType(String name) {
        // Only the text after the last dot counts, compared in lower case: "Report.PDF" maps to
        // application/pdf, while a name with no dot or an unlisted extension gets
        // application/octet-stream.
        if (name == null) return "application/octet-stream";
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        int dot = lower.lastIndexOf('.');
        String extension = dot < 0 ? "" : lower.substring(dot + 1);
        return switch (extension) {
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "gif" -> "image/gif";
            case "bmp" -> "image/bmp";
            case "pdf" -> "application/pdf";
            case "txt" -> "text/plain";
            case "htm", "html" -> "text/html";
            case "doc" -> "application/msword";
            case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xls" -> "application/vnd.ms-excel";
            case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "zip" -> "application/zip";
            case "msg" -> "application/vnd.ms-outlook";
            default -> "application/octet-stream";
        };
    }

    /**
     * Like string, but the result is stripped; blank, absent or unreadable text gives null.
     */
    private static String value(StringChunk chunk) {
        if (chunk == null) return null;
        try {
            String text = chunk.getValue();
            return text == null || text.isBlank() ? null : text.strip();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Picks one body in this order: HTML from the HTML chunks, then the RTF body decompressed and
     * classified by RtfBody, then the plain-text chunk. Whenever the RTF branch is unavailable or
     * adds nothing, control falls through to the plain text at the end.
     */
    private static void body(MAPIMessage message, Chunks chunks, Mail mail, int depth) {
        String html = html(message, chunks);
        if (html != null) {
            mail.body.add(new Mail.Html(html));
            return;
        }
        ByteChunk rtfChunk = chunks.getRtfBodyChunk();
        byte[] rtf = rtfChunk == null ? null : rtf(rtfChunk.getValue());
        if (rtf != null) {
            RtfBody.Body decoded = RtfBody.read(rtf);
            if (decoded.kind() == RtfBody.Kind.HTML
                    && decoded.content() != null
                    && !decoded.content().isBlank()) {
                mail.body.add(new Mail.Html(decoded.content()));
                return;
            }
            String plain = string(message, chunks.getTextBodyChunk());
            // For text-kind RTF, the plain-text chunk is preferred when present over the text
            // recovered from the RTF.
            if (decoded.kind() == RtfBody.Kind.TEXT
                    && decoded.content() != null
                    && !decoded.content().isBlank()) {
                mail.body.add(new Mail.Text(plain != null ? plain : decoded.content()));
                return;
            }
            // A formatted (RTF) body is kept for rendering on the top-level message; a nested
            // message falls back to its plain text.
            if (decoded.kind() == RtfBody.Kind.RTF && depth == 0) {
                mail.rtf = rtf;
                return;
            }
            // Reached for a nested RTF body. Without a plain-text chunk the RTF is flattened with
            // RtfBody.text; with one, control falls through to the plain text below.
            if (decoded.kind() == RtfBody.Kind.RTF && plain == null) {
                String document = RtfBody.text(rtf);
                if (!document.isBlank()) mail.body.add(new Mail.Text(document));
                return;
            }
        }
        String text = string(message, chunks.getTextBodyChunk());
        if (text != null) mail.body.add(new Mail.Text(text));
    }

    private static String html(MAPIMessage message, Chunks chunks) {
        ByteChunk htmlChunk = chunks.getHtmlBodyChunkBinary();
        // Binary HTML is decoded with the charset its own meta tag declares, else the message's
        // code page, else with no charset name.
        if (htmlChunk != null && htmlChunk.getValue() != null && htmlChunk.getValue().length > 0) {
            byte[] bytes = htmlChunk.getValue();
            Charset cp = codePage(chunks);
            String declared = MailCharsets.metaCharset(bytes);
            return MailCharsets.decode(bytes, declared != null ? declared : cp == null ? null : cp.name());
        }
        // The string HTML chunk is tried only when no binary HTML exists.
        String text = string(message, chunks.getHtmlBodyChunkString());
        return text == null || text.isBlank() ? null : text;
    }

    /**
     * Tries property 0x3FDE before 0x3FFD and maps the first numeric value to a Charset. Listed
     * code pages map to fixed names, 28592 to 28605 become iso-8859-2 to iso-8859-15 by
     * subtracting 28590, and any other number becomes "windows-" plus the number, so 1252 gives
     * windows-1252. When MailCharsets.forName gives null, the scan continues to later entries and
     * then the next id.
     */
    private static Charset codePage(Chunks chunks) {
        try {
            for (int id : new int[] {0x3FDE, 0x3FFD}) {
                for (Map.Entry<MAPIProperty, List<PropertyValue>> entry :
                        chunks.getProperties().entrySet()) {
                    if (entry.getKey().id != id || entry.getValue().isEmpty()) continue;
                    Object value = entry.getValue().get(0).getValue();
                    if (!(value instanceof Number number)) continue;
                    int codePage = number.intValue();
                    Charset charset =
                            codePage == 65001
                                    ? StandardCharsets.UTF_8
                                    : MailCharsets.forName(
                                            codePage == 936
                                                    ? "gbk"
                                                    : codePage == 950
                                                            ? "big5"
                                                            : codePage == 949
                                                                    ? "ks_c_5601-1987"
                                                                    : codePage == 932
                                                                            ? "shift_jis"
                                                                            : codePage == 20127
                                                                                    ? "us-ascii"
                                                                                    : codePage
                                                                                                    == 28591
                                                                                            ? "iso-8859-1"
                                                                                            : codePage
                                                                                                            == 50220
                                                                                                    ? "iso-2022-jp"
                                                                                                    : codePage
                                                                                                                    == 51932
                                                                                                            ? "euc-jp"
                                                                                                            : codePage
                                                                                                                            == 20866
                                                                                                                    ? "koi8-r"
                                                                                                                    : codePage
                                                                                                                                    >= 28592
                                                                                                                                    && codePage
                                                                                                                                            <= 28605
                                                                                                                            ? "iso-8859-"
                                                                                                                                    + (codePage
                                                                                                                                            - 28590)
                                                                                                                            : "windows-"
                                                                                                                                    + codePage);
                    if (charset != null) return charset;
                }
            }
        } catch (RuntimeException ignored) {
            // fall through
        }
        return null;
    }

    /**
     * Decompress LZFu bytes to an RTF document. The output is capped at {@link #MAX_RTF_BYTES}
     * and the payload must begin like an RTF document.
     */
    static byte[] rtf(byte[] compressed) {
        // Input under 16 bytes is rejected before header bytes 4 to 7 are read.
        if (compressed == null || compressed.length < 16) return null;
        try {
            CompressedRTF decoder = new CompressedRTF();
            // The stream checks the cap before every write, so an oversized body stops
            // decompression early with an IllegalStateException, which the catch below turns into
            // null.
            ByteArrayOutputStream out =
                    new ByteArrayOutputStream() {
                        @Override
                        public synchronized void write(int b) {
                            room(1);
                            super.write(b);
                        }

                        @Override
                        public synchronized void write(byte[] b, int off, int len) {
                            room(len);
                            super.write(b, off, len);
                        }

                        private void room(int grow) {
                            // The long cast keeps size() + grow from overflowing int when len is
                            // large.
                            if ((long) size() + grow > MAX_RTF_BYTES) {
                                throw new IllegalStateException("The message's RTF body is too large");
                            }
                        }
                    };
            decoder.decompress(new ByteArrayInputStream(compressed), out);
            byte[] bytes = out.toByteArray();

            // The uncompressed size lives in the header (bytes 4-7); output past it is dropped.
            long declared =
                    (compressed[4] & 0xFFL)
                            | ((compressed[5] & 0xFFL) << 8)
                            | ((compressed[6] & 0xFFL) << 16)
                            | ((compressed[7] & 0xFFL) << 24);
            if (declared > 0 && declared < bytes.length) {
                bytes = Arrays.copyOf(bytes, (int) declared);
            }

            // An RTF document opens with "{\rtf". Anything else is not worth rendering.
            int start = 0;
            // Up to 64 leading whitespace bytes are skipped before the "{\rtf" check; a longer run
            // makes the check fail.
            while (start < bytes.length && start < 64 && Character.isWhitespace(bytes[start])) {
                start++;
            }
            if (bytes.length - start < 5
                    || bytes[start] != '{'
                    || bytes[start + 1] != '\\'
                    || bytes[start + 2] != 'r'
                    || bytes[start + 3] != 't'
                    || bytes[start + 4] != 'f') {
                return null;
            }
            return bytes;
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }
}
