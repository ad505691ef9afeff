/*
 * Builds a PDF from a list of images described by the JSON command in cmdObj and saves it to
 * outputFile. doRun first copies the page options onto one ImageToPdf instance, then adds each
 * image item in order. When both dpi and maxPageSide are set, it raises the dpi per image before
 * adding it. A failure on one image is reported and skipped, so the remaining images are still
 * added. SVG conversion is overridden to run an external jar in a child JVM when svgToPdfJar is
 * given.
 */
package org.brarilio.commandhandlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.brarilio.CommandHandler;
import org.brarilio.tools.commons.ImageToPdf;

public class ImagesToPdfHandler extends CommandHandler {
	
	@Override
	public void doRun() throws IOException { 
		
		// The try-with-resources closes the converter even if saving or an option parse throws.
		try (ImageToPdf imgToPdf = newImagesToPdfInstance()) {
		
			if (cmdObj.has("addBookmarks")) {
				boolean addBookmarks = cmdObj.get("addBookmarks").getAsBoolean();
				imgToPdf.setAddBookmarks(addBookmarks);
			}
	
			if (cmdObj.has("dpi")) {
				int dpi = cmdObj.get("dpi").getAsInt();
				imgToPdf.setDpi(dpi);
				imgToPdf.setUsePageSize(false);
			}
			
			// This block runs after the dpi block, so when both keys are present setUsePageSize
			// ends as true and pageSize wins.
			if (cmdObj.has("pageSize")) {
				String pageSize = cmdObj.get("pageSize").getAsString();
				imgToPdf.setPageSize(pageSize);
				imgToPdf.setUsePageSize(true);
			}
			
			if (cmdObj.has("pageOrientation")) {
				String pageOrientation = cmdObj.get("pageOrientation").getAsString();
				imgToPdf.setPageOrientation(pageOrientation);

			}

			if (cmdObj.has("margin")) {
				String margin = cmdObj.get("margin").getAsString();
				imgToPdf.setMargin(margin);
			}
			
			if (cmdObj.has("splitLongImages")) {
				imgToPdf.setSplitLongImages(cmdObj.get("splitLongImages").getAsBoolean());
			}
			
			if (cmdObj.has("fitPageHeightToImage")) {
				imgToPdf.setFitPageHeightToImage(cmdObj.get("fitPageHeightToImage").getAsBoolean());
			}
			
			// Zero means the key is absent, which disables the per-image recomputation below.
			int dpi = cmdObj.has("dpi") ? cmdObj.get("dpi").getAsInt() : 0; 
			float maxPageSide = cmdObj.has("maxPageSide") ? cmdObj.get("maxPageSide").getAsFloat() : 0f;
			
			int counter = 0;
			JsonArray imageItems = cmdObj.get("imageItems").getAsJsonArray();
			for (JsonElement e : imageItems) {
				counter++;System.out.printf("Adding image: %d of %d\n", counter, imageItems.size());
				JsonObject o = e.getAsJsonObject();
				File imageFile = new File(o.get("file").getAsString());
				int rotate = 0;
				if (o.has("rotate")) {
					rotate = o.get("rotate").getAsInt();
				}
				String name = null;
				if (o.has("name")) {
					name = o.get("name").getAsString();
				}
				try {
					if (dpi > 0 && maxPageSide > 0f) {
						imgToPdf.setDpi(dpiForMaxPageSide(imageFile, dpi, maxPageSide));
					}
					// addImage can mark an image incomplete without throwing, so growth of that
					// list is how the partial case is detected.
					final int incompleteBefore = imgToPdf.getIncompleteImages().size();
					imgToPdf.addImage(imageFile, rotate, name);
					if (imgToPdf.getIncompleteImages().size() > incompleteBefore) {
						System.out.printf("Image incomplete: %d\n", counter);
					}
				} catch (Exception | OutOfMemoryError ex) {
					System.err.println("Error adding image: " + imageFile);
					ex.printStackTrace();
					System.out.printf("Image not added: %d\n", counter);
				}
			}
			
			// Nothing is written when no page was added.
			if (imgToPdf.getDocument().getNumberOfPages() > 0) {
				File outputFile = new File(cmdObj.get("outputFile").getAsString());
				imgToPdf.getDocument().save(outputFile);
			}
	
		}
	}
	
	/**
	 * Returns the smallest dpi, not below the requested one, at which the image's long side fits
	 * maxPageSide at 72 units per inch. Example: a 3000-pixel side with dpi 150 and maxPageSide
	 * 720 gives ceil(3000*72/720)=300, so 300 is returned.
	 */
	private static int dpiForMaxPageSide(final File imageFile, final int dpi, final float maxPageSide) {
		
		try (ImageInputStream in = ImageIO.createImageInputStream(imageFile)) {
			final Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
			// Falls back to the given dpi when no reader recognises the format.
			if (readers == null || !readers.hasNext()) return dpi; //unknown image format

			ImageReader reader = readers.next();
			try {
				reader.setInput(in);
				final int longSide = Math.max(reader.getWidth(0), reader.getHeight(0));
				return Math.max(dpi, (int) Math.ceil(longSide * 72.0 / maxPageSide));
			} finally {
				reader.dispose();
			}
		} catch (Exception e) {
			// Any read failure also falls back to the requested dpi.
			return dpi;
		}

	}
	
	private ImageToPdf newImagesToPdfInstance() {
		
		return new ImageToPdf() {
			
			@Override
			protected File convertSvgToPdf(File svgFile) throws Exception {
				
				if (!cmdObj.has("svgToPdfJar")) return super.convertSvgToPdf(svgFile);
				
				String svgToPdfJar = cmdObj.get("svgToPdfJar").getAsString();
				String javaHome = System.getProperty("java.home");
				String javaBin = javaHome + File.separator + "bin" + File.separator + "java.exe";
				File pdfFile = createTempFile(".pdf");

				ArrayList<String> args = new ArrayList<>();
				args.add(javaBin);
				
				// Passes the parent's windows.acp property on, so the child JVM starts with the
				// same value.
				if (System.getProperty("windows.acp") != null) {
					args.add("-Dwindows.acp="+System.getProperty("windows.acp"));
				}
				
				args.add("-Xms32m");
				args.add("-Xmx512m");
				args.add("-XX:+UseSerialGC");

				args.add("-jar");
				args.add(svgToPdfJar);
				args.add(svgFile.getPath());
				args.add(pdfFile.getPath());

				ProcessBuilder pb = new ProcessBuilder(args);
		        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		        Process process = pb.start();
		        process.waitFor();
				
		        // The exit code is not checked; only a non-empty output file counts as success.
		        if (pdfFile.exists() && pdfFile.length() != 0) return pdfFile;
		        throw new RuntimeException("Error converting SVG to PDF");
			}
			
		};
		
	}
	
}
