/*
 * Turns the picture parts an XPS package references into PDFBox image objects and works out the
 * size each is drawn at from the resolution the picture records in its own header. image(part)
 * reads the bytes, sets HD Photo aside, refuses a truncated JPEG, and tries the TIFF decoder
 * before the general one. Each result, or failure reason, is kept under the lower-cased part name
 * so a later page never reads the part again. image(part, profile, profiles) starts from that
 * plain picture and adds a copy of its encoded stream under the profile's color space. Copies
 * share the same map, the MAX_IMAGES count and a byte budget. source turns ImageSource attribute
 * text into the part and profile pairs those methods take.
 */
package stirling.software.officeconvert.topdf.xps;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import stirling.software.officeconvert.topdf.io.DecodedPicture;
import stirling.software.officeconvert.topdf.io.PictureDecoder;

/**
 * Decodes the pictures an XPS document references, dealing with each part at most once and caching
 * the result by part name.
 *
 * <p>Every picture is drawn at 96 dots per inch scaled by the resolution it declares itself, so it
 * lands the size it measures. HD Photos are not decoded; they are counted instead.
 *
 * <p>A picture that cannot be handled is counted and remembered as failed rather than thrown; only
 * cancellation and fatal errors propagate.
 */
final class XpsImages {

    // The most bytes read from the package for a single picture.
    static final long MAX_IMAGE_BYTES = 128L * 1024 * 1024;

    // The most pictures decoded for one document.
    static final int MAX_IMAGES = 20_000;

    // The compressed bytes all profiled copies may take together.
    static final long MAX_PROFILED_BYTES = 128L * 1024 * 1024;

    /**
     * New image objects and copied streams are created in this document.
     */
    private final PDDocument document;
    private final XpsPackage pkg;

    // The decoded image, and the size it is drawn at in 96-dpi units once the picture's own dpi is
    // counted for.
    record Image(PDImageXObject image, double width, double height) {}

    // Decoded pictures by lower-cased part name, and profiled copies by part and profile.
    private final Map<String, Image> decoded = new HashMap<>();

    // The parts given up on, remembered with the reason, so a later page does not try them again.
    private final Map<String, String> failed = new HashMap<>();

    // HD Photo pictures met, which are not rendered.
    private int hdPhotos;

    // Pictures that could not be decoded.
    private int unreadable;

    // Compressed bytes spent on profiled copies so far.
    private long profiled;

    // Part and profile pairs drawn without their profile because a budget was spent.
    private final Set<String> unprofiled = new HashSet<>();

    XpsImages(PDDocument document, XpsPackage pkg) {
        this.document = document;
        this.pkg = pkg;
    }

    /** The number of HD Photo pictures that were left undrawn. */
    int hdPhotos() {
         return hdPhotos;
    }
    /** The number of pictures drawn without their named profile. */
    int unprofiled() {
         // Counts distinct part and profile pairs, so a pair met on many pages counts once;
         // image() stops adding at MAX_IMAGES.
         return unprofiled.size();
    }

    /** The pictures that could not be decoded. */
    int unreadable() {
         return unreadable;
    }

    /**
     * An ImageSource entry: the picture part and, for a ColorConvertedBitmap, the profile part.
     */
    record Source(String image, String profile) {}

    /**
     * The picture part and profile behind an ImageSource value, either a bare part name or
     * {@code {ColorConvertedBitmap image profile}}; {@code null} when it names no picture.
     */
    static Source source(String source) {
         if (source == null) {
              return null;
         }
         source = source.strip();
         // Braces mark a markup extension rather than a part name.
         if (source.startsWith("{") && source.endsWith("}")) {
              String inner = source.substring(1, source.length() - 1).strip();
              if (inner.startsWith("ColorConvertedBitmap")) {
                   // Splitting on runs of whitespace leaves the part first and the profile second;
                   // any further tokens are ignored, so "{ColorConvertedBitmap /a.png /b.icc}"
                   // gives Source("/a.png", "/b.icc").
                   String[] a =
                           inner.substring("ColorConvertedBitmap".length()).strip().split("\\s+");
                   // With nothing after the keyword the split yields a single empty string, which
                   // is caught here.
                   if (a.length == 0 || a[0].isEmpty()) {
                        return null;
                   }
                   return new Source(a[0], a.length > 1 ? a[1] : null);
              }
              // Any other markup extension names no picture here.
              return null;
          }
          // A bare value such as "/Resources/p.png" is returned as stripped, with no profile and
          // no path normalisation.
          return new Source(source, null);
     }

