package stirling.software.officeconvert.pdfa;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntUnaryOperator;

import org.apache.fontbox.cmap.CMap;
import org.apache.fontbox.cmap.CMapParser;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.font.encoding.SymbolEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.ZapfDingbatsEncoding;

/** Writes /ToUnicode CMap streams and judges the text they map to. */
final class ToUnicodeWriter {

    private static final int MAX_PER_BLOCK = 100;

    private ToUnicodeWriter() {}

    /** A ToUnicode stream mapping each code of the map, with the code width the font's encoding uses. */
    static COSStream preserve(PDDocument doc, Map<Integer, String> map, PDFont font, int bytesPerCode)
            throws IOException {
        return preserve(doc, map, CodeWidths.of(font, bytesPerCode));
    }

    /** A ToUnicode stream mapping each code of the map, written with {@code bytesPerCode} bytes a code. */
    static COSStream preserve(PDDocument doc, Map<Integer, String> map, int bytesPerCode) throws IOException {
        return preserve(doc, map, code -> bytesPerCode);
    }

    // Each code is written with the bytes the widths give it; codes of mixed widths get a codespace range for
    // each width, spanning the byte values its codes use.
    private static COSStream preserve(PDDocument doc, Map<Integer, String> map, IntUnaryOperator widths)
            throws IOException {
        TreeMap<Integer, String> sorted = new TreeMap<>();
        TreeMap<Integer, int[]> spans = new TreeMap<>();
        for (var e : map.entrySet()) {
            if (e.getValue() != null && !e.getValue().isEmpty() && e.getKey() >= 0) {
                sorted.put(e.getKey(), e.getValue());
                int w = width(widths, e.getKey());
                int[] span = spans.computeIfAbsent(w, k -> {
                    int[] lowsThenHighs = new int[2 * k];
                    Arrays.fill(lowsThenHighs, 0, k, 0xFF);
                    return lowsThenHighs;
                });
                for (int i = 0; i < w; i++) {
                    int v = e.getKey() >>> (8 * (w - 1 - i)) & 0xFF;
                    span[i] = Math.min(span[i], v);
                    span[w + i] = Math.max(span[w + i], v);
                }
            }
        }
        StringBuilder b = new StringBuilder();
        b.append("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n")
                .append("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n")
                .append("/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n")
                .append(Math.max(1, spans.size())).append(" begincodespacerange\n");
        if (spans.size() < 2) {
            int width = spans.isEmpty() ? width(widths, 0) : spans.firstKey();
            b.append('<').append("00".repeat(width)).append("> <").append("FF".repeat(width)).append(">\n");
        } else {
            for (var s : spans.entrySet()) {
                b.append('<');
                for (int i = 0; i < 2 * s.getKey(); i++) {
                    b.append(i == s.getKey() ? "> <" : "").append(hex(s.getValue()[i], 1));
                }
                b.append(">\n");
            }
        }
        b.append("endcodespacerange\n");
        var entries = sorted.entrySet().iterator();
        while (entries.hasNext()) {
            StringBuilder block = new StringBuilder();
            int n = 0;
            while (entries.hasNext() && n < MAX_PER_BLOCK) {
                var e = entries.next();
                block.append('<').append(hex(e.getKey(), width(widths, e.getKey()))).append("> <");
                for (char c : e.getValue().toCharArray()) {
                    block.append(hex(c, 2));
                }
                block.append(">\n");
                n++;
            }
            b.append(n).append(" beginbfchar\n").append(block).append("endbfchar\n");
        }
        b.append("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n");
        COSStream stream = doc.getDocument().createCOSStream();
        try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
            out.write(b.toString().getBytes(StandardCharsets.US_ASCII));
        }
        return stream;
    }

    private static int width(IntUnaryOperator widths, int code) {
        return Math.max(1, Math.min(4, widths.applyAsInt(code)));
    }

    private static String hex(int value, int bytes) {
        StringBuilder s = new StringBuilder(Integer.toHexString(value).toUpperCase());
        while (s.length() < bytes * 2) {
            s.insert(0, '0');
        }
        return s.toString();
    }

    private static CMap parse(COSBase declared) {
        if (!(declared instanceof COSStream s)) {
            return null;
        }
        try (var in = s.createInputStream()) {
            return new CMapParser().parse(new RandomAccessReadBuffer(in));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Whether a declared ToUnicode is a stream that parses as a CMap with a code space. */
    static boolean wellFormed(COSBase declared) {
        CMap map = parse(declared);
        return map != null && map.hasUnicodeMappings();
    }

    /** Whether a declared ToUnicode stream draws on another CMap through /UseCMap. */
    static boolean usesOther(COSBase declared) {
        return declared instanceof COSStream s && s.getDictionaryObject(COSName.USE_CMAP) != null;
    }

    /** Text PDF/A accepts: not empty, no U+0000, U+FEFF or U+FFFE, no lone surrogate. */
    static boolean valid(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == 0 || c == 0xFEFF || c == 0xFFFE) {
                return false;
            }
            if (Character.isHighSurrogate(c)) {
                if (i + 1 >= text.length() || !Character.isLowSurrogate(text.charAt(i + 1))) {
                    return false;
                }
                i++;
            } else if (Character.isLowSurrogate(c)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the text holds a private-use character. */
    static boolean privateUse(String text) {
        return text != null && text.codePoints().anyMatch(cp -> Character.getType(cp) == Character.PRIVATE_USE);
    }

    /**
     * The text of a symbol font's code: a guess in the U+F000 block, or a code with no guess, is read
     * through the Symbol or ZapfDingbats encoding. Null when that names no character.
     */
    static String symbol(String guess, String fontName, int code) {
        int c = code;
        if (guess != null && guess.length() == 1 && guess.charAt(0) >= 0xF000 && guess.charAt(0) <= 0xF0FF) {
            c = guess.charAt(0) - 0xF000;
        } else if (guess != null && !guess.isEmpty()) {
            return null;
        }
        if (c < 0 || c > 0xFF) {
            return null;
        }
        boolean dingbats = fontName != null && fontName.toLowerCase().contains("dingbat");
        String name = dingbats ? ZapfDingbatsEncoding.INSTANCE.getName(c) : SymbolEncoding.INSTANCE.getName(c);
        if (name == null || ".notdef".equals(name)) {
            return null;
        }
        GlyphList list = dingbats ? GlyphList.getZapfDingbats() : GlyphList.getAdobeGlyphList();
        return list.toUnicode(name);
    }

    /** The placeholder for a code whose text cannot be known: the replacement character. */
    static String unknown(int code, PdfALevel level) {
        return "\uFFFD";
    }
}
