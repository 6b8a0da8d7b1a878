/*
 * Walks the object graph of a document depth-first from the trailer, using an explicit stack
 * instead of recursion. Indirect references are resolved before each step, and an object is
 * skipped when visits.first returns false for it. The visitor sees each dictionary, streams
 * included, and each array before their children are pushed. Every 4096 visited objects,
 * PdfFiles.stopIfInterrupted is called.
 */
package stirling.software.officeconvert.pdfa;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;

import stirling.software.officeconvert.extract.PdfFiles;

/** Visits every dictionary and array reachable from the trailer of a document, each once. */
final class CosWalk {

    private CosWalk() {}

    /** What is done with each dictionary and array; it may fail with an I/O error. */
    interface Visitor {
        void accept(COSBase object) throws IOException;
    }

    static void walk(PDDocument doc, Visitor visitor) throws IOException {
        Visits visits = new Visits();
        Deque<COSBase> pending = new ArrayDeque<>();
        pending.push(doc.getDocument().getTrailer());
        long steps = 0;
        while (!pending.isEmpty()) {
            COSBase b = pending.pop();
            // References are resolved here, so a referenced object is handled the same way as one
            // held directly.
            if (b instanceof COSObject o) {
                b = o.getObject();
            }
            if (b == null || !visits.first(b)) {
                continue;
            }
            // The mask makes this true on every 4096th visited object.
            if ((++steps & 0xFFF) == 0) {
                PdfFiles.stopIfInterrupted();
            }
            if (b instanceof COSDictionary d) {
                visitor.accept(d);
                // Children are taken after the visitor has run, so entries the visitor added are
                // walked too.
                for (COSBase v : new ArrayList<>(d.getValues())) {
                    // Only references and containers are pushed; scalar values have no children.
                    if (v instanceof COSObject || v instanceof COSDictionary || v instanceof COSArray) {
                        pending.push(v);
                    }
                }
            } else if (b instanceof COSArray a) {
                visitor.accept(a);
                for (int i = 0; i < a.size(); i++) {
                    COSBase v = a.get(i);
                    if (v instanceof COSObject || v instanceof COSDictionary || v instanceof COSArray) {
                        pending.push(v);
                    }
                }
            }
        }
    }
}
