/*
 * Appends two one-page documents into an empty one with PDFMergerUtility, calling
 * OptionalContentMerge and MergedEmbeddedFiles after each append. The joined file must keep both
 * layers with each source's on/off state, and both attachments, with the second a.txt renamed "a
 * (2).txt".
 */
package org.brarilio.tools.commons.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentGroup;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;
import org.junit.jupiter.api.Test;

class OptionalContentMergeTest {

	@Test
	void layersAndAttachmentsSurviveJoin() throws IOException {
		var layers = new OptionalContentMerge();
		var files = new MergedEmbeddedFiles();
		try (PDDocument dest = new PDDocument(); PDDocument on = source("on"); PDDocument off = source("off")) {
			for (PDDocument src : new PDDocument[] { on, off }) {
				new PDFMergerUtility().appendDocument(dest, src);
				// Both helpers are called after appendDocument, once per source in order, so dest
				// already holds that source's pages when they run.
				layers.appended(dest, src);
				files.appended(dest, src);
			}
			var props = dest.getDocumentCatalog().getOCProperties();
			// Groups are expected in append order, "on" enabled and "off" disabled, as set by each
			// source's base state. The expected attachment order is byte order, since a space
			// sorts before a dot.
			assertEquals("[on, off] true false [a (2).txt, a.txt]", Arrays.toString(props.getGroupNames()) + " "
					+ props.isGroupEnabled("on") + " " + props.isGroupEnabled("off") + " "
					+ dest.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().keySet());
		}
	}

	// one page, a layer switched as named, and an attachment a.txt
	private static PDDocument source(String name) {
		PDDocument doc = new PDDocument();
		doc.addPage(new PDPage());
		var props = new PDOptionalContentProperties();
		props.addGroup(new PDOptionalContentGroup(name));
		// "on" and "off" upper-cased give BaseState.ON and OFF, so the group's name also decides
		// whether it starts visible.
		props.setBaseState(PDOptionalContentProperties.BaseState.valueOf(name.toUpperCase()));
		doc.getDocumentCatalog().setOCProperties(props);
		var tree = new PDEmbeddedFilesNameTreeNode();
		tree.setNames(Map.of("a.txt", new PDComplexFileSpecification()));
		// Building the name dictionary on the catalog links a Names dictionary into it, so
		// setEmbeddedFiles takes effect without a further set call.
		new PDDocumentNameDictionary(doc.getDocumentCatalog()).setEmbeddedFiles(tree);
		return doc;
	}
}
