/*
 * Holds work arrays that callers keep across uses instead of reallocating them each time.
 */
package stirling.software.officeconvert.optimize;

/** Reusable work buffers, grown on demand. */
final class Scratch {
    char[] pairs = new char[0];
    int[] start = new int[0];
    double[] cost = new double[0];
    char[] length = new char[0];
    char[] dist = new char[0];
    char[] same = new char[0];

    /**
     * Replaces cost, length and dist together when cost is too short, discarding their contents.
     */
    void fit(int items) {
        if (cost.length < items) {
            cost = new double[items];
            length = new char[items];
            dist = new char[items];
        }
    }
}
