package stirling.software.officeconvert.extract;

import java.awt.geom.GeneralPath;

/** A glyph drawn as a shape: its outline in points on the baseline, its colour and a key naming the drawing. */
public record IconShape(GeneralPath outline, int rgb, String key) {}
