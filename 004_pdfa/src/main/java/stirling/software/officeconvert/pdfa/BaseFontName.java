package stirling.software.officeconvert.pdfa;

import java.util.Locale;

/**
 * The family and style a font's base name stands for, as in "ABCDEF+Arial,BoldItalic" or
 * "TimesNewRomanPS-BoldMT"; the descriptor flags and weight add what the name leaves out.
 *
 * @param family the family name without subset tag, style or vendor suffix
 * @param bold whether the font is bold
 * @param italic whether the font is italic
 */
record BaseFontName(String family, boolean bold, boolean italic) {

    private static final int ITALIC_FLAG = 1 << 6;
    private static final int FORCE_BOLD_FLAG = 1 << 18;

    static BaseFontName parse(String baseFont, int flags, float weight) {
        String name = baseFont == null ? "" : baseFont.strip();
        if (name.length() > 7 && name.charAt(6) == '+'
                && name.substring(0, 6).chars().allMatch(c -> c >= 'A' && c <= 'Z')) {
            name = name.substring(7);
        }
        String family = name;
        String style = "";
        int cut = name.indexOf(',');
        if (cut < 0) {
            cut = name.indexOf('-');
        }
        if (cut > 0) {
            family = name.substring(0, cut);
            style = name.substring(cut + 1);
        }
        for (String suffix : new String[] {"PSMT", "PS", "MT"}) {
            if (family.length() > suffix.length() && family.endsWith(suffix)) {
                family = family.substring(0, family.length() - suffix.length());
                break;
            }
        }
        String s = style.toLowerCase(Locale.ROOT);
        boolean bold = s.contains("bold") || s.contains("black") || s.contains("heavy")
                || s.contains("semibold") || s.contains("demi")
                || (flags & FORCE_BOLD_FLAG) != 0 || weight >= 600;
        boolean italic = s.contains("italic") || s.contains("oblique") || s.contains("slant")
                || (flags & ITALIC_FLAG) != 0;
        return new BaseFontName(family.isEmpty() ? "Helvetica" : family, bold, italic);
    }
}
