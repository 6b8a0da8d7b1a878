/*
 * Supplies the cover picture and language that an ebook writer receives. of reads the catalog
 * language and asks cover for a picture of the first page in the converted range. render draws
 * that page with its longer side at COVER_SIDE pixels while holding a memory admission ticket,
 * drops pages that look uniform, and encodes the rest through CoverPicture or as a JPEG. PdfToEpub
 * asks for the palette path and PdfToAzw3 does not. Failures leave the cover or language null
 * rather than failing the conversion, except interruption, which is rethrown.
 */
package stirling.software.officeconvert;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;

import stirling.software.officeconvert.build.RgbPixels;
import stirling.software.officeconvert.extract.GuardedRenderer;
import stirling.software.officeconvert.extract.PdfFiles;
import stirling.software.officeconvert.html.EpubWriter;
import stirling.software.officeconvert.memory.Admission;

final class PdfBook {

  private static final Log LOG = LogFactory.getLog(PdfBook.class);
  static final int COVER_SIDE = 800;

  private PdfBook() {}

  /** Everything an ebook can claim to know about its document: the language and the cover. */
  static EpubWriter.Book of(
      PDDocument doc, PdfToDocx.Options options, EbookOptions book, boolean paletteCover)
      throws IOException {
    String language = null;
    try {
      // Any runtime failure here is logged at debug level and leaves the language null.
      language = doc.getDocumentCatalog().getLanguage();
    } catch (RuntimeException e) {
      LOG.debug("No language for the book", e);
    }
    return new EpubWriter.Book(cover(doc, options, paletteCover), language, book);
  }

  /** The first page, within the converted range, as the ebook's cover picture, null if unrenderable. */
  static byte[] cover(PDDocument doc, PdfToDocx.Options options, boolean palette)
      throws IOException {
    try {
      // Takes the first index of the range computed by PdfFiles.pageRange and passes it to
      // doc.getPage.
      int page = PdfFiles.pageRange(doc.getNumberOfPages(), options.firstPage(), options.lastPage())[0];
      return render(doc, page, palette);
    } catch (InterruptedIOException e) {
      throw e;
    } catch (IOException e) {
      LOG.debug("No cover picture for the book", e);
      return null;
    } catch (RuntimeException e) {
      LOG.debug("No cover picture for the book", e);
      return null;
    }
  }

  private static byte[] render(PDDocument doc, int index, boolean palette) throws IOException {
    PdfFiles.stopIfInterrupted();
    PDPage page = doc.getPage(index);
    PDRectangle box = page.getCropBox();
    // Folds any rotation into 0–359, so -90 becomes 270; at 90 or 270 the page is drawn sideways,
    // so width and height swap.
    int rotation = ((page.getRotation() % 360) + 360) % 360;
    float width = (rotation == 90 || rotation == 270) ? box.getHeight() : box.getWidth();
    float height = (rotation == 90 || rotation == 270) ? box.getWidth() : box.getHeight();
    // Written as a negation so that NaN sizes, for which every comparison is false, are rejected
    // too.
    if (!(width >= 1 && height >= 1)) {
      return null;
    }
    // An upright 612 × 792 page gets a scale of 800 / 792, about 1.01, giving roughly 618 × 800
    // pixels.
    float scale = COVER_SIDE / Math.max(width, height);
    long pixels =
        (long) Math.ceil(width * scale) * (long) Math.ceil(height * scale);
    // Reserves twelve bytes per pixel before drawing; the finally block closes the ticket whether
    // drawing succeeds or throws.
    Admission.Ticket ticket = Admission.jvm().enter(pixels * 4 * 3);
    try {
      GuardedRenderer renderer = new GuardedRenderer(doc, "drawing the book cover");
      renderer.setSubsamplingAllowed(true);
      BufferedImage image = renderer.draw(index, scale, ImageType.RGB);
      if (blank(image)) {
        return null;
      }
      return palette ? CoverPicture.encode(image) : jpeg(image);
    } finally {
      ticket.close();
    }
  }

  /**
   * Checks every fourth pixel in each direction and returns true when all of them equal the
   * top-left pixel, so a one-colour page gives no cover.
   */
  private static boolean blank(BufferedImage image) {
    int first = image.getRGB(0, 0);
    for (int y = 0; y < image.getHeight(); y += 4) {
      for (int x = 0; x < image.getWidth(); x += 4) {
        if (image.getRGB(x, y) != first) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Returns null when no JPEG writer is registered; otherwise encodes at quality 0.75, with
   * optimised Huffman tables where the writer supports them, and disposes the writer in finally.
   */
  static byte[] jpeg(BufferedImage image) throws IOException {
    Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
    if (!writers.hasNext()) {
      return null;
    }
    ImageWriter writer = writers.next();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
      writer.setOutput(out);
      ImageWriteParam param = writer.getDefaultWriteParam();
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(.75f);
      if (param instanceof JPEGImageWriteParam jpeg) {
        jpeg.setOptimizeHuffmanTables(true);
      }
      writer.write(null, new IIOImage(RgbPixels.forJpeg(image), null, null), param);
    } finally {
      writer.dispose();
    }
    return bytes.toByteArray();
  }
}
