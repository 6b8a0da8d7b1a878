package stirling.software.officeconvert.topdf.pdf;

import java.awt.Color;

/** A paint for the inside of a shape: one colour (its alpha is the opacity), or a gradient. */
public record Fill(Color color, Gradient gradient) {

    public static Fill solid(Color color) {
        return new Fill(color, null);
    }

    public static Fill of(Gradient gradient) {
        return new Fill(null, gradient);
    }
}
