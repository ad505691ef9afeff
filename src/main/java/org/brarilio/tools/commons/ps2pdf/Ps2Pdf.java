package org.brarilio.tools.commons.ps2pdf;

import java.io.File;
import java.io.IOException;

import org.brarilio.tools.commons.misc.CommandRunner;

/** PostScript to PDF with Ghostscript's pdfwrite ("%" doubled: gs reads "%d" as a page number). */
public class Ps2Pdf {

	public void convertToPDF(File ps, File pdf) throws IOException {
		new CommandRunner(new String[] {"gs", "-q", "-dSAFER", "-dBATCH", "-dNOPAUSE", "-sDEVICE=pdfwrite",
				"-sOutputFile=" + pdf.getPath().replace("%", "%%"), ps.getPath()}).run();
	}
}
