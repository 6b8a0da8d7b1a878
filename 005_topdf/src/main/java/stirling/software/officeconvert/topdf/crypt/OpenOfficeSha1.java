package stirling.software.officeconvert.topdf.crypt;

/**
 * The SHA-1 variant of old OpenOffice releases, whose padding started a further block too early:
 * for an input whose length modulo 64 is 52 to 55 the 0x80 marker block is closed with zeros and
 * the bit length goes into an extra block. For every other length it equals plain SHA-1.
 */
public final class OpenOfficeSha1 {
    private OpenOfficeSha1() {}

    /** The flawed digest of data, or null where it would equal the plain SHA-1 digest. */
    public static byte[] digest(byte[] data) {
        int tail = data.length % 64;
        if (tail < 52 || tail > 55) {
            return null;
        }
        // data, the marker, zeros to the block end, then a block of zeros ending in the bit length
        byte[] padded = new byte[data.length - tail + 128];
        System.arraycopy(data, 0, padded, 0, data.length);
        padded[data.length] = (byte) 0x80;
        long bits = (long) data.length * 8;
        for (int i = 0; i < 8; i++) {
            padded[padded.length - 1 - i] = (byte) (bits >>> (8 * i));
        }
        int[] h = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
        int[] w = new int[80];
        for (int block = 0; block < padded.length; block += 64) {
            for (int t = 0; t < 16; t++) {
                int o = block + 4 * t;
                w[t] = (padded[o] & 0xff) << 24 | (padded[o + 1] & 0xff) << 16
                        | (padded[o + 2] & 0xff) << 8 | (padded[o + 3] & 0xff);
            }
            for (int t = 16; t < 80; t++) {
                w[t] = Integer.rotateLeft(w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16], 1);
            }
            int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
            for (int t = 0; t < 80; t++) {
                int f, k;
                if (t < 20) {
                    f = (b & c) | (~b & d);
                    k = 0x5A827999;
                } else if (t < 40) {
                    f = b ^ c ^ d;
                    k = 0x6ED9EBA1;
                } else if (t < 60) {
                    f = (b & c) | (b & d) | (c & d);
                    k = 0x8F1BBCDC;
                } else {
                    f = b ^ c ^ d;
                    k = 0xCA62C1D6;
                }
                int temp = Integer.rotateLeft(a, 5) + f + e + k + w[t];
                e = d;
                d = c;
                c = Integer.rotateLeft(b, 30);
                b = a;
                a = temp;
            }
            h[0] += a;
            h[1] += b;
            h[2] += c;
            h[3] += d;
            h[4] += e;
        }
        byte[] out = new byte[20];
        for (int i = 0; i < 20; i++) {
            out[i] = (byte) (h[i / 4] >>> (24 - 8 * (i % 4)));
        }
        return out;
    }
}
