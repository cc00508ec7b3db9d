package com.zalrito.common.jvm.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	/**
	 * Writes the files into a new zip archive, each entry named after the file alone. Returns false,
	 * and leaves no archive, when a file cannot be read or the archive cannot be written.
	 */
	public static boolean zipFiles(List<String> filePaths, String zipFilePath) {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFilePath))) {
			for (String filePath : filePaths) {
				File file = new File(filePath);
				zip.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
			}
			return true;
		} catch (IOException e) {
			new File(zipFilePath).delete();
			return false;
		}
	}
}
