/*
 * Collects form-field widgets queued through add and, in write, turns them into one interactive
 * AcroForm on a PDFBox document. Radio widgets that share a name are merged into a single radio
 * group whose kids are those widgets; every other widget becomes its own terminal field built by
 * field, and checkboxes and radios get drawn on/off appearances from states and mark. The nested
 * Names helper turns dotted names into a parent/child field tree and keeps names unique, and its
 * top list becomes the form's root fields. Widget annotations are gathered per page and appended
 * after each page's existing annotations, then the form is set on the catalog.
 */
package stirling.software.officeconvert.topdf.pdf;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

import stirling.software.officeconvert.model.FormField;

final class AcroForms {
    /**
     * One queued widget: its page, its rectangle in PDF page space, the source field, font size,
     * colour, and an optional prebuilt appearance that write uses only for fields other than
     * checkboxes and radios.
     */
    record Widget(
            PDPage page, PDRectangle rect, FormField field, float size, Color color,
            PDFormXObject look) {
    }

    /**
     * Resource name under which Helvetica is stored in the form's default resources; every DA
     * string built here selects this name.
     */
    private static final COSName FONT = COSName.getPDFName("Helv");
    /**
     * Field flag bits follow the PDF /Ff numbering, where bit n of the specification is 1 << (n -
     * 1).
     */
    private static final int READ_ONLY = 1 << 0;
    private static final int REQUIRED = 1 << 1;
    private static final int MULTILINE = 1 << 12;
    private static final int PASSWORD = 1 << 13;
    private static final int NO_TOGGLE_TO_OFF = 1 << 14;
    private static final int RADIO = 1 << 15;
    private static final int COMBO = 1 << 17;
    private static final int MULTI_SELECT = 1 << 21;
    /**
     * Most dotted parts a name may have and still be nested; longer names are flattened by
     * Names.place.
     */
    private static final int MAX_NESTING = 32;

    /**
     * Kept in add order, which fixes the order of fields, page annotations and generated unnamed-N
     * names.
     */
    private final List<Widget> widgets = new ArrayList<>();

    void add(Widget widget) {
        widgets.add(widget);
    }

    boolean isEmpty() {
        return widgets.isEmpty();
    }

