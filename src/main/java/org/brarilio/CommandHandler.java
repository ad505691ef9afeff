/*
 * Runs one JSON command by handing it to a handler class chosen by the command's "action" string.
 * main reads the command either from a file path or, when the single argument is "-", from
 * standard input as UTF-8, and parses it with Gson. handleCommand looks the action up in a static
 * registry, creates a new handler through its no-argument constructor, stores the command on it
 * with setCommand, then calls run. Subclasses implement doRun and read their options from cmdObj
 * or cmdObjEx. Input errors and any Exception thrown by doRun end the process with exit code -1
 * instead of returning to the caller.
 */
package org.brarilio;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.brarilio.commandhandlers.AddPageNumbersToPdfHandler;
import org.brarilio.commandhandlers.AddWatermarkToPdfHandler;
import org.brarilio.commandhandlers.ApplyBlackenSecurityHandler;
import org.brarilio.commandhandlers.ChangePdfPageSizeHandler;
import org.brarilio.commandhandlers.CollatePdfHandler;
import org.brarilio.commandhandlers.CompressPdfHandler;
import org.brarilio.commandhandlers.CreateInvoiceHandler;
import org.brarilio.commandhandlers.CreatePdfOutlineHandler;
import org.brarilio.commandhandlers.CropPdfHandler;
import org.brarilio.commandhandlers.DistillPdfHandler;
import org.brarilio.commandhandlers.ExtractPdfPagesHandler;
import org.brarilio.commandhandlers.FlattenPdfHandler;
import org.brarilio.commandhandlers.ImagesToPdfHandler;
import org.brarilio.commandhandlers.JoinPdfsHandler;
import org.brarilio.commandhandlers.ListTrueTypeFontFamiliesHandler;
import org.brarilio.commandhandlers.ListTrueTypeFontsHandler;
import org.brarilio.commandhandlers.MergePdfsHandler;
import org.brarilio.commandhandlers.ModifyPdfFormHandler;
import org.brarilio.commandhandlers.NupPdfHandler;
import org.brarilio.commandhandlers.OverlayPdfHandler;
import org.brarilio.commandhandlers.PdfCertificationHandler;
import org.brarilio.commandhandlers.RemoveBlankPagesHandler;
import org.brarilio.commandhandlers.RemovePdfPagesHandler;
import org.brarilio.commandhandlers.SetPdfBookmarksHandler;
import org.brarilio.commandhandlers.SetPdfMetadataHandler;
import org.brarilio.commandhandlers.SetPdfViewerPreferencesHandler;
import org.brarilio.commandhandlers.SplitPdfHandler;
import org.brarilio.misc.JsonObjectEx;
import org.brarilio.tools.commons.FileHelper;

/**
 * Subclasses need an accessible no-argument constructor, because getHandlerForAction creates them
 * by reflection.
 */
public abstract class CommandHandler implements Runnable
{
	/**
	 * Action names are matched exactly and are case-sensitive. Both "imageToPdf" and "imagesToPdf"
	 * map to ImagesToPdfHandler.
	 */
	protected static HashMap<String, Class<? extends CommandHandler>> cmdHandlerReg = new HashMap<String, Class<? extends CommandHandler>>();
	static {
		cmdHandlerReg.put("joinPdfs", JoinPdfsHandler.class);
		cmdHandlerReg.put("createPdfOutline", CreatePdfOutlineHandler.class);
		cmdHandlerReg.put("setPdfMetadata", SetPdfMetadataHandler.class);
		cmdHandlerReg.put("imageToPdf", ImagesToPdfHandler.class);
		cmdHandlerReg.put("imagesToPdf", ImagesToPdfHandler.class);
		cmdHandlerReg.put("listTrueTypeFontFamilies", ListTrueTypeFontFamiliesHandler.class);
		cmdHandlerReg.put("listTrueTypeFonts", ListTrueTypeFontsHandler.class);
		cmdHandlerReg.put("addWatermarkToPdf", AddWatermarkToPdfHandler.class);
		cmdHandlerReg.put("addPageNumbersToPdf", AddPageNumbersToPdfHandler.class);
		cmdHandlerReg.put("overlayPdf", OverlayPdfHandler.class);
		cmdHandlerReg.put("splitPdf", SplitPdfHandler.class);
		cmdHandlerReg.put("nupPdf", NupPdfHandler.class);
		cmdHandlerReg.put("applyBlackenSecurity", ApplyBlackenSecurityHandler.class);
		cmdHandlerReg.put("changePdfPageSize", ChangePdfPageSizeHandler.class);
		cmdHandlerReg.put("mergePdfs", MergePdfsHandler.class);
		cmdHandlerReg.put("collatePdfs", CollatePdfHandler.class);
		cmdHandlerReg.put("createInvoice", CreateInvoiceHandler.class);
		cmdHandlerReg.put("removePdfPages", RemovePdfPagesHandler.class);
		cmdHandlerReg.put("removeBlankPages", RemoveBlankPagesHandler.class);
		cmdHandlerReg.put("extractPdfPages", ExtractPdfPagesHandler.class);
		cmdHandlerReg.put("setPdfBookmarks", SetPdfBookmarksHandler.class);
		cmdHandlerReg.put("setPdfViewerPreferences", SetPdfViewerPreferencesHandler.class);
		cmdHandlerReg.put("modifyPdfForm", ModifyPdfFormHandler.class);
		cmdHandlerReg.put("cropPdf", CropPdfHandler.class);
		cmdHandlerReg.put("distillPdf", DistillPdfHandler.class);
		cmdHandlerReg.put("compressPdf", CompressPdfHandler.class);
		cmdHandlerReg.put("flattenPdf", FlattenPdfHandler.class);
		cmdHandlerReg.put("pdfCertification", PdfCertificationHandler.class);
	}

	
	/**
	 * Stays null until setCommand is called, so run must not come before it.
	 */
	protected JsonObject cmdObj;
	
