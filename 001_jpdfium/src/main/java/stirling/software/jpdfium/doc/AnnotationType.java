package stirling.software.jpdfium.doc;

/** Annotation subtypes, numbered as PDFium's {@code FPDF_ANNOT_*} subtype codes. */
public enum AnnotationType {
    TEXT(1),
    LINK(2),
    FREETEXT(3),
    LINE(4),
    SQUARE(5),
    CIRCLE(6),
    POLYGON(7),
    POLYLINE(8),
    HIGHLIGHT(9),
    UNDERLINE(10),
    SQUIGGLY(11),
    STRIKEOUT(12),
    STAMP(13),
    CARET(14),
    INK(15),
    POPUP(16),
    FILEATTACHMENT(17),
    SOUND(18),
    MOVIE(19),
    WIDGET(20),
    SCREEN(21),
    PRINTERMARK(22),
    TRAPNET(23),
    WATERMARK(24),
    THREED(25),
    RICHMEDIA(26),
    XFAWIDGET(27),
    REDACT(28);

    private final int code;

    AnnotationType(int code) {
        this.code = code;
    }

    /** The type with PDFium subtype {@code code}, or {@code null} for an unknown subtype. */
    public static AnnotationType fromCode(int code) {
        for (AnnotationType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
