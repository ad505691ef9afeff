package org.brarilio.tools.commons.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentGroup;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OptionalContentMergeTest {

	@Test
	void layersAndAttachmentsSurviveJoin(@TempDir File dir) throws IOException {
		var layers = new OptionalContentMerge();
		var files = new MergedEmbeddedFiles();
		var merger = new PDFMergerUtility() {
			@Override
			public void appendDocument(PDDocument dest, PDDocument src) throws IOException {
				super.appendDocument(dest, src);
				layers.appended(dest, src);
				files.appended(dest, src);
			}
		};
		merger.addSource(source(dir, "on"));
		merger.addSource(source(dir, "off"));
		merger.setDestinationFileName(dir + "/out.pdf");
		merger.mergeDocuments(null);
		try (PDDocument doc = Loader.loadPDF(new File(dir, "out.pdf"))) {
			var props = doc.getDocumentCatalog().getOCProperties();
			assertEquals("[on, off] true false", Arrays.toString(props.getGroupNames()) + " "
					+ props.isGroupEnabled("on") + " " + props.isGroupEnabled("off"));
			assertEquals("[a (2).txt, a.txt]",
					doc.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().keySet().toString());
		}
	}

	// one page, a layer named name and so switched, and an attachment a.txt
	private static File source(File dir, String name) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			var props = new PDOptionalContentProperties();
			props.addGroup(new PDOptionalContentGroup(name));
			props.setBaseState(PDOptionalContentProperties.BaseState.valueOf(name.toUpperCase()));
			doc.getDocumentCatalog().setOCProperties(props);
			var tree = new PDEmbeddedFilesNameTreeNode();
			tree.setNames(Map.of("a.txt", new PDComplexFileSpecification()));
			var names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
			names.setEmbeddedFiles(tree);
			doc.getDocumentCatalog().setNames(names);
			File file = new File(dir, name + ".pdf");
			doc.save(file);
			return file;
		}
	}
}
