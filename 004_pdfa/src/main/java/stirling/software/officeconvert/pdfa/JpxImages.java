package stirling.software.officeconvert.pdfa;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;

/** Colour-space facts the JPEG 2000 rewrites need. */
final class JpxImages {

    private JpxImages() {}

    /** The colour components one sample of the space carries: one for gray, Indexed and Separation, three for RGB and
     * Lab, four for CMYK, the profile's N for ICCBased and the colorant count for DeviceN; 0 when unknown. */
    static int components(COSBase colourSpace) {
        COSBase space = colourSpace instanceof COSObject o ? o.getObject() : colourSpace;
        if (space instanceof COSName name) {
            return switch (name.getName()) {
                case "DeviceGray", "CalGray", "G", "Indexed", "I", "Separation" -> 1;
                case "DeviceRGB", "CalRGB", "RGB", "Lab" -> 3;
                case "DeviceCMYK", "CMYK" -> 4;
                default -> 0;
            };
        }
        if (!(space instanceof COSArray a) || a.size() == 0 || !(a.getObject(0) instanceof COSName family)) {
            return 0;
        }
        return switch (family.getName()) {
            case "ICCBased" -> a.size() > 1 && a.getObject(1) instanceof COSStream profile
                    ? Math.max(0, profile.getInt(COSName.N, 0))
                    : 0;
            case "DeviceN" -> a.size() > 1 && a.getObject(1) instanceof COSArray names ? names.size() : 0;
            default -> components(family);
        };
    }
}
