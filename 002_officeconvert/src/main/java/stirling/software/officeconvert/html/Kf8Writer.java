/*
 * Converts a built EPUB 3 zip into a KF8 (AZW3) PalmDB file in two passes that must run in order.
 * read() pulls metadata, spine, NCX and start position from the package files with regexes, then
 * rewrites each chapter: it gives body tags aid attributes, swaps relative links for fixed-length
 * placeholders queued in the links list, and points images at resource records or SVG flows.
 * write() lays the chapters out in flow 0 as skeletons followed by body fragments, patches each
 * placeholder in queue order, and builds the chunk, skeleton, NCX and guide indexes. It then emits
 * compressed text records with TBS trailers, the index records, resources streamed from the zip,
 * and the FDST, FLIS, FCIS and end records.
 */
package stirling.software.officeconvert.html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import stirling.software.officeconvert.extract.PdfFiles;

/**
 * Writes the reflowable parts of a built EPUB 3 as a KF8 (AZW3) book: the markup is
 * rebuilt for the MOBI flow model, links are addressed by their kindle:pos positions, and the
 * table of contents and guide are emitted as KF8 indexes.
 *
 * <p>The EPUB layout is known and fixed, so the writer reads the package document with
 * patterns. Pictures are stored in records of their own, SVG images as flows.
 */
final class Kf8Writer {

  /**
   * Uncompressed bytes per text record; also written into record zero and used to cut the TBS
   * sequences.
   */
  static final int RECORD = 4096;
  /**
   * Minimum UTF-8 byte count a body fragment reaches before split() may end it.
   */
  static final int CHUNK = 8192;
  /**
   * write() throws an IOException once the assembled record list is longer than this.
   */
  static final int MAX_RECORDS = 65_000; // the record count is a 16 bit field

  /**
   * The placeholder has exactly the length of a resolved address (4 and 10 base 32 digits), so
   * patching it in place leaves every byte offset of flow 0 unchanged.
   */
  private static final String POS = "kindle:pos:fid:&&&&:off:&&&&&&&&&&";
  /**
   * Matches only items whose id, href and media-type come in this order with double quotes.
   */
  private static final Pattern ITEM =
      Pattern.compile("<item id=\"([^\"]+)\" href=\"([^\"]+)\" media-type=\"([^\"]+)\"");
  private static final Pattern ITEMREF = Pattern.compile("<itemref idref=\"([^\"]+)\"");
  /**
   * Three alternatives: an opening navPoint, a closing one, or a label followed by its content
   * src; read() tells them apart by the matched text.
   */
  private static final Pattern NAV_POINT =
      Pattern.compile(
          "<navPoint\\b|</navPoint>|<navLabel><text>(.*?)</text>"
              + "</navLabel><content src=\"([^\"]*)\"",
          Pattern.DOTALL);
  /**
   * The cover item must be a JPEG with properties="cover-image" directly after its media type.
   */
  private static final Pattern COVER =
      Pattern.compile(
          "<item id=\"[^\"]+\" href=\"([^\"]+)\" media-type=\"image/jpeg\""
              + " properties=\"cover-image\"");
  private static final Pattern BODY_MATTER =
      Pattern.compile("epub:type=\"bodymatter\" href=\"([^\"]*)\"");
  private static final Pattern TITLE =
      Pattern.compile("<dc:title>(.*?)</dc:title>", Pattern.DOTALL);
  // Only letters, digits and hyphens are taken as the language.
  private static final Pattern LANGUAGE =
      Pattern.compile("<dc:language>([A-Za-z0-9-]{1,64})</dc:language>");
  private static final Pattern CREATOR =
      Pattern.compile("<dc:creator>(.*?)</dc:creator>", Pattern.DOTALL);
  /**
   * Group 1 is the tag name, group 2 the attributes starting at their whitespace, group 3 an
   * optional self-closing slash; closing tags, comments and declarations do not match.
   */
  private static final Pattern START_TAG =
      Pattern.compile("<([A-Za-z][A-Za-z0-9:-]*)(\\s[^<>]*?)?(/?)>");
  private static final Pattern HREF = Pattern.compile("href=\"([^\"]*)\"");
  private static final Pattern SRC = Pattern.compile("src=\"([^\"]*)\"");
  /**
   * The leading whitespace keeps attributes such as aid or data-id from being taken as ids.
   */
  private static final Pattern ID = Pattern.compile("\\sid=\"([^\"]+)\"");

  /** A chapter of the spine: its path and its markup. */
  private record Chapter(String path, String html) {}

  /** One addressable piece of the book text. */
  private record Fragment(int file, long insert, long within, long layout, byte[] bytes) {}

  /** A position that the book addresses: a file and an optional fragment anchor. */
  private record Target(String path, String id) {}

  /** One entry of the table of contents. */
  private record TocEntry(String title, Target target, int depth, int parent) {}

  private final List<Chapter> chapters = new ArrayList<>();
  private final List<TocEntry> toc = new ArrayList<>();
  /**
   * Values are 1-based: the size of resourceEntries right after the entry was added, which is also
   * the kindle:embed number.
   */
  private final Map<String, Integer> resources = new HashMap<>(); // EPUB path to resource
  private final List<ZipEntry> resourceEntries = new ArrayList<>();
  private final List<byte[]> flows = new ArrayList<>(); // flow 0 is the text, flow 1 the stylesheet
  private final Map<String, Integer> svgFlows = new HashMap<>(); // EPUB path to flow
  /**
   * Targets in the order their placeholders were written; resolveLinks() consumes them in that
   * same order.
   */
  private final List<Target> links = new ArrayList<>();
  /**
   * The chapter being rewritten, against which links() resolves relative hrefs.
   */
  private String currentChapter = "";
  // TBS nodes of the table of contents, written as the trailing entries of the text records.
  private final List<Tbs.Node> tocSpans = new ArrayList<>();

