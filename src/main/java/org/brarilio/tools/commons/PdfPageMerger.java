/*
 * Collects a list of page references (file, 1-based page, extra rotation) and, on merge, copies
 * each referenced page into a new document. Source files are loaded once through source and stay
 * cached in sources until close, so merge needs them still open and close belongs after it. Merge
 * runs two passes: the first creates an empty target dictionary per item and maps each source page
 * to the first target made for it, so links and annotations naming that page can point at its
 * copy; the second fills the targets by deep-copying page dictionaries with copy. The output takes
 * the highest PDF version among the sources and is renumbered before saving.
 */
package org.brarilio.tools.commons;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.brarilio.tools.commons.misc.ObjectRenumberer;
import org.brarilio.tools.commons.misc.StringHelper;

/** Builds a PDF from pages of other PDFs, each keeping its content, annotations and rotation. */
public class PdfPageMerger implements Closeable {

	public record FileInfo(File file) {
	}

	/** page from 1; rotate is added to the page's own rotation */
	public record PageItem(File file, int page, int rotate) {
	}

	/**
	 * Open source documents keyed by file; filled lazily by source and closed only by close.
	 */
	private final Map<File, PDDocument> sources = new HashMap<>();
	/**
	 * Pages in output order; the same file and page may appear more than once.
	 */
	private final List<PageItem> items = new ArrayList<>();
	/**
	 * Stays null unless set, and merge then leaves the new document's own information as it is.
	 */
	private PDDocumentInformation docInfo;

	public static List<FileInfo> toFileInfos(List<File> files) {
		return files.stream().map(FileInfo::new).collect(Collectors.toList());
	}

	public void setDocInfo(PDDocumentInformation docInfo) {
		this.docInfo = docInfo;
	}

	public void initWithMethodConcatenate(List<FileInfo> files) throws IOException {
		for (FileInfo info : files) {
			// Calling source here loads and caches the file for merge, and gives the page count
			// for the range.
			addPageRange(info.file(), "1-" + source(info.file()).getNumberOfPages());
		}
	}

	public void addPage(File file, int page) throws IOException {
		add(new PageItem(file, page, 0));
	}

	public void add(PageItem item) throws IOException {
		// Loads and caches the file, so an unreadable file fails here rather than during merge.
		int count = source(item.file()).getNumberOfPages();
		// For a 3-page file, pages 1 to 3 pass and 0 or 4 throw.
		if (item.page() < 1 || item.page() > count) {
			throw new IOException("No page " + item.page() + " in " + item.file());
		}
		items.add(item);
	}

	/** Pages as in "1-3, 5"; numbers outside the file are left out. */
	public void addPageRange(File file, String range) throws IOException {
		int count = source(file).getNumberOfPages();
		for (int page : StringHelper.parseIntList(range)) {
			// Numbers outside 1..count are dropped silently, whereas add throws for them.
			if (page >= 1 && page <= count) {
				items.add(new PageItem(file, page, 0));
			}
		}
	}

