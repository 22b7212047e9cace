/*
 * Lets the user pick a recording folder through a folder selector dialog, which replaces the
 * standard preference dialog, and then checks the choice. A writable folder is stored with a
 * trailing separator and shown as the summary. An unwritable folder produces a toast, and on API
 * levels above JELLY_BEAN a more specific hint is shown when the folder is on removable storage.
 */
package com.velraria.dictomate.prefs;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.velraria.dictomate.Prefs;
import com.velraria.dictomate.util.FileUtil;

import java.io.File;

public class RecordingLocationSelectionPreference extends DialogPreference implements AbstractFolderSelector.OnFolderSelectionListener {

	private Context context;

    public RecordingLocationSelectionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void showDialog(Bundle state) {
        // The selector starts at the currently saved location and reports back to
        // onFolderSelection, with this preference as its listener.
        new AbstractFolderSelector(context, this, currentRecordingLocation());
    }

    @Override
    public void onFolderSelection(String theDirectoryPath) {
        // The ".." entry is a move to the parent folder, not a choice, so nothing is persisted.
        if( theDirectoryPath.equals("..") ) {
            return;
        } else if( FileUtil.isPathWriteable(theDirectoryPath) ){
            StringBuffer path = new StringBuffer(theDirectoryPath);
            // Makes the stored path end with a separator, e.g. "/sdcard/rec" becomes
            // "/sdcard/rec/", so a file name can be appended by plain concatenation.
            if( !theDirectoryPath.endsWith(String.valueOf(File.separatorChar) ) ) {
                path.append(String.valueOf(File.separatorChar));
            }
            persistString(path.toString());
            this.setSummary(path.toString());
        } else {
            if( Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                if( FileUtil.isOnRemovableStorage(new File(theDirectoryPath)) ) {
                    // The toast names the removable storage root returned here, followed by the
                    // app's own files folder.
                    String androidPath = FileUtil.checkIfOnRemovableStorage(new File(theDirectoryPath));
                    Toast.makeText(context, "On your removable SD card the only path that can be used is: " + androidPath + "/Android/data/com.velraria.dictomate/files/", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(context, "Cannot write to that folder, please select another", Toast.LENGTH_LONG).show();
        }
    }

    private String currentRecordingLocation() {
        context.getExternalFilesDir(null);
        return Prefs.getSaveToPreference(context);
    }

}