  private String title = "Document";
  private Target start;
  /**
   * Stays -1 unless guide() finds the start position, in which case exth() writes it.
   */
  private long startOffset = -1;
  /**
   * Zero-based index of the cover among the resource records, or -1 for none.
   */
  private int cover = -1;
  private String language = "und";
  private boolean rightToLeft;
  private String author;
  /**
   * One counter for the whole book, so aid values are unique across chapters; base32 with width 1
   * adds no padding.
   */
  private int aid;

  private Kf8Writer() {}

  /** Converts the EPUB at {@code epub} to a KF8 book written to {@code out}. */
  static void write(Path epub, OutputStream out) throws IOException {
    // The zip stays open through write() because the picture records are streamed from it at the
    // end.
    Kf8Writer w = new Kf8Writer();
    try (ZipFile zip = new ZipFile(epub.toFile(), StandardCharsets.UTF_8)) {
      w.read(zip);
      w.write(zip, out);
    }
  }

  private void read(ZipFile zip) throws IOException {
    // text() throws when the package document is missing, so a book without it fails here.
    String opf = text(zip, "OEBPS/content.opf");
    Matcher t = TITLE.matcher(opf);
    if (t.find()) {
      // Without a dc:title the default "Document" is kept; the title later names the PDB and the
      // book.
      title = unescape(t.group(1)).strip();
    }
    Matcher lang = LANGUAGE.matcher(opf);
    if (lang.find()) {
      language = lang.group(1);
    }
    // A plain substring test on the spine attribute.
    rightToLeft = opf.contains("page-progression-direction=\"rtl\"");
    Matcher c = CREATOR.matcher(opf);
    if (c.find()) {
      author = unescape(c.group(1)).strip();
    }

    Map<String, String> hrefs = new HashMap<>(); // manifest id to path
    Matcher items = ITEM.matcher(opf);
    while (items.find()) {
      hrefs.put(items.group(1), items.group(2));
    }

    // Flow 0 is filled in write(); the stylesheet slot is null when book.css is absent, and
    // write() then stores it as an empty flow.
    flows.add(null); // flow 0 is the text itself
    flows.add(read(zip, "OEBPS/styles/book.css")); // flow 1, shared by every chapter
    Matcher refs = ITEMREF.matcher(opf);
    // Spine order fixes the chapter index used by fragments and indexes; itemrefs with no manifest
    // match are skipped.
    while (refs.find()) {
      String href = hrefs.get(refs.group(1));
      if (href != null) {
        PdfFiles.stopIfInterrupted();
        chapters.add(new Chapter(href, text(zip, "OEBPS/" + href)));
      }
    }

    // The table of contents is read from the NCX; the nav document supplies the position reading
    // starts at.
    ZipEntry ncx = zip.getEntry("OEBPS/toc.ncx");
    if (ncx != null) {
      Matcher m = NAV_POINT.matcher(text(zip, "OEBPS/toc.ncx"));
      // A stack with one slot per open navPoint; a slot is replaced by its entry's toc index once
      // the label is met, so the slot below the top is always the parent.
      List<Integer> open = new ArrayList<>(); // indexes of the navPoints still open
      while (m.find()) {
        if (m.group().startsWith("<navPoint")) {
          // Example: navPoint A, label A gives [0]; nested navPoint B pushes a copy [0,0]; label B
          // then has depth 1, parent 0, and the stack becomes [0,1].
          open.add(open.isEmpty() ? -1 : open.get(open.size() - 1));
          continue;
        }
        if (m.group().startsWith("</navPoint")) {
          if (!open.isEmpty()) {
            open.remove(open.size() - 1);
          }
          continue;
        }
        // A label outside every navPoint is clamped to depth 0.
        int depth = Math.max(0, open.size() - 1);
        int parent = open.size() < 2 ? -1 : open.get(open.size() - 2);
        // NCX paths are taken relative to the OEBPS root, hence the empty base path.
        toc.add(new TocEntry(unescape(m.group(1)).strip(), target("", m.group(2)), depth, parent));
        if (!open.isEmpty()) {
          open.set(open.size() - 1, toc.size() - 1);
        }
      }
    }
    byte[] nav = read(zip, "OEBPS/nav.xhtml");
    // A missing nav document leaves an empty string, so reading starts at the first chapter
    // instead.
    Matcher body = BODY_MATTER.matcher(nav == null ? "" : new String(nav, StandardCharsets.UTF_8));
    if (body.find()) {
      start = target("nav.xhtml", body.group(1));
    } else if (!chapters.isEmpty()) {
      start = new Target(chapters.get(0).path(), null);
    }

    // Markup is rebuilt, links and pictures collected.
    for (int i = 0; i < chapters.size(); i++) {
      Chapter ch = chapters.get(i);
      chapters.set(i, new Chapter(ch.path(), rewrite(zip, ch)));
    }
    Matcher coverItem = COVER.matcher(opf);
    if (coverItem.find()) {
      String path = resolve("", unescape(coverItem.group(1)));
      // The cover may already be a resource, referenced by a chapter.
      Integer known = resources.get(path);
      // A cover already referenced by a chapter reuses its resource number instead of being stored
      // twice.
      ZipEntry bytes = known == null ? resource(zip, "OEBPS/" + path) : null;
      if (bytes != null) {
        resourceEntries.add(bytes);
        resources.put(path, resourceEntries.size());
        known = resourceEntries.size();
      }
      // Example: a cover registered as resource 3 becomes cover index 2.
      cover = known == null ? -1 : known - 1; // the cover index is relative to the first resource
    }
  }

