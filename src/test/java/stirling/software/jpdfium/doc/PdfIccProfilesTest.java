package stirling.software.jpdfium.doc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;

import org.junit.jupiter.api.Test;

/** Pure JVM; needs the bundled profile resource. */
class PdfIccProfilesTest {

    @Test
    void bundlesACompactCmykProfile() {
        assumeTrue(PdfIccProfiles.class.getResource("/icc/JPDFiumCompactCmyk.icc") != null,
                "bundled compact CMYK profile not on the class path");
        byte[] profile = PdfIccProfiles.compactCmyk();
        ICC_Profile icc = ICC_Profile.getInstance(profile);
        assertEquals(ColorSpace.TYPE_CMYK, icc.getColorSpaceType());
        assertEquals(4, icc.getNumComponents());
        byte[] again = PdfIccProfiles.compactCmyk();
        assertNotSame(profile, again);
        assertArrayEquals(profile, again);
    }
}
