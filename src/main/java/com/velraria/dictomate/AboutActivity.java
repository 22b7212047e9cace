/*
 * Shows the about screen as one padded TextView holding the app name from resources, a space and
 * the build's version name.
 */
package com.velraria.dictomate;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The about screen: the app's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView about = new TextView(this);
        about.setPadding(20, 20, 20, 20);
        about.setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
        setContentView(about);
    }
}
