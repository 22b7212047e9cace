/*
 * Checks whether a text-sharing activity from a package listed in FB_CLIENTS is installed. It asks
 * the package manager for ACTION_SEND text/plain handlers and builds a share intent pinned to each
 * matching package. It returns true only when at least one such intent was built.
 */
package com.velraria.dictomate.social;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class Like {

    public static Boolean testFBInstalled(final Activity activity) {



        // Entries are compared with lower-cased package names, so they must be written in lower
        // case.
        final List<String> FB_CLIENTS = new ArrayList<>();

        FB_CLIENTS.add("com.facebook.katana");

        try {

            List<Intent> chooserIntents = new ArrayList<>();

            final Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");

            PackageManager packageManager = activity.getPackageManager();
            List<ResolveInfo> activitiesThatCanShare =
                    packageManager.queryIntentActivities(send, 0);

            // When there are no share handlers at all, the method returns false without building
            // anything.
            if (!activitiesThatCanShare.isEmpty()) {
                for (ResolveInfo resolve : activitiesThatCanShare) {
                    Intent sendForSharing = new Intent(Intent.ACTION_SEND);
                    sendForSharing.setType("text/plain");
                    // Lets check if the FB custom intent is there
                    if (FB_CLIENTS.contains(resolve.activityInfo.packageName.toLowerCase())) {
                        sendForSharing.putExtra(Intent.EXTRA_TEXT, "https://www.facebook.com/sampleapp");
                        // Setting the package pins the intent to that one app instead of any
                        // handler of the action.
                        sendForSharing.setPackage(resolve.activityInfo.packageName.toLowerCase());
                        chooserIntents.add(sendForSharing);
                    }
                }

                // Throws when no Facebook client was found, which ends up returning false
                Intent thankYou = chooserIntents.remove(0);


                // The chooser intent built here is discarded; only the boolean result reaches the
                // caller.
                Intent.createChooser(thankYou,
                        "Thanks for liking");

            } else {

                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including the one from an empty list, gives the same false result as
            // having no share handlers.
            return false;
        }
        return true;
    }
}
