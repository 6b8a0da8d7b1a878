package stirling.software.officeconvert.pdfa;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

/**
 * The character codes each font shows. Content is scanned for the strings shown in each font;
 * {@link #resolve} then reads them into codes with the font's own encoding.
 */
final class FontUsage {

    private final Map<COSDictionary, List<byte[]>> shown = new LinkedHashMap<>();
    private final Map<COSDictionary, TreeSet<Integer>> codes = new LinkedHashMap<>();
    private final Map<COSDictionary, Integer> bytesPerCode = new IdentityHashMap<>();
    private final Map<COSDictionary, Set<Integer>> silent = new IdentityHashMap<>();
    private final Set<COSDictionary> unchanged = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Records the strings the tokens show and the font each is shown in. */
    void scan(List<Object> tokens, COSDictionary resources, COSDictionary owner) {
        COSDictionary fonts = resources == null ? null
                : ContentGraph.dict(resources.getDictionaryObject(COSName.FONT));
        COSDictionary current = null;
        List<COSBase> operands = new ArrayList<>();
        for (Object t : tokens) {
            if (!(t instanceof Operator op)) {
                if (t instanceof COSBase b) {
                    operands.add(b);
                }
                continue;
            }
            switch (op.getName()) {
                case "Tf" -> {
                    current = !operands.isEmpty() && operands.get(0) instanceof COSName name
                            && fonts != null ? ContentGraph.dict(fonts.getDictionaryObject(name)) : null;
                    if (current != null) {
                        shown.computeIfAbsent(current, k -> new ArrayList<>());
                    }
                }
                case "Tj", "'", "\"" -> {
                    if (current != null && !operands.isEmpty()
                            && operands.get(operands.size() - 1) instanceof COSString s) {
                        shown.get(current).add(s.getBytes());
                    }
                }
                case "TJ" -> {
                    if (current != null && !operands.isEmpty()
                            && operands.get(0) instanceof COSArray a) {
                        for (int i = 0; i < a.size(); i++) {
                            if (a.getObject(i) instanceof COSString s) {
                                shown.get(current).add(s.getBytes());
                            }
                        }
                    }
                }
                default -> {
                }
            }
            operands.clear();
        }
    }

    /** Reads the recorded strings of each font into its codes. */
    void resolve() {
        for (Map.Entry<COSDictionary, List<byte[]>> e : shown.entrySet()) {
            TreeSet<Integer> set = codes.computeIfAbsent(e.getKey(), k -> new TreeSet<>());
            PDFont font;
            try {
                font = PDFontFactory.createFont(e.getKey());
            } catch (IOException | RuntimeException x) {
                font = null;
            }
            // The bytes each code took, 0 until a code is read and -1 once two differ.
            int width = 0;
            for (byte[] b : e.getValue()) {
                if (font == null) {
                    for (byte c : b) {
                        set.add(c & 0xFF);
                    }
                    continue;
                }
                ByteArrayInputStream in = new ByteArrayInputStream(b);
                try {
                    while (in.available() > 0) {
                        int before = in.available();
                        set.add(font.readCode(in));
                        int taken = before - in.available();
                        width = width == 0 || width == taken ? taken : -1;
                    }
                } catch (IOException | RuntimeException x) {
                    // The rest of an unreadable string is skipped.
                }
            }
            bytesPerCode.put(e.getKey(),
                    font instanceof PDType0Font ? (width > 0 ? width : 2) : 1);
        }
        shown.clear();
    }

    Map<COSDictionary, TreeSet<Integer>> codes() {
        return codes;
    }

    /** The bytes of each code of the font: 1 for simple fonts, that of the CMap for composite ones. */
    int bytesPerCode(COSDictionary font) {
        Integer known = bytesPerCode.get(font);
        if (known != null) {
            return known;
        }
        return COSName.TYPE0.equals(font.getCOSName(COSName.SUBTYPE)) ? 2 : 1;
    }

    /** Marks a font as kept as it was. */
    void unchanged(PDFont font) {
        unchanged.add(font.getCOSObject());
    }

    /** Codes per font whose text could only be given the unknown placeholder. */
    Map<COSDictionary, Set<Integer>> silent() {
        return silent;
    }
}
