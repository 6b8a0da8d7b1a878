/*
 * Turns a Type 3 font into TrueType bytes. It tries each of the 256 single-byte codes that has a
 * glyph procedure, renders that procedure to an outline through Type3Outlines, and adds the
 * outline to a TrueTypeWriter with an advance taken through the font matrix. One
 * Type3Outlines.Budget is shared by every glyph, so operation and area work are capped for the
 * whole font. A symbol cmap, Unicode cmaps and the head, hhea, OS/2 and post tables are then built
 * around the glyphs.
 */
package stirling.software.officeconvert.pdfa;

import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDType3CharProc;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.util.Matrix;

import stirling.software.officeconvert.extract.PdfFiles;

/**
 * Rebuilds a Type 3 font as a TrueType font whose glyphs are the outlines its procedures draw.
 */
final class Type3TrueType {

    private Type3TrueType() {
    }

    static byte[] convert(PDType3Font font, PDResources resources) throws IOException {
        try {
            return type3(font, resources);
        }
        catch (RuntimeException e) {
            // Runtime failures from PDFBox or the writer are wrapped, so callers only have to
            // handle IOException.
            throw new IOException("The Type 3 font cannot be converted: " + e.getMessage(), e);
        }
    }

    private static byte[] type3(PDType3Font font, PDResources resources) throws IOException {
        Matrix fontMatrix = font.getFontMatrix();

        TrueTypeWriter writer = new TrueTypeWriter(1000);

        // Glyphs sharing a procedure and an advance are rendered once.
        Map<List<Object>, Integer> byProc = new HashMap<>();
        Map<Integer, Integer> gidByCode = new TreeMap<>();

        // This limit is passed to WebFonts.checkGlyphBytes after every added glyph; 16777216 is 16
        // × 1024 × 1024.
        long budget = 16777216L;

        Type3Outlines.Budget work = new Type3Outlines.Budget();

        for (int code = 0; code < 256; code++) {
            PdfFiles.stopIfInterrupted();

            PDType3CharProc proc = font.getCharProc(code);

            if (proc == null) {
                continue;
            }

            // Advance in 1000 units per em, taken through the font matrix.
            int advance = (int) Math.rint(
                    fontMatrix.transformPoint(font.getWidth(code), 0).x * 1000
                            - fontMatrix.transformPoint(0, 0).x * 1000);

            // The key pairs the COS procedure with the advance. With matrix [0.001 0 0 0.001 0 0]
            // and width 500, the advance is 0.5 × 1000 − 0 = 500. Two codes sharing a procedure
            // but not an advance get separate glyphs.
            List<Object> key = List.of(proc.getCOSObject(), advance);
            Integer known = byProc.get(key);

            if (known != null) {
                gidByCode.put(code, known);

                continue;
            }

            GeneralPath path;

            try {
                path = Type3Outlines.glyph(proc, resources, work);
            }
            catch (IOException | RuntimeException e) {
                // Interruption is checked first, so a cancelled conversion is not swallowed as a
                // blank glyph.
                PdfFiles.stopIfInterrupted();

                if (e instanceof IOException io) {
                    Decoded.rethrowFatal(io);
                }

                // An unreadable glyph stays blank.
                path = new GeneralPath();
            }

            // The writer returns the new glyph index, which later codes with the same key reuse.
            int gid = writer.addOutline(path, advance);

            WebFonts.checkGlyphBytes(writer, budget);

            byProc.put(key, gid);
            gidByCode.put(code, gid);
        }

        if (gidByCode.isEmpty()) {
            throw new IOException("The Type 3 font has no glyph procedures");
        }

        // Unicode code points are mapped to glyph indices through the font's own mapping, with
        // glyph 0 for codes that have no procedure.
        TreeMap<Integer, Integer> unicode = WebFonts
                .cmap(writer.size(), cid -> null,
                        WebFonts.unicodeByGlyph(font, writer.size(),
                                code -> gidByCode.getOrDefault(code, 0)),
                        Map.of());

        TreeMap<Integer, Integer> symbol = new TreeMap<>();

        for (Map.Entry<Integer, Integer> e : gidByCode.entrySet()) {
            // Each code is placed at 0xF000 plus the code, the private-use range that platform 3
            // encoding 0 symbol cmaps address. For example, code 65 maps at 0xF041.
            symbol.put(0xF000 + e.getKey(), e.getValue());
        }

        List<Cmaps.Subtable> subtables = new ArrayList<>();

        subtables.add(new Cmaps.Subtable(3, 0, symbol));

        // headMap excludes 0xFFFF, so this copy holds only the BMP entries below it for the
        // format-4 subtable.
        var bmp = new TreeMap<>(unicode.headMap(0xFFFF));

        subtables.add(new Cmaps.Subtable(3, 1, bmp));

        // A full-range platform 3 encoding 10 subtable is added when any code point lies beyond
        // the BMP, or when the BMP part cannot be written as format 4.
        if ((!unicode.isEmpty() && unicode.lastKey() > 0xFFFF) || !Cmaps.fitsFormat4(bmp)) {
            subtables.add(new Cmaps.Subtable(3, 10, unicode));
        }

        TrueTypeWriter.Metrics metrics = writer.metrics();

        // The ascent is at least 800 and the descent at most −200. Glyphs spanning y 0..600
        // therefore still get 800 and −200.
        int ascent = Math.max(metrics.yMax(), 800);
        int descent = Math.min(metrics.yMin(), -200);

        var tables = new HashMap<String, byte[]>();

        tables.put("head", SfntTables.head(metrics, 0));
        tables.put("hhea", SfntTables.hhea(metrics, ascent, descent, writer.size()));
        tables.put("OS/2", SfntTables
                .os2(metrics, ascent, descent, unicode.isEmpty() ? symbol : unicode, 0,
                        1000, 0));
        tables.put("post", SfntTables.post(0));

        String name = font.getName() != null && !font.getName().isBlank()
                ? font.getName()
                : "Type3";

        return writer.build(FontRebuild.cleanName(name), Cmaps.table(subtables), tables);
    }

}
