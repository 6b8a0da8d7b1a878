package stirling.software.officeconvert.jpx;

import java.awt.image.Raster;

/** The decoded codestream components, each sample as the codestream holds it (palette indices unmapped). */
public final class JpxRaster {

    private final Raster raster;
    private final int[] depths;

    JpxRaster(Raster raster, int[] depths) {
        this.raster = raster;
        this.depths = depths;
    }

    public int width() {
        return raster.getWidth();
    }

    public int height() {
        return raster.getHeight();
    }

    public int components() {
        return Math.min(raster.getNumBands(), depths.length);
    }

    /** Bits per sample of a component. */
    public int depth(int component) {
        return depths[component];
    }

    public int imageSample(int component, int x, int y) {
        return raster.getSample(raster.getMinX() + x, raster.getMinY() + y, component);
    }
}
