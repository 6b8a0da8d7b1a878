/*
 * Shrinks an XMP packet by collapsing the whitespace padding before its closing xpacket trailer to
 * one newline. A packet with no trailer, with fewer than 16 padding bytes, or with only whitespace
 * before the trailer comes back unchanged as the same array.
 */
package stirling.software.officeconvert.optimize;

import java.nio.charset.StandardCharsets;

final class Xmp {
    private static final byte[] END = "<?xpacket end=".getBytes(StandardCharsets.US_ASCII);
    private static final int MIN_PADDING = 16;

    private Xmp() {}

    static byte[] withoutPadding(byte[] packet) {
        int end = lastIndexOf(packet, END);
        if (end < 0) {
            return packet;
        }

        int paddingStart = end;
        while (paddingStart > 0 && whitespace(packet[paddingStart - 1])) {
            paddingStart--;
        }
        // paddingStart == 0 means only whitespace precedes the trailer, which is left alone;
        // otherwise a run of 2000 spaces shrinks the packet by 1999 bytes.
        if (end - paddingStart < MIN_PADDING || paddingStart == 0) {
            return packet;
        }

        byte[] repacked = new byte[packet.length - (end - paddingStart) + 1];
        System.arraycopy(packet, 0, repacked, 0, paddingStart);
        repacked[paddingStart] = '\n';
        System.arraycopy(packet, end, repacked, paddingStart + 1, packet.length - end);
        return repacked;
    }

    private static boolean whitespace(byte value) {
        return value == ' ' || value == '\n' || value == '\r' || value == '\t';
    }

    /**
     * Scans backwards so the last occurrence wins; a needle longer than the haystack gives -1 at
     * once.
     */
    private static int lastIndexOf(byte[] haystack, byte[] needle) {
        for (int offset = haystack.length - needle.length; offset >= 0; offset--) {
            int index = 0;
            while (index < needle.length && haystack[offset + index] == needle[index]) {
                index++;
            }
            if (index == needle.length) {
                return offset;
            }
        }
        return -1;
    }
}
