/*
 * Turns form-control elements into drawn boxes that carry their form-field state. Callers first
 * use drawn and holdsBox to decide whether and how an element is painted, and withDefaults to
 * layer the control defaults under its declared CSS. They then pass a Look computed on that
 * element to control or button. Internally, kind classifies the element, field builds its
 * FormField, shownText picks the visible text, and the box size comes from declared lengths or
 * attribute-based estimates, capped at MAX_SIDE. Every string taken from the document is capped
 * before it is kept.
 */
package stirling.software.officeconvert.topdf.html;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import stirling.software.officeconvert.model.FormField;
import stirling.software.officeconvert.model.Inline;
import stirling.software.officeconvert.model.Paragraph;
import stirling.software.officeconvert.model.RunStyle;
import stirling.software.officeconvert.model.Table;

/** Paints HTML form controls as drawn boxes holding their value. */
final class Controls {

  /** The element names painted as controls. */
  static final Set<String> TAGS = Set.of("input", "select", "textarea", "button");

  /** Input types that are buttons of their own. */
  private static final Set<String> BUTTONS = Set.of("submit", "reset", "button");

  /** Input types with no box at all. */
  private static final Set<String> NOT_DRAWN = Set.of("hidden", "image");

  /** The text colour of a shown placeholder. */
  private static final int PLACEHOLDER_GREY = 0x757575;

  /** The highlight painted behind the chosen entry of a multi-select list. */
  private static final int SELECTED_GREY = 0xCECECE;

  /** A single control's value is never retained past this many characters. */
  private static final int MAX_VALUE_CHARS = 100_000;

  /** A select box's choices collectively are never retained past this many characters. */
  private static final int MAX_CHOICE_CHARS = 200_000;

  /** The largest width or height a box is painted with, in points. */
  private static final float MAX_SIDE = 1440f;

  /**
   * Only static members are used, so the class is never instantiated.
   */
  private Controls() {}

  /** Whether {@code element} should be drawn as a control at all; hidden and image inputs
   *  are not. */
  static boolean drawn(Element element) {
    // Any non-input element is drawn; an input is dropped only for a hidden or image type. For
    // example, type=" Hidden " strips and lower-cases to "hidden" and is not drawn.
    return !element.normalName().equals("input") || !NOT_DRAWN.contains(type(element));
  }

  /** Whether {@code element} holds a drawn control that paints a box of its own - anything but a
   *  checkbox, a radio or a button. */
  static boolean holdsBox(Element element) {
    // The selector does not match button elements, and the kind test below skips submit, reset and
    // button inputs, so only text-like boxes, selects and text areas count.
    for (var nested : element.select("input, select, textarea")) {
      var kind = kind(nested);
      if (drawn(nested)
          && !kind.equals("checkbox")
          && !kind.equals("radio")
          && !kind.equals("button")) {
        return true;
      }
    }
    return false;
  }

  /** The lower-cased {@code type} attribute of an input-ish element. */
  static String type(Element element) {
    // jsoup gives an empty string for a missing attribute, so an input with no type yields "",
    // which kind treats as "text".
    return element.attr("type").strip().toLowerCase(Locale.ROOT);
  }

  /**
   * A control's declarations layered over its defaults: a smaller font and left alignment for
   * every control, a slight drop for checkboxes and radios, and a grey rounded face for selects and
   * buttons. White space is always preserved, and any text indent is dropped.
   */
  static Map<String, String> withDefaults(Element element, Map<String, String> declared) {
    var defaults = new HashMap<String, String>();
    defaults.put("font-size", "0.85em");
    defaults.put("text-align", "left");
    var kind = kind(element);
    switch (kind) {
      case "checkbox", "radio" -> defaults.put("vertical-align", "-0.2em");
      case "select", "button" -> {
        defaults.put("background-color", "lightgrey");
        defaults.put("border-radius", "0.25em");
        if (kind.equals("button")) {
          // A button centres its caption.
          defaults.put("text-align", "center");
        }
      }
      default -> {}
    }
    // Declarations overwrite the defaults, so a declared font-size or text-align replaces 0.85em
    // or the button's centring.
    defaults.putAll(declared);
    // This is set after the declarations, so a declared white-space never takes effect. A text
    // area keeps its line breaks and wraps; every other control keeps a single unwrapped line.
    defaults.put("white-space", kind.equals("textarea") ? "pre-wrap" : "pre");
    // A control has no writing position to take its indentation from, so an inherited one has
    // nothing to do and would only measure as padding reserved out of the value's width.
    defaults.remove("text-indent");
    return defaults;
  }

