package stirling.software.officeconvert.topdf.pdf;

public class Fill {
}
