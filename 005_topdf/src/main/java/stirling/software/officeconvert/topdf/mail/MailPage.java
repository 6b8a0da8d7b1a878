/*
 * Builds one self-contained HTML page either from a web page or from a parsed mail message. For a
 * web page, `web` parses the HTML, unwraps declarative shadow roots, and inlines frames. Frames
 * come through a caller-supplied loader, and one count and size budget is shared across every
 * nesting level. For mail, `html` first checks the total size with `chars` and reuses the first
 * HTML segment's document as the host. It then appends the remaining segments, prepends a header
 * box built by `header` and `row`, and appends nested messages as boxes through `nested`. Both
 * paths end in `tidy`; `dropInline` separately prunes attachments that the body already
 * references.
 */
package stirling.software.officeconvert.topdf.mail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiFunction;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * Turns a {@link Mail} or a web page into one HTML page: frames are inlined, nested messages are
 * shown under their own headers, and scripts and {@code <base>} elements are removed.
 */
public final class MailPage {

    /**
     * Font stack shared by the header box style and the row labels.
     */
    static final String FONT = "font-family:Arial,Helvetica,sans-serif;";
    // Baseline style for generated header boxes, so they do not inherit the sender's CSS.
    static final String BOX =
            "display:block;float:none;position:static;width:auto;max-width:none;height:auto;"
                    + "border:0;background:#ffffff;color:#1f1f1f;" + FONT + "font-size:13px;font-weight:normal;"
                    + "font-style:normal;line-height:1.45;text-align:left;text-transform:none;"
                    + "letter-spacing:normal;";

    /** Most frames inlined per page; beyond this, the remaining frames are left as they are. */
    static final int MAX_FRAMES = 32;

    /** Largest page accepted, in characters. */
    static final int MAX_HTML_CHARS = 64 << 20;

    /** Total characters of all inlined frames. */
    static final int MAX_FRAME_CHARS = 16 << 20;

    /** Shadow roots unwrapped per page; further declarations are left as they are. */
    static final int MAX_SHADOW_ROOTS = 2000;

    /**
     * Only static helpers; the class is never instantiated.
     */
    private MailPage() {}

    /** A loaded frame: its HTML and the location its references resolve against. */
    public record Frame(String html, String location) {}

    /**
     * A web page, for when the whole file is a web page. Frames are loaded through {@code loader}
     * and inlined.
     */
    public static String web(final String html, final String location,
                             final BiFunction<String, String, Frame> loader)
            throws IOException {
        // The size check runs before parsing, so an oversized page fails without Jsoup building a
        // tree for it.
        require(html.length());
        final Document document = Jsoup.parse(html);
        final Element body = document.body();
        // Flatten declarative shadow roots before the page is serialized.
        shadowRoots(body);
        // Index 0 holds the frames left and index 1 the characters left. The array is mutated in
        // place, so nested frames draw from the same budget as top-level ones.
        final int[] budget = {MAX_FRAMES, MAX_FRAME_CHARS};
        inlineFrames(body, location, loader, budget, 0);
        tidy(document);
        return document.outerHtml();
    }

    /**
     * Takes a long so that the summed lengths from chars cannot overflow. The limit is 64 << 20 =
     * 67,108,864, and the message reports it as 64.
     */
    static void require(final long length) throws IOException {
        if (length > MAX_HTML_CHARS) {
            throw new IOException(
                    "The page is larger than " + (MAX_HTML_CHARS >> 20) + " million characters");
        }
    }