  /** The kind of control an element paints as. */
  private static String kind(Element element) {
    // Non-input elements are their own kind: select, textarea or button. An input maps to
    // "button", "checkbox", "radio" or, for any other type such as email, password or none,
    // "text".
    var name = element.normalName();
    if (!name.equals("input")) {
      return name;
    }
    var type = type(element);
    if (BUTTONS.contains(type)) {
      return "button";
    }
    return type.equals("checkbox") || type.equals("radio") ? type : "text";
  }

  /**
   * The drawn control for {@code element}, boxed by {@code style} and valued by whatever it holds.
   * {@code look} is computed on the element so the value is set and sized in the element's own
   * style.
   *
   * @param width the room the box may take, in points
   */
  static Inline.FormControl control(
      Element element, Map<String, String> style, Look look, float width, String name) {
    // No face and no link are given, so the private overload applies default padding and the thin
    // default border from edge.
    return control(element, kind(element), style, look, width, name, null, null);
  }

  /**
   * The drawn button for {@code element}, showing {@code face} and linking its caption to
   * {@code link} when one is given. A button's width follows its caption unless a width is
   * declared.
   */
  static Inline.FormControl button(
      Element element, Map<String, String> style, Look look, float width, String face, String link) {
    // Passing a null face paints the button like an input button, with default padding and border
    // and the caption from shownText. The name is unused, because field returns null for the
    // button kind.
    return control(element, "button", style, look, width, null, face, link);
  }

