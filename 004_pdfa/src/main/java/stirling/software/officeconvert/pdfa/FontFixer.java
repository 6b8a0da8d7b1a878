/*
 * Brings every font a PDF draws into line with a chosen PDF/A level. run takes each font
 * dictionary with the set of codes it draws from FontUsage. It first inlines the font's CMap and
 * repairs it and its system info, then hands the font to fix. Type 3 fonts go to Type3Repair with
 * their /ToUnicode handled around it. Other fonts get a FontCheck verdict: a passing font is
 * tidied and kept, others are replaced from a font library or rebuilt from their own program.
 * Composite fonts that share a descendant and an encoding pool their codes and copy a rebuilt
 * sibling's names. The static repairSubtypes and dropUnreadable work on a ContentGraph without a
 * fixer.
 */
package stirling.software.officeconvert.pdfa;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFType1Font;
import org.apache.fontbox.cmap.CMap;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInputStream;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDCIDFont;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType0;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1CFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;

import stirling.software.officeconvert.extract.PdfFiles;
import stirling.software.officeconvert.topdf.font.FontLibrary;

/**
 * Every font a page draws, put right for the chosen conformance level. Type 3 fonts go to their own
 * repair; the rest are checked, tidied where they pass, and rebuilt or replaced where they do not.
 */
final class FontFixer {

    private final PDDocument doc;
    private final PdfALevel level;
    /**
     * Called at most once, on the first font that needs substituting, so no library is loaded
     * while every font passes or only needs a rebuild.
     */
    private final Supplier<FontLibrary> libraries;
    /**
     * Null until fix first needs a substitute; after that it is reused for the rest of the run.
     */
    private FontLibrary library;
    private final Report report;
    /** Codes per font whose text could only be given the unknown placeholder. */
    private final Map<COSDictionary, Set<Integer>> silent = new IdentityHashMap<>();

    /**
     * Private: instances exist only inside run, and the per-font state in silent lasts only for
     * that one pass.
     */
    private FontFixer(PDDocument doc, PdfALevel level, Supplier<FontLibrary> libraries,
            Report report) {
        this.doc = doc;
        this.level = level;
        this.libraries = libraries;
        this.report = report;
    }

    static void run(PDDocument doc, FontUsage usage, PdfALevel level,
            Supplier<FontLibrary> libraries, Report report) throws IOException {
        FontFixer fixer = new FontFixer(doc, level, libraries, report);
        // Must run before the loop: it adds the codes of sibling fonts into each font's code set,
        // so fix and cmap see the pooled sets.
        Map<COSDictionary, List<COSDictionary>> siblings = sharedDescendants(usage);
        for (var e : usage.codes().entrySet()) {
            PdfFiles.stopIfInterrupted();
            if (CMapFixer.unknownName(e.getKey())) {
                report.warn("Read a font whose CMap is missing or has an unknown name"
                        + " with the Identity CMap");
            }
            if (CMapFixer.inline(doc, e.getKey())) {
                report.warn("Merged a CMap with the CMap it refers to, as PDF/A-2 needs");
            }
            // fix returns the parsed font only when it passed the check; a rebuilt, substituted or
            // Type 3 font comes back as null.
            PDFont kept = fixer.fix(e.getKey(), e.getValue(), usage.bytesPerCode(e.getKey()));
            if (kept != null) {
                usage.unchanged(kept);
            } else {
                // After a rebuild, fonts that share this one's descendant and encoding take over
                // its new BaseFont and ToUnicode, so they keep matching the shared descendant.
                for (COSDictionary sibling : siblings.getOrDefault(e.getKey(), List.of())) {
                    sibling.setItem(COSName.BASE_FONT, e.getKey().getItem(COSName.BASE_FONT));
                    sibling.setItem(COSName.TO_UNICODE, e.getKey().getItem(COSName.TO_UNICODE));
                }
            }
            // The CMap repair runs after fix. If it changed a kept font, the dictionary is parsed
            // again so usage gets the repaired font rather than the one parsed before.
            if (fixer.cmap(e.getKey(), e.getValue()) && kept != null) {
                try {
                    usage.unchanged(PDFontFactory.createFont(e.getKey()));
                } catch (IOException | RuntimeException ex) {
                    PdfFiles.stopIfInterrupted();
                    // The repaired font did not parse again.
                }
            }
        }
        // Every code that got only the unknown placeholder, keyed by font dictionary, is handed
        // back to the caller.
        usage.silent().putAll(fixer.silent);
    }

