/*
 * Streams a document model as one JSON object to an output stream while the model is being built.
 * The constructor writes the format header and opens the body array, and each block() call appends
 * one block at once. Footnotes and media are held back until finish(), which closes the body and
 * then writes page, styles, running headers and footers, lists, footnotes and base64 media before
 * flushing. Calls go constructor, begin, blocks and footnotes, then finish once, then close.
 */
package stirling.software.officeconvert.json;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stirling.software.officeconvert.Pictures;
import stirling.software.officeconvert.build.DocSink;
import stirling.software.officeconvert.model.Block;
import stirling.software.officeconvert.model.Numbering;
import stirling.software.officeconvert.model.Paragraph;
import stirling.software.officeconvert.model.Picture;
import stirling.software.officeconvert.model.Section;
import stirling.software.officeconvert.model.StyleSheet;
import stirling.software.officeconvert.sink.KeepOpen;
import stirling.software.officeconvert.sink.MediaStore;

/** Writes the model as JSON directly as blocks arrive. */
public final class JsonWriter implements DocSink, Closeable {

  public static final String FORMAT = "stirling-office-convert";

  public static final int VERSION = 1;

  private final Writer out;

  private final MediaStore media;

  /**
   * Footnotes keyed by id, so the TreeMap makes finish() emit them in ascending id order. A
   * repeated id replaces the earlier paragraphs.
   */
  private final Map<Integer, List<Paragraph>> notes = new TreeMap<>();

  /**
   * Header/footer set captured in begin(); finish() prefers it over its own argument.
   */
  private HeaderFooterSet running;

  private boolean first = true;

  public JsonWriter(OutputStream target, Pictures pictures) throws IOException {
    // A 64 KiB character buffer lets many small block writes collect before they reach the target.
    this.out =
        new BufferedWriter(
            new OutputStreamWriter(new KeepOpen(target), StandardCharsets.UTF_8), 1 << 16);
    this.media = new MediaStore(pictures);
    out.write("{\"format\":\"" + FORMAT + "\",\"version\":" + VERSION + ",\"body\":[");
  }

  @Override
  public Picture.MediaRef media(byte[] bytes, String ext, int pixelWidth, int pixelHeight, Object key)
      throws IOException {
    return media.add(bytes, ext, pixelWidth, pixelHeight, key);
  }

  @Override
  public Picture.MediaRef media(Object key) {
    return media.get(key);
  }

  @Override
  public void begin(StyleSheet styles, HeaderFooterSet running) {
    this.running = running;
  }

  @Override
  public void block(Block block) throws IOException {
    // Each block is rendered into its own buffer and written straight away, so only one block's
    // JSON is held at a time. The comma before every block but the first keeps the array valid.
    StringBuilder sb = new StringBuilder(512);
    if (!first) sb.append(',');
    first = false;
    ModelJson.block(sb, block);
    out.write(sb.toString());
  }

  @Override
  public void footnote(int id, List<Paragraph> paragraphs) {
    notes.put(id, paragraphs);
  }

  @Override
  public void finish(
      Section last,
      HeaderFooterSet running,
      Numbering numbering,
      StyleSheet styles,
      String title,
      String author)
      throws IOException {
    // Closes the body array opened by the constructor before the trailing fields are appended.
    StringBuilder sb = new StringBuilder("]");
    if (title != null && !title.isBlank()) Json.string(sb.append(",\"title\":"), title);
    if (author != null && !author.isBlank()) Json.string(sb.append(",\"author\":"), author);
    if (last != null) ModelJson.section(sb.append(",\"page\":"), last);
    ModelJson.styles(sb.append(",\"styles\":"), styles);
    HeaderFooterSet hf = this.running != null ? this.running : running;
    if (hf != null) {
      running(sb, "header", hf.header());
      running(sb, "footer", hf.footer());
      running(sb, "evenHeader", hf.evenHeader());
      running(sb, "evenFooter", hf.evenFooter());
      if (hf.titlePage()) sb.append(",\"titlePage\":true");
    }
    if (numbering != null && !numbering.isEmpty())
      ModelJson.lists(sb.append(",\"lists\":"), numbering);
    if (!notes.isEmpty()) {
      sb.append(",\"footnotes\":[");
      boolean firstNote = true;
      for (var note : notes.entrySet()) {
        sb.append(firstNote ? "{\"id\":" : ",{\"id\":").append(note.getKey()).append(",\"paragraphs\":");
        ModelJson.paragraphs(sb, note.getValue());
        sb.append('}');
        firstNote = false;
      }
      sb.append(']');
    }
    // Everything before the media array goes out in one write. Media entries are then written one
    // by one, so only one encoded image is built at a time.
    sb.append(",\"media\":[");
    out.write(sb.toString());
    boolean firstMedia = true;
    for (Picture.MediaRef ref : media.all()) {
      StringBuilder mediaSb = new StringBuilder(firstMedia ? "" : ",");
      // The entry is left open after the "data" key. The base64 string, its quotes and the closing
      // brace are written straight to the stream below instead of through end().
      new JsonOut(mediaSb)
          .str("id", ref.name())
          .str("contentType", ref.contentType())
          .always("pixelWidth", ref.pixelWidth())
          .always("pixelHeight", ref.pixelHeight())
          .key("data");
      out.write(mediaSb.toString());
      out.write('"');
      out.write(Base64.getEncoder().encodeToString(media.bytes(ref)));
      out.write("\"}");
      firstMedia = false;
    }
    // Closes the media array and the top-level object.
    out.write("]}");
    out.flush();
  }

  private static void running(StringBuilder sb, String name, List<Paragraph> paragraphs) {
    if (paragraphs == null || paragraphs.isEmpty()) return;
    ModelJson.paragraphs(sb.append(",\"").append(name).append("\":"), paragraphs);
  }

  @Override
  public void close() throws IOException {
    // The media store is closed after the writer, even when closing the writer throws.
    try (MediaStore ignored = media) {
      out.close();
    }
  }
}
