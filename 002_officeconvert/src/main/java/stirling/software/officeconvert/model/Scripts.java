/*
 * Letters of the document's text are tallied per Unicode script through add(), and answers() turns
 * the tallies into language tags, special scripts and a reading direction. A Profile built by of()
 * skips the tallies and always returns the answers it was given. answers() is recomputed from the
 * current counts on every call, so it reflects only the text added before it.
 */
package stirling.software.officeconvert.model;

import java.util.EnumMap;
import java.util.Map;

/** The writing systems of a document's text and the languages they suggest. */
public final class Scripts {

  private Scripts() {}

  /** Right-to-left and other complex scripts, with the language each suggests. */
  private static final Map<Character.UnicodeScript, String> COMPLEX =
      Map.of(
          Character.UnicodeScript.ARABIC, "ar-SA",
          Character.UnicodeScript.HEBREW, "he-IL",
          Character.UnicodeScript.THAI, "th-TH",
          Character.UnicodeScript.DEVANAGARI, "hi-IN",
          Character.UnicodeScript.BENGALI, "bn-IN",
          Character.UnicodeScript.TAMIL, "ta-IN",
          Character.UnicodeScript.SYRIAC, "syr-SY",
          Character.UnicodeScript.THAANA, "dv-MV");

  /** Letters counted per script, or the answers given outright. */
  public static final class Profile {

    /**
     * The languages (tags such as en-US, null where unknown) for Latin, East Asian and complex
     * text, the script standing for Latin text and for complex text, and the reading direction.
     */
    public record Answers(
        String latin,
        String eastAsian,
        String complex,
        Character.UnicodeScript latinScript,
        Character.UnicodeScript complexScript,
        boolean rightToLeft) {}

    /**
     * Only letters ever land here, keyed by the script of each code point.
     */
    private final Map<Character.UnicodeScript, Long> counts =
        new EnumMap<>(Character.UnicodeScript.class);
    /**
     * When set, answers() returns it unchanged and any counted text is ignored.
     */
    private Answers given;

    public static Profile of(Answers answers) {
      Profile p = new Profile();
      p.given = answers;
      return p;
    }

    /** Counts the letters of {@code text} by script. */
    public void add(String text) {
      if (text == null) {
        return;
      }
      // Digits, spaces and punctuation are filtered out, so they never weigh in totals or shares.
      text.codePoints()
          .filter(Character::isLetter)
          .forEach(cp -> counts.merge(Character.UnicodeScript.of(cp), 1L, Long::sum));
    }

    public Answers answers() {
      if (given != null) {
        return given;
      }
      long han = count(Character.UnicodeScript.HAN);
      long kana = count(Character.UnicodeScript.HIRAGANA) + count(Character.UnicodeScript.KATAKANA);
      long hangul = count(Character.UnicodeScript.HANGUL);
      // Any kana at all decides Japanese, even in text that is mostly Han; Hangul comes next, and
      // Han alone means Chinese.
      String eastAsian =
          kana > 0 ? "ja-JP" : hangul > 0 ? "ko-KR" : han > 0 ? "zh-CN" : null;
      Character.UnicodeScript complexScript = null;
      long best = 0;
      // The strict comparison from zero means a script with no letters is never picked, so
      // complexScript stays null without complex text.
      for (Map.Entry<Character.UnicodeScript, String> e : COMPLEX.entrySet()) {
        long n = count(e.getKey());
        if (n > best) {
          best = n;
          complexScript = e.getKey();
        }
      }
      Character.UnicodeScript latinScript = null;
      long latinBest = 0;
      for (Map.Entry<Character.UnicodeScript, Long> e : counts.entrySet()) {
        Character.UnicodeScript s = e.getKey();
        // Scripts already answered by the East Asian or complex checks, and the shared COMMON and
        // INHERITED ones, cannot stand for Latin text.
        if (COMPLEX.containsKey(s)
            || s == Character.UnicodeScript.HAN
            || s == Character.UnicodeScript.HIRAGANA
            || s == Character.UnicodeScript.KATAKANA
            || s == Character.UnicodeScript.HANGUL
            || s == Character.UnicodeScript.COMMON
            || s == Character.UnicodeScript.INHERITED) {
          continue;
        }
        if (e.getValue() > latinBest) {
          latinBest = e.getValue();
          latinScript = s;
        }
      }
      // Plain Latin is reported as null, so latinScript is only set for another alphabet such as
      // Cyrillic or Greek.
      if (latinScript == Character.UnicodeScript.LATIN) {
        latinScript = null;
      }
      // Right-to-left needs one of four such scripts to hold more than half of all counted
      // letters: 60 Arabic out of 100 gives 120 > 100, but 50 out of 100 does not.
      boolean rtl =
          complexScript != null
              && (complexScript == Character.UnicodeScript.ARABIC
                  || complexScript == Character.UnicodeScript.HEBREW
                  || complexScript == Character.UnicodeScript.SYRIAC
                  || complexScript == Character.UnicodeScript.THAANA)
              && best * 2 > total();
      return new Answers(
          null, eastAsian, complexScript == null ? null : COMPLEX.get(complexScript),
          latinScript, complexScript, rtl);
    }

    private long count(Character.UnicodeScript script) {
      return counts.getOrDefault(script, 0L);
    }

    private long total() {
      long n = 0;
      for (long c : counts.values()) {
        n += c;
      }
      return n;
    }
  }
}
