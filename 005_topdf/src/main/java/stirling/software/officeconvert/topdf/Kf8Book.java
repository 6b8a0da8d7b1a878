package stirling.software.officeconvert.topdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import stirling.software.officeconvert.topdf.io.OfficeZip;

final class Kf8Book {

  static final int MAX_FLOWS = 10000;
  static final String DAMAGED =
      "The eBook is damaged: its KF8 (AZW3) text cannot be put together";

  // kindle:pos:fid:<part>:off:<byte offset>, kindle:embed:<resource> and
  // kindle:flow:<number>[?mime=...], with numbers in base-32 digits 0-9 and A-V.
  private static final Pattern POS =
      Pattern.compile("kindle:pos:fid:([0-9A-Va-v]{1,8}):off:([0-9A-Va-v]{1,12})");
  private static final Pattern EMBED =
      Pattern.compile("kindle:embed:([0-9A-Va-v]{1,8})(?:\\?mime=[^\"')\\s]*)?");
  private static final Pattern FLOW =
      Pattern.compile("kindle:flow:([0-9A-Va-v]{1,8})(?:\\?mime=([^\"')\\s]*))?");
  // An element with an "aid" attribute but no id gets the id "aid-<value>", which the
  // link targets found through AID_TARGET point at.
  private static final Pattern AID =
      Pattern.compile("(<[A-Za-z][^<>]*?)\\s(?:aid|AID)\\s*=\\s*(['\"])([^'\"<>]*)\\2([^<>]*)");
  private static final Pattern HAS_ID = Pattern.compile("\\s(?:id|ID)\\s*=");
  // Anchor attributes inside one tag; group 1 is the attribute value.
  private static final Pattern ID = Pattern.compile("<[^<>]+\\s(?:id|ID)\\s*=\\s*['\"]([^'\"]+)['\"]");
  private static final Pattern NAME =
      Pattern.compile("<[^<>]+\\s(?:name|NAME)\\s*=\\s*['\"]([^'\"]+)['\"]");
  private static final Pattern AID_TARGET = Pattern.compile("<[^<>]+\\s(?:aid|AID)\\s*=\\s*['\"]([^'\"]+)['\"]");
  // Largest declared size of an embedded font that is unpacked.
  static final int MAX_FONT_BYTES = 33_554_432;
  static final long MAX_ASSEMBLY_BYTES = 1_073_741_824L;

  private Kf8Book() {}

  static Ebook read(PalmDatabase pdb, int base, MobiHeader first) throws IOException {
    MobiHeader k = MobiHeader.parse(pdb.record(base), true);
    if (k.encryption() != 0) {
      throw new IOException(
          "The eBook is protected with DRM (encryption), so it cannot be converted; "
              + "only books without DRM convert");
    }
    byte[] text = MobiText.read(pdb, base, k);
    List<byte[]> flows = flows(pdb, base, k, text);
    byte[] flow0 = flows.get(0);

    List<Fragment> fragments = new ArrayList<>();
    List<byte[]> parts = new ArrayList<>();
    List<Long> starts = new ArrayList<>();
    try {
      if (k.skeletons() >= 0 && k.fragments() >= 0) {
        for (MobiIndex.Entry e : MobiIndex.read(pdb, base + k.fragments())) {
          fragments.add(new Fragment(Long.parseLong(e.label().strip()), e.value(6, 1)));
        }
        assemble(MobiIndex.read(pdb, base + k.skeletons()), fragments, flow0, parts, starts);
      }
    } catch (NumberFormatException e) {
      // A fragment label that is not a number means the index is damaged.
      throw new IOException(DAMAGED, e);
    }
    if (parts.isEmpty()) {
      parts.add(flow0);
      starts.add(0L);
    }

    int resources = resources(pdb, base, k, first);
    Map<String, byte[]> pages = new HashMap<>();
    // The anchor index of each part is computed once, on the first link into it.
    Map<Integer, PartAnchors> anchors = new HashMap<>();
    List<String> chapters = new ArrayList<>();
    // Each part becomes one HTML chapter.
    for (int i = 0; i < parts.size(); i++) {
      OfficeToPdf.stopIfInterrupted();
      String name = "part%04d.html".formatted(i);
      chapters.add(name);
      pages.put(
          name,
          page(new String(parts.get(i), StandardCharsets.UTF_8), fragments, parts, starts, anchors)
              .getBytes(StandardCharsets.UTF_8));
    }
    // Serves the part pages, the flows/<n> resources (their own links resolved on the way)
    // and the pictures and fonts of the resource records.
    HtmlAssets assets =
        Ebook.assets(
            reference -> {
              byte[] page = pages.get(reference);
              if (page != null) {
                return page;
              }
              if (reference.startsWith("flows/")) {
                int dot = reference.indexOf('.');
                try {
                  int n = Integer.parseInt(reference.substring(6, dot < 0 ? reference.length() : dot));
                  return n >= 1 && n < flows.size() ? resourcesIn(flows.get(n)) : null;
                } catch (NumberFormatException badNumber) {
                  return null;
                }
              }
              int record = MobiBook.picture(reference, resources);
              if (record >= 0 && pdb.startsWith(record, "FONT")) {
                return font(pdb.record(record));
              }
              return record >= 0 && pdb.picture(record) ? pdb.record(record) : null;
            });

    int coverOffset = k.number(201) >= 0 ? k.number(201) : first.number(201);
    String cover =
        coverOffset >= 0 && resources >= 0 && pdb.picture(resources + coverOffset)
            ? "images/" + (coverOffset + 1)
            : null;
    String title = k.title() != null ? k.title() : first.title();
    String author = k.text(100) != null ? k.text(100) : first.text(100);
    return new Ebook(EpubBook.assemble(assets, chapters, title, author, cover), assets);
  }

