/*
 * Writes workbook rows as UTF-8 CSV with CRLF line endings, with one blank line between sheets
 * that have records. Each sheet's records are held in a SpillBuffer, and each record ends in a
 * placeholder keyed by row index and field count. When the sheet is closed, each placeholder
 * becomes trailing commas that widen rows lying inside the named ranges passed at sheet end. Cell
 * text gets an apostrophe when it could be read as a formula, and a field is quoted when it holds
 * separators, quotes, line breaks or edge whitespace.
 */
package stirling.software.officeconvert.csv;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import stirling.software.officeconvert.sheet.CellValue;
import stirling.software.officeconvert.sheet.Row;
import stirling.software.officeconvert.sheet.ScriptMarks;
import stirling.software.officeconvert.sheet.SheetXml;
import stirling.software.officeconvert.sheet.WorkbookSink;
import stirling.software.officeconvert.sink.SpillBuffer;

public final class CsvWriter implements WorkbookSink {

    private static final String EOL = "\r\n";

    /**
     * Signed numeric text such as "-12", "+1,000.5" or "-5%" is exempt from the formula guard.
     */
    private static final Pattern SIGNED_NUMBER =
            Pattern.compile("[+-]\\d[\\d,.\\s]*%?");

    private final Writer out;
    private SpillBuffer sheet;

    /**
     * Set once a sheet has written records, so every later non-empty sheet is preceded by a blank
     * line.
     */
    private boolean anyRecord;

    public CsvWriter(OutputStream stream) {
        this.out = new BufferedWriter(
                new OutputStreamWriter(stream, StandardCharsets.UTF_8));
    }

    @Override
    public void startSheet(SheetSetup setup) throws IOException {
        // Writes out any sheet still open, without padding, before the new buffer replaces it.
        closeSheet(List.of());
        sheet = new SpillBuffer();
    }

    @Override
    public void row(Row row) throws IOException {
        // A row with no cells writes nothing, not even an empty line.
        if (row.cells().isEmpty()) {
            return;
        }
        // Rows that come before any startSheet still get a buffer.
        if (sheet == null) {
            sheet = new SpillBuffer();
        }
        // The TreeMap orders cells by column, and merge keeps the first non-empty value for a
        // repeated column: "" then "x" gives "x", "a" then "b" gives "a".
        TreeMap<Integer, String> byColumn = new TreeMap<>();
        for (Row.Cell c : row.cells()) {
            String value = text(c.value());
            byColumn.merge(
                    c.col(),
                    value,
                    (held, next) -> held.isEmpty() ? next : held);
        }
        StringBuilder sb = new StringBuilder();
        int col = 0;
        for (Map.Entry<Integer, String> e : byColumn.entrySet()) {
            // Empty fields fill gaps, and col ends as the highest column + 1: cells at columns 0
            // and 3 give "a,,,b", which is four fields.
            while (col < e.getKey()) {
                sb.append(col++ == 0 ? "" : ",");
            }
            if (col > 0) {
                sb.append(',');
            }
            field(sb, e.getValue().replace("\0", ""));
            col++;
        }
        sheet.append(sb);
        // Trailing padding is filled in once the sheet's tables are known.
        sheet.placeholder(row.index() + ":" + col);
        sheet.append(EOL);
    }

    /**
     * Number cells use their display text when they have one and skip the formula guard; other
     * non-empty text gets the guard; values with no text fall back to SheetXml.number.
     */
    static String text(CellValue v) {
        if (v.isEmpty()) {
            return "";
        }
        if (v.kind() == CellValue.Kind.NUMBER) {
            return v.text().isEmpty()
                    ? SheetXml.number(v.number())
                    : ScriptMarks.strip(v.text());
        }
        if (!v.text().isEmpty()) {
            return inert(ScriptMarks.strip(v.text()));
        }
        return SheetXml.number(v.number());
    }

    /**
     * "=SUM(A1)" becomes "'=SUM(A1)", while a lone "-" or "+" and a signed number like "-3.5" stay
     * as they are.
     */
    private static String inert(String s) {
        // Quote text a spreadsheet would otherwise read as a formula.
        return !s.isEmpty()
                        && "=+-@\t\r".indexOf(s.charAt(0)) >= 0
                        && !s.equals("-")
                        && !s.equals("+")
                        && !SIGNED_NUMBER.matcher(s).matches()
                ? "'" + s
                : s;
    }

    static void field(StringBuilder sb, String s) {
        // Leading or trailing whitespace also forces quotes; inner quotes are doubled, so a"b is
        // written as "a""b".
        boolean quote = s.indexOf(',') >= 0
                || s.indexOf('"') >= 0
                || s.indexOf('\n') >= 0
                || s.indexOf('\r') >= 0
                || !s.isEmpty()
                        && (Character.isWhitespace(s.charAt(0))
                                || Character.isWhitespace(
                                        s.charAt(s.length() - 1)));
        if (!quote) {
            sb.append(s);
            return;
        }
        sb.append('"').append(s.replace("\"", "\"\"")).append('"');
    }

    @Override
    public void endSheet(WorkbookSink.SheetEnd end) throws IOException {
        closeSheet(end.names());
    }

    private void closeSheet(List<NamedRange> tables) throws IOException {
        if (sheet == null) {
            return;
        }
        // The field is cleared before the copy, so close() cannot close this buffer a second time,
        // and try-with-resources closes it even if the copy fails.
        try (SpillBuffer records = sheet) {
            sheet = null;
            if (records.isEmpty()) {
                return;
            }
            if (anyRecord) {
                out.write(EOL);
            }
            anyRecord = true;
            records.copyTo(out, key -> padding(key, tables));
        }
    }

    /**
     * The first range that contains the row and is wider than it sets the padding: key "4:2" with
     * a range over rows 3-6 and lastCol 4 gives 5 - 2 = 3 commas.
     */
    private static String padding(String key, List<NamedRange> tables) {
        int split = key.indexOf(':');
        int row = Integer.parseInt(key, 0, split, 10);
        int fields = Integer.parseInt(key, split + 1, key.length(), 10);
        for (NamedRange t : tables) {
            if (row >= t.firstRow()
                    && row <= t.lastRow()
                    && t.lastCol() + 1 > fields) {
                return ",".repeat(t.lastCol() + 1 - fields);
            }
        }
        return "";
    }

    @Override
    public void finish(String title, String author) throws IOException {
        // Flushes but does not close the underlying stream.
        closeSheet(List.of());
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // A sheet that was never ended is discarded unwritten, and output is flushed even if that
        // close throws.
        try {
            if (sheet != null) {
                sheet.close();
                sheet = null;
            }
        } finally {
            out.flush();
        }
    }
}
