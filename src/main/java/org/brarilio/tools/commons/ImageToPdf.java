package org.brarilio.tools.commons;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.util.Matrix;
import org.brarilio.tools.commons.misc.SizeHelper;
import org.w3c.dom.Document;

import de.rototor.pdfbox.graphics2d.PdfBoxGraphics2D;

/**
 * Puts images on pages of a new PDF. Without a page size a page is the image's size at the dpi (set,
 * else the image's own, else 72) plus margins; with one, the image is fitted within the margins.
 */
public class ImageToPdf implements Closeable {

	/** With splitLongImages, an image this many times taller than its page is split. */
	private static final float SPLIT_FACTOR = 1.5f;

	private final PDDocument doc = new PDDocument();
	private final List<PDDocument> svgDocs = new ArrayList<>();
	private final List<File> incompleteImages = new ArrayList<>();
	private boolean addBookmarks, usePageSize, splitLongImages, fitPageHeightToImage;
	private int dpi;
	private PDRectangle pageSize = PDRectangle.A4;
	private String pageOrientation = "auto";
	private float margin;

	public void setAddBookmarks(boolean addBookmarks) {
		this.addBookmarks = addBookmarks;
	}

	public void setDpi(int dpi) {
		this.dpi = dpi;
	}

	public void setUsePageSize(boolean usePageSize) {
		this.usePageSize = usePageSize;
	}

	public void setPageSize(String pageSize) {
		this.pageSize = SizeHelper.pageSizeToRect(pageSize, PDRectangle.A4);
	}

	/** "auto" (the page turned like the image), "portrait" or "landscape". */
	public void setPageOrientation(String pageOrientation) {
		this.pageOrientation = pageOrientation;
	}

	public void setMargin(String mm) {
		margin = Float.parseFloat(mm.trim()) * 72 / 25.4f;
	}

	public void setSplitLongImages(boolean splitLongImages) {
		this.splitLongImages = splitLongImages;
	}

	public void setFitPageHeightToImage(boolean fitPageHeightToImage) {
		this.fitPageHeightToImage = fitPageHeightToImage;
	}

	/** Adds the image on its own page(s), turned clockwise by rotate degrees. */
	public void addImage(File file, int rotate, String name) throws Exception {
		int first = doc.getNumberOfPages();
		rotate = (rotate % 360 + 360) % 360;
		if (FileHelper.hasSuffix(file, ".svg")) {
			PDDocument svg = Loader.loadPDF(convertSvgToPdf(file));
			svgDocs.add(svg);
			PDFormXObject form = new LayerUtility(doc).importPageAsForm(svg, 0);
			place(form, form.getBBox().getWidth(), form.getBBox().getHeight(), rotate); // in points
		} else {
			addFrames(file, rotate);
		}
		if (addBookmarks && doc.getNumberOfPages() > first) {
			PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();
			if (outline == null) {
				outline = new PDDocumentOutline();
				doc.getDocumentCatalog().setDocumentOutline(outline);
			}
			PDOutlineItem item = new PDOutlineItem();
			item.setTitle(name != null ? name : file.getName());
			item.setDestination(doc.getPage(first));
			outline.addLast(item);
		}
	}

