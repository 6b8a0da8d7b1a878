/*
 * Walks the document's objects through CosWalk, and strips private use code points from the
 * ActualText string of each dictionary it is handed. It then adds a single warning to the report
 * when at least one dictionary was rewritten.
 */
package stirling.software.officeconvert.pdfa;

import java.io.IOException;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * PDF/A-4 bars private use characters in {@code ActualText}; drop them.
 */
final class ActualTexts {

	private static final COSName ACTUAL_TEXT = COSName.getPDFName("ActualText");

	private ActualTexts() {
	}

	static void run(PDDocument doc, Report report) throws IOException {
		// A one-element array serves as the flag because the lambda can only capture effectively
		// final locals.
		boolean[] changed = {false};
		CosWalk.walk(doc, b -> {
			if (b instanceof COSDictionary d && stripPrivateUse(d)) {
				changed[0] = true;
			}
		});
		if (changed[0]) {
			report.warn("Removed private use characters from ActualText, which PDF/A-4 does not allow");
		}
	}

	/** Strip private use code points from the dictionary's ActualText; returns whether it was rewritten. */
	static boolean stripPrivateUse(COSDictionary d) {
		if (!(d.getDictionaryObject(ACTUAL_TEXT) instanceof COSString s)) {
			return false;
		}
		String text = s.getString();
		StringBuilder kept = new StringBuilder(text.length());
		text.codePoints().filter(cp -> !privateUse(cp)).forEach(kept::appendCodePoint);
		// Filtering only ever removes code points, so equal UTF-16 lengths mean nothing was
		// dropped. For example, "A" followed by U+E000 has length 2 and becomes "A" with length 1,
		// so it is rewritten.
		if (kept.length() == text.length()) {
			return false;
		}
		// When every code point was private use, the entry is removed rather than left as an empty
		// string.
		if (kept.isEmpty()) {
			d.removeItem(ACTUAL_TEXT);
		} else {
			d.setItem(ACTUAL_TEXT, new COSString(kept.toString()));
		}
		return true;
	}

	private static boolean privateUse(int cp) {
		// These are the Basic Multilingual Plane private use area and planes 15 and 16. Each of
		// the last two ranges ends at FFFD, so the final two code points of those planes are not
		// treated as private use.
		return (cp >= 0xE000 && cp <= 0xF8FF)
				|| (cp >= 0xF0000 && cp <= 0xFFFFD)
				|| (cp >= 0x100000 && cp <= 0x10FFFD);
	}

}
