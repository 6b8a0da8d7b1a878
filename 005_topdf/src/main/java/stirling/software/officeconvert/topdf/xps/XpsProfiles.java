/*
 * Turns the ICC profile parts that XPS colors reference into PDF ICCBased color space arrays, and
 * converts color values to RGB with those profiles. Each profile is parsed at most once per
 * lower-case part name through loaded, which also records failures and stops parsing new profiles
 * after MAX_PROFILES. embed builds on that parsed space, writes the profile bytes as a flate
 * stream of the target PDF document and charges them against MAX_EMBEDDED_BYTES. Embedded arrays
 * and RGB results are cached for the life of the instance, which serves one package and one PDF
 * document.
 */
package stirling.software.officeconvert.topdf.xps;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;

import stirling.software.officeconvert.topdf.io.OfficeZip;

/**
 * The ICC color spaces of one file: embedding the profile parts into the PDF under the byte budget and caching the conversion of colors to
 * RGB.
 *
 * <p>{@link #space(String, int)} hands out an embedded ICCBased space only when its number of components matches. Colors are converted to
 * RGB with the parsed profile where possible ({@link #toRgb}).</p>
 */
final class XpsProfiles implements XpsColor.Profiles {

  /** The limit of one profile part. */
  static final long MAX_PROFILE_BYTES = 4 * 1024 * 1024;
  /** The limit of profiles parsed per file. */
  static final int MAX_PROFILES = 64;
  /** The limit of the sum of all embedded profiles. */
  static final long MAX_EMBEDDED_BYTES = 16 * 1024 * 1024;

  private final XpsPackage pkg;
  private final PDDocument document;
  /** Embedded ICCBased spaces per lower-case part name; empty when the profile cannot be embedded. */
  private final Map<String, Optional<COSArray>> pdf = new HashMap<>();

  /**
   * Running byte total of the profiles embedded so far, checked before each new embedding.
   */
  private long embedded;

  /**
   * Parsed spaces per lower-case part name; empty marks a profile that is missing, unreadable or
   * over the parse limit.
   */
  private final Map<String, Optional<ICC_ColorSpace>> spaces = new HashMap<>();
  /**
   * RGB results keyed by the part name and the component values.
   */
  private final Map<String, float[]> converted = new HashMap<>();

  XpsProfiles(XpsPackage pkg, PDDocument document) {
    this.pkg = pkg;
    this.document = document;
  }

  COSArray space(XpsColor color) {
    if (color == null || color.profile() == null || color.components() == null) {
      return null;
    }
    // The profile reference is resolved against the package root; one that does not resolve gives
    // no space.
    String part = OfficeZip.resolve("/", color.profile());
    return part == null ? null : space(part, color.components().length);
  }

  COSArray space(String profile, int components) {
    String part = profile.toLowerCase(Locale.ROOT);
    Optional<COSArray> resource = pdf.get(part);
    // The first request for a part embeds it, and a failure is stored as empty so it is not
    // retried.
    if (resource == null) {
      resource = Optional.ofNullable(embed(profile, part));
      pdf.put(part, resource);
    }
    // A cached array is refused when its stream's N differs from the request: a CMYK profile (N =
    // 4) asked for with 3 components gives null.
    if (resource.isEmpty()
        || (resource.get().getObject(1) instanceof COSStream stream
            && stream.getInt(COSName.N) != components)) {
      return null;
    }
    return resource.get();
  }

  private COSArray embed(String profile, String part) {
    Optional<ICC_ColorSpace> parsed = loaded(profile, part);
    if (parsed.isEmpty()) {
      return null;
    }
    ICC_ColorSpace space = parsed.get();
    int n = space.getNumComponents();
    // The Alternate is the device space of the profile's family, and only RGB with 3, gray with 1
    // and CMYK with 4 components are embedded.
    COSName alternate =
        switch (space.getType()) {
          case ColorSpace.TYPE_RGB -> n == 3 ? COSName.DEVICERGB : null;
          case ColorSpace.TYPE_GRAY -> n == 1 ? COSName.DEVICEGRAY : null;
          case ColorSpace.TYPE_CMYK -> n == 4 ? COSName.DEVICECMYK : null;
          default -> null;
        };
    if (alternate == null) {
      return null;
    }
    try {
      long declared = pkg.size(profile);
      // The declared size must be positive and fit the remaining budget: 15 MB already embedded
      // plus a 2 MB profile exceeds 16 MB and is not embedded.
      if (declared <= 0
          || embedded + declared > MAX_EMBEDDED_BYTES) {
        return null;
      }
      byte[] bytes = pkg.read(profile, MAX_PROFILE_BYTES);
      embedded += bytes.length;
      COSStream iccStream = document.getDocument().createCOSStream();
      iccStream.setInt(COSName.N, n);
      iccStream.setItem(COSName.ALTERNATE, alternate);
      try (OutputStream out = XpsOps.flate(iccStream)) {
        out.write(bytes);
      }
      COSArray array = new COSArray();
      array.add(COSName.ICCBASED);
      array.add(iccStream);
      return array;
    } catch (InterruptedIOException cancelled) {
      // Restores the interrupt flag; the color then falls back to no embedded space.
      Thread.currentThread().interrupt();
      return null;
    } catch (IOException | RuntimeException broken) {
      return null;
    }
  }

  @Override
  public float[] toRgb(String profile, float[] values) {
    String part = OfficeZip.resolve("/", profile);
    if (part == null) {
      return null;
    }
    String key = part.toLowerCase(Locale.ROOT);
    Optional<ICC_ColorSpace> parsed = loaded(part, key);
    if (parsed.isEmpty() || parsed.get().getNumComponents() != values.length) {
      return null;
    }
    // The key joins the part name and each value, e.g. "/x.icc,0.5,1.0".
    StringBuilder cacheKey = new StringBuilder(key);
    for (float value : values) {
      cacheKey.append(',').append(value);
    }
    String id = cacheKey.toString();
    float[] cached = converted.get(id);
    if (cached != null) {
      return cached;
    }
    try {
      float[] out = parsed.get().toRGB(values);
      // Beyond 100,000 entries results are still computed but no longer stored.
      if (converted.size() < 100_000) {
        converted.put(id, out);
      }
      return out;
    } catch (RuntimeException broken) {
      return null;
    }
  }

  private Optional<ICC_ColorSpace> loaded(String profile, String part) {
    Optional<ICC_ColorSpace> parsed = spaces.get(part);
    if (parsed == null) {
      // Failures count toward MAX_PROFILES too; once that many names are recorded, new ones are
      // stored as empty without being read.
      parsed = spaces.size() < MAX_PROFILES ? Optional.ofNullable(load(profile)) : Optional.empty();
      spaces.put(part, parsed);
    }
    return parsed;
  }

  private ICC_ColorSpace load(String part) {
    try {
      if (!pkg.exists(part)) {
        return null;
      }
      byte[] bytes = pkg.read(part, MAX_PROFILE_BYTES);
      return new ICC_ColorSpace(ICC_Profile.getInstance(bytes));
    } catch (InterruptedIOException cancelled) {
      Thread.currentThread().interrupt();
      return null;
    } catch (IOException | RuntimeException broken) {
      return null;
    }
  }
}
