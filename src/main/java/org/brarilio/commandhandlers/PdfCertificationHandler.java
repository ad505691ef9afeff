/*
 * Reports whether a PDF is certified, can remove the certification, and can report whether a
 * separate source file is encrypted. Results are printed to stdout as "Certified:",
 * "SourceEncrypted:" and "Removed:" lines. The output file is written only when the document is
 * certified and removal was requested.
 */
package org.brarilio.commandhandlers;

import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.brarilio.CommandHandler;
import org.brarilio.tools.commons.signature.PdfCertification;

public class PdfCertificationHandler extends CommandHandler
{
	@Override
	public void doRun() throws Exception
	{
		File inputFile = new File(cmdObjEx.getString("inputFile"));
		String source = cmdObjEx.getString("sourceFile", ""); // for checking if the source file is encrypted
		boolean remove = cmdObjEx.getBool("remove", false);
		
		// removed stays false when the document is not certified, so "Removed: false" is printed
		// in that case.
		boolean certified, removed = false;
		
		try (PDDocument doc = Loader.loadPDF(inputFile))
		{
			certified = PdfCertification.isCertified(doc);
			if (certified && remove)
			{
				removed = PdfCertification.remove(doc);
				
				doc.setAllSecurityToBeRemoved(true);
				doc.save(new File(cmdObjEx.getString("outputFile")));
			}
		}
		
		System.out.println("Certified: " + certified);
		
		// An empty "sourceFile", which is also the default, skips the encryption check.
		if (!source.isEmpty())
			System.out.println("SourceEncrypted: " + isEncrypted(new File(source)));
		
		if (remove)
			System.out.println("Removed: " + removed);
	}
	
	/**
	 * Returns doc.isEncrypted() for a file that loads. Any load failure, including a wrong or
	 * missing password, returns true, so an unreadable file is reported as encrypted.
	 */
	private static boolean isEncrypted(File file)
	{
		try
		{
			try (PDDocument doc = Loader.loadPDF(file)) // a file that cannot be loaded counts as encrypted
			{
				return doc.isEncrypted();
			}
		}
		catch (InvalidPasswordException e)
		{
			return true;
		}
		catch (Exception e)
		{
			return true;
		}
	}
}