    // Groups composite fonts that share a descendant and an encoding: each gets the codes of the
    // others, and after a rebuild the others take its BaseFont and ToUnicode.
    private static Map<COSDictionary, List<COSDictionary>> sharedDescendants(FontUsage usage) {
        // Keyed by object identity of the first descendant dictionary, so two Type0 fonts group
        // only when they point at the very same CIDFont object.
        Map<COSDictionary, List<COSDictionary>> byDescendant = new IdentityHashMap<>();
        for (COSDictionary font : usage.codes().keySet()) {
            if (!COSName.TYPE0.equals(font.getCOSName(COSName.SUBTYPE))) {
                continue;
            }
            // Only the first DescendantFonts entry counts; a font without a readable one is not
            // grouped.
            if (ContentGraph.array(font.getDictionaryObject(COSName.DESCENDANT_FONTS))
                            instanceof COSArray array && array.size() > 0
                    && ContentGraph.dict(array.getObject(0)) instanceof COSDictionary cid) {
                byDescendant.computeIfAbsent(cid, k -> new ArrayList<>()).add(font);
            }
        }
        Map<COSDictionary, List<COSDictionary>> out = new IdentityHashMap<>();
        for (List<COSDictionary> fonts : byDescendant.values()) {
            for (COSDictionary font : fonts) {
                List<COSDictionary> same = new ArrayList<>();
                for (COSDictionary other : fonts) {
                    // Fonts on the same descendant with different encodings stay apart, since the
                    // same code can mean a different CID under each.
                    if (other != font && sameEncoding(font, other)) {
                        same.add(other);
                    }
                }
                if (!same.isEmpty()) {
                    out.put(font, same);
                    for (COSDictionary other : same) {
                        // Example: A draws {1, 2} and B draws {3}, both on one descendant with
                        // /Identity-H. A becomes {1, 2, 3}, then B adds A's grown set and also
                        // becomes {1, 2, 3}. The sets are changed in place inside usage.
                        usage.codes().get(font).addAll(usage.codes().get(other));
                    }
                }
            }
        }
        return out;
    }

    private static boolean sameEncoding(COSDictionary first, COSDictionary second) {
        COSBase firstEnc = first.getDictionaryObject(COSName.ENCODING);
        COSBase secondEnc = second.getDictionaryObject(COSName.ENCODING);
        // Identical objects match, including two fonts with no /Encoding at all, since both values
        // are null. Names match by value. Two separate streams match only when they are the same
        // object, even if their content is equal.
        return firstEnc == secondEnc
                || (firstEnc instanceof COSName && firstEnc.equals(secondEnc));
    }

    private static final Set<COSName> FONT_SUBTYPES =
            Set.of(COSName.TYPE0, COSName.TYPE1, COSName.MM_TYPE1, COSName.TYPE3,
                    COSName.TRUE_TYPE);

    /**
     * Points a missing or unknown Subtype at the type its font program shows. Returns whether the
     * Subtype was changed.
     */
    static boolean repairSubtype(COSDictionary dict) {
        // Any known simple, composite or CID subtype is left alone. Only a missing or unrecognised
        // one is inferred.
        COSName current = dict.getCOSName(COSName.SUBTYPE);
        if (current != null && (FONT_SUBTYPES.contains(current)
                || COSName.CID_FONT_TYPE0.equals(current)
                || COSName.CID_FONT_TYPE2.equals(current))) {
            return false;
        }
        COSDictionary fd = ContentGraph.dict(dict.getDictionaryObject(COSName.FONT_DESC));
        COSName subtype;
        // Inferred in this order: DescendantFonts means Type0, CharProcs means Type3, a FontFile2
        // in the descriptor means TrueType, and anything else falls back to Type1. Example:
        // /Subtype /Foo with only a FontFile2 becomes /TrueType.
        if (dict.getDictionaryObject(COSName.DESCENDANT_FONTS) != null) {
            subtype = COSName.TYPE0;
        } else if (dict.getDictionaryObject(COSName.CHAR_PROCS) != null) {
            subtype = COSName.TYPE3;
        } else if (fd != null && fd.getDictionaryObject(COSName.FONT_FILE2) != null) {
            subtype = COSName.TRUE_TYPE;
        } else {
            subtype = COSName.TYPE1;
        }
        dict.setItem(COSName.SUBTYPE, subtype);
        return true;
    }

    /** Repairs the Subtype, Type and font names of every font in the document's resources. */
    static void repairSubtypes(ContentGraph graph, Report report) {
        // Records only Subtype changes for the warning. repairEntries runs on every font whatever
        // the Subtype result.
        boolean changed = false;
        for (COSDictionary res : graph.resources()) {
            COSDictionary fonts = ContentGraph.dict(res.getDictionaryObject(COSName.FONT));
            if (fonts == null) {
                continue;
            }
            for (COSName k : fonts.keySet()) {
                COSDictionary font = ContentGraph.dict(fonts.getDictionaryObject(k));
                if (font != null && repairSubtype(font)) {
                    changed = true;
                }
                if (font != null) {
                    repairEntries(font);
                    COSArray descendants =
                            ContentGraph.array(font.getDictionaryObject(COSName.DESCENDANT_FONTS));
                    // Of a composite font, only the first descendant gets its entries repaired.
                    COSDictionary cid = descendants != null && descendants.size() != 0
                            ? ContentGraph.dict(descendants.getObject(0))
                            : null;
                    if (cid != null) {
                        repairEntries(cid);
                    }
                }
            }
        }
        if (changed) {
            report.warn("Gave a font with a missing or unknown Subtype the type its font"
                    + " program shows");
        }
    }

