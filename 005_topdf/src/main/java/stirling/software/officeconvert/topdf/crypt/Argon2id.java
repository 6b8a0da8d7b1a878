/*
 * Derives an Argon2id tag from a password and salt. BLAKE2b hashes every parameter and input into
 * a 64-byte seed, which expands into the first two 1 KiB blocks of each lane of a long[] memory.
 * Filler then overwrites that memory segment by segment and pass by pass, compressing each block
 * from its predecessor and a pseudo-randomly chosen earlier block. The last blocks of all lanes
 * are XORed and passed through the variable-length hash to give the tag. The calling thread is
 * polled for interruption before every segment.
 */
package stirling.software.officeconvert.topdf.crypt;

import java.io.InterruptedIOException;
import java.util.Arrays;

/**
 * Argon2id (version 0x13) password hashing built on {@link Blake2b}.
 */
public final class Argon2id {
	private static final int VERSION = 19;
	private static final int TYPE = 2;
	/**
	 * 128 longs make one 1024-byte block.
	 */
	private static final int WORDS = 1024 / Long.BYTES;
	private static final int SLICES = 4;

	private Argon2id() {
	}

	public static byte[] hash(byte[] password, byte[] salt, int time, int memoryKiB, int parallelism, int tagLength)
	throws InterruptedIOException {
		// Empty secret and associated data still add their zero length prefixes to the seed.
		return hash(password, salt, new byte[0], new byte[0], time, memoryKiB, parallelism, tagLength);
	}

