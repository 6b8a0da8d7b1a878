/*
 * Converts the conditional formatting of one HSSF sheet into SpreadsheetML conditionalFormatting
 * markup, and collects the differential styles that the emitted rules reference. sheet walks each
 * record block and converts each rule in two ways: rule handles cell-value comparisons with
 * constant operands from the raw records, and scale handles color scales, data bars and icon sets
 * through POI's usermodel API. The dxf map, rule count, priority counter and skipped tally persist
 * across calls on one instance. As a result, priorities keep rising from sheet to sheet, and
 * styles() returns every dxf referenced by all earlier sheet calls. Rules that fail, go past
 * MAX_RULES or cannot be expressed are counted in skipped and not emitted.
 */
package stirling.software.officeconvert.topdf.xls;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.hssf.record.CFRuleBase;
import org.apache.poi.hssf.record.aggregates.CFRecordsAggregate;
import org.apache.poi.hssf.record.cf.BorderFormatting;
import org.apache.poi.hssf.record.cf.FontFormatting;
import org.apache.poi.hssf.record.cf.PatternFormatting;
import org.apache.poi.hssf.usermodel.HSSFConditionalFormattingRule;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.formula.ptg.BoolPtg;
import org.apache.poi.ss.formula.ptg.IntPtg;
import org.apache.poi.ss.formula.ptg.NumberPtg;
import org.apache.poi.ss.formula.ptg.ParenthesisPtg;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.formula.ptg.StringPtg;
import org.apache.poi.ss.formula.ptg.UnaryMinusPtg;
import org.apache.poi.ss.formula.ptg.UnaryPlusPtg;
import org.apache.poi.ss.usermodel.ConditionType;
import org.apache.poi.ss.usermodel.ConditionalFormattingThreshold;
import org.apache.poi.ss.usermodel.ExtendedColor;
import org.apache.poi.ss.util.CellRangeAddress;

/** Converts HSSF conditional formatting into SpreadsheetML markup. */
final class CondFormats {
    /**
     * Cap on rules emitted over all sheet calls on this instance; once it is reached, the
     * remaining rules are only added to skipped.
     */
    static final int MAX_RULES = 10_000;

    /**
     * Indexed by the HSSF comparison operator byte, so operator 5 gives greaterThan; index 0 is
     * null, and rule's range check rejects it.
     */
    private static final String[] OPERATORS = {null, "between", "notBetween", "equal",
            "notEqual", "greaterThan", "lessThan", "greaterThanOrEqual", "lessThanOrEqual"};
    /**
     * Border style codes by position; side drops code 0 and any code past the last entry.
     */
    private static final String[] BORDERS = {"none", "thin", "medium", "dashed", "dotted",
            "thick", "double", "hair", "mediumDashed", "dashDot", "mediumDashDot",
            "dashDotDot", "mediumDashDotDot", "slantDashDot"};
    /**
     * Fill pattern codes by position; fill treats 0 as an explicit no-fill and rejects codes past
     * the end.
     */
    private static final String[] PATTERNS = {"none", "solid", "mediumGray", "darkGray",
            "lightGray", "darkHorizontal", "darkVertical", "darkDown", "darkUp", "darkGrid",
            "darkTrellis", "lightHorizontal", "lightVertical", "lightDown", "lightUp",
            "lightGrid", "lightTrellis", "gray125", "gray0625"};
    /**
     * Maps each distinct dxf XML string to its id. Insertion order is kept, so the position at
     * which styles writes an entry equals the id it was given.
     */
    private final Map<String, Integer> dxfs = new LinkedHashMap<>();
    private int rules;
    /**
     * Pre-incremented before use, so the first emitted rule gets priority 1, and numbering
     * continues across sheets.
     */
    private int priority;
    /**
     * Counts every rule not emitted, whatever the reason.
     */
    int skipped;

