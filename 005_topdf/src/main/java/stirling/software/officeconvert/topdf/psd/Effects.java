/*
 * Turns a layer's effects block into effect parameters for rendering, plus labels for the effects
 * it does not render. scan copies a bounded slice of a descriptor-based block and hands it to
 * parsed. parsed walks the NAMES keys and either fills one slot per effect kind or adds that
 * effect's label to the caller's set. When the bytes hold no readable descriptor, scanText
 * searches them as text and only adds labels. legacy walks the fixed-layout block record by record
 * and likewise only adds labels, while solidColor and number pull a fill color out of a
 * descriptor, falling back to a raw byte search for named doubles.
 */
package stirling.software.officeconvert.topdf.psd;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Layer effects from the legacy fixed-layout effects block and from the descriptor-based
 * effects block, plus a solid-color reader for fill descriptors.
 */
final class Effects {
    /**
     * Holds only static readers, so it is never instantiated.
     */
    private Effects() {}

    /** Upper bound on the bytes read from one effects block. */
    static final int MAX_SCAN = 1024 * 1024;

    /** Upper bound on the occurrences of one key checked by the text scan. */
    static final int MAX_OCCURRENCES = 64;

    /** Effect keys and their labels. */
    private static final Map<String, String> NAMES =
            Map.ofEntries(
                    Map.entry("DrSh", "drop shadow"),
                    Map.entry("dropShadowMulti", "drop shadow"),
                    Map.entry("IrSh", "inner shadow"),
                    Map.entry("innerShadowMulti", "inner shadow"),
                    Map.entry("OrGl", "outer glow"),
                    Map.entry("IrGl", "inner glow"),
                    Map.entry("ebbl", "bevel and emboss"),
                    Map.entry("ChFX", "satin"),
                    Map.entry("SoFi", "color overlay"),
                    Map.entry("solidFillMulti", "color overlay"),
                    Map.entry("GrFl", "gradient overlay"),
                    Map.entry("gradientFillMulti", "gradient overlay"),
                    Map.entry("patternFill", "pattern overlay"),
                    Map.entry("FrFX", "stroke"),
                    Map.entry("frameFXMulti", "stroke"));

    /** A color, gradient or pattern overlay effect. */
    record Overlay(
            float[] color, float opacity, int blend, Descriptor gradient, Descriptor pattern) {}

    /**
     * Every supported effect read from one descriptor: the overlay, the first stroke and
     * the further solid strokes, shadows, glows (with the outer glow's gradient descriptor
     * when it has no solid color), satin and bevel.
     */
    record Found(
            Overlay overlay,
            LayerEffects.Stroke stroke,
            LayerEffects.Shadow shadow,
            LayerEffects.Bevel bevel,
            LayerEffects.Shadow glow,
            Descriptor glowGradient,
            LayerEffects.Shadow innerShadow,
            LayerEffects.Shadow innerGlow,
            LayerEffects.Shadow satin,
            List<LayerEffects.Stroke> strokes) {}

    /**
     * Reads an effects descriptor with its masterFXSwitch and per-effect enabled flags; when
     * no descriptor can be read, only labels the enabled effects found by a text scan.
     */
    static Found scan(Source.Cursor cursor, long length, Set<String> labels)
            throws IOException {
        // Only the first MAX_SCAN bytes of the block are consumed from the cursor here.
        byte[] bytes = new byte[(int) Math.min(length, MAX_SCAN)];
        cursor.fully(bytes);
        // Parsing starts at byte 8, so a block of 8 bytes or fewer never reaches Descriptor.read
        // and is handled by the text scan alone.
        Descriptor descriptor = bytes.length > 8 ? Descriptor.read(bytes, 8) : null;
        if (descriptor == null) {
            // A null result means nothing to render; any effects are reported only through labels.
            scanText(bytes, labels);
            return null;
        }
        return parsed(descriptor, labels);
    }

