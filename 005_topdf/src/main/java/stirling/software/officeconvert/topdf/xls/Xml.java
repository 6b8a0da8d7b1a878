package stirling.software.officeconvert.topdf.xls;

/** Escaping for text written into XML parts. */
final class Xml {
    private Xml() {
    }

    /**
     * Escapes markup characters and quotes, and drops characters XML 1.0 cannot carry, such as
     * control characters other than tab, line feed and carriage return.
     */
    static String text(String s) {
        var out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                default -> {
                    if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF || c == '\t' || c == '\n' || c == '\r') {
                        out.append(c);
                    }
                }
            }
        }
        return out.toString();
    }
}
