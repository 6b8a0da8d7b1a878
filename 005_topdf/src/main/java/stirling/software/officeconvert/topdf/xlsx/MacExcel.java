/*
 * Reports whether a workbook package was saved by Excel for Mac. It follows the package-level
 * extended-properties relationship to its part and parses that part's XML. It then tests the
 * trimmed Application text for the Mac Excel stamp. Read or parse failures yield false, while
 * interruption propagates.
 */
package stirling.software.officeconvert.topdf.xlsx;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.w3c.dom.Element;

import stirling.software.officeconvert.topdf.io.Dom;
import stirling.software.officeconvert.topdf.io.OfficeZip;
import stirling.software.officeconvert.topdf.io.Relationship;

/** Detects workbooks whose extended properties (app.xml) carry the Application stamp
 *  of Excel for Mac. */
final class MacExcel {

    private MacExcel() {
    }

    static boolean saved(OfficeZip zip) throws InterruptedIOException {
        try {
            Relationship ext = zip.packageRelationships().first("extended-properties");
            // A missing relationship, target or part means "not Mac-saved", not an error.
            if (ext == null || ext.part() == null || !zip.exists(ext.part())) {
                return false;
            }
            Element app = Dom.kid(zip.xml(ext).getDocumentElement(), "Application");
            return app != null && app.getTextContent().trim().startsWith("Microsoft Macintosh Excel");
        } catch (InterruptedIOException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            return false; // unreadable or malformed properties: not recognised
        }
    }
}
