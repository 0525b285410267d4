package ixbeno.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File helpers of the importer: recursive delete, unzip and executable bits.
 */
public class FileUtil {

	/**
	 * Deletes the file or folder with everything below it; true when it is gone.
	 */
	public static boolean del(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				del(c);
			}
		}
		f.delete();
		return !f.exists();
	}

	/**
	 * Unzips zipFile into folder; true on success.
	 */
	public static boolean unzipFunction(String folder, String zipFile) {
		File dest = new File(folder);
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry e = entries.nextElement();
				File out = new File(dest, e.getName());
				if (e.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(e); OutputStream os = new FileOutputStream(out)) {
					in.transferTo(os);
				}
			}
			return true;
		} catch (IOException e) {
			Logger.log("ERROR: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Sets the executable bit on the file or folder and everything below it.
	 */
	public static void setExecutable(File f, boolean executable) {
		f.setExecutable(executable);
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				setExecutable(c, executable);
			}
		}
	}
}
