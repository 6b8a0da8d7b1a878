/*
 * Re-encodes one PDF stream for size: prepare reads the raw bytes, the filter chain and the image
 * rows without decoding, and plan then decodes the leading filters this build handles. plan
 * applies content-specific rewrites (a TrueType tidy, content rewriting and minifying, JPEG
 * optimisation) and costs each pipeline as data length plus estimated dictionary overhead. The
 * candidates are the stored bytes, the decoded data under the remaining filters, plain Flate, and
 * PNG-predicted Flate for images. The winner becomes a Plan holding the bytes and the stream
 * dictionary entries to replace. decoded is a separate full decode for readers of the content, and
 * it returns null whenever any step cannot be done.
 */
package stirling.software.officeconvert.optimize;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;

import stirling.software.officeconvert.extract.BrotliBudget;

/**
 * Recode a stream's decoded content through the strategies its content class admits, keeping the
 * smallest.
 */
final class Recoder {

  /** Decode ceiling: a sixteenth of the heap, kept between 16 MiB and 256 MiB. */
  static final long MAX_DECODED_BYTES =
      Math.max(16L * 1024 * 1024, Math.min(256L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 16L));

  /**
   * Raw reads share the decode ceiling: with a 2 GiB heap both are 128 MiB, while an 8 GiB heap's
   * sixteenth, 512 MiB, is capped to 256 MiB.
   */
  static final long MAX_RAW_BYTES = MAX_DECODED_BYTES;

  private static final COSName DL = COSName.getPDFName("DL");
  private static final COSName LENGTH1 = COSName.getPDFName("Length1");
  /**
   * The abbreviated DCT name is matched alongside DCTDecode when deciding whether JPEG
   * optimisation applies.
   */
  private static final COSName DCT_ABBREVIATION = COSName.getPDFName("DCT");

  /** The content class a stream belongs to, which selects the strategies tried. */
  enum Kind {
    /** Content streams other than a page's own. */
    CONTENT,
    /** A page's content stream. */
    PAGE_CONTENT,
    /** Image streams. */
    IMAGE,
    /** Streams kept as they are, unless a Brotli layer or padding can be removed. */
    KEEP,
    /** A TrueType font program, tidied before recompression. */
    TRUETYPE,
    /** Any other stream. */
    OTHER
  }

  /** A strategy's output and the filter dictionary that makes it readable. */
  record Plan(byte[] data, Map<COSName, COSBase> replace, boolean recoded) {}

  /** One viable pipeline and its estimated cost in file bytes. */
  private record Candidate(byte[] data, List<COSName> filters, List<COSBase> parms, long cost) {}

  private Recoder() {}

  /** The object a reference points to, or the base itself. */
  static COSBase resolve(COSBase base) {
    // Only one level of reference is followed.
    return base instanceof COSObject o ? o.getObject() : base;
  }

  /** The raw stream bytes with its filter chain and image geometry — nothing decoded yet. */
  record Job(
      byte[] raw,
      Kind kind,
      List<COSName> filters,
      List<COSBase> parms,
      boolean chained,
      Predictors.Layout image,
      int rows,
      BrotliBudget budget) {}

  /**
   * Read the raw stream and its filter chain without decoding a byte. Null when the stream is
   * larger than {@link #MAX_RAW_BYTES}.
   */
  static Job prepare(COSStream stream, Kind kind, Predictors.Layout image, BrotliBudget budget)
      throws IOException {
    // The declared Length is checked first to skip large streams cheaply; the read below is capped
    // at one byte over the limit so that data longer than declared is still caught.
    if (stream.getLength() > MAX_RAW_BYTES) {
      return null;
    }
    byte[] raw;
    try (InputStream in = stream.createRawInputStream()) {
      raw = upTo(in, (int) MAX_RAW_BYTES + 1, stream.getLength());
    }
    if (raw.length > MAX_RAW_BYTES) {
      return null;
    }
    List<COSName> filters = new ArrayList<>();
    List<COSBase> parms = new ArrayList<>();
    // Streams with an F entry are not chained, and neither are malformed chains; plan keeps such
    // streams exactly as stored.
    boolean chained = !stream.containsKey(COSName.F) && chain(stream, filters, parms);
    // Resolve the parameter dictionaries' values so indirect entries are loaded now.
    for (COSBase p : parms) {
      if (resolve(p) instanceof COSDictionary d) {
        for (COSBase value : d.getValues()) {
          resolve(value);
        }
      }
    }
    return new Job(raw, kind, filters, parms, chained, image, imageRows(stream), budget);
  }

