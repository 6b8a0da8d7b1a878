/*
 * Decodes streams compressed with BrotliDecode, which the parser cannot read, and rewrites them in
 * place. uses checks whether a stream's first filter is Brotli, and structural picks out object
 * and cross-reference streams. decode swaps the stored bytes for the decoded ones and removes that
 * first filter. Each document in which a stream was decoded is recorded in a shared set that
 * decodedIn reads.
 */
package stirling.software.officeconvert.extract;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;

/** Decodes BrotliDecode, a filter the parser does not know, in place as streams are read. */
final class BrotliStreams {

    private static final COSName BROTLI = COSName.getPDFName("BrotliDecode");

    /**
     * Weak keys let a document be garbage-collected once nothing else holds it, and the
     * synchronized wrapper allows passes on several threads to add to the set at once.
     */
    private static final Set<COSDocument> DECODED =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private BrotliStreams() {}

    /** Whether the stream's first filter is BrotliDecode. */
    static boolean uses(COSStream stream) {
        COSBase filter = stream.getDictionaryObject(COSName.FILTER);
        // Only position 0 counts, because decode strips just the first filter, so [/FlateDecode
        // /BrotliDecode] gives false.
        return BROTLI.equals(filter)
                || (filter instanceof COSArray a && a.size() > 0 && BROTLI.equals(a.getObject(0)));
    }

    /** Whether the stream holds the file's structure: objects or cross-references. */
    static boolean structural(COSStream stream) {
        COSName type = stream.getCOSName(COSName.TYPE);
        return COSName.OBJ_STM.equals(type) || COSName.XREF.equals(type);
    }

    static boolean decodedIn(COSDocument document) {
        return DECODED.contains(document);
    }

    /**
     * Replaces the stream's Brotli data by the decoded bytes and drops the filter; a stream that
     * does not decode is left as stored.
     */
    static void decode(COSStream stream, COSDocument document) throws IOException {
        byte[] raw;
        try (InputStream in = stream.createRawInputStream()) {
            raw = in.readAllBytes();
        }
        BrotliBudget budget = BrotliBudget.of(document);
        byte[] plain = Salvage.brotli(raw, Integer.MAX_VALUE - 8, budget);
        // Null with the budget spent stops the conversion by throwing Spent. Null otherwise means
        // the data does not decode, and the stream is left untouched.
        if (plain == null) {
            if (budget.spent()) {
                throw new BrotliBudget.Spent(budget.exhausted());
            }
            return;
        }
        COSBase filter = stream.getDictionaryObject(COSName.FILTER);
        COSBase parms = stream.getDictionaryObject(COSName.DECODE_PARMS);
        COSBase rest = null;
        COSBase restParms = null;
        // A filter chain keeps its later entries, so [/BrotliDecode /FlateDecode] becomes
        // [/FlateDecode]. A lone filter leaves rest null, which removes the key, and the decode
        // parameters are trimmed the same way.
        if (filter instanceof COSArray filters && filters.size() > 1) {
            COSArray left = new COSArray();
            for (int i = 1; i < filters.size(); i++) left.add(filters.get(i));
            rest = left;
            if (parms instanceof COSArray all && all.size() > 1) {
                COSArray leftParms = new COSArray();
                for (int i = 1; i < all.size(); i++) leftParms.add(all.get(i));
                restParms = leftParms;
            }
        }
        // The bytes and the filter entries must change together, or a reader would apply Brotli to
        // already plain data.
        try (OutputStream out = stream.createRawOutputStream()) {
            out.write(plain);
        }
        stream.setItem(COSName.FILTER, rest);
        stream.setItem(COSName.DECODE_PARMS, restParms);
        DECODED.add(document);
    }
}
