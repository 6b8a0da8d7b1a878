package stirling.software.officeconvert.pdfa;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;

import stirling.software.officeconvert.extract.PdfFiles;
import stirling.software.officeconvert.topdf.font.FontLibrary;
import stirling.software.officeconvert.topdf.font.FontSet;

/**
 * Embeds the fonts a document names but never embedded, or whose embedded program cannot be read,
 * by substituting a face from the font library for each.
 *
 * <p>The codes each font shows are tracked with {@link FontUsage}; copies of one font definition are
 * rebuilt once and the result mirrored into every copy.
 */
public final class FontEmbedder {

    private FontEmbedder() {}

    public static Result embedMissing(PDDocument document) throws IOException {
        return embedMissing(document, FontSet.system());
    }

    public static Result embedMissing(PDDocument document, FontSet fonts) throws IOException {
        Objects.requireNonNull(document, "document");
        Objects.requireNonNull(fonts, "fonts");
        PdfFiles.stopIfInterrupted();
        try {
            return run(document, fonts);
        } catch (RuntimeException e) {
            PdfFiles.stopIfInterrupted();
            throw new IOException("The fonts could not be embedded: " + e, e);
        }
    }

    private static Result run(PDDocument doc, FontSet fonts) throws IOException {
        FontUsage usage = new FontUsage();
        ContentGraph graph = ContentGraph.of(doc);
        Set<ContentGraph.Node> unreadable =
                new HashSet<>();
        for (ContentGraph.Node n : graph.nodes()) {
            PdfFiles.stopIfInterrupted();
            List<Object> tokens;
            try {
                tokens = ContentTokens.salvage(n.streams()).tokens();
            } catch (IOException e) {
                Decoded.rethrowFatal(e);
                unreadable.add(n);
                continue;
            }
            usage.scan(tokens, n.resources(), n.owner());
        }
        usage.resolve();

        // Every font a resource dictionary names is a target, whether or not any code of it was seen.
        Map<COSDictionary, TreeSet<Integer>> targets =
                new LinkedHashMap<>(usage.codes());
        Set<COSDictionary> unknown =
                Collections.newSetFromMap(new IdentityHashMap<>());
        for (ContentGraph.Node n : graph.nodes()) {
            COSDictionary dict = n.resources() == null ? null
                    : ContentGraph.dict(n.resources().getDictionaryObject(COSName.FONT));
            if (dict == null) {
                continue;
            }
            for (COSBase v : dict.getValues()) {
                if (ContentGraph.dict(v) instanceof COSDictionary font) {
                    TreeSet<Integer> codes = targets.computeIfAbsent(font, k -> new TreeSet<>());
                    if (!unreadable.contains(n)) {
                        continue;
                    }
                    // Usage is unknown where the content cannot be read: a composite font is marked so
                    // it is kept as it is, and a simple one gains every code in its range.
                    if (COSName.TYPE0.equals(font.getCOSName(COSName.SUBTYPE))) {
                        unknown.add(font);
                    } else {
                        codes.addAll(allCodes(font));
                    }
                }
            }
        }

        List<String> embedded = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        List<String> incomplete = new ArrayList<>();

        FontLibrary library = null;
        // Copies of one font definition are handled together; two definitions share a group only when
        // they are structurally equal, so fonts that differ are never merged.
        for (List<COSDictionary> group : groups(targets)) {
            PdfFiles.stopIfInterrupted();
            COSDictionary leader = group.get(0);
            TreeSet<Integer> codes = new TreeSet<>();
            for (COSDictionary d : group) {
                codes.addAll(targets.get(d));
            }
            PDFont font;
            try {
                font = PDFontFactory.createFont(leader);
            } catch (IOException | RuntimeException x) {
                PdfFiles.stopIfInterrupted();
                failed.add(name(leader) + ": " + x.getMessage());
                continue;
            }
            // A Type 3 font draws its glyphs from the document's own streams and has no program to embed.
            if (font instanceof PDType3Font
                    || (FontCheck.embedded(
                                    font instanceof PDType0Font t0
                                                    && t0.getDescendantFont() != null
                                            ? t0.getDescendantFont().getFontDescriptor()
                                            : font.getFontDescriptor())
                            && readable(font))) {
                continue;
            }
            // A composite font whose used codes are unknown cannot be rebuilt safely.
            if (group.stream().anyMatch(unknown::contains)) {
                failed.add(
                        name(leader)
                                + ": it shows text in a content stream that cannot be"
                                + " read, so it was kept");
                continue;
            }
            if (library == null) {
                library = fonts.library();
            }
            try {
                // Whether the font declared its own ToUnicode, taken before the substitute changes it.
                boolean declared = leader.containsKey(COSName.TO_UNICODE);
                TreeMap<Integer, String> text = new TreeMap<>();
                // The text of each used code, sampled before the substitution.
                boolean standIn = UnicodeGuess.standIn(font);
                for (int code : codes) {
                    try {
                        String unicode =
                                standIn
                                        ? UnicodeGuess.text(font, code, usage.bytesPerCode(leader))
                                        : font.toUnicode(code);
                        if (unicode != null && !unicode.isEmpty()) {
                            text.put(code, unicode);
                        }
                    } catch (RuntimeException e) {
                        PdfFiles.stopIfInterrupted();
                        // A code that cannot be read is skipped; the rest of the text is still mapped.
                    }
                }
                FontRebuild.Rebuilt rebuilt =
                        FontFixer.substitute(
                                doc, font, codes, PdfALevel.A2B, library,
                                usage.bytesPerCode(leader), false);
                embedded.add(rebuilt.note());
                if (rebuilt.missing() > 0) {
                    incomplete.add(rebuilt.note());
                }
                // Write the sampled text as the ToUnicode map when the font declared one, when it is a
                // simple font, or when a composite font would not keep its text without one.
                if (!text.isEmpty()
                        && (declared
                                || !(font instanceof PDType0Font)
                                || !keepsText(leader, text))) {
                    leader.setItem(
                            COSName.TO_UNICODE,
                            ToUnicodeWriter.preserve(
                                    doc,
                                    text,
                                    font,
                                    font instanceof PDType0Font ? usage.bytesPerCode(leader) : 1));
                }
            } catch (IOException | RuntimeException x) {
                PdfFiles.stopIfInterrupted();
                failed.add(FontRebuild.cleanName(font.getName()) + ": " + x.getMessage());
                continue;
            }
            // Mirror the rebuilt leader into every copy of the font.
            for (COSDictionary d : group.subList(1, group.size())) {
                d.clear();
                d.addAll(leader);
            }
        }
        return new Result(
                List.copyOf(embedded), List.copyOf(failed), List.copyOf(incomplete));
    }