     /**
      * The picture drawn through the color space its profile names, cached by part and profile;
      * the plain picture when the profile gives no space or the budgets are spent.
      */
    Image image(String part, String profile, XpsProfiles profiles) throws IOException {
         // A plain picture that cannot be drawn yields null whatever profile is asked for.
         Image drawn = image(part);
         if (drawn == null || profile == null) {
              return drawn;
         }
         // Profiled copies share the decoded map with plain pictures under a "part|profile" key,
         // so they count against MAX_IMAGES too.
         String key = part.toLowerCase(Locale.ROOT) + "|" + profile.toLowerCase(Locale.ROOT);
         Image named = decoded.get(key);
         if (named != null) {
              return named;
         }
         // The profile must give a space with as many components as the image has.
         int components =
                 components(drawn.image().getCOSObject().getDictionaryObject(COSName.COLORSPACE));
         // A space that implies no component count, for example an indexed one, is never offered
         // to the profile lookup.
         COSArray set =
                 components == 0 ? null : profiles.space(profile, components);
         // Nothing is cached or counted here, so a profile that gives no space is looked up again
         // on the next call.
         if (set == null) {
              return drawn;
         }
         // Over budget: the plain picture is drawn and the pair counted.
         long compressed = drawn.image().getCOSObject().getLength();
         // Comparing against the remaining budget rather than adding to profiled keeps the sum
         // from overflowing.
         if (decoded.size() >= MAX_IMAGES || compressed > MAX_PROFILED_BYTES - profiled) {
              if (unprofiled.size() < MAX_IMAGES) {
                   unprofiled.add(key);
              }
              return drawn;
          }

         // A copy of the same encoded stream under the profile's space.
         COSStream converted =
                 withSpace(drawn.image().getCOSObject(), set);
         // The budget is charged only once a copy has actually been built.
         profiled += compressed;
         // The copy keeps the plain picture's drawn size, since only its color space differs.
         Image built =
                 new Image(new PDImageXObject(new PDStream(converted), null), drawn.width(),
                         drawn.height());
         decoded.put(key, built);
         return built;
     }

     /**
      * The sample count a color space implies: one for gray, three for RGB, four for CMYK, the
      * profile's own for an ICC-based space, and zero for anything else.
      */
    private static int components(COSBase space) {
         if (COSName.DEVICEGRAY.equals(space)) {
              return 1;
         }
         if (COSName.DEVICERGB.equals(space)) {
              return 3;
         }
         if (COSName.DEVICECMYK.equals(space)) {
              return 4;
         }
         // The array form [/ICCBased stream] takes its component count from the stream's N entry.
         if (space instanceof COSArray a && a.size() == 2 && COSName.ICCBASED.equals(a.getObject(0))
                 && a.getObject(1) instanceof COSStream profile) {
              return profile.getInt(COSName.N);
         }
         return 0;
     }

     /**
      * The same stream under another color space, every other dictionary entry and the encoded
      * bytes copied as they stand.
      */
    private COSStream withSpace(COSStream source, COSArray space) throws IOException {
         COSStream copy = document.getDocument().createCOSStream();
         // Filter and decode parameters are carried over with the rest, so the raw bytes copied
         // below still decode the same way.
         for (Map.Entry<COSName, COSBase> entry : source.entrySet()) {
              copy.setItem(entry.getKey(), entry.getValue());
          }
          // Set after the copy loop so it replaces the old space the loop brought across.
          copy.setItem(COSName.COLORSPACE, space);
          // Raw streams move the encoded bytes without decoding or re-encoding them.
          try (InputStream raw = source.createRawInputStream()) {
               try (OutputStream out = copy.createRawOutputStream()) {
                    raw.transferTo(out);
                }
           }
           return copy;
    }

