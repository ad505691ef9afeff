package org.brarilio.tools.commons.epub2pdf;

import java.io.IOException;

/** The EPUB's content is encrypted (DRM), so it can't be rendered. */
public class EpubDrmException extends IOException {

	public EpubDrmException(String message) {
		super(message);
	}
}
