package stirling.software.officeconvert.jpx;

import java.awt.Rectangle;

/**
 * How a JPEG 2000 image is decoded: the number of resolution levels dropped (0 for full size), the
 * region to decode (null for all of it) and the most bytes the decoded samples may take.
 */
public record JpxOptions(int reduce, Rectangle region, long maxBytes) {}
