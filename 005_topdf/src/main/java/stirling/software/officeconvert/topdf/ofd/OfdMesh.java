/*
 * Paints OFD Gouraud-shaded meshes as many small flat triangles. paint() reads the points with
 * their colours and builds triangles, either from a row-major vertex grid or from a free-form list
 * driven by each point's EdgeFlag. It then cuts every triangle into split × split barycentric
 * cells, choosing split so the total cell count stays near MAX_PIECES, and fills each cell with
 * the colour interpolated at its centroid.
 */
package stirling.software.officeconvert.topdf.ofd;

import java.awt.Color;
import java.awt.geom.Path2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import stirling.software.officeconvert.topdf.io.Dom;
import stirling.software.officeconvert.topdf.io.OfficeZip;
import stirling.software.officeconvert.topdf.pdf.Fill;
import stirling.software.officeconvert.topdf.pdf.PdfCanvas;
import stirling.software.officeconvert.topdf.pdf.Stroke;

// Gouraud (GouraudShd) and lattice (LaGouraudShd) meshes: triangles barycentrically subdivided, each subtriangle
// filled with the color interpolated at its centroid, alpha included.
final class OfdMesh {

    /**
     * Points beyond this count are ignored, not rejected.
     */
    static final int MAX_POINTS = 10_000;
    /**
     * Target for the total number of filled cells across all triangles.
     */
    static final int MAX_PIECES = 60_000;
    /**
     * Largest split per triangle, giving at most 64 cells each.
     */
    static final int MAX_SPLIT = 8;

    /**
     * Returns null when neither mesh kind is present.
     */
    static Element element(Element typed) {
        Element mesh = Dom.kid(typed, "GouraudShd");
        return mesh != null ? mesh : Dom.kid(typed, "LaGouraudShd");
    }

    // Painted as vector fills.
    static void paint(PdfCanvas canvas, Element mesh, OfdResources resources,
            OfdResources.ColorSpace space, double alpha) throws IOException {
        List<Vertex> vertices = new ArrayList<>();
        for (Element point : Dom.kids(mesh, "Point")) {
            if (vertices.size() >= MAX_POINTS)
                break;
            double x = OfdNumbers.number(point.getAttribute("X"), Double.NaN);
            double y = OfdNumbers.number(point.getAttribute("Y"), Double.NaN);
            // One non-finite coordinate abandons the whole mesh, so nothing is painted.
            if (!Double.isFinite(x) || !Double.isFinite(y))
                return;
            Color color = OfdPainter.withAlpha(OfdColors.color(Dom.kid(point, "Color"),
                    resources, space, Color.BLACK), alpha);
            vertices.add(new Vertex(x, y, color));
        }
        List<Vertex[]> triangles = "LaGouraudShd".equals(Dom.local(mesh))
                ? lattice(mesh, vertices) : free(mesh, vertices);
        if (triangles.isEmpty())
            return;
        // Each triangle yields split² cells, so split = floor(sqrt(MAX_PIECES / triangles)). For
        // example, 100 triangles give sqrt(600) ≈ 24.5, clamped to 8 (6 400 cells), while 2 000
        // triangles give 5 (50 000 cells). A ratio below one gives 0, which is raised to 1.
        int split = (int) Math.clamp(Math.floor(Math.sqrt(MAX_PIECES / (double) triangles.size())),
                1, MAX_SPLIT);
        int count = 0;
        for (Vertex[] triangle : triangles) {
            for (int i = 0; i < split; i++)
                for (int j = 0; j < split - i; j++) {
                    // count rises once per grid position, so the interruption check runs every
                    // 1024 positions.
                    if ((++count & 1023) == 0)
                        OfficeZip.checkNotInterrupted();
                    // Grid points (i, j) satisfy i + j ≤ split. The upright cell uses (i,j),
                    // (i+1,j) and (i,j+1), and the inverted cell beside it exists only while
                    // (i+1)+(j+1) ≤ split.
                    piece(canvas, triangle, split, i, j, i + 1, j, i, j + 1);
                    if (j < split - i - 1)
                        piece(canvas, triangle, split, i + 1, j, i + 1, j + 1, i, j + 1);
                }
        }
    }

