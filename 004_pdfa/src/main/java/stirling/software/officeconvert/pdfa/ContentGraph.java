/*
 * Collects, page by page in order, the content-bearing objects of a document and the resource
 * dictionaries and Type 3 fonts they reach. of adds a node for each page, scans that page's
 * resources, then adds its annotation appearance streams. scan and stream call each other: scan
 * finds form XObjects, stream patterns, soft-mask groups and Type 3 glyph procedures, and stream
 * records a node and then scans the resources that node draws with. Identity sets make each stream
 * owner and each resource dictionary count once, which also ends cycles. MAX_DEPTH caps the
 * recursion. The results are read through the accessors after of returns.
 */
package stirling.software.officeconvert.pdfa;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Every content stream of a document with the resources it draws with: pages, the form XObjects,
 * tiling patterns and annotation appearances they reach, and the glyph procedures of Type 3 fonts.
 * Each stream owner is listed once, under the first page that reaches it.
 */
final class ContentGraph {

    /**
     * FORM also covers soft-mask group streams found through an ExtGState's /SMask /G.
     */
    enum Kind { PAGE, FORM, PATTERN, APPEARANCE, GLYPH }

    /**
     * One content-bearing object.
     *
     * @param kind what it is
     * @param owner the page dictionary, or the stream itself
     * @param streams the content streams, in order
     * @param resources the resources it draws with: its own or, where it has none, the inherited ones
     * @param page the index of the first page that reaches it
     */
    record Node(Kind kind, COSDictionary owner, List<COSStream> streams, COSDictionary resources,
            int page) {}

    /**
     * The deepest stream and scan nesting followed; anything deeper is left out without an error.
     */
    private static final int MAX_DEPTH = 64;

    /**
     * Nodes in the order found: each page, then what its resources reach, then its appearances.
     */
    private final List<Node> nodes = new ArrayList<>();
    /**
     * Kept by identity, so distinct dictionaries with equal content each stay.
     */
    private final Set<COSDictionary> resources = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Insertion order keeps the fonts in the order found, and each font keeps the resources where
     * it was first seen.
     */
    private final Map<COSDictionary, COSDictionary> type3 = new LinkedHashMap<>();
    /**
     * Page dictionaries and streams that already have a node; a form shared by several pages gets
     * one node under the first of them.
     */
    private final Set<COSDictionary> owners = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Resource dictionaries already scanned; a dictionary shared by many pages is scanned once.
     */
    private final Set<COSDictionary> scanned = Collections.newSetFromMap(new IdentityHashMap<>());

    private ContentGraph() {}

    static ContentGraph of(PDDocument doc) {
        ContentGraph g = new ContentGraph();
        int index = 0;
        for (PDPage page : doc.getPages()) {
            COSDictionary dict = page.getCOSObject();
            // Null when the page has no resources; scan then does nothing.
            COSDictionary res = page.getResources() == null ? null : page.getResources().getCOSObject();
            // A page dictionary that appears twice in the page tree gets one node.
            if (g.owners.add(dict)) {
                g.nodes.add(new Node(Kind.PAGE, dict, contents(dict), res, index));
            }
            // Resources are scanned before the annotations, so anything reached both ways is
            // listed as what the resources found.
            g.scan(res, index, 0);
            COSArray annots = array(dict.getDictionaryObject(COSName.ANNOTS));
            // A missing or non-array /Annots gives null, and the loop does not run.
            for (int i = 0; annots != null && i < annots.size(); i++) {
                COSDictionary annot = dict(annots.getObject(i));
                COSDictionary ap = annot == null ? null : dict(annot.getDictionaryObject(COSName.AP));
                if (ap == null) {
                    continue;
                }
                // Each appearance entry is either a stream or a dictionary of appearance-state
                // streams.
                for (COSBase v : ap.getValues()) {
                    COSBase d = v instanceof COSObject o ? o.getObject() : v;
                    if (d instanceof COSStream s) {
                        // An appearance stream without its own /Resources draws with the page's
                        // resources.
                        g.stream(Kind.APPEARANCE, s, res, index, 0);
                    } else if (d instanceof COSDictionary states) {
                        for (COSBase state : states.getValues()) {
                            if ((state instanceof COSObject o ? o.getObject() : state)
                                    instanceof COSStream s) {
                                g.stream(Kind.APPEARANCE, s, res, index, 0);
                            }
                        }
                    }
                }
            }
            // index counts every page, repeats included, so Node.page follows the order of the
            // page tree.
            index++;
        }
        return g;
    }

    List<Node> nodes() {
        return nodes;
    }

