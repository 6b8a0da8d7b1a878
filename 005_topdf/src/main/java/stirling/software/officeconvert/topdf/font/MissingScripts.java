/*
 * Builds English warning sentences for Unicode scripts that have no installed font, one sentence
 * per script in a caller-supplied map of character counts. warnings walks the map and skips the
 * catch-all scripts. For each other script it joins a title-cased name from scriptName, an
 * optional language label from language, and the count. language reads the fixed LANGUAGES table
 * and uses the caller's optional tag only to pick or quote a language, never to add or drop a
 * warning. displayName turns a primary language code into its English name for that label.
 */
package stirling.software.officeconvert.topdf.font;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Turns per-script character counts into human-readable warnings about text that has no installed
 * font.
 */
public final class MissingScripts {

    /**
     * BCP 47 primary languages written in each script. Used only to refine the wording and possibly
     * quote a language tag the caller provided — never to decide whether something is missing.
     */
    private static final Map<Character.UnicodeScript, List<String>> LANGUAGES =
            new EnumMap<>(Character.UnicodeScript.class);

    static {
        // The table is filled once at class initialization and only read afterwards. A code may
        // sit under several scripts, e.g. "mn" under both MONGOLIAN and CYRILLIC, so one hint can
        // match either script.
        LANGUAGES.put(
                Character.UnicodeScript.ARABIC, List.of("ar", "fa", "ur", "ps", "ku", "sd", "ug"));
        LANGUAGES.put(Character.UnicodeScript.HEBREW, List.of("he", "iw", "yi"));
        LANGUAGES.put(Character.UnicodeScript.SYRIAC, List.of("syr"));
        LANGUAGES.put(Character.UnicodeScript.THAANA, List.of("dv"));
        LANGUAGES.put(Character.UnicodeScript.NKO, List.of("nqo"));
        LANGUAGES.put(Character.UnicodeScript.ETHIOPIC, List.of("am", "ti", "gez"));
        LANGUAGES.put(Character.UnicodeScript.HAN, List.of("zh", "ja"));
        LANGUAGES.put(Character.UnicodeScript.HIRAGANA, List.of("ja"));
        LANGUAGES.put(Character.UnicodeScript.KATAKANA, List.of("ja"));
        LANGUAGES.put(Character.UnicodeScript.BOPOMOFO, List.of("zh"));
        LANGUAGES.put(Character.UnicodeScript.HANGUL, List.of("ko"));
        LANGUAGES.put(Character.UnicodeScript.THAI, List.of("th"));
        LANGUAGES.put(Character.UnicodeScript.LAO, List.of("lo"));
        LANGUAGES.put(Character.UnicodeScript.KHMER, List.of("km"));
        LANGUAGES.put(Character.UnicodeScript.MYANMAR, List.of("my"));
        LANGUAGES.put(Character.UnicodeScript.TIBETAN, List.of("bo", "dz"));
        LANGUAGES.put(Character.UnicodeScript.MONGOLIAN, List.of("mn"));
        LANGUAGES.put(Character.UnicodeScript.GEORGIAN, List.of("ka"));
        LANGUAGES.put(Character.UnicodeScript.ARMENIAN, List.of("hy"));
        LANGUAGES.put(Character.UnicodeScript.GREEK, List.of("el"));
        LANGUAGES.put(
                Character.UnicodeScript.CYRILLIC,
                List.of("ru", "uk", "bg", "sr", "mk", "be", "kk", "ky", "mn", "tg"));
        LANGUAGES.put(Character.UnicodeScript.DEVANAGARI, List.of("hi", "mr", "ne", "sa"));
        LANGUAGES.put(Character.UnicodeScript.BENGALI, List.of("bn", "as"));
        LANGUAGES.put(Character.UnicodeScript.GURMUKHI, List.of("pa"));
        LANGUAGES.put(Character.UnicodeScript.GUJARATI, List.of("gu"));
        LANGUAGES.put(Character.UnicodeScript.ORIYA, List.of("or"));
        LANGUAGES.put(Character.UnicodeScript.TAMIL, List.of("ta"));
        LANGUAGES.put(Character.UnicodeScript.TELUGU, List.of("te"));
        LANGUAGES.put(Character.UnicodeScript.KANNADA, List.of("kn"));
        LANGUAGES.put(Character.UnicodeScript.MALAYALAM, List.of("ml"));
        LANGUAGES.put(Character.UnicodeScript.SINHALA, List.of("si"));
        LANGUAGES.put(Character.UnicodeScript.CHEROKEE, List.of("chr"));
        LANGUAGES.put(Character.UnicodeScript.CANADIAN_ABORIGINAL, List.of("iu", "cr"));
        LANGUAGES.put(Character.UnicodeScript.TIFINAGH, List.of("zgh"));
    }

