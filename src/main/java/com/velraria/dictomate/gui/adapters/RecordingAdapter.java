/*
 * Lists Recording objects as rows showing the name, the length with bookmark and photo counts, the
 * date and a cloud button, and keeps a multi-selection of positions for callers. Each getView
 * picks the button's icon and listeners from two inputs: useDrive, fixed at construction, and the
 * recording's drive filename. That filename also serves as a transfer state: empty, "missing",
 * "UPLOADING", "DOWNLOADING" or a real name. Drive actions go through the hosting
 * GUIListRecordingsActivity's GoogleDriveUtil, and when a search returns 1, refreshData reloads
 * every recording from RecordingDAO.
 */
package com.velraria.dictomate.gui.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velraria.dictomate.BaseActivity;
import com.velraria.dictomate.GUIListBookmarksActivity;
import com.velraria.dictomate.GUIListRecordingsActivity;
import com.velraria.dictomate.R;
import com.velraria.dictomate.metadata.db.Bookmark;
import com.velraria.dictomate.metadata.db.BookmarkDAO;
import com.velraria.dictomate.metadata.db.Recording;
import com.velraria.dictomate.metadata.db.RecordingDAO;
import com.velraria.dictomate.photo.CapturePhotoUtils;
import com.velraria.dictomate.util.TypefaceUtil;

import java.io.File;
import java.util.List;

public class RecordingAdapter extends ArrayAdapter<Recording> {

	/**
	 * In Drive mode the click handlers cast this to GUIListRecordingsActivity and BaseActivity;
	 * the non-Drive branch needs only an Activity.
	 */
	private Activity context = null;
	private List<Recording> data = null;
	/**
	 * Fixed for the life of the adapter. It selects between the local-list branch and the
	 * Drive-state branch in getView.
	 */
	private Boolean useDrive = false;

	private int layoutResourceId;

