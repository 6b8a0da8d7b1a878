/*
 * Walks every page object of a document, going down into form XObjects, and records the font of
 * each text object with its embedded flag. Pages are opened and closed one at a time. Results
 * collect in one insertion-ordered set, so duplicates fold together. A native failure on a page is
 * wrapped with that page's index.
 */
package stirling.software.jpdfium.doc;

import static java.lang.foreign.ValueLayout.JAVA_BYTE;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import stirling.software.jpdfium.PdfDocument;
import stirling.software.jpdfium.PdfPage;
import stirling.software.jpdfium.exception.JPDFiumException;
import stirling.software.jpdfium.panama.NativeRuntime;
import stirling.software.jpdfium.panama.PageEditBindings;

/** Lists the fonts used by the text of a document and whether their programs are embedded. */
final class PdfFontAuditor {

    private PdfFontAuditor() {}

    /**
     * PDFium page-object type codes: FPDF_PAGEOBJ_TEXT is 1 and FPDF_PAGEOBJ_FORM is 5.
     */
    private static final int TEXT_OBJECT = 1;
    private static final int FORM_OBJECT = 5;

    /** A font used by text: its /BaseFont name and whether its program is embedded. */
    record FontInfo(String baseName, boolean embedded) {}

    /** The distinct fonts of a document. */
    record Audit(List<FontInfo> fonts) {
        List<FontInfo> nonEmbeddedFonts() {
            return fonts.stream().filter(f -> !f.embedded()).toList();
        }
    }

    static Audit audit(PdfDocument doc) {
        // Deduplicates by record equality, comparing name and embedded flag together. A font seen
        // embedded on one page and not embedded on another yields two entries, in order of first
        // appearance.
        Set<FontInfo> fonts = new LinkedHashSet<>();
        for (int i = 0; i < doc.pageCount(); i++) {
            // try-with-resources closes each page before the next one opens.
            try (PdfPage page = doc.page(i)) {
                MemorySegment raw = page.rawHandleForRead();
                int count = (int) PageEditBindings.FPDFPage_CountObjects.invokeExact(raw);
                for (int j = 0; j < count; j++) {
                    collect((MemorySegment) PageEditBindings.FPDFPage_GetObject.invokeExact(raw, j), fonts);
                }
            } catch (JPDFiumException e) {
                throw e;
            } catch (Throwable t) {
                NativeRuntime.rethrowFatal(t);
                throw new JPDFiumException("Font audit failed on page " + i, t);
            }
        }
        return new Audit(new ArrayList<>(fonts));
    }

    static boolean hasNonEmbeddedFonts(PdfDocument doc) {
        return !audit(doc).nonEmbeddedFonts().isEmpty();
    }

    private static void collect(MemorySegment obj, Set<FontInfo> fonts) throws Throwable {
        if (obj.equals(MemorySegment.NULL)) {
            return;
        }
        int type = (int) PageEditBindings.FPDFPageObj_GetType.invokeExact(obj);
        if (type == FORM_OBJECT) {
            int count = (int) PageEditBindings.FPDFFormObj_CountObjects.invokeExact(obj);
            for (int i = 0; i < count; i++) {
                // The (long) cast matches the binding's index type, which invokeExact requires.
                collect((MemorySegment) PageEditBindings.FPDFFormObj_GetObject.invokeExact(obj, (long) i), fonts);
            }
            return;
        }
        if (type != TEXT_OBJECT) {
            return;
        }
        MemorySegment font = (MemorySegment) PageEditBindings.FPDFTextObj_GetFont.invokeExact(obj);
        if (font.equals(MemorySegment.NULL)) {
            return;
        }
        // Only a result of exactly 1 counts as embedded.
        boolean embedded = (int) PageEditBindings.FPDFFont_GetIsEmbedded.invokeExact(font) == 1;
        fonts.add(new FontInfo(baseName(font), embedded));
    }

    private static String baseName(MemorySegment font) throws Throwable {
        // Sizing call with a null buffer. The result includes the terminating NUL, so 1 or less
        // means an empty name.
        long size = (long) PageEditBindings.FPDFFont_GetBaseFontName.invokeExact(font, MemorySegment.NULL, 0L);
        if (size <= 1) {
            return "";
        }
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment buffer = arena.allocate(size);
            size = (long) PageEditBindings.FPDFFont_GetBaseFontName.invokeExact(font, buffer, size);
            // Drops the NUL: for "Helvetica" the size is 10, and the first 9 bytes are decoded.
            // Math.max keeps the slice length non-negative if the second call returns 0.
            return new String(buffer.asSlice(0, Math.max(0, size - 1)).toArray(JAVA_BYTE), StandardCharsets.UTF_8);
        }
    }
}
