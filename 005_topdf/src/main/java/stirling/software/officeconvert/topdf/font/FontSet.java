package stirling.software.officeconvert.topdf.font;

public class FontSet {
}
