/*
 * Binds a mixed list of Recording and Bookmark objects to list rows, and keeps a set of selected
 * positions for them. getView inflates the row layout only when no recycled view is given and
 * caches the row's three text views in a RecordingHolder tag. It then fills those views according
 * to each item's runtime type; recording rows also show a bookmark count read from the database.
 * refreshData reloads the list with every recording, and the selection methods each redraw the
 * list after changing the selection.
 */
package com.velraria.dictomate.gui.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velraria.dictomate.R;
import com.velraria.dictomate.metadata.db.Bookmark;
import com.velraria.dictomate.metadata.db.BookmarkDAO;
import com.velraria.dictomate.metadata.db.Recording;
import com.velraria.dictomate.metadata.db.RecordingDAO;
import com.velraria.dictomate.util.TypefaceUtil;

import java.util.List;

public class SearchResultsAdapter extends ArrayAdapter<Object> {

	Context context = null;
	int layoutResourceId;
	/**
	 * The same list given to the superclass; getView reads it by position and remove(Recording)
	 * edits it directly.
	 */
	List<Object> data = null;
	/**
	 * Stores only selected positions mapped to true. Unselected positions are deleted rather than
	 * stored as false, so the array's size is the selection count.
	 */
	private SparseBooleanArray mSelectedItemsIds;

	public SearchResultsAdapter(Context context, int layoutResourceId,
			List<Object> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		mSelectedItemsIds = new SparseBooleanArray();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		RecordingHolder holder = null;

		if (row == null) {
			// The context must be an Activity, or this cast throws ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new RecordingHolder();
			holder.name = (TextView) row.findViewById(R.id.txtName);
			holder.length = (TextView) row.findViewById(R.id.txtLength);
			holder.timestamp = (TextView) row.findViewById(R.id.txtDate);

			row.setTag(holder);
		} else {
			holder = (RecordingHolder) row.getTag();
		}
		BookmarkDAO bookmarkDAO = new BookmarkDAO(this.getContext());

		Object datum = data.get(position);
		Recording rec = null;
		Bookmark bookmark = null;
		if (datum instanceof Recording) {
			rec = (Recording) datum;
		} else if (datum instanceof Bookmark) {
			bookmark = (Bookmark) datum;
		}

		if (rec != null) {
			holder.getName().setText("" + rec.getPrettyName());
			holder.getTimestamp().setText("Date: " + rec.getPrettyTimestamp());
			// The bookmark count comes from a new database query each time a recording row is
			// drawn.
			holder.getLength().setText("Length: " + rec.getPrettyLength()+" - (" + bookmarkDAO.getBookmarksForRecording(rec.getId()).size() + " bookmarks)");
			holder.getName().setTypeface(
					TypefaceUtil.getTypefaceRegular(context));
			holder.getTimestamp().setTypeface(
					TypefaceUtil.getTypefaceThin(context));
			holder.getLength().setTypeface(
					TypefaceUtil.getTypefaceThin(context));
		} else if (bookmark != null) {
			// The four leading spaces indent bookmark text relative to recording rows.
			holder.getName().setText("    " + bookmark.getPrettyName());
			holder.getTimestamp().setText(
					"    " + context.getString(R.string.bookmarkTime) + " "
							+ bookmark.getPrettyBookmarkTime());
			// Cleared because a recycled row may still show a recording's length line.
			holder.getLength().setText("");
			holder.getName().setTypeface(
					TypefaceUtil.getTypefaceRegular(context));
			holder.getTimestamp().setTypeface(
					TypefaceUtil.getTypefaceThin(context));
			holder.getLength().setTypeface(
					TypefaceUtil.getTypefaceThin(context));
		}
		return row;
	}

	static class RecordingHolder {
		TextView name;
		TextView length;
		TextView timestamp;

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

	public void refreshData() {
		RecordingDAO dao = new RecordingDAO(this.getContext());
		// Only recordings are reloaded, so any bookmarks previously in the list are dropped.
		this.clear();
		List<Recording> recordings = dao.getAllRecordings();
		for (Recording recording : recordings) {
			this.add(recording);
		}
		notifyDataSetChanged();
	}

	public void toggleSelection(int position) {
		// get returns false for a position never selected, so the first toggle selects it.
		selectView(position, !mSelectedItemsIds.get(position));
	}

	/**
	 * This overload is chosen when the argument's static type is Recording. It edits the shared
	 * list itself and then redraws.
	 */
	public void remove(Recording object) {
		data.remove(object);
		notifyDataSetChanged();
	}

	public void removeSelection() {
		// A new array is created, so an array obtained earlier from getSelectedIds keeps the old
		// selection.
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public void selectView(int position, boolean value) {
		if (value)
			mSelectedItemsIds.put(position, value);
		else
			mSelectedItemsIds.delete(position);
		notifyDataSetChanged();
	}

	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}

	public SparseBooleanArray getSelectedIds() {
		// Returns the live array, whose keys are list positions, not item IDs.
		return mSelectedItemsIds;
	}

}
