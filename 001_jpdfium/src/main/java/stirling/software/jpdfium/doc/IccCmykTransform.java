/*
 * Converts colors to CMYK device bytes for one CMYK output ICC profile, using the JVM's color
 * management. The constructor checks the profile bytes, then precomputes a 256-entry gray ramp and
 * a 33x33x33 sRGB grid by sending each sample through CIEXYZ into the profile. RGB lookups read
 * the ramp for exact grays and interpolate the grid for every other color. Colors tagged with
 * another ICC profile go through a source color space held in a single-entry static cache that all
 * instances share under one lock.
 */
package stirling.software.jpdfium.doc;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.nio.ByteBuffer;
import java.util.Arrays;

import stirling.software.jpdfium.exception.JPDFiumException;

/** Builds and evaluates a JVM ICC-to-CMYK conversion table for one output profile. */
final class IccCmykTransform {

  /**
   * 33 points per axis give 32 intervals, so each interval spans about 8 input levels (255/32 ≈
   * 7.97).
   */
  static final int LUT_GRID = 33;
  private static final int LUT_LAST = LUT_GRID - 1;
  /**
   * Four CMYK bytes per grid node: 33^3 * 4 = 143,748 bytes.
   */
  private static final int LUT_BYTES = LUT_GRID * LUT_GRID * LUT_GRID * 4;

  /**
   * The three fields below form a single-entry cache of the last source profile. They are read and
   * written only under this lock, so a lookup never pairs one profile's bytes with another
   * profile's space.
   */
  private static final Object SOURCE_CACHE_LOCK = new Object();
  private static byte[] cachedSourceIcc;
  private static int cachedSourceComponents;
  private static ICC_ColorSpace cachedSourceSpace;

  private final ColorSpace srgb = ColorSpace.getInstance(ColorSpace.CS_sRGB);
  private final ICC_ColorSpace cmyk;
  private final byte[] targetIcc;
  private final byte[] lut = new byte[LUT_BYTES];
  /**
   * Holds CMYK for each gray level 0..255, at offset level*4.
   */
  private final byte[] neutral = new byte[256 * 4];
  /**
   * Scratch input reused by both build loops, which run only from the constructor.
   */
  private final float[] rgb = new float[3];

  IccCmykTransform(byte[] iccProfile) {
    validateIccStructure(iccProfile);
    ICC_Profile profile;
    try {
      profile = ICC_Profile.getInstance(iccProfile);
    } catch (IllegalArgumentException e) {
      throw new JPDFiumException("Invalid ICC profile: " + e.getMessage(), e);
    }
    int components = profile.getNumComponents();
    if (components != 4 || profile.getColorSpaceType() != ColorSpace.TYPE_CMYK) {
      throw new JPDFiumException(
          "ICC profile is not a CMYK profile (components="
              + components
              + "); expected 4");
    }
    this.cmyk = new ICC_ColorSpace(profile);
    // The copy keeps the equality test in toCmykFromIcc from changing if the caller later edits
    // its array.
    this.targetIcc = iccProfile.clone();
    // Both tables need cmyk set first.
    buildNeutralRamp();
    buildLut();
  }

  private void buildNeutralRamp() {
    for (int v = 0; v < 256; v++) {
      float normalized = v / 255.0f;
      rgb[0] = normalized;
      rgb[1] = normalized;
      rgb[2] = normalized;
      float[] device = cmyk.fromCIEXYZ(srgb.toCIEXYZ(rgb));
      int base = v * 4;
      for (int c = 0; c < 4; c++) {
        neutral[base + c] = (byte) clamp255(device[c]);
      }
    }
  }

  private void buildLut() {
    int index = 0;
    for (int r = 0; r < LUT_GRID; r++) {
      rgb[0] = r / (float) LUT_LAST;
      for (int g = 0; g < LUT_GRID; g++) {
        rgb[1] = g / (float) LUT_LAST;
        for (int b = 0; b < LUT_GRID; b++) {
          rgb[2] = b / (float) LUT_LAST;
          float[] device = cmyk.fromCIEXYZ(srgb.toCIEXYZ(rgb));
          for (int c = 0; c < 4; c++) {
            // Blue varies fastest, which matches index(): node (r,g,b) starts at
            // ((r*33+g)*33+b)*4.
            lut[index++] = (byte) clamp255(device[c]);
          }
        }
      }
    }
  }

