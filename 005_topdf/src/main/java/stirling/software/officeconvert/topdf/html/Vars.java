package stirling.software.officeconvert.topdf.html;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * CSS custom properties: the scope of --name values an element sees (its own over its parent's),
 * and the substitution of var() references in declaration values.
 */
final class Vars {
    /** Nested var() references deeper than this leave the declaration unresolved. */
    private static final int MAX_DEPTH = 16;
    /** Values longer than this after substitution are dropped, so references cannot blow up. */
    private static final int MAX_CHARS = 16_384;

    private Vars() {}

    /** The custom properties visible to an element; inherited down the tree. */
    static final class Scope {
        private static final Scope ROOT = new Scope(Map.of());
        private final Map<String, String> values;

        private Scope(Map<String, String> values) {
            this.values = values;
        }

        static Scope root() {
            return ROOT;
        }

        String get(String name) {
            return values.get(name);
        }
    }

    /** The parent scope with the declarations' own custom properties added over it. */
    static Scope scope(Scope parent, Map<String, String> declarations) {
        Map<String, String> own = null;
        for (Map.Entry<String, String> e : declarations.entrySet()) {
            if (e.getKey().startsWith("--")) {
                if (own == null) {
                    own = new HashMap<>(parent.values);
                }
                own.put(e.getKey(), e.getValue().strip());
            }
        }
        return own == null ? parent : new Scope(own);
    }

    /**
     * Replaces each var(--name, fallback) in the declarations by its value in the scope, or its
     * fallback; a declaration with a reference that resolves to nothing is removed, as CSS treats
     * it as unset.
     */
    static void resolve(Map<String, String> declarations, Scope scope) {
        for (Iterator<Map.Entry<String, String>> it = declarations.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> e = it.next();
            if (e.getKey().startsWith("--") || !e.getValue().toLowerCase(Locale.ROOT).contains("var(")) {
                continue;
            }
            String value = substitute(e.getValue(), scope, 0);
            if (value == null || value.isBlank() || value.length() > MAX_CHARS) {
                it.remove();
            } else {
                e.setValue(value.strip());
            }
        }
    }

    private static String substitute(String value, Scope scope, int depth) {
        if (depth > MAX_DEPTH) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        int from = 0;
        while (true) {
            int at = value.toLowerCase(Locale.ROOT).indexOf("var(", from);
            if (at < 0) {
                return out.append(value, from, value.length()).toString();
            }
            int close = closing(value, at + 4);
            if (close < 0) {
                return null;
            }
            out.append(value, from, at);
            String body = value.substring(at + 4, close);
            int comma = topComma(body);
            String name = (comma < 0 ? body : body.substring(0, comma)).strip();
            String found = scope.get(name);
            String replacement = found != null ? found : comma < 0 ? null : body.substring(comma + 1).strip();
            if (replacement == null) {
                return null;
            }
            replacement = substitute(replacement, scope, depth + 1);
            if (replacement == null || out.length() + replacement.length() > MAX_CHARS) {
                return null;
            }
            out.append(replacement);
            from = close + 1;
        }
    }

    /** The index of the parenthesis closing the one before start, or -1. */
    private static int closing(String s, int start) {
        int depth = 1;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private static int topComma(String s) {
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                return i;
            }
        }
        return -1;
    }
}