  // A FONT record header holds the declared size, flags, data offset, XOR key length and
  // XOR key offset. Flag 2 XORs the first 1040 data bytes with the key, flag 1 means the
  // data is zlib-compressed. Anything inconsistent gives no font.
  static byte[] font(byte[] record) throws IOException {
    if (record.length < 24) {
      return null;
    }
    long size = PalmDatabase.u32(record, 4);
    long flags = PalmDatabase.u32(record, 8);
    long start = PalmDatabase.u32(record, 12);
    long keyLength = PalmDatabase.u32(record, 16);
    long keyStart = PalmDatabase.u32(record, 20);
    if (size > MAX_FONT_BYTES || start < 24 || start > record.length) {
      return null;
    }
    byte[] data = Arrays.copyOfRange(record, (int) start, record.length);
    if ((flags & 2) != 0) {
      if (keyLength < 1 || keyStart + keyLength > record.length) {
        return null;
      }
      int n = Math.min(1040, data.length);
      for (int i = 0; i < n; i++) {
        data[i] ^= record[(int) (keyStart + i % keyLength)];
      }
    }
    if ((flags & 1) != 0) {
      OfficeZip.Limits limits = OfficeZip.Limits.DEFAULT;
      if (size > limits.graceBytes() && data.length < size * limits.minInflateRatio()) {
        return null;
      }
      Inflater inflater = new Inflater();
      try {
        inflater.setInput(data);
        byte[] out = new byte[(int) size];
        int n = 0;
        while (n < out.length && !inflater.finished()) {
          int read = inflater.inflate(out, n, out.length - n);
          if (read == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
            return null;
          }
          n += read;
        }
        return n == out.length && inflater.finished() ? out : null;
      } catch (DataFormatException e) {
        return null;
      } finally {
        inflater.end();
      }
    }
    return data.length == size ? data : null;
  }

  private static int resources(PalmDatabase pdb, int base, MobiHeader k, MobiHeader first) {
    int own = k.firstImage() < 0 ? -1 : base + k.firstImage();
    if (own >= 0
        && (pdb.picture(own) || pdb.startsWith(own, "FONT") || pdb.startsWith(own, "RESC"))) {
      return own;
    }
    return base > 0 && first.firstImage() >= 0 ? first.firstImage() : own;
  }

