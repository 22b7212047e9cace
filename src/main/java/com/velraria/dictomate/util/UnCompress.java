/*
 * Wraps a ZipFile that the constructor opens from a path and that stays open for the object's
 * lifetime. It offers lookup of an entry by name, a raw stream for an entry, and extraction of an
 * entry to a file path.
 */
package com.velraria.dictomate.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnCompress {
	private ZipFile zipFile;
	private String zipFilePath;

	private static final int BUFFER = 2048;

	public UnCompress(String zipPath) throws IOException {
		zipFilePath = zipPath;
		zipFile = new ZipFile(zipFilePath);
	}

	@SuppressWarnings("unchecked")
	private Enumeration<ZipEntry> getEntries(){		
		return (Enumeration<ZipEntry>) zipFile.entries();
	}

	/**
	 * Scans entries in archive order and returns the first whose full name, including any folder
	 * prefix, equals fname exactly, or null if none matches.
	 */
	public ZipEntry searchEntry(String fname) {
		ZipEntry entry = null;
		Enumeration<ZipEntry> entries = getEntries();
		while (entries.hasMoreElements()) {
			entry = entries.nextElement();
			String name = entry.getName();
			if (name.equals(fname))
				return entry;
		}
		return null;
	}

	public InputStream getInputStream(ZipEntry zipEntry) throws IOException {
		return zipFile.getInputStream(zipEntry);
	}

	/**
	 * Copies the entry in chunks of up to BUFFER bytes; FileOutputStream replaces any existing
	 * file at location.
	 */
	public void extractZipEntry(ZipEntry ze, String location)
			throws IOException {
		BufferedInputStream is = new BufferedInputStream(
				getInputStream(ze), BUFFER);
		String filename = location;
		int currentByte;
		// establish buffer for writing file
		byte data[] = new byte[BUFFER];

		BufferedOutputStream dest = null;
		try {
			// write the current file to disk
			FileOutputStream fos = new FileOutputStream(filename);
			dest = new BufferedOutputStream(fos);

			// read and write until last byte is encountered
			while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
				dest.write(data, 0, currentByte);
			}
		} finally {
			// dest is null when the output file could not be opened, and in that case only the
			// input stream is closed.
			if (dest != null) {
				dest.close();
			}
			is.close();
		}
	}
}