  /** The control's box, joined onto the line as one leaf of the flow. */
  private static Inline.FormControl control(
      Element element,
      String kind,
      Map<String, String> style,
      Look look,
      float width,
      String name,
      String face,
      String link) {
    // The look's font size is the em for every relative length below.
    float font = look.size;
    var box = kind.equals("checkbox") || kind.equals("radio");
    // Without declared padding, a button with a given face has none; everything else gets 0.2em.
    float pad = face != null ? 0 : 0.2f * font;
    // side returns the fallback when a padding side is missing or unparseable; otherwise it clamps
    // the value to 0..MAX_SIDE. Percentages resolve against the available width.
    float padLeft = side(style, "padding-left", font, width, pad);
    float padRight = side(style, "padding-right", font, width, pad);
    float padTop = side(style, "padding-top", font, width, pad);
    float padBottom = side(style, "padding-bottom", font, width, pad);
    // A faced button takes only declared borders. Other controls go through edge, which gives
    // undeclared sides a thin default.
    var edges = face != null
        ? new Table.Border[]{
          HtmlTables.border(style, "top", 0f), HtmlTables.border(style, "right", 0f),
          HtmlTables.border(style, "bottom", 0f), HtmlTables.border(style, "left", 0f)
        }
        : new Table.Border[]{
          edge(style, "top"), edge(style, "right"), edge(style, "bottom"), edge(style, "left")
        };
    // A bottom-only border is painted as a line under the value rather than as a box.
    var underline = !edges[0].visible()
        && !edges[1].visible()
        && edges[2].visible()
        && !edges[3].visible();
    // One stroke is used for the whole box: the widest side's width and colour. For example, a 1pt
    // top and a 2pt bottom are both painted at 2pt.
    var border = underline ? Table.Border.NONE : strongest(edges);
    var stroke = border.width();
    var content = new Paragraph();
    // A control's value is never justified; it falls back to the start.
    content.align = look.align == Paragraph.Align.JUSTIFY ? Paragraph.Align.LEFT : look.align;
    // The value's run copies the look's font, size, weight, slant, decorations, colour, letter
    // spacing and small caps.
    var base =
        new RunStyle(
            look.font,
            look.size,
            look.bold,
            look.italic,
            look.underline,
            look.strike,
            look.color,
            -1,
            0,
            false,
            look.spacing,
            100,
            look.smallCaps);
    content.markStyle = base;
    if (underline) {
      content.borderBottom = edges[2].width();
      content.borderBottomRgb = edges[2].rgb();
    }
    // field is null only for the button kind, so placeholder handling and list painting never
    // apply to buttons.
    var field = field(element, kind, name);
    var shown = face != null ? face : shownText(element, kind, field);
    // A shown placeholder is painted grey.
    var placeholder = field != null && field.placeholderShown();
    if (field != null && field.kind() == FormField.Kind.LIST) {
      // Every option is listed and the chosen one(s) are painted on a grey background, which is
      // how a browser draws an open multi-select
      listLines(content, field, base);
    } else {
      lines(content, shown, placeholder ? withColor(base, PLACEHOLDER_GREY) : base);
    }
    // A control inside a link paints the link's destination on the value itself
    if (link != null) {
      // Only text leaves are rebuilt to carry the link; any other leaf is kept as it is.
      content.inlines.replaceAll(leaf -> leaf instanceof Inline.Text text
          ? new Inline.Text(text.text(), text.style(), link, -1) : leaf);
    }
    // Declared sizes win; border-box sizing takes padding and border out of them. Otherwise the
    // box is sized from the control's kind and attributes.
    var declaredW = cssLength(style.get("width"), font, width);
    var declaredH = cssLength(style.get("height"), font, 0f);
    // A missing box-sizing reads as "", and the comparison ignores case and surrounding spaces.
    var borderBox = "border-box".equalsIgnoreCase(style.getOrDefault("box-sizing", "").strip());
    // For example, 2.4pt padding on each side and a 0.75pt stroke give 2.4 + 2.4 + 1.5 = 6.3pt of
    // extra width.
    var extraX = padLeft + padRight + 2 * stroke;
    var extraY = padTop + padBottom + 2 * stroke + (underline ? content.borderBottom : 0f);
    float innerW;
    if (declaredW != null) {
      // With border-box, the result can go to zero or below; the clamp further down raises it to
      // at least 1pt.
      innerW = borderBox ? declaredW - extraX : declaredW;
    } else if (box) {
      innerW = 0.7f * font; // checkboxes and radios are a fixed square.
    } else if (kind.equals("button")) {
      // The caption's width with a slight margin, within the room left after padding and border.
      var caption = face != null ? labelWidth(shown, look) : textWidth(shown, font);
      // For example, at 12pt a 60pt caption gives 61.2pt, unless the room left after padding and
      // border is smaller.
      innerW = Math.min(width - extraX, caption + 0.1f * font);
    } else if (kind.equals("textarea") && digits(element.attr("cols"))) {
      // digits admits only 1 to 5 digits, so the product stays finite. For example, cols=40 at
      // 12pt gives 40 × 0.55 × 12 = 264pt.
      innerW = Integer.parseInt(element.attr("cols").strip()) * 0.55f * font;
    } else if (kind.equals("text") && digits(element.attr("size"))) {
      innerW = Integer.parseInt(element.attr("size").strip()) * 0.55f * font;
    } else {
      // This is 20 em, for example 240pt at 12pt.
      innerW = 20f * font;
    }
    float innerH;
    if (declaredH != null) {
      innerH = borderBox ? declaredH - extraY : declaredH;
    } else if (box) {
      innerH = 0.7f * font;
    } else if (kind.equals("textarea")) {
      // Each row is 1.2 em, for example rows=4 at 10pt gives 48pt. Without a valid rows value, the
      // height is 3 em.
      innerH =
          digits(element.attr("rows"))
              ? Integer.parseInt(element.attr("rows").strip()) * 1.2f * font
              : 3f * font;
    } else if (kind.equals("select") && element.hasAttr("multiple")) {
      innerH = 3.6f * font; // three rows of options
    } else if (face != null) {
      // A caption that cannot fit the width wraps, and the box grows to hold the wrapped lines.
      innerH = lines(shown, look, clamp(innerW, 1f));
    } else {
      innerH = 1.2f * font; // one line of text
    }
    // clamp keeps both sides within 1..MAX_SIDE and turns a non-finite result into 1.
    innerW = clamp(innerW, 1f);
    innerH = clamp(innerH, 1f);
    // A drawn field never grows past MAX_SIDE.
    var boxW = Math.min(MAX_SIDE, innerW + extraX);
    var boxH = Math.min(MAX_SIDE, innerH + extraY);
    // An unparsed or missing colour becomes -1 in the returned control.
    var background = Css.color(style.get("background-color"));
    var radio = kind.equals("radio");
    var roundness = 0f;
    // A radio never takes a border radius. A radius below 0.5pt is ignored, and a larger one is
    // capped at half the shorter side; for example, a 100×20 box with a 20pt radius gets 10.
    var round = radio ? null : cssLength(style.get("border-radius"), font, boxW);
    if (round != null && !(round < 0.5f)) {
      roundness = Math.min(round, Math.min(boxW, boxH) / 2);
    }
    float lift;
    if (box) {
      // A negative vertical-align lowers the glyph by that much; a positive one is ignored.
      var shift = Css.length(style.getOrDefault("vertical-align", "0"), font, 0f);
      lift = shift == null ? 0f : Math.max(0f, -shift);
    } else if (kind.equals("textarea") || kind.equals("select") && element.hasAttr("multiple")) {
      lift = 0f; // these boxes draw their value from the top.
    } else {
      // Otherwise centre the inner line on a point 0.355 em above the baseline.
      lift = Math.max(0f, innerH / 2 - 0.355f * font + padBottom + stroke);
    }
    // Each inset includes the stroke, and the bottom inset also includes the underline thickness,
    // so the value sits inside both.
    return new Inline.FormControl(
        field,
        content,
        boxW,
        boxH,
        padLeft + stroke,
        padTop + stroke,
        padRight + stroke,
        padBottom + stroke + (underline ? content.borderBottom : 0f),
        background == null ? -1 : background,
        border.visible() ? border.rgb() : -1,
        stroke,
        roundness,
        radio,
        lift,
        face != null,
        face != null && declaredH != null);
  }