  // The first flow is the display text; the others are served as resources.
  private static List<byte[]> flows(PalmDatabase pdb, int base, MobiHeader k, byte[] text) throws IOException {
    List<byte[]> flows = new ArrayList<>();
    if (k.fdst() < 0 || k.fdstCount() <= 1 || !pdb.startsWith(base + k.fdst(), "FDST")) {
      flows.add(text); // No table (or only one flow): the whole stream is the display text.
      return flows;
    }
    byte[] fdst = pdb.record(base + k.fdst());
    int offset = PalmDatabase.index(fdst, 4);
    int count = PalmDatabase.index(fdst, 8);
    if (offset < 12 || count < 1 || count > MAX_FLOWS || offset + 8L * count > fdst.length) {
      throw new IOException(DAMAGED);
    }
    long previous = 0;
    for (int i = 0; i < count; i++) {
      long start = PalmDatabase.u32(fdst, offset + 8 * i);
      long end = PalmDatabase.u32(fdst, offset + 8 * i + 4);
      if (start < previous || start > end || end > text.length) {
        throw new IOException(DAMAGED);
      }
      previous = end;
      flows.add(Arrays.copyOfRange(text, (int) start, (int) end));
    }
    return flows;
  }

  private static void assemble(List<MobiIndex.Entry> skeletons, List<Fragment> fragments, byte[] flow,
      List<byte[]> parts, List<Long> starts) throws IOException {
    int next = 0;
    long previous = 0;
    // The total number of bytes copied while inserting fragments is bounded.
    long copied = 0;
    for (MobiIndex.Entry skeleton : skeletons) {
      long count = skeleton.value(1, 0);
      long start = skeleton.value(6, 0);
      long length = skeleton.value(6, 1);
      if (start < previous || length < 0 || start + length > flow.length
          || next + count > fragments.size()) {
        throw new IOException(DAMAGED);
      }
      ByteArrayOutputStream joined = new ByteArrayOutputStream();
      byte[] part = Arrays.copyOfRange(flow, (int) start, (int) (start + length));
      long cursor = start + length;
      for (long j = 0; j < count; j++) {
        OfficeToPdf.stopIfInterrupted();
        Fragment f = fragments.get(next++);
        // The fragment is inserted at a position measured from the start of its skeleton.
        long at = f.insert() - start;
        if (at < 0 || at > part.length || f.length() < 0 || cursor + f.length() > flow.length) {
          throw new IOException(DAMAGED);
        }
        if (f.length() == 0) {
          continue;
        }
        copied += part.length + f.length();
        if (copied > MAX_ASSEMBLY_BYTES) {
          throw new IOException(DAMAGED);
        }
        joined.reset();
        joined.write(part, 0, (int) at);
        joined.write(flow, (int) cursor, (int) f.length());
        joined.write(part, (int) at, part.length - (int) at);
        part = joined.toByteArray();
        cursor += f.length();
        if (part.length > 67_108_864L) {
          throw new IOException(DAMAGED);
        }
      }
      parts.add(part);
      starts.add(start);
      previous = cursor;
    }
  }

  private static String page(String html, List<Fragment> fragments, List<byte[]> parts,
      List<Long> starts, Map<Integer, PartAnchors> anchors) {
    // kindle:pos links become part pages with anchors, then kindle:embed and kindle:flow
    // links become resource paths.
    Matcher posMatcher = POS.matcher(html);
    StringBuilder out = new StringBuilder(html.length());
    while (posMatcher.find() && !Thread.currentThread().isInterrupted()) {
      posMatcher.appendReplacement(out, Matcher.quoteReplacement(target(
          base32(posMatcher.group(1)), base32(posMatcher.group(2)), fragments, parts, starts,
          anchors)));
    }
    posMatcher.appendTail(out);
    String resolved = resourcesIn(out.toString());
    Matcher aidMatcher = AID.matcher(resolved);
    StringBuilder ids = new StringBuilder(resolved.length());
    while (aidMatcher.find()) {
      String head = aidMatcher.group(1);
      String tail = aidMatcher.group(4);
      // An element that already has an id keeps it; otherwise its aid becomes the id.
      String replacement = head
          + ((HAS_ID.matcher(head).find() || HAS_ID.matcher(tail).find())
              ? tail : " id=\"aid-" + MobiBook.escape(aidMatcher.group(3)) + "\"" + tail);
      aidMatcher.appendReplacement(ids, Matcher.quoteReplacement(replacement));
    }
    aidMatcher.appendTail(ids);
    return ids.toString();
  }

