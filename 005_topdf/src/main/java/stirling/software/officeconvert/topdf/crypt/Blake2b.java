/*
 * Holds the chaining state h, one 128-byte block buffer and a running byte count. update fills the
 * buffer and compresses a full block only when the next byte arrives. digest zero-pads the held
 * block, compresses it with the final flag and writes h out little-endian, cut to the requested
 * length. digest alters h, so calling it twice gives different output.
 */
package stirling.software.officeconvert.topdf.crypt;

/**
 * Unkeyed BLAKE2b (RFC 7693) with a digest length of 1 to 64 bytes, fed incrementally.
 */
final class Blake2b {
	private static final long[] IV = {
			0x6A09E667F3BCC908L, 0xBB67AE8584CAA73BL, 0x3C6EF372FE94F82BL, 0xA54FF53A5F1D36F1L,
			0x510E527FADE682D1L, 0x9B05688C2B3E6C1FL, 0x1F83D9ABFB41BD6BL, 0x5BE0CD19137E2179L};
	private static final byte[][] SIGMA = {
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
			{14, 10, 4, 8, 9, 15, 13, 6, 1, 12, 0, 2, 11, 7, 5, 3},
			{11, 8, 12, 0, 5, 2, 15, 13, 10, 14, 3, 6, 7, 1, 9, 4},
			{7, 9, 3, 1, 13, 12, 11, 14, 2, 6, 5, 10, 4, 0, 15, 8},
			{9, 0, 5, 7, 2, 4, 10, 15, 14, 1, 11, 12, 6, 8, 3, 13},
			{2, 12, 6, 10, 0, 11, 8, 3, 4, 13, 7, 5, 15, 14, 1, 9},
			{12, 5, 1, 15, 14, 13, 4, 10, 0, 7, 6, 3, 9, 2, 8, 11},
			{13, 11, 7, 14, 12, 1, 3, 9, 5, 0, 15, 4, 8, 6, 2, 10},
			{6, 15, 14, 9, 11, 3, 0, 8, 12, 2, 13, 7, 1, 4, 10, 5},
			{10, 2, 8, 4, 7, 6, 1, 5, 15, 11, 9, 14, 3, 12, 13, 0}};

	private final long[] h = IV.clone();
	private final byte[] buffer = new byte[128];
	private final int length;
	private int filled;
	private long counter;

	Blake2b(int length) {
		if (length < 1 || length > 64) {
			throw new IllegalArgumentException("BLAKE2b digest length out of range");
		}
		this.length = length;
		// This XORs in the parameter word: fanout 1, depth 1, no key, and the digest length in the
		// low byte. With length 32, h[0] is XORed with 0x01010020.
		h[0] ^= 0x0101_0000L ^ length;
	}

	Blake2b update(byte[] data) {
		for (byte b : data) {
			// A full buffer is only compressed once more input arrives, so the last block is
			// kept for the final compression.
			if (filled == buffer.length) {
				counter += buffer.length;
				compress(false);
				filled = 0;
			}
			buffer[filled++] = b;
		}
		return this;
	}

	/** Feeds a 32-bit value in little-endian byte order. */
	Blake2b updateInt(int value) {
		return update(new byte[] {(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)});
	}

	byte[] digest() {
		// The counter includes the bytes of the last, partial block. For empty input it stays 0
		// and one all-zero block is compressed.
		counter += filled;
		// Bytes past filled still hold the previous block, so they must be cleared before the
		// final compression.
		java.util.Arrays.fill(buffer, filled, buffer.length, (byte) 0);
		compress(true);
		byte[] out = new byte[length];
		for (int i = 0; i < length; i++) {
			// Output byte i is byte i % 8 of word i / 8, least significant first; byte 9 is bits 8
			// to 15 of h[1].
			out[i] = (byte) (h[i / 8] >>> (8 * (i % 8)));
		}
		return out;
	}

	static long le64(byte[] bytes, int offset) {
		long value = 0;
		for (int i = 7; i >= 0; i--) {
			value = (value << 8) | (bytes[offset + i] & 0xFFL);
		}
		return value;
	}

	private void compress(boolean last) {
		long[] m = new long[16];
		for (int i = 0; i < 16; i++) {
			m[i] = le64(buffer, i * 8);
		}
		long[] v = new long[16];
		System.arraycopy(h, 0, v, 0, 8);
		System.arraycopy(IV, 0, v, 8, 8);
		// Inputs stay far below 2^64 bytes, so the high counter word remains zero.
		v[12] ^= counter;
		if (last) {
			// Inverting v[14] marks the final block, so a message and the same message followed by
			// zero bytes hash differently.
			v[14] = ~v[14];
		}
		for (int round = 0; round < 12; round++) {
			// There are twelve rounds but only ten permutations, so rounds 10 and 11 reuse rows 0
			// and 1.
			byte[] s = SIGMA[round % 10];
			mix(v, 0, 4, 8, 12, m[s[0]], m[s[1]]);
			mix(v, 1, 5, 9, 13, m[s[2]], m[s[3]]);
			mix(v, 2, 6, 10, 14, m[s[4]], m[s[5]]);
			mix(v, 3, 7, 11, 15, m[s[6]], m[s[7]]);
			mix(v, 0, 5, 10, 15, m[s[8]], m[s[9]]);
			mix(v, 1, 6, 11, 12, m[s[10]], m[s[11]]);
			mix(v, 2, 7, 8, 13, m[s[12]], m[s[13]]);
			mix(v, 3, 4, 9, 14, m[s[14]], m[s[15]]);
		}
		for (int i = 0; i < 8; i++) {
			// The feed-forward folds both halves of v into h.
			h[i] ^= v[i] ^ v[i + 8];
		}
	}

	private static void mix(long[] v, int a, int b, int c, int d, long x, long y) {
		v[a] += v[b] + x;
		v[d] = Long.rotateRight(v[d] ^ v[a], 32);
		v[c] += v[d];
		v[b] = Long.rotateRight(v[b] ^ v[c], 24);
		v[a] += v[b] + y;
		v[d] = Long.rotateRight(v[d] ^ v[a], 16);
		v[c] += v[d];
		v[b] = Long.rotateRight(v[b] ^ v[c], 63);
	}
}
