/*
 * Converts legacy Visio and Publisher files to a one-page PDF drawn from the preview picture held
 * in their OLE container. Both estimate and render first ask OleThumbnail for the kind. With no
 * kind, a file with one of those extensions is refused unless it is really a .vsdx package, and
 * null is returned. Otherwise render enters memory admission with the footprint, draws the
 * preview, and turns a missing or tiny preview into an unsupported-format error.
 */
package stirling.software.officeconvert.topdf;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import stirling.software.officeconvert.UnsupportedFormatException;
import stirling.software.officeconvert.memory.Admission;
import stirling.software.officeconvert.topdf.pdf.PdfOutput;
import stirling.software.officeconvert.topdf.thumbnail.OleThumbnail;
import stirling.software.officeconvert.topdf.vsdx.VsdxPackage;

final class LegacyDrawingInput {

  private LegacyDrawingInput() {}

  /**
   * The extension is lower-cased first, so "Plan.VSD" matches as well.
   */
  static boolean named(Path source) {
    return switch (extension(source)) {
      case "vsd", "vss", "vst", "vsw", "pub" -> true;
      default -> false;
    };
  }

  static Long estimate(Path source) throws IOException {
    OleThumbnail.Kind kind = OleThumbnail.kind(source);
    if (kind == null) {
      refuseNamed(source);
      return null;
    }
    return footprint(source);
  }

  private static void refuseNamed(Path source) throws IOException {
    // A file named as a legacy drawing that is really a .vsdx package is left alone;
    // any other one is refused, with the message for its actual content if that is
    // recognised, else the message for its extension.
    if (named(source) && !VsdxPackage.is(source)) {
      String reason = UnsupportedFormats.byContent(source);
      throw new UnsupportedFormatException(reason != null ? reason
          : UnsupportedFormats.byExtension(extension(source)));
    }
  }

  /**
   * The summary-size estimate gets a fixed 6 MiB (6 × 1024 × 1024 bytes) added on top.
   */
  private static long footprint(Path source) throws IOException {
    return Footprint.legacy(OleThumbnail.summaryBytes(source))
        + 6_291_456L;
  }

  static OfficeToPdf.Result render(Path source, OutputStream sink, OfficeToPdf.Options options)
      throws IOException {
    OleThumbnail.Kind kind = OleThumbnail.kind(source);
    if (kind == null) {
      refuseNamed(source);
      return null;
    }
    // The ticket is held until the PDF is saved; both resources close in reverse order, even when
    // an error is thrown.
    try (Admission.Ticket ticket = Admission.jvm().enter(footprint(source));
        PdfOutput output = new PdfOutput(options.fontLibrary(), options.maxScratchBytes())) {
      OleThumbnail.Outcome drawn = OleThumbnail.draw(source, output);
      String what = kind == OleThumbnail.Kind.PUBLISHER
          ? "Microsoft Publisher publication" : "Visio 2003-2010 drawing";
      String whole = kind == OleThumbnail.Kind.PUBLISHER
          ? "save the publication as PDF from Publisher"
          : "save the drawing as .vsdx or as PDF from Visio";
      // Only these two outcomes are refused; any other outcome goes on to save the page.
      if (drawn == OleThumbnail.Outcome.NO_PREVIEW) {
        throw new UnsupportedFormatException("The " + what
            + " holds no preview picture, and its own format cannot be read; " + whole);
      }
      if (drawn == OleThumbnail.Outcome.TOO_SMALL) {
        throw new UnsupportedFormatException("The " + what
            + " holds only a thumbnail too small to read, and its own format cannot be read; "
            + whole);
      }
      OfficeToPdf.stopIfInterrupted();
      output.save(sink);
      // One page is reported, with a warning that only the preview was converted.
      return new OfficeToPdf.Result(1, true,
          List.of("Only the first page's preview could be converted: the " + what
              + " was drawn from the preview picture it holds; " + whole + " for the whole document"),
          false);
    }
  }

  /**
   * Only the last dot counts: "a.b.vsd" gives "vsd". No dot, or a path with no file name, gives
   * "".
   */
  private static String extension(Path file) {
    Path name = file.getFileName();
    String n = name == null ? "" : name.toString().toLowerCase(Locale.ROOT);
    int dot = n.lastIndexOf('.');
    return dot < 0 ? "" : n.substring(dot + 1);
  }
}
