/*
 * Resolves named destinations for one document, first by descending the Dests name tree in the
 * catalog's Names dictionary and then, if that gives nothing, through the catalog's Dests
 * dictionary. Results are cached per name, null included, and each visited tree node is read once
 * and cached by dictionary identity together with any failure met while reading it. One step
 * budget covers every lookup made on an instance, so an oversized tree ends in an IOException
 * instead of an endless search.
 */
package stirling.software.officeconvert.extract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDestinationDictionary;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

final class NamedDestinations {
    /**
     * Maximum number of kid checks across all lookups on one instance; the counter is never reset.
     */
    static final long MAX_STEPS = 20_000_000L;

    private final PDDocumentCatalog catalog;
    private final Map<String, PDPageDestination> found = new HashMap<>();
    private final Map<COSDictionary, Node> nodes = new IdentityHashMap<>();
    private long steps;

    NamedDestinations(PDDocument document) {
        this.catalog = document.getDocumentCatalog();
    }

    PDPageDestination find(String name) throws IOException {
        // containsKey, not a null check, so names already found missing are not searched again.
        if (found.containsKey(name)) {
            return found.get(name);
        }
        PDPageDestination dest = fromTree(name);
        if (dest == null) {
            PDDocumentNameDestinationDictionary dests = catalog.getDests();
            if (dests != null) {
                dest = (PDPageDestination) dests.getDestination(name);
            }
        }
        found.put(name, dest);
        return dest;
    }

    private PDPageDestination fromTree(String name) throws IOException {
        PDDocumentNameDictionary names = catalog.getNames();
        PDNameTreeNode<PDPageDestination> node = names == null ? null : names.getDests();
        // Tracks dictionaries on the current descent by identity; meeting one twice means the tree
        // refers back to itself.
        Set<COSDictionary> path = Collections.newSetFromMap(new IdentityHashMap<>());
        while (node != null) {
            if (!path.add(node.getCOSObject())) {
                throw new IOException("The named destination tree loops");
            }
            Node inspected = node(node);
            // A node with a Names array is treated as a leaf: the answer is its own entry or null,
            // and its kids are not looked at.
            if (inspected.names != null) {
                return inspected.names.get(name);
            }
            node = inspected.next(name, this);
        }
        return null;
    }

    private Node node(PDNameTreeNode<PDPageDestination> tree) throws IOException {
        Node node = nodes.get(tree.getCOSObject());
        if (node == null) {
            node = new Node(tree);
            nodes.put(tree.getCOSObject(), node);
        }
        // A node whose reading failed throws the same exception on every later visit.
        node.rethrow();
        return node;
    }

    private void step() throws IOException {
        if (++steps > MAX_STEPS) {
            throw new IOException("The named destination tree is too large to search");
        }
    }

    private static final class Node {
        private Map<String, PDPageDestination> names;
        private List<Kid> kids;
        private IOException ioFailure;
        private RuntimeException failure;

        Node(PDNameTreeNode<PDPageDestination> tree) {
            try {
                names = tree.getNames();
                if (names == null) {
                    List<PDNameTreeNode<PDPageDestination>> children = tree.getKids();
                    if (children != null) {
                        kids = new ArrayList<>(children.size());
                        for (PDNameTreeNode<PDPageDestination> child : children) {
                            kids.add(new Kid(child, child.getLowerLimit(), child.getUpperLimit()));
                        }
                    }
                }
            } catch (IOException e) {
                ioFailure = e;
            } catch (RuntimeException e) {
                failure = e;
            }
        }

        void rethrow() throws IOException {
            if (ioFailure != null) {
                throw ioFailure;
            }
            if (failure != null) {
                throw failure;
            }
        }

        PDNameTreeNode<PDPageDestination> next(String name, NamedDestinations owner)
                throws IOException {
            // Only the first kid whose limits admit the name is followed; if that branch lacks the
            // name the tree search returns null without trying other kids.
            if (kids == null) {
                return null;
            }
            for (Kid kid : kids) {
                owner.step();
                if (kid.holds(name)) {
                    return kid.node;
                }
            }
            return null;
        }
    }

    private record Kid(PDNameTreeNode<PDPageDestination> node, String lower, String upper) {
        boolean holds(String name) {
            // Missing or inverted limits count as admitting any name; otherwise the name must fall
            // between the limits in String.compareTo order, bounds included.
            return upper == null
                    || lower == null
                    || upper.compareTo(lower) < 0
                    || (lower.compareTo(name) <= 0 && upper.compareTo(name) >= 0);
        }
    }
}