    /**
     * Unwrap a body's declarative shadow roots: each declared root's children stay at the
     * template's position and the template is discarded, so they render as light DOM.
     * {@code <style>}, {@code <link>} and {@code <script>} inside a root are dropped and
     * {@code <slot>} elements are unwrapped. At most {@link #MAX_SHADOW_ROOTS} roots are handled.
     */
    private static void shadowRoots(final Element body) {
        // Matches are only collected during the walk and the tree is edited afterwards, so nodes
        // are never removed while the traversal is visiting them.
        final List<Element> templates = new ArrayList<>();
        // Holds the templates that head has entered and tail has not yet left; a non-empty set
        // means the visitor is inside a shadow template.
        final Set<Element> open = Collections.newSetFromMap(new IdentityHashMap<>());
        final List<Element> drop = new ArrayList<>();
        final List<Element> slots = new ArrayList<>();
        NodeTraversor.traverse(new NodeVisitor() {
            @Override public void head(final Node node, final int depth) {
                if (!(node instanceof Element element)) {
                    return;
                }
                // Past the cap a template is neither collected nor opened, so it stays in place.
                // Its contents are only cleaned if an earlier counted template encloses it.
                if (element.normalName().equals("template")
                        && (element.hasAttr("shadowmode") || element.hasAttr("shadowrootmode"))
                        && templates.size() < MAX_SHADOW_ROOTS) {
                    templates.add(element);
                    open.add(element);
                } else if (!open.isEmpty()) {
                    switch (element.normalName()) {
                        case "style", "link", "script" -> drop.add(element);
                        case "slot" -> slots.add(element);
                        default -> {
                        }
                    }
                }
            }

            // Only templates are ever in the set, so removing any other element is a no-op.
            @Override public void tail(final Node node, final int depth) {
                if (node instanceof Element element) {
                    open.remove(element);
                }
            }
        }, body);
        // Style, link and script elements are removed first, then slots are replaced by their
        // children, and only then are the templates dissolved.
        drop.forEach(Element::remove);
        slots.forEach(Element::unwrap);
        // Reverse document order unwraps nested templates before the templates holding them.
        for (int i = templates.size() - 1; i >= 0; i--) {
            templates.get(i).unwrap();
        }
    }

    /**
     * Load each frame and put its content in place of the frame element; a frame that fails to
     * load keeps its element. Nesting is capped in depth and the budget caps count and size.
     */
    private static void inlineFrames(final Element parent, final String location,
                                     final BiFunction<String, String, Frame> loader,
                                     final int[] budget, final int depth) {
        // The selection is taken from this document before any replacement. Frames inside a loaded
        // frame are handled by the recursive call on that frame's own body.
        for (final Element declared : parent.select("iframe[src], frame[src]")) {
            // Returning ends the loop for this document once the frame count is spent. With depth
            // starting at 0, frames are inlined in documents at depths 0, 1 and 2, that is three
            // levels.
            if (budget[0] <= 0 || depth >= 3) {
                return;
            }
            // The loader receives the current location and the raw src and does the resolving. A
            // null frame or null html leaves the frame element untouched.
            final Frame loaded = loader.apply(location, declared.attr("src"));
            final String content = loaded == null ? null : loaded.html();
            // A frame too large for the remaining characters is skipped while the loop goes on, so
            // a smaller later frame can still fit. For example, with 1,000 characters left, a
            // 5,000-character frame is skipped and a later 800-character one is inlined.
            if (content == null || content.length() > budget[1]) {
                continue;
            }
            // The budget is charged before recursing, so the frame's own nested frames see the
            // reduced budget.
            budget[0]--;
            budget[1] -= content.length();
            final Document frame = Jsoup.parse(content);
            // Nested frames resolve against the loaded frame's location when the loader supplies
            // one, and otherwise against the parent's location.
            final String nested = loaded.location() != null ? loaded.location() : location;
            inlineFrames(frame.body(), nested, loader, budget, depth + 1);
            // Only a plain width of one to four digits becomes a max-width. For example,
            // width="600" gives max-width:600px, while "100%" or "12345" adds no limit.
            final String width = declared.attr("width").strip();
            final Element holder = new Element("div")
                    .attr("style", "display:block;clear:both;margin:4px 0;border:1px solid #d0d0d0;"
                            + (width.matches("\\d{1,4}") ? "max-width:" + width + "px;" : ""));
            // The children are copied to a list first because removing a node changes childNodes;
            // each node is detached before it is appended.
            for (final Node content1 : new ArrayList<>(frame.body().childNodes())) {
                content1.remove();
                holder.appendChild(content1);
            }
            // The frame's own scripts and style sheets are not carried into the host page.
            holder.select("script, style, link").remove();
            declared.replaceWith(holder);
        }
    }