    /**
     * Sets /Type to /Font, turns font names written as strings into names, and fills a missing
     * /BaseFont from the descriptor's /FontName.
     */
    static void repairEntries(COSDictionary font) {
        // Any other or missing /Type is overwritten with /Font.
        if (!COSName.FONT.equals(font.getCOSName(COSName.TYPE))) {
            font.setItem(COSName.TYPE, COSName.FONT);
        }
        // The descriptor is fixed before /BaseFont, so a FontName that was a string is already a
        // name when the branch below copies it into a missing BaseFont.
        COSDictionary fd = ContentGraph.dict(font.getDictionaryObject(COSName.FONT_DESC));
        if (fd != null && fd.getDictionaryObject(COSName.FONT_NAME) instanceof COSString text) {
            COSName fixed = fontName(text.getString());
            // When no allowed character is left, the string entry is kept as it was.
            if (fixed != null) {
                fd.setItem(COSName.FONT_NAME, fixed);
            }
        }
        COSBase base = font.getDictionaryObject(COSName.BASE_FONT);
        if (base instanceof COSString baseText) {
            COSName fixed = fontName(baseText.getString());
            if (fixed != null) {
                font.setItem(COSName.BASE_FONT, fixed);
            }
        } else if (base == null
                && !COSName.TYPE3.equals(font.getCOSName(COSName.SUBTYPE))
                && fd != null
                && fd.getDictionaryObject(COSName.FONT_NAME) instanceof COSName descName) {
            font.setItem(COSName.BASE_FONT, descName);
        }
    }

    /** The text as a PDF name, keeping only printable ASCII that is no delimiter; null if none is left. */
    private static COSName fontName(String text) {
        StringBuilder b = new StringBuilder();
        // Keeps code points 33 to 126 except PDF delimiters. Example: "Arial Bold(1)" becomes the
        // name ArialBold1; the space and both parentheses are dropped.
        text.codePoints()
                .filter(c -> c > 32 && c < 127 && "()<>[]{}/%".indexOf(c) < 0)
                .forEach(b::appendCodePoint);
        return b.isEmpty() ? null : COSName.getPDFName(b.toString());
    }

    /** Removes composite fonts that have no descendant font from every resource dictionary. */
    static void dropUnreadable(ContentGraph graph, Report report) {
        boolean dropped = false;
        for (COSDictionary res : graph.resources()) {
            COSDictionary fonts = ContentGraph.dict(res.getDictionaryObject(COSName.FONT));
            if (fonts == null) {
                continue;
            }
            // Iterates a copy of the keys because entries are removed from the same dictionary
            // inside the loop.
            for (COSName k : new ArrayList<>(fonts.keySet())) {
                COSDictionary font = ContentGraph.dict(fonts.getDictionaryObject(k));
                if (font == null) {
                    continue;
                }
                // Only Type0 fonts are checked. The resource entry is removed, while the font
                // dictionary itself stays wherever else it is referenced.
                if (COSName.TYPE0.equals(font.getCOSName(COSName.SUBTYPE))
                        && !hasDescendant(font)) {
                    fonts.removeItem(k);
                    dropped = true;
                }
            }
        }
        if (dropped) {
            report.warn("Removed text drawn with a composite font that has no descendant font,"
                    + " which no reader can draw");
        }
    }

    private static boolean hasDescendant(COSDictionary font) {
        COSArray descendants = ContentGraph.array(font.getDictionaryObject(COSName.DESCENDANT_FONTS));
        // A descendant counts only if the first array entry resolves to a dictionary; an empty
        // array or a non-dictionary entry does not.
        return descendants != null && descendants.size() > 0
                && ContentGraph.dict(descendants.getObject(0)) != null;
    }