    /**
     * Reads EdgeFlag from the Point elements again; vertices is a prefix of them, so the i-th
     * vertex matches the i-th point. The first three vertices form a triangle whatever their
     * flags. Example: flags 0,0,0,1,2 give (p0,p1,p2), (p1,p2,p3) and (p1,p3,p4).
     */
    private static List<Vertex[]> free(Element mesh, List<Vertex> vertices) {
        List<Vertex[]> out = new ArrayList<>();
        List<Element> points = Dom.kids(mesh, "Point");
        Vertex a = null, b = null, c = null;
        int missing = 3;
        for (int i = 0; i < vertices.size(); i++) {
            Vertex vertex = vertices.get(i);
            int flag = OfdNumbers.integer(points.get(i).getAttribute("EdgeFlag"), 0);
            // After a triangle, flag 0 makes this vertex the first corner of a fresh triangle, and
            // no triangle is emitted until two more vertices arrive.
            if (missing == 0 && flag == 0)
                missing = 3;
            if (missing == 3) {
                a = vertex;
                missing = 2;
            } else if (missing == 2) {
                b = vertex;
                missing = 1;
            } else if (missing == 1) {
                c = vertex;
                missing = 0;
                out.add(new Vertex[]{a, b, c});
            } else {
                // Flag 1 forms a triangle from the last two vertices and this one; any other flag
                // keeps the first corner and forms (a, c, new).
                if (flag == 1)
                    a = b;
                b = c;
                c = vertex;
                out.add(new Vertex[]{a, b, c});
            }
        }
        return out;
    }

    /**
     * rows counts only complete rows, and leftover vertices are ignored. Each grid cell gives two
     * triangles split along its top-right to bottom-left diagonal. Example: perRow 3 with 7
     * vertices gives 2 rows and 4 triangles, leaving vertex 6 unused.
     */
    private static List<Vertex[]> lattice(Element mesh, List<Vertex> vertices) {
        List<Vertex[]> out = new ArrayList<>();
        int perRow = OfdNumbers.integer(mesh.getAttribute("VerticesPerRow"), 0);
        if (perRow < 2)
            return out;
        int rows = vertices.size() / perRow;
        for (int row = 0; row + 1 < rows; row++)
            for (int column = 0; column + 1 < perRow; column++) {
                Vertex topLeft = vertices.get(row * perRow + column);
                Vertex topRight = vertices.get(row * perRow + column + 1);
                Vertex bottomLeft = vertices.get((row + 1) * perRow + column);
                Vertex bottomRight = vertices.get((row + 1) * perRow + column + 1);
                out.add(new Vertex[]{topLeft, topRight, bottomLeft});
                out.add(new Vertex[]{topRight, bottomRight, bottomLeft});
            }
        return out;
    }

    private static void piece(PdfCanvas canvas, Vertex[] triangle, int split,
            int r1, int c1, int r2, int c2, int r3, int c3) throws IOException {
        // The three grid indices are converted to positions, and the colour is taken at the mean
        // of their (row, column) fractions, which is the cell centroid.
        double[] pa = at(triangle, split, r1, c1);
        double[] pb = at(triangle, split, r2, c2);
        double[] pc = at(triangle, split, r3, c3);
        Color color = mix(triangle, (r1 + r2 + r3) / (3.0 * split), (c1 + c2 + c3) / (3.0 * split));
        Path2D.Double path = new Path2D.Double();
        path.moveTo(pa[0], pa[1]);
        path.lineTo(pb[0], pb[1]);
        path.lineTo(pc[0], pc[1]);
        path.closePath();
        // Opaque cells also get a 0.05-wide outline in their own colour; translucent cells are
        // only filled, so their shared edges are not painted twice.
        canvas.draw(path, Fill.solid(color), color.getAlpha() == 255
                ? Stroke.solid(0.05f, color) : null);
    }

    /**
     * Row weights the second vertex and column the third, and the remainder goes to the first.
     * Example: split 4, row 1, column 2 gives weights 0.25, 0.25 and 0.5.
     */
    private static double[] at(Vertex[] triangle, int split, int row, int column) {
        double u = (double) row / split;
        double v = (double) column / split;
        double w = 1 - u - v;
        return new double[]{w * triangle[0].x() + u * triangle[1].x() + v * triangle[2].x(),
                w * triangle[0].y() + u * triangle[1].y() + v * triangle[2].y()};
    }

    private static Color mix(Vertex[] triangle, double u, double v) {
        double w = 1 - u - v;
        return new Color(channel(triangle, w, u, v, 0), channel(triangle, w, u, v, 1),
                channel(triangle, w, u, v, 2), channel(triangle, w, u, v, 3));
    }

    private static int channel(Vertex[] triangle, double w, double u, double v, int which) {
        // Each channel, alpha included, is the weighted sum, rounded and clamped to 0..255.
        return Math.clamp(Math.round(w * part(triangle[0].color(), which)
                + u * part(triangle[1].color(), which) + v * part(triangle[2].color(), which)), 0, 255);
    }

    private static int part(Color color, int which) {
        // Indices 0 to 2 are red, green and blue; any other index reads alpha.
        return switch (which) {
            case 0 -> color.getRed();
            case 1 -> color.getGreen();
            case 2 -> color.getBlue();
            default -> color.getAlpha();
        };
    }

    private OfdMesh() {
    }

    /**
     * Coordinates as read from the point, with the colour after alpha was applied.
     */
    private record Vertex(double x, double y, Color color) {
    }
}
