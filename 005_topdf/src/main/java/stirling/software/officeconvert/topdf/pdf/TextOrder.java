/*
 * Reorders a page's text pieces into reading order one line at a time, and merges neighbouring
 * right-to-left pieces into single text blocks where it can. reading groups consecutive pieces
 * into rows with sameLine, classifies each piece with strong and kind, and picks the row's
 * direction with rightToLeft. Rows with any right-to-left text are reordered by order, a reduced
 * bidirectional level pass. visualRuns then flips back runs whose glyphs already sit in display
 * order and flags them so joined can merge their operator strings. Rows only form from consecutive
 * pieces, so the input must be in content order.
 */
package stirling.software.officeconvert.topdf.pdf;

import java.util.ArrayList;
import java.util.List;

final class TextOrder {

    /**
     * Besides naming a kind, 0 means "no strong piece found" in rightToLeft.
     */
    static final int NEUTRAL = 0;
    static final int LEFT = 1;
    static final int RIGHT = 2;
    static final int NUMBER = 3;

    /**
     * One drawn text fragment: ops is a self-contained operator string and x0 to x1 its horizontal
     * extent; visual is read by visualRuns and kept when pieces join.
     */
    record Piece(
            String ops,
            float x0,
            float x1,
            float baseline,
            float size,
            String text,
            boolean upright,
            boolean visual) {}

    private TextOrder() {}

    static List<Piece> reading(List<Piece> content) {
        List<Piece> ordered = new ArrayList<>(content.size());
        int start = 0;
        // Running i up to size flushes the last row at i == size; an empty list returns empty
        // without entering the loop.
        for (int i = 1; i <= content.size(); i++) {
            if (i == content.size() || !sameLine(content.get(i - 1), content.get(i))) {
                List<Piece> row = content.subList(start, i);
                int[] kinds = new int[row.size()];
                int strongLeft = 0;
                int strongRight = 0;
                for (int k = 0; k < kinds.length; k++) {
                    String text = row.get(k).text();
                    int left = strong(text, false);
                    int right = strong(text, true);
                    strongLeft += left;
                    strongRight += right;
                    kinds[k] = kind(text, left, right);
                }
                // Rows with no right-to-left characters skip reordering and keep content order.
                boolean rightToLeft =
                        strongRight == 0
                                ? false
                                : rightToLeft(kinds, strongLeft, strongRight);
                int[] sequence =
                        strongRight == 0
                                ? identity(kinds.length)
                                : order(kinds, rightToLeft);
                boolean[] joined = new boolean[sequence.length];
                visualRuns(row, kinds, sequence, joined);
                for (int k = 0; k < sequence.length; k++) {
                    // A flagged piece merges into the one just emitted, its predecessor in this
                    // row; when joined returns null both stay separate.
                    Piece previous =
                            joined[k]
                                    ? joined(ordered.get(ordered.size() - 1), row.get(sequence[k]))
                                    : null;
                    if (previous != null) {
                        ordered.set(ordered.size() - 1, previous);
                    } else {
                        ordered.add(row.get(sequence[k]));
                    }
                }
                start = i;
            }
        }
        return ordered;
    }

    /**
     * A row that starts and ends with the same strong kind takes that direction; otherwise the
     * larger character count wins and a tie goes right-to-left, so LEFT…RIGHT with 5 left and 3
     * right characters reads left-to-right.
     */
    static boolean rightToLeft(int[] kinds, int strongLeft, int strongRight) {
        int first = 0;
        int last = 0;
        for (int kind : kinds) {
            if (kind == LEFT || kind == RIGHT) {
                first = first == 0 ? kind : first;
                last = kind;
            }
        }
        if (first != last || first == 0) {
            return strongRight >= strongLeft;
        }
        return first == RIGHT;
    }

    /**
     * With size 12, the baselines may differ by at most 6, and the next piece may start at most
     * 0.5 left of the previous start and at most 48 past its end.
     */
    static boolean sameLine(Piece left, Piece right) {
        float size = Math.max(left.size(), right.size());
        return left.upright()
                && right.upright()
                && Math.abs(left.baseline() - right.baseline()) <= size / 2f
                && right.x0() >= left.x0() - 0.5f
                && right.x0() <= left.x1() + size * 4;
    }

