/*
 * Holds one recording's stored fields and derives display text from them: the bare file name and
 * readable size from the path, the length as hours, minutes and seconds, a formatted date, and the
 * file extension. The size is read from the file system on each call, while the extension is
 * computed on the first call and kept.
 */
package com.velraria.dictomate.metadata.db;

import com.velraria.dictomate.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * Recording object.
 * 
 */
public class Recording {

	private long id;
	private String filename;
	private String extension;
	private String name;
	private long timestamp;
	private long length;
	private String driveFilename;

	public Recording() {
	}

	/**
	 * Leaves id at zero and filename null, so the file-based getters need setFilename first.
	 */
	public Recording(String name, long timestamp, long length, String driveFilename) {
		super();
		this.name = name;
		this.timestamp = timestamp;
		this.length = length;
		this.driveFilename = driveFilename;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFilename() {
		return filename;
	}

	public String getJustFilename() {
		File f = new File(filename);
		return f.getName();
	}

	public String getFileSize() {
		File f = new File(filename);
		// File.length returns 0 when the file does not exist, so a missing file is shown with a
		// zero size.
		long length = f.length();
		return FileUtil.readableFileSize(length);
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getName() {
		return name;
	}

	public String getPrettyName() {
		return getName();
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getLength() {
		return length;
	}

	public String getPrettyLength() {
		// The length is taken as milliseconds; for example 3723000 gives 01:02:03.
		return DurationFormatUtils.formatDuration(getLength(), "HH':'mm':'ss");
	}

	public void setLength(long length) {
		this.length = length;
	}

	@Override
	public String toString() {
		StringBuffer toStringBuf = new StringBuffer();
		toStringBuf.append("Recording [filename=");
		toStringBuf.append(filename);
		toStringBuf.append("]");
		return toStringBuf.toString();
	}

	public String getPrettyTimestamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm",
				Locale.UK);
		return sdf.format(new Date(getTimestamp()));
	}

	public String getExtension() {
		if (extension == null) {
			// Example: /x/a.3gp gives 3gp. With no dot, pos is -1 and the whole path is returned.
			// Because the result is stored here, a later setFilename does not change it.
			int pos = filename.lastIndexOf(".");
			extension = filename.substring(pos + 1, filename.length());
		}
		return extension;
	}

	public String getDriveFilename() {
		return driveFilename;
	}

	public void setDriveFilename(String driveFilename) {
		this.driveFilename = driveFilename;
	}
}