  private String rewrite(ZipFile zip, Chapter ch) throws IOException {
    currentChapter = ch.path();
    // Strips the EPUB namespace and epub:type attributes and replaces the HTML5 charset meta with
    // the http-equiv form.
    String s =
        ch.html()
            .replaceFirst("<!DOCTYPE html>\\s*", "")
            .replace(" xmlns:epub=\"http://www.idpf.org/2007/ops\"", "")
            .replaceAll(" epub:type=\"[^\"]*\"", "")
            .replace(
                "<meta charset=\"utf-8\"/>",
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>");
    // Every chapter links the one stylesheet stored in flow 1.
    s =
        s.replaceAll(
            "<link rel=\"stylesheet\" type=\"text/css\" href=\"[^\"]*\"/>",
            "<link rel=\"stylesheet\" type=\"text/css\" href=\"kindle:flow:0001?mime=text/css\"/>");
    StringBuilder out = new StringBuilder(s.length() + s.length() / 4);
    Matcher m = START_TAG.matcher(s);
    // Only tags from the first "<body" on are rewritten, so head tags keep their attributes; the
    // body tag itself is included and receives the aid that write() later reads back.
    int bodyAt = s.indexOf("<body");
    int last = 0;
    while (m.find()) {
      // Text, closing tags and comments between matched start tags are copied unchanged.
      out.append(s, last, m.start());
      last = m.end();
      String attrs = m.group(2) == null ? "" : m.group(2);
      if (m.start() >= bodyAt && bodyAt >= 0) {
        attrs = links(attrs);
        attrs = pictures(zip, ch.path(), attrs, m.group(1));
        // Every tag of the body gets an aid attribute.
        attrs += " aid=\"" + base32(aid++, 1) + "\"";
      }
      out.append('<').append(m.group(1)).append(attrs).append(m.group(3)).append('>');
    }
    out.append(s, last, s.length());
    return out.toString();
  }

  /**
   * Only the first href of a tag is considered; each rewritten link adds exactly one queue entry,
   * matching one placeholder.
   */
  private String links(String attrs) {
    Matcher h = HREF.matcher(attrs);
    if (!h.find()) {
      return attrs;
    }
    String href = h.group(1);
    // A value starting with a scheme such as http: or mailto: counts as external.
    if (href.isEmpty() || href.matches("(?i)^[a-z][a-z0-9+.-]*:.*")) {
      return attrs; // empty and external links stay as they are
    }
    links.add(target(currentChapter, href));
    return attrs.substring(0, h.start())
        + "href=\""
        + POS
        + "\""
        + attrs.substring(h.end());
  }

  /**
   * The file part is unescaped but the fragment id is kept as written; an empty file part means
   * the same document. Example: from "text/ch1.xhtml", href "ch2.xhtml#p3" gives
   * Target("text/ch2.xhtml", "p3").
   */
  private Target target(String from, String href) {
    int hash = href.indexOf('#');
    String file = unescape(hash < 0 ? href : href.substring(0, hash));
    String id = hash < 0 ? null : href.substring(hash + 1);
    String path = file.isEmpty() ? from : resolve(from, file);
    return new Target(path, id);
  }

  /**
   * Only the src of img tags is rewritten; a missing file leaves the tag untouched.
   */
  private String pictures(ZipFile zip, String chapter, String attrs, String tag)
      throws IOException {
    if (!tag.equalsIgnoreCase("img")) {
      return attrs;
    }
    Matcher s = SRC.matcher(attrs);
    if (!s.find()) {
      return attrs;
    }
    String path = resolve(chapter, unescape(s.group(1)));
    String lower = path.toLowerCase(Locale.ROOT);
    String replacement;
    if (lower.endsWith(".svg")) {
      // An SVG picture is stored as a flow of its own, once per path.
      Integer flow = svgFlows.get(path);
      if (flow == null) {
        byte[] svg = read(zip, "OEBPS/" + path);
        if (svg == null) {
          return attrs;
        }
        flows.add(svg);
        flow = flows.size() - 1;
        svgFlows.put(path, flow);
      }
      // Example: the SVG stored as flow 2 is addressed as kindle:flow:0002.
      replacement = "kindle:flow:" + base32(flow, 4) + "?mime=image/svg+xml";
    } else {
      Integer index = resources.get(path);
      if (index == null) {
        ZipEntry bytes = resource(zip, "OEBPS/" + path);
        if (bytes == null) {
          return attrs; // a missing picture keeps its reference
        }
        resourceEntries.add(bytes);
        index = resourceEntries.size();
        resources.put(path, index);
      }
      // The MIME type comes from the extension alone, with JPEG for anything that is neither PNG
      // nor GIF.
      String mime =
          lower.endsWith(".png")
              ? "image/png"
              : lower.endsWith(".gif") ? "image/gif" : "image/jpeg";
      replacement = "kindle:embed:" + base32(index, 4) + "?mime=" + mime;
    }
    return attrs.substring(0, s.start()) + "src=\"" + replacement + "\"" + attrs.substring(s.end());
  }

  /**
   * getSize() is -1 when the zip does not record a size; pdb() needs a known size to compute
   * record offsets before streaming.
   */
  private static ZipEntry resource(ZipFile zip, String name) {
    ZipEntry e = zip.getEntry(name);
    // Entries of unknown or too large a size are skipped.
    return e != null && e.getSize() >= 0 && e.getSize() <= Integer.MAX_VALUE - 16 ? e : null;
  }

  private void write(ZipFile zip, OutputStream out) throws IOException {
    // Flow 0 holds the skeleton of every chapter, followed by the fragments of its body.
    ByteArrayOutputStream flow0 = new ByteArrayOutputStream();
    List<Fragment> fragments = new ArrayList<>();
    Kf8Index skeletons =
        new Kf8Index(
            List.of(List.of(new Kf8Index.Tag(1, 1, 3), new Kf8Index.Tag(6, 2, 12))));
    Kf8Index chunks =
        new Kf8Index(
            List.of(
                List.of(
                    new Kf8Index.Tag(2, 1, 1),
                    new Kf8Index.Tag(3, 1, 2),
                    new Kf8Index.Tag(4, 1, 4),
                    new Kf8Index.Tag(6, 2, 8))));
    // For each chapter, the index of its first fragment in the fragments list.
    List<Integer> firstFragment = new ArrayList<>(); // per chapter

    for (int f = 0; f < chapters.size(); f++) {
      PdfFiles.stopIfInterrupted();
      String html = chapters.get(f).html();
      int open = html.indexOf("<body");
      // openEnd is the position just past the '>' of the body start tag.
      int openEnd = open < 0 ? -1 : html.indexOf('>', open) + 1;
      int close = html.lastIndexOf("</body>");
      if (open < 0 || close < openEnd) {
        throw new IOException("A chapter of the book has no body");
      }
      // The skeleton is the chapter with its body content removed, so it still holds the empty
      // body element.
      byte[] skeleton =
          (html.substring(0, openEnd) + html.substring(close)).getBytes(StandardCharsets.UTF_8);
      long start = flow0.size();
      // insert is the flow 0 offset where the body content belongs inside the skeleton. Example: a
      // skeleton written at 1000 whose head and body start tag take 300 bytes gives insert 1300; a
      // second fragment with within 8200 gets insert 9500.
      long insert = start + html.substring(0, openEnd).getBytes(StandardCharsets.UTF_8).length;
      String bodyAid = aidOf(html.substring(open, openEnd));
      flow0.writeBytes(skeleton);
      firstFragment.add(fragments.size());
      long within = 0;
      int count = 0;
      for (String piece : split(html.substring(openEnd, close))) {
        byte[] bytes = piece.getBytes(StandardCharsets.UTF_8);
        // layout is where the fragment bytes actually sit in flow 0, after the skeleton and
        // earlier fragments, and is the address resolveLinks() patches.
        Fragment fr = new Fragment(f, insert + within, within, flow0.size(), bytes);
        // Chunk entries are keyed by their zero-padded insert position and name the body aid, the
        // chapter, the fragment sequence number, and the offset and length within the body.
        chunks.add(
            String.format("%010d", fr.insert()),
            Map.of(
                2, new long[] {chunks.text("P-//*[@aid='" + bodyAid + "']")},
                3, new long[] {f},
                4, new long[] {fragments.size()},
                6, new long[] {within, bytes.length}));
        fragments.add(fr);
        flow0.writeBytes(bytes);
        within += bytes.length;
        count++;
      }
      // A chapter with an empty body is listed with a fragment count of 0.
      skeletons.add(
          String.format("SKEL%010d", f),
          Map.of(
              1, new long[] {count, count},
              6, new long[] {start, skeleton.length, start, skeleton.length}));
    }
    byte[] text0 = flow0.toByteArray();

    // The layout is final, so every position can be resolved.
    Map<String, Place> places = places(fragments);
    Map<String, Integer> chapterStarts = new HashMap<>(); // path to first fragment index
    for (int f = 0; f < chapters.size(); f++) {
      // A chapter without fragments gets no start; putIfAbsent keeps the first chapter when a path
      // repeats in the spine.
      if (firstFragment.get(f) < fragments.size()) {
        chapterStarts.putIfAbsent(chapters.get(f).path(), firstFragment.get(f));
      }
    }
    // Patches text0 in place, so it has to run before text0 is copied into the combined text
    // below.
    resolveLinks(text0, fragments, places, chapterStarts);
    // ncx() also fills tocSpans, which Tbs.sequences() reads further down.
    Kf8Index ncx = ncx(fragments, places, chapterStarts, text0.length);
    // guide() sets startOffset, which recordZero() writes through exth().
    Kf8Index guide = guide(fragments, places, chapterStarts);

    // The other flows follow the text; the FDST lists where each starts and ends.
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    text.writeBytes(text0);
    List<long[]> flowTable = new ArrayList<>(); // FDST, [start, end]
    // Flows are contiguous. Example: 10,000 bytes of text0 and a 500 byte stylesheet give [0,
    // 10000] and [10000, 10500].
    flowTable.add(new long[] {0, text0.length});
    for (int i = 1; i < flows.size(); i++) {
      long from = text.size();
      text.writeBytes(flows.get(i) == null ? new byte[0] : flows.get(i));
      flowTable.add(new long[] {from, text.size()});
    }
    byte[] all = text.toByteArray();

    // Every text record carries the TBS trailing entry for the table of contents entries it spans.
    List<byte[]> records = new ArrayList<>();
    records.add(null); // placeholder for the record 0
    // One trailing sequence per RECORD-sized slice of the text, indexed by the record number r.
    List<byte[]> trailing = Tbs.sequences(tocSpans, all.length, RECORD);
    int textRecords = 0;
    // The text yields ceil(length / RECORD) records; 10,500 bytes make 3.
    for (int i = 0, r = 0; i < all.length; i += RECORD, r++) {
      PdfFiles.stopIfInterrupted();
      ByteArrayOutputStream record = new ByteArrayOutputStream();
      record.writeBytes(textRecord(all, i));
      record.writeBytes(Tbs.trailingEntry(trailing.get(r)));
      records.add(record.toByteArray());
      textRecords++;
    }
    records.add(new byte[] {0}); // first non-book record
    // Record 0 comes first, then the text records, so this index is textRecords + 1.
    int firstNonBook = records.size() - 1;
    int chunkIndex = records.size();
    records.addAll(chunks.records());
    int skeletonIndex = records.size();
    records.addAll(skeletons.records());
    int ncxIndex = -1;
    if (!ncx.isEmpty()) {
      ncxIndex = records.size();
      records.addAll(ncx.records());
    }
    int guideIndex = -1;
    if (!guide.isEmpty()) {
      guideIndex = records.size();
      records.addAll(guide.records());
    }
    int firstResource = records.size();
    for (int i = 0; i < resourceEntries.size(); i++) {
      // These null slots are the only nulls left once record 0 is set, so pdb() can tell them
      // apart.
      records.add(null); // streamed from the EPUB below
    }
    int fdst = records.size();
    records.add(fdst(flowTable));
    int flis = records.size();
    // A copy, so the shared constant cannot be changed through the record list.
    records.add(FLIS.clone());
    int fcis = records.size();
    records.add(fcis(all.length));
    records.add(new byte[] {(byte) 0xE9, (byte) 0x8E, '\r', '\n'}); // end-of-file marker

    // Checked only after every record, including the resource slots, has been counted.
    if (records.size() > MAX_RECORDS) {
      throw new IOException("The book is too large for the AZW3 format");
    }
    records.set(
        0,
        recordZero(
            all.length,
            textRecords,
            firstNonBook,
            firstResource,
            fdst,
            flowTable.size(),
            fcis,
            flis,
            ncxIndex,
            chunkIndex,
            skeletonIndex,
            guideIndex));

    pdb(records, zip, firstResource, out);
  }

  /**
   * Walks the tags and counts UTF-8 bytes of each tag together with the text before it. depth
   * rises on start tags that are not self-closing, comments or declarations, and falls on closing
   * tags. A piece ends after a tag only when depth is back to 0 and at least CHUNK bytes have
   * gathered. Example: top-level 1,000 byte paragraphs totalling 20,000 bytes give pieces of
   * 9,000, 9,000 and 2,000. Text after the last tag joins the final piece, and an empty body
   * yields no pieces.
   */
  private List<String> split(String body) {
    List<String> out = new ArrayList<>();
    int depth = 0;
    int start = 0;
    int bytes = 0;
    int i = 0;
    while (i < body.length()) {
      int lt = body.indexOf('<', i);
      if (lt < 0) {
        break;
      }
      int gt = body.indexOf('>', lt);
      if (gt < 0) {
        break;
      }
      bytes += utf8Length(body, i, gt + 1);
      boolean closing = body.charAt(lt + 1) == '/';
      boolean selfClosing = body.charAt(gt - 1) == '/';
      if (closing) {
        depth--;
      } else if (!selfClosing && body.charAt(lt + 1) != '!' && body.charAt(lt + 1) != '?') {
        depth++;
      }
      i = gt + 1;
      // A chunk ends only where no element is open.
      if (depth > 0 || bytes < CHUNK) {
        continue;
      }
      out.add(body.substring(start, i));
      start = i;
      bytes = 0;
      depth = 0;
    }
    if (start < body.length()) {
      out.add(body.substring(start));
    }
    return out;
  }

  /**
   * A surrogate pair counts 2 + 2, giving the 4 bytes UTF-8 uses for such a character.
   */
  private static int utf8Length(String s, int from, int to) {
    int n = 0;
    for (int i = from; i < to; i++) {
      char c = s.charAt(i);
      n += c < 0x80 ? 1 : c < 0x800 ? 2 : Character.isSurrogate(c) ? 2 : 3;
    }
    return n;
  }

  // ---- layout: the addresses the book text cites ----

  /** A resolved position: the fragment holding it and the offset inside the fragment. */
  private record Place(int fragment, long offset) {}

  /**
   * Decoding as ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets; the
   * id is then re-decoded as UTF-8 for the key.
   */
  private Map<String, Place> places(List<Fragment> fragments) {
    Map<String, Place> out = new HashMap<>();
    for (int k = 0; k < fragments.size(); k++) {
      Fragment fr = fragments.get(k);
      String block = new String(fr.bytes(), StandardCharsets.ISO_8859_1);
      Matcher m = ID.matcher(block);
      String path = chapters.get(fr.file()).path();
      while (m.find()) {
        // The place is the '<' of the tag that carries the id, not the attribute itself.
        int lt = block.lastIndexOf('<', m.start());
        String id = new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1),
            StandardCharsets.UTF_8);
        // For an id that occurs twice in a chapter, the first occurrence wins.
        out.putIfAbsent(path + "#" + id, new Place(k, Math.max(0, lt)));
      }
    }
    return out;
  }

  /**
   * Resolves an id to its tag when known, else the chapter start, else fragment 0 at offset 0.
   */
  private static Place locate(Target t, Map<String, Place> places, Map<String, Integer> chapterStarts) {
    if (t.id() != null) {
      Place p = places.get(t.path() + "#" + t.id());
      if (p != null) {
        return p;
      }
    }
    Integer start = chapterStarts.get(t.path());
    // A target without a known anchor resolves to the start of its chapter, or else to the first
    // fragment.
    return new Place(start == null ? 0 : start, 0);
  }

  /**
   * Placeholders are met in the order they were queued, because chapters, tags and fragments all
   * keep document order; a placeholder sits inside a tag, and split() cuts only after a tag ends,
   * so no placeholder is divided between fragments.
   */
  private void resolveLinks(
      byte[] text,
      List<Fragment> fragments,
      Map<String, Place> places,
      Map<String, Integer> chapterStarts) {
    byte[] marker = POS.getBytes(StandardCharsets.US_ASCII);
    int k = 0;
    for (Fragment fr : fragments) {
      byte[] b = fr.bytes();
      int at = indexOf(b, marker, 0);
      while (at >= 0 && k < links.size()) {
        Place p = locate(links.get(k++), places, chapterStarts);
        // Example: fragment 3, offset 70 gives kindle:pos:fid:0003:off:0000000026.
        var value =
            ("kindle:pos:fid:" + base32(p.fragment(), 4) + ":off:" + base32(p.offset(), 10))
                .getBytes(StandardCharsets.US_ASCII);
        // Both the fragment and flow 0 are patched.
        System.arraycopy(value, 0, b, at, value.length);
        System.arraycopy(value, 0, text, (int) (fr.layout() + at), value.length);
        at = indexOf(b, marker, at + 1);
      }
    }
  }

  // ---- KF8 indexes ----

  /** The table of contents as a KF8 NCX index. */
  private Kf8Index ncx(
      List<Fragment> fragments,
      Map<String, Place> places,
      Map<String, Integer> chapterStarts,
      long length) {
    Kf8Index index =
        new Kf8Index(
            List.of(
                List.of(
                    new Kf8Index.Tag(1, 1, 1), // offset
                    new Kf8Index.Tag(2, 1, 2), // length
                    new Kf8Index.Tag(3, 1, 4), // label
                    new Kf8Index.Tag(4, 1, 8), // depth
                    new Kf8Index.Tag(21, 1, 16), // parent
                    new Kf8Index.Tag(22, 1, 32), // first child
                    new Kf8Index.Tag(23, 1, 64), // last child
                    new Kf8Index.Tag(6, 2, 128)),
                List.of(
                    new Kf8Index.Tag(69, 1, 1),
                    new Kf8Index.Tag(70, 1, 4),
                    new Kf8Index.Tag(71, 1, 8),
                    new Kf8Index.Tag(72, 1, 16),
                    new Kf8Index.Tag(73, 1, 32))));
    if (fragments.isEmpty()) {
      return index;
    }
    // offset is the entry's position in flow 0: the fragment's insert position plus the place
    // offset.
    int n = toc.size();
    Place[] at = new Place[n];
    long[] offset = new long[n];
    for (int i = 0; i < n; i++) {
      at[i] = locate(toc.get(i).target(), places, chapterStarts);
      offset[i] = fragments.get(at[i].fragment()).insert() + at[i].offset();
    }
    // Entries are numbered by depth, then by position.
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      order.add(i);
    }
    // position maps an NCX index to its entry number in this depth-first, then-position order;
    // parent and child tags use those numbers.
    order.sort(Comparator.comparingInt((Integer i) -> toc.get(i).depth()).thenComparingLong(i -> offset[i]));
    int[] position = new int[n];
    for (int k = 0; k < n; k++) {
      position[order.get(k)] = k;
    }
    List<List<Integer>> children = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      children.add(new ArrayList<>());
    }
    for (int i = 0; i < n; i++) {
      if (toc.get(i).parent() >= 0) {
        children.get(toc.get(i).parent()).add(i);
      }
    }
    // Every entry spans up to the next entry at its own depth or above.
    TreeMap<Integer, TreeSet<Long>> starts = new TreeMap<>();
    for (int i = 0; i < n; i++) {
      starts.computeIfAbsent(toc.get(i).depth(), d -> new TreeSet<>()).add(offset[i]);
    }
    // The key is hex, at least two digits and as wide as n - 1 needs; 300 entries give "%03X".
    String key = "%0" + Math.max(2, Integer.toHexString(Math.max(0, n - 1)).length()) + "X";
    for (int k = 0; k < n; k++) {
      int i = order.get(k);
      TocEntry e = toc.get(i);
      long next = length;
      // headMap with inclusive true covers this depth and every shallower one.
      for (TreeSet<Long> level : starts.headMap(e.depth(), true).values()) {
        Long higher = level.higher(offset[i]);
        if (higher != null) {
          next = Math.min(next, higher);
        }
      }
      long span = Math.max(0, next - offset[i]);
      Integer parent = e.parent() < 0 ? null : position[e.parent()];
      tocSpans.add(new Tbs.Node(k, offset[i], span, e.depth(), parent));
      Map<Integer, long[]> tags = new HashMap<>();
      tags.put(1, new long[] {offset[i]});
      tags.put(2, new long[] {span});
      tags.put(3, new long[] {index.text(e.title())});
      tags.put(4, new long[] {e.depth()});
      if (parent != null) {
        tags.put(21, new long[] {parent});
      }
      if (!children.get(i).isEmpty()) {
        tags.put(22, new long[] {position[children.get(i).get(0)]});
        tags.put(23, new long[] {position[children.get(i).get(children.get(i).size() - 1)]});
      }
      tags.put(6, new long[] {at[i].fragment(), at[i].offset()});
      index.add(String.format(key, k), tags);
    }
    return index;
  }

  /** The guide: the start of reading. */
  private Kf8Index guide(
      List<Fragment> fragments, Map<String, Place> places, Map<String, Integer> chapterStarts) {
    Kf8Index index =
        new Kf8Index(
            List.of(
                List.of(new Kf8Index.Tag(1, 1, 1), new Kf8Index.Tag(6, 2, 2))));
    // Without a start target startOffset stays -1, and no start offset is written to EXTH.
    if (fragments.isEmpty() || start == null) {
      return index;
    }
    Place p = locate(start, places, chapterStarts);
    startOffset = fragments.get(p.fragment()).insert() + p.offset();
    // The entry is keyed by its guide type.
    index.add(
        "text",
        Map.of(1, new long[] {index.text("Start")}, 6, new long[] {p.fragment(), p.offset()}));
    return index;
  }

  // ---- records ----

  private static byte[] u32(long v) {
    byte[] b = new byte[4];
    put32(b, 0, v);
    return b;
  }

  /** One text record: four kilobytes of text compressed, followed by the multibyte overlap. */
  private byte[] textRecord(byte[] all, int from) {
    // The last record may hold fewer than RECORD bytes.
    int to = Math.min(all.length, from + RECORD);
    byte[] compressed = PalmDoc.compress(all, from, to);
    // The continuation bytes of a character cut at the record boundary follow the record.
    int extra = 0;
    // Continuation bytes have the form 10xxxxxx; a 3-byte character starting at the last byte of a
    // record sends 2 such bytes, uncompressed, after it.
    while (to + extra < all.length && (all[to + extra] & 0xC0) == 0x80 && extra < 3) {
      extra++;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream(compressed.length + extra + 1);
    out.writeBytes(compressed);
    out.write(all, to, extra);
    // Written before the TBS entry that write() appends.
    out.write(extra); // multibyte overlap trailer
    return out.toByteArray();
  }

  private static final byte[] FLIS =
      new byte[] {
        'F', 'L', 'I', 'S', 0, 0, 0, 8,
        0, 0x41, 0, 0, 0, 0, 0, 0,
        (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
        0, 1, 0, 3, 0, 0, 0, 3, 0, 0, 0, 1,
        (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff
      };

  /**
   * The result is 52 bytes: the 20 byte head, the text length as a big-endian 32 bit value, then
   * the fixed tail.
   */
  private static byte[] fcis(long textLength) {
    byte[] r = new byte[44];
    byte[] head =
        new byte[] {
          'F', 'C', 'I', 'S', 0, 0, 0, 0x14, 0, 0, 0, 0x10, 0, 0, 0, 2, 0, 0, 0, 0
        };
    System.arraycopy(head, 0, r, 0, head.length);
    put32(r, 20, textLength);
    byte[] tail =
        new byte[] {
          0, 0, 0, 0, 0, 0, 0, 0x28, 0, 0, 0, 0, 0, 0, 0, 0x28, 0, 0, 0, 8, 0, 1, 0, 1, 0, 0, 0, 0
        };
    byte[] out = new byte[24 + tail.length];
    System.arraycopy(r, 0, out, 0, 24);
    System.arraycopy(tail, 0, out, 24, tail.length);
    return out;
  }

  /**
   * Header of 12 bytes, then one start and end pair per flow; two flows make 28 bytes.
   */
  private static byte[] fdst(List<long[]> table) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes("FDST".getBytes(StandardCharsets.US_ASCII));
    Kf8Index.u32(out, 12);
    Kf8Index.u32(out, table.size());
    for (long[] t : table) {
      Kf8Index.u32(out, t[0]);
      Kf8Index.u32(out, t[1]);
    }
    return out.toByteArray();
  }

  private byte[] recordZero(
      long textLength,
      int textRecords,
      int firstNonBook,
      int firstResource,
      int fdst,
      int fdstCount,
      int fcis,
      int flis,
      int ncx,
      int chunks,
      int skeletons,
      int guide) {
    // The 16 byte PalmDOC header is followed by the MOBI header, whose declared length of 264
    // fills the rest of the 280 bytes.
    byte[] h = new byte[280];
    put16(h, 0, 2); // compression: PalmDOC
    put32(h, 4, textLength);
    put16(h, 8, textRecords);
    put16(h, 10, RECORD);
    h[16] = 'M';
    h[17] = 'O';
    h[18] = 'B';
    h[19] = 'I';
    put32(h, 20, 264); // header length
    put32(h, 24, 2); // mobi type: Mobipocket book
    put32(h, 28, 65_001); // utf-8
    // The title hash is masked to its unsigned 32 bit value.
    put32(h, 32, title.hashCode() & 0xffff_ffffL);
    put32(h, 36, 8); // file version
    for (int off = 40; off <= 76; off += 4) {
      put32(h, off, 0xffff_ffffL); // unused indexes
    }
    put32(h, 80, firstNonBook);
    put32(h, 104, 8);
    put32(h, 108, firstResource);
    put32(h, 128, 0x50); // EXTH present
    put32(h, 164, 0xffff_ffffL);
    put32(h, 168, 0xffff_ffffL);
    put32(h, 192, fdst);
    put32(h, 196, fdstCount);
    put32(h, 200, fcis);
    put32(h, 204, 1);
    put32(h, 208, flis);
    put32(h, 212, 1);
    put32(h, 224, 0xffff_ffffL);
    put32(h, 232, 0xffff_ffffL);
    put32(h, 236, 0xffff_ffffL);
    put32(h, 240, 3);
    put32(h, 244, ncx < 0 ? 0xffff_ffffL : ncx);
    put32(h, 248, chunks);
    put32(h, 252, skeletons);
    put32(h, 256, 0xffff_ffffL);
    put32(h, 260, guide < 0 ? 0xffff_ffffL : guide);

    byte[] exth = exth();
    byte[] name = title.getBytes(StandardCharsets.UTF_8);
    // The full name follows the header and the EXTH block.
    put32(h, 84, h.length + exth.length); // full name offset
    put32(h, 88, name.length);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(h);
    out.writeBytes(exth);
    out.writeBytes(name);
    // The name ends with two zero bytes, then the record is padded to a multiple of four.
    out.writeBytes(new byte[2]);
    while (out.size() % 4 != 0) {
      out.write(0);
    }
    out.writeBytes(new byte[8192]); // zeroed space after the header
    return out.toByteArray();
  }

  /**
   * Author, start offset, cover and direction entries are written only when known; the count
   * tracks what was actually added.
   */
  private byte[] exth() {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    int count = 0;
    if (author != null && !author.isEmpty()) {
      count += exth(body, 100, author.getBytes(StandardCharsets.UTF_8));
    }
    count += exth(body, 503, title.getBytes(StandardCharsets.UTF_8));
    if (startOffset >= 0) {
      count += exth(body, 116, u32(startOffset)); // start reading offset
    }
    if (cover >= 0) {
      count += exth(body, 201, u32(cover));
      count += exth(body, 203, u32(0));
    }
    count += exth(body, 524, language.getBytes(StandardCharsets.US_ASCII));
    if (rightToLeft) {
      count += exth(body, 527, "rtl".getBytes(StandardCharsets.US_ASCII));
    }
    count += exth(body, 501, "EBOK".getBytes(StandardCharsets.US_ASCII));
    // The resource count in four big-endian bytes, of which only the low 16 bits are set.
    count += exth(body, 125, new byte[] {0, 0, (byte) (resourceEntries.size() >>> 8), (byte) resourceEntries.size()});
    count += exth(body, 131, new byte[] {0, 0, 0, 0});
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes("EXTH".getBytes(StandardCharsets.US_ASCII));
    // The declared length covers the 12 byte header and the entries but not the padding; one entry
    // with a 5 byte value declares 25 and is padded to 28.
    Kf8Index.u32(out, 12 + body.size());
    Kf8Index.u32(out, count);
    out.writeBytes(body.toByteArray());
    while (out.size() % 4 != 0) {
      out.write(0);
    }
    return out.toByteArray();
  }

  private static int exth(ByteArrayOutputStream out, int type, byte[] value) {
    Kf8Index.u32(out, type);
    // The length counts the 8 bytes of type and length besides the value.
    Kf8Index.u32(out, 8L + value.length);
    out.writeBytes(value);
    return 1;
  }

  private void pdb(
      List<byte[]> records, ZipFile zip, int firstResource, OutputStream out)
      throws IOException {
    ByteArrayOutputStream h = new ByteArrayOutputStream();
    byte[] name = new byte[32];
    // Runs of other characters become "_", and at most 31 bytes are kept, so the 32 byte field
    // ends with a zero.
    byte[] ascii = title.replaceAll("[^A-Za-z0-9]+", "_").getBytes(StandardCharsets.US_ASCII);
    System.arraycopy(ascii, 0, name, 0, Math.min(31, ascii.length));
    h.writeBytes(name);
    Kf8Index.u16(h, 0); // attributes
    Kf8Index.u16(h, 0); // version
    long now = System.currentTimeMillis() / 1000;
    Kf8Index.u32(h, now);
    Kf8Index.u32(h, now);
    Kf8Index.u32(h, 0); // backup time
    Kf8Index.u32(h, 0); // modification number
    Kf8Index.u32(h, 0); // app info id
    Kf8Index.u32(h, 0); // sort info id
    h.writeBytes("BOOKMOBI".getBytes(StandardCharsets.US_ASCII));
    Kf8Index.u32(h, 2L * records.size() - 1); // unique seed id
    Kf8Index.u32(h, 0); // next record list id
    Kf8Index.u16(h, records.size());
    // The header is 78 bytes, then 8 bytes per record and 2 padding bytes; 10 records put the
    // first record at offset 160.
    long offset = 78L + 8L * records.size() + 2;
    for (int i = 0; i < records.size(); i++) {
      Kf8Index.u32(h, offset);
      Kf8Index.u32(h, 2L * i); // unique id
      // Null slots are resource records, sized from their zip entries since their bytes are not in
      // memory.
      offset += records.get(i) != null ? records.get(i).length : resourceEntries.get(i - firstResource).getSize();
    }
    h.writeBytes(new byte[2]); // align
    out.write(h.toByteArray());
    for (int i = 0; i < records.size(); i++) {
      if (records.get(i) != null) {
        out.write(records.get(i));
      } else {
        PdfFiles.stopIfInterrupted();
        ZipEntry e = resourceEntries.get(i - firstResource);
        try (InputStream in = zip.getInputStream(e)) {
          // The offsets were already written from getSize(), so a stream of any other length would
          // shift every later record.
          if (in.transferTo(out) != e.getSize()) {
            throw new IOException("A picture of the book changed size while it was written");
          }
        }
      }
    }
  }

  // ---- utilities ----

  private static String aidOf(String tag) {
    // Returns the first aid in the body start tag, or "0" when there is none.
    Matcher m =
        Pattern.compile("aid=\"([^\"]+)\"").matcher(tag);
    return m.find() ? m.group(1) : "0";
  }

  /**
   * A plain forward scan from from; returns -1 when the needle does not fit in the rest.
   */
  private static int indexOf(byte[] b, byte[] needle, int from) {
    scan:
    for (int i = Math.max(0, from); i + needle.length <= b.length; i++) {
      for (int j = 0; j < needle.length; j++) {
        if (b[i + j] != needle[j]) {
          continue scan;
        }
      }
      return i;
    }
    return -1;
  }

  /** Base 32 digits, uppercase, zero padded: the encoding KF8 addresses use. */
  static String base32(long v, int width) {
    // Long.toString with radix 32 uses 0-9 and a-v; padding never truncates, so values needing
    // more digits come out wider. Example: base32(70, 4) is "0026".
    String digits = Long.toString(v, 32).toUpperCase(Locale.ROOT);
    StringBuilder sb = new StringBuilder();
    for (int i = digits.length(); i < width; i++) {
      sb.append('0');
    }
    return sb.append(digits).toString();
  }

  private static String resolve(String from, String ref) {
    // Resolves ref against the directory of from and collapses "." and ".."; a ".." above the root
    // is dropped. Example: "text/ch1.xhtml" and "../images/a.png" give "images/a.png".
    String dir = from.contains("/") ? from.substring(0, from.lastIndexOf('/') + 1) : "";
    List<String> steps = new ArrayList<>();
    for (String s : (dir + ref).split("/")) {
      if (s.equals("..")) {
        if (!steps.isEmpty()) {
          steps.remove(steps.size() - 1);
        }
      } else if (!s.isEmpty() && !s.equals(".")) {
        steps.add(s);
      }
    }
    return String.join("/", steps);
  }

  private static String unescape(String s) {
    // &amp; is replaced last, so "&amp;lt;" yields "&lt;" rather than "<".
    return s.replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&amp;", "&");
  }

  private static byte[] read(ZipFile zip, String name) throws IOException {
    // Returns null for a missing entry; text() turns that into an IOException.
    ZipEntry e = zip.getEntry(name);
    if (e == null) {
      return null;
    }
    try (InputStream in = zip.getInputStream(e)) {
      return in.readAllBytes();
    }
  }

  private static String text(ZipFile zip, String name) throws IOException {
    byte[] b = read(zip, name);
    if (b == null) {
      throw new IOException("The book is missing " + name);
    }
    return new String(b, StandardCharsets.UTF_8);
  }

  static void put16(byte[] b, int at, int v) {
    // Big-endian; only the low 16 bits of v are stored.
    b[at] = (byte) (v >>> 8);
    b[at + 1] = (byte) v;
  }

  static void put32(byte[] b, int at, long v) {
    // Big-endian; bits above the low 32 of v are dropped.
    b[at] = (byte) (v >>> 24);
    b[at + 1] = (byte) (v >>> 16);
    b[at + 2] = (byte) (v >>> 8);
    b[at + 3] = (byte) v;
  }
}