    // Assigns embedding levels per piece, then reverses runs from the highest level down.
    static int[] order(int[] types, boolean rightToLeft) {
        int count = types.length;
        int[] level = new int[count];
        int maxLevel = 0;
        for (int i = 0; i < count; i++) {
            int type = types[i];
            // A neutral takes its nearest strong neighbours' direction when both sides agree,
            // otherwise the row's; numbers count as right-to-left here.
            if (type == NEUTRAL) {
                int before = side(types, i, -1, rightToLeft);
                int after = side(types, i, 1, rightToLeft);
                type = before == after ? before : rightToLeft ? RIGHT : LEFT;
            }
            // Right-to-left is level 1; left-to-right is 0, or 2 in a right-to-left row; numbers
            // get 2 in such a row or beside right-to-left text.
            level[i] =
                    switch (type) {
                        case RIGHT -> 1;
                        case NUMBER -> rightToLeft || nextTo(types, i, RIGHT) ? 2 : 0;
                        default -> rightToLeft ? 2 : 0;
                    };
            maxLevel = Math.max(maxLevel, level[i]);
        }
        int[] sequence = identity(count);
        // Thresholds rise from 1, reversing each maximal run at or above them; because levels move
        // with their pieces, higher runs are reversed at mirrored spots, ending as if highest runs
        // went first. Kinds LEFT, RIGHT, RIGHT in a left-to-right row give levels 0,1,1 and order
        // 0,2,1.
        for (int threshold = 1; threshold <= maxLevel; threshold++) {
            for (int i = 0; i < count; i++) {
                if (level[i] < threshold) {
                    continue;
                }
                int end = i;
                while (end < count && level[end] >= threshold) {
                    end++;
                }
                for (int left = i, right = end - 1; left < right; left++, right--) {
                    int value = sequence[left];
                    sequence[left] = sequence[right];
                    sequence[right] = value;
                    int movedLevel = level[left];
                    level[left] = level[right];
                    level[right] = movedLevel;
                }
                // The loop's i++ then steps past end, which is below the threshold or past the
                // array.
                i = end;
            }
        }
        return sequence;
    }

    // Restores runs of already visually ordered right-to-left pieces and marks them for joining.
    static void visualRuns(List<Piece> row, int[] kinds, int[] sequence, boolean[] joined) {
        // A run is a stretch whose indices fall by one each step, pieces order reversed from
        // adjacent content, all visual right-to-left, marks or blank.
        for (int i = 0; i < sequence.length; ) {
            int end = i + 1;
            while (end < sequence.length
                    && sequence[end] == sequence[end - 1] - 1
                    && visualRight(row, kinds, sequence[end])
                    && visualRight(row, kinds, sequence[end - 1])) {
                end++;
            }
            int first = i;
            int last = end - 1;
            // Blank ends are trimmed so they keep their reordered place and are never joined.
            while (first < last && blank(row.get(sequence[first]))) {
                first++;
            }
            while (last > first && blank(row.get(sequence[last]))) {
                last--;
            }
            boolean right = false;
            for (int k = first; k <= last; k++) {
                right |= kinds[sequence[k]] == RIGHT && row.get(sequence[k]).visual();
            }
            // Runs of two or more pieces containing a visual right-to-left piece go back to
            // content order; each piece after the first is flagged to join its predecessor.
            if (right && first < last) {
                for (int left = first, rightEnd = last; left < rightEnd; left++, rightEnd--) {
                    int value = sequence[left];
                    sequence[left] = sequence[rightEnd];
                    sequence[rightEnd] = value;
                }
                for (int k = first + 1; k <= last; k++) {
                    joined[k] = true;
                }
            }
            i = end;
        }
    }

    /**
     * Empty text is not blank; only non-empty whitespace counts.
     */
    private static boolean blank(Piece piece) {
        return !piece.text().isEmpty() && piece.text().isBlank();
    }

