package stirling.software.officeconvert.extract;

/** The vector drawing of a page that layout reads, in page space with y growing downwards. */
public final class PageGraphics {

    private PageGraphics() {}

    /** A straight stroke along one axis: at {@code pos} across it, from {@code start} to {@code end} along it. */
    public record Rule(boolean horizontal, float pos, float start, float end, float thickness, int rgb) {
        public float length() {
            return end - start;
        }
    }

    /** A filled rectangle. */
    public record Fill(float x, float top, float right, float bottom, int rgb) {}

    /** The bounds of another drawn shape: whether it has slanted lines and whether it has curves. */
    public record VectorMark(float x, float top, float right, float bottom, boolean diagonal, boolean curved) {
        public float width() {
            return right - x;
        }
    }
}