    private PDFont fix(COSDictionary dict, TreeSet<Integer> codes, int bytesPerCode)
            throws IOException {
        // The Subtype is repaired before parsing because PDFontFactory chooses the font class from
        // /Subtype.
        if (repairSubtype(dict)) {
            report.warn("Gave a font with a missing or unknown Subtype the type its font"
                    + " program shows");
        }
        PDFont font;
        try {
            // Any parse failure stops the whole run as an IOException that carries the cause.
            font = PDFontFactory.createFont(dict);
        } catch (IOException | RuntimeException e) {
            PdfFiles.stopIfInterrupted();
            throw new IOException("A font could not be read for PDF/A: " + e.getMessage(), e);
        }
        if (font instanceof PDType3Font type3) {
            TreeMap<Integer, String> named = new TreeMap<>();
            // Unicode levels fill /ToUnicode before the repair, reading one byte per code. Other
            // levels only record the text each glyph name gives, so keepRenamedText can restore it
            // if the repair renames glyphs.
            if (level.unicode()) {
                unicode(type3, codes, 1);
            } else {
                for (int code : codes) {
                    // The text each code's glyph name gives before the repair.
                    named.put(code, UnicodeGuess.nameText(type3, code));
                }
            }
            Type3Repair.run(doc, type3, codes, level, report);
            if (!level.unicode()) {
                // PDF/A-4 forbids mappings to U+0000, U+FEFF and U+FFFE.
                if (level.part() == 4) {
                    dropForbiddenUnicode(type3, codes, 1);
                }
                keepRenamedText(type3, named);
            }
            // Null means the font was not kept as parsed, so run does not register it as
            // unchanged.
            return null;
        }
        FontCheck.Verdict v = FontCheck.check(font, codes, level);
        if (v == FontCheck.Verdict.OK) {
            // Order matters: entries are completed first, then /ToUnicode is filled or cleaned,
            // and trimUnicode runs last so it shrinks whatever stream those steps left.
            tidy(font, codes);
            if (level.unicode()) {
                unicode(font, codes, bytesPerCode);
            } else if (level.part() == 4) {
                dropForbiddenUnicode(font, codes, bytesPerCode);
            }
            trimUnicode(font, codes, bytesPerCode);
            return font;
        }
        try {
            // SUBSTITUTE takes glyphs from the font library. Any other failing verdict rebuilds
            // the font from its own program in OWN mode.
            if (v == FontCheck.Verdict.SUBSTITUTE) {
                if (library == null) {
                    library = libraries.get();
                }
                report.substituted(substitute(doc, font, codes, level, library, bytesPerCode));
            } else {
                FontRebuild.rebuild(doc, font, codes, FontRebuild.Mode.OWN, null, level, bytesPerCode);
            }
            return null;
        } catch (IOException | RuntimeException e) {
            PdfFiles.stopIfInterrupted();
            throw new IOException("The font " + font.getName() + " could not be embedded"
                    + " for PDF/A: " + e.getMessage(), e);
        }
    }

    /** Replaces a font by one built from the font library and returns the note for the report. */
    static String substitute(
            PDDocument doc,
            PDFont font,
            Set<Integer> codes,
            PdfALevel level,
            FontLibrary library,
            int bytesPerCode)
            throws IOException {
        // Uses hinting and keeps only the report note from the result.
        return substitute(doc, font, codes, level, library, bytesPerCode, true).note();
    }

    /** Replaces a font by one built from the font library, with or without hinting. */
    static FontRebuild.Rebuilt substitute(
            PDDocument doc,
            PDFont font,
            Set<Integer> codes,
            PdfALevel level,
            FontLibrary library,
            int bytesPerCode,
            boolean hinting)
            throws IOException {
        PDFontDescriptor fd = font.getFontDescriptor();
        // For a composite font the descendant's BaseFont names the face. Otherwise the font's own
        // name is used.
        String baseFont =
                font instanceof PDType0Font type0 && type0.getDescendantFont() != null
                        ? type0.getDescendantFont().getBaseFont()
                        : font.getName();
        // A font without a descriptor is matched with flags 0 and weight 0.
        int flags = fd == null ? 0 : fd.getFlags();
        BaseFontName name =
                BaseFontName.parse(baseFont, flags, fd == null ? 0f : fd.getFontWeight());
        String eastAsian =
                GlyphSource.eastAsianFamily(ordering(font), baseFont, flags);
        // The glyph source is closed when FontRebuild.substitute returns or throws.
        try (GlyphSource source =
                GlyphSource.open(library, name, shown(font, codes, bytesPerCode), eastAsian)) {
            return FontRebuild.substitute(
                    doc, font, codes, source, level, bytesPerCode, hinting);
        }
    }

    /** The single visible characters the used codes stand for. */
    private static List<Integer> shown(PDFont font, Set<Integer> codes, int bytesPerCode) {
        List<Integer> out = new ArrayList<>();
        for (int code : codes) {
            // Only composite fonts read multi-byte codes; simple fonts always read one byte per
            // code.
            String t =
                    UnicodeGuess.of(font, code, font instanceof PDType0Font ? bytesPerCode : 1);
            // Only text of exactly one code point that is not whitespace, a control or a space
            // character is listed. Example: "A" adds 65, while "fi" (two code points) and " " add
            // nothing.
            if (t != null && t.codePointCount(0, t.length()) == 1) {
                int cp = t.codePointAt(0);
                if (!Character.isWhitespace(cp)
                        && !Character.isISOControl(cp)
                        && !Character.isSpaceChar(cp)) {
                    out.add(cp);
                }
            }
        }
        return out;
    }

