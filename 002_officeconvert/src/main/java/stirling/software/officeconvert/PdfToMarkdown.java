package stirling.software.officeconvert;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;

import stirling.software.officeconvert.markdown.MarkdownWriter;

/**
 * Converts a PDF into Markdown, as a single file or as a zip package.
 */
public final class PdfToMarkdown {

  private PdfToMarkdown() {}

  /**
   * Converts the PDF at {@code pdf} to a single Markdown file at {@code markdown}.
   */
  public static void convert(Path pdf, Path markdown, PdfToDocx.Options options) throws IOException {
    PdfToDocx.convert(
        pdf, markdown, options, out -> new MarkdownWriter(out, options.pictures(), MarkdownWriter.Layout.SINGLE_FILE));
  }

  /**
   * Converts a parsed PDF into a single Markdown document at {@code out}.
   */
  public static void convert(PDDocument doc, OutputStream out, PdfToDocx.Options options) throws IOException {
    PdfToDocx.convert(
        doc,
        out,
        options,
        o -> new MarkdownWriter(o, options.pictures(), MarkdownWriter.Layout.SINGLE_FILE));
  }

  /**
   * Converts a parsed PDF into a zip package at {@code zip}.
   */
  public static void convertPackage(PDDocument doc, OutputStream zip, PdfToDocx.Options options)
      throws IOException {
    PdfToDocx.convert(
        doc, zip, options, o -> new MarkdownWriter(o, options.pictures(), MarkdownWriter.Layout.PACKAGE));
  }
}
