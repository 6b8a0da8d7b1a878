/*
 * Reads an XPS or OpenXPS zip package into an ordered list of pages, the documents they came from,
 * a bookmark outline and notes for the user. open builds the instance, runs index to group
 * split-part pieces under virtual names, then load, which picks the fixed representation
 * relationship, parses the sequence and each document, collects the pages with their link targets
 * and reads each document's outline. Later callers read parts through exists, size, open, read,
 * xml and page, which treat pieced parts like real ones. The instance owns the OfficeZip: it is
 * closed by close, or by open itself when reading fails.
 */
package stirling.software.officeconvert.topdf.xps;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.SequenceInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stirling.software.officeconvert.topdf.io.OfficeZip;
import stirling.software.officeconvert.topdf.io.Relationship;
import stirling.software.officeconvert.topdf.io.SecureXml;
import stirling.software.officeconvert.topdf.io.XmlElements;
import stirling.software.officeconvert.topdf.io.XmlSalvage;

/**
 * The XPS package: the pages of its fixed document sequence in reading order with their part name, document, size and link targets
 * (PageContent.LinkTargets); the part of each document; the outline from the document structure parts; and the notes about pages left out
 * and repairs.
 *
 * <p>Pieces of a part ([0].piece, [1].piece, ..., [n].last.piece) are joined in piece-number order under one virtual name.</p>
 *
 * <p>A damaged document structure part loses only the outline: the document converts without bookmarks. A missing fixed document sequence
 * or one without readable pages is a damaged document, reported by name. OpenXPS names its fixed representation under a different
 * relationship type.</p>
 */
final class XpsPackage implements Closeable {

  /** The relationship type that names the fixed document sequence in XPS files. */
  static final String XPS_REPRESENTATION =
      "http://schemas.microsoft.com/xps/2005/06/fixedrepresentation";

  /** The relationship type that names it in OpenXPS files. */
  static final String OXPS_REPRESENTATION =
      "http://schemas.openxps.org/oxps/v1.0/fixedrepresentation";

  /** The limit of documents we go through in a fixed document sequence. */
  static final int MAX_DOCUMENTS = 1_000;

  /** The limit of bookmarks we take over from the document structure parts. */
  static final int MAX_OUTLINE = 100_000;

  /** The limit of named link targets that we keep per page. */
  static final int MAX_LINK_TARGETS = 1_000_000;

  /**
   * The names of the pieces of a split part: the pieces follow one another under names like [0].piece, and the last piece is named
   * [n].last.piece.
   */
  private static final Pattern PIECE =
      Pattern.compile(
          "/\\[(\\d{1,6})\\](\\.last)?\\.piece$", Pattern.CASE_INSENSITIVE);

  /** One page of the document in reading order. */
  record Page(String part,
      int document,
      double width,
      double height,
      Set<String> targets) {}

  /**
   * One outline entry. The target is the first page part of the document for entries without an OutlineTarget, otherwise a lower-case part
   * name with its fragment.
   */
  record OutlineEntry(String title, int level, String target) {}

  private final OfficeZip zip;
  private final List<Page> pages = new ArrayList<>();
  private final List<String> documents = new ArrayList<>();
  private final List<OutlineEntry> outline = new ArrayList<>();
  private final List<String> notes = new ArrayList<>();
  /**
   * Maps a lower-case virtual part name (the text before "/[n].piece") to its piece names sorted
   * by piece number; filled once by index before load runs.
   */
  private final Map<String, List<String>> pieces = new HashMap<>();

  /**
   * Set by load from the type of the relationship it chose.
   */
  private boolean oxps;

  private XpsPackage(OfficeZip zip) {
    this.zip = zip;
  }

  /**
   * Says whether the file names an XPS fixed document sequence in its package relationships, without reading its document.
   */
  static boolean repairedIs(Path file) {
    // The try-with-resources closes the archive on every path; an unreadable or non-zip file
    // simply answers false.
    try (OfficeZip zip = OfficeZip.open(file)) {
      for (Relationship relationship : zip.packageRelationships().all()) {
        if (relationship.type().equals(XPS_REPRESENTATION)
            || relationship.type().equals(OXPS_REPRESENTATION)) {
          return true;
        }
      }
      return false;
    } catch (InterruptedIOException cancelled) {
      // Restores the interrupt flag so the caller can still see the cancellation, even though the
      // answer is just false.
      Thread.currentThread().interrupt();
      return false;
    } catch (IOException | RuntimeException notAnArchive) {
      return false;
    }
  }

