/*
 * Decides which mail attachments become files embedded in the converted PDF, then embeds them.
 * plan walks a mail and its nested mails depth-first, sharing one output list, one set of
 * lowercased names and one running byte total across the whole tree, and writes into each mail's
 * notes why each visited attachment was or was not kept. safeName and safeType clean the name and
 * media type of every kept attachment. embed loads the converted PDF, adds the planned files to
 * its embedded-files name tree under those names, and saves it to the stream.
 */
package stirling.software.officeconvert.topdf.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

/**
 * The attachments made into files embedded in the PDF: no identical name twice, no path in a name,
 * no reserved device names, no malformed media type.
 */
public final class MailFiles {
  /** The most files embedded into one PDF. */
  public static final int MAX_FILES = 1000;

  /**
   * The limit applies to chars copied before stripping and dot trimming; a duplicate suffix can
   * push the name past it.
   */
  static final int MAX_NAME_CHARS = 200;

  // Windows reserved device names
  private static final Pattern DEVICES = Pattern.compile("CON|PRN|AUX|NUL|COM[0-9]|LPT[0-9]");

  /**
   * data is the attachment's bytes, or an empty array when it had none.
   */
  public record File(String name, String type, byte[] data) {}

  private MailFiles() {}

  /**
   * The output files for mail and its nested mails, with each attachment's result written into
   * the mail's notes. Nesting is followed at most 8 levels deep.
   */
  public static List<File> plan(Mail mail, long maxFileSize, long maxTotalSize) {
    List<File> files = new ArrayList<>();
    // total is a one-element array so the recursive calls share and update one running sum.
    plan(mail, maxFileSize, maxTotalSize, files, new HashSet<>(), new long[] {0}, 0);
    return files;
  }

  private static void plan(
      Mail mail,
      long maxFileSize,
      long maxTotalSize,
      List<File> files,
      Set<String> seen,
      long[] total,
      int depth) {
    for (Mail.Attachment attachment : mail.attachments) {
      byte[] data = attachment.data() == null ? new byte[0] : attachment.data();
      // Limits are checked in order (count, file size, running total), and the note names the
      // first one broken; a skipped attachment adds nothing to total, so a later smaller one may
      // still fit.
      if (files.size() >= MAX_FILES) {
        mail.notes.put(attachment, "not attached: more than " + MAX_FILES + " files");
        continue;
      }
      if (data.length > maxFileSize) {
        mail.notes.put(
            attachment, "not attached: larger than " + MailPage.size(maxFileSize));
        continue;
      }
      if (total[0] + data.length > maxTotalSize) {
        mail.notes.put(
            attachment, "not attached: over the " + MailPage.size(maxTotalSize) + " total");
        continue;
      }
      // ordinal is the 1-based position the file would take, used only for the attachment-N
      // fallback.
      String name = safeName(attachment.name(), files.size() + 1, seen);
      files.add(new File(name, safeType(attachment.type()), data));
      total[0] += data.length;
      mail.notes.put(
          attachment,
          name.equals(attachment.name())
              ? "attached to this PDF"
              : "attached to this PDF as " + name);
    }
    // Children come after all of this mail's attachments, so a parent's files precede its nested
    // mails' files; a mail at depth 8 keeps its attachments, but its nested mails are not visited
    // and get no notes.
    if (depth < 8)
      for (Mail child : mail.nested) plan(child, maxFileSize, maxTotalSize, files, seen, total, depth + 1);
  }

