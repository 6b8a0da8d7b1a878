package stirling.software.officeconvert.html;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Kindle "trailing byte sequences": for each text record, the index entries that fall into it.
 * They are written as type 8, or as type 5 when a strand has to step back to a higher index.
 */
final class Tbs {

  private static final int TYPE = 8;
  private static final int NEGATIVE_TYPE = 5;
  private static final int SPANS = 1;
  private static final int TYPED = 2;
  private static final int COUNTED = 4;
  private static final int UPWARDS = 8;

  /** An index entry: its number, its text span, its depth and its parent's number. */
  record Node(int index, long start, long length, int depth, Integer parent) {}

  private Tbs() {}

  /** The TBS bytes of each text record of recordSize bytes. */
  static List<byte[]> sequences(List<Node> entries, long textLength, int recordSize) {
    List<Node> byStart = new ArrayList<Node>(entries);
    byStart.sort(Comparator.comparingLong(Node::start));
    List<List<Map<Integer, List<Local>>>> perRecord = new ArrayList<List<Map<Integer, List<Local>>>>();
    for (long recordStart = 0; recordStart < textLength; recordStart += recordSize) {
      long length = Math.min(recordSize, textLength - recordStart);
      List<Local> local = new ArrayList<Local>();
      for (Node n : byStart) {
        if (n.start() >= recordStart + length) {
          break;
        }
        if (n.start() + n.length() <= recordStart) {
          continue;
        }
        long offset = n.start() - recordStart;
        boolean spans = offset < 0 && offset + n.length() > length;
        local.add(new Local(n, spans));
      }
      perRecord.add(strands(local));
    }
    // Type 8 can't express a backward step; when one is needed, every record uses type 5.
    try {
      return encodeAll(perRecord, TYPE);
    } catch (NegativeIndex e) {
      try {
        return encodeAll(perRecord, NEGATIVE_TYPE);
      } catch (NegativeIndex impossible) {
        throw new IllegalStateException(impossible);
      }
    }
  }

  private static List<byte[]> encodeAll(List<List<Map<Integer, List<Local>>>> perRecord, int type)
      throws NegativeIndex {
    List<byte[]> out = new ArrayList<byte[]>(perRecord.size());
    for (List<Map<Integer, List<Local>>> strands : perRecord) {
      out.add(bytes(encode(strands, type), type));
    }
    return out;
  }

  /** One record's entries, grouped into strands, each strand grouped into depth layers. */
  private static List<Map<Integer, List<Local>>> strands(List<Local> local) {
    List<Map<Integer, List<Local>>> out = new ArrayList<Map<Integer, List<Local>>>();
    List<Local> rest = new ArrayList<Local>(local);
    while (!rest.isEmpty()) {
      Local top = rest.remove(0);
      Map<Integer, List<Local>> layers = new LinkedHashMap<Integer, List<Local>>();
      for (Local l : strand(top, rest)) {
        layers.computeIfAbsent(l.node().depth(), k -> new ArrayList<Local>()).add(l);
      }
      out.add(layers);
    }
    return out;
  }

  /**
   * A strand: the entry followed by its first child's strand, or, without a child, by the run of
   * consecutive siblings after it.
   */
  private static List<Local> strand(Local parent, List<Local> rest) {
    List<Local> out = new ArrayList<Local>();
    out.add(parent);
    Local child = firstChild(parent, rest);
    if (child != null) {
      rest.remove(child);
      out.addAll(strand(child, rest));
      return out;
    }
    int current = parent.node().index();
    for (Local l : new ArrayList<Local>(rest)) {
      Node n = l.node();
      if (n.depth() != parent.node().depth()
          || !Objects.equals(n.parent(), parent.node().parent())
          || n.index() != current + 1) {
        continue;
      }
      current++;
      rest.remove(l);
      if (firstChild(l, rest) != null) {
        out.addAll(strand(l, rest));
        break;
      }
      out.add(l);
    }
    return out;
  }

  private static Local firstChild(Local parent, List<Local> rest) {
    for (Local l : rest) {
      Integer p = l.node().parent();
      if (p != null && p == parent.node().index()) {
        return l;
      }
    }
    return null;
  }

  private static List<Sequence> encode(List<Map<Integer, List<Local>>> strands, int type)
      throws NegativeIndex {
    Local first = strands.isEmpty() ? null : strands.get(0).values().iterator().next().get(0);
    List<Sequence> out = new ArrayList<Sequence>();
    int last = 0;
    for (Map<Integer, List<Local>> strand : strands) {
      List<Sequence> seqs = new ArrayList<Sequence>();
      for (List<Local> layer : strand.values()) {
        Local head = layer.get(0);
        int flags = 0;
        if (layer.get(layer.size() - 1).spans()) {
          flags |= SPANS;
        }
        if (head == first) {
          flags |= TYPED;
        }
        if (layer.size() > 1) {
          flags |= COUNTED;
        }
        Integer parent = head.node().parent();
        long value = head.node().index() - (parent == null ? 0 : parent);
        if (!out.isEmpty() && seqs.isEmpty()) {
          value = last - head.node().index();
          if (value < 0) {
            if (type != NEGATIVE_TYPE) {
              throw new NegativeIndex();
            }
            value = -value;
          } else {
            flags |= UPWARDS;
          }
        }
        last = layer.get(layer.size() - 1).node().index();
        seqs.add(new Sequence(value, flags, layer.size()));
      }
      for (int i = 0; i + 1 < seqs.size(); i++) {
        Sequence s = seqs.get(i);
        if ((s.flags() & SPANS) != 0 && (seqs.get(i + 1).flags() & SPANS) != 0) {
          seqs.set(i, new Sequence(s.value(), s.flags() & ~SPANS, s.count()));
        }
      }
      out.addAll(seqs);
    }
    return out;
  }

  private static byte[] bytes(List<Sequence> sequences, int type) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int flagSize = 3;
    for (Sequence s : sequences) {
      out.writeBytes(Kf8Index.varint(s.value() << flagSize | s.flags()));
      if ((s.flags() & TYPED) != 0) {
        out.writeBytes(Kf8Index.varint(type));
      }
      if ((s.flags() & COUNTED) != 0) {
        out.write(s.count());
      }
      if ((s.flags() & SPANS) != 0) {
        out.writeBytes(Kf8Index.varint(0));
      }
      flagSize = 4;
    }
    return out.toByteArray();
  }

  /** The data followed by its total size, including the size itself, as a backward varint. */
  static byte[] trailingEntry(byte[] data) {
    int sizeBytes = 1;
    while (true) {
      byte[] size = backward(data.length + sizeBytes);
      if (size.length == sizeBytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(data);
        out.writeBytes(size);
        return out.toByteArray();
      }
      sizeBytes++;
    }
  }

  private static byte[] backward(long v) {
    byte[] forward = Kf8Index.varint(v);
    forward[forward.length - 1] &= 0x7F;
    forward[0] |= (byte) 0x80;
    return forward;
  }

  /** An entry as seen from one record, flagged when it spans the whole record. */
  private record Local(Node node, boolean spans) {}

  /** One encoded layer: its value, flags and entry count. */
  private record Sequence(long value, int flags, int count) {}

  /** Thrown when type 8 would need a negative step. */
  private static final class NegativeIndex extends Exception {
    private static final long serialVersionUID = 1L;

    NegativeIndex() {
      super(null, null, false, false);
    }
  }
}
