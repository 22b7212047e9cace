/*
 * Reuses the folder-browsing dialog but lists files as well as folders. Tapping a file makes it
 * the current entry, so the Select button reports that file's path. Folders always appear; files
 * appear only when the filter is empty or equals their extension, ignoring case.
 */
package com.velraria.dictomate.prefs;

import android.content.Context;

import com.velraria.dictomate.util.FileUtil;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;

public class AbstractFileSelector extends AbstractFolderSelector {

	public AbstractFileSelector(Context context, OnFolderSelectionListener folderListener,
			String startDir) {
		super(context, folderListener, startDir);
	}
	
	public AbstractFileSelector(Context context, OnFolderSelectionListener folderListener,
			String startDir, String filter) {
		super(context, folderListener, startDir, filter);
	}
	
	/**
	 * Runs from the parent constructor before the dialog exists, so it can only rely on fields set
	 * before showdialog, such as filter.
	 */
	protected void listDirs(){
		folderEntries.clear();
		
		File[] files = currentFolder.listFiles();
		if (currentFolder.getParent()!=null)
			folderEntries.add(new File("..")); // add parent
		
		if (files != null)
			for (File file : files) {
				if (file.isDirectory() || "".equals(filter)){
					folderEntries.add(file);
				} else {
					// compare the filter with the file extension
					String ext = FileUtil.getFileExtention(file.getName());
					if (ext != null &&  filter.toLowerCase().equals(ext.toLowerCase())){
						folderEntries.add(file);
					}	
				}
			}
		
		Collections.sort(folderEntries, new Comparator<File>(){
			@Override
			public int compare(File f1, File f2) {
				return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
			}});
	}
}
