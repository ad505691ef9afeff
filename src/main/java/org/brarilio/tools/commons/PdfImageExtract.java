/*
 * extractImages loads the PDF and walks every page's resources. extract goes into form XObjects
 * recursively and hands image XObjects to write. The seen set, shared across all pages, holds each
 * XObject's COS object, so an image or form reached twice is handled once, and forms that refer to
 * each other do not recurse forever. write numbers files by the size of imgFiles, so numbers run
 * on without gaps, and it reports each file to outputFileAdded.
 */
package org.brarilio.tools.commons;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.brarilio.tools.commons.misc.DoNotCacheXObjsResourceCache;

/**
 * Writes each image of a PDF once (found in the pages' resources and the forms within them),
 * numbered from 1: JPEG data unchanged as .jpg, any other image as .png.
 */
public class PdfImageExtract {

	private final File pdfFile;

	private final List<File> imgFiles = new ArrayList<>();

	/**
	 * Keyed on COS objects, so one image used on many pages counts once.
	 */
	private final Set<COSBase> seen = new HashSet<>();

	public PdfImageExtract(File pdfFile) {
		this.pdfFile = pdfFile;
	}

	public void extractImages() throws IOException {
		try (PDDocument doc = Loader.loadPDF(pdfFile)) {
			doc.setResourceCache(new DoNotCacheXObjsResourceCache());
			for (PDPage page : doc.getPages()) {
				extract(page.getResources());
			}
		}
	}

	private void extract(PDResources resources) throws IOException {
		if (resources == null) {
			return;
		}
		for (COSName name : resources.getXObjectNames()) {
			PDXObject xobj = resources.getXObject(name);
			// Adding to seen comes before handling, so a form that reaches itself again is
			// skipped.
			if (xobj == null || !seen.add(xobj.getCOSObject())) {
				continue;
			}
			if (xobj instanceof PDFormXObject) {
				extract(((PDFormXObject) xobj).getResources());
			} else if (xobj instanceof PDImageXObject) {
				write((PDImageXObject) xobj);
			}
		}
	}

	private void write(PDImageXObject image) throws IOException {
		boolean jpeg = "jpg".equals(image.getSuffix());
		// The next number is one past the files written so far: the first image gets 1.
		File file = makeImageFile(imgFiles.size() + 1, jpeg ? "jpg" : "png");
		if (jpeg) {
			// Decoding stops at the DCT filter, so the JPEG bytes are copied without re-encoding;
			// any filters before it are undone.
			try (InputStream in = image.getStream().createInputStream(List.of(COSName.DCT_DECODE.getName()))) {
				// An existing file of the same name is overwritten.
				Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		} else {
			ImageIO.write(image.getImage(), "png", file);
		}
		imgFiles.add(file);
		outputFileAdded(file);
	}

	/** The file for image imgNum: by default beside the PDF, named after it. */
	protected File makeImageFile(int imgNum, String extension) {
		return new File(pdfFile.getAbsoluteFile().getParentFile(),
				FilenameUtils.getBaseName(pdfFile.getName()) + "-" + imgNum + "." + extension);
	}

	/**
	 * Called after each image file is written, once per file.
	 */
	protected void outputFileAdded(File imageFile) {
	}

	public List<File> getImgFiles() {
		// This is the live list, which grows as extractImages runs.
		return imgFiles;
	}
}
