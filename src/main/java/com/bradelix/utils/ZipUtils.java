/*
 * Extracts every entry of a zip archive into a folder, creating directories as needed. The archive
 * and each entry's streams are closed even when a step throws.
 */
package com.bradelix.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

	/**
	 * Unpacks zipFile into folderPath. An entry whose path would leave the folder is refused
	 * with an IOException, before anything of it is written.
	 */
	public static void upZipFile(File zipFile, String folderPath) throws IOException {
		File folder = new File(folderPath);
		folder.mkdirs();
		// The trailing separator makes the prefix test exact, so a sibling folder such as out2
		// does not pass as inside out.
		String root = folder.getCanonicalPath() + File.separator;
		ZipFile zf = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(folder, entry.getName());
				// Canonical paths resolve ".." and symbolic links, so an entry like ../x is judged
				// by where it really lands.
				if (!target.getCanonicalPath().startsWith(root)) {
					throw new IOException("zip entry outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parent folders are created here because an archive need not list directory
				// entries before their files.
				target.getParentFile().mkdirs();
				InputStream in = zf.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
					// Entries already written stay on disk when a later entry fails.
					out.close();
				}
			}
		} finally {
			zf.close();
		}
	}
}