  /**
   * What the control means as a form field, or null for a button. {@code name} is passed through
   * to the field unchanged; the rest is the control's own state.
   */
  private static FormField field(Element element, String kind, String name) {
    if (kind.equals("button")) {
      return null;
    }
    // The name is capped like every other kept string; a control without a name attribute gets "".
    var fieldName = cap(element.attr("name").strip());
    var disabled = element.hasAttr("disabled");
    var required = element.hasAttr("required");
    var type = type(element);
    // Readonly is folded into the disabled flag only for text kinds; a readonly checkbox, radio or
    // select stays enabled.
    return switch (kind) {
      case "checkbox", "radio" ->
          new FormField(
              kind.equals("radio") ? FormField.Kind.RADIO : FormField.Kind.CHECKBOX,
              fieldName,
              name,
              // A checkbox or radio without its own value submits "on"
              element.hasAttr("value") ? element.attr("value") : "on",
              null,
              element.hasAttr("checked"),
              false,
              disabled,
              required,
              0);
      case "select" -> {
        // chosen is the first selected choice, so a multi-select's field value is its first
        // flagged option, or "" when none is flagged.
        var kept = choices(element);
        var chosen = selectedValue(kept);
        yield new FormField(
            element.hasAttr("multiple") ? FormField.Kind.LIST : FormField.Kind.COMBO,
            fieldName,
            name,
            chosen,
            kept,
            false,
            false,
            disabled,
            required,
            0);
      }
      default -> {
        var typed = typed(element, kind);
        var placeholder = element.attr("placeholder").strip();
        var area = kind.equals("textarea");
        var password = !area && type.equals("password");
        // A placeholder stands in for a field with no value of its own; a password keeps no value
        var shownPlaceholder = typed.isEmpty() && !placeholder.isEmpty();
        // A maxlength that is not a positive number means no limit
        var limit =
            digits(element.attr("maxlength")) && element.attr("maxlength").strip().length() < 9
                ? Integer.parseInt(element.attr("maxlength").strip())
                : 0;
        yield new FormField(
            area
                ? FormField.Kind.MULTILINE
                : password ? FormField.Kind.PASSWORD : FormField.Kind.TEXT,
            fieldName,
            name,
            password ? "" : typed,
            null,
            false,
            shownPlaceholder,
            disabled || element.hasAttr("readonly"),
            required,
            limit);
      }
    };
  }

