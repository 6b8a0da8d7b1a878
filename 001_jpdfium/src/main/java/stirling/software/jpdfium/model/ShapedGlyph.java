package stirling.software.jpdfium.model;

/**
 * A single shaped glyph.
 *
 * @param glyphId     font-specific glyph index
 * @param advanceX    horizontal advance
 * @param advanceY    vertical advance
 * @param offsetX     horizontal offset from the natural position
 * @param offsetY     vertical offset from the natural position
 * @param cluster     character cluster index (maps back to original string)
 */
public record ShapedGlyph(
    int glyphId,
    float advanceX,
    float advanceY,
    float offsetX,
    float offsetY,
    int cluster
) {}