	/**
	 * Built in setCommand over the same JsonObject as cmdObj, so both fields describe one command.
	 */
	protected JsonObjectEx cmdObjEx;

	/**
	 * handleCommand calls this before run, because doRun implementations and createTempFile read
	 * cmdObj.
	 */
	protected void setCommand(JsonObject cmdObj)
	{
		this.cmdObj = cmdObj;
		this.cmdObjEx = new JsonObjectEx(this.cmdObj);
	}
	
	/**
	 * System.exit never returns, so code after a call to this method is not reached.
	 */
	protected void doInputError(String msg)
	{
		System.err.println(msg);
		System.exit(-1);
	}
	
	/**
	 * run sends every Exception from doRun here, so a failing handler prints its stack trace and
	 * the process exits with -1.
	 */
	protected void doError(Throwable e)
	{
		e.printStackTrace();
		System.exit(-1);
	}

	protected File createTempFile(String suffix) throws IOException
	{
		return createTempFile("pdf24_", suffix);
	}
	
	/**
	 * If the command has no "tempFileDir", dir stays null and File.createTempFile uses the system
	 * default temporary directory. The prefix must be at least three characters long, or
	 * File.createTempFile throws IllegalArgumentException.
	 */
	protected File createTempFile(String prefix, String suffix) throws IOException
	{
		File dir = null;
		if (this.cmdObj.has("tempFileDir"))
		{
			dir = new File(this.cmdObj.get("tempFileDir").getAsString());
		}
		File file = File.createTempFile(prefix, suffix, dir);
		// The file is removed when the JVM shuts down normally, which includes the System.exit
		// calls in this class.
		file.deleteOnExit();
		return file;
	}
	
	protected abstract void doRun() throws Exception;
	
	/**
	 * Only Exception is caught here. An Error thrown by doRun passes through uncaught.
	 */
	@Override
	public void run() {
		try {
			this.doRun();
		} catch (Exception e) {
			this.doError(e);
		}
	}
	
	/**
	 * Returns null for an unknown action and a new instance for each call. Reflective construction
	 * failures are rethrown as unchecked RuntimeException.
	 */
	public static CommandHandler getHandlerForAction(String action)
	{
		Class<? extends CommandHandler> cls = cmdHandlerReg.get(action);
		if (cls == null)
		{
			return null;
		}
		try {
			return cls.getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public static void handleCommand(JsonObject cmdObj)
	{
		String action = JsonObjectEx.getString(cmdObj, "action", null);
		// A missing "action" key and an empty string are both rejected here. The exit stops the
		// method, so a null action never reaches the registry lookup.
		if ((action == null) || (action.isEmpty()))
		{
			System.err.println("Command action can't be empty");
			System.exit(-1);
		}
		
		System.out.println("Handle command with action: " + action);

		CommandHandler handler = CommandHandler.getHandlerForAction(action);
		if (handler == null)
		{
			System.err.println("Command handler not found");
			System.exit(-1);
		}

		// setCommand must come before run, or doRun would see a null cmdObj.
		handler.setCommand(cmdObj);		
		handler.run();
	}
	
	public static void handleCommand(File cmdFile) throws IOException
	{
		// The existence check runs before the file is opened.
		FileHelper.ensureFileExistsExitIfNot(cmdFile);

		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(cmdFile), "UTF-8")))
		{
	    	Gson gson = new Gson();
	    	JsonObject cmdObj = gson.fromJson(br, JsonObject.class);
	    	
	    	handleCommand(cmdObj);
		}
	}
	
	public static void main(String[] args) throws IOException
	{
		System.out.println("PDF24 Command Handler");

		Helper.setEmptyAccessibilityProvider();
		Helper.fixCmdLineArgsEnc(args);

		// Zero arguments and more than one argument are both rejected here.
		if (args.length != 1)
		{
			System.err.println("Exactly one argument is required");
			System.exit(-1);
		}

		String commandFilePath = args[0];
		
		// The argument "-" reads the command from standard input instead of from a file path.
		if (commandFilePath.equals("-"))
		{
			try (BufferedReader br = new BufferedReader(new InputStreamReader(System.in, "UTF-8")))
			{
		    	Gson gson = new Gson();
		    	JsonObject cmdObj = gson.fromJson(br, JsonObject.class);
		    	
		    	handleCommand(cmdObj);
			}
		}
		else
		{
			File cmdFile = new File(commandFilePath);
			handleCommand(cmdFile);
		}
		
		// Printed only when the command finishes, because every error path exits before reaching
		// this line.
		System.out.println("Done");
	}
}
