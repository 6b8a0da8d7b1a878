/*
 * Holds an immutable set of PDF/X export settings that a mutable Builder fills in and build()
 * freezes. The constructor and the profile accessor copy the output-intent profile array. The font
 * map and directory list are held in unmodifiable collections, so later builder calls do not reach
 * a built instance. colorOptions() turns a subset of these settings into lower-level color
 * converter options that target CMYK, and the remaining settings are read only through their
 * accessors.
 */
package stirling.software.jpdfium.doc;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * High-level knobs for a PDF/X export pass.
 *
 * <p>The struct holds &quot;intent&quot; (what the caller wants); {@link #colorOptions()}
 * translates it into {@link PdfColorConverter.ColorConvertOptions}.
 *
 * <h2>Color pipeline modes</h2>
 *
 * <ul>
 *   <li><b>ICC profile-based:</b> Provide an ICC profile via
 *       {@link Builder#outputIntentProfile(byte[])}.</li>
 *   <li><b>Compact CMYK:</b> Use {@link Builder#useCompactCmyk()} to use the built-in
 *       compact CMYK profile.</li>
 * </ul>
 */
public final class PdfXOptions {

  private final PdfXStandard standard;
  private final byte[] outputIntentProfile;
  private final String conditionIdentifier;
  private final String info;
  private final boolean convertColors;
  private final boolean convertImages;
  private final boolean convertForms;
  private final boolean convertSpecialColors;
  private final Map<String, byte[]> fontData;
  private final boolean convertSpotColors;
  private final boolean extractBlack;
  private final int jpegQuality;
  private final boolean strictImages;
  private final boolean convertLosslessImages;
  private final boolean requireEmbeddedFonts;
  private final boolean neutralsToBlack;
  private final boolean embedMissingFonts;
  private final List<Path> fontDirectories;
  private final String title;

  private PdfXOptions(Builder b) {
    this.standard = b.standard;
    this.outputIntentProfile =
        b.outputIntentProfile == null ? null : b.outputIntentProfile.clone();
    this.conditionIdentifier = b.conditionIdentifier;
    this.info = b.info;
    this.convertColors = b.convertColors;
    this.convertImages = b.convertImages;
    this.convertForms = b.convertForms;
    this.convertSpecialColors = b.convertSpecialColors;
    // A builder that never received font data holds null here, which becomes an empty map, so
    // fontData() never returns null.
    this.fontData = b.fontData == null ? Map.of() : Map.copyOf(b.fontData);
    this.convertSpotColors = b.convertSpotColors;
    this.extractBlack = b.extractBlack;
    this.jpegQuality = b.jpegQuality;
    this.strictImages = b.strictImages;
    this.convertLosslessImages = b.convertLosslessImages;
    this.requireEmbeddedFonts = b.requireEmbeddedFonts;
    this.neutralsToBlack = b.neutralsToBlack;
    this.embedMissingFonts = b.embedMissingFonts;
    this.fontDirectories = List.copyOf(b.fontDirectories);
    this.title = b.title;
  }

  public PdfXStandard standard() {
    return standard;
  }

  public byte[] outputIntentProfile() {
    // Returns a fresh copy on each call, so writing into the result does not alter the stored
    // profile; the result is null when no profile was set.
    return outputIntentProfile == null ? null : outputIntentProfile.clone();
  }

  public String conditionIdentifier() {
    return conditionIdentifier;
  }

  public String info() {
    return info;
  }

  public boolean convertColors() {
    return convertColors;
  }

  public boolean convertImages() {
    return convertImages;
  }

  public boolean convertForms() {
    return convertForms;
  }

  public boolean convertSpecialColors() {
    return convertSpecialColors;
  }

  public Map<String, byte[]> fontData() {
    return fontData;
  }

  public boolean convertSpotColors() {
    return convertSpotColors;
  }

  public boolean extractBlack() {
    return extractBlack;
  }

  public int jpegQuality() {
    return jpegQuality;
  }

  public boolean strictImages() {
    return strictImages;
  }

  public boolean convertLosslessImages() {
    return convertLosslessImages;
  }

  public boolean requireEmbeddedFonts() {
    return requireEmbeddedFonts;
  }

  public boolean neutralsToBlack() {
    return neutralsToBlack;
  }

  public boolean embedMissingFonts() {
    return embedMissingFonts;
  }

  public List<Path> fontDirectories() {
    return fontDirectories;
  }

  public String title() {
    return title;
  }

  /**
   * Build the low-level color conversion options that match this PDF/X preset.
   */
  public PdfColorConverter.ColorConvertOptions colorOptions() {
    // Reading through the accessor gives the converter options their own copy of the array; the
    // profile is null when no profile was set on the builder.
    byte[] profile = outputIntentProfile();
    // Only the image, form, special-color, spot-color, black-extraction, JPEG and lossless
    // settings are forwarded. The target is fixed to CMYK and preserveBlack to false whatever
    // standard is selected. convertColors, neutralsToBlack, the font settings and title are not
    // part of the result.
    return PdfColorConverter.ColorConvertOptions.builder()
        .targetColorSpace(PdfColorConverter.ColorSpace.CMYK)
        .iccProfile(profile)
        .convertImages(convertImages)
        .convertForms(convertForms)
        .convertSpecialColors(convertSpecialColors)
        .convertSpotColors(convertSpotColors)
        .extractBlack(extractBlack)
        .jpegQuality(jpegQuality)
        .strictImages(strictImages)
        .convertLosslessImages(convertLosslessImages)
        .preserveBlack(false)
        .build();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    /**
     * Defaults give a PDF/X-4 export with color and image conversion and black extraction on, JPEG
     * quality 90, and no output-intent profile until one is set.
     */
    private PdfXStandard standard = PdfXStandard.PDF_X_4;
    private byte[] outputIntentProfile;
    private String conditionIdentifier = "JPDFium PDF/X";
    private String info = "JPDFium PDF/X output intent";
    private boolean convertColors = true;
    private boolean convertImages = true;
    private boolean convertForms = false;
    private boolean convertSpecialColors = false;
    private Map<String, byte[]> fontData;
    private boolean convertSpotColors = false;
    private boolean extractBlack = true;
    private int jpegQuality = 90;
    private boolean strictImages = false;
    private boolean convertLosslessImages = false;
    private boolean requireEmbeddedFonts = false;
    private boolean neutralsToBlack = true;
    private boolean embedMissingFonts = true;
    private List<Path> fontDirectories = List.of();
    private String title;

    private Builder() {}

    public Builder standard(PdfXStandard value) {
      // A null standard falls back to the PDF/X-4 default rather than being stored.
      this.standard = value == null ? PdfXStandard.PDF_X_4 : value;
      return this;
    }

    public Builder outputIntentProfile(byte[] value) {
      this.outputIntentProfile = value == null ? null : value.clone();
      return this;
    }

    public Builder useCompactCmyk() {
      // Also replaces the condition identifier and info strings, so calling conditionIdentifier or
      // info afterwards overrides them, while values set before are lost; a later
      // outputIntentProfile call swaps the profile but keeps these labels.
      this.outputIntentProfile = PdfIccProfiles.compactCmyk();
      this.conditionIdentifier = "JPDFium Compact CMYK";
      this.info = "JPDFium Compact CMYK";
      return this;
    }

    public Builder conditionIdentifier(String value) {
      // Null is stored as an empty string rather than the default label, so conditionIdentifier()
      // on a built instance is never null.
      this.conditionIdentifier = value == null ? "" : value;
      return this;
    }

    public Builder info(String value) {
      this.info = value == null ? "" : value;
      return this;
    }

    public Builder convertColors(boolean value) {
      this.convertColors = value;
      return this;
    }

    public Builder convertImages(boolean value) {
      this.convertImages = value;
      return this;
    }

    public Builder convertForms(boolean value) {
      this.convertForms = value;
      return this;
    }

    public Builder convertSpecialColors(boolean value) {
      this.convertSpecialColors = value;
      return this;
    }

    public Builder fontData(Map<String, byte[]> value) {
      // Map.copyOf snapshots the entries and throws NullPointerException for a null key or value;
      // a null map clears any earlier font data.
      this.fontData = value == null ? null : Map.copyOf(value);
      return this;
    }

    public Builder convertSpotColors(boolean value) {
      this.convertSpotColors = value;
      return this;
    }

    public Builder extractBlack(boolean value) {
      this.extractBlack = value;
      return this;
    }

    public Builder jpegQuality(int value) {
      // Out-of-range qualities are clamped into 1..100, so 0 becomes 1 and 150 becomes 100.
      this.jpegQuality = Math.clamp(value, 1, 100);
      return this;
    }

    public Builder strictImages(boolean value) {
      this.strictImages = value;
      return this;
    }

    public Builder convertLosslessImages(boolean value) {
      this.convertLosslessImages = value;
      return this;
    }

    public Builder requireEmbeddedFonts(boolean value) {
      this.requireEmbeddedFonts = value;
      return this;
    }

    public Builder neutralsToBlack(boolean value) {
      this.neutralsToBlack = value;
      return this;
    }

    public Builder embedMissingFonts(boolean value) {
      this.embedMissingFonts = value;
      return this;
    }

    public Builder fontDirectories(Path... value) {
      // List.of copies the array and throws NullPointerException if any element is null; a null
      // array means no directories.
      this.fontDirectories = value == null ? List.of() : List.of(value);
      return this;
    }

    public Builder title(String value) {
      // Unlike conditionIdentifier and info, null is kept as is and is also the default, so
      // title() may return null.
      this.title = value;
      return this;
    }

    public PdfXOptions build() {
      // Each call builds a separate instance from the current builder state, so one builder can
      // produce several variants.
      return new PdfXOptions(this);
    }
  }
}
