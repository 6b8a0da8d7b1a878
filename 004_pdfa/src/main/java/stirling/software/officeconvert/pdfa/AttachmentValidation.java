/*
 * Parses attachment bytes with veraPDF for the given flavour and reports whether validation
 * passes. Parse or validation exceptions count as non-compliant, and interruption is checked
 * before and after the work.
 */
package stirling.software.officeconvert.pdfa;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.verapdf.gf.foundry.VeraGreenfieldFoundryProvider;
import org.verapdf.pdfa.Foundries;
import org.verapdf.pdfa.PDFAParser;
import org.verapdf.pdfa.VeraPDFFoundry;
import org.verapdf.pdfa.flavours.PDFAFlavour;

import stirling.software.officeconvert.extract.PdfFiles;

/** Checks PDF/A compliance of attachment bytes with veraPDF; any validation failure counts as non-compliant. */
final class AttachmentValidation {

	private AttachmentValidation() {
	}

	static boolean compliant(byte[] bytes, String profile) throws IOException {
		// The interruption check runs before the costly parse and again in the catch, so a
		// cancellation is not merely reported as non-compliance.
		PdfFiles.stopIfInterrupted();
		PDFAFlavour flavour = PDFAFlavour.fromString(profile);
		try {
			// Try-with-resources closes the parser even when validation throws.
			try (PDFAParser parser = Foundry.INSTANCE.createParser(new ByteArrayInputStream(bytes), flavour)) {
				return Foundry.INSTANCE.createValidator(flavour, false).validate(parser).isCompliant();
			}
		} catch (Exception e) {
			PdfFiles.stopIfInterrupted();
			return false;
		}
	}

	// Initialises the veraPDF foundry lazily, on first use
	private static final class Foundry {

		private static final VeraPDFFoundry INSTANCE = initialise();

		private static VeraPDFFoundry initialise() {
			VeraGreenfieldFoundryProvider.initialise();
			return Foundries.defaultInstance();
		}

	}

}
