/*
 * Opens an online how-to page for whichever help topic button was tapped. onClick maps the tapped
 * view's id to a page file name and launches an ACTION_VIEW intent on a URL that carries that name
 * as its thefile query parameter.
 */
package com.velraria.dictomate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class HowtoActivity extends Activity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState ) ;
        setContentView( R.layout.activity_howto );
    }

    /**
     * Every topic button shares this handler, and the view's id alone selects the page.
     */
    public void onClick( View v ) {
    	
    	// An id with no matching case leaves this empty, and the length check below then skips
    	// starting any activity.
    	String htmlDoc = "";
    	switch ( v.getId() ) {
    	
    	// The file names are written already percent-encoded and are appended to the URL as they
    	// stand, with no further encoding.
    	case R.id.accessRecordings: htmlDoc = "Accessing%2Byour%2Brecordings.html"; break;
    	case R.id.addToExisting: htmlDoc = "Adding%2Bbookmarks%2Bto%2Ban%2Bexisting%2Brecording.html"; break;
    	case R.id.backupAndRestore: htmlDoc = "Backing%2Bup%2Band%2Brestoring%2Byour%2Bdatabase.html"; break;
    	case R.id.changeInputSource: htmlDoc = "Changing%2Bthe%2Baudio%2Binput%2Bsource.html"; break;
    	case R.id.createBookmarks: htmlDoc = "Creating%2Bbookmarks.html"; break;
    	case R.id.createBookmarksUsingBluetooth: htmlDoc = "Creating%2Bbookmarks%2Busing%2Ba%2Bbluetooth%2Bdevice.html"; break;
    	case R.id.deleteBookmarks: htmlDoc = "Deleting%2Bbookmarks.html"; break;
    	case R.id.discreteBookmarks: htmlDoc = "Discrete%2Bbookmarking.html"; break;
    	case R.id.exportMultiple: htmlDoc = "Exporting%2Bmultiple%2Brecordings.html"; break;
    	case R.id.exportSingle: htmlDoc = "Exporting%2Ba%2Bsingle%2Brecording.html"; break;
    	case R.id.homescreenWidget: htmlDoc = "Home%2Bscreen%2Bwidget.html"; break;
    	case R.id.importRecordings: htmlDoc = "Importing%2Brecordings.html"; break;
    	case R.id.liteToPro: htmlDoc = "Exporting%2Brecordings%2Bfrom%2BDictomate%2BLite%2Bto%2BDictomate%2BPro.html"; break;
    	case R.id.preferencesExplained: htmlDoc = "All%2Bpreferences%2Bexplained.html"; break;
    	case R.id.renameBookmarks: htmlDoc = "Renaming%2Bbookmarks.html"; break;
    	case R.id.searchRecordings: htmlDoc = "Navigating%2Band%2Bsearching%2Byour%2Brecordings.html"; break;
    	case R.id.viewHowtoPlayback: htmlDoc = "Playing%2Byour%2Brecordings.html"; break;
    	case R.id.viewHowtoRecording: htmlDoc = "Making%2Ba%2Brecording.html"; break;

    	}
    	// The intent names no package, so any app that can view the URL may handle it.
    	if ( htmlDoc.length() != 0 ) {
    		startActivity(
    			new Intent(Intent.ACTION_VIEW,
    			Uri.parse("http://www.docs.example/doco/index.php?thefile=" + htmlDoc ) ) );
    	}
    }
}
