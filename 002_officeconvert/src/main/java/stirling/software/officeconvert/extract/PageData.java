package stirling.software.officeconvert.extract;

/** What a page yields beside its glyphs. */
public final class PageData {

    private PageData() {}

    /** A link area in page space (y grows downwards): a URI, or else a target page. */
    public record Link(float x, float top, float width, float height, String uri, int targetPage) {

        public float right() {
            return x + width;
        }

        public float bottom() {
            return top + height;
        }
    }
}