    void write(PDDocument document) throws IOException {
        // Nothing queued means no AcroForm is added to the catalog at all.
        if (widgets.isEmpty()) {
            return;
        }
        PDAcroForm form = new PDAcroForm(document);
        PDResources defaults = new PDResources();
        defaults.put(FONT, new PDType1Font(Standard14Fonts.FontName.HELVETICA));
        form.setDefaultResources(defaults);
        // Size 0 asks viewers to auto-size text, with black fill; text and choice fields carry
        // their own DA that overrides this.
        form.setDefaultAppearance("/" + FONT.getName() + " 0 Tf 0 g");
        Names names = new Names(form);
        // groups maps the final name to its radio group, groupKids keeps each group's widgets in
        // first-seen order, picked holds the checked kid per group, and attach collects
        // annotations per page.
        Map<String, PDRadioButton> groups = new HashMap<>();
        Map<PDRadioButton, List<PDAnnotationWidget>> groupKids = new LinkedHashMap<>();
        Map<PDRadioButton, PDAnnotationWidget> picked = new HashMap<>();
        Map<PDPage, List<PDAnnotation>> attach = new LinkedHashMap<>();
        int anon = 0;
        for (Widget widget : widgets) {
            FormField field = widget.field();
            String name = field.name();
            // Blank names are numbered by a counter over blank names only, so two blank fields
            // become unnamed-1 and unnamed-2; blank radios therefore never share a group.
            if (name.isBlank()) {
                name = "unnamed-" + ++anon;
            }
            if (field.kind() == FormField.Kind.RADIO) {
                PDRadioButton group = groups.get(name);
                // The first widget with a name creates the group, so only its read-only and
                // required flags reach the group.
                if (group == null) {
                    group = new PDRadioButton(form);
                    // NO_TOGGLE_TO_OFF keeps a click on the selected button from clearing the
                    // whole group.
                    group.getCOSObject().setInt(COSName.FF, RADIO | NO_TOGGLE_TO_OFF | flags(field));
                    names.place(group, name, field);
                    // The group starts with nothing selected until a checked kid overwrites /V.
                    group.getCOSObject().setItem(COSName.V, COSName.Off);
                    groups.put(name, group);
                    groupKids.put(group, new ArrayList<>());
                }
                PDAnnotationWidget kid = widget(widget);
                // The kid only points up to the group here; the group's kid list is set in one
                // step after the loop.
                kid.getCOSObject().setItem(COSName.PARENT, group);
                String state = stateName(field.value());
                kid.setAppearance(states(document, widget, state));
                kid.setAppearanceState(field.checked() ? state : COSName.Off.getName());
                // With several checked kids the last one wins: /V takes its state and the
                // previously picked kid is switched back to Off, e.g. A then B checked leaves B on
                // and A off.
                if (field.checked()) {
                    group.getCOSObject().setName(COSName.V, state);
                    PDAnnotationWidget earlier = picked.put(group, kid);
                    if (earlier != null) {
                        earlier.setAppearanceState(COSName.Off.getName());
                    }
                }
                groupKids.get(group).add(kid);
                attach.computeIfAbsent(widget.page(), p -> new ArrayList<>()).add(kid);
                continue;
            }
            // Any non-radio kind gets its own field; the first widget PDFBox reports for it is
            // filled with the rectangle and page.
            PDTerminalField terminal = field(form, widget);
            names.place(terminal, name, field);
            PDAnnotationWidget kid = terminal.getWidgets().get(0);
            fillWidget(kid, widget);
            if (field.kind() == FormField.Kind.CHECKBOX) {
                String state = stateName(field.value());
                kid.setAppearance(states(document, widget, state));
                kid.setAppearanceState(field.checked() ? state : COSName.Off.getName());
                // /V mirrors the shown appearance state, either the on-state name or Off.
                terminal.getCOSObject().setName(
                        COSName.V, field.checked() ? state : COSName.Off.getName());
            } else if (widget.look() != null) {
                PDAppearanceDictionary appearance = new PDAppearanceDictionary();
                appearance.setNormalAppearance(new PDAppearanceStream(widget.look().getCOSObject()));
                kid.setAppearance(appearance);
            }
            attach.computeIfAbsent(widget.page(), p -> new ArrayList<>()).add(kid);
        }
        // Group kids are set only now so each group lists all its widgets, in the order they were
        // met.
        for (Map.Entry<PDRadioButton, List<PDAnnotationWidget>> entry : groupKids.entrySet()) {
            entry.getKey().setWidgets(entry.getValue());
        }
        for (Map.Entry<PDPage, List<PDAnnotation>> entry : attach.entrySet()) {
            // The page's current annotations are copied first so earlier annotations keep their
            // place ahead of the new widgets.
            List<PDAnnotation> all = new ArrayList<>(entry.getKey().getAnnotations());
            all.addAll(entry.getValue());
            entry.getKey().setAnnotations(all);
        }
        // Only root fields go into /Fields; nested fields are reached through their parents'
        // /Kids.
        form.setFields(names.top);
        document.getDocumentCatalog().setAcroForm(form);
    }