    /** Plain text made to a page. */
    public static String webText(final String text) {
        // A fresh empty skeleton; pre sets the text through Element.text, so any markup in it
        // shows literally.
        final Document document = Jsoup.parse(
                "<!DOCTYPE html><html><head></head><body></body></html>");
        document.body().appendChild(pre(text));
        tidy(document);
        return document.outerHtml();
    }

    /**
     * Removes the attachments that the message body already references inline, in this message
     * and in its nested messages.
     */
    public static void dropInline(final Mail mail) {
        // The HTML is scanned as a string for the references instead of being parsed.
        final Set<String> cids = new HashSet<>();
        // The sets are filled from every HTML and image segment of this message before any
        // attachment is tested.
        final Set<String> refs = new HashSet<>();
        for (final Mail.Segment part : mail.body) {
            if (part instanceof Mail.Html content) {
                references(content.html(), cids, refs);
            } else if (part instanceof Mail.Image image) {
                // The quotes end a cid: token, and the attribute-value branch needs an = before
                // the quote, which index 0 lacks. So an image reference counts here only through
                // its cid: form.
                references("\"" + image.reference() + "\"", cids, refs);
            }
        }
        // Attachments are matched only against this message's own references; each nested message
        // is then handled with sets built from its own body.
        mail.attachments.removeIf(attachment -> referenced(attachment, cids, refs));
        for (final Mail inner : mail.nested) {
            dropInline(inner);
        }
    }

    /**
     * Scan {@code html} in place for references: the lowercased content after each {@code cid:}
     * (in any case, ending at whitespace, a quote, a parenthesis or an angle bracket) goes to
     * {@code cids}, and every quoted attribute value under 2 KiB directly after a {@code =}
     * (lowercased and stripped, plus its last path segment) goes to {@code refs}. Values of
     * {@code href} attributes are skipped.
     */
    static void references(final String html, final Set<String> cids, final Set<String> refs) {
        final int n = html.length();
        for (int i = 0; i < n; i++) {
            final char c = html.charAt(i);
            // The match is case-insensitive, so CID: and Cid: count too. This branch catches cid:
            // tokens outside quoted attribute values, such as in CSS url(cid:x).
            if ((c == 'c' || c == 'C')
                    && html.regionMatches(true, i, "cid:", 0, 4)) {
                int end = i + 4;
                // The token stops at whitespace, a quote, a parenthesis or an angle bracket, or
                // 1,000 characters past the c. For example, url(cid:Logo@x) yields "logo@x".
                while (end < n && end - i < 1000
                        && " \t\r\n\"'()<>".indexOf(html.charAt(end)) < 0) {
                    end++;
                }
                // Both sets are capped at 100,000 entries, which bounds the memory used on a
                // hostile or huge body.
                if (cids.size() < 100_000) {
                    cids.add(html.substring(i + 4, end).toLowerCase(Locale.ROOT));
                }
                // Setting i to end - 1 makes the loop's i++ resume at the delimiter itself.
                i = end - 1;
            } else if ((c == '"' || c == '\'') && i > 0 && html.charAt(i - 1) == '=') {
                // close is -1 when the quote is never closed.
                final int close = html.indexOf(c, i + 1);
                // An href value is a link target, not a resource, so it is skipped.
                if (link(html, i - 1)) {
                    // Jumping to the closing quote skips the whole href value, so a cid: inside a
                    // link is not collected either. An unclosed href leaves i where it is.
                    i = close > i ? close : i;
                } else if (close > i && close - i < 2048 && refs.size() < 100_000) {
                    final String value = html.substring(i + 1, close)
                            .toLowerCase(Locale.ROOT).strip();
                    // For example, src="CID:Img1@x" adds "img1@x" to cids and "cid:img1@x" to
                    // refs.
                    if (value.startsWith("cid:")) {
                        cids.add(value.substring(4));
                    }
                    refs.add(value);
                    // An attachment may also be referenced by the last path segment alone.
                    refs.add(value.substring(value.lastIndexOf('/') + 1));
                    i = close;
                }
            }
        }
    }

