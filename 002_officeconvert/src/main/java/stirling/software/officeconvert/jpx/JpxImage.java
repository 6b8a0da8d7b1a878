package stirling.software.officeconvert.jpx;

/**
 * A decoded JPEG 2000 image: the codestream's samples, whether the JP2 header maps them through a
 * palette, and the channel definitions ({channel, type, association} each), or null without a cdef box.
 */
public record JpxImage(JpxRaster raster, boolean palette, int[][] channelDefinitions) {}
