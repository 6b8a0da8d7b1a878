/*
 * Stores a parse in the parallel arrays lens and dists, with size counting the elements; a zero
 * distance marks a literal whose byte is kept in lens. add doubles both arrays when full, position
 * turns an element count into a byte offset, and slice copies out a range of elements.
 */
package stirling.software.officeconvert.optimize;

import java.util.Arrays;

/**
 * Parsed block representation: every element is either {@code (byte, 0)} meaning a literal byte,
 * or {@code (length, distance)} meaning a back-reference.
 */
final class Store {
  int[] lens;
  int[] dists;
  int size;

  Store(int capacity) {
    lens = new int[Math.max(16, capacity)];
    dists = new int[Math.max(16, capacity)];
  }

  void add(int len, int dist) {
    if (size == lens.length) {
      lens = Arrays.copyOf(lens, size * 2);
      dists = Arrays.copyOf(dists, size * 2);
    }
    lens[size] = len;
    dists[size++] = dist;
  }

  int position(int count, int start) {
    int pos = start;
    for (int k = 0; k < count; k++) {
      pos += dists[k] == 0 ? 1 : lens[k];
    }
    return pos;
  }

  Store slice(int from, int to) {
    Store store = new Store(to - from);
    System.arraycopy(lens, from, store.lens, 0, to - from);
    System.arraycopy(dists, from, store.dists, 0, to - from);
    store.size = to - from;
    return store;
  }
}
