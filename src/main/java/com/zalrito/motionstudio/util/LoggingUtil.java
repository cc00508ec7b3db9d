/*
 * Holds the application's static logging. Each log method ends in logEntry, which writes to the
 * platform log, echoes the message to a console chosen by severity, and publishes a LogEntry for
 * listeners. The class also owns the log folder, resolved lazily under the install directory, and
 * the routine that packs and uploads it. uploadLog writes the user's details to a text file and
 * copies extra files in. It then pauses registered lifecycles and the hardware log, and zips files
 * into size-limited archives. Finally it restarts logging through setLog, merges the archives, and
 * posts each zip, renaming accepted ones.
 */
package com.zalrito.motionstudio.util;

import cc.alcina.framework.common.client.csobjects.LogMessageType;
import cc.alcina.framework.common.client.util.Ax;
import cc.alcina.framework.common.client.util.Topic;

import com.zalrito.APDMException;
import com.zalrito.common.hdf.util.ApdmHDFFile;
import com.zalrito.common.hdf.util.ApdmHDFUtils;
import com.zalrito.common.jvm.util.FileUtil;
import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.common.jvm.util.ZipUtil;
import com.zalrito.common.util.LogLifecycle;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.Context_;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.swig.apdm_;
import com.zalrito.motionstudio.properties.PropertyManager;
import com.zalrito.swig.apdm_logging_level_t;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** 
 * This class provides static utilities for the logging
 * of errors and messages. 
 * 
 */
public class LoggingUtil 
{

	/**
	 * Negating compareTo reverses the natural name order, so "b.log" sorts before "a.log".
	 */
	public class FileNameComparator implements Comparator<File>
	{
		// orders files by name, descending
		@Override
		public int compare(File object1, File object2)
		{
			return -object1.getName().compareTo(object2.getName());
		}
	}

	/**
	 * Listeners receive, in turn, the wrapped throwable from logUncaughtException, the typed text
	 * from logOfflineEvent, and each LogEntry that logEntry builds.
	 */
	public static final Topic<Throwable> TOPIC_UNCAUGHT_EXCEPTION = Topic.create();
	public static final Topic<TypedOfflineLogMessage> TOPIC_OFFLINE_EVENT = Topic.create();
	public static final Topic<LogEntry> TOPIC_LOG_ENTRY = Topic.create();
	
	public static String log_upload_path = "https://uploads.example/cgi-bin/upload.cgi";
	
	private static String log_folder_path = null;

	/**
	 * This is the byte threshold at which an archive is closed and the next one started. The check
	 * follows each add, so an archive can exceed it by up to one file.
	 */
	private static int uncompressedArchiveSizeLimit = 100000000;

	public static String LogLevelWarning = "Warning";
	public static String LogLevelInfo = "Info";
	public static String LogLevelDebug = "Debug";
	
	/**
	 * compressLogFiles packs files with these suffixes; compressZipFiles uses the .zip list to
	 * merge earlier archives.
	 */
	public static String[] uploadableLogFolderFileTypes = new String[] {".log", ".txt", ".json", ".h5"};
	
	public static String[] zipFileExtention = new String[] {".zip"};
	
	/**
	 * These lifecycles are stopped and restarted around compression in uploadLog.
	 * registerLogLifecycle keeps each one at most once, compared by equals.
	 */
	private static List<LogLifecycle> logLifecycles = new ArrayList<LogLifecycle>();
	
	public static class LogEntry {
		public int severity;
		public String pluginId;
		public String message;
		public Throwable exception;
		public boolean warnOrError;

		public LogEntry(int severity, String pluginId, String message,
				Throwable exception, boolean warnOrError) {
			this.severity = severity;
			this.pluginId = pluginId;
			this.message = message;
			this.exception = exception;
			this.warnOrError = warnOrError;
		}
	}
	
	public static class TypedOfflineLogMessage {
		public LogMessageType type;
		
		public String message;

		public TypedOfflineLogMessage(LogMessageType type, String message) {
			this.type = type;
			this.message = message;
		}
	}

