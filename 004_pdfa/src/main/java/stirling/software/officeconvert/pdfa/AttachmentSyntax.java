/*
 * Scans raw bytes with a small state machine over comments, literal strings, hex strings,
 * dictionaries and arrays. It throws when nesting goes below zero or above 64, or when something
 * is still open at the end.
 */
package stirling.software.officeconvert.pdfa;

import java.io.IOException;

/**
 * Checks that an attachment object stream has balanced PDF delimiters.
 */
final class AttachmentSyntax {

	private AttachmentSyntax() {
	}

	/** Throws unless the stream leaves no open container or string at its end. */
	static void check(byte[] bytes) throws IOException {
		int depth = 0;
		int literal = 0;
		boolean comment = false;
		boolean hex = false;
		for (int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xff;
			if (comment) {
				comment = c != 10 && c != 13;
			} else if (literal > 0) {
				// A backslash escapes the next byte, so an escaped parenthesis does not change the
				// literal depth.
				if (c == 0x5C) {
					i++;
				} else if (c == 0x28) {
					literal++;
				} else if (c == 0x29) {
					literal--;
				}
			} else if (hex) {
				hex = c != 0x3E;
			} else if (c == 0x25) {
				comment = true;
			} else if (c == 0x28) {
				literal = 1;
			} else if (c == 0x3C && i + 1 < bytes.length && bytes[i + 1] == 0x3C) {
				depth++;
				i++;
			} else if (c == 0x3C) {
				hex = true;
			} else if (c == 0x3E && i + 1 < bytes.length && bytes[i + 1] == 0x3E) {
				depth--;
				i++;
			} else if (c == 0x5B) {
				depth++;
			} else if (c == 0x5D) {
				depth--;
			}
			// For example, "<< /A [1 2] >>" moves depth from 1 to 2 and back to 1, then to 0. A
			// stray "]" at depth 0 throws at once.
			if (depth > 64 || depth < 0) {
				throw new IOException("An attachment object stream is too deeply nested or invalid");
			}
		}
		if (depth != 0 || literal != 0 || hex) {
			throw new IOException("An attachment object stream has unbalanced delimiters");
		}
	}

}