    /** The character collection ordering of a composite font, or null. */
    private static String ordering(PDFont font) {
        if (font instanceof PDType0Font type0) {
            String ordering = null;
            if (type0.getDescendantFont() != null
                    && type0.getDescendantFont().getCIDSystemInfo() != null) {
                ordering = type0.getDescendantFont().getCIDSystemInfo().getOrdering();
            }
            // The descendant's ordering is used unless it is missing or "Identity"; then the
            // CMap's ordering is tried. Example: Adobe-Identity-0 on a CMap whose ordering is
            // Japan1 gives "Japan1".
            if ((ordering == null || "Identity".equals(ordering)) && type0.getCMap() != null) {
                ordering = type0.getCMap().getOrdering();
            }
            return ordering;
        }
        return null;
    }

    /**
     * Repairs the CMap of a composite font and then aligns its system info. Returns whether the CMap
     * repair changed anything.
     */
    private boolean cmap(COSDictionary dict, TreeSet<Integer> codes) throws IOException {
        // Only Type0 fonts have a CMap to repair; a dictionary that does not parse is skipped
        // silently.
        if (!COSName.TYPE0.equals(dict.getCOSName(COSName.SUBTYPE))) {
            return false;
        }
        PDType0Font type0;
        try {
            type0 = (PDType0Font) PDFontFactory.createFont(dict);
        } catch (IOException | RuntimeException e) {
            return false;
        }
        String note = CMapFixer.run(doc, type0, codes, level);
        if (note != null) {
            report.warn(note);
        }
        try {
            // Parsed again so the system info is aligned with the CMap as CMapFixer left it, not
            // the one read before the repair.
            PDType0Font fresh = (PDType0Font) PDFontFactory.createFont(dict);
            if (fresh.getDescendantFont() != null) {
                systemInfo(fresh, fresh.getDescendantFont());
            }
        } catch (IOException | RuntimeException e) {
            PdfFiles.stopIfInterrupted();
        }
        return note != null;
    }

    /** Completes the entries of a font that passed the check. */
    private void tidy(PDFont font, TreeSet<Integer> codes) throws IOException {
        // Simple-font entries are completed before the descriptor is read.
        SimpleFontEntries.complete(font, codes);
        PDFontDescriptor fd = font.getFontDescriptor();
        if (font instanceof PDType0Font type0) {
            PDCIDFont cid = type0.getDescendantFont();
            // A TrueType-based CID font without /CIDToGIDMap gets /Identity written explicitly.
            if (cid instanceof PDCIDFontType2
                    && cid.getCOSObject().getDictionaryObject(COSName.CID_TO_GID_MAP) == null) {
                cid.getCOSObject().setItem(COSName.CID_TO_GID_MAP, COSName.IDENTITY);
            }
            systemInfo(type0, cid);
        }
        // Without a descriptor there is no font file, CharSet or CIDSet to work on.
        if (fd == null) {
            return;
        }
        COSDictionary fontDict = fd.getCOSObject();
        String subtype = FontFileSubtype.fix(doc, fontDict, font instanceof PDType0Font, level);
        if (subtype != null) {
            report.warn(subtype);
        }
        // PDF/A-2 and PDF/A-3 get neither /CharSet nor /CIDSet.
        if (level.part() == 2 || level.part() == 3) {
            fontDict.removeItem(COSName.CHAR_SET);
            fontDict.removeItem(COSName.CID_SET);
            return;
        }
        // PDF/A-1 always writes the set. Other levels reaching here, such as part 4, only rebuild
        // a set the descriptor already has. Example: under part 4 an existing /CIDSet is rebuilt
        // from the program, and a missing one stays missing.
        boolean add = level.part() == 1;
        if (font instanceof PDType0Font type0Font
                && (add || fontDict.containsKey(COSName.CID_SET))) {
            cidSet(type0Font, fontDict);
        } else if ((font instanceof PDType1Font || font instanceof PDType1CFont)
                && (add || fontDict.containsKey(COSName.CHAR_SET))) {
            charSet(font, fontDict);
        }
    }