	/**
	 * The path is built before the empty check, so the log folder path gets resolved and cached
	 * even when nothing is written. A file with the same name is overwritten, not appended to. If
	 * the file cannot be opened, the error is logged and nothing is written.
	 */
	public static void addTextFileToLogDirectory(String message, String fileName)
	{
		String filePathName = getLogFolderPath() + File.separator + fileName;

		if (message == null || message.isEmpty())
		{
			// do nothing
			return;
		}

		File messageFile = new File(filePathName);

		PrintWriter logWriter = null;
		try {
			logWriter = new PrintWriter(new FileOutputStream(messageFile));
		} catch (FileNotFoundException e) {
			LoggingUtil.logEntry(Status.ERROR, "com.zalrito.motionstudio", "", e);
			return;
		}

		logWriter.println(message);
		logWriter.flush();
		logWriter.close();
	}

	private static void compressIntoArchive(String logFolderPath, List<File> filesToCompress)
	{
		// The archive name is the time to the millisecond followed by _log.zip. While that name is
		// taken, the loop rereads the clock until a free name appears.
		DateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
		
		String dateString = dateFormatter.format(new Date());
		
		String targetLogArchivePath = logFolderPath + File.separator + dateString + "_log.zip";
		
		File targetLogArchiveFile = new File(targetLogArchivePath);
		
		while(targetLogArchiveFile.exists()) {
			
			dateString = dateFormatter.format(new Date());
			targetLogArchivePath = logFolderPath + File.separator + dateString + "_log.zip";
			targetLogArchiveFile = new File(targetLogArchivePath);
		}

		boolean success = false;
		
		List<String> filePathNameList = filesToCompress.stream().map(f -> f.getAbsolutePath()).collect(Collectors.toList());
		// Sources are deleted only when zipping reports success, so a failed zip leaves them for a
		// later call.
		success = ZipUtil.zipFiles(filePathNameList, targetLogArchivePath);

		if(success)
		{
			for(File file : filesToCompress)
			{
				file.delete();
			}
		}
	}
	
	// compress log files into .zip files
	// so they can be uploaded
	public static void compressLogFiles()
	{	
		compressLogFolderFiles(getLogFolderPath(), uploadableLogFolderFileTypes, uncompressedArchiveSizeLimit);
	}
	
	/**
	 * Walks the matching files in ascending path order and groups them into archives. Each archive
	 * closes on the file that brings the running total to the limit or past it. Zero-length files
	 * are deleted instead of archived. With a limit of 100, sizes 60, 50 and 30 give one archive
	 * of the first two (110) and a final archive of 30.
	 */
	public static void compressLogFolderFiles(String logFolderPath, String[] fileExtensions, int uncompressedArchiveSizeLimit) {
		// get list of log files
		File logDir = new File(logFolderPath);
		FileFilter fileFilter = new FileFilter() {
	          
	            @Override
	            public boolean accept(File file) 
	            {
	            	for(String fileExtension : fileExtensions) 
	            	{
	            		if (file.getName().endsWith(fileExtension))
	            		{
	            			return true;
	            		}
	            	}
	                return false;
	            }
	        };
		File [] files = logDir.listFiles(fileFilter);

		// listFiles returns null for a missing or unreadable folder. Either that or no matches
		// leaves the folder as it is.
		if(files == null || files.length == 0)
		{
			return;
		}
		
		// sort by path name
		List<File> allFilesList = new ArrayList<File>();
		allFilesList.addAll(Arrays.asList(files));
		Collections.sort(allFilesList);
	
		int totalUncompressedSize = 0;
		List<File> filesToCompress = new ArrayList<File>();
		for(File file : allFilesList)
		{
			if (!file.exists())
			{
				continue;
			}

			long fileSize = file.length();
			if (fileSize == 0)
			{
				file.delete();
				continue;
			}

			totalUncompressedSize += fileSize;
			filesToCompress.add(file);

			// see if we've reached the uncompressed max size					
			if(totalUncompressedSize >= uncompressedArchiveSizeLimit)
			{
				compressIntoArchive(logFolderPath, filesToCompress);
				filesToCompress.clear();
				totalUncompressedSize = 0;
			}
		}

		// zip up the last files
		if(!filesToCompress.isEmpty())
		{
			compressIntoArchive(logFolderPath, filesToCompress);
		}
	}
		
