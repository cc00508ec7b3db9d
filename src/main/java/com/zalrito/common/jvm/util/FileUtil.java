package com.zalrito.common.jvm.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

	/**
	 * Copies src to dst. Without overwrite an existing dst makes the copy fail.
	 */
	public static void copyFile(File src, File dst, boolean overwrite) throws IOException {
		if (overwrite) {
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.copy(src.toPath(), dst.toPath());
		}
	}

	/**
	 * Renames the file to newName in the same folder. An existing file of that name is replaced
	 * only with overwrite. Returns whether the file was renamed.
	 */
	public static boolean renameFile(File file, String newName, boolean overwrite) {
		File target = new File(file.getParentFile(), newName);
		if (target.exists()) {
			if (!overwrite) {
				return false;
			}
			target.delete();
		}
		return file.renameTo(target);
	}
}