	/**
	 * Each frame (TIFF: all) is read into an image made beforehand, which keeps what a failing read
	 * decoded; a read with an error or a warning (a truncated JPEG) makes the file incomplete. A
	 * complete JPEG is embedded as it is.
	 */
	private void addFrames(File file, int rotate) throws IOException {
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			java.util.Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
			if (readers == null || !readers.hasNext()) {
				throw new IOException("Unknown image format: " + file);
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(in);
				String format = reader.getFormatName().toLowerCase();
				boolean jpeg = format.equals("jpeg");
				boolean[] incomplete = { false };
				reader.addIIOReadWarningListener((r, warning) -> incomplete[0] = true);
				int frames = format.startsWith("tif") ? reader.getNumImages(true) : 1;
				for (int i = 0; i < frames; i++) {
					java.util.Iterator<ImageTypeSpecifier> types = reader.getImageTypes(i);
					BufferedImage image = null;
					if (types.hasNext()) {
						ImageReadParam param = reader.getDefaultReadParam();
						image = types.next().createBufferedImage(reader.getWidth(i), reader.getHeight(i));
						param.setDestination(image);
						try {
							reader.read(i, param);
						} catch (IOException e) {
							incomplete[0] = true;
						}
					} // else a JPEG ImageIO can't decode (CMYK), embedded as it is
					if (incomplete[0] && !incompleteImages.contains(file)) {
						incompleteImages.add(file);
					}
					PDImageXObject x = !jpeg ? ImageUtils.createLossless(doc, image)
							: incomplete[0] ? JPEGFactory.createFromImage(doc, image)
							: JPEGFactory.createFromByteArray(doc, Files.readAllBytes(file.toPath()));
					float scale = 72f / (dpi > 0 ? dpi : imageDpi(reader.getImageMetadata(i)));
					place(x, x.getWidth() * scale, x.getHeight() * scale, rotate);
				}
			} finally {
				reader.dispose();
			}
		}
	}

	/** The image's own resolution from its metadata, else 72. */
	private static float imageDpi(IIOMetadata meta) {
		try {
			IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree("javax_imageio_1.0");
			IIOMetadataNode size = (IIOMetadataNode) root.getElementsByTagName("HorizontalPixelSize").item(0);
			float dpi = 25.4f / Float.parseFloat(size.getAttribute("value"));
			return dpi >= 10 && dpi <= 10000 ? dpi : 72;
		} catch (RuntimeException e) {
			return 72;
		}
	}

	/** Puts x (w by h points before turning) on a page, or when split on pages showing a slice each. */
	private void place(PDXObject x, float w, float h, int rotate) throws IOException {
		boolean turned = rotate % 180 != 0;
		float sw = turned ? h : w, sh = turned ? w : h; // as shown
		float m = margin;
		PDRectangle box = new PDRectangle(sw + 2 * m, sh + 2 * m);
		if (usePageSize) {
			box = pageSize;
			boolean landscape = "landscape".equals(pageOrientation) || "auto".equals(pageOrientation) && sw > sh;
			if (landscape != box.getWidth() > box.getHeight()) {
				box = new PDRectangle(box.getHeight(), box.getWidth());
			}
		}
		float aw = box.getWidth() - 2 * m, ah = box.getHeight() - 2 * m;
		float scale = aw / sw;
		int pages = splitLongImages && sh * scale > ah * SPLIT_FACTOR ? (int) Math.ceil(sh * scale / ah - 0.001) : 1;
		if (pages == 1 && !fitPageHeightToImage) {
			scale = Math.min(scale, ah / sh);
		}
		float iw = sw * scale, ih = sh * scale;
		for (int i = 0; i < pages; i++) {
			float pageH = fitPageHeightToImage ? Math.min(pages > 1 ? ah : ih, ih - i * ah) + 2 * m : box.getHeight();
			PDPage page = new PDPage(new PDRectangle(box.getWidth(), pageH));
			doc.addPage(page);
			// a slice shows the image moved up by the slices before it; a whole image is centred
			float y = pages > 1 ? pageH - m + i * ah - ih : (pageH - ih) / 2;
			AffineTransform at = AffineTransform.getTranslateInstance(box.getWidth() / 2, y + ih / 2);
			at.rotate(-Math.toRadians(rotate));
			at.scale(turned ? ih : iw, turned ? iw : ih);
			at.translate(-0.5, -0.5);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				if (pages > 1) {
					cs.addRect(m, m, aw, pageH - 2 * m);
					cs.clip();
				}
				if (x instanceof PDImageXObject) {
					cs.drawImage((PDImageXObject) x, new Matrix(at));
				} else {
					PDRectangle b = ((PDFormXObject) x).getBBox();
					at.scale(1 / b.getWidth(), 1 / b.getHeight());
					at.translate(-b.getLowerLeftX(), -b.getLowerLeftY());
					cs.transform(new Matrix(at));
					cs.drawForm((PDFormXObject) x);
				}
			}
		}
	}

	public List<File> getIncompleteImages() {
		return incompleteImages;
	}

	public PDDocument getDocument() {
		return doc;
	}

	/** The built-in conversion: a one-page PDF of the SVG's size, its drawing kept as vectors. */
	protected File convertSvgToPdf(File svgFile) throws Exception {
		File pdf = File.createTempFile("svg", ".pdf");
		pdf.deleteOnExit();
		try (java.io.OutputStream out = Files.newOutputStream(pdf.toPath())) {
			new SvgToPdf().transcode(new TranscoderInput(svgFile.toURI().toString()), new TranscoderOutput(out));
		}
		return pdf;
	}

	/** Batik builds the SVG's graphics tree; PdfBoxGraphics2D draws it into the PDF (1 px = 0.75 pt). */
	private static class SvgToPdf extends SVGAbstractTranscoder {

		@Override
		protected void transcode(Document svg, String uri, TranscoderOutput out) throws TranscoderException {
			super.transcode(svg, uri, out);
			float w = width * 0.75f, h = height * 0.75f;
			try (PDDocument pdf = new PDDocument()) {
				PdfBoxGraphics2D g = new PdfBoxGraphics2D(pdf, w, h);
				g.scale(0.75, 0.75);
				g.transform(curTxf);
				root.paint(g);
				g.dispose();
				PDPage page = new PDPage(new PDRectangle(w, h));
				pdf.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
					cs.drawForm(g.getXFormObject());
				}
				pdf.save(out.getOutputStream());
			} catch (IOException e) {
				throw new TranscoderException(e);
			}
		}
	}

	@Override
	public void close() throws IOException {
		for (PDDocument svg : svgDocs) {
			svg.close();
		}
		doc.close();
	}
}