	public static void compressZipFiles() {
		compressLogFolderFiles(getLogFolderPath(), zipFileExtention, uncompressedArchiveSizeLimit);
	}
	
	/**
	 * The path is built once and cached, so later calls return the same string. "log" is appended
	 * straight to the install directory string, with no separator added here.
	 */
	public static String getLogFolderPath()
	{
		if(log_folder_path == null)
		{
			log_folder_path = Activator.getInstallDirectory() + "log";
		}

		return log_folder_path;
	}

	

	/**
	 * The platform log is always written first. INFO goes to the debug console and every other
	 * severity to the log console. If a console call throws IllegalStateException, nothing is
	 * published and null is returned, but the platform log already holds the entry.
	 */
	public static LogEntry logEntry(int severity, String pluginId, String message, Throwable exception) {
		Activator.getDefault().getLog().log(new Status(severity, pluginId, 0, message, exception));

		try {
			if (severity != Status.INFO) {
				Console.writeToLogConsole(message);
			} else {
				Console.writeToDebugConsole(message);
			}
			boolean warnOrError = (severity == Status.ERROR || severity == Status.WARNING);
			LogEntry entry = new LogEntry(severity, pluginId, message, exception, warnOrError);
			TOPIC_LOG_ENTRY.publish(entry);
			return entry;
		} catch (IllegalStateException e) {
			// ignore
		}
		return null;
		
	}

	public static void logError(String message)
	{
		logEntry(Status.ERROR, "com.zalrito.motionstudio", message, null);
	}

	public static void logError(String message, Throwable exception)
	{
		logEntry(Status.ERROR, "com.zalrito.motionstudio", message, exception);
	}

	public static void logInfo(String message)
	{
		logEntry(Status.INFO, "com.zalrito.motionstudio", message, null);
	}

	public static void logInfo(String message, Throwable exception)
	{
		logEntry(Status.INFO, "com.zalrito.motionstudio", message, exception);
	}

	/**
	 * The formatted text is logged at INFO and then published with its type, so offline listeners
	 * get the same string that the log shows.
	 */
	public static void logOfflineEvent(LogMessageType type,
			String template, Object... args) {
		String string = Ax.format(template, args);
		logEntry(Status.INFO, "com.zalrito.motionstudio", string, null);
		TOPIC_OFFLINE_EVENT.publish(new TypedOfflineLogMessage(type, string));
	}

	/**
	 * The log entry keeps the original throwable, while topic listeners get the wrapper.
	 */
	public static void logUncaughtException(String message, Throwable exception)
	{
		// include a new exception with the caught exception nested
		Exception wrapped = new Exception(Ax.format("Uncaught exception - %s",
				message), exception);
		TOPIC_UNCAUGHT_EXCEPTION.publish(wrapped);
		logEntry(Status.ERROR, "com.zalrito.motionstudio", message, exception);
	}

	public static void logWarning(String message)
	{
		logEntry(Status.WARNING, "com.zalrito.motionstudio", message, null);
	}

	public static void logWarning(String message, Throwable exception)
	{
		logEntry(Status.WARNING, "com.zalrito.motionstudio", message, exception);
	}

	public static void registerLogLifecycle(LogLifecycle logLifecycle)
	{
		if(!logLifecycles.contains(logLifecycle))
		{
			logLifecycles.add(logLifecycle);
		}
	}

