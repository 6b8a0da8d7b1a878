package stirling.software.officeconvert;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Objects;

import org.apache.pdfbox.pdmodel.PDDocument;

import stirling.software.officeconvert.html.EpubWriter;

/**
 * Converts a PDF to EPUB, with the document language and a cover taken from the first converted page.
 */
public final class PdfToEpub {

  private PdfToEpub() {}

  /**
   * Converts the PDF at {@code pdf} to an EPUB file at {@code epub}, with the default ebook options.
   */
  public static void convert(Path pdf, Path epub, PdfToDocx.Options options) throws IOException {
    convert(pdf, epub, options, EbookOptions.defaults());
  }

  /**
   * {@link #convert(Path, Path, PdfToDocx.Options)}, with the given ebook options.
   */
  public static void convert(Path pdf, Path epub, PdfToDocx.Options options, EbookOptions book)
      throws IOException {
    Objects.requireNonNull(book, "book");
    PdfToDocx.convertWithDocument(
        pdf,
        epub,
        options,
        doc ->
            out -> new EpubWriter(out, options.pictures(), PdfBook.of(doc, options, book, true)));
  }

  /**
   * Converts a parsed PDF into {@code out}, with the default ebook options.
   */
  public static void convert(PDDocument doc, OutputStream out, PdfToDocx.Options options)
      throws IOException {
    convert(doc, out, options, EbookOptions.defaults());
  }

  /** {@link #convert(PDDocument, OutputStream, PdfToDocx.Options)}, with the given ebook options. */
  public static void convert(
      PDDocument doc, OutputStream out, PdfToDocx.Options options, EbookOptions book)
      throws IOException {
    Objects.requireNonNull(book, "book");
    PdfToDocx.convert(
        doc, out, options, o -> new EpubWriter(o, options.pictures(), PdfBook.of(doc, options, book, true)));
  }
}
