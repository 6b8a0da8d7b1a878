package stirling.software.officeconvert.table;

/** Near-white and near-black tests on packed RGB colours. */
final class Colours {

    private Colours() {}

    /** Every channel at least 245 of 255. */
    static boolean isNearWhite(int rgb) {
        return red(rgb) >= 245 && green(rgb) >= 245 && blue(rgb) >= 245;
    }

    /** Every channel below 48 of 255. */
    static boolean isNearBlack(int rgb) {
        return red(rgb) < 48 && green(rgb) < 48 && blue(rgb) < 48;
    }

    private static int red(int rgb) {
        return (rgb >> 16) & 0xFF;
    }

    private static int green(int rgb) {
        return (rgb >> 8) & 0xFF;
    }

    private static int blue(int rgb) {
        return rgb & 0xFF;
    }
}