    /** An exact descriptor's effects: switch, enabled flags, color/opacity/blend/overlay. */
    private static Found parsed(Descriptor descriptor, Set<String> labels) {
        // A false masterFXSwitch turns every effect off, so null is returned and no label is
        // added. True is the default passed for a missing switch.
        if (!descriptor.flag("masterFXSwitch", true)) {
            return null;
        }
        Overlay overlay = null;
        LayerEffects.Stroke stroke = null;
        LayerEffects.Shadow shadow = null;
        LayerEffects.Bevel bevel = null;
        LayerEffects.Shadow glow = null;
        Descriptor glowGradient = null;
        LayerEffects.Shadow innerShadow = null;
        LayerEffects.Shadow innerGlow = null;
        LayerEffects.Shadow satin = null;
        // Holds the solid strokes after the first one; entries are added only while stroke is
        // already set.
        List<LayerEffects.Stroke> strokeList = new ArrayList<>();
        for (Map.Entry<String, String> entry : NAMES.entrySet()) {
            // An effect key may hold a single element descriptor or a list of them; any other
            // value yields no candidates.
            Object value = descriptor.get(entry.getKey());
            List<Object> candidates = new ArrayList<>();
            if (value instanceof Descriptor item) {
                candidates.add(item);
            } else if (value instanceof List<?> list) {
                candidates.addAll(list);
            }
            for (Object candidate : candidates) {
                // An element is used only when enab is set and present is not cleared.
                // Non-descriptor list items are skipped without a label.
                if (!(candidate instanceof Descriptor element)
                        || !element.flag("enab", false)
                                || !element.flag("present", true)) {
                    continue;
                }
                float[] fillColor = element.color("Clr ");
                // Opct is a percentage: 75 gives 0.75, and a missing value gives 1. A non-finite
                // result keeps the effect out of rendering but still labels it.
                float opacity = (float) (element.number("Opct", 100) / 100);
                if (!Float.isFinite(opacity)) {
                    labels.add(entry.getValue());
                    continue;
                }
                int blend = blend(element.enumValue("Md  "));
                // A solid color overlay takes the overlay slot when the slot is empty or holds a
                // gradient overlay, and the displaced gradient is labeled as unrendered. For
                // example, a gradient element read first and a color element read next give a
                // color Overlay plus the label gradient overlay. A pattern overlay already in the
                // slot is kept, and the color one falls to the else branch and is labeled.
                if (entry.getValue().equals("color overlay")
                        && fillColor != null
                        && (overlay == null || overlay.gradient() != null)) {
                    if (overlay != null) {
                        labels.add("gradient overlay");
                    }
                    overlay = new Overlay(fillColor, opacity, blend, null, null);
                } else if (entry.getValue().equals("gradient overlay")
                        && overlay == null
                        && element.object("Grad") != null) {
                    // Gradient and pattern overlays only fill an empty slot. Otherwise they fall
                    // through to the else branch and end up labeled.
                    overlay = new Overlay(null, opacity, blend, element, null);
                } else if (entry.getValue().equals("pattern overlay")
                        && overlay == null
                        && element.object("Ptrn") != null) {
                    overlay = new Overlay(null, opacity, blend, null, element);
                } else {
                    // A missing PntT counts as a solid color fill. solid needs a readable Clr and
                    // gradient needs a Grad object, so any other paint type is neither, and such a
                    // stroke is labeled rather than rendered.
                    String paintType =
                            element.enumValue("PntT") == null
                                    ? "SClr"
                                    : element.enumValue("PntT");
                    boolean solid = "SClr".equals(paintType) && fillColor != null;
                    boolean gradient =
                            "GrFl".equals(paintType) && element.object("Grad") != null;
                    // Once the first stroke is set, up to four more solid strokes go to
                    // strokeList. A fifth solid stroke, or any later gradient stroke, matches no
                    // branch below and is labeled.
                    if (entry.getValue().equals("stroke") && stroke != null && solid
                            && strokeList.size() < 4) {
                        String style = element.enumValue("Styl");
                        strokeList.add(
                                new LayerEffects.Stroke(
                                        bounded(element.number("Sz  ", 3), 250, 3),
                                        style == null ? "OutF" : style,
                                        fillColor,
                                        opacity,
                                        blend,
                                        null));
                        continue;
                    }
                    if (entry.getValue().equals("stroke")
                            && stroke == null
                            && (solid || gradient)) {
                        // Sz is clamped to 0..250 with 3 as the fallback, and a missing Styl
                        // becomes OutF.
                        String style = element.enumValue("Styl");
                        // A gradient stroke keeps black as its placeholder color and carries the
                        // whole element as its gradient.
                        stroke =
                                new LayerEffects.Stroke(
                                        bounded(element.number("Sz  ", 3), 250, 3),
                                        style == null ? "OutF" : style,
                                        solid ? fillColor : new float[] {0, 0, 0},
                                        opacity,
                                        blend,
                                        gradient ? element : null);
                    } else if (entry.getValue().equals("drop shadow")
                            && shadow == null
                            && fillColor != null) {
                        // Reads lagl (default 120), uglg, Dstn clamped to 0..30000, blur clamped
                        // to 0..250, and Ckmt as a 0..1 fraction, so Ckmt 40 gives 0.4. The last
                        // flag comes from layerConceals.
                        shadow =
                                new LayerEffects.Shadow(
                                        fillColor,
                                        opacity,
                                        blend,
                                        element.number("lagl", 120),
                                        element.flag("uglg", true),
                                        bounded(element.number("Dstn", 5), 30000, 5),
                                        bounded(element.number("blur", 5), 250, 5),
                                        bounded(element.number("Ckmt", 0), 100, 0) / 100f,
                                        element.flag("layerConceals", true));
                    } else if (entry.getValue().equals("outer glow")
                            && glow == null
                            && (fillColor != null || element.object("Grad") != null)) {
                        // An outer glow with no solid color but a Grad object is built with white
                        // and stores its element in glowGradient. It has zero angle and distance,
                        // and its last flag is always true.
                        glow =
                                new LayerEffects.Shadow(
                                        fillColor == null ? new float[] {1, 1, 1} : fillColor,
                                        opacity,
                                        blend,
                                        0,
                                        false,
                                        0,
                                        bounded(element.number("blur", 5), 250, 5),
                                        bounded(element.number("Ckmt", 0), 100, 0) / 100f,
                                        true);
                        glowGradient = fillColor == null ? element : null;
                    } else if (entry.getValue().equals("inner shadow")
                            && innerShadow == null
                            && fillColor != null) {
                        // Same reads as the drop shadow, except the last flag is fixed to true.
                        innerShadow =
                                new LayerEffects.Shadow(
                                        fillColor,
                                        opacity,
                                        blend,
                                        element.number("lagl", 120),
                                        element.flag("uglg", true),
                                        bounded(element.number("Dstn", 5), 30000, 5),
                                        bounded(element.number("blur", 5), 250, 5),
                                        bounded(element.number("Ckmt", 0), 100, 0) / 100f,
                                        true);
                    } else if (entry.getValue().equals("inner glow")
                            && innerGlow == null
                            && fillColor != null && element.object("Grad") == null) {
                        // Only a solid inner glow is rendered; one with a Grad object is labeled
                        // instead. The last flag is false only when glwS is SrcC.
                        innerGlow =
                                new LayerEffects.Shadow(
                                        fillColor,
                                        opacity,
                                        blend,
                                        0,
                                        false,
                                        0,
                                        bounded(element.number("blur", 5), 250, 5),
                                        bounded(element.number("Ckmt", 0), 100, 0) / 100f,
                                        !"SrcC".equals(element.enumValue("glwS")));
                    } else if (entry.getValue().equals("satin")
                            && satin == null
                            && fillColor != null) {
                        // Satin has its own defaults (lagl 19, Dstn 11, blur 14) and no Ckmt. Its
                        // distance is clamped to 250 rather than 30000, and its last flag follows
                        // Invr.
                        satin =
                                new LayerEffects.Shadow(
                                        fillColor,
                                        opacity,
                                        blend,
                                        element.number("lagl", 19),
                                        false,
                                        bounded(element.number("Dstn", 11), 250, 11),
                                        bounded(element.number("blur", 14), 250, 14),
                                        0,
                                        element.flag("Invr", true));
                    } else if (entry.getValue().equals("bevel and emboss")
                            && bevel == null) {
                        // A bevel with an unsupported style or technique yields null and is
                        // labeled. The slot stays empty, so a later bevel element can still fill
                        // it.
                        bevel = bevel(element);
                        if (bevel != null) {
                            continue;
                        }
                        labels.add(entry.getValue());
                    } else {
                        // Reached by effects whose slot is already taken, effects missing required
                        // data such as a color, and any element no branch above renders.
                        labels.add(entry.getValue());
                    }
                }
            }
        }
        // strokeList is always non-null here, though it may be empty.
        return new Found(
                overlay,
                stroke,
                shadow,
                bevel,
                glow,
                glowGradient,
                innerShadow,
                innerGlow,
                satin,
                strokeList);
    }

