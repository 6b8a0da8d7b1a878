/*
 * Turns charset labels found in mail headers and HTML into Java charsets and decodes bytes with
 * them. forName normalizes a label (case, quotes, an RFC 2231 suffix, a trailing _charset), maps
 * aliases to one Java name, and retries cp/ms codepages as windows-NNN. The decode that takes a
 * label tries strict UTF-8 only for missing, western or UTF-8 labels and otherwise trusts the
 * label, while the decode that takes a Charset always tries UTF-8 first. raw re-decodes text that
 * was read as Latin-1, and metaCharset finds a charset= value in raw HTML bytes before any
 * decoding.
 */
package stirling.software.officeconvert.topdf.mail;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Decides which charset bytes are actually in: every mail claims one, but plenty are lying about it. */
public final class MailCharsets {
  /**
   * Target of every ASCII, Latin-1 and unknown-label alias in forName, and the fallback when bytes
   * fail strict UTF-8 and no other charset applies.
   */
  public static final Charset WESTERN = Charset.forName("windows-1252");

  private MailCharsets() {}

  /**
   * Resolves a charset name as mail declares it, mapping common aliases to the charset Java should
   * use, or null when it is unknown.
   */
  public static Charset forName(String name) {
    if (name == null) return null;
    String key = name.strip().toLowerCase(Locale.ROOT);
    // Only a label of two or more characters wrapped in matching quotes loses them, so "utf-8"
    // resolves like utf-8 while a lone quote is kept.
    if (key.length() > 1
        && ((key.startsWith("\"") && key.endsWith("\""))
            || (key.startsWith("'") && key.endsWith("'")))) {
      key = key.substring(1, key.length() - 1).strip();
    }
    // drop anything from an RFC 2231 style '*' on
    int star = key.indexOf('*');
    // star > 0 leaves a label that begins with '*' untouched; utf-8*en becomes utf-8.
    if (star > 0) key = key.substring(0, star);
    // big5_charset becomes big5 before the alias switch.
    if (key.endsWith("_charset")) key = key.substring(0, key.length() - "_charset".length());
    String resolved =
        switch (key) {
          // The empty label and the 8bit or unknown labels land here as well, so decode later lets
          // valid UTF-8 override them.
          case "", "us-ascii", "ascii", "ansi_x3.4-1968",
              "iso-8859-1", "iso8859-1", "iso_8859-1", "latin1", "latin-1", "l1", "cp819",
              "default",
              "unknown-8bit", "x-unknown", "unknown",
              "x-user-defined",
              "8bit", "cp1252", "windows-1252", "ansi" ->
              "windows-1252";
          case "utf8", "utf-8", "unicode-1-1-utf-8", "x-unicode20utf8" -> "UTF-8";
          case "gb2312", "gbk", "x-gbk", "cp936", "ms936", "windows-936",
              "euc-cn", "gb_2312-80", "csgb2312", "chinese", "x-euc-cn", "gb2312-80", "gb18030" ->
              "GB18030";
          case "big5",
              "big-5",
              "chinesebig5",
              "cn-big5",
              "x-x-big5",
              "csbig5",
              "cp950",
              "ms950",
              "windows-950",
              "x-windows-950" ->
              "x-windows-950";
          case "big5-hkscs" -> "Big5-HKSCS";
          case "ks_c_5601-1987", "ks_c_5601", "ks_c_5601-1989", "ksc5601", "ksc_5601",
              "euc-kr", "korean", "cp949", "ms949", "windows-949", "x-windows-949",
              "csksc56011987", "iso-ir-149" ->
              "x-windows-949";
          case "shift_jis", "shift-jis", "sjis", "x-sjis", "ms_kanji",
              "cp932", "ms932", "windows-31j", "csshiftjis", "x-ms-cp932" ->
              "windows-31j";
          case "iso-2022-jp", "csiso2022jp", "iso-2022-jp-1", "iso-2022-jp-2", "iso-2022-jp-3" ->
              "x-windows-iso2022jp";
          case "euc-jp", "x-euc-jp", "cseucpkdfmtjapanese" -> "EUC-JP";
          case "iso-8859-8-i", "iso-8859-8-e", "logical", "visual" -> "ISO-8859-8";
          case "iso-8859-6-i", "iso-8859-6-e" -> "ISO-8859-6";
          case "tis-620", "tis620", "windows-874", "cp874", "x-windows-874", "iso-8859-11" ->
              "x-windows-874";
          case "koi8", "koi8r", "koi8-r", "cskoi8r" -> "KOI8-R";
          case "koi8-u", "koi8-ru" -> "KOI8-U";
          case "utf-16", "unicode", "ucs-2" -> "UTF-16";
          // Unlisted labels go to Charset.forName as they are, already lowercased.
          default -> key;
        };
    try {
      // Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException, both
      // RuntimeExceptions, so forName returns null instead of throwing.
      return Charset.forName(resolved);
    } catch (RuntimeException e) {
      // windows codepages Java spells windows-NNN
      if (key.startsWith("cp") || key.startsWith("ms")) {
        try {
          // ms1251 is retried as windows-1251; a second failure also gives null.
          return Charset.forName("windows-" + key.substring(2));
        } catch (RuntimeException again) {
          return null;
        }
      }
      return null;
    }
  }

