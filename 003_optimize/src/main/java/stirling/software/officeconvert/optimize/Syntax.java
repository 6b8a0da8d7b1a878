/*
 * Writes COS objects as compact PDF syntax into a Bytes buffer, adding a space only where two
 * regular tokens would otherwise run together. regularEnd records whether the last byte written
 * could merge with a following word. into() seeds it from the buffer's last byte, word() and
 * name() set it, and delimiters and strings clear it. Indirect references, and optionally strings,
 * are handed to caller callbacks, and a top-level dictionary can be rewritten through a
 * replacement map and a skip set. Encoded names are cached in a static map shared by all
 * instances.
 */
package stirling.software.officeconvert.optimize;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;

final class Syntax {
    interface Strings {
        void string(byte[] value, Syntax syntax);
    }

    interface References {
        void reference(COSObject object, Syntax syntax) throws IOException;
    }

    /**
     * Shared by all instances and threads, hence the concurrent map; it maps a name to its encoded
     * bytes.
     */
    private static final Map<COSName, byte[]> NAMES = new java.util.concurrent.ConcurrentHashMap<>();

    // Bounds for the shared cache of encoded names.
    static final int MAX_CACHED_NAME_BYTES = 64;
    static final int MAX_CACHED_NAMES = 65_536;

    private final References references;
    private Strings strings;
    private Bytes out;
    private boolean regularEnd;
    /**
     * Keys left out of a top-level dictionary written through top(); nested dictionaries are not
     * filtered.
     */
    private final Set<COSName> skip;

    Syntax(References references) {
        this(references, Set.of());
    }

    Syntax(References references, Set<COSName> skip) {
        this.references = references;
        this.skip = skip;
    }

    /**
     * Must be called before any writing, since out starts null. Seeding regularEnd from the last
     * byte lets appended tokens continue an existing buffer correctly.
     */
    Syntax into(Bytes bytes) {
        out = bytes;
        regularEnd = out.size() > 0 && Lexical.regular(out.at(out.size() - 1) & 0xff);
        return this;
    }

    Bytes out() {
        return out;
    }

    Syntax strings(Strings strings) {
        this.strings = strings;
        return this;
    }

    /**
     * After this call, the next word is written without a leading space.
     */
    void hole() {
        regularEnd = false;
    }

    void top(COSBase root, Map<COSName, COSBase> replace) throws IOException {
        if (root instanceof COSDictionary dictionary) {
            dictionary(dictionary, replace, skip);
        } else {
            value(root);
        }
    }

    void value(COSBase value) throws IOException {
        // A COSObject with a key is an indirect object and goes to the references callback, which
        // can write it with reference(); one without a key is written inline.
        if (value instanceof COSObject object) {
            if (object.getKey() != null) {
                references.reference(object, this);
            } else {
                value(object.getObject());
            }
        } else if (value instanceof COSDictionary dictionary) {
            dictionary(dictionary, null);
        } else if (value instanceof COSArray array) {
            array(array);
        } else if (value instanceof COSName name) {
            name(name);
        } else if (value instanceof COSInteger number) {
            word(Long.toString(number.longValue()));
        } else if (value instanceof COSFloat number) {
            word(number(number));
        } else if (value instanceof COSString string) {
            if (strings != null) {
                strings.string(string.getBytes(), this);
            } else {
                Lexical.string(string.getBytes(), out);
            }
            // After a string the buffer is treated as ending on a delimiter, so a following word
            // gets no space.
            regularEnd = false;
        } else if (value instanceof COSBoolean bool) {
            word(bool.getValue() ? "true" : "false");
        } else {
            // Any other type, COSNull included, is written as null.
            word("null");
        }
    }

    void dictionary(COSDictionary dictionary, Map<COSName, COSBase> replace) throws IOException {
        dictionary(dictionary, replace, Set.of());
    }

    /**
     * Original entries keep their order and take any replacement value, and an absent value (null
     * or COSNull) drops the key. Replacement keys not in the dictionary are appended afterwards in
     * map order, so replacing Length with 42 on a dictionary without Length ends in /Length 42>>.
     */
    private void dictionary(
            COSDictionary dictionary, Map<COSName, COSBase> replace, Set<COSName> omit)
            throws IOException {
        open("<<");
        for (Map.Entry<COSName, COSBase> entry : dictionary.entrySet()) {
            if (omit.contains(entry.getKey())) {
                continue;
            }
            COSBase value = entry.getValue();
            if (replace != null && replace.containsKey(entry.getKey())) {
                value = replace.get(entry.getKey());
            }
            if (absent(value)) {
                continue;
            }
            name(entry.getKey());
            value(value);
        }
        if (replace != null) {
            for (Map.Entry<COSName, COSBase> entry : replace.entrySet()) {
                if (!dictionary.containsKey(entry.getKey()) && !absent(entry.getValue())) {
                    name(entry.getKey());
                    value(entry.getValue());
                }
            }
        }
        close(">>");
    }

    void array(COSArray array) throws IOException {
        open("[");
        for (int index = 0; index < array.size(); index++) {
            value(array.get(index));
        }
        close("]");
    }

    /**
     * Always writes generation 0, as in 12 0 R.
     */
    void reference(int number) {
        word(Integer.toString(number));
        word("0");
        word("R");
    }

    /**
     * A space is added only after a regular token: after /Length a word gives /Length 5, while
     * after [ or << none is added.
     */
    void word(String text) {
        if (regularEnd) {
            out.write(' ');
        }
        out.ascii(text);
        regularEnd = true;
    }

    void open(String text) {
        out.ascii(text);
        regularEnd = false;
    }

    void close(String text) {
        out.ascii(text);
        regularEnd = false;
    }

    /**
     * A name starts with the slash delimiter, so no space goes before it even after a word;
     * regularEnd is then set because a following word would otherwise merge with it.
     */
    void name(COSName name) {
        byte[] cached = NAMES.get(name);
        if (cached == null) {
            Bytes encoded = new Bytes(name.getName().length() + 4);
            try {
                name.writePDF(encoded);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            cached = encoded.toByteArray();
            // Only short names are cached, up to a fixed number of entries.
            if (cached.length <= MAX_CACHED_NAME_BYTES && NAMES.size() < MAX_CACHED_NAMES) {
                NAMES.put(name, cached);
            }
        }
        out.write(cached);
        regularEnd = true;
    }

    static boolean cached(COSName name) {
        return NAMES.containsKey(name);
    }

    static boolean absent(COSBase value) {
        return value == null || value instanceof COSNull;
    }

    /**
     * Normalizes the float's own PDF output with Lexical.number, falls back to Float.toString, and
     * gives 0 if neither yields a number.
     */
    static String number(COSFloat value) {
        Bytes encoded = new Bytes(24);
        try {
            value.writePDF(encoded);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String text =
                Lexical.number(new String(encoded.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1));
        if (text == null) {
            text = Lexical.number(Float.toString(value.floatValue()));
        }
        if (text == null) {
            return "0";
        }
        // A result with no decimal point and more than nine digits gets a trailing dot, so it
        // reads as a real rather than an integer: 1234567890 becomes 1234567890., while -123456789
        // stays as is.
        return text.indexOf('.') < 0 && text.replace("-", "").length() > 9 ? text + "." : text;
    }
}