    /** An enabled bevel-and-emboss descriptor as a parameter set (null unsupported). */
    private static LayerEffects.Bevel bevel(Descriptor element) {
        // Both enums must be among the listed values. A missing enum is null and fails the check,
        // so the bevel is labeled instead.
        String style = element.enumValue("bvlS");
        String technique = element.enumValue("bvlT");
        if ((!"SfBL".equals(technique) && !"PrBL".equals(technique) && !"Slmt".equals(technique))
                || (!"InrB".equals(style) && !"OtrB".equals(style) && !"Embs".equals(style)
                        && !"PlEb".equals(style))) {
            return null;
        }
        // Missing highlight and shadow colors default to white and black.
        float[] highlight = element.color("hglC");
        float[] shadowColor = element.color("sdwC");
        // blur is clamped to 0..250, srgR to 0..1000 and then divided by 100 (250 gives 2.5), Lald
        // to 0..90, and both opacities to 0..1 fractions. The direction flag is true unless bvlD
        // is Out.
        return new LayerEffects.Bevel(
                style,
                bounded(element.number("blur", 5), 250, 5),
                bounded(element.number("srgR", 100), 1000, 100) / 100f,
                !"Out ".equals(element.enumValue("bvlD")),
                element.number("lagl", 120),
                element.flag("uglg", true),
                bounded(element.number("Lald", 30), 90, 30),
                highlight == null ? new float[] {1, 1, 1} : highlight,
                bounded(element.number("hglO", 75), 100, 75) / 100f,
                blend(element.enumValue("hglM")),
                shadowColor == null ? new float[] {0, 0, 0} : shadowColor,
                bounded(element.number("sdwO", 75), 100, 75) / 100f,
                blend(element.enumValue("sdwM")));
    }