  /** Opens the file at the path and reads the document sequence, the pages and the outline. */
  static XpsPackage open(Path file, int maxPages) throws IOException {
    // The zip is opened outside the try; if index or load fails it is closed before rethrowing,
    // because the caller never receives the instance. On success the caller owns it.
    OfficeZip zip = OfficeZip.open(file);
    XpsPackage pkg = new XpsPackage(zip);
    try {
      // index must run before load, since load's exists calls look up the pieces map.
      pkg.index();
      pkg.load(maxPages);
      return pkg;
    } catch (IOException | RuntimeException readFailure) {
      zip.close();
      throw readFailure;
    }
  }

  /** Says whether the document names its fixed representation with the OpenXPS relationship type. */
  boolean openXps() {
    return oxps;
  }

  List<Page> pages() {
    return Collections.unmodifiableList(pages);
  }

  /** The part of each document of the fixed document sequence that was read. */
  List<String> documents() {
    return Collections.unmodifiableList(documents);
  }

  List<OutlineEntry> outline() {
    return Collections.unmodifiableList(outline);
  }

  /** The notes about pages left out and repairs — those of the archive and those gathered during reading. */
  List<String> notes() {
    // A fresh list on each call, with the archive's notes first.
    List<String> all = new ArrayList<>(zip.notes());
    all.addAll(notes);
    return all;
  }

  OfficeZip zip() {
    return zip;
  }

  /** Collects the pieces under the virtual name of their part, each run ordered by piece number. */
  private void index() {
    for (String name : zip.partNames()) {
      Matcher piece = PIECE.matcher(name);
      if (piece.find()) {
        // The virtual name is everything before the matched slash, e.g.
        // "/Documents/1/Pages/1.fpage/[0].piece" becomes "/documents/1/pages/1.fpage".
        String part = name.substring(0, piece.start()).toLowerCase(Locale.ROOT);
        pieces.computeIfAbsent(part, n -> new ArrayList<>()).add(name);
      }
    }
    for (List<String> run : pieces.values()) {
      // Numeric order rather than string order, so [10] comes after [9]; a ".last" piece sorts by
      // its number like the others.
      run.sort((Comparator<String>) (a, b) -> Integer.compare(pieceIndex(a), pieceIndex(b)));
    }
  }

  private static int pieceIndex(String name) {
    Matcher piece = PIECE.matcher(name);
    return piece.find() ? Integer.parseInt(piece.group(1)) : Integer.MAX_VALUE;
  }

  /** Says whether a real or virtual (pieced) part stands under the name. */
  boolean exists(String part) {
    // The real name is checked as given; the pieced lookup uses the canonical lower-case form
    // because index stored its keys that way.
    return part != null
        && (zip.exists(part) || pieces.containsKey(OfficeZip.canonical(part).toLowerCase(Locale.ROOT)));
  }

  /**
   * The byte length of a real or virtual part, the sum of the pieces at a pieced one, or a negative number when it is missing. Used for the limit
   * checks before the reading.
   */
  long size(String part) {
    // A real part wins over pieces under the same name, here and in open.
    if (zip.exists(part)) {
      return zip.size(part);
    }
    List<String> run = pieces.get(OfficeZip.canonical(part).toLowerCase(Locale.ROOT));
    if (run == null) {
      return -1;
    }
    long sum = 0;
    for (String piece : run) {
      // A piece whose size comes back negative adds nothing: pieces of 100, -1 and 50 bytes give
      // 150.
      sum += Math.max(0, zip.size(piece));
    }
    return sum;
  }