    /**
     * Keeps a CID font's /CIDSystemInfo equal to that of its CMap. Under PDF/A-2 and PDF/A-3 the
     * supplement of the CMaps listed in PDF17_SUPPLEMENTS is capped, and an embedded CMap stream gets
     * the same values.
     */
    private void systemInfo(PDType0Font type0, PDCIDFont cid) {
        COSBase enc = type0.getCOSObject().getDictionaryObject(COSName.ENCODING);
        // Identity encodings and a missing /Encoding need no alignment. The && binds tighter, so
        // enc == null alone is enough to return.
        if (enc instanceof COSName encName && encName.getName().startsWith("Identity") || enc == null) {
            return;
        }
        CMap cmap = type0.getCMap();
        String registry = cmap == null ? null : cmap.getRegistry();
        String ordering = cmap == null ? null : cmap.getOrdering();
        int cmapSupplement = cmap == null ? 0 : cmap.getSupplement();
        COSDictionary declared =
                enc instanceof COSStream encStream
                        ? ContentGraph.dict(encStream.getDictionaryObject(COSName.CIDSYSTEMINFO))
                        : null;
        // When the parsed CMap gives no registry or ordering, the embedded CMap stream's own
        // declared values are used, trimmed.
        if ((registry == null || ordering == null)
                && declared != null
                && declared.getString(COSName.REGISTRY) != null
                && declared.getString(COSName.ORDERING) != null) {
            registry = declared.getString(COSName.REGISTRY).strip();
            ordering = declared.getString(COSName.ORDERING).strip();
            cmapSupplement = declared.getInt(COSName.SUPPLEMENT, 0);
        }
        if (registry == null || ordering == null) {
            return;
        }
        int supplement = cmapSupplement;
        // The cap applies only to a named CMap found in the table under parts 2 and 3. Example:
        // /UniJIS-UTF16-H with supplement 6 gives min(6, 5) = 5. A name not in the table defaults
        // to its own supplement, so min changes nothing.
        if (enc instanceof COSName cmapName && (level.part() == 2 || level.part() == 3)) {
            supplement =
                    Math.min(
                            supplement,
                            PDF17_SUPPLEMENTS.getOrDefault(cmapName.getName(), supplement));
        }
        COSDictionary info = ContentGraph.dict(cid.getCOSObject().getDictionaryObject(COSName.CIDSYSTEMINFO));
        if (info == null) {
            info = new COSDictionary();
            cid.getCOSObject().setItem(COSName.CIDSYSTEMINFO, info);
        }
        // The dictionary is rewritten when registry or ordering differ or its supplement is
        // higher. Example: a matching entry with supplement 2 against a target of 5 is left at 2.
        if (!registry.equals(info.getString(COSName.REGISTRY))
                || !ordering.equals(info.getString(COSName.ORDERING))
                || info.getInt(COSName.SUPPLEMENT) > supplement) {
            info.setString(COSName.REGISTRY, registry);
            info.setString(COSName.ORDERING, ordering);
            info.setInt(COSName.SUPPLEMENT, supplement);
        }
        // An embedded CMap stream states its own system info; both copies get the wider supplement.
        if (enc instanceof COSStream encStream) {
            COSDictionary own = ContentGraph.dict(encStream.getDictionaryObject(COSName.CIDSYSTEMINFO));
            // Example: the CID font says supplement 2 and the stream says 4, so both become 4. The
            // stream gets a new dictionary, not an edited one.
            int embedded = Math.max(info.getInt(COSName.SUPPLEMENT, 0),
                    own == null ? 0 : own.getInt(COSName.SUPPLEMENT, 0));
            COSDictionary aligned = new COSDictionary();
            aligned.setString(COSName.REGISTRY, info.getString(COSName.REGISTRY));
            aligned.setString(COSName.ORDERING, info.getString(COSName.ORDERING));
            aligned.setInt(COSName.SUPPLEMENT, embedded);
            encStream.setItem(COSName.CIDSYSTEMINFO, aligned);
            info.setInt(COSName.SUPPLEMENT, embedded);
        }
    }

    /** The highest supplement each of these predefined CMaps may be declared with under PDF/A-2 and PDF/A-3. */
    private static final Map<String, Integer> PDF17_SUPPLEMENTS = Map.ofEntries(
            Map.entry("GBK2K-H", 4), Map.entry("GBK2K-V", 4),
            Map.entry("UniGB-UTF16-H", 4), Map.entry("UniGB-UTF16-V", 4),
            Map.entry("HKscs-B5-H", 3), Map.entry("HKscs-B5-V", 3),
            Map.entry("UniCNS-UTF16-H", 4), Map.entry("UniCNS-UTF16-V", 4),
            Map.entry("UniJIS-UTF16-H", 5), Map.entry("UniJIS-UTF16-V", 5));

