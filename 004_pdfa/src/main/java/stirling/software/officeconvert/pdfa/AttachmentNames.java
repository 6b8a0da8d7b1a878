/*
 * Adds retained file specification dictionaries to the catalog's EmbeddedFiles name tree. It first
 * reads every name/spec pair already in the tree, then adds each retained spec that is not yet
 * present under a free name. Only when something was added does it replace the tree with one flat
 * node holding every entry, and it creates a names dictionary if the catalog has none.
 */
package stirling.software.officeconvert.pdfa;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;

/**
 * Indexes the document-level embedded files via the PDFBox name-tree wrapper and merges
 * in the retained ones, rebuilding the tree when something was added.
 */
final class AttachmentNames {

	private AttachmentNames() {
	}

	static void retain(PDDocument doc, List<COSDictionary> retained) throws IOException {
		if (retained.isEmpty()) {
			return;
		}
		PDDocumentNameDictionary names = doc.getDocumentCatalog().getNames();
		if (names == null) {
			names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
		}
		Map<String, PDComplexFileSpecification> files = new TreeMap<>();
		// Membership is by object identity, so two distinct specs with equal contents are both
		// kept.
		Set<COSDictionary> listed = Collections.newSetFromMap(new IdentityHashMap<>());
		collect(names.getCOSObject().getCOSDictionary(COSName.EMBEDDED_FILES), files, listed);
		// A retained spec may already be listed under another name;
		// don't add it a second time.
		boolean changed = false;
		for (COSDictionary spec : retained) {
			// `add` returns false for a spec already in the tree under any name, which skips the
			// duplicate.
			if (listed.add(spec)) {
				put(files, EmbeddedFiles.fileName(spec), spec);
				changed = true;
			}
		}
		if (!changed) {
			return;
		}
		// The TreeMap hands `setNames` its keys in sorted order, which name trees require. Any
		// Kids structure in the old tree is replaced by this single node.
		PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
		tree.setNames(files);
		names.setEmbeddedFiles(tree);
		doc.getDocumentCatalog().setNames(names);
	}

	/**
	 * Does a breadth-first walk from the root through Kids. It skips nodes that Visits reports as
	 * already seen, so shared or cyclic kids are read only once.
	 */
	static void collect(
			COSDictionary root, Map<String, PDComplexFileSpecification> files,
			Set<COSDictionary> listed)
			throws IOException {
		if (root == null) {
			return;
		}
		Visits visits = new Visits();
		ArrayDeque<COSDictionary> pending = new ArrayDeque<>();
		pending.add(root);
		while (!pending.isEmpty()) {
			COSDictionary node = pending.removeFirst();
			if (!visits.first(node)) {
				continue;
			}
			COSArray entries = ContentGraph.array(node.getDictionaryObject(COSName.NAMES));
			if (entries != null) {
				// Names holds key/value pairs. A trailing key with no value is ignored because `i
				// + 1` must be in range.
				for (int i = 0; i + 1 < entries.size(); i += 2) {
					COSDictionary spec = ContentGraph.dict(entries.getObject(i + 1));
					// Pairs whose key is not a string or whose value is not a dictionary are
					// skipped.
					if (entries.getObject(i) instanceof COSString key && spec != null) {
						put(files, key.getString(), spec);
						listed.add(spec);
					}
				}
			}
			COSArray kids = ContentGraph.array(node.getDictionaryObject(COSName.KIDS));
			if (kids != null) {
				for (int i = 0; i < kids.size(); i++) {
					COSDictionary child = ContentGraph.dict(kids.getObject(i));
					if (child != null) {
						pending.add(child);
					}
				}
			}
		}
	}

	// Adds the spec under a free name, suffixing " (n)" on clashes; skips it if the same spec already holds a candidate name
	private static void put(
			Map<String, PDComplexFileSpecification> files, String name, COSDictionary spec
	) {
		// For example, if "a.pdf" and "a.pdf (2)" belong to other specs, the loop tries "a.pdf
		// (2)" and then stores the spec as "a.pdf (3)".
		String unique = name;
		int suffix = 2;
		while (files.containsKey(unique)) {
			// Identity comparison stops the same spec from being stored again under a suffixed
			// name.
			if (files.get(unique).getCOSObject() == spec) {
				return;
			}
			unique = name + " (" + suffix + ")";
			suffix++;
		}
		files.put(unique, new PDComplexFileSpecification(spec));
	}

}