  /** The plan for a prepared job under the default decode ceiling. */
  static Plan plan(Job job, PdfOptimizer.Effort effort) throws IOException {
    return plan(job, effort, MAX_DECODED_BYTES);
  }

  /**
   * Every candidate is a decodable pipeline and the smallest wins; when none beats the stored
   * bytes, the stream is kept as it is. Decoding is capped at {@code decodeCeiling}, and a stream
   * that exceeds it gets an empty plan.
   */
  static Plan plan(Job job, PdfOptimizer.Effort effort, long decodeCeiling) throws IOException {
    byte[] raw = job.raw();
    Kind kind = job.kind();
    Predictors.Layout image = job.image();
    List<COSName> filters = job.filters();
    List<COSBase> parms = job.parms();
    // An unfiltered kept stream is replaced by its unpadded form when that differs.
    if (kind == Kind.KEEP && job.filters().isEmpty() && job.chained()) {
      // Only an array other than raw counts as a change, because the comparison is by identity.
      byte[] trimmed = Xmp.withoutPadding(raw);
      if (trimmed != raw) {
        Map<COSName, COSBase> replace = new LinkedHashMap<>();
        // DL is mapped to null beside the new Length because the stored size has changed.
        replace.put(DL, null);
        replace.put(COSName.LENGTH, COSInteger.get(trimmed.length));
        return new Plan(trimmed, replace, true);
      }
    }
    // A stream with an unreadable chain, or a kept stream with no Brotli layer to remove, is
    // copied verbatim.
    if (!job.chained() || (kind == Kind.KEEP && !filters.contains(Filters.BROTLI_DECODE))) {
      return original(raw);
    }
    byte[] data = raw;
    int peeled = 0;
    try {
      // Only a leading run of filters this build decodes is peeled off: [FlateDecode, DCTDecode]
      // peels Flate and leaves DCTDecode as the remaining chain.
      for (; peeled < filters.size() && Filters.generalized(filters.get(peeled)); peeled++) {
        COSBase p = resolve(parms.get(peeled));
        data =
            Filters.decode(
                filters.get(peeled),
                p instanceof COSDictionary d ? d : null,
                data,
                Math.min(decodeCeiling, MAX_DECODED_BYTES),
                job.budget());
      }
    } catch (Filters.TooLarge tooLarge) {
      // The decoded data exceeds the ceiling: no plan.
      return new Plan(null, null, false);
    } catch (Filters.Undecodable undecodable) {
      // Data that cannot be decoded is kept as stored.
      return original(raw);
    }
    // These are views of the job's lists, so with() copies them before anything is prepended.
    List<COSName> rest = filters.subList(peeled, filters.size());
    List<COSBase> restParms = parms.subList(peeled, parms.size());
    int lengthFix = 0;
    // The tidy runs only on a fully decoded font, and lengthFix records that Length1 must then be
    // rewritten to the new decoded length.
    if (kind == Kind.TRUETYPE && rest.isEmpty()) {
      byte[] tidy = Sfnt.tidy(data);
      if (tidy != null) {
        data = tidy;
        lengthFix = 1;
      }
    }
    // Content is rewritten only when fully decoded, and the minified form is taken only if it is
    // no longer than the input.
    if ((kind == Kind.CONTENT || kind == Kind.PAGE_CONTENT) && rest.isEmpty()) {
      byte[] content = ContentRewrite.rewrite(data, kind == Kind.PAGE_CONTENT);
      if (content != null) {
        data = content;
      }
      byte[] minimal = Content.minify(data);
      if (minimal != null && minimal.length <= data.length) {
        data = minimal;
      }
    }

    // Once a Brotli layer has been peeled off and none remains, the original is no longer a
    // candidate.
    Candidate baseline =
        filters.subList(0, peeled).contains(Filters.BROTLI_DECODE)
                && !rest.contains(Filters.BROTLI_DECODE)
            ? null
            : new Candidate(raw, filters, parms, raw.length + overhead(filters, parms));
    // When no filters remain, this candidate is the decoded data stored unfiltered, with zero
    // overhead.
    Candidate best = better(baseline, candidate(data, rest, restParms));
    // JPEG optimisation runs only when DCT is the sole remaining filter and the effort is not
    // FAST.
    if (effort != PdfOptimizer.Effort.FAST
        && rest.size() == 1
        && (COSName.DCT_DECODE.equals(rest.get(0)) || DCT_ABBREVIATION.equals(rest.get(0)))) {
      // Optimised JPEG data competes under the same remaining filter.
      byte[] optimized = Jpeg.optimize(data);
      if (optimized != null) {
        best = better(best, candidate(optimized, rest, restParms));
      }
    }
    byte[] bestData = data;
    List<COSName> bestFilters = with(COSName.FLATE_DECODE, rest);
    List<COSBase> bestParms = with(null, restParms);
    byte[] flate = Deflate.baseline(data, effort);
    // bestCost tracks only the Flate route, separate from best, so that PNG predictors compete
    // with plain Flate before either meets the other candidates.
    long bestCost = flate.length + overhead(bestFilters, bestParms);
    // For images whose data matches the layout, PNG-filtered rows compete against plain Flate;
    // higher effort tries more fixed filters besides the adaptive one.
    boolean filteredImage =
        rest.isEmpty()
            && image != null
            && (long) image.rowBytes() * job.rows() == data.length
            && data.length > 0
            && image.rowBytes() > 0;
    // PNG prediction is tried only when the data fits the layout exactly: 3 colours at 8 bits over
    // 100 columns with 50 rows needs 15000 bytes; a rows value of -1 never matches.
    if (filteredImage) {
      int[] candidatePredictors =
          switch (effort) {
            case FAST -> new int[] {Predictors.ADAPTIVE};
            case DEFAULT -> new int[] {
              Predictors.ADAPTIVE,
              Predictors.UP,
            };
            case MAX -> new int[] {
              Predictors.ADAPTIVE,
              Predictors.SUB,
              Predictors.UP,
              Predictors.AVERAGE,
              Predictors.PAETH,
            };
          };
      // One direct dictionary naming predictor 15 with this layout, which predictorParms builds.
      List<COSBase> pngParms = List.of((COSBase) predictorParms(image));
      List<COSName> pngFilters = List.of((COSName) COSName.FLATE_DECODE);
      int chosenPredictor = -1;
      boolean filtered = false;
      for (int predictor : candidatePredictors) {
        // FAST filters the whole image and then deflates it; other efforts stream blocks of rows
        // through Deflate at level 6.
        byte[] flated =
            effort == PdfOptimizer.Effort.FAST
                ? Deflate.baseline(Predictors.encodePng(data, image, predictor), effort)
                : Predictors.deflatePng(data, image, predictor, 6);
        long cost = flated.length + overhead(pngFilters, pngParms);
        // Only a strictly smaller cost wins, so plain Flate keeps a tie and an earlier predictor
        // beats a later one.
        if (cost < bestCost) {
          bestCost = cost;
          flate = flated;
          bestFilters = pngFilters;
          bestParms = pngParms;
          chosenPredictor = predictor;
          filtered = true;
        }
      }
      if (filtered) {
        // The winning predictor's rows are rebuilt in full so that the sweep below compresses the
        // same bytes the PNG filters describe.
        bestData = Predictors.encodePng(data, image, chosenPredictor);
      }
    }
    int decodedLength = data.length;
    byte[] sweep =
        rest.isEmpty() ? Deflate.best(bestData, flate, effort) : flate;
    best =
        better(
            best,
            candidate(sweep, bestFilters, bestParms));
    // The stored bytes winning by identity means nothing beats the original, which is then copied
    // untouched.
    if (best.data() == raw) {
      return original(raw);
    }
    // Filter and DecodeParms are written first, then DL as null, then Length1 if the font was
    // tidied, then the new Length.
    Map<COSName, COSBase> replace = new LinkedHashMap<>();
    COSBase filterValue = filterValue(best.filters());
    COSBase parmsValue = parmsValue(best.parms());
    replace.put(COSName.FILTER, filterValue);
    replace.put(COSName.DECODE_PARMS, parmsValue);
    replace.put(DL, null);
    if (lengthFix != 0) {
      replace.put(LENGTH1, COSInteger.get(decodedLength));
    }
    replace.put(COSName.LENGTH, COSInteger.get(best.data().length));
    return new Plan(best.data(), replace, true);
  }