	/**
	 * Maps the level name to a hardware level and a console debug flag. Debug and Info turn debug
	 * output on, and Warning turns it off. Any other name falls back to warning with debug off.
	 * The level is saved as the logging_level property. The hardware library is pointed at a new
	 * time-stamped .log file only when setHardwareLogging is true, but standard out is redirected
	 * and both console lines are written either way.
	 */
	public static void setLog(String logLevel, boolean setHardwareLogging)
	{
		try
		{
			apdm_logging_level_t hardwareLogLevel = null;
			if (logLevel.equals("Debug"))
			{
				hardwareLogLevel = apdm_logging_level_t.APDM_LL_DEBUG;
				Console.setDebug(true);

			}
			else if (logLevel.equals("Info"))
			{
				hardwareLogLevel = apdm_logging_level_t.APDM_LL_INFO;
				Console.setDebug(true);
			}
			else if (logLevel.equals("Warning"))
			{
				hardwareLogLevel = apdm_logging_level_t.APDM_LL_WARNING;
				Console.setDebug(false);
			}
			else
			{
				hardwareLogLevel = apdm_logging_level_t.APDM_LL_WARNING;
				Console.setDebug(false);
				// An unrecognised level is not stored: the property goes back to its default.
				PropertyManager.getInstance().resetPropertyToDefault("logging_level");
				logLevel = PropertyManager.getInstance().getPropertyValue("logging_level");
			}
			PropertyManager.getInstance().setPropertyValue("logging_level", logLevel);
			
			//File containing Hardware library log messages. 
			new File(getLogFolderPath()).mkdirs();
			SimpleDateFormat sdf = new SimpleDateFormat("-yyyyMMdd-HHmmss", Locale.US);
			
			String logFileName = getLogFolderPath() + File.separator + "apdm" + sdf.format(new Date()) + ".log";
			File logFile = new File(logFileName);
			if(setHardwareLogging)
			{
				apdm_.apdm_set_log_file(logFileName);
				Context_.setLoggingLevel(hardwareLogLevel);
			}
			assert(logFile.exists());
			
			Console.directStandardOut();
			
			Console.writeToLogConsole("Log file for host libraries set to: " + logFile.getCanonicalPath());
			Console.writeToLogConsole("Application log redirected to the console.");
		}
		catch (APDMException e)
		{
			LoggingUtil.logEntry(Status.ERROR, "com.zalrito.motionstudio", "", e);
		} catch (IOException e) {
			LoggingUtil.logEntry(Status.ERROR, "com.zalrito.motionstudio", "", e);
		}

	}

