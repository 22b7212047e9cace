/*
 * Asks the user to accept the license before reaching the main screen. Both buttons call agree.
 * Accepting stores "versionName:YES" under licenseAgree, and declining instead adds an EXIT extra.
 * Either way, MainActivity is started with CLEAR_TOP and this screen finishes.
 */
package com.velraria.dictomate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class LicenseAgreementActivity extends Activity {

	private Button agreeButton = null;
	private Button declineButton = null;
	
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState ) ;
        setContentView( R.layout.license );
        
        // Buttons
        agreeButton = (Button)findViewById( R.id.agree_button );
        declineButton = (Button)findViewById( R.id.decline_button );
    }
    
	public void agree( final View v ) {
		
		// getPackageInfo throws a checked exception if the package is not found. The catch logs it
		// and leaves this screen open with nothing stored.
		try {
			switch ( v.getId() ) {
			
			case R.id.agree_button:
				
				// Set the license agreed preference
				String version_string = ( getPackageManager().getPackageInfo( getPackageName() , 0 ) ).versionName + ":YES" ;
				Prefs.setStringPref( "licenseAgree", version_string, this );
				
				// Create the main activity intent ( with added flags so it doesn't return back to this activity ).
				Intent intent = new Intent( getApplicationContext(), MainActivity.class );
				// CLEAR_TOP removes activities above an existing MainActivity in the task, and
				// finish() removes this screen, so Back does not return here.
				intent.setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivity( intent );
				finish();
				
				break;
				
			case R.id.decline_button:
				
				Intent intent2 = new Intent( getApplicationContext(), MainActivity.class );
				intent2.setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP );
				// Declining stores nothing and only marks the intent with EXIT set to true for
				// MainActivity.
				intent2.putExtra( "EXIT", true );
				startActivity( intent2 );
				finish();
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	}
}
