package org.brarilio.tools.commons.misc;

public class ImageWriteQuality {

	/**
	 * The quality ImageIOUtil.writeImage wants for the file's type: for PNG it is a compression
	 * level, where 0 compresses most (PNG stays lossless); for JPEG the given quality.
	 */
	public static float forFormat(String fileName, float quality) {
		return fileName.toLowerCase().endsWith(".png") ? 0f : quality;
	}
}