	static byte[] hash(byte[] password, byte[] salt, byte[] secret, byte[] associated, int time, int memoryKiB,
					   int parallelism, int tagLength)
	throws InterruptedIOException {
		// At least 8 KiB per lane gives every one of the 4 segments two or more blocks.
		if (time < 1 || parallelism < 1 || parallelism > 0x00FF_FFFF || tagLength < 4
				|| memoryKiB < SLICES * 2 * parallelism) {
			throw new IllegalArgumentException("Argon2 parameters out of range");
		}
		Blake2b hash = new Blake2b(64)
				.updateInt(parallelism).updateInt(tagLength).updateInt(memoryKiB).updateInt(time)
				.updateInt(VERSION).updateInt(TYPE);
		hash.updateInt(password.length).update(password).updateInt(salt.length).update(salt);
		hash.updateInt(secret.length).update(secret).updateInt(associated.length).update(associated);
		// H0 followed by room for the block index and lane index
		byte[] h0 = Arrays.copyOf(hash.digest(), 72);
		// Memory is rounded down to whole segments: 65 KiB over 2 lanes gives laneLanes 8, lanes
		// 32 blocks per lane and lanesTotal 64.
		int laneLanes = memoryKiB / (SLICES * parallelism);
		int lanes = laneLanes * SLICES;
		int lanesTotal = lanes * parallelism;
		// Keeps the array size lanesTotal * 128 within int range.
		if (lanesTotal > Integer.MAX_VALUE / WORDS) {
			throw new IllegalArgumentException("Argon2 parameters out of range");
		}
		long[] memory = new long[lanesTotal * WORDS];
		for (int lane = 0; lane < parallelism; lane++) {
			for (int block = 0; block < 2; block++) {
				// Bytes 64..71 of h0 carry the little-endian block index (0 or 1) and the lane
				// number, so each seeded block differs.
				le32(h0, 64, block);
				le32(h0, 68, lane);
				byte[] blockBytes = variable(1024, h0);
				int base = (lane * lanes + block) * WORDS;
				for (int word = 0; word < WORDS; word++) {
					memory[base + word] = Blake2b.le64(blockBytes, word * Long.BYTES);
				}
			}
		}
		// Filler receives lanes as the lane length and laneLanes as the segment length.
		Filler filler = new Filler(memory, parallelism, lanes, laneLanes, time, lanesTotal);
		for (int pass = 0; pass < time; pass++) {
			for (int slice = 0; slice < SLICES; slice++) {
				// Every lane finishes a slice before the next slice starts, so references into
				// other lanes only reach completed segments.
				for (int lane = 0; lane < parallelism; lane++) {
					// isInterrupted leaves the interrupt flag set for the caller.
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedIOException("Conversion interrupted");
					}
					filler.segment(pass, slice, lane);
				}
			}
		}
		// XOR the last block of every lane
		long[] finalBlock = new long[WORDS];
		for (int lane = 0; lane < parallelism; lane++) {
			int base = (lane * lanes + lanes - 1) * WORDS;
			for (int word = 0; word < WORDS; word++) {
				finalBlock[word] ^= memory[base + word];
			}
		}
		byte[] finalBytes = new byte[1024];
		for (int word = 0; word < WORDS; word++) {
			for (int b = 0; b < Long.BYTES; b++) {
				finalBytes[word * Long.BYTES + b] = (byte) (finalBlock[word] >>> (8 * b));
			}
		}
		return variable(tagLength, finalBytes);
	}

	/** Variable-length hash H' built from chained Blake2b digests. */
	private static byte[] variable(int length, byte[] input) {
		byte[] lengthPrefix = new byte[4];
		le32(lengthPrefix, 0, length);
		if (length <= 64) {
			return new Blake2b(length).update(lengthPrefix).update(input).digest();
		}
		byte[] output = new byte[length];
		byte[] digest = new Blake2b(64).update(lengthPrefix).update(input).digest();
		int position = 0;
		// Longer outputs keep the first 32 bytes of each 64-byte digest and rehash it; for 1024
		// bytes, thirty chunks fill 960 bytes and a last 64-byte digest fills the rest.
		while (length - position > 64) {
			System.arraycopy(digest, 0, output, position, 32);
			position += 32;
			digest = new Blake2b(Math.min(64, length - position)).update(digest).digest();
		}
		System.arraycopy(digest, 0, output, position, length - position);
		return output;
	}

	private static void le32(byte[] bytes, int offset, int value) {
		bytes[offset] = (byte) value;
		bytes[offset + 1] = (byte) (value >>> 8);
		bytes[offset + 2] = (byte) (value >>> 16);
		bytes[offset + 3] = (byte) (value >>> 24);
	}

	/**
	 * Holds the memory geometry and scratch blocks for one hash call; the shared scratch arrays
	 * allow only one thread per instance.
	 */
	private static final class Filler {
		private final long[] memory;
		private final int lanes;
		private final int laneLength;
		private final int segmentLength;
		private final int passes;
		private final int blocks;
		/**
		 * r and tmp are working copies inside fill; input is the address generator's counter
		 * block, and address holds its latest 128 pseudo-random values.
		 */
		private final long[] r = new long[WORDS];
		private final long[] tmp = new long[WORDS];
		private final long[] zero = new long[WORDS];
		private final long[] input = new long[WORDS];
		private final long[] address = new long[WORDS];

		Filler(long[] memory, int lanes, int laneLength, int segmentLength, int passes, int blocks) {
			this.memory = memory;
			this.lanes = lanes;
			this.laneLength = laneLength;
			this.segmentLength = segmentLength;
			this.passes = passes;
			this.blocks = blocks;
		}

		void segment(int pass, int slice, int lane) {
			// Argon2id uses data-independent addressing for the first half of the first pass
			boolean dataIndependent = pass == 0 && slice < 2;
			if (dataIndependent) {
				Arrays.fill(input, 0L);
				input[0] = pass;
				input[1] = lane;
				input[2] = slice;
				input[3] = blocks;
				input[4] = passes;
				input[5] = TYPE;
			}
			int startOffset = 0;
			if (pass == 0 && slice == 0) {
				startOffset = 2;
				// The first segment starts at j = 2, which skips the j % 128 == 0 refill, so the
				// first batch of addresses is made here.
				if (dataIndependent) {
					nextAddresses();
				}
			}
			int currentIndex = lane * laneLength + slice * segmentLength + startOffset;
			// The first block of a lane takes the lane's last block as its predecessor.
			int previousIndex = currentIndex % laneLength == 0
					? currentIndex + laneLength - 1
					: currentIndex - 1;
			for (int j = startOffset; j < segmentLength; j++, currentIndex++, previousIndex++) {
				// After that wrap, previousIndex has run past the lane end; with lane length 64,
				// current 1 would see previous 64, so it is reset to 0.
				if (currentIndex % laneLength == 1) {
					previousIndex = currentIndex - 1;
				}
				long pseudoRand;
				if (dataIndependent) {
					if (j % WORDS == 0) {
						nextAddresses();
					}
					pseudoRand = address[j % WORDS];
				} else {
					// Data-dependent mode takes the first word of the previous block.
					pseudoRand = memory[previousIndex * WORDS];
				}
				// The high 32 bits pick the lane; the first slice of pass 0 stays in its own lane
				// because no other lane has finished blocks yet.
				int refLane = (int) Long.remainderUnsigned(pseudoRand >>> 32, lanes);
				if (pass == 0 && slice == 0) {
					refLane = lane;
				}
				int refIndex = index(pass, slice, j, pseudoRand & 0xFFFF_FFFFL, refLane == lane);
				// From pass 1 on, the new block is XORed into the old contents instead of
				// replacing them.
				fill(memory, previousIndex * WORDS, memory, (refLane * laneLength + refIndex) * WORDS,
						memory, currentIndex * WORDS, pass > 0);
			}
		}

		/** Maps the low 32 bits of the pseudo-random value to a reference block within the lane. */
		private int index(int pass, int slice, int position, long pseudoRand, boolean sameLane) {
			long area;
			// area counts the candidate blocks: the finished blocks of the window, minus the
			// previous block in the same lane, or minus one at a segment's first position in
			// another lane.
			if (pass == 0) {
				if (slice == 0) {
					area = position - 1;
				} else if (sameLane) {
					area = (long) slice * segmentLength + position - 1;
				} else {
					area = (long) slice * segmentLength + (position == 0 ? -1 : 0);
				}
			} else {
				if (sameLane) {
					area = laneLength - segmentLength + position - 1;
				} else {
					area = laneLength - segmentLength + (position == 0 ? -1 : 0);
				}
			}
			// In later passes the window begins at the segment after the current one, or at 0 for
			// the last slice, and wraps modulo laneLength.
			long start = pass != 0 && slice != SLICES - 1 ? (long) (slice + 1) * segmentLength : 0;
			// Squaring the low 32 bits biases the choice toward recent blocks; at pass 0, slice 0,
			// position 2, area is 1, so the result is always block 0.
			return (int) ((start + (area - 1 - (area * ((pseudoRand * pseudoRand) >>> 32) >>> 32))) % laneLength);
		}

		private void nextAddresses() {
			input[6]++;
			// The address block is G applied twice with a zero block: G(zero, G(zero, input)).
			fill(zero, 0, input, 0, address, 0, false);
			// out aliases y here, which works because fill writes out only after r and tmp are
			// complete.
			fill(zero, 0, address, 0, address, 0, false);
		}

		/** Compression function G; with {@code withXor} the result is XORed into the existing output block. */
		private void fill(long[] x, int xOffset, long[] y, int yOffset, long[] out, int outOffset,
						  boolean withXor) {
			for (int k = 0; k < WORDS; k++) {
				r[k] = x[xOffset + k] ^ y[yOffset + k];
				// tmp keeps the pre-permutation value, plus the old contents when XORing, for the
				// final feed-forward.
				tmp[k] = withXor ? r[k] ^ out[outOffset + k] : r[k];
			}
			// Eight row rounds over runs of 16 consecutive words, then eight column rounds over
			// word pairs spaced 16 apart.
			for (int k = 0; k < 8; k++) {
				int base = 16 * k;
				round(base, base + 1, base + 2, base + 3, base + 4, base + 5, base + 6, base + 7,
						base + 8, base + 9, base + 10, base + 11, base + 12, base + 13, base + 14, base + 15);
			}
			for (int k = 0; k < 8; k++) {
				int base = 2 * k;
				round(base, base + 1, base + 16, base + 17, base + 32, base + 33, base + 48, base + 49,
						base + 64, base + 65, base + 80, base + 81, base + 96, base + 97, base + 112, base + 113);
			}
			for (int k = 0; k < WORDS; k++) {
				out[outOffset + k] = tmp[k] ^ r[k];
			}
		}

		private void round(int idx0, int idx1, int idx2, int idx3, int idx4, int idx5, int idx6, int idx7,
						   int idx8, int idx9, int idx10, int idx11, int idx12, int idx13, int idx14, int idx15) {
			g(idx0, idx4, idx8, idx12);
			g(idx1, idx5, idx9, idx13);
			g(idx2, idx6, idx10, idx14);
			g(idx3, idx7, idx11, idx15);
			g(idx0, idx5, idx10, idx15);
			g(idx1, idx6, idx11, idx12);
			g(idx2, idx7, idx8, idx13);
			g(idx3, idx4, idx9, idx14);
		}

		/**
		 * Rotations by 32, 24, 16 and 63 follow BLAKE2b mixing, with blamka in place of plain
		 * addition.
		 */
		private void g(int ia, int ib, int ic, int id) {
			r[ia] = blamka(r[ia], r[ib]);
			r[id] = Long.rotateRight(r[id] ^ r[ia], 32);
			r[ic] = blamka(r[ic], r[id]);
			r[ib] = Long.rotateRight(r[ib] ^ r[ic], 24);
			r[ia] = blamka(r[ia], r[ib]);
			r[id] = Long.rotateRight(r[id] ^ r[ia], 16);
			r[ic] = blamka(r[ic], r[id]);
			r[ib] = Long.rotateRight(r[ib] ^ r[ic], 63);
		}

		/**
		 * Adds twice the product of the low 32-bit halves; all arithmetic wraps modulo 2^64.
		 */
		private static long blamka(long x, long y) {
			return x + y + 2 * (x & 0xFFFF_FFFFL) * (y & 0xFFFF_FFFFL);
		}
	}
}