  /** Opens a real or virtual part: the piece parts follow one another as one stream. */
  InputStream open(String part) throws IOException {
    if (zip.exists(part)) {
      return zip.open(part);
    }
    List<String> run = pieces.get(OfficeZip.canonical(part).toLowerCase(Locale.ROOT));
    if (run == null) {
      throw new FileNotFoundException("The document has no part " + OfficeZip.canonical(part));
    }
    // If a later piece fails to open, the streams opened so far are closed, and any close failure
    // is attached to the original exception as suppressed.
    List<InputStream> opened = new ArrayList<>();
    try {
      for (String piece : run) {
        opened.add(zip.open(piece));
      }
    } catch (IOException | RuntimeException failure) {
      for (InputStream stream : opened) {
        try {
          stream.close();
        } catch (IOException closeFailure) {
          failure.addSuppressed(closeFailure);
        }
      }
      throw failure;
    }
    // The sequence stream reads the pieces in run order and closes each one as it moves past it.
    return new SequenceInputStream(Collections.enumeration(opened));
  }

  /**
   * Reads a part entirely, under the byte limit. A declared length below 1 GB sizes the first buffer; bytes beyond it are still read up to the
   * limit, and a part over the limit is refused.
   */
  byte[] read(String part, long maxBytes) throws IOException {
    // The declared size is checked first; a negative (unknown) size passes here and is checked
    // after reading.
    long declared = size(part);
    if (declared > maxBytes) {
      throw new IOException("The part " + part + " is larger than " + (maxBytes >> 20) + " MB");
    }
    try (InputStream data = open(part)) {
      byte[] bytes;
      // With no usable length, up to maxBytes + 1 bytes are read, so a single byte past the limit
      // proves the part too large; the read is capped just below the largest Java array.
      if (declared < 0 || declared >= (1L << 30)) {
        bytes = data.readNBytes((int) Math.min(maxBytes + 1, Integer.MAX_VALUE - 8));
      } else {
        byte[] exact = new byte[(int) declared];
        int read = data.readNBytes(exact, 0, exact.length);
        // A single extra byte is probed only when the buffer filled; -1 means the part really
        // ended at its declared length.
        int probe = read == exact.length ? data.read() : -1;
        if (probe < 0) {
          // A part shorter than declared is trimmed to the bytes actually read.
          bytes = read == exact.length ? exact : Arrays.copyOf(exact, read);
        } else {
          // A part longer than declared keeps reading up to maxBytes - read bytes, so the total
          // can reach maxBytes + 1: declared 10, limit 20 and 30 real bytes give 10 + 1 + 10 = 21,
          // which the check below refuses.
          byte[] rest = data.readNBytes((int) Math.min(maxBytes - read, Integer.MAX_VALUE - 8 - read));
          bytes = Arrays.copyOf(exact, read + 1 + rest.length);
          bytes[read] = (byte) probe;
          System.arraycopy(rest, 0, bytes, read + 1, rest.length);
        }
      }
      if (bytes.length > maxBytes) {
        throw new IOException("The part " + part + " is larger than " + (maxBytes >> 20) + " MB");
      }
      return bytes;
    }
  }

  /** Parses a part of the document as XPS markup under the XML limits, naming the part in case of a fault. */
  XpsElement xml(String part) throws IOException {
    // The stream is wrapped with the XML element limit and the part name for messages; the try
    // closes it.
    try (InputStream in =
        XmlElements.limit(open(part), OfficeZip.canonical(part), XmlElements.domElements())) {
      return XpsDom.parse(in);
    } catch (InterruptedIOException | FileNotFoundException keep) {
      // A cancelled conversion and a part that is not there are not the document being damaged.
      throw keep;
    } catch (IOException notXml) {
      // Any other read or parse failure becomes a damage message naming the part, with the
      // original as its cause.
      throw new IOException(
          "The document is damaged: "
              + part
              + " is not well-formed XML ("
              + notXml.getMessage()
              + ")",
          notXml);
    }
  }

  String contentType(String part) {
    return zip.contentType(part);
  }

