/*
 * Maps character codes of Type0 fonts to CIDs and Unicode text. cid first checks the entries that
 * a named encoding CMap defines itself, leaving out anything it inherits through usecmap, and
 * falls back to PDFBox's codeToCID when those entries give nothing. text reads Unicode-encoded
 * CMaps straight from the code and otherwise goes through the collection's UCS2 CMap or the font's
 * toUnicode. Results with U+FFFD or broken surrogates are dropped. Parsed CMaps are cached
 * statically by name and shared across documents and threads.
 */
package stirling.software.officeconvert.extract;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.fontbox.cmap.CMap;
import org.apache.fontbox.cmap.CMapParser;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.font.PDCIDFont;
import org.apache.pdfbox.pdmodel.font.PDCIDSystemInfo;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

public final class CidLookup {

    /**
     * Values are Optional because ConcurrentHashMap cannot store null; caching an empty result
     * means a missing or failing CMap is never reloaded.
     */
    private static final Map<String, Optional<CMap>> OWN_ENTRIES = new ConcurrentHashMap<>();

    private CidLookup() {}

    public static int cid(PDType0Font font, int code) {
        int inherited = font.codeToCID(code);
        if (!(font.getCOSObject().getDictionaryObject(COSName.ENCODING) instanceof COSName name)) {
            return inherited;
        }
        CMap own = OWN_ENTRIES.computeIfAbsent(name.getName(), CidLookup::ownEntries).orElse(null);
        if (own == null) {
            return inherited;
        }
        // The byte length comes from the size of the code: 0x41 is looked up with 1 byte, 0x8140
        // with 2 and 0x1A2B3C with 3.
        int length = code > 0xFFFFFF ? 4 : code > 0xFFFF ? 3 : code > 0xFF ? 2 : 1;
        int cid = own.toCID(code, length);
        // A result of zero or below means no positive CID was found, so the inherited mapping is
        // kept.
        return cid > 0 ? cid : inherited;
    }

    private static final Set<String> CJK_ORDERINGS =
            Set.of("GB1", "CNS1", "Japan1", "Korea1");
    private static final Pattern UNICODE_CMAP =
            Pattern.compile("Uni[A-Za-z0-9]+-(UCS2|UTF16)(-HW)?-[HV]");

    public static String text(PDType0Font font, int code) {
        String cmap = font.getCOSObject().getNameAsString(COSName.ENCODING);
        String t;
        // In a CMap such as UniJIS-UTF16-H the code itself is UTF-16. A code above 0xFFFF is split
        // into its high and low 16 bits, so 0xD840DC00 becomes the chars 0xD840 and 0xDC00.
        if (cmap != null && UNICODE_CMAP.matcher(cmap).matches()) {
            t = (code & ~0xFFFF) == 0
                    ? String.valueOf((char) code)
                    : new String(new char[] {(char) (code >>> 16), (char) code});
            // If the result is a single private-use code point, the collection's mapping for the
            // CID is used instead, but only when that mapping is not private-use as well.
            if (privateUse(t) && font.getCMapUCS2() != null) {
                String collected = font.getCMapUCS2().toUnicode(cid(font, code));
                t = (collected != null && !privateUse(collected)) ? collected : t;
            }
        } else {
            try {
                t = font.getCMapUCS2() != null ? font.getCMapUCS2().toUnicode(cid(font, code)) : font.toUnicode(code);
            } catch (RuntimeException unmapped) {
                return null;
            }
        }
        return t == null || t.indexOf('\uFFFD') >= 0 || !pairedSurrogates(t) ? null : t;
    }

    private static boolean privateUse(String t) {
        int cp = t.codePointAt(0);
        // True only when the string is exactly one code point, possibly a surrogate pair, and that
        // code point is in the private-use category.
        return t.length() == Character.charCount(cp)
                && Character.getType(cp) == Character.PRIVATE_USE;
    }

    private static boolean pairedSurrogates(String t) {
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // A high surrogate followed by a low one is skipped as a pair; any other surrogate,
            // such as a lone 0xD840, makes the text invalid.
            if (Character.isHighSurrogate(c) && i + 1 < t.length() && Character.isLowSurrogate(t.charAt(i + 1))) {
                i++;
            } else if (Character.isSurrogate(c)) {
                return false;
            }
        }
        return true;
    }

    public static boolean adobe(PDType0Font font) {
        PDCIDFont cid = font.getDescendantFont();
        PDCIDSystemInfo info = cid == null ? null : cid.getCIDSystemInfo();
        return info != null
                && "Adobe".equals(info.getRegistry())
                && CJK_ORDERINGS.contains(info.getOrdering());
    }

    static Optional<CMap> ownEntries(String name) {
        // A name containing / or .. could reach outside the fontbox cmap resource folder;
        // Identity- names are never loaded either.
        if (name.contains("/") || name.contains("..") || name.startsWith("Identity-")) {
            return Optional.empty();
        }
        try (InputStream in = CMap.class.getResourceAsStream("/org/apache/fontbox/cmap/" + name)) {
            if (in == null) {
                return Optional.empty();
            }
            String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            // A CMap without usecmap yields empty, so cid then relies on codeToCID alone.
            if (!text.contains("usecmap")) {
                return Optional.empty();
            }
            // Removes each "/Parent usecmap" pair so the parser reads only this CMap's own
            // entries. Decoding and re-encoding as ISO-8859-1 keeps every byte unchanged.
            String alone = text.replaceAll("/[^\\s/]+\\s+usecmap", "");
            return Optional.of(new CMapParser()
                    .parse(new RandomAccessReadBuffer(alone.getBytes(StandardCharsets.ISO_8859_1))));
        } catch (IOException | RuntimeException ignored) {
            return Optional.empty();
        }
    }
}