    /** A number clamped to [0, maximum], or the fallback when it is not finite. */
    private static float bounded(double value, double maximum, double fallback) {
        // Example with maximum 250 and fallback 5: 300 gives 250, -2 gives 0, and NaN or infinity
        // gives 5. The fallback itself is not clamped.
        return (float)
                (Double.isFinite(value) ? Math.max(0, Math.min(maximum, value)) : fallback);
    }

    /** A blend-mode enum value (4-character or named) as a blend code. */
    private static int blend(String mode) {
        if (mode == null) {
            return Blend.NORMAL;
        }
        // Modes come either as four-character codes or as names, and the later modes here match
        // only by name. Any unknown value falls back to NORMAL rather than failing.
        return switch (mode) {
            case "Mltp", "multiply" -> Blend.MULTIPLY;
            case "Scrn", "screen" -> Blend.SCREEN;
            case "Ovrl", "overlay" -> Blend.OVERLAY;
            case "Drkn", "darken" -> Blend.DARKEN;
            case "Lghn", "lighten" -> Blend.LIGHTEN;
            case "SftL", "softLight" -> Blend.SOFT_LIGHT;
            case "HrdL", "hardLight" -> Blend.HARD_LIGHT;
            case "Dfrn", "difference" -> Blend.DIFFERENCE;
            case "Xclu", "exclusion" -> Blend.EXCLUSION;
            case "CDdg", "colorDodge" -> Blend.COLOR_DODGE;
            case "CBrn", "colorBurn" -> Blend.COLOR_BURN;
            case "H   ", "hue" -> Blend.HUE;
            case "Strt", "saturation" -> Blend.SATURATION;
            case "Clr ", "color" -> Blend.COLOR;
            case "Lmns", "luminosity" -> Blend.LUMINOSITY;
            case "linearBurn" -> Blend.LINEAR_BURN;
            case "darkerColor" -> Blend.DARKER_COLOR;
            case "linearDodge" -> Blend.LINEAR_DODGE;
            case "lighterColor" -> Blend.LIGHTER_COLOR;
            case "vividLight" -> Blend.VIVID_LIGHT;
            case "linearLight" -> Blend.LINEAR_LIGHT;
            case "pinLight" -> Blend.PIN_LIGHT;
            case "hardMix" -> Blend.HARD_MIX;
            case "blendSubtraction" -> Blend.SUBTRACT;
            case "blendDivide" -> Blend.DIVIDE;
            default -> Blend.NORMAL;
        };
    }

