package com.syronia.mediaconverter;

import java.io.File;

/**
 * Splits a file's path the way the screens show it.
 */
public class FileUtil {
	/**
	 * The text after the last '.' of the name, or null when the name has none.
	 */
	public String getExtension(File file) {
		String name = file.getName();
		if (!name.contains(".")) return null;
		return name.substring(name.lastIndexOf(".") + 1);
	}

	public String getFilename(File file) {
		return file.getName();
	}

	/**
	 * The folder with its trailing '/': "/sdcard/clip.avi" gives "/sdcard/".
	 */
	public String getDirectory(File file) {
		return file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf("/") + 1);
	}
}
