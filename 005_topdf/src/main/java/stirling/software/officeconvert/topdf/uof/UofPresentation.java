/*
 * Writes, through UofParts, the presentation part with one slide id and relationship per slide
 * name given, plus the single slide master, blank layout and theme that the slides refer to. The
 * slides themselves must already be added by the caller; write only links to them under
 * ppt/slides. Relative targets in each relationships part resolve from the folder of the part they
 * belong to, which is why the master and layout parts use "../" paths. Since UofParts refuses a
 * part written twice, write can be called only once per package.
 */
package stirling.software.officeconvert.topdf.uof;

import java.io.IOException;
import java.util.List;

/**
 * Writes the presentation-level parts of a converted UOF presentation: the presentation part
 * listing the slides, and the one master, layout and theme every slide uses.
 */
final class UofPresentation {
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
    private static final String NS = " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\""
            + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\""
            + " xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\"";
    private static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";
    private static final String RELS_OPEN = HEAD
            + "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">";
    /**
     * Empty shape tree shared by master and layout: only the group's own properties, with id 1 and
     * no shapes.
     */
    private static final String EMPTY_TREE = "<p:cSld><p:spTree><p:nvGrpSpPr><p:cNvPr id=\"1\" name=\"\"/>"
            + "<p:cNvGrpSpPr/><p:nvPr/></p:nvGrpSpPr><p:grpSpPr/></p:spTree></p:cSld>";

    private UofPresentation() {}

    /** Writes the parts for slides already written under the given names, at the size {cx, cy} in EMU. */
    static void write(UofParts parts, List<String> names, long[] size) throws IOException {
        // The master id list points through rM to the only master; the relationships below use the
        // ids rM, rT and rS1 upward.
        StringBuilder presentation = new StringBuilder(HEAD).append("<p:presentation").append(NS).append(">")
                .append("<p:sldMasterIdLst><p:sldMasterId id=\"2147483648\" r:id=\"rM\"/></p:sldMasterIdLst>");
        StringBuilder rels = new StringBuilder(RELS_OPEN)
                .append(rel("rM", "slideMaster", "slideMasters/slideMaster1.xml"))
                .append(rel("rT", "theme", "theme/theme1.xml"));
        // With no slide names, the slide id list is left out entirely.
        if (!names.isEmpty()) {
            presentation.append("<p:sldIdLst>");
            for (int i = 0; i < names.size(); i++) {
                // Slide ids start at 256, the lowest the format allows.
                presentation.append("<p:sldId id=\"").append(256 + i).append("\" r:id=\"rS").append(i + 1).append("\"/>");
                // Names are file names without extension under ppt/slides, so "slide3" links to
                // slides/slide3.xml. Only names of the form slideN get the slide content type from
                // UofParts; others fall back to application/xml. Slide ids and relationship ids
                // advance together, so the third name gets id 258 and rS3.
                rels.append(rel("rS" + (i + 1), "slide", "slides/" + names.get(i) + ".xml"));
            }
            presentation.append("</p:sldIdLst>");
        }
        // size[0] is the width and size[1] the height, so the array needs at least two elements.
        // The notes size is fixed at 6858000 by 9144000 EMU, which at 914400 EMU per inch is 7.5
        // by 10 inches.
        presentation.append("<p:sldSz cx=\"").append(size[0]).append("\" cy=\"").append(size[1]).append("\"/>")
                .append("<p:notesSz cx=\"6858000\" cy=\"9144000\"/></p:presentation>");
        parts.add("ppt/presentation.xml", presentation.toString());
        parts.add("ppt/_rels/presentation.xml.rels", rels.append("</Relationships>").toString());

        // The colour map ties the background and text roles to the theme's light and dark colours.
        // The layout list names the one layout through rL, and its id follows the master's.
        parts.add("ppt/slideMasters/slideMaster1.xml", HEAD + "<p:sldMaster" + NS + ">" + EMPTY_TREE
                + "<p:clrMap bg1=\"lt1\" tx1=\"dk1\" bg2=\"lt2\" tx2=\"dk2\" accent1=\"accent1\" accent2=\"accent2\""
                + " accent3=\"accent3\" accent4=\"accent4\" accent5=\"accent5\" accent6=\"accent6\" hlink=\"hlink\""
                + " folHlink=\"folHlink\"/>"
                + "<p:sldLayoutIdLst><p:sldLayoutId id=\"2147483649\" r:id=\"rL\"/></p:sldLayoutIdLst></p:sldMaster>");
        parts.add("ppt/slideMasters/_rels/slideMaster1.xml.rels", RELS_OPEN
                + rel("rL", "slideLayout", "../slideLayouts/slideLayout1.xml")
                + rel("rT", "theme", "../theme/theme1.xml") + "</Relationships>");
        // A blank layout that takes its colour mapping from the master.
        parts.add("ppt/slideLayouts/slideLayout1.xml", HEAD + "<p:sldLayout" + NS + " type=\"blank\">"
                + EMPTY_TREE + "<p:clrMapOvr><a:masterClrMapping/></p:clrMapOvr></p:sldLayout>");
        parts.add("ppt/slideLayouts/_rels/slideLayout1.xml.rels", RELS_OPEN
                + rel("rM", "slideMaster", "../slideMasters/slideMaster1.xml") + "</Relationships>");
        parts.add("ppt/theme/theme1.xml", theme());
    }

