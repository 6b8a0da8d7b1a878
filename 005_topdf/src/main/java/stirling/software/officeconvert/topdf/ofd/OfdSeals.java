/*
 * Scans DER-encoded seal bytes for an embedded picture. picture(byte[]) starts a recursive walk
 * that descends into constructed elements and tests the contents of each primitive tag 0x04
 * element with picture(byte[],int,int). It keeps a copy of the largest match. The node counter is
 * shared across all recursion levels, and zip() is a standalone signature test on a whole array.
 */
package stirling.software.officeconvert.topdf.ofd;

import java.util.Arrays;

/**
 * Finds a picture inside an OFD seal. The seal data is walked as DER ASN.1 and
 * the picture may be nested anywhere; only octet strings that start with an
 * identifiable image or package format are accepted, and the largest of them
 * is returned.
 */
final class OfdSeals {
    /** Nesting bound: far deeper than any real signature, small enough for any stack. */
    static final int MAX_DEPTH = 24;
    /** Node bound, so a pathological file cannot make the scan quadratic. */
    static final int MAX_NODES = 100_000;

    /**
     * Copy of the largest accepted content so far. Only a strictly longer match replaces it, so on
     * ties the first one found is kept.
     */
    private byte[] best;
    /**
     * Total elements visited across every recursion level. Once it reaches MAX_NODES, every active
     * loop stops.
     */
    private int nodes;

    private OfdSeals() {
    }

    static byte[] picture(byte[] der) {
        // Inputs shorter than 8 bytes return null without walking.
        if (der == null || der.length < 8) {
            return null;
        }
        OfdSeals finder = new OfdSeals();
        finder.walk(der, 0, der.length, 0);
        return finder.best;
    }

    private void walk(byte[] data, int start, int end, int depth) {
        int offset = start;
        // A call made at depth 25 returns immediately, so deeper nesting is ignored.
        while (offset < end && depth <= MAX_DEPTH && nodes++ < MAX_NODES) {
            int tag = data[offset] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                return; // unsupported long-form tag
            }
            if (offset + 1 >= end) {
                return;
            }
            // When the malformed-input checks below return, only this nesting level stops; the
            // caller continues with its next sibling.
            int length = data[offset + 1] & 0xFF;
            int position = offset + 2;
            if (length == 0x80) {
                return; // indefinite length is not supported
            }
            if (length > 0x80) {
                // The low seven bits give the number of big-endian length bytes that follow. For
                // example, 0x82 0x01 0x2C has 2 bytes and a length of 300.
                int octets = length & 0x7F;
                if (octets > 4 || position + octets > end) {
                    return;
                }
                long value = 0;
                for (int i = 0; i < octets; i++) {
                    value = (value << 8) | (data[position + i] & 0xFF);
                }
                position += octets;
                // Checked as a long before the int cast, so four-byte lengths beyond the remaining
                // bytes, or beyond int range, are rejected.
                if (value > end - position) {
                    return;
                }
                length = (int) value;
            }
            if (position + length > end) {
                return;
            }
            // The constructed bit (0x20) marks SEQUENCE, SET and explicit wrappers.
            boolean container = (tag & 0x20) != 0;
            if (container) {
                // The nested walk is bounded to this element's contents, then the loop resumes at
                // the following sibling.
                walk(data, position, position + length, depth + 1);
            } else if (tag == 0x04 && picture(data, position, length)) {
                if (best == null || length > best.length) {
                    best = Arrays.copyOfRange(data, position, position + length);
                }
            }
            offset = position + length;
        }
    }

    /** Whether these bytes start with a format a viewer can render. */
    static boolean picture(byte[] data, int offset, int length) {
        // At least 8 bytes are required, though only the first four are compared. The caller must
        // ensure offset and length stay inside data.
        if (length < 8) {
            return false;
        }
        int first = data[offset] & 0xFF;
        int second = data[offset + 1] & 0xFF;
        return first == 0x89 && second == 0x50 && data[offset + 2] == 0x4E && data[offset + 3] == 0x47
                || first == 0xFF && second == 0xD8
                || first == 0x47 && second == 0x49 && data[offset + 2] == 0x46
                || first == 0x42 && second == 0x4D
                || first == 0x50 && second == 0x4B && data[offset + 2] == 0x03 && data[offset + 3] == 0x04;
    }

    /** Whether these bytes look like an OFD package rather than an image. */
    static boolean zip(byte[] data) {
        // Requires more than 4 bytes and compares the first four with the same signature as the
        // last case in picture().
        return data != null
                && data.length > 4
                && data[0] == 'P'
                && data[1] == 'K'
                && data[2] == 0x03
                && data[3] == 0x04;
    }
}
