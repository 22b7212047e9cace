/*
 * Binds a list of Bookmark objects to list rows, each showing the bookmark's name, bookmark time,
 * an optional photo and a play or stop icon. getView inflates a row only when no recycled row is
 * passed in, and keeps the row's child views in a BookmarkHolder stored as the row tag. Play state
 * is not held here: each bind reads the previous-clicked and playing bookmark ids from the hosting
 * GUIListBookmarksActivity, so the context must be that activity, and a change only shows once the
 * rows are bound again. Photos are decoded through MainScreenAdapter.resizePhoto.
 */
package com.velraria.dictomate.gui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velraria.dictomate.GUIListBookmarksActivity;
import com.velraria.dictomate.R;
import com.velraria.dictomate.metadata.db.Bookmark;
import com.velraria.dictomate.util.TypefaceUtil;

import java.util.List;

public class BookmarkAdapter extends ArrayAdapter<Bookmark> {

	Context context = null;
	List<Bookmark> data = null;

	int layoutResourceId;

	long playingBookmarkId = -1;

	public BookmarkAdapter(Context context, int layoutResourceId,
			List<Bookmark> data) {
		super(context, layoutResourceId, data);

		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		
		this.playingBookmarkId = -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		BookmarkHolder holder = null;

		// Child views are looked up only when a new row is inflated. A recycled row already
		// carries its holder in its tag, so scrolling does not repeat the findViewById calls.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new BookmarkHolder();
			holder.name = (TextView) row.findViewById(R.id.txtName);
			holder.timestamp = (TextView) row.findViewById(R.id.txtDate);
			holder.playImage = (ImageView) row.findViewById(R.id.playIcon);
			holder.layout = (RelativeLayout)row.findViewById(R.id.bookmarkLayout);
			
			row.setTag(holder);
		} else {
			holder = (BookmarkHolder) row.getTag();
		}

		Bookmark bookmark = data.get(position);
		
		// The id is rewritten on every bind, so a recycled holder always names the bookmark that
		// is currently shown.
		holder.setBookmarkId(bookmark.getId());
		holder.getName().setText(bookmark.getPrettyName());
		
		// The photo box is hidden on every bind because a recycled row may still show the previous
		// bookmark's photo. It is shown again only when resizePhoto returns true for a file that
		// exists.
		View photobox = (View) row.findViewById(R.id.photobox);
		photobox.setVisibility(View.GONE);
		if(bookmark.getPhotopath()!=null) {
			
			ImageView imageView = (ImageView) row.findViewById(R.id.photo);
			
			if(MainScreenAdapter.resizePhoto(bookmark.getPhotopath(), imageView, getContext().getContentResolver())) 
					((LinearLayout)row.findViewById(R.id.photobox)).setVisibility(View.VISIBLE);
		}
		
		holder.getName().setTypeface(
				TypefaceUtil.getTypefaceRegular(this.context));
		holder.getTimestamp().setTypeface(
				TypefaceUtil.getTypefaceThin(this.context));
		
		holder.getTimestamp().setText(context.getString(R.string.bookmarkTime) + " " + bookmark.getPrettyBookmarkTime());
		
		//set the background depending on play state
		if(context!=null) {
			// Both ids come from the activity and are checked independently. The icon shows stop
			// for the bookmark last clicked and play for all others, while the button2 background
			// marks only the bookmark that is playing.
			GUIListBookmarksActivity act = ((GUIListBookmarksActivity)context);
			if(bookmark.getId()==act.getPreviousClickedBookmarkId()){
				holder.getPlayImage().setImageResource(R.drawable.stop);
			} else {
				holder.getPlayImage().setImageResource(R.drawable.play);
			}
			if(bookmark.getId()==act.getPlayingBookmarkId()) {
				holder.getLayout().setBackgroundResource(R.drawable.button2);
			} else 
				holder.getLayout().setBackgroundResource(R.drawable.button1);
		}

		return row;
	}

	public void setPlay(long bookMarkId) { 
	}

	/**
	 * Caches one row's views so they are found once per inflated row. The holder travels with the
	 * row through recycling by way of the row tag.
	 */
	static public class BookmarkHolder {

		public ImageView getPlayImage() {
			return playImage;
		}

		public void setPlayImage(ImageView playImage) {
			this.playImage = playImage;
		}

		public long getBookmarkId() {
			return bookmarkId;
		}

		public void setBookmarkId(long bookmarkId) {
			this.bookmarkId = bookmarkId;
		}

		ImageView playImage;
		long bookmarkId;
		RelativeLayout layout;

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
		
		public RelativeLayout getLayout() {
			return layout;
		}

		public void setLayout(RelativeLayout layout) {
			this.layout = layout;
		}

		TextView name;
		TextView timestamp;
		TextView length;
	}

}