    /**
     * Returns the concatenated conditionalFormatting elements for the sheet, or an empty string
     * when no rule converts.
     */
    String sheet(HSSFSheet sheet) throws InterruptedIOException {
        var list = sheet.getSheet().getConditionalFormattingTable();
        var xml = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            // Checks for interruption only at blocks 0, 256, 512 and so on, which keeps the check
            // cheap on sheets with many blocks.
            if ((i & 255) == 0) {
                SheetPart.stopIfInterrupted();
            }
            CFRecordsAggregate block = list.get(i);
            if (rules >= MAX_RULES) {
                skipped += block.getNumberOfRules();
                continue;
            }
            // A block with no usable range cannot be placed, so all of its rules count as skipped.
            String ref = sqref(block.getHeader().getCellRanges());
            if (ref == null) {
                skipped += block.getNumberOfRules();
                continue;
            }
            var body = new ArrayList<String>();
            for (int rule = 0; rule < block.getNumberOfRules(); rule++) {
                // The cap can be hit partway through a block; for example, a block of 5 rules that
                // reaches the cap at rule index 2 adds 3 to skipped.
                if (rules >= MAX_RULES) {
                    skipped += block.getNumberOfRules() - rule;
                    break;
                }
                String converted;
                try {
                    // The raw-record path goes first. When it returns null, scale looks up the
                    // same rule by the same block and rule indices through the usermodel.
                    converted = rule(block.getRule(rule));
                    if (converted == null) {
                        converted = scale(sheet, i, rule);
                    }
                } catch (RuntimeException malformed) {
                    // A malformed record makes only this rule count as skipped instead of aborting
                    // the whole sheet.
                    converted = null;
                }
                if (converted == null) {
                    skipped++;
                } else {
                    body.add(converted);
                    rules++;
                }
            }
            // A block whose rules all failed writes no empty element.
            if (!body.isEmpty()) {
                xml.append("<conditionalFormatting sqref=\"").append(ref).append("\">");
                body.forEach(xml::append);
                xml.append("</conditionalFormatting>");
            }
        }
        return xml.toString();
    }

    /** Translate supported non-formula rules through POI's public API. */
    private String scale(HSSFSheet sheet, int block, int rule) {
        HSSFConditionalFormattingRule source;
        // If the usermodel lookup throws, the rule is unsupported and null is returned.
        try {
            var formatting = sheet.getSheetConditionalFormatting().getConditionalFormattingAt(block);
            source = formatting.getRule(rule);
        } catch (RuntimeException malformed) {
            return null;
        }
        // Needs 2 or 3 thresholds, with exactly one color per threshold and only constant
        // threshold types. All cfvo elements are written before all colors.
        if (source.getConditionType() == ConditionType.COLOR_SCALE
                && source.getColorScaleFormatting() != null) {
            var scale = source.getColorScaleFormatting();
            var points = scale.getThresholds();
            var colors = scale.getColors();
            if (points == null || colors == null || points.length < 2
                    || points.length != colors.length || points.length > 3
                    || !constants(points)) {
                return null;
            }
            // priority is incremented only after every check has passed, so rejected rules use up
            // no priority numbers.
            var xml = new StringBuilder("<cfRule type=\"colorScale\" priority=\"")
                    .append(++priority).append("\"><colorScale>");
            for (var point : points) {
                xml.append(cfvo(point));
            }
            for (var color : colors) {
                xml.append(color(color));
            }
            return xml.append("</colorScale></cfRule>").toString();
        }
        if (source.getConditionType() == ConditionType.DATA_BAR
                && source.getDataBarFormatting() != null) {
            var bar = source.getDataBarFormatting();
            if (!constants(new ConditionalFormattingThreshold[]{bar.getMinThreshold(),
                    bar.getMaxThreshold()})) {
                return null;
            }
            // Both widths are clamped to 0..100, and a stored maximum of 0 is read as 90. For
            // example, widthMax 0 gives maxLength 90, and widthMax 150 gives 100.
            int minLength = Math.max(0, Math.min(100, bar.getWidthMin()));
            int maxLength = Math.max(0, Math.min(100, bar.getWidthMax() == 0 ? 90 : bar.getWidthMax()));
            return "<cfRule type=\"dataBar\" priority=\"" + ++priority + "\"><dataBar minLength=\""
                    + minLength + "\" maxLength=\"" + maxLength + "\""
                    + (bar.isIconOnly() ? " showValue=\"0\"" : "") + ">"
                    + cfvo(bar.getMinThreshold()) + cfvo(bar.getMaxThreshold())
                    + color(bar.getColor()) + "</dataBar></cfRule>";
        }
        if (source.getConditionType() == ConditionType.ICON_SET
                && source.getMultiStateFormatting() != null) {
            var icons = source.getMultiStateFormatting();
            var points = icons.getThresholds();
            // The number of thresholds must match the icon count of the set; a three-icon set
            // needs three thresholds.
            if (icons.getIconSet() == null || points == null
                    || points.length != icons.getIconSet().num || !constants(points)) {
                return null;
            }
            var xml = new StringBuilder("<cfRule type=\"iconSet\" priority=\"").append(++priority)
                    .append("\"><iconSet iconSet=\"").append(icons.getIconSet().name).append('"')
                    .append(icons.isReversed() ? " reverse=\"1\"" : "")
                    .append(icons.isIconOnly() ? " showValue=\"0\"" : "").append('>');
            for (var point : points) {
                xml.append(cfvo(point));
            }
            return xml.append("</iconSet></cfRule>").toString();
        }
        return null;
    }

    /**
     * Returns true only when every non-null threshold is min, max, or a number, percent or
     * percentile with a finite value. A formula type or a null type makes it false. Null
     * thresholds pass, because cfvo writes them as min.
     */
    private static boolean constants(ConditionalFormattingThreshold[] points) {
        for (var point : points) {
            if (point == null) {
                continue;
            }
            switch (point.getRangeType()) {
                case MIN, MAX -> {
                    // Minimum and maximum need no value.
                }
                case NUMBER, PERCENT, PERCENTILE -> {
                    if (point.getValue() == null || !Double.isFinite(point.getValue())) {
                        return false;
                    }
                }
                case null, default -> {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A null threshold and any type not listed below both become min. The val attribute is left
     * out when the value is null or not finite.
     */
    private static String cfvo(ConditionalFormattingThreshold point) {
        if (point == null) {
            return "<cfvo type=\"min\"/>";
        }
        String type = switch (point.getRangeType()) {
            case MAX -> "max";
            case NUMBER -> "num";
            case PERCENT -> "percent";
            case PERCENTILE -> "percentile";
            case FORMULA -> "formula";
            default -> "min";
        };
        Double value = point.getValue();
        return "<cfvo type=\"" + type + "\""
                + (value == null || !Double.isFinite(value) ? ""
                : " val=\"" + SheetPart.number(value) + "\"") + "/>";
    }

    /**
     * Tries a themed color first, then RGB, then an indexed palette entry in 0..63; otherwise it
     * falls back to the fixed rgb default. The tint attribute appears only when the tint is
     * nonzero.
     */
    private static String color(ExtendedColor color) {
        if (color == null) {
            return "<color rgb=\"FF638EC6\"/>";
        }
        String tint = color.getTint() == 0.0 ? "" : " tint=\"" + color.getTint() + "\"";
        if (color.isThemed()) {
            return "<color theme=\"" + color.getTheme() + "\"" + tint + "/>";
        }
        byte[] rgb = color.getRGB();
        if (color.isRGB() && rgb != null && rgb.length >= 3) {
            // Masking turns signed bytes into 0..255, so byte -1 prints as FF instead of a
            // negative number; the alpha is always FF.
            return String.format("<color rgb=\"FF%02X%02X%02X\"%s/>", rgb[0] & 0xFF,
                    rgb[1] & 0xFF, rgb[2] & 0xFF, tint);
        }
        if (color.isIndexed() && color.getIndex() >= 0 && color.getIndex() < 64) {
            return "<color indexed=\"" + color.getIndex() + "\"" + tint + "/>";
        }
        return "<color rgb=\"FF638EC6\"/>";
    }

    /**
     * Returns one dxfs element that lists the entries in id order, or an empty string when no
     * cellIs rule was emitted.
     */
    String styles() {
        if (dxfs.isEmpty()) {
            return "";
        }
        var xml = new StringBuilder("<dxfs count=\"").append(dxfs.size()).append("\">");
        dxfs.keySet().forEach(xml::append);
        return xml.append("</dxfs>").toString();
    }

    /**
     * Joins the usable ranges with single spaces, for example "A1:B2 C3". Null entries and ranges
     * with a negative first row or column are dropped. Returns null when none are left.
     */
    private static String sqref(CellRangeAddress[] ranges) {
        var xml = new StringBuilder();
        for (var range : ranges == null ? new CellRangeAddress[0] : ranges) {
            if (range == null || range.getFirstRow() < 0 || range.getFirstColumn() < 0) {
                continue;
            }
            if (!xml.isEmpty()) {
                xml.append(' ');
            }
            xml.append(range.formatAsString());
        }
        return xml.isEmpty() ? null : xml.toString();
    }

    /**
     * Handles only cell-value comparisons that have a valid operator, constant operands and at
     * least one formatting block that yields markup. Every other rule returns null so that the
     * caller tries scale instead.
     */
    private String rule(CFRuleBase rule) {
        if (rule.getConditionType() != CFRuleBase.CONDITION_TYPE_CELL_VALUE_IS) {
            return null;
        }
        byte operator = rule.getComparisonOperation();
        if (operator <= 0 || operator >= OPERATORS.length) {
            return null;
        }
        String first = constant(rule.getParsedExpression1());
        // between and notBetween carry a second formula
        String second = operator <= 2
                ? constant(rule.getParsedExpression2()) : "";
        // For operators other than between and notBetween, second is an empty string and only one
        // formula is written.
        if (first == null || second == null) {
            return null;
        }
        String dxf = dxf(rule);
        if (dxf == null) {
            return null;
        }
        // Identical dxf strings share one id, and a new string gets the current map size; for
        // example, the third distinct dxf gets id 2.
        int id = dxfs.computeIfAbsent(dxf, value -> dxfs.size());
        var xml = new StringBuilder("<cfRule type=\"cellIs\" dxfId=\"").append(id)
                .append("\" priority=\"").append(++priority)
                .append("\" stopIfTrue=\"1\" operator=\"").append(OPERATORS[operator])
                .append("\"><formula>").append(Xml.text(first)).append("</formula>");
        if (operator <= 2) {
            xml.append("<formula>").append(Xml.text(second)).append("</formula>");
        }
        return xml.append("</cfRule>").toString();
    }

    /**
     * Reduces a parsed formula to one literal. Unary plus and parentheses are ignored, each unary
     * minus flips the sign, and a second operand token makes it return null. For example, 5
     * followed by three unary minus tokens gives "-5". Strings are quoted with inner quotes
     * doubled, so a"b becomes "a""b".
     */
    static String constant(Ptg[] tokens) {
        if (tokens == null) {
            return null;
        }
        Ptg value = null;
        boolean negative = false;
        for (var token : tokens) {
            if (token instanceof UnaryMinusPtg) {
                negative = !negative;
            } else if (token instanceof UnaryPlusPtg || token instanceof ParenthesisPtg) {
                continue;
            } else if (value == null) {
                value = token;
            } else {
                return null;
            }
        }
        String literal = switch (value) {
            case IntPtg number -> Integer.toString(number.getValue());
            case NumberPtg number -> Double.isFinite(number.getValue())
                    ? SheetPart.number(number.getValue()) : null;
            // A negated boolean or string has no literal form, so the rule is rejected.
            case BoolPtg bool -> negative ? null : bool.getValue() ? "1" : "0";
            case StringPtg text -> negative ? null
                    : "\"" + text.getValue().replace("\"", "\"\"") + "\"";
            case null, default -> null;
        };
        // A leading minus is toggled instead of prefixed, so negating -2.5 gives 2.5 and never
        // --2.5.
        return literal == null || !negative ? literal : literal.startsWith("-")
                ? literal.substring(1) : "-" + literal;
    }

    /**
     * The builder starts as the 5-character "<dxf>", so a length of 5 means no block produced
     * markup and null is returned.
     */
    private static String dxf(CFRuleBase rule) {
        var xml = new StringBuilder("<dxf>");
        if (rule.containsFontFormattingBlock()) {
            xml.append(font(rule.getFontFormatting()));
        }
        if (rule.containsPatternFormattingBlock()) {
            xml.append(fill(rule, rule.getPatternFormatting()));
        }
        if (rule.containsBorderFormattingBlock()) {
            xml.append(border(rule, rule.getBorderFormatting()));
        }
        return xml.length() == 5 ? null : xml.append("</dxf>").toString();
    }

    /**
     * Writes each flag only when it is both marked as modified and set. A color index outside
     * 0..63 is left out, and underline is written only when StylesPart.underline returns a value.
     */
    private static String font(FontFormatting formatting) {
        var xml = new StringBuilder();
        if (formatting.isFontWeightModified() && formatting.isBold()) {
            xml.append("<b/>");
        }
        if (formatting.isFontStyleModified() && formatting.isItalic()) {
            xml.append("<i/>");
        }
        if (formatting.isFontCancellationModified() && formatting.isStruckout()) {
            xml.append("<strike/>");
        }
        short color = formatting.getFontColorIndex();
        if (color >= 0 && color < 64) {
            xml.append("<color indexed=\"").append(color).append("\"/>");
        }
        String underline = formatting.isUnderlineTypeModified()
                ? StylesPart.underline((byte) formatting.getUnderlineType()) : null;
        if (underline != null) {
            xml.append("<u val=\"").append(underline).append("\"/>");
        }
        return xml.isEmpty() ? "" : "<font>" + xml + "</font>";
    }

    private static String fill(CFRuleBase rule, PatternFormatting formatting) {
        // When the pattern style is not marked as modified, solid (1) is assumed. An explicit
        // pattern 0 writes patternType none.
        int pattern = rule.isPatternStyleModified()
                ? formatting.getFillPattern() : 1;
        if (pattern <= 0 || pattern >= PATTERNS.length) {
            return pattern == 0 && rule.isPatternStyleModified()
                    ? "<fill><patternFill patternType=\"none\"/></fill>" : "";
        }
        String foreground = rule.isPatternColorModified()
                ? indexed("fgColor", formatting.getFillForegroundColor()) : "";
        String background = rule.isPatternBackgroundColorModified()
                ? indexed("bgColor", formatting.getFillBackgroundColor()) : "";
        // A valid pattern with no usable colors writes no fill.
        if (foreground.isEmpty() && background.isEmpty()) {
            return "";
        }
        return "<fill><patternFill patternType=\"" + PATTERNS[pattern] + "\">"
                + foreground + background + "</patternFill></fill>";
    }

    /**
     * Sides are written in left, right, top, bottom order. Each side appears only when it is
     * flagged as modified and has a style code from 1 to 13.
     */
    private static String border(CFRuleBase rule, BorderFormatting formatting) {
        var xml = new StringBuilder();
        String left = rule.isLeftBorderModified() ? side("left",
                formatting.getBorderLeft(), formatting.getLeftBorderColor()) : "";
        String right = rule.isRightBorderModified() ? side("right",
                formatting.getBorderRight(), formatting.getRightBorderColor()) : "";
        String top = rule.isTopBorderModified() ? side("top", formatting.getBorderTop(),
                formatting.getTopBorderColor()) : "";
        String bottom = rule.isBottomBorderModified() ? side("bottom",
                formatting.getBorderBottom(), formatting.getBottomBorderColor()) : "";
        if (left.isEmpty() && right.isEmpty() && top.isEmpty() && bottom.isEmpty()) {
            return "";
        }
        return xml.append("<border>").append(left).append(right).append(top).append(bottom)
                .append("</border>").toString();
    }

    private static String side(String name, int style, int color) {
        if (style <= 0 || style >= BORDERS.length) {
            return "";
        }
        return "<" + name + " style=\"" + BORDERS[style] + "\">"
                + indexed("color", color) + "</" + name + ">";
    }

    /**
     * Only palette indexes 0..63 are written; any other value yields an empty string.
     */
    private static String indexed(String name, int color) {
        return color < 0 || color >= 64 ? "" : "<" + name + " indexed=\"" + color + "\"/>";
    }
}