    /**
     * The decoded picture for a part, or {@code null} when it cannot be drawn.
     */
    Image image(String part) throws IOException {
         // Lower-casing makes part names that differ only in case share one cache and failure
         // entry.
         String key = part.toLowerCase(Locale.ROOT);
         Image cached = decoded.get(key);
         if (cached != null) {
              return cached;
         }
         // A part already given up on returns null without being read again.
         if (failed.containsKey(key)) {
              return null;
         }
         try {
              // The limit is thrown as an IOException so the catch below counts and remembers it
              // like any other unreadable picture.
              if (decoded.size() >= MAX_IMAGES) {
                   throw new IOException("the document has more than " + MAX_IMAGES + " pictures");
              }
              byte[] data = pkg.read(part, MAX_IMAGE_BYTES);
              String type = pkg.contentType(part);
              // HD Photo is tested before the JPEG check, and is recorded as failed without being
              // counted unreadable.
              if (hdPhoto(data, type, part)) {
                   // HD Photo is not decoded; it is counted and skipped.
                   hdPhotos++;
                   failed.put(key, "HD Photo");
                   return null;
              }
              // A truncated JPEG is refused before it reaches the decoder.
              if (PictureDecoder.sniff(data) == PictureDecoder.Kind.JPEG
                      && !jpegIntact(data)) {
                   throw new IOException("the JPEG picture is damaged");
              }
              // TIFF is decoded on its own; anything else goes to the general decoder.
              PDImageXObject image = XpsTiff.decode(document, data);
              if (image == null) {
                   DecodedPicture picture = PictureDecoder.decode(document, data);
                   if (picture.vector()) {
                        throw new IOException("the picture is not a raster image");
                    }
                    image = picture.image();
                }
                // A picture with a resolution of its own is scaled by it, so it lands the size it
                // measures.
                double[] dpi = dpi(data);
                // For example, a 600-pixel-wide JPEG declaring 300 dpi is drawn 600 × 96 / 300 =
                // 192 units wide, and one declaring no resolution stays 600.
                double width =
                        image.getWidth() * 96.0 / dpi[0];
                double height =
                        image.getHeight() * 96.0 / dpi[1];
                Image built = new Image(image, width, height);
                // Only a successful decode is cached; failures go to the failed map instead.
                decoded.put(key, built);
                return built;
          } catch (InterruptedIOException e) {
              // Cancellation propagates.
              throw e;
          } catch (IOException | RuntimeException e) {
              // Fatal errors propagate; anything else marks the picture unreadable.
              if (XpsToPdf.fatal(e)) {
                   throw e;
              }
              unreadable++;
              // String.valueOf turns a null message into the text "null", so the entry still
              // records something.
              failed.put(key, String.valueOf(e.getMessage()));
              return null;
          }
     }