  private static byte[] resourcesIn(byte[] css) {
    return resourcesIn(new String(css, StandardCharsets.UTF_8))
        .getBytes(StandardCharsets.UTF_8);
  }

  private static String resourcesIn(String s) {
    Matcher embeds = EMBED.matcher(s);
    StringBuilder out = new StringBuilder(s.length());
    while (embeds.find()) {
      embeds.appendReplacement(out, "/images/" + base32(embeds.group(1)));
    }
    embeds.appendTail(out);
    // flows/<n> gets a .css or .svg extension from the link's mime type, if any.
    Matcher flowMatcher = FLOW.matcher(out.toString());
    StringBuilder flows = new StringBuilder(out.length());
    while (flowMatcher.find()) {
      String mime = flowMatcher.group(2) == null ? "" : flowMatcher.group(2);
      String ext = mime.contains("css") ? ".css" : mime.contains("svg") ? ".svg" : "";
      flowMatcher.appendReplacement(
          flows, "/flows/" + base32(flowMatcher.group(1)) + ext);
    }
    flowMatcher.appendTail(flows);
    return flows.toString();
  }

  private static String target(long fid, long offset, List<Fragment> fragments, List<byte[]> parts,
      List<Long> starts, Map<Integer, PartAnchors> anchors) {
    if (fid < 0 || fid >= fragments.size()) {
      return "#";
    }
    long pos = fragments.get((int) fid).insert() + offset;
    int found = Collections.binarySearch(starts, pos);
    int i = found >= 0 ? found : -found - 2;
    if (i >= 0 && pos >= starts.get(i) && pos < starts.get(i) + parts.get(i).length) {
      // The link points at the nearest anchor before the position within its part.
      String id = anchors.computeIfAbsent(i, n -> PartAnchors.of(parts.get(n))).idBefore((int) (pos - starts.get(i)));
      return "part%04d.html".formatted(i) + (id == null ? "" : "#" + id);
    }
    return "#";
  }

  // Anchors by the position they end at: the nearest one before a position is found by
  // binary search.
  private record Anchors(int[] ends, String[] values) {

    static Anchors of(String block, Pattern p) {
      Matcher m = p.matcher(block);
      List<Integer> ends = new ArrayList<>();
      List<String> values = new ArrayList<>();
      while (m.find()) {
        ends.add(m.end());
        values.add(m.group(1));
      }
      return new Anchors(ends.stream().mapToInt(Integer::intValue).toArray(),
          values.toArray(String[]::new));
    }

    String lastBefore(int end) {
      int i = Arrays.binarySearch(ends, end);
      int at = i >= 0 ? i : -i - 2;
      return at >= 0 ? values[at] : null;
    }
  }

  // The anchors of one part, scanned once over the Latin-1 view of its bytes so that
  // string positions equal byte offsets.
  private record PartAnchors(String block, Anchors ids, Anchors names, Anchors aids) {

    static PartAnchors of(byte[] part) {
      String block = new String(part, StandardCharsets.ISO_8859_1);
      return new PartAnchors(block, Anchors.of(block, ID), Anchors.of(block, NAME),
          Anchors.of(block, AID_TARGET));
    }

    // The last id, name or aid anchor before the position; a position at or inside a tag
    // counts up to the end of that tag. Ids are preferred over names, names over aids.
    String idBefore(int at) {
      int gt = block.indexOf('>', at);
      int lt = block.indexOf('<', at);
      int end = at;
      if (gt >= 0 && (lt == at || lt < 0 || gt < lt)) {
        end = gt + 1;
      }
      String id = ids.lastBefore(end);
      if (id == null) {
        id = names.lastBefore(end);
      }
      if (id == null) {
        String aid = aids.lastBefore(end);
        id = aid == null ? null : "aid-" + aid;
      }
      return id == null ? null : new String(id.getBytes(StandardCharsets.ISO_8859_1),
          StandardCharsets.UTF_8);
    }
  }

  static long base32(String digits) {
    long v = 0;
    for (char c : digits.toCharArray()) {
      v = v * 32 + Character.digit(Character.toUpperCase(c), 32);
    }
    return v;
  }

  private record Fragment(long insert, long length) {}
}
