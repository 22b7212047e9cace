/*
 * Imports an exported archive. doImportFromZip opens the zip, finds the metadata entry and hands
 * its stream to doImport. doImport reads the stream with Import in collect mode, then, for each
 * recording whose audio file is in the archive, extracts the file into the import folder, stores
 * the recording and re-links its bookmarks to the new database id. doImport depends on the archive
 * opened by doImportFromZip and throws if it has not been opened.
 */
package com.velraria.dictomate.util;

import android.content.Context;

import com.velraria.dictomate.metadata.db.Bookmark;
import com.velraria.dictomate.metadata.db.BookmarkDAO;
import com.velraria.dictomate.metadata.db.Recording;
import com.velraria.dictomate.metadata.db.RecordingDAO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;

public class ImportManager {
	private Context context;
	private DictomateUnCompress dictomateUnCompress;
	private String importZipFile, importLocation;
	private RecordingDAO recordingDAO;
	private BookmarkDAO bookmarkDAO;

	public ImportManager(Context context, String importZipFile,
			String importLocation) {
		this.context = context;
		this.importZipFile = importZipFile;
		this.importLocation = FileUtil.sanitizePathEnd(importLocation);
		this.recordingDAO = new RecordingDAO(context);
		this.bookmarkDAO = new BookmarkDAO(context);
	}

	/**
	 * Runs on a worker thread, so failures are thrown for the caller to report, not toasted.
	 */
	public void doImportFromZip() throws IOException {
		try {
			ZipEntry zipEntry = null;
			dictomateUnCompress = new DictomateUnCompress(importZipFile);
			// A null entry means there is no metadata to read, which aborts the import.
			if ((zipEntry = dictomateUnCompress.jsonExists()) != null) {
				InputStream inputStream = dictomateUnCompress
						.getInputStream(zipEntry);
				doImport(inputStream);
			} else {
				throw new IllegalStateException(
						"Zip file does not contain the correct files to import");
			}
		} catch (IOException e) {
			// Only IOExceptions are wrapped; IllegalStateExceptions from here or from doImport
			// pass through unchanged.
			throw new IOException(
					"Error opening the zip file", e);
		}
	}

	public String doImport(InputStream jsonInputStream) throws IOException {
		if (dictomateUnCompress != null) {
			Import _import = new Import(context, jsonInputStream, false);
			_import.importRecordings();
			List<Recording> recordings = _import.getRecordings();
			HashMap<Long, List<Bookmark>> bookmarks = _import.getBookmarks();
			for (Recording recording : recordings) {
				String fileNameFromPath = FileUtil.getFileNameFromPath(recording
						.getFilename());
				ZipEntry searchEntry = dictomateUnCompress
						.searchEntry(fileNameFromPath);
				// Recordings whose file is not found in the archive by its bare file name are
				// skipped without error.
				if (searchEntry != null) {
					// Checked per file against the current free space, so each check sees what
					// earlier extractions used. A failure throws after earlier recordings have
					// already been stored.
					if (searchEntry.getSize() < FileUtil
							.getFreespace(importLocation)) {
						if (new File(importLocation + fileNameFromPath)
								.exists()) {
							// avoid overwriting an existing file
							fileNameFromPath = FileUtil.getFileNameFromPath(FileUtil
									.incrementFileName(importLocation + fileNameFromPath));
						}
						recording.setFilename(importLocation
								+ fileNameFromPath);
						dictomateUnCompress.extractZipEntry(searchEntry,
								importLocation + fileNameFromPath);
						// Looked up by the exported id still on the recording, before create gives
						// it a new one.
						List<Bookmark> bookmarkList = bookmarks.get(recording
								.getId());
						Recording newRecording = recordingDAO.create(recording);

						if (bookmarkList != null) {
							for (Bookmark bookmark : bookmarkList) {
								// set id to new recording and save
								bookmark.setR_id(newRecording.getId());
								bookmarkDAO.create(bookmark);
							}
						}
					} else {
						throw new IllegalStateException(
								"Not enough free space on device to import");
					}
				}
			}
		} else {
			throw new IllegalStateException(
					"Illegal state exception aborting import");
		}
		// Returns an empty string whenever it completes.
		return "";
	}
}