    /** Whether the attribute whose {@code =} sits at {@code equals} is {@code href}. */
    private static boolean link(final String html, final int equals) {
        // Walks back over letters and digits, at most 16 characters, from the =.
        int start = equals;
        while (start > 0 && Character.isLetterOrDigit(html.charAt(start - 1))
                && equals - start < 16) {
            start--;
        }
        // Exactly four characters must precede the =. So data-href counts, because the hyphen
        // stops the walk at "href", while xhref, at five characters, does not.
        return html.regionMatches(true, start, "href", 0, 4) && equals - start == 4;
    }

    /**
     * Whether an attachment is referenced: by its {@code Content-ID} (as is, percent-decoded or in
     * angle brackets) among the {@code cid:} references, or, for image or untyped parts, by a
     * location longer than three characters among the attribute values.
     */
    private static boolean referenced(final Mail.Attachment attachment, final Set<String> cids,
                                      final Set<String> refs) {
        // Content-IDs are compared lowercased, as the scanned references were lowercased.
        final String id = attachment.contentId() == null ? null
                : attachment.contentId().toLowerCase(Locale.ROOT);
        // The bracketed form matches a value written as cid:<id> inside a quoted attribute. A bare
        // cid: token never holds angle brackets because the scan stops at them.
        if (id != null && !id.isEmpty()
                && (cids.contains(id)
                    || cids.contains(MimeAssets.percentDecoded(id)) || cids.contains("<" + id + ">"))) {
            return true;
        }
        final String location = attachment.location() == null ? null
                : attachment.location().toLowerCase(Locale.ROOT);
        // Only image or untyped parts are matched by location, and short names never match.
        final String type = attachment.type() == null ? ""
                : attachment.type().toLowerCase(Locale.ROOT);
        // For example, an attachment located at "a.gif" with type image/gif is dropped when some
        // attribute value, or its last path segment, is "a.gif".
        return location != null && location.length() > 3
                && (type.startsWith("image/") || type.isEmpty()
                        || type.equals("application/octet-stream"))
                && refs.contains(location);
    }

    /** @throws IOException if the page is larger than {@link #MAX_HTML_CHARS} characters. */
    public static String html(final Mail mail) throws IOException {
        // The sum covers nested messages too and is checked before anything is parsed.
        require(chars(mail, 0));
        // The first HTML segment's document hosts the page; without one a generated document is
        // used.
        Document document = null;
        for (final Mail.Segment part : mail.body) {
            if (part instanceof Mail.Html content) {
                document = Jsoup.parse(content.html());
                break;
            }
        }
        // own is true when no HTML segment exists and the generated skeleton hosts the page.
        final boolean own = document == null;
        if (own) {
            document = Jsoup.parse(
                    "<!DOCTYPE html><html><head></head><body style=\"margin:8px\"></body></html>");
        }
        final Element body = document.body();

        // The host's body content is lifted out so it can be put back at the first HTML segment's
        // position among the other segments, which keeps segment order.
        final List<Node> lifted = new ArrayList<>(body.childNodes());
        for (final Node node : lifted) {
            node.remove();
        }
        // Once headered is true the host content has been placed, or there was none. Every later
        // HTML segment is then merged through head instead.
        boolean headered = own;
        for (final Mail.Segment part : mail.body) {
            if (part instanceof Mail.Html content) {
                // The first HTML segment is the host document itself, so its lifted nodes are
                // restored rather than parsed a second time.
                if (headered) {
                    head(document, body, Jsoup.parse(content.html()));
                } else {
                    headered = true;
                    for (final Node node : lifted) {
                        body.appendChild(node);
                    }
                }
            } else if (part instanceof Mail.Text content) {
                body.appendChild(pre(content.text()));
            } else if (part instanceof Mail.Image image) {
                body.appendElement("img")
                        .attr("src", image.reference())
                        .attr("alt", "")
                        .attr("style", "display:block;max-width:100%;height:auto;margin:8px 0");
            }
        }

        // A Word-exported body wraps the message in a WordSection div; the header goes inside it.
        Element container = body;
        // Only the first element child is checked; if it is not a WordSection div, the header goes
        // directly into the body.
        final Element first = body.firstElementChild();
        if (first != null && first.normalName().equals("div")
                && first.className().startsWith("WordSection")) {
            container = first;
        }
        // Prepending keeps the header above all segment content.
        container.prependChild(header(mail, false));
        for (final Mail inner : mail.nested) {
            // Nested messages start at depth 1 and go after the message's own content.
            container.appendChild(nested(document, inner, 1));
        }
        tidy(document);
        return document.outerHtml();
    }