    /**
     * Checkbox, combo and list kinds are matched explicitly and every other kind falls through to
     * a text field; each starts from the shared read-only and required flags, and checkboxes get
     * no DA because their look comes from states.
     */
    private static PDTerminalField field(PDAcroForm form, Widget widget) {
        FormField field = widget.field();
        String appearance = appearance(widget);
        int flags = flags(field);
        return switch (field.kind()) {
            case CHECKBOX -> {
                PDCheckBox box = new PDCheckBox(form);
                box.getCOSObject().setInt(COSName.FF, flags);
                yield box;
            }
            case COMBO, LIST -> {
                boolean list = field.kind() == FormField.Kind.LIST;
                PDTerminalField chooser = list ? new PDListBox(form) : new PDComboBox(form);
                COSDictionary dictionary = chooser.getCOSObject();
                // List boxes get the multi-select bit, combos get the combo bit.
                dictionary.setInt(COSName.FF, flags | (list ? MULTI_SELECT : COMBO));
                dictionary.setString(COSName.DA, appearance);
                COSArray options = new COSArray();
                COSArray selected = new COSArray();
                COSArray indexes = new COSArray();
                for (int i = 0; i < field.choices().size(); i++) {
                    FormField.Choice choice = field.choices().get(i);
                    // A choice whose value equals its label is written as one string, otherwise as
                    // a [value label] pair.
                    if (choice.value().equals(choice.label())) {
                        options.add(new COSString(choice.value()));
                    } else {
                        COSArray entry = new COSArray();
                        entry.add(new COSString(choice.value()));
                        entry.add(new COSString(choice.label()));
                        options.add(entry);
                    }
                    // Each selected choice adds its value to the selection and its position in the
                    // options to the index array.
                    if (choice.selected()) {
                        selected.add(new COSString(choice.value()));
                        indexes.add(COSInteger.get(i));
                    }
                }
                dictionary.setItem(COSName.OPT, options);
                // A list box always gets an array /V, possibly empty; a combo gets /V only when
                // something is selected, and then only the first value while /I keeps all indexes.
                // Example: choices a, b, c with b and c selected give a list /V [b c] /I [1 2], or
                // a combo /V b /I [1 2].
                if (list) {
                    dictionary.setItem(COSName.V, selected);
                    dictionary.setItem(COSName.I, indexes);
                } else if (selected.size() > 0) {
                    dictionary.setItem(COSName.V, selected.get(0));
                    dictionary.setItem(COSName.I, indexes);
                }
                yield chooser;
            }
            default -> {
                PDTextField text = new PDTextField(form);
                COSDictionary dictionary = text.getCOSObject();
                // Only the multiline and password kinds add a bit; any other kind adds none.
                int extra = field.kind() == FormField.Kind.MULTILINE ? MULTILINE
                        : field.kind() == FormField.Kind.PASSWORD ? PASSWORD : 0;
                dictionary.setInt(COSName.FF, flags | extra);
                dictionary.setString(COSName.DA, appearance);
                // An empty value leaves /V absent rather than set to an empty string.
                if (!field.value().isEmpty()) {
                    dictionary.setString(COSName.V, field.value());
                }
                // /MaxLen is written only for positive lengths; zero or negative leaves it out.
                if (field.maxLength() > 0) {
                    dictionary.setInt(COSName.MAX_LEN, field.maxLength());
                }
                yield text;
            }
        };
    }

    /**
     * Read-only and required /Ff bits, shared by every field kind.
     */
    private static int flags(FormField field) {
        return (field.readOnly() ? READ_ONLY : 0) | (field.required() ? REQUIRED : 0);
    }

    /**
     * Radio kids are separate annotations, since the group itself carries no widget of its own.
     */
    private static PDAnnotationWidget widget(Widget widget) {
        PDAnnotationWidget result = new PDAnnotationWidget();
        fillWidget(result, widget);
        return result;
    }

    /**
     * Every widget is marked printable and gets the border style from PdfOutput.noBorder.
     */
    private static void fillWidget(PDAnnotationWidget kid, Widget widget) {
        kid.setRectangle(widget.rect());
        kid.setPage(widget.page());
        kid.setPrinted(true);
        kid.setBorderStyle(PdfOutput.noBorder());
    }

    /**
     * DA string: Helvetica at the widget's size with the widget's colour as fill.
     */
    private static String appearance(Widget widget) {
        // Components are floats from 0 to 1, so pure red becomes 1, 0, 0 before formatting by num.
        float[] rgb = widget.color().getRGBColorComponents(null);
        return "/" + FONT.getName() + " " + num(widget.size()) + " Tf "
                + num(rgb[0]) + " " + num(rgb[1]) + " " + num(rgb[2]) + " rg";
    }

