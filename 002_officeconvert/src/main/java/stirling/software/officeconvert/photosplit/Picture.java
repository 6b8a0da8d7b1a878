package stirling.software.officeconvert.photosplit;

/** A scan being cut, read pixel by pixel. */
interface Picture {
    int width();

    int height();

    /** Packed RGB of a pixel. */
    int rgb(int x, int y);

    /** Whether the picture is grayscale. */
    boolean gray();
}