    /** Characters a message contributes to the page, nested messages included. */
    private static long chars(final Mail mail, final int depth) {
        // HTML counts its raw length, text its tab-expanded length, and images nothing.
        long n = 0;
        for (final Mail.Segment part : mail.body) {
            n += part instanceof Mail.Html content ? content.html().length()
                    : part instanceof Mail.Text content ? shownLength(content.text()) : 0;
        }
        // This depth limit matches the one in nested, so both stop eight levels below the top
        // message.
        if (depth < 8) {
            for (final Mail inner : mail.nested) {
                n += chars(inner, depth + 1);
            }
        }
        return n;
    }

    /**
     * Builds a separated box for an attached message: its header, its body segments, then its own
     * nested messages.
     */
    private static Element nested(final Document document, final Mail mail, final int depth) {
        final Element box = new Element("div").attr("style",
                "display:block;clear:both;margin:24px 0 0 0;padding:12px 0 0 0;"
                        + "border-top:2px solid #9a9a9a;background:transparent;");
        // The nested flag adds the "Attached message" label and a smaller subject.
        box.appendChild(header(mail, true));
        // Body segments go into a wrapper so they never become siblings of the header.
        final Element body = box.appendElement("div").attr("style", "display:block;clear:both");
        // There is no host document here, so every HTML segment is merged through head.
        for (final Mail.Segment part : mail.body) {
            if (part instanceof Mail.Html content) {
                head(document, body, Jsoup.parse(content.html()));
            } else if (part instanceof Mail.Text content) {
                body.appendChild(pre(content.text()));
            } else if (part instanceof Mail.Image image) {
                body.appendElement("img")
                        .attr("src", image.reference()).attr("alt", "")
                        .attr("style", "display:block;max-width:100%;height:auto;margin:8px 0");
            }
        }
        if (depth < 8) {
            for (final Mail inner : mail.nested) {
                box.appendChild(nested(document, inner, depth + 1));
            }
        }
        return box;
    }

    /**
     * Merges a parsed document into {@code target}: its style sheets go into the target's head and
     * its body's children into a new wrapper under {@code at}.
     */
    private static void head(final Document target, final Element at, final Document source) {
        // Inline style elements and stylesheet links from the source head are cloned into the
        // target head; the rel match is case-insensitive.
        for (final Element style : source.head().select("style, link[rel~=(?i)stylesheet]")) {
            target.head().appendChild(style.clone());
        }
        final Element section = at.appendElement("div")
                .attr("style", "display:block;clear:both");
        final String own = source.body().attr("style");
        final String colour = source.body().attr("bgcolor");
        // For example, bgcolor="#eee" with style="color:red" gives
        // "background-color:#eee;color:red;display:block;clear:both". The trailing display and
        // clear come last and so take precedence.
        if (!own.isBlank() || !colour.isBlank()) {
            // The source body's style and background colour carry over to the wrapper.
            section.attr("style", (colour.isBlank() ? "" : "background-color:" + colour + ";")
                    + own + ";display:block;clear:both");
        }
        // Children are copied to a list first because moving a node out of the source body changes
        // childNodes.
        for (final Node node : new ArrayList<>(source.body().childNodes())) {
            node.remove();
            section.appendChild(node);
        }
    }