    private MissingScripts() {}

    /**
     * One warning per script in the given counts, except COMMON, INHERITED and UNKNOWN, e.g.
     * {@code "Text in the Devanagari script (Hindi, hi) has no installed font: 38 characters are
     * drawn as boxes; install a font that covers it"}.
     */
    public static List<String> warnings(Map<Character.UnicodeScript, Long> scripts, String lang) {
        List<String> warnings = new ArrayList<>();
        for (Map.Entry<Character.UnicodeScript, Long> entry : scripts.entrySet()) {
            Character.UnicodeScript script = entry.getKey();
            // These scripts hold shared punctuation and digits, combining marks and unassigned
            // code points, which belong to no single writing system, so they never produce a
            // warning even when counted.
            if (script == Character.UnicodeScript.COMMON
                    || script == Character.UnicodeScript.INHERITED
                    || script == Character.UnicodeScript.UNKNOWN) {
                continue;
            }
            // Unboxing requires a non-null count. Warnings come out in the map's iteration order;
            // an EnumMap would give script declaration order.
            long count = entry.getValue();
            StringBuilder message =
                    new StringBuilder("Text in the ").append(scriptName(script)).append(" script");
            String language = language(script, lang);
            if (language != null) {
                message.append(" (").append(language).append(')');
            }
            // Only a count of exactly 1 takes the singular; zero and larger counts use the plural,
            // e.g. "0 characters are".
            message.append(" has no installed font: ")
                    .append(count)
                    .append(count == 1 ? " character is" : " characters are")
                    .append(" drawn as boxes; install a font that covers it");
            warnings.add(message.toString());
        }
        return warnings;
    }

    /**
     * {@code CANADIAN_ABORIGINAL} → {@code Canadian Aboriginal}.
     */
    static String scriptName(Character.UnicodeScript script) {
        // Locale.ROOT keeps the lowercasing independent of the default locale. Each
        // underscore-separated word then gets its first letter upper-cased, e.g. OLD_ITALIC
        // becomes "Old Italic".
        String[] words = script.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder name = new StringBuilder();
        for (String word : words) {
            if (!name.isEmpty()) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(word.charAt(0))).append(word, 1, word.length());
        }
        return name.toString();
    }

    /**
     * {@code "Hindi, hi-IN"} when the caller hinted a matching BCP 47 tag, {@code "Hindi"} when the
     * script has exactly one listed language, otherwise {@code null}.
     */
    static String language(Character.UnicodeScript script, String lang) {
        List<String> languages = LANGUAGES.get(script);
        if (languages == null) {
            return null;
        }
        if (lang != null && !lang.isBlank()) {
            // Underscores become hyphens so a Java-style "hi_IN" parses like "hi-IN". Only the
            // primary language is matched against the list, while the quoted part is the
            // normalized full tag, giving "Hindi, hi-IN" for DEVANAGARI.
            Locale hint = Locale.forLanguageTag(lang.strip().replace('_', '-'));
            if (languages.contains(hint.getLanguage())) {
                return displayName(hint.getLanguage()) + ", " + hint.toLanguageTag();
            }
        }
        // Reached with no hint, a blank one, or one whose language is not listed for the script.
        // With several candidates, as HAN with zh and ja, no language is guessed. With exactly
        // one, as GREEK, the name is given whatever the hint was, e.g. "Greek".
        return languages.size() == 1 ? displayName(languages.get(0)) : null;
    }

    private static String displayName(String languageTag) {
        String name = Locale.forLanguageTag(languageTag).getDisplayLanguage(Locale.ENGLISH);
        // Falls back to the raw code when Locale has no English name for it, so the label is never
        // empty.
        return name.isEmpty() ? languageTag : name;
    }
}
