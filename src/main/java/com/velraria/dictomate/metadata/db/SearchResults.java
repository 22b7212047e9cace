/*
 * Collects search hits as recordings and bookmarks, each keyed by its own id, so adding the same
 * id again replaces the earlier entry. Recordings are held in a HashMap, so getRecordings returns
 * them in no set order. Bookmarks are held in a TreeMap and come back in ascending id order.
 */
package com.velraria.dictomate.metadata.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SearchResults {

	private Map<Long,Recording> recordings;
	private Map<Long,Bookmark> bookmarks;
	
	public SearchResults() {
		recordings = new HashMap<Long, Recording>();
		bookmarks = new TreeMap<Long, Bookmark>();
		
	}
	
	public void addRecording(Long recordingId,Recording recording) {
		this.recordings.put(recordingId, recording );
	}
	
	public void addBookmark(Long bookmarkId,Bookmark bookmark) {
		this.bookmarks.put(bookmarkId, bookmark );
	}

	public List<Recording> getRecordings() {
		List<Recording> results = new ArrayList<Recording>();
		results.addAll(recordings.values());
		return results;
	}
	
	public Recording getRecording(Long recordingId) {
		return recordings.get(recordingId);
	}
	
	
	/**
	 * Scans every stored bookmark and keeps those whose r_id matches, in ascending bookmark id
	 * order.
	 */
	public List<Bookmark> getBookmarksForRecording(Long recordingId) {
		Collection<Bookmark> bookmarksAll = bookmarks.values();
		List<Bookmark> results = new ArrayList<Bookmark>();
		
		for(Bookmark bookmark: bookmarksAll) {
			if(recordingId == bookmark.getR_id() ) {
				results.add(bookmark);
			}
		}
		
		return results;
	}
	
	
	
	
}
