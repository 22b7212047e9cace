/*
 * Shows text search results over recordings and their bookmarks, and opens the bookmark list for a
 * tapped row. A search intent, whether it arrives at creation or is redelivered through
 * onNewIntent, writes its query into the search_content text view. onResume then reads that view
 * back as the query, runs it through TextSearchDAO, and flattens each matching recording and its
 * matching bookmarks into one list for SearchResultsAdapter. Tapping a row starts
 * GUIListBookmarksActivity with the recording's id and display name, plus the bookmark id when a
 * bookmark row was tapped. The options menu leads to preferences, info screens, web pages and
 * sharing.
 */
package com.velraria.dictomate;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velraria.dictomate.gui.adapters.SearchResultsAdapter;
import com.velraria.dictomate.metadata.db.Bookmark;
import com.velraria.dictomate.metadata.db.Recording;
import com.velraria.dictomate.metadata.db.RecordingDAO;
import com.velraria.dictomate.metadata.db.SearchResults;
import com.velraria.dictomate.metadata.db.TextSearchDAO;
import com.velraria.dictomate.social.Share;

import java.util.ArrayList;
import java.util.List;

public class GUISearchResultsActivity extends BaseActivity {
	
	private String searchTerm = "";
	
	// UI
	private SearchResultsAdapter searchResultsAdapter = null;
	
	// DAO
	private RecordingDAO recordingDAO = null;
	
	@Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState) ;
        setContentView( R.layout.activity_search_results ) ;
        
        // Get the intent, verify the action and get the query
        Intent intent = getIntent();
        // This must follow setContentView, because handleIntent looks up the search_content view
        // in the inflated layout.
        handleIntent( intent );
        
        super.getActionBar().setDisplayHomeAsUpEnabled( true);
    }
	
	@Override
	public void onContentChanged() {
		// This runs once setContentView has installed the layout, so the list and empty view can
		// be found here. With no results, the list shows R.id.empty instead of blank space.
		super.onContentChanged();
		
		// Set the empty view
		View emptyView = findViewById( R.id.empty );
		ListView listView = (ListView) findViewById( R.id.listView1 );
		listView.setEmptyView( emptyView );
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// The base class builds the shared menu, and only the import group is hidden afterwards.
		boolean retVal = super.onCreateOptionsMenu( menu );
		
		// Hide the importing menu items on this page.
		menu.setGroupVisible( R.id.group_import, false );
		
		return retVal;
	}
	
	@Override
    protected void onNewIntent( Intent intent ) {
        super.onNewIntent( intent );
        
        // This only updates the query text; the list is rebuilt in onResume, which Android calls
        // after onNewIntent.
        handleIntent( intent );
    }

 
    private void handleIntent( Intent intent ) {
       // Intents with any other action leave the text view unchanged, so onResume searches
       // whatever text it already holds.
       if ( Intent.ACTION_SEARCH.equals( intent.getAction() ) ) {
           String query = intent.getStringExtra( SearchManager.QUERY );
           TextView tv = (TextView) findViewById( R.id.search_content );
           tv.setText( query );
       }
    }
    @Override
    protected void onResume() {
        super.onResume();
 
        TextView tv = (TextView) findViewById( R.id.search_content );
        
        // Load up the recordings list
        recordingDAO = new RecordingDAO( getApplicationContext() );
        
        TextSearchDAO textSearchDAO = new TextSearchDAO( getApplicationContext() );
        // The query comes from the text view and not from the intent, so that view is the state
        // shared between handleIntent and onResume.
        SearchResults searchResults = textSearchDAO.search( tv.getText().toString() );
        List<Recording> recordings = searchResults.getRecordings();
        
        // Load up bookmarks for each recording:
        List<Object> items = new ArrayList();
        // Each recording is followed directly by its own bookmarks. For recording A with bookmarks
        // a1 and a2 and recording B with none, the list is [A, a1, a2, B].
        for ( Recording r : recordings ) {
        	items.add( r );
        	List<Bookmark> bookmarks = searchResults.getBookmarksForRecording( r.getId() );
        	for ( Bookmark b : bookmarks ) {
        		items.add( b );
        	}
        }
        	
        searchResultsAdapter = new SearchResultsAdapter( this, R.layout.search_listview_item_row, items );
	    ListView listView = (ListView) findViewById( R.id.listView1 );
	    LayoutInflater inflater = getLayoutInflater(); 
	    inflater.inflate( R.layout.search_listview_header_row, null );
	    listView.setAdapter( searchResultsAdapter );
	    
	    listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
	
		public void onItemClick( AdapterView<?> parent, final View view,
			int position, long id ) {
		
			Intent intent = new Intent( getApplicationContext(), GUIListBookmarksActivity.class );
			
			// The position indexes the flattened list, so the item is either a Recording or a
			// Bookmark.
			Object obj = listView.getAdapter().getItem(position);
			Recording rec = null;
			if ( obj instanceof Recording ) {
				rec = (Recording)listView.getAdapter().getItem(position);
			}
			if ( obj instanceof Bookmark ) {
				Bookmark bm = (Bookmark)listView.getAdapter().getItem(position);
				// A bookmark carries only its recording id, so the full recording is loaded for
				// its id, name and length.
				rec = recordingDAO.load( bm.getR_id() );
				intent.putExtra( "playBookmarkID", Long.toString( bm.getId() ) );
			}
			
		
			// The ids travel as strings rather than longs.
			intent.putExtra( "recordingId", Long.toString( rec.getId() ) );
			intent.putExtra( "recordingName", rec.getPrettyName() + " - " + rec.getPrettyLength() );
			startActivity( intent );
		}
		});
    }
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		// Recognised items report true as consumed, and the default case reports false as not
		// handled.
		boolean retval = true;
		
		switch ( item.getItemId() ) {
		
		case R.id.prefs:
			final Intent intent = new Intent( this, Prefs.class);
			startActivity( intent );
			break;
			
		case R.id.about_app:
			Intent about_activity = new Intent( this, AboutActivity.class );
			startActivity( about_activity );
			break;

		case R.id.howto:
			startActivity( new Intent( this, HowtoActivity.class ) );
			break;

		case R.id.feedback: 
		{
			String url = getString( R.string.feedback_url );
		    Intent i = new Intent( Intent.ACTION_VIEW );
		    i.setData( Uri.parse(url) );
		    startActivity(i);
		    break;
		}
        
		case R.id.help:
		{
			String url = getString( R.string.help_url );
		    Intent i = new Intent( Intent.ACTION_VIEW );
		    i.setData( Uri.parse(url) );
		    startActivity(i);
			break;
		}

		case R.id.privacy:
		{
			String url = getString( R.string.privacy_url );
		    Intent i = new Intent( Intent.ACTION_VIEW );
		    i.setData( Uri.parse(url) );
		    startActivity(i);
			break;
		}

		case R.id.rateapp:
		{
			String url = getString( R.string.rateapp_url );
		    Intent i = new Intent( Intent.ACTION_VIEW );
		    // The package name is appended to the rate URL, and the reviewed preference is set
		    // before the page opens.
		    i.setData( Uri.parse( url + getPackageName() ) );
		    Prefs.setStringPref( "reviewed", "YES", this );
		    startActivity(i);
		    break;
		}

		case R.id.share:
		{
			Share.doSharing( this );
			break;
		}

		default:
			retval = false;
		}
		
		return retval;
	}   

}
