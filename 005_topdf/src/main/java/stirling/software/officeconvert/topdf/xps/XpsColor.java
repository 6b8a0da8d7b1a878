/*
 * Turns an XPS colour string into an alpha value and sRGB components in 0..1, and for ContextColor
 * values also keeps the profile name and raw components. parse picks a branch by prefix: hex
 * literals are split into bytes, sc# literals pass their linear values through gamma, and
 * ContextColor literals go to the Profiles callback with naive as the fallback. An unrecognised or
 * malformed string yields null rather than an exception.
 */
package stirling.software.officeconvert.topdf.xps;

import stirling.software.officeconvert.topdf.io.OfficeZip;

/**
 * XPS colours: hex sRGB literals, scRGB ("sc#") literals and ContextColor literals. ContextColor
 * components are converted through the supplied profile converter; the naive per-component
 * formulas are the fallback when no converter is given or it yields no result.
 */
record XpsColor(float alpha, float[] rgb, String profile, float[] components) {

    /**
     * Opaque black; profile and components stay null, as they do for every colour that is not
     * ContextColor.
     */
    static final XpsColor BLACK = new XpsColor(1f, new float[] {0f, 0f, 0f}, null, null);

    /** Delegates ContextColor conversion to a colour engine without coupling this class to it. */
    interface Profiles {
        /**
         * Returning null means no conversion, and parse then uses naive instead.
         */
        float[] toRgb(String profile, float[] components);
    }

    static XpsColor parse(String raw, Profiles profiles) {
        return parse(raw, null, profiles);
    }

    static XpsColor parse(String raw, String callerPart, Profiles profiles) {
        if (raw == null) {
            return null;
        }
        raw = raw.strip();
        if (raw.startsWith("#")) {
            String s = raw.substring(1);
            try {
                long v = Long.parseLong(s, 16);
                // Eight digits are AARRGGBB: "#80FF0000" gives alpha 128/255, about 0.502, and rgb
                // (1, 0, 0).
                if (s.length() == 8) {
                    return new XpsColor((v >> 24 & 0xff) / 255f,
                            new float[] {(v >> 16 & 0xff) / 255f, (v >> 8 & 0xff) / 255f,
                                (v & 0xff) / 255f}, null, null);
                }
                if (s.length() == 6) {
                    return new XpsColor(1f, new float[] {(v >> 16 & 0xff) / 255f,
                        (v >> 8 & 0xff) / 255f, (v & 0xff) / 255f}, null, null);
                }
                // Any other digit count, such as three-digit shorthand, is rejected.
                return null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (raw.regionMatches(true, 0, "sc#", 0, 3)) {
            double[] value = XpsXml.numbers(raw.substring(3));
            // With four numbers the first is alpha, which is only clamped; the rest are linear and
            // go through gamma, so 1, 0.5, 0, 0 gives red of about 0.735.
            if (value.length == 4) {
                return new XpsColor(clamp(value[0]), new float[] {gamma(value[1]),
                    gamma(value[2]), gamma(value[3])}, null, null);
            }
            if (value.length == 3) {
                return new XpsColor(1f, new float[] {gamma(value[0]), gamma(value[1]),
                    gamma(value[2])}, null, null);
            }
            return null;
        }
        if (raw.startsWith("ContextColor")) {
            raw = raw.substring("ContextColor".length()).strip();
            int space = raw.indexOf(' ');
            if (space < 0) {
                return null;
            }
            String profile = raw.substring(0, space);
            // The profile name is resolved relative to the calling part; if resolution gives null,
            // the name stays as written.
            if (callerPart != null) {
                String resolved = OfficeZip.resolve(callerPart, profile);
                if (resolved != null) {
                    profile = resolved;
                }
            }
            double[] value = XpsXml.numbers(raw.substring(space + 1));
            // Alpha plus at least one component is required, so components always has one or more
            // entries.
            if (value.length < 2) {
                return null;
            }
            float[] components = new float[value.length - 1];
            for (int i = 0; i < components.length; i++) {
                components[i] = clamp(value[i + 1]);
            }
            float[] rgb = profiles == null ? null : profiles.toRgb(profile, components);
            if (rgb == null) {
                rgb = naive(components);
            }
            return new XpsColor(clamp(value[0]), rgb, profile, components);
        }
        return null;
    }

    /** Per-component fallback, used when the profile conversion gives no result. */
    static float[] naive(float[] components) {
        return switch (components.length) {
            case 1 -> new float[] {components[0], components[0], components[0]};
            case 3 -> new float[] {components[0], components[1], components[2]};
            // Four components are read as C, M, Y, K: {0, 1, 1, 0} gives (1, 0, 0).
            case 4 -> new float[] {
                (1f - components[0]) * (1f - components[3]),
                (1f - components[1]) * (1f - components[3]),
                (1f - components[2]) * (1f - components[3])};
            default -> {
                float sum = 0f;
                for (float v : components) {
                    sum += v;
                }
                // Other counts become a grey of one minus the capped mean: {0.2, 0.4} averages 0.3
                // and gives 0.7.
                float v = 1f - Math.min(1f, sum / components.length);
                yield new float[] {v, v, v};
            }
        };
    }

    XpsColor withAlpha(float value) {
        // The new colour shares the rgb and components arrays with this one.
        return new XpsColor(value, rgb, profile, components);
    }

    static float gamma(double value) {
        // Input is clamped to 0..1 before the sRGB encoding, so out-of-range scRGB values
        // saturate.
        value = Math.max(0, Math.min(1, value));
        return (float) (value <= 0.0031308 ? 12.92 * value
                : 1.055 * Math.pow(value, 1 / 2.4) - 0.055);
    }

    /** IEC 61966-2-1 (sRGB) decoding. */
    static double linear(double value) {
        // Inverse of gamma, but unlike gamma it does not clamp its input.
        return value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
    }

    private static float clamp(double value) {
        return (float) Math.max(0, Math.min(1, value));
    }
}
