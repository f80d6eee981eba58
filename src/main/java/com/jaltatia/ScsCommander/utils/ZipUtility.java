package com.jaltatia.ScsCommander.utils;

import com.jaltatia.ScsCommander.logging.ScsLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes files and directories into one zip archive.
 */
public class ZipUtility {

	private static ScsLog Log = new ScsLog(ZipUtility.class);

	/**
	 * Each source is stored under its own name; a directory is stored with its whole content
	 * below its name.
	 *
	 * @return true when every source was written into the archive
	 */
	public static boolean zipFiles(List<String> srcPaths, String zipPath) {
		ZipOutputStream zip = null;
		try {
			zip = new ZipOutputStream(new FileOutputStream(zipPath));
			for (String srcPath : srcPaths) {
				File src = new File(srcPath);
				addToZip(zip, src, src.getName());
			}
			zip.close();
			zip = null;
			return true;
		} catch (IOException e) {
			Log.e("ScsCommander", "zipFiles failed for " + zipPath + ": " + e);
			return false;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					Log.e("ScsCommander", "zipFiles close failed: " + e);
				}
			}
		}
	}

	private static void addToZip(ZipOutputStream zip, File src, String entryName) throws IOException {
		if (src.isDirectory()) {
			zip.putNextEntry(new ZipEntry(entryName + "/"));
			zip.closeEntry();
			File[] children = src.listFiles();
			if (children != null) {
				for (File child : children) {
					addToZip(zip, child, entryName + "/" + child.getName());
				}
			}
			return;
		}
		zip.putNextEntry(new ZipEntry(entryName));
		InputStream in = new FileInputStream(src);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				zip.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		zip.closeEntry();
	}
}
