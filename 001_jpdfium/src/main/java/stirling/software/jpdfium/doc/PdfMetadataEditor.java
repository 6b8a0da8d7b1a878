package stirling.software.jpdfium.doc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import stirling.software.jpdfium.exception.JPDFiumException;
import stirling.software.jpdfium.panama.OutputTransaction;
import stirling.software.jpdfium.panama.QpdfLib;

/**
 * Document-information (metadata) editor backed by qpdf's {@code setDocInfo}.
 */
public final class PdfMetadataEditor {

	/** Standard document-information dictionary keys. */
	public static final String TITLE = "Title";

	public static final String AUTHOR = "Author";
	public static final String SUBJECT = "Subject";
	public static final String KEYWORDS = "Keywords";
	public static final String CREATOR = "Creator";
	public static final String PRODUCER = "Producer";
	public static final String CREATION_DATE = "CreationDate";

	public static final String MOD_DATE = "ModDate";

	private PdfMetadataEditor() {
	}

	/** True when the linked qpdf supports document-information editing. */
	public static boolean isSupported() {
		return QpdfLib.isSetDocInfoSupported();
	}

	/**
	 * Returns the document with the supplied document-information fields applied.
	 *
	 * @param input PDF bytes.
	 * @param fields document-information fields to apply.
	 * @param password document password, or {@code null}.
	 */
	public static byte[] update(byte[] input, java.util.Map<String, String> fields, String password) {
		return QpdfLib.setDocInfo(input, fields, password);
	}

	/** Same as {@link #update(byte[], java.util.Map, String)} without a password. */
	public static byte[] update(byte[] input, java.util.Map<String, String> fields) {
		return QpdfLib.setDocInfo(input, fields, null);
	}

	/** Same as {@link #update(Path, Path, java.util.Map, String)} without a password. */
	public static void update(Path input, Path output, java.util.Map<String, String> fields) throws IOException {
		update(input, output, fields, null);
	}

	/**
	 * Updates document information from one file to another. Uses qpdf's native file operation when
	 * available; otherwise edits the document in memory and publishes it through an output
	 * transaction.
	 */
	public static void update(Path input, Path output, java.util.Map<String, String> fields, String password)
			throws IOException {
		if (QpdfLib.isSetDocInfoFileSupported()) {
			if (!QpdfLib.setDocInfoToFile(input, output, fields, password)) {
				throw new JPDFiumException("qpdf metadata update failed for " + input);
			}
			return;
		}
		byte[] result = update(Files.readAllBytes(input), fields, password);
		if (result == null) {
			throw new JPDFiumException("qpdf metadata update produced no output");
		}
		try (OutputTransaction tx = OutputTransaction.begin(output)) {
			Files.write(tx.staging(), result);
			tx.publish(null);
		}
	}
}
