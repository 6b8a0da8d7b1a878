package stirling.software.officeconvert.topdf.pdf;

/** The share of a picture cut off at each edge, 0..1 of its width or height. */
public record Crop(float left, float top, float right, float bottom) {

    public static final Crop NONE = new Crop(0, 0, 0, 0);

    public boolean none() {
        return left == 0 && top == 0 && right == 0 && bottom == 0;
    }
}