	/**
	 * Installs a JVM-wide default handler, so a thread without its own handler sends its uncaught
	 * throwable to logUncaughtException, with the thread's description as the message.
	 */
	public static void setupUncaughtExceptionHandler() {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				logUncaughtException(t.toString(), e);			
			}
		});
	}

	/**
	 * Order matters here. The hardware log is closed and lifecycles are stopped before
	 * compressLogFiles, so files are not being written while they are zipped. Both are restarted
	 * before compressZipFiles merges the archives, and only then are the .zip files posted. A
	 * failed post, or a response lacking a //result of Success, marks the call failed, but the
	 * loop moves on to the next archive. Accepted archives get a .sent suffix, so the .zip filter
	 * skips them next time.
	 */
	public static void uploadLog(String emailAddress, String ticketNumber, String notes, List<File> otherFiles, boolean deIdentifyH5s, ReturnStatus returnStatus)
	{
		String logMessage = "";
		if(notes!=null && !notes.isEmpty())
		{
			logMessage += "Notes: " + notes + "\n"; 
		}
		if(emailAddress!=null && !emailAddress.isEmpty())
		{
			logMessage += "Email Address: " + emailAddress + "\n";
		}
		if(ticketNumber!=null && !ticketNumber.isEmpty())
		{
			logMessage += "Ticket Number: " + ticketNumber + "\n"; 
		}
		if(!logMessage.isEmpty())
		{
			// save the message to the log directory so it will be uploaded
			LoggingUtil.addTextFileToLogDirectory(logMessage, "log_message.txt");
		}
		
		File logArchive = null;
		
		if(otherFiles == null)
		{
			otherFiles = new ArrayList<File>();
		}
		
		String workspacePath = WorkspaceUtil.getFilePathFromWorkspacePath("/");
		
		File applicationLog = new File(workspacePath + File.separator + ".metadata" + File.separator + ".log");
		
		// The workspace's .metadata/.log is added to the list itself, so a list the caller passes
		// in gains this entry.
		if(applicationLog.exists()) {
			otherFiles.add(applicationLog);
		}
		//Flush the latest log data to disk so that our zip will include it.
		apdm_.apdm_close_log_file();
		//Stop the log lifecycles while the log files are compressed.
		for(LogLifecycle lifecycle : logLifecycles)
		{
			lifecycle.stop();
		}
		
		//Copy our non-log files to the logging folder to be uploaded.
		for(File sourceFile : otherFiles) 
		{
			String targetFilePath = log_folder_path + File.separator + sourceFile.getName();
			File targetFile = new File(targetFilePath);

			try {
				FileUtil.copyFile(sourceFile, targetFile, true);
				
				// When de-identification is requested, only .h5 copies that the HDF helper
				// recognises are processed. A copy that cannot be de-identified is deleted, so it
				// is left out of the upload.
				if(deIdentifyH5s &&  targetFile.getName().endsWith(".h5") &&
					ApdmHDFFile.isApdmHDFFile(targetFile.getAbsolutePath())){
										
					try{
						ApdmHDFUtils.deIdentifyFile(targetFile.getAbsolutePath());
					}catch(Exception e){
						LoggingUtil.logError("Could not deIdentify file for log upload: " + targetFile.getAbsolutePath());
						e.printStackTrace();
						targetFile.delete();
					}
				}
			} catch (IOException e) {
				LoggingUtil.logError("Error copying file to log directory for upload. Source: " + sourceFile.getAbsolutePath() + " Target: " +  targetFile.getAbsolutePath());
				e.printStackTrace();
			}
		}
		
		//Zip up the uploadable files in our log directory.
		compressLogFiles();
		
		for(LogLifecycle lifecycle : logLifecycles)
		{
			lifecycle.start();
		}
		//Restart hardware logging system by repeating a call to our setLog method.
		setLog(PropertyManager.getInstance().getPropertyValue("logging_level"), true);
		
		//Combine the zip archives in the log folder into upload archives.
		compressZipFiles();
		
		String response = null;
		File logDir = new File(getLogFolderPath());
		FileFilter fileFilter = new FileFilter() {
	          
	            @Override
	            public boolean accept(File file) 
	            {
	                return file.getName().endsWith(".zip");
	            }
	        };
		boolean success = true;
		
		File[] archiveFiles = logDir.listFiles(fileFilter);
		
		for(int i = 0; i < archiveFiles.length;i++)
		{
			logArchive = archiveFiles[i];
			
			try {
				ArrayList<NameValuePair> httpParameters = new ArrayList<>();
				// Every archive carries the same three fields. They were also saved in
				// log_message.txt, which compressLogFiles packed with the logs.
				httpParameters.add(new BasicNameValuePair("email", emailAddress));
				httpParameters.add(new BasicNameValuePair("ticket", ticketNumber));
				httpParameters.add(new BasicNameValuePair("notes", notes));
				
				response = NetUtil.uploadFile(log_upload_path,
						logArchive.getCanonicalPath(), httpParameters, null);

			} catch (Exception e) {
				success = false;
				continue;
			}
			
			Document responseDoc = XmlUtil.parseXMLFromString(response);
			Node resultNode = XmlUtil.xpathQueryForNode(responseDoc, "//result");

			if(resultNode==null || !resultNode.getTextContent().equals("Success"))
			{
				success = false;
				continue;
			}

			//rename the file so it is not uploaded again
			FileUtil.renameFile(logArchive, logArchive.getName() + ".sent", true);				
		}
		
		if(!success) {
			// The upload error text is appended to any existing status message instead of
			// replacing it.
			returnStatus.setFailure(returnStatus.getMessage() + "Error encountered uploading one or more log files. Please check your internet connection.");
		}
	}
}
