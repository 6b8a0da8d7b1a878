package stirling.software.officeconvert.topdf.mail;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

/** Maps a MIME mail onto a {@link Mail} model. */
public final class EmlReader {

    /** Upper bound on the nested messages read in one pass. */
    static final int MAX_NESTED = 64;

    private final MimeAssets assets;
    private int nestedCount;

    private EmlReader(MimeAssets assets) {
        this.assets = assets;
    }

    public static Mail read(byte[] body, MimeAssets assets) {
        return new EmlReader(assets).mail(Mime.parse(body), 0);
    }

    private Mail mail(Mime.Part root, int depth) {
        Mail m = new Mail();
        Charset charset = headerCharset(root);
        m.subject = clean(root.decodedHeader("Subject", charset));
        m.from = addresses(root.decodedHeader("From", charset));
        m.sender = addresses(root.decodedHeader("Sender", charset));
        m.to = addresses(root.decodedHeader("", charset));
        m.cc = addresses(root.decodedHeader("", charset));
        m.bcc = addresses(root.decodedHeader("", charset));
        m.replyTo = addresses(root.decodedHeader("Reply-To", charset));
        m.date = clean(root.decodedHeader("Date", charset));
        content(root, m, depth);
        return m;
    }

    /** Attachment-disposed multiparts are kept whole as attachments; everything else is rendered. */
    private void walk(Mime.Part p, Mail m, int depth) {
        if (p.multipart() && p.disposition().equals("attachment")) {
            attachEntity(p, m);
        } else {
            content(p, m, depth);
        }
    }

    private void content(Mime.Part p, Mail m, int depth) {
        String type = p.type();
        if (p.message() != null) {
            if (nestedCount++ < MAX_NESTED && depth < 8) {
                m.nested.add(mail(p.message(), depth + 1));
            }
            return;
        }
        if (p.multipart()) {
            List<Mime.Part> children = p.children();
            if (children.isEmpty()) {
                if (p.encodedLength() > 0) {
                    m.body.add(new Mail.Text(p.text()));
                }
                return;
            }
            switch (type) {
                case "multipart/alternative" -> walk(best(children), m, depth);
                case "multipart/related" -> related(p, children, m, depth);
                case "multipart/signed" -> {
                    walk(children.get(0), m, depth);
                    for (int i = 1; i < children.size(); i++) {
                        attach(children.get(i), m);
                    }
                }
                default -> {
                    for (Mime.Part child : children) {
                        walk(child, m, depth);
                    }
                }
            }
            return;
        }
        // leaf
        String disposition = p.disposition();
        String name = p.fileName();
        boolean attachment = disposition.equals("attachment");
        if (type.startsWith("image/") && p.contentId() != null) {
            assets.add(p.contentId(), p.location(), p.body());
        }
        boolean textual = !attachment && (name == null || type.startsWith("text/"));
        if (!textual) {
            attach(p, m);
            if (!attachment && type.startsWith("image/") && p.contentId() == null) {
                String ref = "" + inlineId(p);
                assets.add(ref.substring(4), null, p.body());
                m.body.add(new Mail.Image(ref));
            }
            return;
        }
        if (name != null) {
            // a named text part is a file too: shown inline AND listed as attachment
            attach(p, m);
        }
        switch (type) {
            case "text/html" -> m.body.add(new Mail.Html(p.text()));
            case "text/plain", "text/enriched", "text/richtext", "message/delivery-status",
                    "text/rfc822-headers" -> {
                String s = p.text();
                if ("flowed".equalsIgnoreCase(p.param("format"))) {
                    s = unflow(s, "yes".equalsIgnoreCase(p.param("delsp")));
                }
                if (type.equals("text/enriched") || type.equals("text/richtext")) {
                    s = s.replaceAll("", "");
                }
                m.body.add(new Mail.Text(s));
            }
            default -> {
                if (type.startsWith("text/")) {
                    m.body.add(new Mail.Text(p.text()));
                } else if (type.startsWith("image/")) {
                    String ref = "" + (p.contentId() != null ? p.contentId() : inlineId(p));
                    if (p.contentId() == null) {
                        assets.add(ref.substring(4), null, p.body());
                    }
                    if (!disposition.isEmpty() || p.contentId() == null) {
                        m.body.add(new Mail.Image(ref));
                    }
                } else if (p.encodedLength() > 0) {
                    attach(p, m);
                }
            }
        }
    }

    private String inlineId(Mime.Part p) {
        return assets.inlineId();
    }