  /**
   * At most {@code max} bytes from {@code in}. The declared length and {@code available()} only
   * size the first read; when the stream is exhausted the buffer is handed back as is.
   */
  static byte[] upTo(InputStream in, int max, long length) throws IOException {
    // The declared length only sizes the first read; a longer stream is read on after the probe.
    int allocate = (int) Math.min(Math.min(max, in.available()), Math.max(0, length));
    // With max 101, available 40 and a declared length of 200, the first read asks for 40 bytes; a
    // negative length asks for 0.
    byte[] first = new byte[allocate];
    int got = in.readNBytes(first, 0, allocate);
    // A short read means the stream has ended.
    if (got < allocate) {
      return Arrays.copyOf(first, got);
    }
    // A buffer already of max bytes reaches the limit, and the caller treats that length as over
    // the limit.
    if (allocate == max) {
      return first;
    }
    // Probe for one more byte before reading the rest up to the limit.
    int probe = in.read();
    if (probe < 0) {
      return first;
    }
    // The total never exceeds max: allocate plus 1 plus (max - allocate - 1).
    byte[] surplus = in.readNBytes(max - allocate - 1);
    byte[] all = Arrays.copyOf(first, allocate + 1 + surplus.length);
    all[allocate] = (byte) probe;
    System.arraycopy(surplus, 0, all, allocate + 1, surplus.length);
    return all;
  }