  /**
   * The package relationship of the fixed document sequence: the first from the list that exists in the package. A relationship to a part that is
   * missing falls through to the next one; when none exists, the last one named is reported as missing.
   */
  private Relationship representation() throws IOException {
    // Holds the last matching relationship seen, used only for the message when none of them leads
    // to an existing part.
    Relationship named = null;
    for (Relationship relationship : zip.packageRelationships().all()) {
      if (relationship.type().equals(XPS_REPRESENTATION)
          || relationship.type().equals(OXPS_REPRESENTATION)) {
        // External targets, targets that do not resolve and parts that do not exist are passed
        // over.
        if (!relationship.external() && relationship.part() != null && exists(relationship.part())) {
          return relationship;
        }
        named = relationship;
      }
    }
    if (named != null) {
      throw new IOException(
          "The XPS document is damaged: its document sequence "
              + named.target()
              + " is missing");
    }
    throw new IOException("The file is not an XPS document: it names no fixed document sequence");
  }

  private void load(int maxPages) throws IOException {
    Relationship start = representation();
    // The flavour follows the relationship actually used, not the first one named.
    oxps = start.type().equals(OXPS_REPRESENTATION);
    String root = start.part();
    XpsElement sequence = xml(root);

    List<String> docParts = new ArrayList<>();
    boolean mayBeMoreDocuments = false;
    // The start part is either a sequence that lists documents or a single document.
    if ("FixedDocumentSequence".equals(sequence.getLocalName())) {
      for (XpsElement reference : XpsXml.children(sequence, "DocumentReference")) {
        // Sources that do not resolve and duplicate documents are dropped silently and are not
        // counted as skipped.
        String part = source(root, XpsXml.attr(reference, "Source"));
        if (part == null || docParts.contains(part)) {
          continue;
        }
        // Only the first MAX_DOCUMENTS distinct documents are kept; any later one just raises the
        // flag for the note below.
        if (docParts.size() >= MAX_DOCUMENTS) {
          mayBeMoreDocuments = true;
        } else {
          docParts.add(part);
        }
      }
    } else if ("FixedDocument".equals(sequence.getLocalName())) {
      // The start part is a fixed document itself.
      docParts.add(root);
    } else {
      throw new IOException(
          "The XPS document is damaged: its start part is a "
              + sequence.getLocalName()
              + ", not a fixed document sequence");
    }
    if (mayBeMoreDocuments) {
      notes.add(
          "The XPS file holds more than "
              + MAX_DOCUMENTS
              + " documents; the documents after those were left out");
    }

    // skipped counts documents that fail to parse, documents whose root is not a FixedDocument,
    // and page references whose part is missing.
    int skipped = 0;
    Set<String> seen = new HashSet<>();
    for (String docPart : docParts) {
      // Cancellation is checked once per document.
      OfficeZip.checkNotInterrupted();
      XpsElement doc;
      try {
        doc = xml(docPart);
      } catch (InterruptedIOException cancelled) {
        throw cancelled;
      } catch (IOException damaged) {
        skipped++;
        continue;
      }
      if (!"FixedDocument".equals(doc.getLocalName())) {
        skipped++;
        continue;
      }
      // docIndex is the position in documents, so Page.document matches documents(); skipped
      // documents take no index.
      int docIndex = documents.size();
      documents.add(docPart);

      int firstPage = pages.size();
      for (XpsElement reference : XpsXml.children(doc, "PageContent")) {
        String part = source(docPart, XpsXml.attr(reference, "Source"));
        if (part == null || !exists(part)) {
          skipped++;
          continue;
        }
        // seen spans all documents and uses the canonical lower-case name: a page part referenced
        // twice appears once, at its first reference, and the repeat is not counted as skipped.
        if (!seen.add(OfficeZip.canonical(part).toLowerCase(Locale.ROOT))) {
          continue;
        }
        Set<String> targets = new LinkedHashSet<>();
        XpsElement links = XpsXml.child(reference, "PageContent.LinkTargets");
        if (links != null) {
          for (XpsElement target : XpsXml.children(links, "LinkTarget")) {
            String name = XpsXml.attr(target, "Name");
            // Names keep their first-seen order, duplicates collapse, and names beyond
            // MAX_LINK_TARGETS are dropped.
            if (name != null && targets.size() < MAX_LINK_TARGETS) {
              targets.add(name);
            }
          }
        }
        pages.add(
            new Page(
                part,
                docIndex,
                XpsXml.number(XpsXml.attr(reference, "Width"), 0),
                XpsXml.number(XpsXml.attr(reference, "Height"), 0),
                targets));
        // A maxPages of 0 or less means no limit; on reaching it the inner loop stops here and the
        // outer loop stops below, after this document's outline is read.
        if (maxPages > 0 && pages.size() >= maxPages) {
          break;
        }
      }

      // The outline is read only for documents that contributed pages, with their first page as
      // the target of entries that name none.
      if (pages.size() > firstPage) {
        readOutline(docPart, pages.get(firstPage).part());
      }
      if (maxPages > 0 && pages.size() >= maxPages) {
        break;
      }
    }
    if (skipped > 0) {
      notes.add(
          skipped == 1
              ? "A page or document of the XPS file is missing or damaged and was left out"
              : skipped
                  + " pages or documents of the XPS file are missing or damaged and were left out");
    }
    // With no pages at all, open fails and closes the archive.
    if (pages.isEmpty()) {
      throw new IOException("The XPS document has no pages that can be read");
    }
  }