  void toCmyk(int r, int g, int b, int[] out) {
    r = clampByte(r);
    g = clampByte(g);
    b = clampByte(b);
    // An exact gray takes the value computed directly for its level, not a blend of neighboring
    // grid nodes.
    if (r == g && g == b) {
      int base = r * 4;
      for (int c = 0; c < 4; c++) {
        out[c] = neutral[base + c] & 0xFF;
      }
      return;
    }
    for (int c = 0; c < 4; c++) {
      out[c] = interpolate(r, g, b, c);
    }
  }

  /**
   * The source profile's component count must equal components.length, or staticSourceSpace
   * throws. out needs four slots.
   */
  void toCmykFromIcc(byte[] sourceIcc, float[] components, int[] out) {
    ICC_ColorSpace source = staticSourceSpace(sourceIcc, components.length);
    // When the source is the target profile and C, M and Y are all at most 0.001, K passes through
    // as pure black instead of a round trip through XYZ. For example, (0,0,0,0.5) gives
    // (0,0,0,128).
    if (Arrays.equals(sourceIcc, targetIcc)
        && components.length == 4
        && components[0] <= 0.001f
        && components[1] <= 0.001f
        && components[2] <= 0.001f) {
      out[0] = 0;
      out[1] = 0;
      out[2] = 0;
      out[3] = clamp255(components[3]);
      return;
    }
    float[] xyz = source.toCIEXYZ(components);
    // Gray and CMYK sources go straight from XYZ into the target. Any other count, such as
    // three-component RGB, goes through sRGB and the grid.
    if (components.length == 1 || components.length == 4) {
      float[] device = cmyk.fromCIEXYZ(xyz);
      for (int c = 0; c < 4; c++) {
        out[c] = clamp255(device[c]);
      }
      return;
    }
    float[] rgbSource = srgb.fromCIEXYZ(xyz);
    toCmyk(clamp255(rgbSource[0]), clamp255(rgbSource[1]), clamp255(rgbSource[2]), out);
  }

  byte[] lutBytes() {
    return lut.clone();
  }

  static int lutGrid() {
    return LUT_GRID;
  }

  /**
   * Uses no target profile. It converts to sRGB bytes and hands them, with extractBlack, to
   * PdfColorConverter.rgbToCmyk.
   */
  static void sourceToCmyk(
      byte[] sourceIcc, float[] components, boolean extractBlack, int[] out) {
    ICC_ColorSpace source = staticSourceSpace(sourceIcc, components.length);
    float[] xyz = source.toCIEXYZ(components);
    ColorSpace srgb = ColorSpace.getInstance(ColorSpace.CS_sRGB);
    float[] rgb = srgb.fromCIEXYZ(xyz);
    int r = clamp255(rgb[0]);
    int g = clamp255(rgb[1]);
    int b = clamp255(rgb[2]);
    PdfColorConverter.rgbToCmyk(r, g, b, extractBlack, out);
  }

  private int interpolate(int r, int g, int b, int channel) {
    // Maps 0..255 onto grid coordinates 0..32. For example, r=100 gives fr≈12.549, so r0=12, r1=13
    // and dr≈0.549.
    float fr = r * (LUT_LAST / 255.0f);
    float fg = g * (LUT_LAST / 255.0f);
    float fb = b * (LUT_LAST / 255.0f);
    int r0 = (int) fr;
    int g0 = (int) fg;
    int b0 = (int) fb;
    // min keeps the upper node in range at 255, where fr=32 and the weight is 0.
    int r1 = Math.min(r0 + 1, LUT_LAST);
    int g1 = Math.min(g0 + 1, LUT_LAST);
    int b1 = Math.min(b0 + 1, LUT_LAST);
    float dr = fr - r0;
    float dg = fg - g0;
    float db = fb - b0;

    int i000 = index(r0, g0, b0) + channel;
    int i100 = index(r1, g0, b0) + channel;
    int i010 = index(r0, g1, b0) + channel;
    int i110 = index(r1, g1, b0) + channel;
    int i001 = index(r0, g0, b1) + channel;
    int i101 = index(r1, g0, b1) + channel;
    int i011 = index(r0, g1, b1) + channel;
    int i111 = index(r1, g1, b1) + channel;

    float v000 = lut[i000] & 0xFF;
    float v100 = lut[i100] & 0xFF;
    float v010 = lut[i010] & 0xFF;
    float v110 = lut[i110] & 0xFF;
    float v001 = lut[i001] & 0xFF;
    float v101 = lut[i101] & 0xFF;
    float v011 = lut[i011] & 0xFF;
    float v111 = lut[i111] & 0xFF;

    // Blends along red first, then green, then blue.
    float v00 = v000 + (v100 - v000) * dr;
    float v10 = v010 + (v110 - v010) * dr;
    float v01 = v001 + (v101 - v001) * dr;
    float v11 = v011 + (v111 - v011) * dr;
    float v0 = v00 + (v10 - v00) * dg;
    float v1 = v01 + (v11 - v01) * dg;
    float value = v0 + (v1 - v0) * db;
    // value lies in 0..255. Dividing lets clamp255 round it to an int.
    return clamp255(value / 255.0f);
  }

