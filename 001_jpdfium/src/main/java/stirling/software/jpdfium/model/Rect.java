package stirling.software.jpdfium.model;

/**
 * A rectangle in PDF user space (points, origin at the lower left), as stored in a page box.
 *
 * @param left   lower-left x
 * @param bottom lower-left y
 * @param right  upper-right x
 * @param top    upper-right y
 */
public record Rect(float left, float bottom, float right, float top) {}