    static Piece joined(Piece left, Piece right) {
        String first = left.ops();
        String second = right.ops();
        int body = second.indexOf("BT\n");
        // Each piece must be one q, BT…ET, Q block without a gs operator; otherwise null tells the
        // caller to keep both.
        if (!(single(first)
                && single(second)
                && !first.contains(" gs\n")
                && !second.contains(" gs\n"))) {
            return null;
        }
        // Drops the first's closing ET and Q, inserts the second's setup from between q and BT,
        // resets spacing, scaling, render mode and rise so the first's values do not apply, then
        // appends the second's text operators.
        String merged = first.substring(
                        0, first.length() - "ET\nQ\n".length())
                + second.substring("q\n".length(), body)
                + "0 Tc 0 Tw 100 Tz 0 Tr 0 Ts\n"
                + second.substring(body + "BT\n".length());
        // Bounds widen to cover both; baseline, size and upright come from the left piece.
        return new Piece(
                merged,
                Math.min(left.x0(), right.x0()),
                Math.max(left.x1(), right.x1()),
                left.baseline(),
                left.size(),
                left.text() + right.text(),
                left.upright(),
                left.visual() || right.visual());
    }

    private static boolean single(String ops) {
        int begin = ops.indexOf("BT\n");
        return ops.startsWith("q\n")
                && ops.endsWith("ET\nQ\n")
                && begin > 0
                && ops.indexOf("BT\n", begin + 1) < 0
                && ops.indexOf("ET\n") == ops.length() - "ET\nQ\n".length();
    }

    private static boolean visualRight(List<Piece> row, int[] kinds, int index) {
        String text = row.get(index).text();
        return kinds[index] == RIGHT && row.get(index).visual()
                || marks(text)
                || blank(row.get(index));
    }

    static boolean marks(String text) {
        // True for non-empty text made only of nonspacing or enclosing marks, such as detached
        // combining accents.
        return !text.isEmpty()
                && text.codePoints().allMatch(
                        value -> switch (Character.getType(value)) {
                            case Character.NON_SPACING_MARK,
                                    Character.ENCLOSING_MARK ->
                                    true;
                            default -> false;
                        });
    }

    private static int side(int[] types, int index, int direction, boolean rightToLeft) {
        // NUMBER reports RIGHT here, and running off the row yields the row's direction.
        for (int i = index + direction; i >= 0 && i < types.length; i += direction) {
            if (types[i] != NEUTRAL) {
                return types[i] == LEFT ? LEFT : RIGHT;
            }
        }
        return rightToLeft ? RIGHT : LEFT;
    }

    private static boolean nextTo(int[] types, int index, int side) {
        // Looks at the nearest LEFT or RIGHT piece on each side, skipping numbers and neutrals;
        // either side matching gives true.
        for (int direction = -1; direction <= 1; direction += 2) {
            for (int i = index + direction; i >= 0 && i < types.length; i += direction) {
                if (types[i] == LEFT || types[i] == RIGHT) {
                    if (types[i] == side) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    static int kind(String text, int strongLeft, int strongRight) {
        // Mixed text takes the direction of its first strong character; the digit scan below runs
        // only when neither count is positive.
        if (strongRight > 0 && strongLeft == 0) {
            return RIGHT;
        }
        if (strongLeft > 0 && strongRight == 0) {
            return LEFT;
        }
        if (strongLeft > 0) {
            for (int i = 0; i < text.length(); ) {
                int value = text.codePointAt(i);
                if (isRight(value)) {
                    return RIGHT;
                }
                if (Character.getDirectionality(value) == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                    return LEFT;
                }
                i += Character.charCount(value);
            }
        }
        for (int i = 0; i < text.length(); ) {
            int value = text.codePointAt(i);
            if (Character.isDigit(value)) {
                return NUMBER;
            }
            i += Character.charCount(value);
        }
        return NEUTRAL;
    }

    /**
     * Counts code points once each, surrogate pairs included, as strong left-to-right or, with
     * right set, right-to-left or Arabic.
     */
    private static int strong(String text, boolean right) {
        int count = 0;
        for (int i = 0; i < text.length(); ) {
            int value = text.codePointAt(i);
            if (right ? isRight(value)
                    : Character.getDirectionality(value) == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                count++;
            }
            i += Character.charCount(value);
        }
        return count;
    }

    private static boolean isRight(int value) {
        byte direction = Character.getDirectionality(value);
        return direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    private static int[] identity(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i;
        }
        return values;
    }
}
