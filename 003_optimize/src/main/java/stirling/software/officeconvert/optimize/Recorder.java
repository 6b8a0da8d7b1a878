/*
 * Turns one parsed object into a compact byte record and passes it to Index.record with its hole
 * positions and, when encrypted, its raw strings. Syntax writes into the shared output buffer and
 * calls back reference for each indirect reference and string for each string. Each callback
 * appends a hole at the current output offset. record clears the buffer and counters first, so one
 * Recorder handles one object per call and reuses its buffers across calls.
 */
package stirling.software.officeconvert.optimize;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;

/**
 * Rewrites an object into a compact syntax record. References become holes carrying the target
 * id; when encrypted, strings become holes too and their raw bytes are kept alongside.
 */
final class Recorder {
    private final Index index;
    private final boolean encrypted;
    private final Set<COSName> skip;
    private final Bytes out = new Bytes(4096);
    /**
     * Parallel to ref: at[k] is the output offset of hole k and ref[k] is its target id. hole
     * grows both arrays together.
     */
    private int[] at = new int[16];
    private int[] ref = new int[16];
    /**
     * Raw string bytes in the order their holes occur; only filled when encrypted is true.
     */
    private byte[][] raw = new byte[4][];
    private int holes;
    private int strings;
    private final Syntax syntax;

    Recorder(Index index, boolean encrypted, Set<COSName> skip) {
        this.index = index;
        this.encrypted = encrypted;
        this.skip = skip;
        this.syntax = new Syntax(this::reference, skip);
        if (encrypted) {
            syntax.strings(this::string);
        }
    }

    private void reference(COSObject object, Syntax syntax) {
        // The offset is taken before syntax.hole() writes, so the hole position marks where the
        // hole starts in the output.
        hole(index.id(object.getKey()));
        syntax.hole();
    }

    private void string(byte[] bytes, Syntax syntax) {
        if (strings == raw.length) {
            raw = java.util.Arrays.copyOf(raw, strings * 2);
        }
        raw[strings++] = bytes;
        // Target -1 marks a string hole; its bytes are the next unused entry of raw, in hole
        // order.
        hole(-1);
    }

    private void hole(int target) {
        if (holes == at.length) {
            at = java.util.Arrays.copyOf(at, holes * 2);
            ref = java.util.Arrays.copyOf(ref, holes * 2);
        }
        at[holes] = out.size();
        ref[holes++] = target;
    }

    void record(int id, COSBase base, Map<COSName, COSBase> denylist) throws IOException {
        out.reset();
        holes = 0;
        strings = 0;
        syntax.into(out);
        // kind codes: 1 dictionary, 2 array, 3 stream, 4 scalar, 5 null
        int kind;
        if (base instanceof COSStream stream) {
            syntax.top(stream, denylist);
            kind = 3;
        } else if (base instanceof COSDictionary dict) {
            syntax.top(dict, denylist);
            kind = 1;
        } else if (base instanceof COSArray array) {
            syntax.value(array);
            kind = 2;
        } else if (base == null || base instanceof COSNull) {
            kind = 5;
        } else {
            syntax.value(base);
            kind = 4;
        }
        // Holes are interleaved as offset/target pairs. For example, holes at offsets 5 and 12
        // targeting 7 and -1 give {5, 7, 12, -1}. When there are no holes the array stays null.
        int[] positions = null;
        if (holes > 0) {
            positions = new int[holes * 2];
            for (int k = 0; k < holes; k++) {
                positions[2 * k] = at[k];
                positions[2 * k + 1] = ref[k];
            }
        }
        index.record(
                id,
                (byte) kind,
                out.toByteArray(),
                positions,
                strings == 0 ? null : java.util.Arrays.copyOf(raw, strings));
        // Index received a copy of raw, so clearing the used slots only drops this buffer's
        // references to the byte arrays.
        java.util.Arrays.fill(raw, 0, strings, null);
    }

    Set<COSName> skip() {
        return skip;
    }
}
