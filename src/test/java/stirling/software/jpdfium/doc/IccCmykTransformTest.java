/*
 * Checks that an IccCmykTransform built from the compact CMYK profile has a lookup table of grid
 * cubed entries of four bytes each. It also checks that white maps to almost no ink and black to a
 * strong K channel, and that an sRGB profile is refused with JPDFiumException.
 */
package stirling.software.jpdfium.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;

import org.junit.jupiter.api.Test;

import stirling.software.jpdfium.exception.JPDFiumException;

/** Pure JVM colour management; needs no native library. */
class IccCmykTransformTest {

    @Test
    void mapsRgbThroughTheCmykProfile() {
        IccCmykTransform xform = new IccCmykTransform(PdfIccProfiles.compactCmyk());
        int grid = IccCmykTransform.lutGrid();
        // With a grid of 17, for instance, the table holds 17 × 17 × 17 × 4 = 19,652 bytes.
        assertEquals(grid * grid * grid * 4, xform.lutBytes().length);
        int[] white = new int[4];
        int[] black = new int[4];
        xform.toCmyk(255, 255, 255, white);
        xform.toCmyk(0, 0, 0, black);
        assertTrue(white[0] + white[1] + white[2] + white[3] < 20, "white takes almost no ink");
        assertTrue(black[3] > 128, "black takes heavy K");
        assertThrows(JPDFiumException.class,
                () -> new IccCmykTransform(ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData()));
    }
}