    private static String stateName(String value) {
        // Examples: an empty value gives on, a value of Off gives Off_, and yes stays yes.
        String state = value.isEmpty() ? "on" : value;
        // /Off is reserved for the unchecked state.
        return state.equals(COSName.Off.getName()) ? state + "_" : state;
    }

    /**
     * The normal appearance holds two states: the checked name, drawn in the widget colour as a
     * dot for radios or a tick otherwise, and Off, drawn with no colour and so left empty.
     */
    private static PDAppearanceDictionary states(
            PDDocument document, Widget widget, String checked)
            throws IOException {
        PDRectangle rect = widget.rect();
        COSDictionary n = new COSDictionary();
        n.setItem(COSName.getPDFName(checked), mark(
                document, rect.getWidth(), rect.getHeight(), widget.color(),
                widget.field().kind() == FormField.Kind.RADIO));
        n.setItem(COSName.Off, mark(
                document, rect.getWidth(), rect.getHeight(), null, false));
        PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        appearance.getCOSObject().setItem(COSName.N, n);
        return appearance;
    }

    private static PDAppearanceStream mark(
            PDDocument document, float w, float h, Color color, boolean dot)
            throws IOException {
        // The bounding box starts at the origin and matches the widget's size, so the drawing is
        // in widget-local units.
        PDAppearanceStream stream = new PDAppearanceStream(document);
        stream.setBBox(new PDRectangle(w, h));
        stream.setResources(new PDResources());
        StringBuilder ops = new StringBuilder();
        // A null colour writes an empty content stream, which is how the Off state shows nothing.
        if (color != null) {
            float[] rgb = color.getRGBColorComponents(null);
            String fill = num(rgb[0]) + " " + num(rgb[1]) + " " + num(rgb[2]);
            if (dot) {
                float cx = w / 2f;
                float cy = h / 2f;
                // k is the usual control-point factor for drawing a quarter ellipse with one cubic
                // Bezier curve; four curves run counterclockwise from the right midpoint and are
                // filled, so a non-square box gives an oval. For w 20, h 10: cx 10, cy 5, and the
                // first curve runs from (20, 5) to (10, 10) with controls near (20, 7.76) and
                // (15.52, 10).
                float k = 0.5523f;
                ops.append(fill).append(" rg\n")
                        .append(pt(w, cy)).append(" m\n")
                        .append(pt(w, cy + cy * k)).append(' ')
                        .append(pt(cx + cx * k, h)).append(' ').append(pt(cx, h)).append(" c\n")
                        .append(pt(cx - cx * k, h)).append(' ')
                        .append(pt(0, cy + cy * k)).append(' ').append(pt(0, cy)).append(" c\n")
                        .append(pt(0, cy - cy * k)).append(' ')
                        .append(pt(cx - cx * k, 0)).append(' ').append(pt(cx, 0)).append(" c\n")
                        .append(pt(cx + cx * k, 0)).append(' ')
                        .append(pt(w, cy - cy * k)).append(' ').append(pt(w, cy)).append(" c\n")
                        .append("f\n");
            } else {
                // Stroke width is a seventh of the shorter side, at least 0.5, e.g. 14 by 10 gives
                // about 1.43; round caps and joins then stroke a tick through 12%/50%, 40%/18% and
                // 90%/85% of the box.
                float line = Math.max(0.5f, Math.min(w, h) / 7f);
                ops.append(fill).append(" RG ").append(num(line)).append(" w 1 J 1 j\n")
                        .append(pt(w * .12f, h * .50f)).append(" m ")
                        .append(pt(w * .40f, h * .18f)).append(" l ")
                        .append(pt(w * .90f, h * .85f)).append(" l S\n");
            }
        }
        // US-ASCII suffices because the stream holds only operators and formatted numbers.
        try (OutputStream out = stream.getContentStream().createOutputStream()) {
            out.write(ops.toString().getBytes(StandardCharsets.US_ASCII));
        }
        return stream;
    }

