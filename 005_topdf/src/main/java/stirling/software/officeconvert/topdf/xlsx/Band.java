package stirling.software.officeconvert.topdf.xlsx;

import java.util.function.IntToDoubleFunction;

/**
 * A run of tracks (rows or columns) from first to last with their offsets from the start of
 * first; the size of any track, inside or outside the run, comes from the given function.
 */
final class Band {
    final int first;
    final int last;
    private final IntToDoubleFunction sizes;
    private final double[] starts;

    Band(int first, int last, IntToDoubleFunction sizes) {
        this.first = first;
        this.last = last;
        this.sizes = sizes;
        this.starts = new double[last - first + 2];
        for (int i = first; i <= last; i++) {
            starts[i - first + 1] = starts[i - first] + sizes.applyAsDouble(i);
        }
    }

    /** The size of a track. */
    double size(int index) {
        return sizes.applyAsDouble(index);
    }

    /** The offset of a track from first to last + 1. */
    double start(int index) {
        return starts[index - first];
    }

    /** The length of the whole run. */
    double length() {
        return starts[starts.length - 1];
    }
}
