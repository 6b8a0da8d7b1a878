package stirling.software.officeconvert.pdfa;

/** A PDF/A part and conformance level. */
public enum PdfALevel {
    A1A(1, 'A'),
    A1B(1, 'B'),
    A2A(2, 'A'),
    A2B(2, 'B'),
    A2U(2, 'U'),
    A3A(3, 'A'),
    A3B(3, 'B'),
    A3U(3, 'U'),
    A4(4, ' '),
    A4E(4, 'E'),
    A4F(4, 'F');

    private final int part;
    private final char conformance;

    PdfALevel(int part, char conformance) {
        this.part = part;
        this.conformance = conformance;
    }

    int part() {
        return part;
    }

    /** Levels A and U need the text of every glyph as Unicode. */
    boolean unicode() {
        return conformance == 'A' || conformance == 'U';
    }

    /** Level A needs a tagged, accessible document. */
    boolean tagged() {
        return conformance == 'A';
    }
}
