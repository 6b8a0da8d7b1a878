/*
 * Converts EMU lengths, 12,700 per point, into float points.
 */
package stirling.software.officeconvert.topdf.pdf;

public final class Units {

    public static final long EMU_PER_POINT = 12_700L;

    private Units() {}

    public static float emu(long value) {
        return value / (float) EMU_PER_POINT;
    }
}