  /** A select's options in document order, with the one a browser would show selected marked -
   *  the last one flagged, or the first when none is (which <em>is</em> the selection of a
   *  single-select with no <code>selected</code> option). */
  private static List<FormField.Choice> choices(Element element) {
    // The selector also reaches options nested inside groups, in document order.
    var kept = new ArrayList<FormField.Choice>();
    var options = element.select("option");
    var marked = -1;
    // The last flagged option wins. For options A, B(selected) and C(selected), a single-select
    // marks only C, while a multi-select keeps both B and C.
    for (var i = 0; i < options.size(); i++) {
      if (options.get(i).hasAttr("selected")) {
        marked = i;
      }
    }
    var multi = element.hasAttr("multiple");
    if (marked < 0 && !multi) {
      marked = 0;
    }
    // Each label and value is capped, and the options together stop after a character budget or
    // 2000 entries, so a huge select cannot inflate the model.
    var budget = MAX_CHOICE_CHARS;
    // The budget is checked before each option is taken, so the last option kept can overshoot it.
    // Options past the limits are dropped, and if the marked option was among them, nothing is
    // shown selected.
    for (var i = 0; i < options.size() && kept.size() < 2_000 && budget > 0; i++) {
      var option = options.get(i);
      var label = cap(option.hasAttr("label") ? option.attr("label") : option.text());
      var value = cap(option.hasAttr("value") ? option.attr("value") : option.text());
      budget -= label.length() + value.length();
      // A multi-select has no marked default - everything not flagged is simply unselected
      var selected = multi ? option.hasAttr("selected") : i == marked;
      kept.add(new FormField.Choice(value, label, selected));
    }
    return kept;
  }

  /** The value of the first selected choice, or an empty string when none is selected. */
  private static String selectedValue(List<FormField.Choice> choices) {
    // The order of the kept choices decides the result, and for a multi-select only the first
    // flagged value is returned.
    for (var choice : choices) {
      if (choice.selected()) {
        return choice.value();
      }
    }
    return "";
  }

  /** The face a control shows: its value, its placeholder, or - for a button with nothing to say -
   *  the caption a browser draws by default. */
  private static String shownText(Element element, String kind, FormField field) {
    // A null field means a button. A button element shows its text, and an input button shows its
    // value attribute or the default caption for its type. An input of type button with no value
    // shows nothing.
    if (field == null) {
      if (element.normalName().equals("button")) {
        return cap(element.text());
      }
      if (element.hasAttr("value")) {
        return cap(element.attr("value"));
      }
      return switch (type(element)) {
        case "submit" -> "Submit";
        case "reset" -> "Reset";
        default -> "";
      };
    }
    return switch (field.kind()) {
      case CHECKBOX -> field.checked() ? "\u2713" : "";
      case RADIO -> field.checked() ? "\u25CF" : "";
      // A password draws one bullet per character of its typed value
      case PASSWORD -> {
        var typed = typed(element, kind);
        yield field.placeholderShown()
            ? element.attr("placeholder").strip()
            : "\u2022".repeat(typed.codePointCount(0, typed.length()));
      }
      // The label of the first selected kept choice is shown; if truncation dropped the marked
      // option, the combo shows "".
      case COMBO -> {
        for (var choice : field.choices()) {
          if (choice.selected()) {
            yield choice.label();
          }
        }
        yield "";
      }
      default -> field.placeholderShown() ? element.attr("placeholder").strip() : field.value();
    };
  }