	public RecordingAdapter(Activity context, int layoutResourceId,
			List<Recording> data, Boolean useDrive) {
		super(context, layoutResourceId, data);
		this.useDrive = useDrive;
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;

		mSelectedItemsIds = new SparseBooleanArray();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		RecordingHolder holder = null;

		// A new row is inflated only when none is recycled. Icons and listeners are set again
		// below on every bind, because a recycled row still carries those of its previous
		// recording.
		if (convertView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			convertView = inflater.inflate(layoutResourceId, parent, false);

			holder = new RecordingHolder();
			holder.name = (TextView) convertView.findViewById(R.id.txtName);
			holder.length = (TextView) convertView.findViewById(R.id.txtLength);
			holder.timestamp = (TextView) convertView.findViewById(R.id.txtDate);
			holder.cloudButton = (Button) convertView.findViewById(R.id.cloudButton);
			convertView.setTag(holder);
		} else {
			holder = (RecordingHolder) convertView.getTag();
		}
		
		BookmarkDAO bookmarkDAO = new BookmarkDAO(
				this.getContext());
		final Recording recording = data.get(position);
		
		int numberOfPhotos=0;
		
		if(!useDrive) {
			// Outside Drive mode, a drive filename longer than one character gives the delete
			// icon, and a tap only shows a toast asking to activate Google Drive. A null, empty or
			// one-character name gives the arrow, which opens GUIListBookmarksActivity.
			if(recording.getDriveFilename()!=null && recording.getDriveFilename().length()>1){
				holder.cloudButton.setBackgroundResource(R.drawable.ic_action_delete);
				holder.cloudButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Toast.makeText(context, R.string.google_drive_needs_activating, Toast.LENGTH_LONG).show();
					}
				});
			} else {
				holder.cloudButton.setBackgroundResource(R.drawable.arrow);
				holder.cloudButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {

						Intent intent = new Intent(context
								.getApplicationContext(),
								GUIListBookmarksActivity.class);
						// The id goes in as a string extra, not a long, so the receiver reads it
						// as a string. recordingName joins the pretty name and the pretty length
						// with " - ".
						intent.putExtra("recordingId",
								Long.toString(recording.getId()));
						intent.putExtra("recordingName", recording.getPrettyName()
								+ " - " + recording.getPrettyLength());
						context.startActivity(intent);
					}
				});
			}

		} else {
			// listing from Google Drive
			if (recording.getDriveFilename() == null || recording.getDriveFilename().equals("")) {
				//display a button to upload and handle uploads
				holder.cloudButton.setBackgroundResource(R.drawable.ic_cloud_upload_white_36dp);
				// Empty or null filename means not yet on Drive. A long press on any Drive icon
				// shows a hint toast, and returning true consumes the press so no click follows
				// it.
				holder.cloudButton.setOnLongClickListener(new View.OnLongClickListener(){
	                public boolean onLongClick(final View v) {
	                	Toast.makeText(v.getContext(), R.string.drive_click_to_upload, Toast.LENGTH_SHORT).show();
	                    return true;
	                }
	            });
				holder.cloudButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						// The button sits four parents below the ListView, so these casts depend
						// on the nesting of the row layout. The first visible position, and the
						// top child's offset from the list's top padding, are saved under the two
						// preference keys.
						int index = ((ListView)v.getParent().getParent().getParent().getParent()).getFirstVisiblePosition();
					    View vi = ((ListView)v.getParent().getParent().getParent().getParent()).getChildAt(0);
					    int top = (v == null) ? 0 : vi.getTop() - ((ListView)v.getParent().getParent().getParent().getParent()).getPaddingTop(); 
						((BaseActivity)context).setVelrariaPreferenceInt("RecordingListViewPosition", index );
						((BaseActivity)context).setVelrariaPreferenceInt("RecordingListViewPositionPadding", top );
						// The online check runs after the position is saved, so the position is
						// stored even when nothing is uploaded.
						if(!((GUIListRecordingsActivity) context).getGoogleDriveUtil().isDeviceOnline()){
							Toast toast = Toast.makeText(context, "Device is offline, can't upload!", Toast.LENGTH_LONG);
							toast.show();
						} else {
							((GUIListRecordingsActivity) context).getGoogleDriveUtil().promptUserUploadToDrive(recording);
						}
					}
				});
			} else if (recording.getDriveFilename().equals("missing")) {
				// "missing" is an exact, case-sensitive match, unlike the upper-case transfer
				// states below.
				holder.cloudButton.setBackgroundResource(R.drawable.ic_cloud_download_red_36dp);
				holder.cloudButton.setOnLongClickListener(new View.OnLongClickListener(){
	                public boolean onLongClick(final View v) {
	                	Toast.makeText(v.getContext(), R.string.drive_file_missing, Toast.LENGTH_SHORT).show();
	                    return true;
	                }
	            });
				holder.cloudButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Toast toast = Toast.makeText(context, "File missing, searching....",
								Toast.LENGTH_LONG);
						toast.show();
						// Only a result of 1 triggers refreshData, which rebuilds the whole list
						// from the database. Any other result leaves the rows as they are.
						Integer result = ((GUIListRecordingsActivity) context)
								.getGoogleDriveUtil().searchForMissingFile(
										recording);
						if (result == 1) {
							refreshData();
						}
					}
				});
			} else if (recording.getDriveFilename().equals("UPLOADING")) {
				holder.cloudButton.setBackgroundResource(R.drawable.ic_cloud_upload_amber_36dp);
				holder.cloudButton.setOnLongClickListener(new View.OnLongClickListener(){
	                public boolean onLongClick(final View v) {
	                	Toast.makeText(v.getContext(), "Currently uploading!", Toast.LENGTH_SHORT).show();
	                    return true;
	                }
	            });
				holder.cloudButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog myAlert = new AlertDialog.Builder(context).create();
    					myAlert.setTitle("Currently uploading");
    					myAlert.setMessage("Cancel upload?");

    					// Yes runs searchForMissingFile on the recording and refreshes the list on
    					// a result of 1; No only dismisses the dialog.
    					myAlert.setButton(DialogInterface.BUTTON_POSITIVE,"Yes", new DialogInterface.OnClickListener() {
    					    public void onClick(DialogInterface dialog, int which) {
	
    					    	Integer result = ((GUIListRecordingsActivity) context)
	        							.getGoogleDriveUtil().searchForMissingFile(
	        									recording);
	        					if (result == 1) {
	        						refreshData();
	        					} 

    					    }
    					});
    					myAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
    					    public void onClick(DialogInterface dialog, int which) {
    					        
    					    }
    					});
    					myAlert.create();
    					myAlert.show();
					}
				});
			} else if (recording.getDriveFilename().equals("DOWNLOADING")) {
				holder.cloudButton.setBackgroundResource(R.drawable.ic_cloud_download_amber_36dp);
				holder.cloudButton.setOnLongClickListener(new View.OnLongClickListener(){
	                public boolean onLongClick(final View v) {
	                	Toast.makeText(v.getContext(), "Currently downloading!", Toast.LENGTH_SHORT).show();
	                    return true;
	                }
	            });
				holder.cloudButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog myAlert = new AlertDialog.Builder(context).create();
    					myAlert.setTitle("Currently downloading!");
    					myAlert.setMessage("Downloads can sometimes become disconnected! Try downloading again?");

    					// Yes here also calls searchForMissingFile, not downloadFromDrive, and
    					// refreshes the list on a result of 1.
    					myAlert.setButton(DialogInterface.BUTTON_POSITIVE,"Yes", new DialogInterface.OnClickListener() {
    					    public void onClick(DialogInterface dialog, int which) {
	
    					    	Integer result = ((GUIListRecordingsActivity) context)
	        							.getGoogleDriveUtil().searchForMissingFile(
	        									recording);
	        					if (result == 1) {
	        						refreshData();
	        					} 

    					    }
    					});
    					myAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
    					    public void onClick(DialogInterface dialog, int which) {
    					        
    					    }
    					});
    					myAlert.create();
    					myAlert.show();
					}
				});
			} else if (recording.getDriveFilename() == null || !recording.getDriveFilename().equals("")) {
				// Any other non-empty filename is treated as a file on Drive that can be
				// downloaded.
				Log.d("RecordingAdapter","Recording name is "+recording.getPrettyName());
				holder.cloudButton.setBackgroundResource(R.drawable.ic_cloud_download_green_36dp);
				holder.cloudButton.setOnLongClickListener(new View.OnLongClickListener(){
	                public boolean onLongClick(final View v) {
	                	Toast.makeText(v.getContext(), R.string.drive_click_to_download, Toast.LENGTH_SHORT).show();
	                    return true;
	                }
	            });
				holder.cloudButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The same four-parent climb and scroll-position save as the upload
						// button, done before the online check.
						int index = ((ListView)v.getParent().getParent().getParent().getParent()).getFirstVisiblePosition();
					    View vi = ((ListView)v.getParent().getParent().getParent().getParent()).getChildAt(0);
					    int top = (v == null) ? 0 : vi.getTop() - ((ListView)v.getParent().getParent().getParent().getParent()).getPaddingTop(); 
						((BaseActivity)context).setVelrariaPreferenceInt("RecordingListViewPosition", index );
						((BaseActivity)context).setVelrariaPreferenceInt("RecordingListViewPositionPadding", top );

						if(!((GUIListRecordingsActivity) context).getGoogleDriveUtil().isDeviceOnline()){
							Toast toast = Toast.makeText(context, "Device is offline, can't download!", Toast.LENGTH_LONG);
							toast.show();
						} else {

							((GUIListRecordingsActivity) context)
									.getGoogleDriveUtil()
									.downloadFromDrive(recording);
						}
					}
				});
			}

		}

		// Counts only bookmarks whose photo path is non-null and resolves to a file that still
		// exists. A recording with no such bookmarks gets a count of 0 and no photo text.
		List<Bookmark> bookmarks = bookmarkDAO.getBookmarksForRecording(recording.getId()); 
		for(Bookmark b : bookmarks) {
			try {
				// If getPath or the file check throws for one bookmark, the exception is logged
				// and that bookmark is not counted; the loop goes on to the next one.
				if(b.getPhotopath()!=null && new File(CapturePhotoUtils.getPath(getContext().getContentResolver(),  b.getPhotopath()) ).exists()) {
					numberOfPhotos++;
				}	
			} catch(Exception e) {
				Log.d("RecordingAdapter", "Problem checking image existence");
			}
		}
		
		// For example, 1 photo gives ", 1 photo", 2 give ", 2 photos", and 0 leaves the text
		// empty.
		String photoString="";
		if(numberOfPhotos>0) {
			photoString += ", " + numberOfPhotos + " photo";
			if(numberOfPhotos>1) photoString +='s';
		}
		holder.getName().setText("" + recording.getPrettyName());
		
		// With 3 bookmarks and 2 existing photos, the line reads the drive_length string, the
		// pretty length, then " - (3 ", the drive_bookmarks string and ", 2 photos)".
		holder.getLength().setText(
				context.getString(R.string.drive_length) + " "
						+ recording.getPrettyLength() + " - (" + bookmarks.size() + " "
						+ context.getString(R.string.drive_bookmarks) + photoString + ")");
		holder.getTimestamp().setText(
				context.getString(R.string.drive_date) + " "
						+ recording.getPrettyTimestamp());
		
		holder.getName().setTypeface(TypefaceUtil.getTypefaceRegular(context));
		holder.getTimestamp().setTypeface(TypefaceUtil.getTypefaceThin(context));
		holder.getLength().setTypeface(TypefaceUtil.getTypefaceThin(context));

		return convertView;
	}

	static public class RecordingHolder {

		TextView name;
		TextView timestamp;
		TextView length;
		Button cloudButton;
		Button bookmarkButton;

		public Button getCloudButton() {
			return cloudButton;
		}

		public void setCloudButton(Button cloudButton) {
			this.cloudButton = cloudButton;
		}

		public Button getBookmarkButton() {
			return bookmarkButton;
		}

		public void setBookmarkButton(Button bookmarkButton) {
			this.bookmarkButton = bookmarkButton;
		}

		public TextView getName() {
			return name;
		}

		public void setName(TextView name) {
			this.name = name;
		}

		public TextView getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(TextView timestamp) {
			this.timestamp = timestamp;
		}

		public TextView getLength() {
			return length;
		}

		public void setLength(TextView length) {
			this.length = length;
		}

	}

	/**
	 * Replaces all rows with RecordingDAO.getAllRecordings, in the DAO's order. Positions stored
	 * in mSelectedItemsIds are not cleared here.
	 */
	public void refreshData() {
		RecordingDAO recordingDAO = new RecordingDAO(this.getContext());

		this.clear();
		for (Recording recording : recordingDAO.getAllRecordings()) {
			this.add(recording);
		}
		this.notifyDataSetChanged();
	}


	public interface OnRowInflate {
		void getDriveFile(Recording recording);
	}
	
	
	/**
	 * Stores only selected positions, each mapped to true. selectView deletes a position instead
	 * of storing false, so size() equals the selected count. The keys are positions, not recording
	 * ids.
	 */
	private SparseBooleanArray mSelectedItemsIds;

    /***
     * Methods required for do selections, remove selections, etc.
     */
    
    //Toggle selection methods
    public void toggleSelection(int position){
        // SparseBooleanArray.get returns false for an absent key, so an unselected position
        // toggles to selected.
        selectView(position, !mSelectedItemsIds.get(position));
    }
    

    //Remove selected selections
    public void removeSelection() {
        // A new array replaces the old one, so an array obtained earlier from getSelectedIds keeps
        // the old selection.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }
    
    @Override
    public void remove(Recording r) {
    	// Removes from the list held here and redraws. Positions in the selection array are not
    	// shifted to follow the removal.
    	this.data.remove(r);
        notifyDataSetChanged();
    }
    
    // Item checked on selection
    public void selectView(int position, boolean value){
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    // Get number of selected selections
    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    // Get total selected selections
    public SparseBooleanArray getSelectedIds() {
        // Returns the live array, not a copy, so later selection changes show through it until
        // removeSelection swaps in a new one.
        return mSelectedItemsIds;
    }
}
