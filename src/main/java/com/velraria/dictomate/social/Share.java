/*
 * Starts a chooser to send plain text, with the app name as subject and the rateapp_url string
 * with the package name appended as body.
 */
package com.velraria.dictomate.social;

import android.app.Activity;
import android.content.Intent;

import com.velraria.dictomate.R;

/**
 * Offers the app's store link to the share targets the user has.
 */
public class Share {

    public static void doSharing(Activity activity) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The resource text is joined directly to the package name, with no separator added.
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.rateapp_url) + activity.getPackageName());
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)));
    }
}