    /** Writes a /CIDSet marking every CID the embedded font program holds. */
    private void cidSet(PDType0Font type0, COSDictionary fd) throws IOException {
        PDCIDFont cid = type0.getDescendantFont();
        TreeSet<Integer> present = new TreeSet<>();
        // For a TrueType-based CID font, a CIDToGIDMap stream holds two bytes per CID, high byte
        // first, giving the glyph index.
        if (cid instanceof PDCIDFontType2 type2 && type2.getTrueTypeFont() != null) {
            TrueTypeFont ttf = type2.getTrueTypeFont();
            int glyphCount = ttf.getNumberOfGlyphs();
            COSBase map = cid.getCOSObject().getDictionaryObject(COSName.CID_TO_GID_MAP);
            if (map instanceof COSStream stream) {
                byte[] b;
                // createInputStream decodes the stream.
                try (COSInputStream in = stream.createInputStream()) {
                    // At most 256 KiB of decoded data is read, which covers CIDs 0 to 131071.
                    b = in.readNBytes(256 * 1024);
                }
                for (int c = 0; 2 * c + 1 < b.length; c++) {
                    int gid = ((b[2 * c] & 0xFF) << 8) | (b[2 * c + 1] & 0xFF);
                    // gid 0 is .notdef, so a code mapped to it only counts as CID 0.
                    if (gid < glyphCount && (gid > 0 || c == 0)) {
                        present.add(c);
                    }
                }
            } else {
                // Identity: code is gid, so the font program alone says what is present.
                for (int c = 0; c < glyphCount; c++) {
                    present.add(c);
                }
            }
        } else if (cid instanceof PDCIDFontType0 type0Cid && type0Cid.getCFFFont() != null) {
            CFFFont cff = type0Cid.getCFFFont();
            if (cff instanceof CFFCIDFont cidFont) {
                for (int gid = 0; gid < cidFont.getNumCharStrings(); gid++) {
                    // A CID-keyed CFF maps each glyph to its CID through the charset. A plain CFF
                    // uses the glyph index as the CID.
                    present.add(cidFont.getCharset().getCIDForGID(gid));
                }
            } else {
                for (int gid = 0; gid < cff.getNumCharStrings(); gid++) {
                    present.add(gid);
                }
            }
        } else {
            // When no font program can be read, the /CIDSet is removed, since there is nothing to
            // build it from.
            fd.removeItem(COSName.CID_SET);
            return;
        }
        int max = present.isEmpty() ? 0 : present.last();
        // Bits run most significant first, one per CID. Example: CIDs {0, 9} give max 9, two
        // bytes, 0x80 then 0x40. An empty set gives one zero byte.
        byte[] bits = new byte[max / 8 + 1];
        for (int c : present) {
            bits[c / 8] |= (byte) (1 << (7 - c % 8));
        }
        COSStream s = doc.getDocument().createCOSStream();
        try (OutputStream out = s.createOutputStream(COSName.FLATE_DECODE)) {
            out.write(bits);
        }
        fd.setItem(COSName.CID_SET, s);
    }

    /**
     * Writes /CharSet as the sorted glyph names of the embedded Type 1 or CFF program, each
     * prefixed by a slash. .notdef is left out. Example: b, .notdef, a, a gives "/a/b". If the
     * names cannot be read, the entry is removed instead.
     */
    private void charSet(PDFont font, COSDictionary fd) {
        List<String> names = new ArrayList<>();
        try {
            if (font instanceof PDType1Font type1 && type1.getType1Font() != null) {
                names.addAll(type1.getType1Font().getCharStringsDict().keySet());
            } else if (font instanceof PDType1CFont type1c
                    && type1c.getCFFType1Font() != null) {
                CFFType1Font cff = type1c.getCFFType1Font();
                for (int i = 0; i < cff.getNumCharStrings(); i++) {
                    names.add(cff.getCharset().getNameForGID(i));
                }
            } else {
                // No font program to read the glyph names from.
                fd.removeItem(COSName.CHAR_SET);
                return;
            }
        } catch (RuntimeException e) {
            fd.removeItem(COSName.CHAR_SET);
            return;
        }
        StringBuilder b = new StringBuilder();
        for (String n : new TreeSet<>(names)) {
            if (n != null && !".notdef".equals(n)) {
                b.append('/').append(n);
            }
        }
        fd.setString(COSName.CHAR_SET, b.toString());
    }

    /**
     * Replaces the /ToUnicode stream of a subset font by one that holds only the used codes, when
     * that one is smaller.
     */
    private void trimUnicode(PDFont font, TreeSet<Integer> codes, int bytesPerCode)
            throws IOException {
        COSDictionary dict = font.getCOSObject();
        String name = dict.getNameAsString(COSName.BASE_FONT);
        // Only subset fonts are trimmed: a BaseFont of six capital letters, '+', then at least one
        // more character. /ToUnicode must also be a stream.
        if (codes.isEmpty()
                || name == null
                || name.length() < 8
                || name.charAt(6) != '+'
                || !name.substring(0, 6).chars().allMatch(c -> c >= 'A' && c <= 'Z')
                || !(dict.getDictionaryObject(COSName.TO_UNICODE) instanceof COSStream declared)) {
            return;
        }
        TreeMap<Integer, String> map = new TreeMap<>();
        for (int code : codes) {
            PdfFiles.stopIfInterrupted();
            // Only the declared text of used codes is kept; codes with no declared text drop out
            // of the new stream.
            String t = UnicodeGuess.declared(font, code);
            if (t != null && !t.isEmpty()) {
                map.put(code, t);
            }
        }
        COSStream trimmed = ToUnicodeWriter.preserve(doc, map, font, bytesPerCode);
        // The new stream is kept only when its stored length is smaller than the old one;
        // otherwise the declared stream stays.
        if (trimmed.getLength() < declared.getLength()) {
            dict.setItem(COSName.TO_UNICODE, trimmed);
        }
    }

