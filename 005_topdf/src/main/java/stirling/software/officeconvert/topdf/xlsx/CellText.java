package stirling.software.officeconvert.topdf.xlsx;

/**
 * A cell's content as conditional formatting reads it: its kind, its text, and for a number its
 * value.
 */
record CellText(Kind kind, String plain, double number) {
    enum Kind {
        TEXT,
        NUMBER,
        BOOLEAN,
        ERROR
    }

    static CellText text(String plain) {
        return new CellText(Kind.TEXT, plain, 0);
    }

    static CellText number(double value, String plain) {
        return new CellText(Kind.NUMBER, plain, value);
    }
}
