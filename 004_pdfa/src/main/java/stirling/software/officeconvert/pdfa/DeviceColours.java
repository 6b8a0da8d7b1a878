package stirling.software.officeconvert.pdfa;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;

/** The device colour operators a repair has written into the content, so the output intent can be made to cover
 * them. */
final class DeviceColours {

    private final Set<String> operators = new LinkedHashSet<>();

    /** Notes that content now uses the device colour operator {@code op} (such as "rg"). */
    void operator(String op) {
        operators.add(op);
    }

    /** Notes the device RGB and CMYK colours the content of the graph and its images use. */
    void scan(ContentGraph graph) throws IOException {
        for (ContentGraph.Node node : graph.nodes()) {
            List<Object> tokens = node.streams().isEmpty() ? List.of()
                    : ContentTokens.salvage(node.streams()).tokens();
            for (int i = 0; i < tokens.size(); i++) {
                if (tokens.get(i) instanceof Operator op) {
                    String name = op.getName();
                    if (name.equalsIgnoreCase("cs") && i > 0 && tokens.get(i - 1) instanceof COSName space) {
                        space(space);
                    } else if (name.equalsIgnoreCase("rg") || name.equalsIgnoreCase("k")) {
                        operator(name.toLowerCase());
                    } else if (name.equals("BI") && op.getImageParameters() != null) {
                        space(op.getImageParameters().getDictionaryObject(COSName.CS, COSName.COLORSPACE));
                    }
                }
            }
        }
        for (COSDictionary res : graph.resources()) {
            COSDictionary xobjects = ContentGraph.dict(res.getDictionaryObject(COSName.XOBJECT));
            for (COSBase x : xobjects == null ? List.<COSBase>of() : xobjects.getValues()) {
                if (ContentGraph.dict(x) instanceof COSStream image && COSName.IMAGE.equals(image.getItem(COSName.SUBTYPE))) {
                    space(image.getDictionaryObject(COSName.COLORSPACE));
                }
            }
        }
    }

    private void space(COSBase space) {
        if (COSName.DEVICERGB.equals(space) || COSName.getPDFName("RGB").equals(space)) {
            operator("rg");
        } else if (COSName.DEVICECMYK.equals(space) || COSName.getPDFName("CMYK").equals(space)) {
            operator("k");
        }
    }

    /** Whether content draws in DeviceCMYK. */
    boolean cmyk() {
        return operators.contains("k") || operators.contains("K");
    }

    /** Whether content draws in DeviceRGB. */
    boolean rgb() {
        return operators.contains("rg") || operators.contains("RG");
    }
}
