/*
 * Writes files into a single zip archive: openZip creates the output stream, addFile copies each
 * file in as an entry named by its last path segment, and closeZip finishes the archive. As an
 * Observer it adds the file named by each Event it receives, so Export's per-recording
 * notifications become zip entries.
 */
package com.velraria.dictomate.util;

import android.util.Log;

import com.velraria.media.intface.Event;
import com.velraria.media.intface.Observer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress implements Observer{
	/**
	 * Chunk size used when copying file bytes into the archive.
	 */
	private static final int BUFFER = 2048;
 
	private String _files[];
	private String _zipFile;
	private ZipOutputStream zipOutputStream;
 
	public Compress(String zipFile) {
		_zipFile = zipFile;    
	}
	
	public void openZip() throws FileNotFoundException{
	    FileOutputStream dest = new FileOutputStream(_zipFile);  
        zipOutputStream = new ZipOutputStream(new BufferedOutputStream(
            dest));  
	}
 
	public void addFile(String filePath) throws FileNotFoundException, IOException{
		// If openZip was not called first, the call only logs and throws nothing.
		if( zipOutputStream != null ){
	     int count;  
	     byte data[] = new byte[BUFFER];  
	
	      
	     Log.v("Compress", "Adding: " + filePath);  
	     FileInputStream fi = new FileInputStream(filePath);  
	     BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);  
	  
	     // Directories are dropped, e.g. "/sdcard/rec/a.3gp" becomes the entry "a.3gp"; two files
	     // with the same name give a duplicate entry name, which ZipOutputStream rejects with a
	     // ZipException.
	     ZipEntry entry = new ZipEntry(filePath.substring(filePath.lastIndexOf("/") + 1));  
	     try {
	         zipOutputStream.putNextEntry(entry);

	         while ((count = origin.read(data, 0, BUFFER)) != -1) {
	             zipOutputStream.write(data, 0, count);
	         }
	     } finally {
	         // Closes only the input file; the zip stream stays open for further entries.
	         origin.close();
	     }
		}else{
			Log.v("Compress", "Error zipOutputStream Not initialised: " + filePath);
		}
	}
	
	public void closeZip() throws IOException{
		// Nothing to close when openZip failed
		if( zipOutputStream != null )
			zipOutputStream.close();
	}

	@Override
	public void update(Event event) {
		// Errors are logged and not rethrown, so one failing file does not stop Export from
		// notifying the remaining recordings.
		try {
			addFile(event.getEvent());
		} catch (FileNotFoundException e) {
			 Log.v("Compress", "Error File not found: " + event.getEvent());
			e.printStackTrace();
		} catch (IOException e) {
			Log.v("Compress", "Error Problem writing file to zip: " + event.getEvent());	
			e.printStackTrace();
		}
		
	}
}
