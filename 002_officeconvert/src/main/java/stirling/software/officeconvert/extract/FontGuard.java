/*
 * Walks every object reachable from a PDF's trailer and removes embedded CFF and Type 1 font
 * programs from their descriptors when the expansion checks in FontExpansion reject them. check
 * drives a depth-first walk and passes each dictionary to leaveOutRunaway. That method asks
 * bounded for a verdict per program stream, and bounded runs cff or type1 only the first time it
 * sees that stream. Two weak, synchronized maps share state across calls and threads: one caches a
 * verdict per stream, the other marks documents already walked. Parse failures are wrapped in
 * Unreadable so the program is kept, any other failure leads to removal, and interruption is
 * always rethrown.
 */
package stirling.software.officeconvert.extract;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.fontbox.type1.Type1Font;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.DefaultResourceCache;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import stirling.software.officeconvert.fonts.FontExpansion;

/**
 * Decides whether embedded font programs are safe to draw.
 *
 * <p>Every object reachable from the trailer is walked; embedded CFF ({@code FontFile3}) and
 * Type 1 ({@code FontFile}) programs whose glyphs expand too far are removed from their font
 * descriptors. Results are remembered per program stream and per document.
 */
public final class FontGuard {

    private static final Log LOG = LogFactory.getLog(FontGuard.class);

    /**
     * Verdict per program stream, where true means keep; shared by every document, with weak keys
     * so an entry goes away once nothing else holds the stream.
     */
    private static final Map<COSStream, Boolean> BOUNDED =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Used only as a set of walked documents; the value is always TRUE.
     */
    private static final Map<COSDocument, Boolean> CHECKED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private FontGuard() {}

    /**
     * Leaves out the embedded font programs whose glyphs expand too far to draw safely.
     *
     * @return how many programs were left out (0 when the document was already checked)
     */
    public static int check(PDDocument doc) throws IOException {
        COSDocument cos = doc.getDocument();
        // A document is marked only after a walk completes, so a walk that threw midway is run
        // again in full on the next call.
        if (CHECKED.containsKey(cos)) {
            return 0;
        }

        int removed = 0;
        // Keyed by identity, so each resolved object is visited once and reference cycles end.
        Set<COSBase> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<COSBase> todo = new ArrayDeque<>();
        todo.push(cos.getTrailer());
        while (!todo.isEmpty()) {
            COSBase next = todo.pop();
            // References are resolved before the seen check, so two references to one object are
            // deduplicated; a reference whose target fails to load is skipped instead of ending
            // the walk.
            if (next instanceof COSObject reference) {
                try {
                    next = reference.getObject();
                } catch (RuntimeException e) {
                    continue;
                }
            }
            if (next == null || !seen.add(next)) {
                continue;
            }
            // Polls for interruption once per 1024 newly seen objects, for example at 1024 and
            // 2048.
            if (seen.size() % 1024 == 0) {
                PdfFiles.stopIfInterrupted();
            }
            if (next instanceof COSArray array) {
                for (int i = 0; i < array.size(); i++) {
                    todo.push(array.get(i));
                }
            } else if (next instanceof COSDictionary dictionary) {
                // Every dictionary is tried as a font descriptor; removal happens before its
                // values are queued, so a removed program stream is not walked from here.
                removed += leaveOutRunaway(dictionary);
                todo.addAll(dictionary.getValues());
            }
        }
        if (removed > 0) {
            // Drop fonts that may already have been cached with the removed programs.
            doc.setResourceCache(new DefaultResourceCache());
            LOG.warn(
                    removed
                            + " embedded font program(s) left out: their glyphs expand too far to"
                            + " draw safely");
        }
        CHECKED.put(cos, Boolean.TRUE);
        return removed;
    }

    /**
     * FontFile3 and FontFile are checked independently, so one descriptor can add 0, 1 or 2 to the
     * count.
     */
    private static int leaveOutRunaway(COSDictionary descriptor)
            throws InterruptedIOException {
        int removed = 0;
        if (descriptor.getDictionaryObject(COSName.FONT_FILE3) instanceof COSStream program
                && !bounded(program, () -> cff(program))) {
            descriptor.removeItem(COSName.FONT_FILE3);
            removed++;
        }
        if (descriptor.getDictionaryObject(COSName.FONT_FILE) instanceof COSStream program
                && !bounded(program, () -> type1(descriptor))) {
            descriptor.removeItem(COSName.FONT_FILE);
            removed++;
        }
        return removed;
    }

    /**
     * Runs the check for one program once and remembers the result.
     *
     * <p>A program that cannot be parsed at all counts as bounded and is kept; one whose check
     * fails otherwise is left out.
     */
    private static boolean bounded(COSStream program, Check check)
            throws InterruptedIOException {
        // A stream shared by several descriptors is parsed once, but each descriptor holding a
        // rejected stream still removes it and adds to the count.
        Boolean known = BOUNDED.get(program);
        if (known != null) {
            return known;
        }
        boolean ok;
        try {
            check.run();
            ok = true;
        } catch (InterruptedIOException e) {
            throw e;
        } catch (Unreadable e) {
            ok = true;
        } catch (IOException | RuntimeException e) {
            ok = false;
        }
        BOUNDED.put(program, ok);
        return ok;
    }

    /** A check that throws when the program's glyphs are unsafe to draw. */
    private interface Check {
        void run() throws IOException;
    }

    /** A program that cannot be parsed; it is kept as it is. */
    private static final class Unreadable extends IOException {
        Unreadable(Throwable cause) {
            super(cause);
        }
    }

    private static void cff(COSStream program) throws IOException {
        List<CFFFont> fonts;
        try {
            // The whole decoded program is read into memory first; one CFF program can hold
            // several fonts, and each must pass.
            fonts = new CFFParser().parse(new RandomAccessReadBuffer(bytes(program)));
        } catch (InterruptedIOException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            throw new Unreadable(e);
        }
        // An empty font list passes without any check.
        for (CFFFont font : fonts) {
            FontExpansion.checkCff(font);
        }
    }

    private static void type1(COSDictionary descriptor) throws IOException {
        Type1Font font;
        try {
            // A minimal Type 1 font dictionary around the descriptor, so PDFBox loads the program.
            COSDictionary dict = new COSDictionary();
            dict.setItem(COSName.TYPE, COSName.FONT);
            dict.setItem(COSName.SUBTYPE, COSName.TYPE1);
            // BaseFont comes from the descriptor's FontName when that is a name, otherwise from a
            // fixed fallback name.
            COSBase name = descriptor.getDictionaryObject(COSName.FONT_NAME);
            dict.setItem(
                    COSName.BASE_FONT,
                    name instanceof COSName n ? n : COSName.getPDFName("Embedded"));
            dict.setItem(COSName.FONT_DESC, descriptor);
            // A null result from getType1Font is treated as passing.
            font = new PDType1Font(dict).getType1Font();
        } catch (InterruptedIOException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            throw new Unreadable(e);
        }
        if (font != null) {
            FontExpansion.checkType1(font);
        }
    }

    private static byte[] bytes(COSStream program) throws IOException {
        // createInputStream yields the decoded data, so the size cap applies after filters are
        // undone.
        try (InputStream in = program.createInputStream()) {
            // Reads one byte past the 256 MiB cap to detect larger programs.
            byte[] data = in.readNBytes(268435457);
            // A program of exactly 256 MiB is accepted; only the extra byte marks it as too large.
            if (data.length > 268435456L) {
                throw new IOException("The font program is too large");
            }
            return data;
        }
    }
}