  /** A control's typed value: a text area's text, or the {@code value} attribute with its line
   *  breaks removed, capped at {@link #MAX_VALUE_CHARS}. */
  private static String typed(Element element, String kind) {
    // A text area keeps its line breaks; any other value loses CR and LF, because its box holds a
    // single line.
    return cap(kind.equals("textarea")
        ? textareaText(element)
        : element.attr("value").replaceAll("[\r\n]", ""));
  }

  /** The capped value/name kept by a {@code FormField}, so the model stays within normal sizes. */
  private static String cap(String text) {
    // Shorter strings are returned as they are; longer ones are cut to the first MAX_VALUE_CHARS
    // chars.
    return text.length() > MAX_VALUE_CHARS ? text.substring(0, MAX_VALUE_CHARS) : text;
  }

  /** A textarea's text nodes joined raw and in document order, its CR/CRLF ended lines normalised
   *  to LF. */
  private static String textareaText(Element element) {
    var builder = new StringBuilder();
    // Only direct text children are joined, and each is read as its whole raw text.
    for (var node : element.childNodes()) {
      if (node instanceof TextNode text) {
        builder.append(text.getWholeText());
      }
    }
    // CRLF pairs are replaced first, so each pair becomes one LF rather than two; any lone CR left
    // then becomes LF.
    return builder.toString().replace("\r\n", "\n").replace('\r', '\n');
  }

  /** The caption of a control: the text of {@code enclosing} or of the nearest enclosing
   *  <code>&lt;label&gt;</code>, else its title, placeholder or name attribute, else empty. */
  static String label(Element element, Element enclosing) {
    var label = enclosing;
    // The loop runs only when no enclosing element was passed, and it stops at the nearest label
    // ancestor.
    for (var up = element.parent(); label == null && up != null; up = up.parent()) {
      if (up.normalName().equals("label")) {
        label = up;
      }
    }
    var caption = "";
    if (label != null) {
      caption =
          ownText(label, new StringBuilder(), 0).toString().replaceAll("\\s+", " ").strip();
    }
    if (caption.isEmpty()) {
      // With no label text, fall back to the control's own hints
      for (var attribute : new String[]{"title", "placeholder", "name"}) {
        var value = element.attr(attribute).strip();
        if (!value.isEmpty()) {
          return cap(value);
        }
      }
      return "";
    }
    return cap(caption);
  }

  /** The text under {@code element}, recursing through children that are neither controls nor
   *  skipped elements, at most 32 levels deep. */
  private static StringBuilder ownText(Element element, StringBuilder builder, int depth) {
    // Recursion stops below 32 levels, so text nested deeper is left out of the caption.
    if (depth > 32) {
      return builder;
    }
    for (var node : element.childNodes()) {
      if (node instanceof TextNode text) {
        builder.append(text.getWholeText());
      } else if (node instanceof Element child
          && !TAGS.contains(child.normalName())
          && !Flow.SKIPPED.contains(child.normalName())) {
        ownText(child, builder, depth + 1);
      }
    }
    return builder;
  }

  private static float side(
      Map<String, String> style, String property, float em, float basis, float fallback) {
    var raw = style.get(property);
    if (raw == null) {
      return fallback;
    }
    var value = Css.length(raw, em, basis);
    return value == null ? fallback : clamp(value, 0f);
  }