    private static String num(float value) {
        return Numbers.append(new StringBuilder(), value).toString();
    }

    /**
     * Joins two formatted numbers with a space, as a PDF coordinate pair.
     */
    private static String pt(float x, float y) {
        return num(x) + " " + num(y);
    }

    /**
     * Builds the field tree from dotted names: dots split a fully qualified
     * name into parent/child fields. Names with empty parts, too deep
     * nesting, or a prefix that clashes with an existing flat field are
     * placed at the root instead, with dots replaced by underscores.
     */
    private static final class Names {
        private final PDAcroForm form;
        /**
         * Keyed by full dotted path, e.g. a.b, for non-terminal nodes created so far.
         */
        private final Map<String, PDNonTerminalField> parents = new HashMap<>();
        /**
         * Every full name already taken, whether node or leaf, used to spot clashes.
         */
        private final Set<String> used = new HashSet<>();
        private final List<PDField> top = new ArrayList<>();
        /**
         * Counts suffixes per parent path plus base name, so later duplicates continue one
         * sequence.
         */
        private final Map<String, Integer> repeats = new HashMap<>();

        Names(PDAcroForm form) {
            this.form = form;
        }

        void place(PDField field, String name, FormField meta) {
            // The -1 limit keeps trailing empty parts, so a. splits into a and an empty part and
            // is flattened.
            String[] parts = name.split("\\.", -1);
            boolean nested = parts.length > 1 && parts.length <= MAX_NESTING
                    && !hasEmpty(parts);
            String scan = "";
            for (int i = 0; nested && i < parts.length - 1; i++) {
                scan = scan.isEmpty() ? parts[i] : scan + "." + parts[i];
                // A prefix already taken by a leaf blocks nesting: after a field a, the name a.b
                // is placed flat as a_b.
                if (used.contains(scan) && !parents.containsKey(scan)) {
                    nested = false;
                }
            }
            PDNonTerminalField parent = null;
            String leaf;
            if (nested) {
                String path = "";
                for (int i = 0; i < parts.length - 1; i++) {
                    path = path.isEmpty() ? parts[i] : path + "." + parts[i];
                    PDNonTerminalField node = parents.get(path);
                    if (node == null) {
                        node = new PDNonTerminalField(form);
                        node.setPartialName(parts[i]);
                        attach(node, parent);
                        parents.put(path, node);
                        used.add(path);
                    }
                    parent = node;
                }
                leaf = parts[parts.length - 1];
            } else {
                // Flat names keep every part, e.g. a..b becomes a__b.
                leaf = name.replace('.', '_');
            }
            String base = leaf;
            String parentPath = parent == null ? "" : parent.getFullyQualifiedName() + ".";
            // A taken name gets _2, _3 and so on: a second x becomes x_2 after repeats yields 1
            // plus 1, and a third becomes x_3.
            while (used.contains(parentPath + leaf) || parents.containsKey(parentPath + leaf)) {
                leaf = base + "_" + (repeats.merge(parentPath + base, 1, Integer::sum) + 1);
            }
            used.add(parentPath + leaf);
            field.setPartialName(leaf);
            // A non-empty label becomes the field's alternate name.
            if (!meta.label().isEmpty()) {
                field.setAlternateFieldName(meta.label());
            }
            attach(field, parent);
        }

        /**
         * Root fields only join top; nested fields get /Parent and are appended to the parent's
         * /Kids, which is created on the first child.
         */
        private void attach(PDField field, PDNonTerminalField parent) {
            if (parent == null) {
                top.add(field);
                return;
            }
            field.getCOSObject().setItem(COSName.PARENT, parent);
            COSArray kids = parent.getCOSObject().getCOSArray(COSName.KIDS);
            if (kids == null) {
                kids = new COSArray();
                parent.getCOSObject().setItem(COSName.KIDS, kids);
            }
            kids.add(field);
        }

        private static boolean hasEmpty(String[] parts) {
            for (String part : parts) {
                if (part.isEmpty()) {
                    return true;
                }
            }
            return false;
        }
    }
}
