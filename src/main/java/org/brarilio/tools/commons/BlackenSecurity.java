/*
 * Replaces the chosen pages of a PDF with JPEG images of their rendered selves, so that text and
 * drawings under blackened areas no longer exist as content. apply first draws form fields and
 * annotations into the page content through flattenAnnotations and drawAppearance. It then renders
 * each page with renderUnrotated and overwrites its content through pageToImage. Finally it drops
 * thumbnails and the structure tree. The renderer works on the document being changed, so each
 * page is rendered before its own content is overwritten.
 */
package org.brarilio.tools.commons;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;
import org.brarilio.tools.commons.logger.StreamLogger;

/** Turns pages into one image of themselves: nothing under a blackened area stays in the file. */
public class BlackenSecurity {

	private final PDDocument doc;
	private StreamLogger logger;
	private float imageQuality = 0.85f;
	private int dpi;

	public BlackenSecurity(PDDocument doc) {
		this.doc = doc;
	}

	public void setLogger(StreamLogger logger) {
		this.logger = logger;
	}

	/** 0..1; a value above 1 is a percentage */
	public void setImageQuality(float imageQuality) {
		// JPEGFactory takes a quality from 0 to 1, so 85 becomes 0.85 here.
		this.imageQuality = imageQuality > 1 ? imageQuality / 100 : imageQuality;
	}

	/** 0: 150 */
	public void setDpi(int dpi) {
		this.dpi = dpi;
	}

	/** pageIndexes: 0-based, null for all */
	public void apply(Set<Integer> pageIndexes) throws IOException {
		// Flattening first puts field and annotation appearances into the content that gets
		// rendered, and removes the annotation objects from those pages.
		flattenAnnotations(doc, pageIndexes);
		PDFRenderer renderer = new PDFRenderer(doc);
		int n = doc.getNumberOfPages();
		for (int i = 0; i < n; i++) {
			if (pageIndexes != null && !pageIndexes.contains(i))
				continue;
			PDPage page = doc.getPage(i);
			// A dpi of 0 or less falls back to 150; the page is its own destination, so its
			// content is replaced by its image.
			pageToImage(renderer, page, i, doc, page, dpi > 0 ? dpi : 150, ImageType.RGB, imageQuality);
			// A thumbnail could still show the old content, so it goes too.
			page.getCOSObject().removeItem(COSName.THUMB);
			if (logger != null)
				logger.log("Blackened page " + (i + 1) + " of " + n);
		}
		// the structure tree may hold the text of the pages (alternate and actual text)
		doc.getDocumentCatalog().getCOSObject().removeItem(COSName.STRUCT_TREE_ROOT);
	}

	/** Draws the form fields and annotations of the pages (null: all) into their content. */
	public static void flattenAnnotations(PDDocument doc, Set<Integer> pageIndexes) throws IOException {
		// Indexes outside the page range never match, so they are ignored.
		List<PDPage> pages = new ArrayList<>();
		for (int i = 0; i < doc.getNumberOfPages(); i++)
			if (pageIndexes == null || pageIndexes.contains(i))
				pages.add(doc.getPage(i));

		PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
		if (form != null) {
			// Fields are matched to the chosen pages by their widgets' dictionaries, so fields
			// that only appear on other pages stay interactive.
			Set<COSBase> widgets = new HashSet<>();
			for (PDPage page : pages)
				for (PDAnnotation a : page.getAnnotations())
					widgets.add(a.getCOSObject());
			List<PDField> fields = new ArrayList<>();
			for (PDField field : form.getFieldTree())
				if (field.getWidgets().stream().anyMatch(w -> widgets.contains(w.getCOSObject())))
					fields.add(field);
			// Appearances are regenerated only when the form asks for it through NeedAppearances.
			form.flatten(fields, form.getNeedAppearances());
		}

		for (PDPage page : pages) {
			List<PDAnnotation> annots = page.getAnnotations();
			if (annots.isEmpty())
				continue;
			// The last argument wraps the existing content in a saved graphics state, so the
			// appearances are drawn without the state the page content leaves behind.
			try (PDPageContentStream cs = new PDPageContentStream(doc, page, AppendMode.APPEND, true, true)) {
				for (PDAnnotation a : annots)
					drawAppearance(cs, a);
			}
			// Every annotation on the page is removed, including the hidden ones that were not
			// drawn.
			page.getCOSObject().removeItem(COSName.ANNOTS);
		}
	}

	private static void drawAppearance(PDPageContentStream cs, PDAnnotation a) throws IOException {
		PDAppearanceStream ap = a.getNormalAppearanceStream();
		if (ap == null || a.isHidden() || a.isNoView())
			return;
		// the appearance box, after its matrix, is fitted to the annotation rectangle
		PDRectangle rect = a.getRectangle();
		Rectangle2D box = ap.getBBox().transform(ap.getMatrix()).getBounds2D();
		// An empty box would divide by zero in the scaling below.
		if (box.isEmpty())
			return;
		// For example, a box at 0,0 of 100 by 50 and a rectangle at 10,20 of 200 by 100 give a
		// scale of 2 and a shift to 10,20.
		AffineTransform at = AffineTransform.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY());
		at.scale(rect.getWidth() / box.getWidth(), rect.getHeight() / box.getHeight());
		at.translate(-box.getX(), -box.getY());
		cs.saveGraphicsState();
		cs.transform(new Matrix(at));
		cs.drawForm(ap);
		cs.restoreGraphicsState();
	}

	/** Makes destPage show only the image of page (rendered unrotated) over its crop box. */
	static void pageToImage(PDFRenderer renderer, PDPage page, int index, PDDocument dest, PDPage destPage, int dpi,
			ImageType type, float quality) throws IOException {
		BufferedImage image = renderUnrotated(renderer, page, index, dpi, type);
		PDRectangle crop = destPage.getCropBox();
		// Fresh resources keep the old fonts and images from staying referenced by the page.
		destPage.setResources(new PDResources());
		try (PDPageContentStream cs = new PDPageContentStream(dest, destPage, AppendMode.OVERWRITE, true)) {
			cs.drawImage(JPEGFactory.createFromImage(dest, image, quality), crop.getLowerLeftX(), crop.getLowerLeftY(),
					crop.getWidth(), crop.getHeight());
		}
	}

	/** The page rendered with its /Rotate set aside, so the pixels map straight onto its crop box. */
	static BufferedImage renderUnrotated(PDFRenderer renderer, PDPage page, int index, float dpi, ImageType type)
			throws IOException {
		int rotation = page.getRotation();
		// The rotation is set aside only while rendering and then restored, so the page keeps its
		// /Rotate and the image fills the unrotated crop box.
		page.setRotation(0);
		BufferedImage image = renderer.renderImageWithDPI(index, dpi, type);
		page.setRotation(rotation);
		return image;
	}
}
