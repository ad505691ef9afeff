/*
 * Runs after each source is appended to dest. It gathers the source's embedded files from its
 * whole name tree, clones each into dest, renames any name already taken, and rewrites dest's
 * embedded-files tree from the accumulated map. Files the source lists in its catalog's AF array
 * are gathered as well, and dest's AF is set to all of them. Both collections grow across calls,
 * so one instance serves one merge, called in append order.
 */
package org.brarilio.tools.commons.misc;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.PDFCloneUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;

/**
 * Keeps the attachments of every joined source, a name met again as "name (2).ext". The tree
 * PDFMergerUtility appends can hold a name twice, so it is built anew.
 */
public class MergedEmbeddedFiles {

	/**
	 * A TreeMap holds the names in sorted order, in which they go into the tree.
	 */
	private final Map<String, PDComplexFileSpecification> files = new TreeMap<>();
	// files the sources associate with the whole document (PDF/A-3)
	private final COSArray associated = new COSArray();

	public void appended(PDDocument dest, PDDocument src) throws IOException {
		PDDocumentNameDictionary srcNames = src.getDocumentCatalog().getNames();
		Map<String, PDComplexFileSpecification> srcFiles = new LinkedHashMap<>();
		if (srcNames != null && srcNames.getEmbeddedFiles() != null) {
			collect(srcNames.getEmbeddedFiles(), srcFiles, 0);
		}
		if (srcFiles.isEmpty()) {
			return;
		}
		PDFCloneUtility cloner = new PDFCloneUtility(dest) {};
		COSArray srcAssociated = src.getDocumentCatalog().getCOSObject().getCOSArray(COSName.AF);
		for (Map.Entry<String, PDComplexFileSpecification> e : srcFiles.entrySet()) {
			COSDictionary dict = e.getValue().getCOSObject();
			// The cloned dictionary belongs to dest, so the copy can sit in dest's tree.
			PDComplexFileSpecification copy = new PDComplexFileSpecification(cloner.cloneForNewDocument(dict));
			String name = e.getKey();
			if (files.containsKey(name)) {
				int dot = name.lastIndexOf('.');
				String stem = dot > 0 ? name.substring(0, dot) : name;
				String ext = dot > 0 ? name.substring(dot) : "";
				for (int i = 2; files.containsKey(name); i++) {
					// Suffixes count up from 2 until one is free: with report.pdf and report
					// (2).pdf taken, the next gives report (3).pdf; a name whose only dot is its
					// first character, like .bashrc, becomes .bashrc (2).
					name = stem + " (" + i + ")" + ext;
				}
				// The spec's own file name changes too, so it agrees with its key in the tree.
				copy.setFile(name);
				copy.setFileUnicode(name);
			}
			files.put(name, copy);
			for (int i = 0; srcAssociated != null && i < srcAssociated.size(); i++) {
				// Compares by identity, so only the very dictionary found in the source's tree
				// marks its copy as associated.
				if (srcAssociated.getObject(i) == dict) {
					associated.add(copy);
				}
			}
		}

		// the merger has given dest the names of src
		PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
		// Each call rebuilds the tree from every file so far, so attachments of earlier sources
		// stay.
		tree.setNames(files);
		dest.getDocumentCatalog().getNames().setEmbeddedFiles(tree);
		if (associated.size() > 0) {
			dest.getDocumentCatalog().getCOSObject().setItem(COSName.AF, associated);
		}
	}

	private static void collect(PDNameTreeNode<PDComplexFileSpecification> node,
			Map<String, PDComplexFileSpecification> out, int depth) throws IOException {
		if (node.getNames() != null) {
			out.putAll(node.getNames());
		}
		// Depth is capped at 32, so a cyclic Kids chain in a damaged file cannot recurse forever;
		// a later leaf with an already collected name overwrites it.
		if (node.getKids() != null && depth < 32) {
			for (PDNameTreeNode<PDComplexFileSpecification> kid : node.getKids()) {
				collect(kid, out, depth + 1);
			}
		}
	}
}
