/*
 * Immutable description of a form field that round-trips through a query-style string: the TAG
 * prefix, then key=value pairs joined by '&', with each text value percent-encoded as UTF-8 by enc
 * and decoded by dec. tag() leaves out empty strings, false flags and a zero maxLength, and
 * fromTag starts from those same defaults, so the omitted keys read back unchanged. fromTag
 * returns null on a wrong prefix, an oversized tag, a missing kind or any IllegalArgumentException
 * raised while parsing. Unknown keys are ignored, and for repeated scalar keys the last one wins.
 */
package stirling.software.officeconvert.model;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public record FormField(
    FormField.Kind kind,
    String name,
    String label,
    String value,
    List<FormField.Choice> choices,
    boolean checked,
    boolean placeholderShown,
    boolean readOnly,
    boolean required,
    int maxLength) {

  private static final String TAG = "pdf-form-field?";

  public record Choice(String value, String label, boolean selected) {}

  /**
   * Null strings become empty and a negative maxLength becomes 0, which is what tag() relies on
   * when it skips empty values and a zero length.
   */
  public FormField {
    name = name == null ? "" : name;
    label = label == null ? "" : label;
    value = value == null ? "" : value;
    // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not reach
    // the record.
    choices = choices == null ? List.of() : List.copyOf(choices);
    maxLength = Math.max(0, maxLength);
  }

  /** Serializes this field as a query-style tag. */
  public String tag() {
    StringBuilder sb = new StringBuilder(TAG);
    // No '&' before kind because TAG already ends in '?'; every later pair starts with '&'.
    sb.append("kind=").append(kind.name().toLowerCase(java.util.Locale.ROOT));
    param(sb, "name", name);
    param(sb, "label", label);
    param(sb, "value", value);
    for (Choice c : choices) {
      // Each choice is value,label,1 or 0. Commas inside value or label are encoded as %2C, so the
      // three fields split cleanly; for example Choice("a b", "A", true) becomes
      // &choice=a%20b,A,1.
      sb.append("&choice=")
          .append(enc(c.value())).append(',').append(enc(c.label())).append(',')
          .append(c.selected() ? '1' : '0');
    }
    flag(sb, "checked", checked);
    flag(sb, "placeholder", placeholderShown);
    flag(sb, "readonly", readOnly);
    flag(sb, "required", required);
    if (maxLength > 0) sb.append("&maxlength=").append(maxLength);
    return sb.toString();
  }

  /** Parses a tag written by {@link #tag()}; anything malformed yields null. */
  public static FormField fromTag(String tag) {
    if (tag == null || !tag.startsWith(TAG) || tag.length() > MAX_TAG_CHARS) return null;
    Kind kind = null;
    String name = "", label = "", value = "";
    List<Choice> choices = new ArrayList<>();
    boolean checked = false, placeholder = false, readOnly = false, required = false;
    int maxLength = 0;
    try {
      for (String part : tag.substring(TAG.length()).split("&")) {
        int eq = part.indexOf('=');
        String key = eq < 0 ? part : part.substring(0, eq);
        String raw = eq < 0 ? "" : part.substring(eq + 1);
        if (key.equals("choice")) {
          // The -1 limit keeps trailing empty fields, so "x,,0" with an empty label still gives
          // three parts; a choice with any other count is skipped.
          String[] c = raw.split(",", -1);
          // Choices past MAX_CHOICES are dropped silently rather than failing the whole tag.
          if (c.length == 3 && choices.size() < MAX_CHOICES) {
            choices.add(new Choice(dec(c[0]), dec(c[1]), c[2].equals("1")));
          }
          continue;
        }
        String v = dec(raw);
        switch (key) {
          // valueOf throws IllegalArgumentException for an unknown kind, and parseInt throws
          // NumberFormatException, a subclass, for a bad maxlength; both end in the catch below.
          case "kind" -> kind = Kind.valueOf(v.toUpperCase(java.util.Locale.ROOT));
          case "name" -> name = v;
          case "label" -> label = v;
          case "value" -> value = v;
          case "checked" -> checked = v.equals("1");
          case "placeholder" -> placeholder = v.equals("1");
          case "readonly" -> readOnly = v.equals("1");
          case "required" -> required = v.equals("1");
          case "maxlength" -> maxLength = Integer.parseInt(v);
          default -> {}
        }
      }
    } catch (IllegalArgumentException e) {
      return null; // malformed tag
    }
    return kind == null
        ? null
        : new FormField(kind, name, label, value, choices, checked, placeholder, readOnly, required,
            maxLength);
  }

  // Cap on the choices read from one tag
  public static final int MAX_CHOICES = 2000;
  private static final int MAX_TAG_CHARS = 8 * 1024 * 1024;

  public enum Kind {
    TEXT,
    PASSWORD,
    MULTILINE,
    COMBO,
    LIST,
    CHECKBOX,
    RADIO
  }

  private static void param(StringBuilder sb, String key, String v) {
    if (!v.isEmpty()) sb.append('&').append(key).append('=').append(enc(v));
  }

  private static void flag(StringBuilder sb, String key, boolean on) {
    if (on) sb.append('&').append(key).append("=1");
  }

  private static final String HEX = "0123456789ABCDEF";

  /** Percent-encodes the UTF-8 bytes, leaving unreserved characters as they are. */
  private static String enc(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
      // Masking makes the byte unsigned, so c >> 4 and c & 0xF index HEX in 0..15; "é" has UTF-8
      // bytes C3 A9 and becomes %C3%A9.
      int c = b & 0xFF;
      if ((c >= 'a' && c <= 'z')
          || (c >= 'A' && c <= 'Z')
          || (c >= '0' && c <= '9')
          || c == '-'
          || c == '_'
          || c == '.'
          || c == '~') {
        sb.append((char) c);
      } else {
        sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xF));
      }
    }
    return sb.toString();
  }

  private static String dec(String s) {
    ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != '%') {
        // Raw characters outside ASCII are written as '?' so that each output byte stays a single
        // character.
        out.write(c > 0x7F ? '?' : c);
      } else {
        // An escape needs two characters after the '%'; a short or non-hex escape such as a
        // trailing "%4" leaves lo at -1 and throws.
        int hi = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
        int lo = hi < 0 ? -1 : Character.digit(s.charAt(i + 2), 16);
        if (lo < 0) throw new IllegalArgumentException("Not percent-encoded: " + s);
        out.write((hi << 4) | lo);
        i += 2;
      }
    }
    // Bytes are collected first and decoded together, so a multi-byte sequence such as %C3%A9
    // turns back into one character.
    return out.toString(StandardCharsets.UTF_8);
  }
}
