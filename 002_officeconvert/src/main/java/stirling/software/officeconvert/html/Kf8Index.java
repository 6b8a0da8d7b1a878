/*
 * Builds a KF8 index as a list of records. Callers fix the tag groups at construction, intern
 * strings with text() to get CNCX offsets they can use as tag values, and add labelled entries.
 * records() then encodes each entry as its label, control bytes and varint values, and packs the
 * entries into size-limited INDX data records, each with an IDXT offset table. It puts a header
 * record first, holding the TAGX table and each data record's last label and entry count, and ends
 * with the CNCX records padded to four bytes.
 */
package stirling.software.officeconvert.html;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A KF8 index: its INDX header record, its data records and the CNCX text records. */
final class Kf8Index {

  // A data record's entry offsets are 16 bit.
  private static final int MAX_RECORD = 65520;

  /**
   * Length of every INDX header built by header(); entry and IDXT offsets count from the start of
   * the record, so they all include it.
   */
  private static final int HEADER = 192;

  private final List<List<Tag>> tagGroups;
  private final List<Entry> entries = new ArrayList<Entry>();
  /**
   * Maps each interned string to its offset, so a repeated string is stored once and gets the same
   * offset back.
   */
  private final Map<String, Long> cncx = new LinkedHashMap<String, Long>();
  private final List<ByteArrayOutputStream> cncxRecords = new ArrayList<ByteArrayOutputStream>();

  Kf8Index(List<List<Tag>> tagGroups) {
    this.tagGroups = tagGroups;
  }

  /** The CNCX offset of a string, interning it in the current record when it's new. */
  long text(String s) {
    Long known = cncx.get(s);
    if (known != null) {
      return known;
    }
    byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
    byte[] length = varint(bytes.length);
    // A string that would push the current record past MAX_RECORD starts a new record; a longer
    // string still goes alone into a fresh one.
    if (cncxRecords.isEmpty()
        || cncxRecords.get(cncxRecords.size() - 1).size() + length.length + bytes.length
            > MAX_RECORD) {
      cncxRecords.add(new ByteArrayOutputStream());
    }
    ByteArrayOutputStream record = cncxRecords.get(cncxRecords.size() - 1);
    // The record number goes in the high 16 bits and the position inside it in the low bits: a
    // string starting at position 10 of the second record gets 0x10000 + 10 = 65546.
    long offset = (cncxRecords.size() - 1) * 0x10000L + record.size();
    record.writeBytes(length);
    record.writeBytes(bytes);
    cncx.put(s, offset);
    return offset;
  }

  void add(String label, Map<Integer, long[]> values) {
    entries.add(new Entry(label, values));
  }

  boolean isEmpty() {
    return entries.isEmpty();
  }

  /** The index, its data records and the CNCX records. */
  List<byte[]> records() {
    List<byte[]> data = new ArrayList<byte[]>();
    List<String> lastLabels = new ArrayList<String>();
    List<Integer> counts = new ArrayList<Integer>();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    List<Integer> offsets = new ArrayList<Integer>();
    String last = null;
    for (Entry e : entries) {
      byte[] encoded = encode(e);
      // The check counts the header, the entries so far, this entry, the four IDXT bytes and two
      // offset bytes per entry including this one. The first entry of a record is always accepted,
      // so an oversized entry still gets a record of its own.
      if (!offsets.isEmpty()
          && HEADER + body.size() + encoded.length + 4 + 2 * (offsets.size() + 1)
              > MAX_RECORD) {
        data.add(dataRecord(body, offsets));
        // The header record describes each data record by its last label and entry count, so these
        // two lists stay parallel to data.
        lastLabels.add(last);
        counts.add(offsets.size());
        body.reset();
        offsets.clear();
      }
      offsets.add(HEADER + body.size());
      body.writeBytes(encoded);
      last = e.label();
    }
    if (!offsets.isEmpty()) {
      data.add(dataRecord(body, offsets));
      lastLabels.add(last);
      counts.add(offsets.size());
    }
    List<byte[]> out = new ArrayList<byte[]>();
    out.add(headerRecord(lastLabels, counts));
    out.addAll(data);
    // CNCX records follow the data records in the order text() created them, which matches the
    // record number encoded in their offsets.
    for (ByteArrayOutputStream c : cncxRecords) {
      ByteArrayOutputStream padded = new ByteArrayOutputStream();
      padded.writeBytes(c.toByteArray());
      while (padded.size() % 4 != 0) {
        padded.write(0);
      }
      out.add(padded.toByteArray());
    }
    return out;
  }

