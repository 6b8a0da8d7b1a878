/*
 * Draws a synthetic white scan holding three tilted solid photos and checks several things about
 * PhotoSplitter. It must find each photo and return it close to its 300 by 200 size, and write
 * numbered files for a scan on disk. It must also refuse a bad tolerance, an oversized image and
 * an unreadable file.
 */
package stirling.software.officeconvert.photosplit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhotoSplitterTest {

    @TempDir Path dir;

    /** A white scan with three photos, 300 by 200 pixels, tilted by -8, 5 and 12 degrees. */
    static BufferedImage scan() {
        BufferedImage img = new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 1200, 900);
        // Each row is centre x, centre y and tilt in degrees. The rotation turns about that
        // centre, so the photos stay apart and inside the 1200 by 900 page.
        double[][] photos = {{250, 220, -8}, {850, 250, 5}, {550, 650, 12}};
        Color[] colours = {new Color(40, 90, 160), new Color(160, 60, 40), new Color(30, 120, 50)};
        for (int i = 0; i < photos.length; i++) {
            // The transform is saved and restored so that one photo's rotation does not carry into
            // the next.
            AffineTransform keep = g.getTransform();
            g.rotate(Math.toRadians(photos[i][2]), photos[i][0], photos[i][1]);
            g.setColor(colours[i]);
            g.fillRect((int) photos[i][0] - 150, (int) photos[i][1] - 100, 300, 200);
            g.setTransform(keep);
        }
        g.dispose();
        return img;
    }

    @Test
    void splitsThreeTiltedPhotosUpright() {
        List<PhotoSplitter.Photo> photos = PhotoSplitter.split(scan(), PhotoSplitter.Options.defaults());
        assertEquals(3, photos.size());
        for (PhotoSplitter.Photo p : photos) {
            // Comparing the longer and shorter sides lets a photo returned in either orientation
            // pass. Each side must be within 30 pixels of 300 and 200.
            int w = Math.max(p.image().getWidth(), p.image().getHeight());
            int h = Math.min(p.image().getWidth(), p.image().getHeight());
            assertTrue(Math.abs(w - 300) < 30 && Math.abs(h - 200) < 30, w + "x" + h);
        }
    }

    @Test
    void splitsAScanFileIntoNumberedFiles() throws Exception {
        Path png = dir.resolve("scan.png");
        ImageIO.write(scan(), "png", png.toFile());
        List<Path> out = PhotoSplitter.split(png, dir.resolve("out"), PhotoSplitter.Options.defaults());
        // Output names are the input's base name with a number starting at 1.
        assertEquals(List.of("scan_1.png", "scan_2.png", "scan_3.png"),
                out.stream().map(p -> p.getFileName().toString()).toList());
        for (Path p : out) {
            assertTrue(ImageIO.read(p.toFile()).getWidth() > 150, p.toString());
        }
    }

    @Test
    void rejectsBadInputs() throws Exception {
        // A tolerance of 300 must be refused as soon as it is set, before any split runs.
        assertThrows(IllegalArgumentException.class,
                () -> PhotoSplitter.Options.defaults().tolerance(300));
        assertThrows(IllegalArgumentException.class,
                () -> PhotoSplitter.split(scan(), PhotoSplitter.Options.defaults().maxPixels(1000)));
        // Text under a .png name must fail as an IOException.
        Path bad = Files.writeString(dir.resolve("x.png"), "not an image");
        assertThrows(java.io.IOException.class,
                () -> PhotoSplitter.split(bad, dir.resolve("o"), PhotoSplitter.Options.defaults()));
    }
}