  /**
   * The stream fully decoded, or null when it is too large, external, has a malformed filter
   * chain, or uses a filter that is not decoded here.
   */
  static byte[] decoded(COSStream stream, BrotliBudget budget) throws IOException {
    // Unlike plan, any filter not decoded here makes the whole result null instead of a partly
    // decoded chain.
    if (stream.getLength() > MAX_RAW_BYTES || stream.containsKey(COSName.F)) {
      return null;
    }
    List<COSName> filters = new ArrayList<>();
    List<COSBase> parms = new ArrayList<>();
    if (!chain(stream, filters, parms)) {
      return null;
    }
    byte[] data;
    try (InputStream in = stream.createRawInputStream()) {
      data = upTo(in, (int) MAX_RAW_BYTES + 1, stream.getLength());
    }
    if (data.length > MAX_RAW_BYTES) {
      return null;
    }
    try {
      for (int i = 0; i < filters.size(); i++) {
        if (!Filters.generalized(filters.get(i))) {
          return null;
        }
        COSBase p = resolve(parms.get(i));
        data = Filters.decode(filters.get(i), p instanceof COSDictionary d ? d : null, data, MAX_DECODED_BYTES, budget);
      }
    } catch (Filters.Undecodable undecodable) {
      return null;
    }
    return data;
  }

  /** Copy the stream exactly as stored — always a safe result. */
  private static Plan original(byte[] raw) {
    // Only Length is replaced, and recoded is false.
    Map<COSName, COSBase> replace = new LinkedHashMap<>();
    replace.put(COSName.LENGTH, COSInteger.get(raw.length));
    return new Plan(raw, replace, false);
  }

  private static int imageRows(COSStream stream) {
    // Height is used, then H, then -1 when neither is present.
    return stream.getInt(COSName.HEIGHT, stream.getInt(COSName.H, -1));
  }

  private static Candidate better(Candidate current, Candidate candidate) {
    // A null current always yields the candidate; on equal cost the current is kept.
    return current == null || candidate.cost() < current.cost() ? candidate : current;
  }

  private static Candidate candidate(byte[] data, List<COSName> filters, List<COSBase> parms) {
    return new Candidate(data, filters, parms, data.length + overhead(filters, parms));
  }

  /**
   * Builds a fresh list, so the subList views passed in are never modified.
   */
  private static <T> List<T> with(T head, List<T> rest) {
    List<T> out = new ArrayList<>(rest.size() + 1);
    out.add(head);
    out.addAll(rest);
    return out;
  }

