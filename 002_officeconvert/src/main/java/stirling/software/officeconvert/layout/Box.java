package stirling.software.officeconvert.layout;

/** A rectangle in page space, y growing downwards. */
public record Box(float x, float top, float right, float bottom) {

    float width() {
        return right - x;
    }

    float height() {
        return bottom - top;
    }

    /** The smallest box holding both. */
    Box union(Box o) {
        return new Box(Math.min(x, o.x), Math.min(top, o.top), Math.max(right, o.right), Math.max(bottom, o.bottom));
    }

    /** Whether the gap between the two, across and down, is at most {@code gap}. */
    boolean near(Box o, float gap) {
        return o.x - right <= gap && x - o.right <= gap && o.top - bottom <= gap && top - o.bottom <= gap;
    }
}