  private static int index(int r, int g, int b) {
    // Returns the offset of the node's first (cyan) byte. The caller adds the channel.
    return ((r * LUT_GRID + g) * LUT_GRID + b) * 4;
  }

  /**
   * Requires at least 132 bytes: a 128-byte header plus the 4-byte tag count. The big-endian size
   * at offset 0 must lie between 132 and the array length, and bytes 36..39 must read "acsp".
   */
  static void validateIccStructure(byte[] icc) {
    if (icc == null || icc.length < 132) {
      throw new JPDFiumException("Invalid ICC profile: too short");
    }
    ByteBuffer buffer = ByteBuffer.wrap(icc);
    long declared = Integer.toUnsignedLong(buffer.getInt(0));
    if (declared < 132 || declared > icc.length) {
      throw new JPDFiumException("Invalid ICC profile: bad declared size");
    }
    if (icc[36] != 'a' || icc[37] != 'c' || icc[38] != 's' || icc[39] != 'p') {
      throw new JPDFiumException("Invalid ICC profile: missing acsp signature");
    }
    long tagCount = Integer.toUnsignedLong(buffer.getInt(128));
    // Each tag entry takes 12 bytes. For example, a declared size of 1000 allows at most
    // (1000-132)/12 = 72 tags.
    if (tagCount == 0 || tagCount > (declared - 132) / 12) {
      throw new JPDFiumException("Invalid ICC profile: bad tag table");
    }
    for (long i = 0; i < tagCount; i++) {
      int entry = 132 + (int) (i * 12);
      long offset = Integer.toUnsignedLong(buffer.getInt(entry + 4));
      long size = Integer.toUnsignedLong(buffer.getInt(entry + 8));
      // Each tag's offset and size must stay within the declared size. Testing size against
      // declared - offset avoids overflowing offset + size.
      if (size == 0 || offset < 132 || offset > declared || size > declared - offset) {
        throw new JPDFiumException("Invalid ICC profile: tag outside profile");
      }
    }
  }

  /**
   * Validation runs even on a cache hit. The lock is not held while parsing, so two threads that
   * miss at the same time both build a space, and whichever stores last stays cached.
   */
  private static ICC_ColorSpace staticSourceSpace(byte[] sourceIcc, int expectedComponents) {
    validateIccStructure(sourceIcc);
    synchronized (SOURCE_CACHE_LOCK) {
      if (cachedSourceSpace != null
          && cachedSourceComponents == expectedComponents
          && Arrays.equals(cachedSourceIcc, sourceIcc)) {
        return cachedSourceSpace;
      }
    }
    ICC_Profile profile;
    try {
      profile = ICC_Profile.getInstance(sourceIcc);
    } catch (IllegalArgumentException e) {
      throw new JPDFiumException("Invalid source ICC profile: " + e.getMessage(), e);
    }
    if (profile.getNumComponents() != expectedComponents) {
      throw new JPDFiumException(
          "Source ICC component count mismatch: profile="
              + profile.getNumComponents()
              + " components="
              + expectedComponents);
    }
    ICC_ColorSpace space = new ICC_ColorSpace(profile);
    synchronized (SOURCE_CACHE_LOCK) {
      // Cloning keeps the cache key from changing when the caller edits its array.
      cachedSourceIcc = sourceIcc.clone();
      cachedSourceComponents = expectedComponents;
      cachedSourceSpace = space;
    }
    return space;
  }

  private static int clampByte(int v) {
    if (v <= 0) return 0;
    if (v >= 255) return 255;
    return v;
  }

  /**
   * Rounds a 0..1 value to the nearest byte, so 0.5 becomes 128. Values outside 0..1 clamp to 0 or
   * 255.
   */
  private static int clamp255(float v) {
    v = v * 255.0f + 0.5f;
    if (v <= 0.0f) return 0;
    if (v >= 255.0f) return 255;
    return (int) v;
  }
}
