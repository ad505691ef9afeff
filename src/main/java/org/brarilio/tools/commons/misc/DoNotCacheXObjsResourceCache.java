package org.brarilio.tools.commons.misc;

import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.DefaultResourceCache;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/** A resource cache that keeps no image XObjects, so rendering page after page holds no images. */
public class DoNotCacheXObjsResourceCache extends DefaultResourceCache {

	@Override
	public void put(COSObject indirect, PDXObject xobject) {
		if (!(xobject instanceof PDImageXObject)) {
			super.put(indirect, xobject);
		}
	}
}
