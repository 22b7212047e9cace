/*
 * Shows a list dialog for browsing folders, starting at a given path or at the external storage
 * root, and reports the chosen path to a listener. Each constructor stores its listeners and shows
 * the dialog at once, so creating an instance is what opens it. listDirs fills folderEntries, and
 * each tap in onItemClick moves currentFolder, refills the list and sets a fresh FolderAdapter.
 * Select passes currentFolder's absolute path to the selection listener, and Cancel notifies the
 * optional cancel listener.
 */
package com.velraria.dictomate.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velraria.dictomate.R;
import com.velraria.dictomate.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AbstractFolderSelector implements
		DialogInterface.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Shared by listDirs, the adapter and onItemClick, so a position in the list view indexes
	 * straight into this list.
	 */
	List<File> folderEntries = new ArrayList<File>();
	Context ctx;
	AlertDialog dialog;
	ListView listView;
	File currentFolder;
	OnFolderSelectionListener listener = null;
	OnCancelSelectionListener cancelListener = null;
	String filter = "";
	/**
	 * Cleared after the first tap into an entry, so the removable-storage hint shows at most once
	 * per dialog.
	 */
	boolean showRemovableStorageWarning = true;

	public AbstractFolderSelector(Context context,
			OnFolderSelectionListener folderListener,
			OnCancelSelectionListener cancelSelectionListener, String startDir) {

		showdialog(context, folderListener, cancelSelectionListener, startDir);
	}

	public AbstractFolderSelector(Context context,
			OnFolderSelectionListener folderListener, String startDir) {

		showdialog(context, folderListener, startDir);
	}

	/**
	 * filter is set before showdialog because showdialog calls listDirs straight away.
	 */
	public AbstractFolderSelector(Context context,
			OnFolderSelectionListener folderListener, String startDir, String filter) {
		this.filter = filter;
		showdialog(context, folderListener, startDir);
	}

	protected void listDirs() {
		folderEntries.clear();

		File[] files = currentFolder.listFiles();
		if (currentFolder.getParent() != null)
			folderEntries.add(new File("..")); // add parent

		// listFiles gives null when currentFolder is not a directory or cannot be read, for
		// example after a file was tapped, which leaves only the '..' entry.
		if (files != null)
			for (File file : files) {
				if (file.isDirectory()) {
					folderEntries.add(file);
				}
			}

		// The sort ignores case, so 'b' falls between 'A' and 'C'. '..' starts with a dot, so it
		// comes before names that begin with a letter or digit.
		Collections.sort(folderEntries, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return f1.getName().toLowerCase()
						.compareTo(f2.getName().toLowerCase());
			}
		});
	}

	private void showdialog(Context context, OnFolderSelectionListener folderListener, String startDir){
		showdialog(context, folderListener, null, startDir);
	}
	
	private void showdialog(Context context,
			OnFolderSelectionListener folderListener,
			OnCancelSelectionListener cancelSelectionListener, String startDir) {
		ctx = context;
		listener = folderListener;
		cancelListener = cancelSelectionListener;

		if (startDir != null)
			currentFolder = new File(startDir);
		else
			currentFolder = Environment.getExternalStorageDirectory();

		listDirs();
		FolderAdapter adapter = new FolderAdapter(android.R.layout.simple_list_item_1);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(currentFolder.toString());
		builder.setAdapter(adapter, this);
		// Select reports the folder being browsed, not a highlighted row, so the user taps into a
		// folder and then presses Select.
		builder.setPositiveButton("Select", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (listener != null)
					listener.onFolderSelection(currentFolder.getAbsolutePath());
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (cancelListener != null)
					cancelListener.onCancelSelection();
				dialog.cancel();
			}
		});

		dialog = builder.create();
		// Row taps are routed to onItemClick, which refreshes the list in place.
		listView = dialog.getListView();
		listView.setOnItemClickListener(this);
		dialog.show();
	}

	/**
	 * Receives the builder's item clicks and does nothing, because navigation is handled in
	 * onItemClick.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (position >= 0 && position < folderEntries.size()) {
			// Tapping '..' climbs one level. Otherwise the tapped entry becomes currentFolder; for
			// example, tapping 'Music' while in /sdcard moves to /sdcard/Music.
			if (folderEntries.get(position).getName().equals("..")){
				currentFolder = currentFolder.getParentFile();				
			} else {
				currentFolder = folderEntries.get(position);
				
				if (showRemovableStorageWarning){
				// The hint is checked only on API levels above JELLY_BEAN, but the flag below is
				// cleared either way.
				if(android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.JELLY_BEAN){
					if (FileUtil.isOnRemovableStorage(currentFolder)){
						String goodpath = FileUtil.checkIfOnRemovableStorage(currentFolder);
						Toast.makeText(ctx, "On your removable SD card the only path that can be used is: " + goodpath + "/Android/data/com.velraria.dictomate/files/", Toast.LENGTH_LONG).show();
					}
				}
				showRemovableStorageWarning=false;
				}
			}
			
			// A new adapter is set after each refill, and the title is updated to the new path.
			listDirs();
			FolderAdapter adapter = new FolderAdapter(android.R.layout.simple_list_item_1);
			this.listView.setAdapter(adapter);
			dialog.setTitle(currentFolder.toString());
		}
	}

	/**
	 * Renders each entry as a white-on-black row with an icon. It assumes the row layout's root is
	 * a TextView, as it is with simple_list_item_1.
	 */
	public class FolderAdapter extends ArrayAdapter<File> {

		public FolderAdapter(int resid) {
			super(ctx, resid, folderEntries);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v = (TextView) super.getView(position, convertView, parent);
			v.setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
			v.setTextColor(ctx.getResources().getColor(android.R.color.white));

			// '..' gets the up-folder icon. Every other entry, file or folder, shows only its name
			// with the folder icon.
			if (folderEntries.get(position) != null && folderEntries.get(position).toString().equals("..")){
				v.setText("..");
				v.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.up_folder), null, null, null);
			} else {
				v.setText(folderEntries.get(position).getName());
				v.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.folder), null, null, null);
			}
			
			return v;
		}

	}

	public interface OnFolderSelectionListener {
		void onFolderSelection(String path);
	}
	
	public interface OnCancelSelectionListener {
		void onCancelSelection();
	}

}
