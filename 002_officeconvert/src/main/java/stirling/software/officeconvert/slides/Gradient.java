package stirling.software.officeconvert.slides;

/**
 * A gradient fill: linear at {@code angle} degrees, or radial from the centre; {@code stops} are
 * positions 0..1 and {@code colours} their 0xRRGGBB colours.
 */
public record Gradient(boolean radial, float angle, float[] stops, int[] colours) {}
