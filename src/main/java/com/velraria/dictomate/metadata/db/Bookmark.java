package com.velraria.dictomate.metadata.db;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * Bookmark object.
 * 
 */
public class Bookmark implements Comparable<Object> {

	/** Unique identifier. */
	private long id; 
	/** ID of the associated {@link Recording}. */
	private long r_id; 
	/** User-specified name of this bookmark. */
	private String name; 
	/** Time at which this bookmark occurs in the {@link Recording}. */
	private long time;
	/** If a photo is attached to this bookmark, this represents the filename; else <code>null</code>. */
	private String photopath;
	/** If a description is added to this bookmark this represents this; else <code>null</code>. */
	private String description;
	
	/**
	 * No-arg constructor.
	 */
	public Bookmark() {
	}

	/**
	 * Returns this bookmark ID.
	 */
	public long getId() {
		return id;
	}

	/**
	 * Sets the ID of this bookmark.
	 * 
	 * @param id The ID of this bookmark.
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Returns the Recording ID of this bookmark.
	 */
	public long getR_id() {
		return r_id;
	}

	/**
	 * Sets the Recording ID of this bookmark.
	 * 
	 * @param r_id The ID of the Recording associated with this bookmark.
	 */
	public void setR_id(long r_id) {
		this.r_id = r_id;
	}

	/**
	 * Returns the name of this bookmark.
	 * 
	 * @return The bookmark name. 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the name of this bookmark.
	 * 
	 * @return The bookmark name. 
	 */
	public String getPrettyName() {
		return getName();
	}

	/**
	 * Sets this bookmark name.
	 * 
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the 'time' at which this bookmark appears in the Recording.
	 * 
	 * @return The time in milliseconds of this bookmark.
	 */
	public long getTime() {
		return time;
	}

	/**
	 * Sets the 'time' at which this bookmark appears in the Recording.
	 * 
	 * @param time The time in milliseconds.
	 */
	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public String toString() {
		StringBuffer toStringBuf = new StringBuffer();
		toStringBuf.append("Bookmark [r_id=");
		toStringBuf.append(r_id);
		toStringBuf.append(", time=");
		toStringBuf.append(time);
		toStringBuf.append("]");
		return toStringBuf.toString();
	}

	/**
	 * Returns a human-readable representation of this bookmark time.
	 * 
	 * Format will be <code>HH:mm:ss</code>.
	 * 
	 * @return A {@link String} representing the bookmark time.
	 */
	public String getPrettyBookmarkTime() {
		// Formats a duration in milliseconds, not a date. There is no day token, so hours do not
		// wrap. For example, 3723000 ms gives "01:02:03" and 90000000 ms gives "25:00:00".
		return DurationFormatUtils.formatDuration(time, "HH':'mm':'ss");
	}

	/**
	 * Gets the time of this {@link Bookmark} formatted as a date 
	 * according to <code>yyyy-MM-dd HH:mm</code>.
	 * 
	 * @return The {@link String} representation of the {@link Bookmark} 
	 * time.
	 */
	public String getPrettyTimestamp() {
		// Reads time as milliseconds since the epoch, in the default time zone. A new formatter is
		// built on every call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				Locale.UK);
		return sdf.format(new Date(getTime()));
	}

	/** 
	 * Compares another {@link Bookmark} to this based upon the times.
	 * 
	 * @return A {@link Comparable} positive, negative or zero value depending 
	 * upon the relationship to this {@link Bookmark} time.
	 */
	@Override
	public int compareTo(Object inObj) {
		// Orders bookmarks by ascending time, and equal times compare as 0.
		if (inObj instanceof Bookmark) {
			Bookmark inBookmark = ((Bookmark) inObj);
			if (time < inBookmark.getTime()) {
				return -1;
			} else if (time == inBookmark.getTime()) {
				return 0;
			} else if (time > inBookmark.getTime()) {
				return 1;
			}
		}
		return -1;
	}

	/**
	 * Returns the filename of the photo attached to this bookmark; or 
	 * null if no photo attached.
	 * 
	 * @return filename of the photo; else null.
	 */
	public String getPhotopath() {
		return photopath;
	}

	/**
	 * Sets the filename of the photo attached to this bookmark.
	 * 
	 * @param photopath filename of the photo to set.
	 */
	public void setPhotopath(String photopath) {
		this.photopath = photopath;
	}

	/**
	 * Returns the description attached to this bookmark if it exists; else <code>null</code>.
	 * 
	 * @return The description of the bookmark; else <code>null</code>.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description of this bookmark.
	 * 
	 * @param description description to set.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
}