    private void related(Mime.Part p, List<Mime.Part> children, Mail m, int depth) {
        Mime.Part root = null;
        String start = p.param("start");
        if (start != null) {
            String id = start.strip();
            if (id.startsWith("<") && id.endsWith(">") && id.length() > 1) {
                id = id.substring(1, id.length() - 1);
            }
            for (Mime.Part child : children) {
                if (id.equals(child.contentId())) {
                    root = child;
                    break;
                }
            }
        }
        if (root == null) {
            root = children.get(0);
        }
        for (Mime.Part child : children) {
            if (child != root && !child.multipart() && child.message() == null) {
                assets.add(child.contentId(), child.location(), child.body());
            }
        }
        walk(root, m, depth);
        // sweep: every other sibling becomes an attachment,
        // except inline unnamed text parts
        for (Mime.Part child : children) {
            if (child == root) {
                continue;
            }
            if (child.multipart() || child.message() != null) {
                walk(child, m, depth);
            } else if (child.type().startsWith("text/")
                    && child.fileName() == null
                    && !child.disposition().equals("attachment")) {
                continue; // inline text part
            } else {
                attach(child, m);
            }
        }
    }

    private void attach(Mime.Part p, Mail m) {
        if (m.attachments.size() >= 1000) {
            return;
        }
        String name = p.fileName();
        String type = p.type();
        if (name == null) {
            name =
                    type.equals("application/pkcs7-signature")
                                    || type.equals("application/x-pkcs7-signature")
                            ? "smime.p7s"
                            : "";
        }
        byte[] data = p.body();
        m.attachments.add(
                new Mail.Attachment(name, p.type(), data.length, data, p.contentId(), p.location()));
    }

    /** Attachment-disposed multipart: the entity with its Content-Type header prepended. */
    private void attachEntity(Mime.Part p, Mail m) {
        if (m.attachments.size() >= 1000) {
            return;
        }
        String name = p.fileName();
        byte[] head = ("Content-Type: " + p.header("Content-Type") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] raw = p.body();
        // concatenate header and body into fresh bytes
        byte[] all = new byte[head.length + raw.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(raw, 0, all, head.length, raw.length);
        m.attachments.add(new Mail.Attachment(name == null ? "" : name, p.type(), all.length, all, p.contentId(), p.location()));
    }

    /** multipart/alternative preference: html or html-bearing multipart, then text or other multipart, then the last part. */
    private static Mime.Part best(List<Mime.Part> children) {
        Mime.Part html = null;
        Mime.Part text = null;
        for (Mime.Part child : children) {
            String type = child.type();
            if (child.disposition().equals("attachment")) {
                continue;
            }
            if (type.equals("text/html") || child.multipart() && containsHtml(child, 0)) {
                html = child;
            } else if (type.startsWith("text/") || child.multipart()) {
                text = child;
            }
        }
        if (html != null) {
            return html;
        }
        if (text != null) {
            return text;
        }
        return children.get(children.size() - 1);
    }

    private static boolean containsHtml(Mime.Part p, int depth) {
        if (p.type().equals("text/html")) {
            return true;
        }
        if (depth > 8) {
            return false;
        }
        for (Mime.Part child : p.children()) {
            if (containsHtml(child, depth + 1)) {
                return true;
            }
        }
        return false;
    }

    private static Charset headerCharset(Mime.Part root) {
        Mime.Part cur = root;
        for (int i = 0; i < 16 && cur != null; i++) {
            if (cur.multipart()) {
                cur = cur.children().isEmpty() ? null : cur.children().get(0);
                continue;
            }
            Charset c = MailCharsets.forName(cur.charsetName());
            return c == null ? MailCharsets.WESTERN : c;
        }
        return MailCharsets.WESTERN;
    }

    private static final Pattern CONTROLS = Pattern.compile("");

    /** Replaces pattern matches with spaces and strips; blank results become null. */
    static String clean(String s) {
        if (s == null) {
            return null;
        }
        String t = CONTROLS.matcher(s).replaceAll(" ").strip();
        return t.isEmpty() ? null : t;
    }

    private static String addresses(String raw) {
        raw = clean(raw);
        if (raw == null) {
            return null;
        }
        List<String> found = MimeWords.addresses(raw);
        return found.isEmpty() ? null : String.join(", ", found);
    }

    /** Joins format=flowed lines, keeping quote levels. */
    static String unflow(String s, boolean delsp) {
        String[] lines = s.split("", -1);
        StringBuilder out = new StringBuilder(s.length());
        StringBuilder flow = new StringBuilder();
        int level = -1;
        for (String line : lines) {
            int q = 0;
            while (q < line.length() && line.charAt(q) == '>') {
                q++;
            }
            String rest = line.substring(q);
            if (rest.startsWith(" ")) {
                rest = rest.substring(1);
            }
            boolean flowed = rest.endsWith(" ") && !rest.equals("-- ");
            if (flow.length() > 0 && (q != level || rest.equals("-- "))) {
                out.append(">".repeat(level)).append(level > 0 ? " " : "").append(flow).append('\n');
                flow.setLength(0);
            }
            level = q;
            flow.append(flowed && delsp ? rest.substring(0, rest.length() - 1) : rest);
            if (!flowed) {
                out.append(">".repeat(q)).append(q > 0 ? " " : "").append(flow).append('\n');
                flow.setLength(0);
            }
        }
        if (flow.length() > 0) {
            out.append(">".repeat(Math.max(0, level))).append(level > 0 ? " " : "").append(flow).append('\n');
        }
        return out.toString();
    }
}
