package stirling.software.officeconvert.topdf;

/** Memory figures for inputs whose work is known from one stored size. */
final class Footprint {
    /** Cap on the decoded-picture term, the same bound the XPS estimate uses for pictures. */
    static final long MAX_PICTURE_BYTES = 128_000_000L;

    private Footprint() {}

    /**
     * A legacy Publisher or Visio file drawn from the preview in its summary stream: the stream
     * and the picture lifted out of it are held as bytes (three copies on the way through the
     * clipboard framing), and the decoded raster takes up to sixteen times the stored picture.
     * Example: a 1 MB summary gives 3 MB plus 16 MB.
     */
    static long legacy(long summaryBytes) {
        long bytes = Math.max(0, summaryBytes);
        return 3 * bytes + Math.min(16 * bytes, MAX_PICTURE_BYTES);
    }
}
