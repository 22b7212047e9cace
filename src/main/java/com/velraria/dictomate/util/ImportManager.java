package com.velraria.dictomate.util;

import android.content.Context;
import android.widget.Toast;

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

/**
 * Restores recordings from a zip: the JSON metadata plus the audio files it names.
 */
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
		// importLocation is joined directly to file names below, so its end is normalised here.
		this.importLocation = FileUtil.sanitizePathEnd(importLocation);
		this.recordingDAO = new RecordingDAO(context);
		this.bookmarkDAO = new BookmarkDAO(context);
	}

	public void doImportFromZip() {
		try {
			ZipEntry zipEntry = null;
			dictomateUnCompress = new DictomateUnCompress(importZipFile);
			if ((zipEntry = dictomateUnCompress.jsonExists()) != null) {
				InputStream inputStream = dictomateUnCompress
						.getInputStream(zipEntry);
				doImport(inputStream);
			} else {
				Toast.makeText(context,
						"Zip file does not contain the correct files to import",
						Toast.LENGTH_LONG).show();
			}
		} catch (IOException e) {
			Toast.makeText(context,
					"Error opening the zip file",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Needs dictomateUnCompress from doImportFromZip. Returns "" in every case.
	 */
	public String doImport(InputStream jsonInputStream) throws IOException {
		if (dictomateUnCompress != null) {
			Import _import = new Import(context, jsonInputStream, false);
			_import.importRecordings();
			List<Recording> recordings = _import.getRecordings();
			HashMap<Long, List<Bookmark>> bookmarks = _import.getBookmarks();
			for (Recording recording : recordings) {
				// Only the file-name part is matched against zip entries. Recordings without a
				// matching entry are skipped without a message.
				String fileNameFromPath = FileUtil.getFileNameFromPath(recording
						.getFilename());
				ZipEntry searchEntry = dictomateUnCompress
						.searchEntry(fileNameFromPath);
				if (searchEntry != null) {
					// Checked one file at a time against the current free space, not against the
					// total of all files.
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
						// Fetched before create, with the same id that keyed the map during
						// parsing.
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
						Toast.makeText(
								context,
								"Not enough free space on device to import",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		} else {
			Toast.makeText(context,
					"Illegal state exception aborting import",
					Toast.LENGTH_SHORT).show();
		}
		return "";
	}
}