	public void merge(File outFile) throws IOException {
		try (PDDocument dest = new PDDocument()) {
			// Each page first gets its new dictionary, for links and annotations pointing to it.
			Map<COSBase, COSBase> pages = new IdentityHashMap<>();
			List<COSDictionary> targets = new ArrayList<>();
			for (PageItem item : items) {
				PDDocument src = sources.get(item.file());
				COSDictionary target = new COSDictionary();
				// putIfAbsent keeps the first target for a page taken twice, so links from other
				// pages lead to its first copy.
				pages.putIfAbsent(src.getPage(item.page() - 1).getCOSObject(), target);
				targets.add(target);
				// The version only grows, so sources at 1.4 and 1.7 give an output at 1.7.
				dest.setVersion(Math.max(dest.getVersion(), src.getVersion()));
			}
			// Shared by all first occurrences, so an object reached from several pages is copied
			// once and the copies are shared.
			Map<COSBase, COSBase> copies = new IdentityHashMap<>(pages);
			for (int i = 0; i < items.size(); i++) {
				PageItem item = items.get(i);
				PDPage page = sources.get(item.file()).getPage(item.page() - 1);
				COSDictionary target = targets.get(i);
				Map<COSBase, COSBase> done = copies;
				// True only for a repeat of a page, whose mapping points to the earlier target.
				if (pages.get(page.getCOSObject()) != target) {
					// a page taken again gets annotations of its own
					done = new IdentityHashMap<>(pages);
					// A fresh map stops the repeat from reusing the first copy's annotations, and
					// mapping the page to this target makes its own annotations' references to the
					// page point here.
					done.put(page.getCOSObject(), target);
				}
				for (Map.Entry<COSName, COSBase> e : page.getCOSObject().entrySet()) {
					// Parent is skipped because it would drag in the source page tree;
					// dest.addPage sets the parent in the output's tree.
					if (!COSName.PARENT.equals(e.getKey())) {
						target.setItem(e.getKey(), copy(e.getValue(), done));
					}
				}
				// attributes the page may inherit from its page tree
				PDPage copy = new PDPage(target);
				// These getters follow inheritance, so boxes set only on a source page tree node
				// are written onto the copy itself.
				copy.setMediaBox(page.getMediaBox());
				copy.setCropBox(page.getCropBox());
				// Resources may be inherited too; the same map returns the copy already made if
				// the page held them directly.
				if (page.getResources() != null) {
					target.setItem(COSName.RESOURCES, copy(page.getResources().getCOSObject(), done));
				}
				// floorMod keeps the sum in 0..359 for negative rotate: 90 plus -180 is -90,
				// stored as 270.
				copy.setRotation(Math.floorMod(page.getRotation() + item.rotate(), 360));
				dest.addPage(copy);
			}
			if (docInfo != null) {
				dest.setDocumentInformation(docInfo);
			}
			ObjectRenumberer.renumber(dest);
			dest.save(outFile);
		}
	}

	public void close() throws IOException {
		for (PDDocument doc : sources.values()) {
			doc.close();
		}
		sources.clear();
	}

	private PDDocument source(File file) throws IOException {
		PDDocument doc = sources.get(file);
		if (doc == null) {
			doc = Loader.loadPDF(file);
			sources.put(file, doc);
		}
		return doc;
	}

	/** Copies dictionaries and arrays; streams are shared. Other pages and page trees become null. */
	private static COSBase copy(COSBase base, Map<COSBase, COSBase> done) {
		// References are resolved first, so done is keyed on the real object and an object
		// referenced twice is copied once.
		COSBase obj = base instanceof COSObject ? ((COSObject) base).getObject() : base;
		if (obj == null) {
			// A reference to nothing becomes an explicit null.
			return COSNull.NULL;
		}
		if (obj instanceof COSStream) {
			return obj;
		}
		COSBase copy = done.get(obj);
		if (copy != null) {
			return copy;
		}
		if (obj instanceof COSArray) {
			COSArray array = new COSArray();
			// Registered before its elements are copied, so a cycle back to this array resolves to
			// the new one instead of recursing forever.
			done.put(obj, array);
			for (COSBase item : (COSArray) obj) {
				array.add(copy(item, done));
			}
			copy = array;
		} else if (obj instanceof COSDictionary) {
			COSDictionary dict = (COSDictionary) obj;
			COSName type = dict.getCOSName(COSName.TYPE);
			// Mapped pages already returned at the done lookup, so this only cuts off unmapped
			// pages and the source page tree.
			if (COSName.PAGE.equals(type) || COSName.PAGES.equals(type)) {
				return COSNull.NULL;
			}
			COSDictionary newDict = new COSDictionary();
			done.put(obj, newDict);
			for (Map.Entry<COSName, COSBase> e : dict.entrySet()) {
				newDict.setItem(e.getKey(), copy(e.getValue(), done));
			}
			copy = newDict;
		} else {
			return obj;
		}
		// Carries over whether the source object was inline or an object of its own.
		copy.setDirect(obj.isDirect());
		return copy;
	}
}
