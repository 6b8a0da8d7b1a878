package stirling.software.jpdfium.doc;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.Test;

import stirling.software.jpdfium.exception.JPDFiumException;
import stirling.software.jpdfium.panama.NativeRuntime;

/** Runs on the jpdfium library named by {@code -Djpdfium.library} (the stand-in in stubs/native). */
class PdfStructuralInspectorTest {

    @Test
    void describesTheDocumentStructure() throws Exception {
        assumeTrue(NativeRuntime.isAvailable() && PdfStructuralInspector.isSupported(), "jpdfium library not found");
        String json = PdfStructuralInspector.inspect(PdfMetadataEditorTest.pdf());
        assertTrue(json.startsWith("{"), json);
        assertTrue(json.contains("/Catalog") && json.contains("/Page"), json);
        assertThrows(JPDFiumException.class, () -> PdfStructuralInspector.inspect("no pdf".getBytes()));
    }
}
