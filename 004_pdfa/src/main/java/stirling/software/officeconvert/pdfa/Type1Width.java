package stirling.software.officeconvert.pdfa;

import java.util.ArrayList;
import java.util.List;

import stirling.software.officeconvert.fonts.CffCodec;

/**
 * Reads the glyph advance width of a Type 1 charstring: the x width operand of an {@code hsbw}
 * (13) or {@code sbw} (12 7) operator, with {@code div} (12 12) evaluated on the way. Errs on the
 * side of a missing width: anything else before the width operator gives null.
 */
final class Type1Width {

    private Type1Width() {}

    static Double of(byte[] charString) {
        if (charString == null) {
            return null;
        }
        List<Double> stack = new ArrayList<>();
        int i = 0;
        while (i < charString.length) {
            int b = charString[i] & 0xFF;
            if (b >= 32 && b <= 246) {
                stack.add((double) (b - 139));
                i++;
            } else if (b >= 247 && b <= 254 && i + 1 < charString.length) {
                stack.add((double) CffCodec.twoByteInt(b, charString[i + 1] & 0xFF));
                i += 2;
            } else if (b == 255 && i + 4 < charString.length) {
                stack.add(
                        (double)
                                (((charString[i + 1] & 0xFF) << 24)
                                        | ((charString[i + 2] & 0xFF) << 16)
                                        | ((charString[i + 3] & 0xFF) << 8)
                                        | (charString[i + 4] & 0xFF)));
                i += 5;
            } else if (b == 12 && i + 1 < charString.length && (charString[i + 1] & 0xFF) == 12) {
                if (stack.size() < 2) {
                    return null;
                }
                double divisor = stack.remove(stack.size() - 1);
                double dividend = stack.remove(stack.size() - 1);
                if (divisor == 0) {
                    return null;
                }
                stack.add(dividend / divisor);
                i += 2;
            } else if (b == 13) {
                return stack.size() == 2 ? stack.get(1) : null;
            } else if (b == 12 && i + 1 < charString.length && (charString[i + 1] & 0xFF) == 7) {
                return stack.size() == 4 ? stack.get(2) : null;
            } else {
                return null;
            }
        }
        return null;
    }
}
