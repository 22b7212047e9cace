/*
 * Parses an exported JSON array of recordings, each with an optional bookmarks array, from a UTF-8
 * stream. With createData true, each recording and bookmark is written through the DAOs as it is
 * read. With false, recordings are collected in a list and bookmarks in a map keyed by the
 * recording id read from the JSON, for a caller to store later. importRecordings must run before
 * the getters hold anything, and closing the reader also closes the given stream.
 */
package com.velraria.dictomate.util;

import android.content.Context;

import com.velraria.dictomate.metadata.db.Bookmark;
import com.velraria.dictomate.metadata.db.BookmarkDAO;
import com.velraria.dictomate.metadata.db.Recording;
import com.velraria.dictomate.metadata.db.RecordingDAO;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Import {
	private Context context;
	private List<Recording> recordings;
	/**
	 * Keyed by the id found in each recording object, so a repeated id replaces the earlier list.
	 */
	private HashMap<Long, List<Bookmark>> bookmarks;
	private InputStream inputStream;
	private RecordingDAO recordingDAO;
	private BookmarkDAO bookmarkDAO;
	private boolean createData = false;

	public Import(Context context, InputStream inputStream, boolean createData) {
		this.recordings = new ArrayList<Recording>();
		this.bookmarks = new HashMap<Long, List<Bookmark>>();
		this.context = context;
		this.inputStream = inputStream;
		this.recordingDAO = new RecordingDAO(context);
		this.bookmarkDAO = new BookmarkDAO(context);
		this.createData = createData;
	}

	public boolean importRecordings() throws IOException {
		JsonReader reader = new JsonReader(new InputStreamReader(inputStream,
				"UTF-8"));
		try {
			return readRecordingsArray(reader);
		} finally {
			reader.close();
		}
	}

	private boolean readRecordingsArray(JsonReader reader) throws IOException {
		reader.beginArray();
		while (reader.hasNext()) {
			readRecording(reader);
		}
		reader.endArray();
		return false;
	}

	/**
	 * Fields are copied onto one Recording as their keys appear, but it is kept only when a
	 * non-null "bookmarks" array is reached. A recording without one is therefore not kept, and
	 * keys after "bookmarks" still change the object already held in the list. In list mode the
	 * "id" key must come before "bookmarks" for the bookmarks to be filed under that id.
	 */
	private void readRecording(JsonReader reader) throws IOException {
		Recording recording = new Recording();

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("filename")) {
				recording.setFilename(reader.nextString());
			} else if (name.equals("length")) {
				recording.setLength(reader.nextLong());
			} else if (name.equals("name")) {
				recording.setName(reader.nextString());
			} else if (name.equals("timestamp")) {
				recording.setTimestamp(reader.nextLong());
			} else if (name.equals("bookmarks") && reader.peek() != JsonToken.NULL) {
				if(createData){
					// The object returned by create is used from here on, including its id, which
					// is passed to the bookmarks.
					recording = recordingDAO.create(recording);
				}else{
					recordings.add(recording);
				}
				readBookmarksArray(reader, recording.getId());
			} else if (name.equals("id")) {
				// exported ids are not reused: the id only keys this recording's bookmarks
				recording.setId(reader.nextLong());
			} else {
				// a null "bookmarks" or a key this version does not read
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	private void readBookmarksArray(JsonReader reader, long r_id)
			throws IOException {
		reader.beginArray();
		List<Bookmark> bookMarkList = new ArrayList<Bookmark>();
		while (reader.hasNext()) {
			readBookmark(reader, r_id, bookMarkList);
		}
		// Put even when the list is empty, which it always is in createData mode because bookmarks
		// are then written directly.
		bookmarks.put(r_id, bookMarkList);
		reader.endArray();
	}

	private void readBookmark(JsonReader reader, long r_id, List<Bookmark> bookMarkList)
			throws IOException {
		Bookmark bookmark = new Bookmark();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("id")) {
				// The exported bookmark id is read and dropped.
				reader.nextLong();
			} else if (name.equals("name")) {
				bookmark.setName(reader.nextString());
			} else if (name.equals("r_id")) {
				// the exported recording id is replaced by the current one
				reader.nextLong();
				// Set only when the object has an "r_id" key.
				bookmark.setR_id(r_id);
			} else if (name.equals("time")) {
				bookmark.setTime(reader.nextLong());
			} else {
				reader.skipValue();
			}
		}
		if(createData){
			bookmarkDAO.create(bookmark);
		}else{
			bookMarkList.add(bookmark);
		}
		reader.endObject();
	}

	public List<Recording> getRecordings() {
		return recordings;
	}

	public void setRecordings(List<Recording> recordings) {
		this.recordings = recordings;
	}

	public HashMap<Long, List<Bookmark>> getBookmarks() {
		return bookmarks;
	}
}