  /**
   * The bookmarks of the document from its document structure parts, in document order. The targets are resolved against the parts we know;
   * an unknown part falls back to the document with the fragment. A damaged structure part only costs the bookmarks.
   */
  private void readOutline(String docPart, String fallback) {
    try {
      List<Relationship> structures = new ArrayList<>();
      // Collects the internal document structure relationships of this document that resolve to a
      // part name.
      for (Relationship relationship : zip.relationships(docPart).all()) {
        if (relationship.type().endsWith("/documentstructure")
            && !relationship.external()
            && relationship.part() != null) {
          structures.add(relationship);
        }
      }
      for (Relationship relationship : structures) {
        // A structure part that is missing is skipped without a note.
        if (!exists(relationship.part())) {
          continue;
        }
        // A parse failure here jumps to the catch below; entries already added from earlier
        // structure parts stay in the outline.
        XpsElement structure = XpsXml.child(xml(relationship.part()), "DocumentStructure.Outline");
        XpsElement documentOutline = structure == null
            ? null
            : XpsXml.child(structure, "DocumentOutline");
        if (documentOutline == null) {
          continue;
        }
        for (XpsElement entry : XpsXml.children(documentOutline, "OutlineEntry")) {
          // The cap counts entries across all documents, so once it is reached later documents add
          // nothing either.
          if (outline.size() >= MAX_OUTLINE) {
            return;
          }
          String target = XpsXml.attr(entry, "OutlineTarget");
          String title = entry.getAttribute("Description");
          // The level is clamped to 1..32, and 1 when absent, so 0 becomes 1 and 40 becomes 32.
          int level =
              (int) Math.max(1, Math.min(32, XpsXml.number(XpsXml.attr(entry, "OutlineLevel"), 1)));
          // A target is resolved against the structure part; if its part is unknown, known falls
          // back to this document part with the fragment.
          String resolved = target == null
              ? fallback // Without an OutlineTarget the entry points to the first page of the document.
              : known(destination(relationship.part(), target), docPart);
          // Entries with a blank title or no resolved target are dropped; titles are stripped.
          if (resolved != null && title != null && !title.isBlank()) {
            outline.add(new OutlineEntry(title.strip(), level, resolved));
          }
        }
      }
    } catch (IOException | RuntimeException damagedStructure) {
      // One note per document whose outline failed; the rest of the conversion goes on.
      notes.add("The outline of the XPS document could not be read, so the PDF has no bookmarks for it");
    }
  }

  /**
   * Resolves a Source attribute. When it holds '#' and does not resolve to an existing part, it is tried literally as a part name, absolute or
   * next to the base part.
   */
  private String source(String base, String attribute) {
    // The normal resolution is tried first and is returned unless it fails and the attribute holds
    // '#'.
    String resolved = OfficeZip.resolve(base, attribute);
    if ((resolved == null || !exists(resolved)) && attribute != null && attribute.indexOf('#') >= 0) {
      // A relative name is placed in the base part's folder: base "/Documents/1/FixedDoc.fdoc" and
      // "Pages/1#a.fpage" give "/Documents/1/Pages/1#a.fpage".
      String local = attribute.strip().startsWith("/")
          ? attribute.strip()
          : base.substring(0, base.lastIndexOf('/') + 1) + attribute.strip();
      if (exists(local)) {
        return OfficeZip.canonical(local);
      }
    }
    return resolved;
  }

