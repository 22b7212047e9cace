/*
 * Shows bookmarks as rows with a name and an optional photo, and provides the static resizePhoto,
 * which both this adapter and BookmarkAdapter use to load a downsampled photo into an ImageView.
 * getView reuses recycled rows through a RecordingHolder kept in the row tag, hides the photo box,
 * and shows it again only when resizePhoto reports success. resizePhoto resolves the stored photo
 * path with CapturePhotoUtils.getPath, reads the image bounds first, then decodes with a sample
 * size chosen so that the smaller side stays near 900 pixels or above.
 */
package com.velraria.dictomate.gui.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velraria.dictomate.R;
import com.velraria.dictomate.metadata.db.Bookmark;
import com.velraria.dictomate.photo.CapturePhotoUtils;
import com.velraria.dictomate.util.TypefaceUtil;

import java.io.File;
import java.util.List;

public class MainScreenAdapter extends ArrayAdapter<Bookmark> {

	Context context = null;
	List<Bookmark> data = null;

	int layoutResourceId;

	public MainScreenAdapter(Context context, int layoutResourceId,
			List<Bookmark> data) {
		super(context, layoutResourceId, data);

		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View row = convertView;
		RecordingHolder holder = null;

		// A row is inflated and its views looked up only when no recycled row is supplied;
		// otherwise the holder is taken from the row tag.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new RecordingHolder();
			holder.name = (TextView) row.findViewById(R.id.txtName);
			holder.length = (TextView) row.findViewById(R.id.txtLength);
			holder.timestamp = (TextView) row.findViewById(R.id.txtDate);
			holder.photo = (ImageView) row.findViewById(R.id.photo);
			Log.d("MainScreen row", String.valueOf(position));
			row.setTag(holder);
		} else {
			holder = (RecordingHolder) row.getTag();
		}
		Log.d("MainScreenAdapter row", String.valueOf(position));
		Bookmark bookmark = data.get(position);

		
		// Concatenating with "" turns a null name into the text "null" instead of throwing.
		holder.getName().setText("" + bookmark.getName());
		holder.setPhoto((ImageView) row.findViewById(R.id.photo));
		

		// Hidden on every bind so that a recycled row does not keep the previous item's photo.
		View photobox = (View) row.findViewById(R.id.photobox);
		photobox.setVisibility(View.GONE);
		if(bookmark.getPhotopath()!=null) {
			
			ImageView imageView = (ImageView) row.findViewById(R.id.photo);
			
			if(resizePhoto(bookmark.getPhotopath(), imageView, getContext().getContentResolver())) 
					((LinearLayout)row.findViewById(R.id.photobox)).setVisibility(View.VISIBLE);
		}
			
		
		// The null checks let the adapter work with a row layout that lacks some of these views,
		// since findViewById then returns null.
		Typeface openSans = TypefaceUtil.getTypefaceThin(this.getContext());
		if(holder.timestamp != null) holder.timestamp.setTypeface(openSans);
		if(holder.length != null) holder.length.setTypeface(openSans);
		if(holder.name != null) holder.name.setTypeface(openSans);

		return row;
	}
	
	/**
	 * Returns true only when the resolved file exists and the decode call inside the try block did
	 * not throw. An exception in that block is logged and gives false, and the ImageView is left
	 * unchanged.
	 */
	public static Boolean resizePhoto(String path, ImageView imgView, ContentResolver contentResolver) {
		
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// First pass reads only the image size, allocating no pixels, from the same resolved file
		// that is decoded below.
		BitmapFactory.decodeFile(CapturePhotoUtils.getPath(contentResolver, path), options);

		// Calculate inSampleSize
		int width = options.outWidth; 
		int height = options.outHeight;  
		int scaleWidth = 900;
		int scaleHeight = 900;
		
		// The sample size is the smaller of the two quotients by 900, but never below 1. For
		// example, 3000x2000 gives 3 and 2, so the scale is 2. A 600x1200 image gives 0 and 1,
		// whose minimum is 0, so max raises it to 1 and no downsampling happens. BitmapFactory
		// rounds a sample size down to a power of two.
		int scale = Math.max(1, Math.min(width/scaleWidth, height/scaleHeight ));
		
		Boolean ret = false;
		
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		options.inPurgeable=true;
		
		try {
			String realPath = CapturePhotoUtils.getPath(contentResolver, path);
			
			File file= new File(realPath);
			
			// A missing file is not treated as an error: the method returns false, and the caller
			// keeps the photo box hidden.
			if(file.exists()){
				
				Bitmap bm = BitmapFactory.decodeFile(CapturePhotoUtils.getPath(contentResolver, path), options);
				
				imgView.setImageBitmap(bm);
				
				ret = true;
			} 
		} catch(Exception e) {
			Log.d("MainScreenAdapter", "Error setting listview image: " + e);
		}
		
		return ret;
	}
	
	/**
	 * Holds the row views found once at inflation. The photo view is assigned again on each bind
	 * from the row itself.
	 */
	static class RecordingHolder {

		
		TextView name;
		TextView timestamp;
		TextView length;
		EditText editName;
		ImageView photo;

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

		public EditText getEditName() {
			return editName;
		}

		public void setEditName(EditText editName) {
			this.editName = editName;
		}
		
		public ImageView getPhoto() {
			return photo;
		}

		public void setPhoto(ImageView photo) {
			this.photo = photo;
		}
	}

}
