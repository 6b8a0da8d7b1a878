/*
 * Holds one parsed XML element with its parent, its cached document root, its attribute triples
 * and namespace pairs, and links to its children through firstChild, lastChild and nextSibling.
 * The constructor appends each new node to its parent, so building in document order keeps the
 * children in order. Lookups scan the flat arrays linearly.
 */
package stirling.software.officeconvert.topdf.xps;

/**
 * A lightweight, XPath-free XML tree.
 *
 * <p>Namespace-aware lookup is served by a per-element prefix-to-URI table, walked from the
 * element up through its ancestors.
 */
final class XpsElement {

    /**
     * Shared empty array, so elements without attributes or declarations need no array of their
     * own.
     */
    private static final String[] NONE = new String[0];

    private final String namespace;
    private final String localName;
    private final XpsElement parent;
    private final XpsElement root;
    private String[] attributes = NONE; // [ns, local, value] triples
    private String[] namespaces = NONE; // [prefix, uri] pairs

    /** Intrusive child list. */
    XpsElement firstChild;

    XpsElement lastChild;
    XpsElement nextSibling;

    XpsElement(String namespace, String localName, XpsElement parent) {
        this.namespace = namespace;
        this.localName = localName;
        this.parent = parent;
        // The root is copied from the parent, so root() needs no walk up the tree.
        this.root = parent == null ? this : parent.root;
        if (parent != null) {
            // Appending through lastChild takes constant time; firstChild is set only for the
            // first child.
            if (parent.lastChild == null) {
                parent.firstChild = this;
            } else {
                parent.lastChild.nextSibling = this;
            }
            parent.lastChild = this;
        }
    }

    void attributes(String[] triples) {
        this.attributes = triples.length == 0 ? NONE : triples;
    }

    void namespaces(String[] pairs) {
        this.namespaces = pairs.length == 0 ? NONE : pairs;
    }

    String getLocalName() {
        return localName;
    }

    String getNamespaceURI() {
        return namespace;
    }

    XpsElement getParent() {
        return parent;
    }

    /** The document root. */
    XpsElement root() {
        return root;
    }

    /** Value of an unprefixed (no-namespace) attribute, or null. */
    String value(String localName) {
        for (int i = 0; i < attributes.length; i += 3) {
            if (attributes[i] == null && attributes[i + 1].equals(localName)) {
                return attributes[i + 2];
            }
        }
        return null;
    }

    String getAttribute(String name) {
        String value = value(name);
        // A missing attribute comes back as "", as in DOM's getAttribute.
        return value == null ? "" : value;
    }

    String getAttributeNS(String namespace, String localName) {
        for (int i = 0; i < attributes.length; i += 3) {
            // The namespace argument must not be null, since equals is called on it; stored null
            // namespaces never match.
            if (namespace.equals(attributes[i]) && attributes[i + 1].equals(localName)) {
                return attributes[i + 2];
            }
        }
        return "";
    }

    /** x:Key value, matched by its namespace URI rather than by prefix. */
    String key() {
        for (int i = 0; i < attributes.length; i += 3) {
            // Any namespace URI ending in resourcedictionary-key counts, whatever prefix the
            // document used; the first match wins.
            if ("Key".equals(attributes[i + 1])
                    && attributes[i] != null
                    && attributes[i].endsWith("resourcedictionary-key")) {
                return attributes[i + 2].strip();
            }
        }
        return null;
    }

    /** Resolves a namespace prefix against declarations in scope at this element. */
    String lookupNamespaceURI(String prefix) {
        // A null prefix means the default namespace, which XpsDom stores under "".
        String target = prefix == null ? "" : prefix;
        for (XpsElement node = this; node != null; node = node.parent) {
            String[] ns = node.namespaces;
            for (int i = 0; i < ns.length; i += 2) {
                if (ns[i].equals(target)) {
                    // The nearest declaration wins; one that declares an empty URI returns null,
                    // undeclaring the prefix in this scope.
                    return ns[i + 1].isEmpty() ? null : ns[i + 1];
                }
            }
        }
        return null;
    }

}