  /** One side of a control's border. A side with no border declaration gets a thin default
   *  border; a side whose width or colour is declared without a style is drawn solid. */
  private static Table.Border edge(Map<String, String> style, String side) {
    // Any of the four per-side properties counts as a declaration for that side.
    var declared = style.containsKey("border-" + side)
        || style.containsKey("border-" + side + "-style")
        || style.containsKey("border-" + side + "-width")
        || style.containsKey("border-" + side + "-color");
    if (!declared) {
      return new Table.Border(0.75f, 0);
    }
    // The style is copied so that adding the implied solid style leaves the caller's map
    // unchanged. For example, border-left-width: 2px alone is drawn as a solid 2px line.
    var copy = new HashMap<>(style);
    if (!style.containsKey("border-" + side) && !style.containsKey("border-" + side + "-style")) {
      copy.put("border-" + side + "-style", "solid");
    }
    return HtmlTables.border(copy, side, 0f);
  }

  /**
   * The comparison is strict, so on a tie the earlier side in top, right, bottom, left order is
   * kept. When every side has zero width, NONE is returned.
   */
  private static Table.Border strongest(Table.Border[] edges) {
    var best = Table.Border.NONE;
    for (var edge : edges) {
      if (edge.width() > best.width()) {
        best = edge;
      }
    }
    return best;
  }

  /** A declared length, or {@code null} when it is missing, empty, {@code auto}, a
   *  content keyword or a {@code calc()} expression. */
  private static Float cssLength(String raw, float em, float basis) {
    if (raw == null) {
      return null;
    }
    // Matching happens after lower-casing, so keywords such as min-content and fit-content are
    // rejected as well as the calc forms.
    var value = raw.strip().toLowerCase(Locale.ROOT);
    if (value.isEmpty()
        || value.equals("auto")
        || value.contains("content")
        || value.startsWith("calc")) {
      return null;
    }
    return Css.length(value, em, basis);
  }

  /** An estimate of the width of the widest line of {@code text} at {@code fontSize}, 0.55 em per
   *  character. */
  private static float textWidth(String text, float fontSize) {
    float widest = 0;
    // Code points are counted; for example, "Send" at 12pt estimates 4 × 0.55 × 12 = 26.4pt.
    for (var line : text.split("\n")) {
      widest = Math.max(widest, line.codePointCount(0, line.length()) * 0.55f * fontSize);
    }
    return widest;
  }

  /** The line pitch of {@code look}: its exact line height, or its multiple of the font size. */
  static float linePitch(Look look) {
    // An exact line height in points wins over the multiple whenever it is positive.
    return look.linePoints > 0 ? look.linePoints : look.lineMultiple * look.size;
  }

