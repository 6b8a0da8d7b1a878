package stirling.software.officeconvert.topdf.io;

public class DecodedPicture {
}