    /** Scans the descriptor bytes as text for present, enabled effects by key. */
    private static void scanText(byte[] section, Set<String> labels) {
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets and zero
        // bytes survive as '\0'.
        String text = new String(section, StandardCharsets.ISO_8859_1);
        // masterFXSwitchbool is 18 characters long, so the char at selected + 18 is the first byte
        // of the bool's value. A zero there switches every effect off, and nothing is labeled.
        int selected = text.indexOf("masterFXSwitchbool");
        if (selected >= 0
                && selected + 18 < text.length()
                && text.charAt(selected + 18) == '\0'
                    ) {
            return;
        }
        for (Map.Entry<String, String> entry : NAMES.entrySet()) {
            String key = entry.getKey();
            int offset = 0;
            int occurrence = 0;
            int found;
            // occurrence is incremented before indexOf runs, so the cap holds even when every
            // match is skipped by continue.
            while (occurrence++ < MAX_OCCURRENCES
                    && (found = text.indexOf(key, offset)) >= 0) {
                offset = found + key.length();
                if (offset + 4 > text.length()) {
                    break;
                }
                // The four bytes right after the key must be an Objc or VlLs type tag; other hits
                // of the key string are passed over.
                String type = text.substring(offset, offset + 4);
                if (!type.equals("Objc") && !type.equals("VlLs")) {
                    continue;
                }
                // The record is confined to at most 4096 chars after the key, clipped at the end
                // of the text.
                String scope = text.substring(offset, Math.min(text.length(), offset + 4096));
                int end = scope.length();
                // The record ends where the next other effect key starts
                for (String other : NAMES.keySet()) {
                    // Only other keys can cut the record; a later copy of the same key does not.
                    int next = scope.indexOf(other);
                    if (next >= 0 && next < end && !other.equals(key)) {
                        end = next;
                    }
                }
                String record = scope.substring(0, end);
                // present counts as set when its byte is set or the key is missing (-1), while
                // enab must be found and set. One matching occurrence labels the effect and stops
                // the search for that key.
                if (flag(record, "presentbool") != 0 && flag(record, "enabbool") == 1) {
                    labels.add(entry.getValue());
                    break;
                }
            }
        }
    }

    /** 1/0 for the byte after a bool key being set or zero, -1 when the key is missing. */
    private static int flag(String record, String key) {
        int index = record.indexOf(key);
        // A key at the very end of the record has no value byte, so it is treated as missing.
        if (index < 0 || index + key.length() >= record.length()) {
            return -1;
        }
        return record.charAt(index + key.length()) != 0 ? 1 : 0;
    }

    /** Labels the enabled effects of the legacy fixed-layout effects block. */
    static void legacy(Source.Cursor cursor, long length, Set<String> labels)
            throws IOException {
        // Fewer than 4 bytes cannot hold the two leading u16 fields, so nothing is read.
        if (length < 4) {
            return;
        }
        // The first u16 is read only to move past it; the second is the record count.
        cursor.u16();
        int count = cursor.u16();
        long remaining = length - 4;
        // At most 16 records are read, and each needs 12 header bytes: two tags and a u32 size.
        // For example, length 40 leaves 36 bytes, room for three headers only if every body were
        // empty.
        for (int i = 0; i < count && i < 16 && remaining >= 12; i++) {
            cursor.tag();
            // The first tag is skipped; the second selects the effect.
            int key = cursor.tag();
            long size = cursor.u32();
            remaining -= 12;
            // A size larger than what is left of the block stops the scan before any body bytes
            // are read.
            if (size > remaining) {
                return;
            }
            String label =
                    switch (key) {
                        case 0x64736477 -> "drop shadow";
                        case 0x69736477 -> "inner shadow";
                        case 0x6f676c77 -> "outer glow";
                        case 0x69676c77 -> "inner glow";
                        case 0x6265766c -> "bevel and emboss";
                        case 0x736f6669 -> "color overlay";
                        default -> null;
                    };
            // The body is copied up to MAX_SCAN bytes and the rest is skipped, so the cursor moves
            // to the next record header.
            byte[] bytes = new byte[(int) Math.min(size, MAX_SCAN)];
            cursor.fully(bytes);
            cursor.skip(size - bytes.length);
            remaining -= size;
            // A cleared flag in the "cmnS" block ends the scan
            if (key == 0x636d6e53 && bytes.length > 4 && bytes[4] == 0) {
                return;
            }
            // Each labeled kind keeps its enabled byte at a fixed offset in its body. A body too
            // short to reach that offset is left unlabeled.
            int flag =
                    switch (key) {
                        case 0x64736477, 0x69736477 -> 38;
                        case 0x6f676c77, 0x69676c77 -> 30;
                        case 0x6265766c -> 55;
                        case 0x736f6669 -> 23;
                        default -> -1;
                    };
            if (label != null && flag >= 0 && flag < bytes.length && bytes[flag] != 0) {
                labels.add(label);
            }
        }
    }

