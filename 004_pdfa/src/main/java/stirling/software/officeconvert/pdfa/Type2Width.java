package stirling.software.officeconvert.pdfa;

import java.util.ArrayList;
import java.util.List;

import stirling.software.officeconvert.fonts.CffCodec;

/**
 * Reads the advance width of a Type 2 (CFF) charstring: the width is an extra first operand of the
 * first operator, recognised by that operator's operand count. Errs on the side of a missing width.
 */
final class Type2Width {

    private Type2Width() {}

    /**
     * The width operand before the first operator; NaN when that operator carries no width, null
     * when the charstring ends first or the first operator cannot carry a width.
     */
    static Double operand(byte[] charString) {
        if (charString == null) {
            return null;
        }
        List<Double> stack = new ArrayList<>();
        int i = 0;
        while (i < charString.length) {
            int b = charString[i] & 0xFF;
            if (b == 28 && i + 2 < charString.length) {
                stack.add((double) (short) (((charString[i + 1] & 0xFF) << 8) | (charString[i + 2] & 0xFF)));
                i += 3;
            } else if (b >= 32 && b <= 246) {
                stack.add((double) (b - 139));
                i++;
            } else if (b >= 247 && b <= 254 && i + 1 < charString.length) {
                stack.add((double) CffCodec.twoByteInt(b, charString[i + 1] & 0xFF));
                i += 2;
            } else if (b == 255 && i + 4 < charString.length) {
                int v =
                        ((charString[i + 1] & 0xFF) << 24)
                                | ((charString[i + 2] & 0xFF) << 16)
                                | ((charString[i + 3] & 0xFF) << 8)
                                | (charString[i + 4] & 0xFF);
                stack.add(v / 65536.0);
                i += 5;
            } else {
                return width(b, stack);
            }
        }
        return null;
    }

    /**
     * The width placed before the operator, NaN when the operator carries none, or null when the
     * operator cannot carry one.
     */
    private static Double width(int op, List<Double> stack) {
        int n = stack.size();
        return switch (op) {
            case 1, 3, 18, 19, 20, 23 -> n % 2 == 1 ? stack.get(0) : Double.NaN;
            case 22, 4 -> n == 2 ? stack.get(0) : Double.NaN;
            case 21 -> n == 3 ? stack.get(0) : Double.NaN;
            case 14 -> n == 1 || n == 5 ? stack.get(0) : Double.NaN;
            default -> null;
        };
    }
}
