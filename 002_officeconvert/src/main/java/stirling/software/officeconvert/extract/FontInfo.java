package stirling.software.officeconvert.extract;

/** The font a glyph was drawn with, as far as layout needs it. */
public final class FontInfo {

    private final String postScriptName;

    public FontInfo(String postScriptName) {
        this.postScriptName = postScriptName;
    }

    /** The PostScript name from the font dictionary, subset prefix included; may be null. */
    public String postScriptName() {
        return postScriptName;
    }
}
