/*
 * Keeps CSS counter state while the caller walks elements in document order. The caller applies an
 * element's reset and increment specs on entry, reads value or values for counter() and
 * counters(), and calls close when the element ends. Each name maps to a stack of live instances,
 * and the owned map remembers which instances each element created, so closing removes exactly
 * those. Unknown names read as 0.
 */
package stirling.software.officeconvert.topdf.html;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Element;

/**
 * CSS counters, resolved in document order. Each name has a stack of live counters; a reset pushes
 * a counter owned by its element, an increment adds to the innermost one (minting one when none is
 * live), and {@link #close} drops the counters an element minted.
 */
final class Counters {

  /** Counter names kept live at once, and nesting within one name - hostile documents. */
  private static final int MAX_NAMES = 1_000;

  /**
   * At most this many counters of one name nest; a reset past the limit is ignored.
   */
  private static final int MAX_DEPTH = 64;

  /** One live counter on one name's stack. */
  private record Instance(String name, Element owner, int[] value) {}

  /** Live counters by name, innermost on top. */
  private final Map<String, Deque<Instance>> live = new HashMap<>();

  /** The live counters each element minted, so {@link #close} finds its own without a scan. */
  private final Map<Element, List<Instance>> owned = new IdentityHashMap<>();

  /** Applies a {@code counter-reset} value {@code spec} on {@code owner}. */
  void reset(String spec, Element owner) {
    change(spec, owner, true);
  }

  /** Applies a {@code counter-increment} value {@code spec} on {@code owner}. */
  void increment(String spec, Element owner) {
    change(spec, owner, false);
  }

  /** Parses {@code spec} as names each optionally followed by an integer, and resets
   *  ({@code assign}) or increments each named counter by it - 0 and 1 by default. */
  private void change(String spec, Element owner, boolean assign) {
    if (spec == null) {
      return;
    }
    // For example, increment "item 3 other" adds 3 to item and 1 to other, while reset "a -2" sets
    // a to -2.
    var actions = spec.strip().split("\\s+");
    var at = 0;
    while (at < actions.length) {
      var name = actions[at];
      // A token that cannot start a name, such as a stray number or "none", is skipped on its own.
      if (name.isEmpty()
          || name.equalsIgnoreCase("none")
          || !(Character.isLetter(name.charAt(0))
              || name.charAt(0) == '-'
              || name.charAt(0) == '_')) {
        at++;
        continue;
      }
      var amount = assign ? 0 : 1;
      // An amount has at most nine digits, so parsing it never overflows an int.
      if (at + 1 < actions.length && actions[at + 1].matches("-?\\d{1,9}")) {
        amount = Integer.parseInt(actions[at + 1]);
        at++;
      }
      var stack = live.get(name);
      // Once MAX_NAMES names are live, new names are ignored, but names already live still change.
      if (stack == null && live.size() >= MAX_NAMES) {
        at++;
        continue;
      }
      // An increment with no live counter first mints one at 0, owned by the incrementing element,
      // and then falls through to add to it.
      if (assign || stack == null || stack.isEmpty()) {
        // A reset on the element that already owns the top counter sets it instead of nesting a
        // new one.
        var top = stack == null ? null : stack.peek();
        if (top != null && top.owner() == owner) {
          top.value()[0] = amount;
          at++;
          continue;
        }
        if (stack == null) {
          stack = new ArrayDeque<>();
          live.put(name, stack);
        }
        if (stack.size() >= MAX_DEPTH) {
          at++;
          continue;
        }
        // A reset starts at its amount and a minted one at 0; both are recorded under their owner
        // for close.
        var instance = new Instance(name, owner, new int[]{assign ? amount : 0});
        stack.push(instance);
        owned.computeIfAbsent(owner, element -> new ArrayList<>()).add(instance);
        if (assign) {
          at++;
          continue;
        }
      }
      // Add to the innermost live counter, whether just minted or inherited.
      var holder = stack.peek();
      // holder is never null here: the stack was either non-empty or just received an instance.
      // For example, a list item without its own reset adds to the counter its list reset.
      holder.value()[0] += amount;
      at++;
    }
  }

  /** Closes every instance {@code owner} minted. */
  void close(Element owner) {
    // Removing the entry first means a second close on the same element does nothing.
    var minted = owned.remove(owner);
    if (minted == null) {
      return;
    }
    for (var instance : minted) {
      var stack = live.get(instance.name());
      if (stack != null) {
        // Each instance is removed wherever it sits, not only from the top of the stack.
        stack.remove(instance);
      }
    }
  }

  /** The innermost live value of the named counter, or 0, for {@code counter()}. */
  int value(String name) {
    var stack = live.get(name);
    // The innermost instance is the most recently pushed one.
    return stack == null || stack.isEmpty() ? 0 : stack.peek().value()[0];
  }

  /** Every live value of the named counter, outermost first, for {@code counters()}. */
  List<Integer> values(String name) {
    var stack = live.get(name);
    var values = new ArrayList<Integer>();
    if (stack != null) {
      // push adds to the front, so iterating from the back yields the outermost first. For
      // example, nested lists at 1 and 2 give [1, 2].
      stack.descendingIterator().forEachRemaining(instance -> values.add(instance.value()[0]));
    }
    if (values.isEmpty()) {
      // With no live counter, the result is [0] rather than an empty list.
      values.add(0);
    }
    return values;
  }
}
