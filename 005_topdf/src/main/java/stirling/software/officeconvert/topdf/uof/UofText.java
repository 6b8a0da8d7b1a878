package stirling.software.officeconvert.topdf.uof;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/** The text (word-processing) body of a UOF document. */
final class UofText {
    private UofText() {}

    /**
     * The font table: each "字体声明" of the style set's "字体集", from its "标识符" to its
     * "名称" (or, without a name, its "字体族"), unquoted; the first declaration of an id wins.
     */
    static Map<String, String> fonts(Element root) {
        var fonts = new HashMap<String, String>();
        Element set = Uof.path(root, "式样集", "字体集");
        for (Element declaration : Uof.kids(set, "字体声明")) {
            String id = Uof.attr(declaration, "标识符");
            String name = Uof.fontName(Uof.attr(declaration, "名称"));
            if (name == null) {
                name = Uof.fontName(Uof.attr(declaration, "字体族"));
            }
            if (id != null && name != null) {
                fonts.putIfAbsent(id, name);
            }
        }
        return fonts;
    }
}
