/*
 * Dialog for renaming a bookmark. onCreate fills the text field with the bookmark's current name,
 * and the save button writes the chosen name through the DAO and dismisses the dialog.
 */
package com.velraria.dictomate;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.velraria.dictomate.metadata.db.Bookmark;
import com.velraria.dictomate.metadata.db.BookmarkDAO;

public class BookMarkDialog extends Dialog implements android.view.View.OnClickListener 
{
	private EditText bookMarktext;
	private Bookmark bookMark;
	private String tmpBookmarkName ;
	private BookmarkDAO bookmarkDAO = null;
	
	public BookMarkDialog(Context context, Bookmark bookMark, BookmarkDAO bookmarkDAO) {
		super(context);
		this.bookMark = bookMark;
		this.bookmarkDAO = bookmarkDAO;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		// With a null bookmark nothing is built, not even super.onCreate, so the dialog has no
		// content.
		if(bookMark != null)
		{
			super.onCreate(savedInstanceState);
			this.setTitle(R.string.editBookmark);
			setContentView(R.layout.bookmark_dialog);
			bookMarktext = (EditText)findViewById(R.id.editTextBookMark);
			bookMarktext.setText(bookMark.getName());
			// Clicks on the text field also reach onClick, but only the save button's id is acted
			// on.
			bookMarktext.setOnClickListener(this); 
			findViewById(R.id.bookmarkSaveButton).setOnClickListener(this);
			tmpBookmarkName = bookMark.getName();
		}
		
    }
    @Override
    public void onClick(View v)
    {   
    	if(v.getId() == R.id.bookmarkSaveButton)
    	{
    		// Blank input falls back to the name shown at open, while other input is kept
    		// untrimmed: "   " restores the old name, but " Intro " is saved with its spaces.
    		String name = bookMarktext.getText().toString().trim().length() !=0 ? bookMarktext.getText().toString(): tmpBookmarkName;
    		bookMark.setName(name);
    		bookmarkDAO.update(bookMark);
    		dismiss();
	    }
    }
}
