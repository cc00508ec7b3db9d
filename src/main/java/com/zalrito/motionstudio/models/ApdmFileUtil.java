/*
 * Finds mounted drives whose display name matches a device volume pattern, collects .apdm
 * recordings from a folder such as the import folder, and pulls numbers out of case IDs.
 * getApdmDrives chooses candidate mount points by operating system and keeps those whose display
 * name matches volumeNameRegex. getSourceDrive then picks the first of those drives whose name
 * contains a given case ID. getApdmFilesFromFolder keeps .apdm files larger than a shared static
 * minimum size, and the four-argument overload overwrites that minimum for all later calls.
 */
package com.zalrito.motionstudio.models;

import com.zalrito.APDMException;
import com.zalrito.common.jvm.util.ApdmFile;
import com.zalrito.common.jvm.util.FileUtil;
import com.zalrito.common.util.Log;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.properties.ApplicationPropertyManager;
import com.zalrito.motionstudio.util.Console;
import com.zalrito.motionstudio.util.LoggingUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileSystemView;

public class ApdmFileUtil
{
	/**
	 * Must match the whole display name; the optional prefix lets a name such as "Drive SI-1234
	 * (E:)" match, because "SI-" is followed by digits.
	 */
	public static final String volumeNameRegex = "(.*)?(SI|BE|AL|XX|XI|APDM)-[0-9]+.*";
	/**
	 * A file must be strictly larger than this to be kept; the value stays changed after any call
	 * to the four-argument overload.
	 */
	private static int minimumFileSizeForTransferInBytes = 42000;

	public static ArrayList<File> getApdmDrives()
	{
		ArrayList<File> apdmDrives = new ArrayList<File>();
		List<File> files = new ArrayList<File>();
		String os = System.getProperty("os.name");
		// Only the exact name "Linux" takes this branch; other systems go to the Windows test
		// below, and anything else falls back to scanning /Volumes.
		if (os.equals("Linux"))
		{
			File media = new File("/media");
			if (media.exists())
			{
				files.addAll(Arrays.asList(media.listFiles()));
			}
			String user = System.getProperty("user.name");
			if (!user.isEmpty())
			{
				File mediaUser = new File("/media/" + user);
				if (mediaUser.exists())
				{
					files.addAll(Arrays.asList(mediaUser.listFiles()));
				}
			}
			File mnt = new File("/mnt");
			if (mnt.exists())
			{
				files.addAll(Arrays.asList(mnt.listFiles()));
			}
			for (File file : files)
			{
				// The display name, not the path, is what gets tested against the pattern.
				String volumeName = FileSystemView.getFileSystemView().getSystemDisplayName(file);
				Console.writeToDebugConsole("getSystemDisplayName : " + volumeName);
				boolean validVolumeName = Pattern.matches(ApdmFileUtil.volumeNameRegex, volumeName);
				if (validVolumeName)
				{
					apdmDrives.add(file);
				}
			}
			return apdmDrives;
		}
		else
		{
			if (System.getProperty("os.name").contains("Windows"))
			{
				files.addAll(Arrays.asList(File.listRoots()));
				for (File file : files)
				{
					String typeName = FileSystemView.getFileSystemView().getSystemTypeDescription(file);
					// Roots with no type description, or whose description mentions
					// "Disconnected", are skipped before the name is tested.
					if (typeName == null || typeName.contains("Disconnected"))
					{
						continue;
					}
					String volumeName = FileSystemView.getFileSystemView().getSystemDisplayName(file);
					Console.writeToDebugConsole("getSystemDisplayName : " + volumeName);
					Console.writeToDebugConsole("getSystemTypeDescription : " + typeName);
					boolean validVolumeName = Pattern.matches(ApdmFileUtil.volumeNameRegex, volumeName);
					if (validVolumeName)
					{
						apdmDrives.add(file);
					}
				}
				return apdmDrives;
			}
			else
			{
				File volumes = new File("/Volumes");
				if (volumes.exists())
				{
					files.addAll(Arrays.asList(volumes.listFiles()));
				}
				for (File file : files)
				{
					String volumeName = FileSystemView.getFileSystemView().getSystemDisplayName(file);
					Console.writeToDebugConsole("getSystemDisplayName : " + volumeName);
					boolean validVolumeName = Pattern.matches(ApdmFileUtil.volumeNameRegex, volumeName);
					if (validVolumeName)
					{
						apdmDrives.add(file);
					}
				}
				return apdmDrives;
			}

		}

	}