    /**
     * Wraps plain text in a pre styled independently of the page's CSS.
     */
    static Element pre(final String text) {
        final Element element = new Element("pre").attr("style",
                // Lines wrap, and an unbreakable token may break anywhere.
                "white-space:pre-wrap;overflow-wrap:anywhere;word-wrap:break-word;font-family:monospace;"
                        + "font-size:13px;line-height:18px;margin:0 0 8px 0;color:#1f1f1f;"
                        + "background:transparent;text-align:left");
        // CRLF and lone CR become LF before tabs are expanded, so every line break resets the tab
        // column.
        element.text(expandTabs(text.replace("\r\n", "\n").replace('\r', '\n')));
        return element;
    }

    /**
     * The length of a text once tabs are expanded, counting seven extra characters per tab; a text
     * longer than 8 Mi characters is counted as it is.
     */
    static long shownLength(final String text) {
        // This threshold matches expandTabs, which leaves such texts unexpanded.
        if (text.length() > 8 << 20) {
            return text.length();
        }
        final long tabs = text.chars().filter(c -> c == '\t').count();
        // A tab becomes one to eight spaces, so adding seven per tab is an upper bound. For
        // example, "a\tb" is counted as 10, while its expansion "a" plus seven spaces plus "b" is
        // 9.
        return text.length() + 7 * tabs;
    }

