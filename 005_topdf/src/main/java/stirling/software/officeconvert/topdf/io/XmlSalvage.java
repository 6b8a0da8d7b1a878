/*
 * Recovers the well-formed start of damaged XML bytes. text decodes the bytes by byte order mark,
 * by a zero byte beside a leading '<', or by the encoding named in an XML declaration, and falls
 * back to UTF-8. salvage then drops the declaration and runs a StAX reader over the decoded text.
 * While reading, it tracks a stack of open element names and the character offset after the last
 * non-text event. When parsing fails, it returns that prefix plus end tags for the elements open
 * at that point, encoded as UTF-8.
 */
package stirling.software.officeconvert.topdf.io;

import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Cuts damaged markup back to its well-formed beginning: the text up to the end of the last event
 * that parsed, followed by end tags for the elements still open there. The result is UTF-8 without
 * an XML declaration.
 */
public final class XmlSalvage {

    /**
     * Captures the encoding name of a leading declaration; only text uses it, on bytes read as
     * ISO-8859-1.
     */
    private static final Pattern DECLARATION =
            Pattern.compile("^\\s*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9._-]+)[\"'][^>]*\\?>");
    private static final Pattern ANY_DECLARATION = Pattern.compile("^\\s*<\\?xml[^>]*\\?>");

    private XmlSalvage() {}

    /**
     * The salvaged markup; the same array when it parses whole, null when no element began before
     * the damage.
     */
    public static byte[] salvage(byte[] markup) {
        if (markup == null || markup.length == 0) {
            return null;
        }
        String text = text(markup);
        Matcher decl = ANY_DECLARATION.matcher(text);
        // The declaration is cut because the text is already decoded and the output is UTF-8, so
        // any encoding it names would no longer hold.
        if (decl.find()) {
            text = text.substring(decl.end());
        }
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(XMLInputFactory.IS_COALESCING, false);
        Deque<String> open = new ArrayDeque<>();
        Deque<String> good = new ArrayDeque<>();
        int goodOffset = -1;
        try {
            XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(text));
            try {
                while (reader.hasNext()) {
                    int event = reader.next();
                    if (event == XMLStreamConstants.START_ELEMENT) {
                        String prefix = reader.getPrefix();
                        // Names keep their prefix as written so the generated end tags match the
                        // start tags.
                        open.push(prefix == null || prefix.isEmpty()
                                ? reader.getLocalName() : prefix + ":" + reader.getLocalName());
                    } else if (event == XMLStreamConstants.END_ELEMENT) {
                        open.pop();
                    } else if (event == XMLStreamConstants.END_DOCUMENT) {
                        // A document that parses to its end is returned unchanged, as the original
                        // bytes with any declaration, not as the cut text.
                        return markup;
                    }
                    if (event != XMLStreamConstants.CHARACTERS && event != XMLStreamConstants.SPACE) {
                        // Text is kept only up to the tag before it, as a cut text may be partial.
                        int offset = reader.getLocation().getCharacterOffset();
                        // The reader works on the string, so the offset is a char position in text
                        // just after the event. The range check ignores offsets the reader could
                        // not report. The stack is copied so later pushes and pops do not change
                        // the recorded state.
                        if (offset > 0 && offset <= text.length()) {
                            goodOffset = offset;
                            good = new ArrayDeque<>(open);
                        }
                    }
                }
            } finally {
                reader.close();
            }
        } catch (XMLStreamException | RuntimeException damaged) {
            // the damage: keep what parsed
        }
        // Null when no event recorded an offset, or when no element was open either at the
        // recorded point or where parsing stopped.
        if (goodOffset < 0 || good.isEmpty() && open.isEmpty()) {
            return null;
        }
        StringBuilder out = new StringBuilder(goodOffset + 64 * good.size());
        out.append(text, 0, goodOffset);
        // ArrayDeque iterates from the last pushed name, so end tags close the innermost element
        // first. For example, with '<a><b>te' followed by damage, good holds [b, a] from after
        // '<b>', the partial text is dropped, and the output is '<a><b></b></a>'.
        for (String name : good) {
            out.append("</").append(name).append('>');
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String text(byte[] b) {
        // Byte order marks are checked first (UTF-16 big-endian, UTF-16 little-endian, then
        // UTF-8), and each is decoded without the mark.
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
        }
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16LE);
        }
        if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
            return new String(b, 3, b.length - 3, StandardCharsets.UTF_8);
        }
        // Without a mark, a '<' paired with a zero byte shows UTF-16 text starting with markup,
        // and the order of the pair gives the byte order.
        if (b.length >= 2 && b[0] == '<' && b[1] == 0) {
            return new String(b, StandardCharsets.UTF_16LE);
        }
        if (b.length >= 2 && b[0] == 0 && b[1] == '<') {
            return new String(b, StandardCharsets.UTF_16BE);
        }
        // The first 256 bytes are read as ISO-8859-1, one char per byte, so the ASCII declaration
        // can be matched before the encoding is known.
        String head = new String(b, 0, Math.min(b.length, 256), StandardCharsets.ISO_8859_1);
        Matcher m = DECLARATION.matcher(head);
        if (m.find()) {
            try {
                // An illegal or unsupported name throws a subclass of IllegalArgumentException,
                // and the bytes are then read as UTF-8.
                return new String(b, Charset.forName(m.group(1)));
            } catch (IllegalArgumentException unknown) {
                // read as UTF-8
            }
        }
        return new String(b, StandardCharsets.UTF_8);
    }
}