    /** Every resource dictionary reached, each once. */
    Set<COSDictionary> resources() {
        return resources;
    }

    /** Every Type 3 font reached, with the resources dictionary it was found in. */
    Map<COSDictionary, COSDictionary> type3Fonts() {
        return type3;
    }

    private void stream(Kind kind, COSStream s, COSDictionary inherited, int page, int depth) {
        // Both checks return without a node: too deep, or the stream already has one.
        if (depth > MAX_DEPTH || !owners.add(s)) {
            return;
        }
        COSDictionary own = dict(s.getDictionaryObject(COSName.RESOURCES));
        // The stream's own /Resources win over those it inherits.
        COSDictionary res = own != null ? own : inherited;
        nodes.add(new Node(kind, s, List.of(s), res, page));
        // stream adds one to the depth and scan passes it on unchanged, so each level of nesting
        // adds one.
        scan(res, page, depth + 1);
    }

    private void scan(COSDictionary res, int page, int depth) {
        if (res == null || depth > MAX_DEPTH || !scanned.add(res)) {
            return;
        }
        resources.add(res);
        COSDictionary xobjects = dict(res.getDictionaryObject(COSName.XOBJECT));
        if (xobjects != null) {
            for (COSBase v : xobjects.getValues()) {
                // Only Form XObjects are followed; images carry no content stream.
                if (dict(v) instanceof COSStream s && COSName.FORM.equals(s.getCOSName(COSName.SUBTYPE))) {
                    stream(Kind.FORM, s, res, page, depth);
                }
            }
        }
        COSDictionary patterns = dict(res.getDictionaryObject(COSName.PATTERN));
        if (patterns != null) {
            for (COSBase v : patterns.getValues()) {
                // Only stream patterns are followed; a pattern that is a plain dictionary is
                // skipped.
                if (dict(v) instanceof COSStream s) {
                    stream(Kind.PATTERN, s, res, page, depth);
                }
            }
        }
        COSDictionary states = dict(res.getDictionaryObject(COSName.EXT_G_STATE));
        if (states != null) {
            for (COSBase v : states.getValues()) {
                COSDictionary gs = dict(v);
                COSDictionary mask = gs == null ? null : dict(gs.getDictionaryObject(COSName.SMASK));
                // The soft mask's /G group is a form stream and is listed as FORM.
                if (mask != null && dict(mask.getDictionaryObject(COSName.G)) instanceof COSStream s) {
                    stream(Kind.FORM, s, res, page, depth);
                }
            }
        }
        COSDictionary fonts = dict(res.getDictionaryObject(COSName.FONT));
        if (fonts != null) {
            for (COSBase v : fonts.getValues()) {
                COSDictionary font = dict(v);
                // Only Type 3 fonts, each once, so type3 keeps the resources of the first
                // sighting.
                if (font == null || !COSName.TYPE3.equals(font.getCOSName(COSName.SUBTYPE))
                        || type3.containsKey(font)) {
                    continue;
                }
                type3.put(font, res);
                COSDictionary own = dict(font.getDictionaryObject(COSName.RESOURCES));
                // Glyph procedures draw with the font's own /Resources, else with the dictionary
                // the font was found in.
                COSDictionary glyphRes = own != null ? own : res;
                COSDictionary procs = dict(font.getDictionaryObject(COSName.CHAR_PROCS));
                if (procs != null) {
                    for (COSBase p : procs.getValues()) {
                        if (dict(p) instanceof COSStream s) {
                            stream(Kind.GLYPH, s, glyphRes, page, depth);
                        }
                    }
                }
            }
        }
    }

    /**
     * /Contents may be one stream or an array; entries that are not streams are skipped, and a
     * missing entry gives an empty list.
     */
    private static List<COSStream> contents(COSDictionary page) {
        COSBase c = page.getDictionaryObject(COSName.CONTENTS);
        List<COSStream> out = new ArrayList<>();
        if (c instanceof COSStream s) {
            out.add(s);
        } else if (c instanceof COSArray a) {
            for (int i = 0; i < a.size(); i++) {
                if (a.getObject(i) instanceof COSStream s) {
                    out.add(s);
                }
            }
        }
        return out;
    }

    /** The dictionary a value is or refers to, or null. */
    static COSDictionary dict(COSBase b) {
        // Follows one indirect reference before checking the type.
        COSBase d = b instanceof COSObject o ? o.getObject() : b;
        return d instanceof COSDictionary dict ? dict : null;
    }

    /** The array a value is or refers to, or null. */
    static COSArray array(COSBase b) {
        COSBase a = b instanceof COSObject o ? o.getObject() : b;
        return a instanceof COSArray array ? array : null;
    }
}
