/*
 * Walks every slide, slide master and title master of a slide show and rewrites full-focus shade
 * fills so that their colour stops run in the opposite order while the stop positions stay put.
 * Each sheet's background record is handled first, then its shapes, descending into groups. One
 * reference-identity set, shared across all sheets, records every fill record already handled. A
 * background or shape whose record throws is skipped so the rest of the document is still
 * processed.
 */
package stirling.software.officeconvert.topdf.ppt;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.poi.ddf.AbstractEscherOptRecord;
import org.apache.poi.ddf.EscherArrayProperty;
import org.apache.poi.ddf.EscherPropertyTypes;
import org.apache.poi.ddf.EscherSimpleProperty;
import org.apache.poi.hslf.usermodel.HSLFBackground;
import org.apache.poi.hslf.usermodel.HSLFGroupShape;
import org.apache.poi.hslf.usermodel.HSLFShape;
import org.apache.poi.hslf.usermodel.HSLFSheet;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.util.LittleEndian;

/**
 * Static-only helper; the private constructor blocks instantiation.
 */
final class ShadeTables {

    /**
     * Deepest group nesting followed; levels 0 through 64 are visited and anything below is
     * ignored, bounding the recursion.
     */
    private static final int MAX_DEPTH = 64;
    private static final int SHADE = 0x0004;
    private static final int LINEAR_SHADE = 0x0007;
    private static final int FULL_FOCUS = 100;
    /**
     * Byte size of one shade-colour entry: a 4-byte colour at offset 0 followed by a 4-byte
     * position at offset 4.
     */
    private static final int ENTRY = 8;

    private ShadeTables() {}

    // reverses the colors of every shade fill with full focus on slides,
    // slide masters and title masters, keeping each entry's position
    static void apply(HSLFSlideShow slideShow) {
        // Identity-based so records are told apart by reference; one set spans all three sheet
        // lists.
        Set<AbstractEscherOptRecord> rewritten =
                Collections.newSetFromMap(new IdentityHashMap<>());

        for (HSLFSheet sheet : slideShow.getSlides()) {
            sheet(sheet, rewritten);
        }
        for (HSLFSheet sheet : slideShow.getSlideMasters()) {
            sheet(sheet, rewritten);
        }
        for (HSLFSheet sheet : slideShow.getTitleMasters()) {
            sheet(sheet, rewritten);
        }
    }

    private static void sheet(HSLFSheet sheet, Set<AbstractEscherOptRecord> rewritten) {
        try {
            HSLFBackground background = sheet.getBackground();
            if (background != null) {
                fix(background.getEscherOptRecord(), rewritten);
            }
        } catch (RuntimeException ignored) {
            // an unreadable background must not keep the shapes from
            // being processed
        } finally {
            shapes(sheet.getShapes(), rewritten, 0);
        }
    }

    private static void shapes(
            List<HSLFShape> shapes, Set<AbstractEscherOptRecord> rewritten, int depth) {
        // A null list, such as from a group without children, ends the walk quietly.
        if (shapes == null || depth > MAX_DEPTH) {
            return;
        }
        for (HSLFShape shape : shapes) {
            // A group's children are handled before the group's own record.
            if (shape instanceof HSLFGroupShape group) {
                shapes(group.getShapes(), rewritten, depth + 1);
            }
            try {
                fix(shape.getEscherOptRecord(), rewritten);
            } catch (RuntimeException ignored) {
                // an unreadable shape table must not stop the document
            }
        }
    }

    private static void fix(AbstractEscherOptRecord opt, Set<AbstractEscherOptRecord> rewritten) {
        // the same record instance may be reached more than once and
        // must be reversed only one time
        if (opt == null || !rewritten.add(opt)) {
            return;
        }
        // Only the two shade fill types pass; a missing or non-simple fill-type property leaves
        // the record untouched.
        if (!(opt.lookup(EscherPropertyTypes.FILL__FILLTYPE)
                        instanceof EscherSimpleProperty fillType)
                || (fillType.getPropertyValue() != SHADE
                        && fillType.getPropertyValue() != LINEAR_SHADE)) {
            return;
        }
        // Any focus other than exactly 100 is left as it is.
        if (!(opt.lookup(EscherPropertyTypes.FILL__FOCUS)
                        instanceof EscherSimpleProperty focus)
                || focus.getPropertyValue() != FULL_FOCUS) {
            return;
        }
        if (!(opt.lookup(EscherPropertyTypes.FILL__SHADECOLORS)
                instanceof EscherArrayProperty shadeColors)) {
            return;
        }
        int count = shadeColors.getNumberOfElementsInArray();
        // Fewer than two entries leaves nothing to swap, and only 8-byte entries match the
        // colour-then-position layout read below.
        if (count < 2 || shadeColors.getSizeOfElements() != ENTRY) {
            return;
        }
        EscherArrayProperty reversed =
                new EscherArrayProperty(EscherPropertyTypes.FILL__SHADECOLORS, false, 0);
        reversed.setNumberOfElementsInArray(count);
        reversed.setNumberOfElementsInMemory(count);
        reversed.setSizeOfElements(ENTRY);
        // With three entries (c0,p0),(c1,p1),(c2,p2) this yields (c2,p0),(c1,p1),(c0,p2).
        for (int i = 0; i < count; i++) {
            // color from the mirrored entry, position from the original one
            byte[] entry = new byte[ENTRY];
            LittleEndian.putInt(entry, 0, LittleEndian.getInt(shadeColors.getElement(count - 1 - i), 0));
            LittleEndian.putInt(entry, 4, LittleEndian.getInt(shadeColors.getElement(i), 4));
            reversed.setElement(i, entry);
        }
        // The old array is dropped before the new one is added so the record ends up holding a
        // single shade-colour property, and sorting then restores property order.
        opt.removeEscherProperty(EscherPropertyTypes.FILL__SHADECOLORS);
        opt.addEscherProperty(reversed);
        opt.sortProperties();
    }
}
