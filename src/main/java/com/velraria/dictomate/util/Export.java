/*
 * Writes JSON metadata for the selected recordings to a file under the write path and passes each
 * recording's file name to the observers as it is written. writeExport loads each id, keeps the
 * recordings with no drive file name, and hands them to jsonWriter. jsonWriter writes an array of
 * recording objects, each holding its bookmarks. The stream opened in the constructor is closed on
 * both the empty and the non-empty path, so one instance serves one export.
 */
package com.velraria.dictomate.util;

import android.content.Context;

import com.velraria.dictomate.metadata.db.Bookmark;
import com.velraria.dictomate.metadata.db.BookmarkDAO;
import com.velraria.dictomate.metadata.db.Recording;
import com.velraria.dictomate.metadata.db.RecordingDAO;
import com.velraria.media.intface.Event;
import com.velraria.media.intface.Observable;
import com.velraria.media.intface.Observer;

import android.util.JsonWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class Export implements Observable {
	
	private Context context;
	private OutputStream outputStream;
	private RecordingDAO recordingDAO = null;
	private ArrayList<Observer> observers = new ArrayList<Observer>();
	private String jsonFile = "export.json";
	
	public Export(Context context, String writePath) throws IOException{
		this.context = context;
		recordingDAO = new RecordingDAO(context);
		// writePath is joined by plain concatenation, so it needs a trailing separator, e.g.
		// "/sdcard/exp/" gives "/sdcard/exp/export.json".
		outputStream = new FileOutputStream(writePath + jsonFile); 
	}
	
	public boolean writeExport(Long[] recordingIds) throws IOException{
		
		List<Recording> recordings = new ArrayList<Recording>();
	     for( int i = 0; i < recordingIds.length; i++ ){
	    
	    	long recordingId = recordingIds[i];
			Recording r = recordingDAO.load(recordingId);

			 // Recordings with a non-empty drive file name are left out of the export.
			 if( (r.getDriveFilename()==null || r.getDriveFilename().equals("")) ){
				 
				 recordings.add(r);
			 }
	     }

	     // With nothing to write, the file is left empty and closed, and no observer is notified.
	     if(!recordings.isEmpty())
	    	 jsonWriter(recordings);
	     else
	    	 outputStream.close();
	     
		// The return value carries no result; callers learn about failure only through exceptions.
		return false;
	}

	public boolean jsonWriter(List<Recording> recordings) throws IOException{

		JsonWriter jw = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8") );
		jw.setIndent("   ");

		try {
			writeRecordings(jw, recordings);
		} finally {
			// Closing the writer also closes outputStream, even when writing fails partway.
			jw.close();
		}
		
		
		return false;
	}
	
	public void writeRecordings(JsonWriter jw, List<Recording> recordings) throws IOException {
		jw.beginArray();
		for( Recording r : recordings ){
			writeRecording(jw, r);
		}
		jw.endArray();
	}
	
	public void writeRecording(JsonWriter jw, Recording recording) throws IOException{
		jw.beginObject();
		jw.name("id").value(recording.getId());
		jw.name("filename").value(recording.getFilename());
		jw.name("length").value(recording.getLength());
		jw.name("name").value(recording.getName());
		jw.name("timestamp").value(recording.getTimestamp());
		// Bookmarks are nested inside each recording object as a "bookmarks" array, which may be
		// empty.
		writeBookmarks(jw, recording.getId());
		jw.endObject();
		
		// Observers are notified after the object is written, so they receive the file names in
		// the same order as the JSON array.
		notifyObservers(new Event(recording.getFilename()));
	}
	
	public void writeBookmarks(JsonWriter jw, long recordingId) throws IOException{
		// A new BookmarkDAO is created for each recording and queried by its id.
		List<Bookmark> bookmarks = new BookmarkDAO(context).getBookmarksForRecording(recordingId);
		jw.name("bookmarks");
		jw.beginArray();
		for( Bookmark b : bookmarks ){
			writeBookmark(jw, b);
		}
		jw.endArray();
	}
	
	public void writeBookmark(JsonWriter jw, Bookmark bookmark) throws IOException{
		jw.beginObject();
		jw.name("id").value(bookmark.getId());
		jw.name("name").value(bookmark.getName());
		jw.name("r_id").value(bookmark.getR_id());
		jw.name("time").value(bookmark.getTime());
		jw.endObject();
		
	}

	public String getJsonFile() {
		return jsonFile;
	}

	/**
	 * Changing the name after construction does not move the file that is already open; it only
	 * changes what getJsonFile reports to the zip step.
	 */
	public void setJsonFile(String jsonFile) {
		this.jsonFile = jsonFile;
	}
	

	@Override
	public void registerObserver(Observer o) {
		observers.add(o);

		
	}

	@Override
	public void removeObserver(Observer o) {
		observers.remove(o);
		
	}

	@Override
	public void notifyObservers(Event e) {
		// Observers run synchronously on the writing thread in registration order, and an
		// exception thrown by one of them stops the export.
		for( Observer o : observers){
	 		o.update(e);
		}
		
	}

}