  /**
   * Reads a page part as markup, under the XML limits. When the part is not well-formed it is repaired — first duplicate attributes get unique
   * names, then the markup is cut back to its well-formed beginning — and converted from there.
   */
  XpsElement page(String part) throws IOException {
    try {
      return xml(part);
    } catch (InterruptedIOException | FileNotFoundException cancelled) {
      throw cancelled;
    } catch (IOException parseFailure) {
      // A refused DOCTYPE is rejected flat, not repaired around.
      if (SecureXml.refusedDoctype(parseFailure)) {
        throw parseFailure;
      }
      // The raw markup is read with a 64 MB limit for the repair attempts.
      byte[] markup = read(part, 64L * 1024 * 1024);
      // A null result skips the attribute repair and goes straight to salvaging.
      byte[] accepted = XpsRepair.uniqueAttributes(markup);
      if (accepted != null) {
        try {
          XpsElement element =
              XpsDom.parse(
                  XmlElements.limit(new ByteArrayInputStream(accepted), part, XmlElements.domElements()));
          notes.add("A damaged XPS page was repaired before it was converted");
          return element;
        } catch (InterruptedIOException cancelled) {
          throw cancelled;
        } catch (IOException stillDamaged) {
          // If the renamed markup still fails, salvage works on the renamed bytes rather than the
          // original ones.
          markup = accepted;
        }
      }
      byte[] cut = XmlSalvage.salvage(markup);
      // A null result, or the very array passed in, means nothing could be cut, and the original
      // parse failure is rethrown.
      if (cut != null && cut != markup) {
        notes.add("A damaged XPS page was converted only up to the damage");
        // This last parse is not caught, so a failure here propagates as it is.
        return XpsDom.parse(
            XmlElements.limit(new ByteArrayInputStream(cut), part, XmlElements.domElements()));
      }
      throw parseFailure;
    }
  }

  /**
   * Keeps a destination whose part exists (the name and the fragment are kept), or returns the lower-case base part with the fragment.
   */
  String known(String destination, String base) {
    if (destination == null) {
      return null;
    }
    int fragment = destination.indexOf('#');
    // Existence is tested on the part name without its fragment.
    if (exists(fragment < 0 ? destination : destination.substring(0, fragment))) {
      return destination;
    }
    // For example "/x/missing.fpage#p2" with base "/Documents/1/FixedDoc.fdoc" gives
    // "/documents/1/fixeddoc.fdoc#p2".
    return fragment < 0
        ? base.toLowerCase(Locale.ROOT)
        : base.toLowerCase(Locale.ROOT) + destination.substring(fragment);
  }

  /** Resolves a reference against a part into the lower-case part name it names, with its fragment if any. */
  static String destination(String base, String reference) {
    if (reference == null) {
      return null;
    }
    String trimmed = reference.strip();
    int fragment = trimmed.indexOf('#');
    String partRef = fragment < 0 ? trimmed : trimmed.substring(0, fragment);
    String target = fragment < 0 ? null : trimmed.substring(fragment + 1);
    // An empty part reference such as "#Top" names the base part itself, giving its lower-case
    // canonical name plus "#Top"; the fragment keeps its case.
    String part = partRef.isEmpty() ? OfficeZip.canonical(base) : OfficeZip.resolve(base, partRef);
    if (part == null) {
      return null;
    }
    String lower = part.toLowerCase(Locale.ROOT);
    // An empty fragment, as in "page.fpage#", yields the part name with no '#'.
    return target == null || target.isEmpty() ? lower : lower + "#" + target;
  }

  /**
   * Index table from lower-case part name to page index; the first page of a name wins.
   */
  Map<String, Integer> pageIndex() {
    Map<String, Integer> index = new TreeMap<>();
    for (int i = 0; i < pages.size(); i++) {
      // putIfAbsent while walking the pages in order keeps the earliest index for a name.
      index.putIfAbsent(pages.get(i).part().toLowerCase(Locale.ROOT), i);
    }
    return index;
  }

  @Override
  public void close() throws IOException {
    zip.close();
  }
}
