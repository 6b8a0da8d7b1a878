package stirling.software.officeconvert.json;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** One JSON object of the document being read, with checked, bounded reads of its fields. */
final class JsonIn {

  /** Largest length accepted for a position or offset, in points. */
  private static final float MAX_LENGTH = 14400f;

  private final Map<?, ?> map;
  private final String what;

  JsonIn(Object node, String what) throws IOException {
    if (!(node instanceof Map<?, ?> m)) {
      throw new IOException("Expected " + what + " to be a JSON object");
    }
    this.map = m;
    this.what = what;
  }

  Object raw() {
    return map;
  }

  /** The key is there, null or not. */
  boolean present(String key) {
    return map.containsKey(key);
  }

  /** The key is there and not null. */
  boolean has(String key) {
    return map.get(key) != null;
  }

  String str(String key, String def) throws IOException {
    Object v = map.get(key);
    if (v == null) {
      return def;
    }
    if (!(v instanceof String s)) {
      throw wrong(key, "a string");
    }
    return s;
  }

  int integer(String key, int def, int min, int max) throws IOException {
    Object v = map.get(key);
    if (v == null) {
      return def;
    }
    if (!(v instanceof Double d) || d != Math.rint(d)) {
      throw wrong(key, "a whole number");
    }
    return (int) Math.max(min, Math.min(max, d));
  }

  float num(String key, float def, float min, float max) throws IOException {
    Object v = map.get(key);
    if (v == null) {
      return def;
    }
    if (!(v instanceof Double d) || !Double.isFinite(d)) {
      throw wrong(key, "a number");
    }
    return (float) Math.max(min, Math.min(max, d));
  }

  /** A length in points that may be negative, 0 when absent. */
  float length(String key) throws IOException {
    return num(key, 0f, -MAX_LENGTH, MAX_LENGTH);
  }

  boolean flag(String key) throws IOException {
    Object v = map.get(key);
    if (v == null) {
      return false;
    }
    if (!(v instanceof Boolean b)) {
      throw wrong(key, "true or false");
    }
    return b;
  }

  /** A colour written "#RRGGBB" (or "RRGGBB"), as 0xRRGGBB. */
  int color(String key, int def) throws IOException {
    String s = str(key, null);
    if (s == null) {
      return def;
    }
    String hex = s.startsWith("#") ? s.substring(1) : s;
    if (!hex.matches("[0-9A-Fa-f]{6}")) {
      throw wrong(key, "a colour such as #1F2937");
    }
    return Integer.parseInt(hex, 16);
  }

  /** An enum written as its camel-case label (atLeast for AT_LEAST). */
  <E extends Enum<E>> E choice(String key, Class<E> type, E def) throws IOException {
    String s = str(key, null);
    if (s == null) {
      return def;
    }
    String name = s.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
    for (E e : type.getEnumConstants()) {
      if (e.name().equals(name)) {
        return e;
      }
    }
    throw wrong(key, "one of " + labels(type));
  }

  /** The object under {@code key}, null when absent or null. */
  JsonIn obj(String key) throws IOException {
    Object v = map.get(key);
    return v == null ? null : new JsonIn(v, "\"" + key + "\" of " + what);
  }

  /** The list under {@code key}, empty when absent or null. */
  List<?> list(String key) throws IOException {
    Object v = map.get(key);
    if (v == null) {
      return List.of();
    }
    if (!(v instanceof List<?> l)) {
      throw wrong(key, "a list");
    }
    return l;
  }

  private static String labels(Class<? extends Enum<?>> type) {
    StringBuilder sb = new StringBuilder();
    for (Enum<?> e : type.getEnumConstants()) {
      String n = e.name().toLowerCase(Locale.ROOT);
      int u = n.indexOf('_');
      if (u >= 0) {
        n = n.substring(0, u) + Character.toUpperCase(n.charAt(u + 1)) + n.substring(u + 2);
      }
      sb.append(sb.isEmpty() ? "" : ", ").append(n);
    }
    return sb.toString();
  }

  private IOException wrong(String key, String expected) {
    return new IOException("\"" + key + "\" of " + what + " must be " + expected);
  }
}
