package stirling.software.officeconvert.extract;

import java.util.Locale;

/** Reads family and kind from PDF font names. */
public final class FontNames {

    private FontNames() {}

    /** The name without its "ABCDEF+" subset prefix. */
    public static String stripSubset(String name) {
        if (name == null) return "";
        int plus = name.indexOf('+');
        return plus == 6 ? name.substring(7) : name;
    }

    /**
     * The family: the given family name when there is one, else the PostScript name without
     * subset prefix, style suffix and "MT"/"PS" tags, its camel humps split ("TimesNewRomanPS-Bold"
     * gives "Times New Roman").
     */
    public static String family(String familyName, String postScriptName) {
        if (familyName != null && !familyName.isBlank()) return familyName.strip();
        return stripSubset(postScriptName)
                .replaceAll("[,-].*$", "")
                .replaceAll("(MT|PS|PSMT)$", "")
                .replaceAll("([a-z])([A-Z])", "$1 $2")
                .strip();
    }

    /** Whether the font is one of TeX's math fonts (Computer Modern or AMS symbols). */
    public static boolean isTexMath(String postScriptName) {
        String n = stripSubset(postScriptName).toLowerCase(Locale.ROOT);
        return n.matches("(cmmi|cmsy|cmex|cmbsy|cmmib|msam|msbm|eufm|rsfs)\\d*.*");
    }

    /** Whether the font is TeX's math extension font, which holds the large delimiters. */
    public static boolean isTexExtension(String postScriptName) {
        return stripSubset(postScriptName).toLowerCase(Locale.ROOT).startsWith("cmex");
    }
}
