package stirling.software.officeconvert.extract;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.font.PDType3CharProc;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;

/**
 * Estimates how far a Type 3 font's painted glyphs are scaled from nominal, from the ink height
 * of its capitals, or of its lower-case letters when no capitals can be measured.
 */
final class Type3Size {

    private Type3Size() {
    }

    /**
     * The font's scale relative to nominal: measured from capitals, else lower-case letters; 1 when
     * unmeasurable or within the normal range.
     */
    static float scale(PDType3Font font, UnmappedGlyphs owner) {
        try {
            float caps = top(font, owner, CAPITALS);
            float scale = caps > 0 ? caps / CAP_EM : top(font, owner, SMALL) / X_EM;
            // Only a scale outside this range is applied.
            return scale > 0 && Float.isFinite(scale) && (scale < 1 / 3f || scale > 3) ? scale : 1;
        } catch (RuntimeException e) {
            return 1;
        }
    }

    private static float top(PDType3Font font, UnmappedGlyphs owner, String letters) {
        Encoding encoding = font.getEncoding();
        if (encoding == null || font.getCharProcs() == null) return 0;
        // Heights are only read from an unsheared font matrix.
        AffineTransform matrix = font.getFontMatrix().createAffineTransform();
        if (matrix.getShearX() != 0 || matrix.getShearY() != 0) return 0;
        List<Float> tops = new ArrayList<>();
        for (Map.Entry<Integer, String> e : encoding.getCodeToNameMap().entrySet()) {
            int code = e.getKey();
            String text = font.toUnicode(code, TextPositions.GLYPHS);
            if (text == null || text.length() != 1 || letters.indexOf(text.charAt(0)) < 0) continue;
            if (!font.getCharProcs().containsKey(COSName.getPDFName(e.getValue()))) continue;
            PDType3CharProc proc = font.getCharProc(code);
            GeneralPath ink = proc == null ? null : Type3Ink.of(proc, owner);
            if (ink == null) continue;
            java.awt.geom.Rectangle2D box = ink.getBounds2D();
            if (box.isEmpty()) continue;
            float height = (float) Math.max(box.getMaxY(), -box.getMinY());
            if (height > 0) tops.add(height);
            if (tops.size() >= SAMPLE) break;
        }
        if (tops.size() < AGREEING) return 0; // too few samples to agree
        float[] sorted = new float[tops.size()];
        for (int i = 0; i < sorted.length; i++) sorted[i] = tops.get(i);
        Arrays.sort(sorted);
        // The median, accepted only when enough samples lie within SPREAD of it.
        float middle = sorted[sorted.length / 2];
        int agreeing = 0;
        for (float top : sorted) if (top <= middle * SPREAD && top * SPREAD >= middle) agreeing++;
        return agreeing >= AGREEING ? middle : 0;
    }

    // Letters whose tops reach the cap height or the x-height.
    private static final String CAPITALS = "HEFIKLTNMZXUVWAY";
    private static final String SMALL = "xzvwumnrc";
    private static final float CAP_EM = 0.7f;
    private static final float X_EM = 0.5f;
    private static final int SAMPLE = 6;
    private static final float LOW = 1 / 3f;
    private static final float HIGH = 3;
    /** Samples that must agree with the median. */
    private static final int AGREEING = 3;
    /** Largest ratio between a sample and the median that still counts as agreeing. */
    private static final float SPREAD = 1.3f;
}
