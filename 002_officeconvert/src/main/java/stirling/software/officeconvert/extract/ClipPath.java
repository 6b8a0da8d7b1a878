package stirling.software.officeconvert.extract;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;

/**
 * The path a content stream is building, in device space, for an engine that only follows
 * clipping: when the path ends after W or W*, the graphics state's clip is narrowed to it.
 */
final class ClipPath {

    private GeneralPath path = new GeneralPath();
    /** The winding rule a pending W or W* asked for, -1 when no clip is pending. */
    private int pendingRule = -1;

    void moveTo(float x, float y) {
        path.moveTo(x, y);
    }

    void lineTo(float x, float y) {
        if (path.getCurrentPoint() == null) {
            path.moveTo(x, y);
        } else {
            path.lineTo(x, y);
        }
    }

    void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        if (path.getCurrentPoint() == null) {
            path.moveTo(x3, y3);
        } else {
            path.curveTo(x1, y1, x2, y2, x3, y3);
        }
    }

    /** A curve whose first control point is the current point. */
    void curveFromCurrent(float x2, float y2, float x3, float y3) {
        Point2D current = path.getCurrentPoint();
        if (current == null) {
            path.moveTo(x3, y3);
        } else {
            path.curveTo((float) current.getX(), (float) current.getY(), x2, y2, x3, y3);
        }
    }

    /** A closed quadrilateral through the four corners. */
    void rectangle(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy) {
        path.moveTo(ax, ay);
        path.lineTo(bx, by);
        path.lineTo(cx, cy);
        path.lineTo(dx, dy);
        path.closePath();
    }

    void close() {
        if (path.getCurrentPoint() != null) {
            path.closePath();
        }
    }

    /** Makes the path, when it ends, a clip with this winding rule. */
    void clipOnEnd(int windingRule) {
        pendingRule = windingRule;
    }

    /** Ends the path: a pending clip narrows the state's clipping path; the path starts over. */
    void end(PDGraphicsState state) {
        if (pendingRule >= 0 && state != null) {
            path.setWindingRule(pendingRule);
            state.intersectClippingPath(path);
        }
        pendingRule = -1;
        path = new GeneralPath();
    }
}