  private byte[] encode(Entry e) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] label = e.label().getBytes(StandardCharsets.US_ASCII);
    out.write(label.length);
    out.writeBytes(label);
    ByteArrayOutputStream values = new ByteArrayOutputStream();
    for (List<Tag> group : tagGroups) {
      int control = 0;
      for (Tag t : group) {
        long[] v = e.values().get(t.number());
        if (v == null || v.length == 0) {
          continue;
        }
        // The control bits hold the number of value sets, not the number of values. A tag with two
        // values per set, mask 0x0C and four values gives count 2, which shifted by 2 becomes
        // 0x08.
        int count = v.length / t.values();
        int shift = Integer.numberOfTrailingZeros(t.mask());
        control |= (count << shift) & t.mask();
        for (long x : v) {
          values.writeBytes(varint(x));
        }
      }
      // Every group writes its control byte even when none of its tags has values, and all values
      // follow after the last control byte.
      out.write(control);
    }
    out.writeBytes(values.toByteArray());
    return out.toByteArray();
  }

  private byte[] tagx() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int count = 0;
    for (List<Tag> group : tagGroups) {
      // Each group adds one entry for its end marker, so groups of three tags and one tag give six
      // entries and a length of 12 + 24 = 36.
      count += group.size() + 1;
    }
    out.writeBytes("TAGX".getBytes(StandardCharsets.US_ASCII));
    u32(out, 12 + 4 * count);
    u32(out, tagGroups.size());
    for (List<Tag> group : tagGroups) {
      for (Tag t : group) {
        out.write(t.number());
        out.write(t.values());
        out.write(t.mask());
        out.write(0);
      }
      out.writeBytes(new byte[] {0, 0, 0, 1});
    }
    return out.toByteArray();
  }

  private byte[] headerRecord(List<String> lastLabels, List<Integer> counts) {
    ByteArrayOutputStream rest = new ByteArrayOutputStream();
    rest.writeBytes(tagx());
    List<Integer> offsets = new ArrayList<Integer>();
    for (int i = 0; i < lastLabels.size(); i++) {
      offsets.add(HEADER + rest.size());
      byte[] label = lastLabels.get(i).getBytes(StandardCharsets.US_ASCII);
      rest.write(label.length);
      rest.writeBytes(label);
      // A geometry entry is the data record's last label, then its entry count as a big-endian
      // 16-bit value.
      u16(rest, counts.get(i));
    }
    // IDXT starts on a four-byte boundary, and the record is padded again after its offsets.
    while (rest.size() % 4 != 0) {
      rest.write(0);
    }
    int idxt = HEADER + rest.size();
    rest.writeBytes("IDXT".getBytes(StandardCharsets.US_ASCII));
    for (int o : offsets) {
      u16(rest, o);
    }
    while (rest.size() % 4 != 0) {
      rest.write(0);
    }
    byte[] h = header(0, idxt, lastLabels.size());
    Kf8Writer.put32(h, 28, 65001);
    Kf8Writer.put32(h, 32, 0xFFFFFFFFL);
    // The count field at 24 holds the number of data records, while this field holds the total
    // number of entries across them.
    Kf8Writer.put32(h, 36, entries.size());
    Kf8Writer.put32(h, 52, cncxRecords.size());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(h);
    out.writeBytes(rest.toByteArray());
    return out.toByteArray();
  }

  private static byte[] dataRecord(ByteArrayOutputStream body, List<Integer> offsets) {
    ByteArrayOutputStream rest = new ByteArrayOutputStream();
    rest.writeBytes(body.toByteArray());
    while (rest.size() % 4 != 0) {
      rest.write(0);
    }
    int idxt = HEADER + rest.size();
    rest.writeBytes("IDXT".getBytes(StandardCharsets.US_ASCII));
    for (int o : offsets) {
      u16(rest, o);
    }
    while (rest.size() % 4 != 0) {
      rest.write(0);
    }
    byte[] h = header(1, idxt, offsets.size());
    Kf8Writer.put32(h, 28, 0xFFFFFFFFL);
    Kf8Writer.put32(h, 32, 0xFFFFFFFFL);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(h);
    out.writeBytes(rest.toByteArray());
    return out.toByteArray();
  }

  /**
   * Type 0 marks the header record and type 1 a data record. The IDXT offset and the count go at
   * fixed positions after the INDX magic and the header length.
   */
  private static byte[] header(int type, int idxt, int count) {
    byte[] h = new byte[HEADER];
    h[0] = 'I';
    h[1] = 'N';
    h[2] = 'D';
    h[3] = 'X';
    Kf8Writer.put32(h, 4, HEADER);
    Kf8Writer.put32(h, 12, type);
    Kf8Writer.put32(h, 20, idxt);
    Kf8Writer.put32(h, 24, count);
    return h;
  }

  static byte[] varint(long v) {
    int groups = 1;
    // Counts the 7-bit groups, capped at ten, which is enough for 64 bits; zero still takes one
    // group and encodes as 0x80.
    while (v >>> (7 * groups) != 0 && groups < 10) {
      groups++;
    }
    byte[] out = new byte[groups];
    // Writes the most significant group first and sets the high bit only on the last byte as a
    // terminator, so 300 becomes 0x02 0xAC.
    for (int i = groups - 1; i >= 0; i--) {
      out[i] = (byte) (v & 0x7F);
      v >>>= 7;
    }
    out[groups - 1] |= (byte) 0x80;
    return out;
  }

  /**
   * Both helpers write the value big-endian.
   */
  static void u16(ByteArrayOutputStream out, int v) {
    out.write((v >>> 8) & 0xFF);
    out.write(v & 0xFF);
  }

  static void u32(ByteArrayOutputStream out, long v) {
    out.write((int) (v >>> 24) & 0xFF);
    out.write((int) (v >>> 16) & 0xFF);
    out.write((int) (v >>> 8) & 0xFF);
    out.write((int) v & 0xFF);
  }

  /** An index TAGX tag and the bit(s) of a tag control byte that flag it. */
  record Tag(int number, int values, int mask) {}

  /** An index entry: its label and its tag values. */
  record Entry(String label, Map<Integer, long[]> values) {}
}
