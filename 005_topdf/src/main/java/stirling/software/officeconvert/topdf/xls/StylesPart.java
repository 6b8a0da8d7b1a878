package stirling.software.officeconvert.topdf.xls;

/** Style values translated from BIFF records into their SpreadsheetML forms. */
final class StylesPart {
    private StylesPart() {
    }

    /** The u val for a BIFF underline type, or null for a type SpreadsheetML has no name for. */
    static String underline(byte type) {
        return switch (type) {
            case 0x00 -> "none";
            case 0x01 -> "single";
            case 0x02 -> "double";
            case 0x21 -> "singleAccounting";
            case 0x22 -> "doubleAccounting";
            default -> null;
        };
    }
}
