package stirling.software.officeconvert.table;

/** One extracted text cell. */
public record ExtractedCell(int row, int col, int rowSpan, int colSpan, String text, CellStyle style) {}