  /** Estimated bytes the filter and decode-parms entries add to the stream dictionary. */
  private static long overhead(List<COSName> filters, List<COSBase> parms) {
    // A single FlateDecode with no parameters costs 7 + 11 + 1 = 19; a predictor dictionary with
    // one entry adds 36 + 10 = 46.
    if (filters.isEmpty()) {
      return 0;
    }
    long cost = 7 + (filters.size() > 1 ? 2 : 0);
    for (COSName filter : filters) {
      cost += filter.getName().length() + 1;
    }
    for (COSBase parm : parms) {
      if (parm instanceof COSDictionary d && d.containsKey(COSName.PREDICTOR)) {
        cost += 36L + 10L * d.size();
      } else if (parm != null) {
        cost += 24L;
      }
    }
    return cost;
  }

  /**
   * Fills filters and parms as parallel lists and returns false for shapes it does not handle; a
   * missing Filter is acceptable only when DecodeParms is missing too. The unresolved entry is
   * kept so an indirect parameter stays a reference.
   */
  static boolean chain(COSStream stream, List<COSName> filters, List<COSBase> parms) {
    COSBase filter = resolve(stream.getItem(COSName.FILTER));
    COSBase parmBase = resolve(stream.getItem(COSName.DECODE_PARMS));
    if (filter == null) {
      return parmBase == null;
    }
    if (filter instanceof COSName name) {
      if (parmBase != null && !(parmBase instanceof COSDictionary)) {
        return false;
      }
      filters.add(name);
      parms.add(parmBase == null ? null : stream.getItem(COSName.DECODE_PARMS));
      return true;
    }
    if (filter instanceof COSArray names
        && (parmBase == null || parmBase instanceof COSArray)) {
      COSArray parmValues = (COSArray) parmBase;
      for (int i = 0; i < names.size(); i++) {
        if (!(resolve(names.get(i)) instanceof COSName name)) {
          return false;
        }
        filters.add(name);
        // A parameter array shorter than the filter array, or a null entry, gives null for that
        // filter.
        COSBase entry = parmValues != null && i < parmValues.size() ? parmValues.get(i) : null;
        COSBase dictionary = resolve(entry);
        if (dictionary != null
            && !(dictionary instanceof COSDictionary)
            && !(dictionary instanceof COSNull)) {
          return false;
        }
        parms.add(dictionary instanceof COSDictionary ? entry : null);
      }
      return true;
    }
    return false;
  }

  /**
   * One filter is written as a bare name, several as an array, and none as null.
   */
  private static COSBase filterValue(List<COSName> filters) {
    if (filters.isEmpty()) {
      return null;
    }
    if (filters.size() == 1) {
      return filters.get(0);
    }
    COSArray array = new COSArray();
    filters.forEach(array::add);
    return array;
  }

  private static COSBase parmsValue(List<COSBase> parms) {
    boolean any = false;
    for (COSBase parm : parms) {
      any |= parm != null && !Syntax.absent(parm);
    }
    if (!any) {
      return null;
    }
    // A single parameter is written bare rather than as a one-element array.
    if (parms.size() == 1) {
      return parms.get(0);
    }
    COSArray array = new COSArray();
    for (COSBase parm : parms) {
      // COSNull fills the gaps so each parameter stays aligned with its filter.
      array.add(parm == null ? COSNull.NULL : parm);
    }
    return array;
  }

  /**
   * Decode parameters naming PNG-predicted rows (predictor 15) for the layout. Only non-default
   * entries are written, and the dictionary is direct.
   */
  static COSDictionary predictorParms(Predictors.Layout layout) {
    // Layout(1, 8, 100) yields a dictionary with only Predictor 15 and Columns 100.
    COSDictionary parms = new COSDictionary();
    parms.setInt(COSName.PREDICTOR, 15);
    if (layout.colors() != 1) {
      parms.setInt(COSName.COLORS, layout.colors());
    }
    if (layout.bitsPerComponent() != 8) {
      parms.setInt(COSName.BITS_PER_COMPONENT, layout.bitsPerComponent());
    }
    if (layout.columns() != 1) {
      parms.setInt(COSName.COLUMNS, layout.columns());
    }
    parms.setDirect(true);
    return parms;
  }
}
