package stirling.software.officeconvert.extract;

/** Reads the frame header (SOF) of JPEG data. */
public final class Jpeg {

    /** The frame's size in pixels and its number of colour components. */
    public record Frame(int width, int height, int components) {}

    private Jpeg() {}

    /**
     * The first frame header found by walking the markers from the start, or null when the data is
     * not JPEG or ends before a frame header.
     */
    public static Frame frame(byte[] data) {
        if (data == null || data.length < 4 || (data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xD8) {
            return null;
        }
        int pos = 2;
        while (pos + 3 < data.length) {
            if ((data[pos] & 0xFF) != 0xFF) {
                return null;
            }
            int marker = data[pos + 1] & 0xFF;
            if (marker == 0xFF) {
                // Fill bytes before a marker.
                pos++;
                continue;
            }
            if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                pos += 2;
                continue;
            }
            if (marker == 0xD9 || marker == 0xDA) {
                return null;
            }
            int length = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
            if (length < 2) {
                return null;
            }
            // SOF0..SOF15, except DHT (C4), JPG (C8) and DAC (CC).
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                if (pos + 9 >= data.length) {
                    return null;
                }
                int height = ((data[pos + 5] & 0xFF) << 8) | (data[pos + 6] & 0xFF);
                int width = ((data[pos + 7] & 0xFF) << 8) | (data[pos + 8] & 0xFF);
                int components = data[pos + 9] & 0xFF;
                return new Frame(width, height, components);
            }
            pos += 2 + length;
        }
        return null;
    }
}
