/*
 * Base activity for the app's screens, giving subclasses three kinds of helpers. One pins the
 * screen to its current orientation and another releases it back to the sensor. The options menu
 * adds a search view tied to the system search service for this activity. The rest read and write
 * int and string values in the private "UserPrefs" shared preferences. These go through the
 * application context, so every subclass sees the same store.
 */
package com.velraria.dictomate;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Menu;
import android.widget.SearchView;

import androidx.fragment.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
	private static final String TAG = "BaseActivity";
	public static final String APP_PREFERENCES="AppPrefs";
	
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Pins orientation to whatever the current configuration reports; any value other than
     * portrait or landscape falls through the switch and leaves the requested orientation
     * unchanged.
     */
    protected void mLockScreenRotation()
    {
    	  // Lock the screen to its current orientation
        switch (this.getResources().getConfiguration().orientation)
        {
        case Configuration.ORIENTATION_PORTRAIT:
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        }
    }
    
    /**
     * Undoes a pin from mLockScreenRotation by letting the device's orientation sensor choose the
     * orientation again.
     */
    protected void mUnclockLockScreenRotation()
    {
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflation must come before the lookup below, because findItem only finds action_search
        // once the menu resource has been added.
        getMenuInflater().inflate(R.menu.menu, menu);

        // Get the SearchView and set the searchable configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            // Assumes current activity is the searchable activity
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        // Returning true makes the inflated menu display.
        return true;
    }
    public void setVelrariaPreferenceInt(String inputKey, int inputValue)
	{
		SharedPreferences settings  = getApplicationContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(inputKey, inputValue);
		// commit writes synchronously before returning, so the value is stored once this method
		// ends.
		editor.commit();
	}
	
	public int getVelrariaPreferenceInt(String inputKey)
	{
		SharedPreferences settings  = getApplicationContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
		// An absent key yields 0, so a stored 0 and a missing key read the same.
		return settings.getInt(inputKey, 0);
	}
	
	public void setVelrariaPreferenceString(String inputKey, String inputValue)
	{
		SharedPreferences settings  = getApplicationContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(inputKey, inputValue);
		editor.commit();
	}
	
	public String getVelrariaPreferenceString(String inputKey)
	{
		SharedPreferences settings  = getApplicationContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
		// An absent key yields an empty string.
		return settings.getString(inputKey, "");
	}
}