  /** Adds {@code text} to {@code content} in {@code style}, one line break per newline. */
  private static void lines(Paragraph content, String text, RunStyle style) {
    var parts = text.split("\n", -1);
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) {
        content.inlines.add(new Inline.Break());
      }
      if (!parts[i].isEmpty()) {
        content.inlines.add(new Inline.Text(parts[i], style, null, -1));
      }
    }
  }

  /** Adds every choice of a list box to {@code content}, one per line, the chosen ones on a grey
   *  highlight. */
  private static void listLines(Paragraph content, FormField field, RunStyle base) {
    var chosen = withHighlight(base, SELECTED_GREY);
    var first = true;
    for (var choice : field.choices()) {
      if (!first) {
        content.inlines.add(new Inline.Break());
      }
      first = false;
      // An empty label still takes its line, drawn as a space so the highlight shows.
      var label = choice.label().isEmpty() ? " " : choice.label();
      content.inlines.add(new Inline.Text(label, choice.selected() ? chosen : base, null, -1));
    }
  }

  /** {@code style} in the text colour {@code rgb}. */
  private static RunStyle withColor(RunStyle style, int rgb) {
    return new RunStyle(style.font(), style.size(), style.bold(), style.italic(), style.underline(),
        style.strike(), rgb, style.highlight(), style.vertAlign(), style.symbol(), style.spacing(),
        style.scale(), style.smallCaps(), style.border(), style.lineHeight());
  }

  /** {@code style} on the highlight colour {@code rgb}. */
  private static RunStyle withHighlight(RunStyle style, int rgb) {
    return new RunStyle(style.font(), style.size(), style.bold(), style.italic(), style.underline(),
        style.strike(), style.rgb(), rgb, style.vertAlign(), style.symbol(), style.spacing(),
        style.scale(), style.smallCaps(), style.border(), style.lineHeight());
  }

  /** The height {@code text}'s word-wrapped lines take, at {@code look}'s metrics, inside a box
   *  {@code width} wide - one line pitch each, capped at {@link #MAX_SIDE}. */
  private static float lines(String text, Look look, float width) {
    // A non-positive pitch falls back to 1.2 em, so the division below never uses zero.
    var pitch = linePitch(look) > 0 ? linePitch(look) : 1.2f * look.size;
    float step = labelWidth(" ", look);
    var lines = 0;
    for (var explicit : text.split("\n")) {
      lines++;
      float line = 0;
      for (var word : explicit.strip().split(" +")) {
        float chunk = labelWidth(word, look);
        // A word starts a new line when adding it after a space would overflow the width.
        if (line > 0 && line + step + chunk > width) {
          lines++;
          line = 0;
        }
        // A word wider than the whole width at a line start adds ceil(chunk / width) − 1 extra
        // lines and fills the line, so the next word wraps. For example, a 120pt word in a 50pt
        // box adds 2 lines.
        line =
            line == 0 && chunk > width
                ? (lines += (int) Math.ceil(chunk / width) - 1) > 0 ? width : width
                : line + (line > 0 ? step : 0) + chunk;
      }
    }
    // At least one line is counted, and the total height is capped at MAX_SIDE. For example, 3
    // lines at a 14.4pt pitch give 43.2pt.
    return Math.min(MAX_SIDE / pitch, Math.max(1, lines)) * pitch;
  }

  /** The width {@code text} will draw at: the measured width plus letter spacing when the font's
   *  metrics are known, otherwise the larger of the estimate and the AWT width. */
  private static float labelWidth(String text, Look look) {
    float widest = 0;
    for (var line : text.split("\n")) {
      // When Glyphs reports a positive width, it is used with the letter spacing added once per
      // code point.
      var measured =
          Glyphs.measured(line, look.size, look.font, look.bold, look.italic);
      widest =
          Math.max(
              widest,
              measured > 0
                  ? measured + look.spacing * line.codePointCount(0, line.length())
                  : Math.max(textWidth(line, look.size), drawnWidth(line, look)));
    }
    return widest;
  }

  /** The width of the widest line of {@code text} as measured by AWT in the run's font and
   *  weight. */
  private static float drawnWidth(String text, Look look) {
    // A 1-point font is derived to the look's size. Italic is not applied here, only bold or
    // plain.
    var font = new Font(look.font, look.bold ? Font.BOLD : Font.PLAIN, 1).deriveFont(look.size);
    // The context is antialiased and uses fractional metrics, so widths are not rounded to whole
    // pixels.
    var frc = new FontRenderContext(null, true, true);
    float widest = 0;
    for (var line : text.split("\n")) {
      widest = Math.max(widest, (float) font.getStringBounds(line, frc).getWidth());
    }
    return widest * 1.05f; // a small safety margin
  }

  /**
   * Accepts 1 to 5 characters that are all digits and parse to more than zero. For example, "007"
   * passes as 7, while "0" and "100000" fail, which keeps every parsed size at 99999 or below.
   */
  private static boolean digits(String value) {
    var trimmed = value.strip();
    return !trimmed.isEmpty()
        && trimmed.length() < 6
        && trimmed.chars().allMatch(Character::isDigit)
        && Integer.parseInt(trimmed) > 0;
  }

  private static float clamp(float value, float min) {
    // NaN and infinities collapse to min; every other value lands in min..MAX_SIDE.
    return Float.isFinite(value) ? Math.max(min, Math.min(MAX_SIDE, value)) : min;
  }
}