	/**
	 * Returns an empty list when the path is not a directory or cannot be listed. Each file is
	 * handled in its own try, so one bad file is logged and the scan goes on. With renameOnError,
	 * a file that fails gets ".error" appended to its name; it then no longer ends in ".apdm", so
	 * later scans skip it.
	 */
	public static List<ApdmFile> getApdmFilesFromFolder(File folderPath, boolean renameOnError, Date startDate)
	{
		List<ApdmFile> allFiles = new ArrayList<ApdmFile>();
		if (folderPath.isDirectory())
		{
			File[] files = folderPath.listFiles();
			if (files == null)
			{
				return allFiles;
			}
			for (int i = 0; i < files.length; i++)
			{
				String filePathName = null;
				try
				{
					filePathName = files[i].getCanonicalPath();
					if (filePathName.endsWith(".apdm"))
					{
						long size = files[i].length();
						// Strict comparison: with the default minimum, a file of exactly 42000
						// bytes is left out.
						if (minimumFileSizeForTransferInBytes < size)
						{
							ApdmFile apdmFile = new ApdmFile(files[i]);
							// A null startDate turns the filter off; a recording that starts
							// exactly at startDate is kept.
							if (startDate == null || apdmFile.getStartDate().getTime() >= startDate.getTime())
							{
								allFiles.add(apdmFile);
							}
						}
					}
				}
				catch (Exception ex)
				{
					// A null path means getCanonicalPath itself failed, so there is no name to log
					// and no rename is tried.
					if (filePathName == null)
					{
						LoggingUtil.logError("Error parsing APDM file", ex);
					}
					else if (renameOnError)
					{
						LoggingUtil.logError("Error parsing APDM file: " + filePathName + ". Renaming file to "
								+ filePathName + ".error", ex);
						FileUtil.renameFile(files[i], files[i].getName() + ".error", true);
					}
					else
					{
						LoggingUtil.logError("Error parsing APDM file: " + filePathName, ex);
					}
				}
			}
			return allFiles;
		}
		else
		{
			return allFiles;
		}
	}
	public static List<ApdmFile> getApdmFilesFromFolder(File folderPath, boolean renameOnError, Date startDate, int minFileTransferSize)
	{
		// Writes the shared static field, so later three-argument calls also use this size.
		ApdmFileUtil.minimumFileSizeForTransferInBytes = minFileTransferSize;
		return getApdmFilesFromFolder(folderPath, renameOnError, startDate);
	}

	public static ApdmFile[] getApdmFilesFromImportFolderAsArray() throws APDMException
	{
		File importFolder = getImportFolder();
		boolean renameOnError = false;
		return getApdmFilesFromFolder(importFolder, renameOnError, null).toArray(new ApdmFile[0]);
	}

	public static List<ApdmFile> getApdmFilesFromImportFolderAsArrayList() throws APDMException
	{
		File importFolder = getImportFolder();
		boolean renameOnError = false;
		return getApdmFilesFromFolder(importFolder, renameOnError, null);
	}

	/**
	 * Tries suffixes from the longest down and keeps the first that parses as a non-negative int.
	 * For "SI-0123", "SI-0123" and "I-0123" fail, "-0123" parses to -123 and is rejected, and
	 * "0123" gives 123. Suffixes too large for an int also fail to parse, so for "12345678901" the
	 * result is 345678901. An empty string or one with no digits gives null.
	 */
	public static Integer getCaseIdNumber(String caseId)
	{
		Integer caseIdNumber = null;
		for (int i = 0; i < caseId.length(); i++)
		{
			try
			{
				caseIdNumber = Integer.valueOf(caseId.substring(i));
				if (caseIdNumber >= 0)
				{
					break;
				}
			}
			catch (NumberFormatException e)
			{
			}
		}
		if (caseIdNumber == null)
		{
			return null;
		}
		else
		{
			return caseIdNumber;
		}
	}

	// Parses user input into a list of case ids. Each caseId separated by a
	// comma in the input is
	// stripped to contain only the numbers trailing the case prefix.
	public static ArrayList<Integer> getCaseIdNumbers(String delimitedCaseIds)
	{
		// Pieces go to getCaseIdNumber unchanged, so surrounding spaces are tolerated, and a piece
		// with no digits adds null to the list.
		String[] caseIdStrings = delimitedCaseIds.split(",");
		ArrayList<Integer> caseIds = new ArrayList<Integer>();
		for (int i = 0; i < caseIdStrings.length; i++)
		{
			caseIds.add(getCaseIdNumber(caseIdStrings[i]));
		}
		return caseIds;
	}

	/**
	 * Uses the "import_folder" property when it is non-empty and the folder exists. Otherwise it
	 * logs the missing path and falls back to the install directory plus "/import". The fallback
	 * is not checked for existence, and getApdmFilesFromFolder returns an empty list for a path
	 * that is not a directory.
	 */
	public static File getImportFolder()
	{
		String importPath = ApplicationPropertyManager.getInstance().getPropertyValue("import_folder");
		File importFolder = null;

		if (!importPath.isEmpty())
		{
			importFolder = new File(importPath);

			if (!importFolder.exists())
			{
				Log.getInstance().logError("Custom import path not found: " + importPath);
				importPath = "";
			}
		}

		if (importPath.isEmpty())
		{
			importPath = Activator.getInstallDirectory() + "/import";
		}

		importFolder = new File(importPath);

		return importFolder;
	}

	/**
	 * Returns each drive followed by the last entry of its listing, in whatever order listFiles
	 * returns them.
	 */
	public static Object[] getInitialCheckedSelections(Object[] apdmDrives)
	{
		List<Object> drives = Arrays.asList(apdmDrives);
		List<File> initialCheckedSelections = new ArrayList<File>();
		for (Object drive : drives)
		{
			File[] files = ((File) drive).listFiles();
			initialCheckedSelections.add((File) drive);
			initialCheckedSelections.add(files[files.length - 1]);
		}
		return initialCheckedSelections.toArray();
	}

	public static File getSourceDrive(String caseId)
	{
		ArrayList<File> apdmDrives = ApdmFileUtil.getApdmDrives();
		return ApdmFileUtil.getSourceDrive(caseId, apdmDrives);
	}

	/**
	 * Uses a substring match and stops at the first hit, so case ID "SI-12" also matches a drive
	 * named with "SI-123". Returns null when no drive matches.
	 */
	public static File getSourceDrive(String caseId, ArrayList<File> apdmDrives)
	{
		File matchedSourceDrive = null;
		for (File sourceDrive : apdmDrives)
		{
			String volumeName = FileSystemView.getFileSystemView().getSystemDisplayName(sourceDrive);
			if (volumeName.contains(caseId))
			{
				matchedSourceDrive = sourceDrive;
				break;
			}
		}
		return matchedSourceDrive;
	}
}
