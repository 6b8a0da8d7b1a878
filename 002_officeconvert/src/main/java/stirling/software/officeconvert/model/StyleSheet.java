package stirling.software.officeconvert.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The paragraph styles of a document, Normal first; each knows its run style. */
public final class StyleSheet {

  /** A paragraph style; {@code outlineLevel} 0-8 for headings, -1 for body text. */
  public record Style(String id, String name, RunStyle run, int outlineLevel, boolean keepNext) {}

  public final RunStyle normal;
  public Scripts.Profile scripts = new Scripts.Profile();
  /** Document-wide text settings. */
  public boolean hyphenation;
  public boolean widowControl;
  public boolean autoSpace = true;
  public boolean kerning;
  private final Map<String, Style> styles = new LinkedHashMap<>();

  public StyleSheet(RunStyle normal) {
    this.normal = normal;
    styles.put("Normal", new Style("Normal", "Normal", normal, -1, false));
  }

  /** Adds or replaces the style {@code id}; HeadingN is outline level N-1 and keeps with the next paragraph. */
  public Style use(String id, RunStyle run) {
    int level = -1;
    String name = id;
    if (id.matches("Heading[1-9]")) {
      level = id.charAt(7) - '1';
      name = "heading " + (level + 1);
    }
    Style style = new Style(id, name, run, level, level >= 0);
    styles.put(id, style);
    return style;
  }

  /** The style {@code id}, Normal for an unknown id. */
  public Style get(String id) {
    Style s = id == null ? null : styles.get(id);
    return s != null ? s : styles.get("Normal");
  }

  public List<Style> all() {
    return new ArrayList<>(styles.values());
  }
}