  /**
   * Decodes bytes in the declared charset and strips a leading BOM; UTF-16 without a BOM is read
   * as little-endian.
   */
  public static String decode(byte[] bytes, String declared) {
    Charset charset = forName(declared);
    // Missing and western labels are often wrong, so valid UTF-8 overrides them; any other label
    // that resolves is trusted without checking.
    if (charset == null
        || charset.equals(WESTERN)
        || charset.equals(StandardCharsets.UTF_8)) {
      // no declaration, or a western or UTF-8 one: valid UTF-8 wins, otherwise western
      String utf8 = strictUtf8(bytes);
      return stripBom(utf8 != null ? utf8 : new String(bytes, WESTERN));
    }
    // Java reads BOM-less UTF-16 as big-endian, so only the plain UTF-16 label with no FE FF or FF
    // FE start is switched to little-endian.
    if (charset.name().equals("UTF-16") && !bom16(bytes)) charset = StandardCharsets.UTF_16LE;
    return stripBom(new String(bytes, charset));
  }

  /**
   * Decodes a body: valid UTF-8 always wins, otherwise the given charset is used, or western when
   * there is none.
   */
  public static String decode(byte[] bytes, Charset charset) {
    String utf8 = strictUtf8(bytes);
    if (utf8 != null) return utf8;
    return new String(bytes, charset == null ? WESTERN : charset);
  }

  /**
   * Re-decodes Latin-1 text whose bytes are really in another charset; plain ASCII passes through
   * unchanged.
   */
  static String raw(String s, Charset fallback) {
    // Any char at or above 0x80 means the string may hold misread bytes; otherwise it is returned
    // as is.
    boolean accented = false;
    for (int i = 0; i < s.length(); i++)
      if (s.charAt(i) >= 0x80) {
        accented = true;
        break;
      }
    if (!accented) return s;
    // ISO-8859-1 turns each char below 0x100 back into its byte, so Ã© becomes C3 A9 and decodes
    // as UTF-8 to é; chars above 0xFF become '?'.
    return decode(s.getBytes(StandardCharsets.ISO_8859_1), fallback);
  }

  /** The string when the bytes are valid UTF-8, null otherwise. */
  static String strictUtf8(byte[] bytes) {
    try {
      // A new decoder on each call, because CharsetDecoder keeps state; REPORT makes a malformed
      // sequence throw instead of becoming U+FFFD, which is what lets null mean not UTF-8.
      return StandardCharsets.UTF_8
          .newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes))
          .toString();
    } catch (CharacterCodingException e) {
      return null;
    }
  }

  private static boolean bom16(byte[] bytes) {
    // True for FE FF or FF FE, the UTF-16 byte order marks.
    return bytes.length >= 2
        && ((bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF
            || (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE);
  }

  private static String stripBom(String s) {
    return !s.isEmpty() && s.charAt(0) == '\ufeff' ? s.substring(1) : s;
  }

  /**
   * The charset an HTML part declares for itself (meta in the first 4 KB, ASCII-wide so this works
   * pre-decode), or null.
   */
  public static String metaCharset(byte[] bytes) {
    // ISO-8859-1 keeps one char per byte, so ASCII markup reads the same under any
    // ASCII-compatible encoding.
    int n = Math.min(bytes.length, 4096);
    String head = new String(bytes, 0, n, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
    int i = head.indexOf("charset");
    int value = -1;
    // The first charset followed by optional whitespace and '=' wins; occurrences without '=',
    // such as the word in running text, are skipped.
    while (i >= 0 && value < 0) {
      int j = i + "charset".length();
      while (j < head.length() && Character.isWhitespace(head.charAt(j))) j++;
      if (j < head.length() && head.charAt(j) == '=') value = j + 1;
      i = head.indexOf("charset", i + 1);
    }
    if (value < 0) return null;
    // Skips opening quotes and spaces, as in charset="utf-8" or charset= 'gbk'.
    while (value < head.length()
        && (head.charAt(value) == '"'
            || head.charAt(value) == '\''
            || Character.isWhitespace(head.charAt(value)))) value++;
    int end = value;
    // The value ends at the first char that is not a letter, digit or one of -_:. so
    // charset="utf-8"> yields utf-8, and an empty value gives null.
    while (end < head.length()
        && (Character.isLetterOrDigit(head.charAt(end))
            || "-_:.".indexOf(head.charAt(end)) >= 0)) end++;
    return end > value ? head.substring(value, end) : null;
  }
}