     /**
      * True when the JPEG's own segments walk through a frame header to the start of scan without
      * running out of data.
      */
    static boolean jpegIntact(byte[] d) {
         // Starts past the two SOI bytes; the caller has already sniffed the data as JPEG.
         int p = 2;
         boolean sof = false;
         // Each step needs a marker and its two length bytes in range.
         while (p + 4 <= d.length) {
              if ((d[p] & 0xFF) != 0xFF) {
                   return false;
               }
               int m = d[p + 1] & 0xFF;
               // A repeated 0xFF is a fill byte, so the walk moves on by one.
               if (m == 0xFF) {
                   p++;
                   continue;
               }
               // SOI, RST0 to RST7 and TEM stand alone with no length field.
               if (m == 0xD8 || m >= 0xD0 && m <= 0xD7 || m == 0x01) {
                   p += 2;
                   continue;
               }
               // Reaching the start of scan counts as intact only if a frame header came first.
               if (m == 0xDA) {
                   return sof;
               }
               if (m == 0xD9) {
                   return false;
               }
               // C0 to CF are frame headers except C4, C8 and CC, which are other markers.
               if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
                   sof = true;
               }
               // The length counts its own two bytes, so anything below 2 cannot be a segment.
               int len = ((d[p + 2] & 0xFF) << 8) | (d[p + 3] & 0xFF);
               if (len < 2) {
                   return false;
               }
               // For example, an APP0 at p = 2 with length 16 moves p to 2 + 2 + 16 = 20.
               p += 2 + len;
           }
           // Running out of data before the scan means the file was cut short.
           return false;
      }

     /**
      * True when the data is an HD Photo, by its content type, its signature or its file
      * extension.
      */
    private static boolean hdPhoto(byte[] data, String contentType, String part) {
         if (contentType != null && contentType.toLowerCase(Locale.ROOT).contains("ms-photo")) {
              return true;
          }
          // A TIFF also opens with "II" but carries 0x2A next, so the 0xBC byte tells HD Photo
          // apart.
          if (data.length >= 4 && data[0] == 'I' && data[1] == 'I'
                  && (data[2] & 0xFF) == 0xBC) {
               return true;
          }
          String name = part.toLowerCase(Locale.ROOT);
          return name.endsWith(".wdp") || name.endsWith(".hdp") || name.endsWith(".jxr");
     }

     /**
      * The horizontal and vertical resolution the picture declares itself, in dpi, or 96 when it
      * declares none or a value outside 1 to 100000.
      *
      * <p>Only the JPEG, PNG and TIFF headers are read.
      */
    static double[] dpi(byte[] data) {
         double[] dpi = new double[] {96, 96};
         try {
              // JPEG is known by its SOI bytes FF D8, PNG by 0x89 then 'P', TIFF by either
              // byte-order mark.
              if (data.length > 20 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) {
                   jpeg(data, dpi);
              } else if (data.length > 8 && (data[0] & 0xFF) == 0x89 && data[1] == 'P') {
                   png(data, dpi);
              } else if (data.length > 8
                      && ((data[0] == 'I' && data[1] == 'I') || (data[0] == 'M' && data[1] == 'M'))) {
                   tiff(data, dpi);
              }
         }
         // A malformed header falls back to 96.
         catch (RuntimeException e) {
              dpi[0] = 96;
              dpi[1] = 96;
          }
          // Written as negated comparisons so NaN, which fails both, also falls back to 96; a zero
          // or huge value does too.
          if (!(dpi[0] >= 1) || !(dpi[0] <= 100000)) {
               dpi[0] = 96;
          }
          if (!(dpi[1] >= 1) || !(dpi[1] <= 100000)) {
               dpi[1] = 96;
          }
          return dpi;
     }

     private static void jpeg(byte[] d, double[] dpi) {
          int p = 2;
          // Walks the segments up to the scan looking for a JFIF APP0.
          while (p + 4 < d.length) {
               if ((d[p] & 0xFF) != 0xFF) {
                    return;
                }
               int marker = d[p + 1] & 0xFF;
               int len = ((d[p + 2] & 0xFF) << 8) | (d[p + 3] & 0xFF);
               // The bounds check covers bytes through p + 15: "JFIF" at p + 4, the unit at p + 11
               // and the two densities after it.
               if (marker == 0xE0 && len >= 14 && p + 4 + 12 <= d.length
                       && d[p + 4] == 'J' && d[p + 5] == 'F' && d[p + 6] == 'I'
                       && d[p + 7] == 'F') {
                    int unit = d[p + 11] & 0xFF;
                    int x = ((d[p + 12] & 0xFF) << 8) | (d[p + 13] & 0xFF);
                    int y = ((d[p + 14] & 0xFF) << 8) | (d[p + 15] & 0xFF);
                    if (x > 0 && y > 0) {
                         // Unit 1 is dots per inch; unit 2 is dots per centimetre, so 118 becomes
                         // 299.72; unit 0 gives only an aspect ratio and leaves 96.
                         if (unit == 1) {
                              dpi[0] = x;
                              dpi[1] = y;
                          } else if (unit == 2) {
                              dpi[0] = x * 2.54;
                              dpi[1] = y * 2.54;
                          }
                     }
                     // The first JFIF APP0 ends the search even when its values are unusable.
                     return;
                }
                if (marker == 0xDA || marker == 0xD9) {
                     return;
                }
                p += 2 + len;
           }
      }

     private static void png(byte[] d, double[] dpi) {
          // Skips the eight-byte PNG signature.
          int p = 8;
          // Each chunk is a 4-byte length, a 4-byte type, its data and a 4-byte CRC, 12 + len
          // bytes in all.
          while (p + 12 <= d.length) {
               int len = be32(d, p);
               String type = new String(d, p + 4, 4, StandardCharsets.ISO_8859_1);
               // A negative length is a value above 2^31 read as signed; long arithmetic keeps the
               // end check from overflowing.
               if (len < 0 || p + 12 + (long) len > d.length) {
                    return;
                }
                // pHYs data is x and y as four bytes each and a one-byte unit, nine bytes in all.
                if (type.equals("pHYs") && len >= 9) {
                    long x = be32(d, p + 8) & 0xFFFFFFFFL;
                    long y = be32(d, p + 12) & 0xFFFFFFFFL;
                    // Unit 1 is pixels per metre, so 3780 becomes 96.012 dpi.
                    if (d[p + 16] == 1 && x > 0 && y > 0) {
                         dpi[0] = x * 0.0254;
                         dpi[1] = y * 0.0254;
                     }
                     return;
                }
                // pHYs must come before the image data, so the first IDAT ends the search.
                if (type.equals("IDAT")) {
                     return;
                }
                p += 12 + len;
           }
      }

     private static void tiff(byte[] d, double[] dpi) {
          boolean le = d[0] == 'I';
          // The offset of the first image directory sits at byte 4.
          long off = u32(d, 4, le);
          if (off <= 0 || off + 2 > d.length) {
               return;
          }
          // At most 1000 entries are read, and reading stops where the data ends.
          int n = u16(d, (int) off, le);
          double x = 0;
          double y = 0;
          // TIFF takes the inch as its unit when ResolutionUnit is absent.
          int unit = 2;
          for (int i = 0; i < n && i < 1000; i++) {
               int e = (int) off + 2 + i * 12;
               if (e + 12 > d.length) {
                    break;
               }
               int tag = u16(d, e, le);
               int type = u16(d, e + 2, le);
               // Tags 282 and 283 are XResolution and YResolution; type 5 is a rational whose
               // value field holds the offset of two 32-bit words.
               if ((tag == 282 || tag == 283) && type == 5) {
                    long at = u32(d, e + 8, le);
                    if (at + 8 <= d.length) {
                         long num = u32(d, (int) at, le);
                         long den = u32(d, (int) at + 4, le);
                         // A zero denominator gives 0, which the check below and dpi() reject.
                         double v = den == 0 ? 0 : (double) num / den;
                         if (tag == 282) {
                              x = v;
                          } else {
                              y = v;
                          }
                     }
                } else if (tag == 296) {
                    // ResolutionUnit is a short held in the first two bytes of the value field in
                    // either byte order.
                    unit = u16(d, e + 8, le);
                }
          }
          if (unit == 3) {
               // Unit 3 is per centimetre, so 118.11 becomes about 300 dpi.
               x *= 2.54;
               y *= 2.54;
          } else if (unit == 1) {
               // No absolute unit: the default resolution stays.
               return;
          }
          // Both axes must be positive for either to be used.
          if (x > 0 && y > 0) {
               dpi[0] = x;
               dpi[1] = y;
          }
     }

     /**
      * Returns a signed int; png() masks it or rejects negatives.
      */
     private static int be32(byte[] d, int p) {
          return ((d[p] & 0xFF) << 24) | ((d[p + 1] & 0xFF) << 16) | ((d[p + 2] & 0xFF) << 8)
                  | (d[p + 3] & 0xFF);
     }

     private static int u16(byte[] d, int p, boolean le) {
          return le ? (d[p] & 0xFF) | ((d[p + 1] & 0xFF) << 8)
                  : ((d[p] & 0xFF) << 8) | (d[p + 1] & 0xFF);
     }

     /**
      * Returns a long so values up to 2^32 − 1 stay positive.
      */
     private static long u32(byte[] d, int p, boolean le) {
          return le
                  ? (d[p] & 0xFFL) | ((d[p + 1] & 0xFFL) << 8) | ((d[p + 2] & 0xFFL) << 16)
                          | ((d[p + 3] & 0xFFL) << 24)
                  : ((d[p] & 0xFFL) << 24) | ((d[p + 1] & 0xFFL) << 16)
                          | ((d[p + 2] & 0xFFL) << 8) | (d[p + 3] & 0xFFL);
     }
}