    /**
     * Whether the font, with its ToUnicode entry removed, still maps every code to the given text.
     * The entry stays removed.
     */
    private static boolean keepsText(COSDictionary font, Map<Integer, String> text)
            throws IOException {
        font.removeItem(COSName.TO_UNICODE);
        try {
            PDFont fresh = PDFontFactory.createFont(font);
            for (Map.Entry<Integer, String> entry : text.entrySet()) {
                if (!entry.getValue().equals(fresh.toUnicode(entry.getKey()))) {
                    return false;
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            PdfFiles.stopIfInterrupted();
            return false;
        }
    }

    /**
     * Partitions fonts by identical definition.
     *
     * <p>Definitions are compared structurally with {@link CosEquality}, and only within a bucket of
     * the same subtype and base font name.
     */
    private static List<List<COSDictionary>> groups(Map<COSDictionary, TreeSet<Integer>> targets) {
        Map<String, List<List<COSDictionary>>> byName = new HashMap<>();
        List<List<COSDictionary>> out = new ArrayList<>();
        for (COSDictionary font : targets.keySet()) {
            String key =
                    font.getNameAsString(COSName.SUBTYPE)
                            + "/"
                            + font.getNameAsString(COSName.BASE_FONT);
            List<List<COSDictionary>> candidates =
                    byName.computeIfAbsent(key, k -> new ArrayList<>());
            List<COSDictionary> match = null;
            for (List<COSDictionary> g : candidates) {
                if (CosEquality.same(g.get(0), font)) {
                    match = g;
                    break;
                }
            }
            if (match == null) {
                match = new ArrayList<>();
                candidates.add(match);
                out.add(match);
            }
            match.add(font);
        }
        return out;
    }

    /**
     * Whether a font's own program holds: it is embedded and not damaged, or it can still be converted
     * by {@link WebFonts}. A Type 0 font is judged through its descendant.
     */
    private static boolean readable(PDFont font) throws IOException {
        boolean damaged =
                !font.isEmbedded()
                        || font.isDamaged()
                        || (font instanceof PDType0Font t0
                                && t0.getDescendantFont() != null
                                && FontCheck.isDamaged(t0.getDescendantFont()));
        if (!damaged) {
            return true;
        }
        try {
            WebFonts.toTrueType(font);
            return true;
        } catch (IOException e) {
            Decoded.rethrowFatal(e);
            PdfFiles.stopIfInterrupted();
            return false;
        }
    }

    private static TreeSet<Integer> allCodes(COSDictionary font) {
        TreeSet<Integer> codes = new TreeSet<>();
        int first = Math.max(0, font.getInt(COSName.FIRST_CHAR, 32));
        int last = Math.min(255, font.getInt(COSName.LAST_CHAR, 255));
        for (int c = first; c <= last; c++) {
            codes.add(c);
        }
        return codes;
    }

    private static String name(COSDictionary font) {
        String n = font.getNameAsString(COSName.BASE_FONT);
        return n == null ? "A font" : FontRebuild.cleanName(n);
    }

    /**
     * The outcome of an embedding run.
     *
     * @param embedded fonts rebuilt from a library face
     * @param failed fonts left untouched, each with the reason
     * @param incomplete the subset of {@code embedded} still missing glyphs
     */
    public record Result(List<String> embedded, List<String> failed, List<String> incomplete) {

        public Result {
            embedded = List.copyOf(embedded);
            failed = List.copyOf(failed);
            incomplete = List.copyOf(incomplete);
        }

        /** A result with no incomplete fonts. */
        public Result(List<String> embedded, List<String> failed) {
            this(embedded, failed, List.of());
        }
    }
}
