/*
 * Builds one JSON object into a caller-owned StringBuilder. The constructor writes the opening
 * brace, and each typed method writes a comma-separated name/value pair, or nothing when the value
 * counts as unset. end() must be called to close the object.
 */
package stirling.software.officeconvert.json;

import stirling.software.officeconvert.sink.ColourHex;

/** Small append-only JSON object builder. */
final class JsonOut {

  private final StringBuilder sb;
  private boolean first = true;

  JsonOut(StringBuilder sb) {
    this.sb = sb;
    sb.append('{');
  }

  /**
   * Puts a comma before every pair but the first, then writes the name and a colon, and returns
   * the buffer so the caller can append the value.
   */
  StringBuilder key(String name) {
    if (!first) sb.append(',');
    first = false;
    Json.string(sb, name);
    return sb.append(':');
  }

  JsonOut str(String name, String v) {
    if (v != null) Json.string(key(name), v);
    return this;
  }

  JsonOut nullable(String name, String v) {
    if (v == null) key(name).append("null");
    else Json.string(key(name), v);
    return this;
  }

  /**
   * Zero, NaN and infinities are all treated as absent and left out, whereas always() writes zero
   * too.
   */
  JsonOut num(String name, float v) {
    if (v != 0f && Float.isFinite(v)) Json.number(key(name), v);
    return this;
  }

  JsonOut num(String name, float v, float unset) {
    if (v != unset && Float.isFinite(v)) Json.number(key(name), v);
    return this;
  }

  JsonOut integer(String name, long v, long unset) {
    if (v != unset) key(name).append(v);
    return this;
  }

  JsonOut always(String name, float v) {
    Json.number(key(name), v);
    return this;
  }

  JsonOut flag(String name, boolean v) {
    if (v) key(name).append("true");
    return this;
  }

  /**
   * A negative value means no colour and is skipped.
   */
  JsonOut color(String name, int rgb) {
    if (rgb >= 0) key(name).append('"').append(hex(rgb)).append('"');
    return this;
  }

  void end() {
    sb.append('}');
  }

  static String hex(int rgb) {
    return "#" + ColourHex.upper(rgb);
  }
}
