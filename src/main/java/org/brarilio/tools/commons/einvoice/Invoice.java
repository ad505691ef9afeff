package org.brarilio.tools.commons.einvoice;

import org.mustangproject.FileAttachment;

/** An invoice: its data in the e-invoice library's model, with its data file's XML and output settings. */
public class Invoice {

	final org.mustangproject.Invoice data;
	// the data file's own XML and whether it is CII (else UBL); null for JSON data
	final byte[] xml;
	final boolean cii;
	boolean passthrough, ciiRequired;
	private final OutputOptions outputOptions = new OutputOptions();
	private final Labels labels = new Labels();

	Invoice(org.mustangproject.Invoice data, byte[] xml, boolean cii) {
		this.data = data;
		this.xml = xml;
		this.cii = cii;
		FileAttachment[] files = data.getAdditionalReferencedDocuments();
		for (FileAttachment f : files == null ? new FileAttachment[0] : files) {
			outputOptions.addPdf(f.getData());
		}
	}

	/** Whether the data file's XML is embedded unchanged instead of regenerated. */
	public void setPassthroughDataFile(boolean passthrough) {
		this.passthrough = passthrough;
	}

	public OutputOptions getOutputOptions() {
		return outputOptions;
	}

	public Labels getLabels() {
		return labels;
	}
}