    private static String rel(String id, String type, String target) {
        return "<Relationship Id=\"" + id + "\" Type=\"" + REL + type + "\" Target=\"" + target + "\"/>";
    }

    /** A plain theme: black on white, Office accent colours, Calibri text. */
    private static String theme() {
        // The twelve scheme colours, written in this order as children of clrScheme.
        String[][] colours = {
            {"dk1", "000000"}, {"lt1", "FFFFFF"}, {"dk2", "44546A"}, {"lt2", "E7E6E6"},
            {"accent1", "4472C4"}, {"accent2", "ED7D31"}, {"accent3", "A5A5A5"}, {"accent4", "FFC000"},
            {"accent5", "5B9BD5"}, {"accent6", "70AD47"}, {"hlink", "0563C1"}, {"folHlink", "954F72"},
        };
        StringBuilder t = new StringBuilder(HEAD)
                .append("<a:theme xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" name=\"Office\">")
                .append("<a:themeElements><a:clrScheme name=\"Office\">");
        for (String[] c : colours) {
            t.append("<a:").append(c[0]).append("><a:srgbClr val=\"").append(c[1]).append("\"/></a:").append(c[0]).append(">");
        }
        // Only the Latin typeface is named; the East Asian and complex-script typefaces are left
        // empty.
        String font = "<a:latin typeface=\"Calibri\"/><a:ea typeface=\"\"/><a:cs typeface=\"\"/>";
        String solid = "<a:solidFill><a:schemeClr val=\"phClr\"/></a:solidFill>";
        // Lines are 6350 EMU wide, half a point at 12700 EMU per point, filled with the
        // placeholder colour phClr.
        String line = "<a:ln w=\"6350\">" + solid + "</a:ln>";
        // Each style list gets three identical entries.
        t.append("</a:clrScheme><a:fontScheme name=\"Office\"><a:majorFont>").append(font)
                .append("</a:majorFont><a:minorFont>").append(font).append("</a:minorFont></a:fontScheme>")
                .append("<a:fmtScheme name=\"Office\"><a:fillStyleLst>").append(solid.repeat(3))
                .append("</a:fillStyleLst><a:lnStyleLst>").append(line.repeat(3))
                .append("</a:lnStyleLst><a:effectStyleLst>").append("<a:effectStyle><a:effectLst/></a:effectStyle>".repeat(3))
                .append("</a:effectStyleLst><a:bgFillStyleLst>").append(solid.repeat(3))
                .append("</a:bgFillStyleLst></a:fmtScheme></a:themeElements></a:theme>");
        return t.toString();
    }
}