    /** Rewrites /ToUnicode without the mappings that contain U+0000, U+FEFF or U+FFFE. */
    private void dropForbiddenUnicode(PDFont font, TreeSet<Integer> codes, int bytesPerCode)
            throws IOException {
        if (!(font.getCOSObject().getDictionaryObject(COSName.TO_UNICODE) instanceof COSStream)) {
            return;
        }
        TreeMap<Integer, String> map = new TreeMap<>();
        boolean forbidden = false;
        for (int code : codes) {
            PdfFiles.stopIfInterrupted();
            String t = UnicodeGuess.declared(font, code);
            if (t != null && !t.isEmpty()) {
                if (t.chars().anyMatch(c -> c == 0 || c == 0xFEFF || c == 0xFFFE)) {
                    forbidden = true;
                    continue;
                }
                map.put(code, t);
            }
        }
        // The stream is rewritten only when something was dropped, so a clean /ToUnicode is left
        // as it is.
        if (forbidden) {
            font.getCOSObject()
                    .setItem(COSName.TO_UNICODE, ToUnicodeWriter.preserve(doc, map, font, bytesPerCode));
        }
    }

    /**
     * Writes a /ToUnicode that keeps the text the glyph names gave before the Type 3 repair, when the
     * repair changed it.
     */
    private void keepRenamedText(PDType3Font font, TreeMap<Integer, String> named)
            throws IOException {
        // Parsed again from the repaired dictionary, so glyph names are read as the repair left
        // them.
        PDFont repaired = PDFontFactory.createFont(font.getCOSObject());
        TreeMap<Integer, String> map = new TreeMap<>();
        boolean lost = false;
        for (var e : named.entrySet()) {
            String declared = UnicodeGuess.declared(font, e.getKey());
            // A code that already has declared text keeps it. The recorded name text is only a
            // fallback.
            if (declared != null && !declared.isEmpty()) {
                map.put(e.getKey(), declared);
                continue;
            }
            if (e.getValue() != null) {
                map.put(e.getKey(), e.getValue());
                // Marks loss when the repaired font's glyph name now gives different text than
                // before the repair.
                lost |= !e.getValue().equals(UnicodeGuess.nameText(repaired, e.getKey()));
            }
        }
        if (lost) {
            // Written with one byte per code, as for every Type 3 font here.
            font.getCOSObject().setItem(COSName.TO_UNICODE, ToUnicodeWriter.preserve(doc, map, 1));
        }
    }

    private void unicode(PDFont font, TreeSet<Integer> codes, int bytesPerCode) throws IOException {
        TreeMap<Integer, String> map = new TreeMap<>();
        COSBase declared = font.getCOSObject().getDictionaryObject(COSName.TO_UNICODE);
        // The declared stream is kept only if it is well formed, does not use another CMap, and gives
        // valid text for every used code.
        boolean complete =
                declared != null
                        && ToUnicodeWriter.wellFormed(declared)
                        && !ToUnicodeWriter.usesOther(declared);
        for (int code : codes) {
            PdfFiles.stopIfInterrupted();
            String t = UnicodeGuess.text(font, code, bytesPerCode);
            if (complete && !ToUnicodeWriter.valid(UnicodeGuess.declared(font, code))) {
                complete = false;
            }
            if (!usable(t)) {
                complete = false;
                // Codes whose guess is unusable get a fallback. Those left with only the
                // placeholder are recorded per font dictionary in silent.
                t = fallback(font, code, t);
                if (t.equals(ToUnicodeWriter.unknown(code, level))) {
                    // Remember codes that only got the placeholder.
                    silent.computeIfAbsent(font.getCOSObject(), k -> new TreeSet<>()).add(code);
                }
            } else {
                // A usable guess is passed through UnicodeGuess.searchable before it is stored.
                t = UnicodeGuess.searchable(font, code, t);
            }
            map.put(code, t);
        }
        // When rewritten, the new stream maps every used code, taking guesses and fallbacks alike.
        if (!complete) {
            font.getCOSObject()
                    .setItem(COSName.TO_UNICODE, ToUnicodeWriter.preserve(doc, map, font, bytesPerCode));
        }
    }

    // Tagged levels do not accept private-use characters.
    private boolean usable(String text) {
        // Example: a private-use character is usable on an untagged level if it is otherwise
        // valid, but not on a tagged one.
        return ToUnicodeWriter.valid(text)
                && !(level.tagged() && ToUnicodeWriter.privateUse(text));
    }

    /**
     * Text for a code with no usable guess: the symbol mapping if usable, then the extracted text if
     * usable or, on untagged levels, if present at all, else the unknown placeholder.
     */
    private String fallback(PDFont font, int code, String guess) {
        String symbol = ToUnicodeWriter.symbol(guess, font.getName(), code);
        if (usable(symbol)) {
            return symbol;
        }
        String extracted = UnicodeGuess.extracted(font, code);
        // On untagged levels, any non-null extracted text is returned even if it is not usable.
        // The placeholder comes only when the extracted text is null, or, on tagged levels, when
        // it is unusable.
        return !usable(extracted) && (extracted == null || level.tagged())
                ? ToUnicodeWriter.unknown(code, level)
                : extracted;
    }
}