    /**
     * Expand tabs to stops every eight columns. A text longer than 8 Mi characters is returned as
     * it is.
     */
    static String expandTabs(final String text) {
        // Texts without tabs return at once, without building a copy.
        if (text.indexOf('\t') < 0 || text.length() > 8 << 20) {
            return text;
        }
        final StringBuilder out = new StringBuilder(text.length() + 64);
        int column = 0;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '\t') {
                // For example, at column 3 a tab writes 5 spaces and moves to column 8; at column
                // 8 it writes 8.
                final int advance = 8 - column % 8;
                out.repeat(' ', advance);
                column += advance;
            } else {
                out.append(c);
                // A low surrogate does not advance the column, so a surrogate pair counts as one
                // column, and a newline resets the column to 0.
                column = c == '\n' ? 0 : Character.isLowSurrogate(c) ? column : column + 1;
            }
        }
        return out.toString();
    }

    /** {@code Sender} is worth a line only when it is not already the {@code From}. */
    static String shownSender(final Mail mail) {
        return mail.sender != null && mail.from != null
                && !mail.from.toLowerCase(Locale.ROOT).contains(address(mail.sender).toLowerCase(Locale.ROOT))
                ? mail.sender : null;
    }

    /** A {@code Reply-To} naming its sender's own {@code From} adds a row saying nothing. */
    static String shownReplyTo(final Mail mail) {
        // Unlike Sender, Reply-To is shown when From is absent.
        return mail.replyTo != null && (mail.from == null
                || !mail.from.toLowerCase(Locale.ROOT).contains(address(mail.replyTo).toLowerCase(Locale.ROOT)))
                ? mail.replyTo : null;
    }

    /**
     * Rows follow a fixed order: optional labels, subject, the address rows, Date, extra fields,
     * then attachments. Rows with a null value are omitted.
     */
    static Element header(final Mail mail, final boolean nested) {
        final Element box = new Element("div").attr("style", BOX
                + "margin:0 0 16px 0;padding:0 0 10px 0;border-bottom:1px solid #c8c8c8;"
                + "clear:both;");
        if (nested) {
            box.appendElement("div").attr("style", BOX + "font-size:11px;color:#5f5f5f;margin:0 0 4px 0;")
                    .text("Attached message");
        }
        if (mail.kind != null) {
            box.appendElement("div").attr("style", BOX + "font-size:11px;color:#5f5f5f;margin:0 0 4px 0;")
                    .text(mail.kind);
        }
        final String subject = mail.subject == null ? "(no subject)" : mail.subject;
        box.appendElement("div").attr("style", BOX
                + "font-size:" + (nested ? "15px" : "18px") + ";font-weight:bold;line-height:1.3;"
                + "margin:0 0 8px 0;").text(subject);

        // An organizer's address is labelled Organizer instead of From.
        row(box, mail.organizer ? "Organizer" : "From", mail.from);
        row(box, "Sender", shownSender(mail));
        row(box, "To", mail.to);
        row(box, "Cc", mail.cc);
        row(box, "Bcc", mail.bcc);
        row(box, "Reply-To", shownReplyTo(mail));
        row(box, "Date", mail.date);
        // Each extra field is a label and value pair, and a null value drops that row.
        for (final String[] field : mail.fields) {
            row(box, field[0], field[1]);
        }

        final List<String> names = new ArrayList<>();
        for (final Mail.Attachment attachment : mail.attachments) {
            names.add(describe(mail, attachment));
        }
        if (!names.isEmpty()) {
            // Passing null still creates the row because its label starts with Attachment. The
            // names are then appended separated by "; ", for example "Attachments (2): a.pdf
            // (...); b.png (...)".
            final Element line = row(box, names.size() == 1 ? "Attachment"
                    : "Attachments (" + names.size() + ")", null);
            for (int i = 0; i < names.size(); i++) {
                if (i > 0) {
                    line.appendText("; ");
                }
                line.appendText(names.get(i));
            }
        }
        return box;
    }

    /** The address inside {@code "Name" <addr>}, or the whole value without angle brackets. */
    private static String address(final String value) {
        // close is searched after open; with no '<', open is -1 and the whole value is returned
        // unchanged.
        final int open = value.indexOf('<');
        final int close = value.indexOf('>', open + 1);
        return open >= 0 && close > open ? value.substring(open + 1, close) : value;
    }

    private static Element row(final Element box, final String label, final String value) {
        // The result is null when the row is skipped; only the attachment row's return value is
        // used.
        if (value == null && !label.startsWith("Attachment")) {
            return null;
        }
        final Element line = box.appendElement("div")
                .attr("style", BOX + "margin:0;padding:0;");
        line.appendElement("span").attr("style", "font-weight:bold;color:#5f5f5f;" + FONT)
                .text(label + ":");
        line.appendText(" ");
        if (value != null) {
            line.appendText(value);
        }
        return line;
    }

    /** Name, type and size, plus whatever {@link Mail#notes} records for the part. */
    static String describe(final Mail mail, final Mail.Attachment attachment) {
        // For example, report.pdf of type application/pdf and 1,536 bytes becomes "report.pdf
        // (application/pdf, 1.5 KB)". A recorded note is appended after another comma.
        final String name = attachment.name() == null || attachment.name().isBlank()
                ? "(unnamed)" : attachment.name();
        final String type = attachment.type() == null || attachment.type().isBlank()
                ? "" : attachment.type() + ", ";
        final String note = mail.notes.get(attachment);
        return name + " (" + type + size(attachment.size())
                + (note == null ? "" : ", " + note) + ")";
    }

    /**
     * Values use 1024-based units with one decimal in the ROOT locale. For example, 1,024 gives
     * "1.0 KB" and 1,048,576 gives "1.0 MB".
     */
    static String size(final long bytes) {
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024));
    }

    /**
     * Removes charset declarations, scripts, noscript and base elements, declares UTF-8 and sets
     * the output settings.
     */
    private static void tidy(final Document document) {
        // Existing charset declarations are removed so the only one left is the UTF-8 meta added
        // next, which matches the output charset.
        document.select("meta[http-equiv~=(?i)content-type], meta[charset], "
                + "script, noscript, base").remove();
        document.head().prependElement("meta").attr("charset", "utf-8");
        // Pretty printing is off, so whitespace stays as parsed; base escape mode keeps named
        // entities for the characters it escapes.
        document.outputSettings()
                .prettyPrint(false)
                .charset(StandardCharsets.UTF_8)
                .escapeMode(Entities.EscapeMode.base);
    }
}