    /** Reads a solid color from a descriptor block (Clr, RGB Rd/Grn/Bl, CMYK or Gry). */
    static float[] solidColor(Source.Cursor cursor, long length) throws IOException {
        // At most 64 KiB is read. Descriptor.read starts at byte 4, yet any block of 8 bytes or
        // fewer skips it.
        byte[] bytes = new byte[(int) Math.min(length, 64 * 1024)];
        cursor.fully(bytes);
        Descriptor descriptor = bytes.length > 8 ? Descriptor.read(bytes, 4) : null;
        float[] color = descriptor == null ? null : descriptor.color("Clr ");
        // A Clr color with any NaN or infinite component is ignored, and the byte search below
        // runs instead.
        if (color != null && finite(color)) {
            return color;
        }
        // Rd, Grn and Bl are found by raw byte search anywhere in the block, and all three must be
        // present. They are on a 0..255 scale, so 255, 128, 0 gives about 1, 0.502, 0.
        double red = number(bytes, "Rd  ");
        double green = number(bytes, "Grn ");
        double blue = number(bytes, "Bl  ");
        if (!Double.isNaN(red) && !Double.isNaN(green) && !Double.isNaN(blue)) {
            return new float[] {
                (float) (red / 255),
                (float) (green / 255),
                (float) (blue / 255)
            };
        }
        // CMYK percentages become fractions, so 20 gives 0.2, and the array gets a fifth element
        // of -1.
        double cyan = number(bytes, "Cyn ");
        double magenta = number(bytes, "Mgnt");
        double yellow = number(bytes, "Ylw ");
        double black = number(bytes, "Blck");
        if (!Double.isNaN(cyan)
                && !Double.isNaN(magenta)
                && !Double.isNaN(yellow)
                && !Double.isNaN(black)) {
            return new float[] {
                (float) (cyan / 100),
                (float) (magenta / 100),
                (float) (yellow / 100),
                (float) (black / 100),
                -1
            };
        }
        // Gray is inverted into a one-element array: Gry 25 gives 0.75.
        double gray = number(bytes, "Gry ");
        if (!Double.isNaN(gray)) {
            return new float[] {(float) (1 - gray / 100)};
        }
        // Null when no form of color was found.
        return null;
    }

    /**
     * Returns true for an empty array.
     */
    private static boolean finite(float[] value) {
        for (float v : value) {
            if (!Float.isFinite(v)) {
                return false;
            }
        }
        return true;
    }

    /** Reads the first double after a named descriptor item ({@code ("<key>" "doub" v)}). */
    static double number(byte[] bytes, String key) {
        // ISO-8859-1 turns each key char into one byte, so the pattern is the key's bytes followed
        // by the doub type tag.
        byte[] pattern = (key + "doub").getBytes(StandardCharsets.ISO_8859_1);
        outer:
        for (int i = 0; i + pattern.length + 8 <= bytes.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (bytes[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            // The 8 bytes are assembled big-endian, most significant byte first.
            long bits = 0;
            for (int j = 0; j < 8; j++) {
                bits = bits << 8 | (bytes[i + pattern.length + j] & 0xff);
            }
            double value = Double.longBitsToDouble(bits);
            // Only the first match counts. A non-finite value returns NaN, the same as a missing
            // key, so callers test the result with isNaN.
            return Double.isFinite(value) ? value : Double.NaN;
        }
        return Double.NaN;
    }
}