  static String safeName(String name, int ordinal, Set<String> seen) {
    // bare name, whichever separator the sender used
    if (name == null) name = "";
    // lastIndexOf gives -1 when a separator is absent, so the whole name stays; C:\dir/x.pdf
    // becomes x.pdf.
    name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    // control, reserved, format characters and unpaired surrogates become '_'
    StringBuilder cleaned = new StringBuilder(name.length());
    for (int i = 0; i < name.length() && cleaned.length() < MAX_NAME_CHARS; i++) {
      char c = name.charAt(i);
      // A high surrogate without a following low one, or a low one without a preceding high one,
      // is unpaired.
      boolean broken =
          (Character.isHighSurrogate(c)
                  && (i + 1 >= name.length() || !Character.isLowSurrogate(name.charAt(i + 1))))
              || (Character.isLowSurrogate(c)
                  && (i == 0 || !Character.isHighSurrogate(name.charAt(i - 1))));
      cleaned.append(
          c < 0x20
                  || c == 0x7F
                  || "<>:\"|?*".indexOf(c) >= 0
                  || Character.getType(c) == Character.FORMAT
                  || broken
              ? '_'
              : c);
    }
    name = cleaned.toString().strip();
    // no leading or trailing dots
    while (name.startsWith(".") || name.endsWith(".")) {
      name = name.startsWith(".") ? name.substring(1) : name.substring(0, name.length() - 1);
    }
    name = name.strip();
    // the root, not the outermost suffix: "CON.report.pdf" opens the CON device too
    String root = name.indexOf('.') < 0 ? name : name.substring(0, name.indexOf('.'));
    // The device check ignores case, but the name keeps its case: com1.txt becomes _com1.txt.
    if (DEVICES.matcher(root.toUpperCase(Locale.ROOT)).matches()) name = "_" + name;
    // A name made only of underscores and dots, such as one that was all control characters,
    // becomes attachment-3 for the third file.
    if (name.isEmpty() || name.chars().allMatch(c -> c == '_' || c == '.'))
      name = "attachment-" + ordinal;
    String candidate = name;
    // seen holds lowercased names for the whole tree, so report.pdf then REPORT.pdf gives REPORT
    // (2).pdf; each try builds from candidate, giving (3) rather than (2) (3).
    for (int dup = 2; !seen.add(name.toLowerCase(Locale.ROOT)); dup++) {
      int dot = candidate.lastIndexOf('.');
      name =
          dot > 0
              ? candidate.substring(0, dot) + " (" + dup + ")" + candidate.substring(dot)
              : candidate + " (" + dup + ")";
    }
    return name;
  }

  /** The media type when it is a well-formed type/subtype, application/octet-stream otherwise. */
  static String safeType(String type) {
    // Null or blank types fail the pattern and become application/octet-stream.
    String value = type == null ? "" : type.strip().toLowerCase(Locale.ROOT);
    return MEDIA_TYPE.matcher(value).matches() ? value : "application/octet-stream";
  }

  /**
   * Parameters fail to match, since ';' and spaces are not allowed, so text/plain; charset=utf-8
   * becomes application/octet-stream.
   */
  private static final Pattern MEDIA_TYPE =
      Pattern.compile("[a-z0-9][a-z0-9!#$&^_.+-]{0,63}/[a-z0-9][a-z0-9!#$&^_.+-]{0,126}");

  /** Saves the converted PDF with the planned files embedded. */
  public static void embed(Path pdf, List<File> files, OutputStream to) throws IOException {
    try (PDDocument document =
        Loader.loadPDF(
            new RandomAccessReadBufferedFile(pdf.toFile()), null, null, null,
            IOUtils.createTempFileOnlyStreamCache())) {
      // A TreeMap keeps the entries sorted by name, as a PDF name tree needs; a repeated name
      // would replace the earlier file, which plan's set of seen names rules out.
      Map<String, PDComplexFileSpecification> names = new TreeMap<>();
      for (File file : files) {
        PDEmbeddedFile embedded = new PDEmbeddedFile(document, new ByteArrayInputStream(file.data()));
        embedded.setSubtype(file.type());
        embedded.setSize(file.data().length);
        PDComplexFileSpecification specification = new PDComplexFileSpecification();
        specification.setFile(file.name());
        specification.setFileUnicode(file.name());
        specification.setEmbeddedFile(embedded);
        // the Unicode entry too
        specification.setEmbeddedFileUnicode(embedded);
        names.put(file.name(), specification);
      }
      // One leaf node holds every entry and replaces any embedded-files tree the PDF already had
      // rather than merging with it.
      PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
      tree.setNames(names);
      PDDocumentCatalog catalog = document.getDocumentCatalog();
      PDDocumentNameDictionary dictionary = catalog.getNames();
      // A PDF without a Names dictionary gets a new one, and setNames links it into the catalog.
      if (dictionary == null) dictionary = new PDDocumentNameDictionary(catalog);
      dictionary.setEmbeddedFiles(tree);
      catalog.setNames(dictionary);
      document.save(to);
    }
  }
}
