/*
 * Reads the Drive choice preference at creation and, when it is on, makes sure a Google account
 * with the Drive file scope is signed in, then builds a Drive client from it and gives it to the
 * GoogleDriveUtil. An account already signed in with that scope connects at once. Otherwise the
 * sign-in screen is started and the account arrives later through onActivityResult, so the client
 * can be set after onCreate returns. Subclasses read the choice and the util through the two
 * getters, and each resume re-registers the util's icon listener when Drive is in use.
 */
package com.velraria.dictomate;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.velraria.dictomate.util.GoogleDriveUtil;

import java.util.Collections;

/**
 * Base of the screens that keep recordings on Google Drive. When the user has chosen Drive
 * ("UseGoogleDrive" is "true") it signs in to Google for the Drive file scope and hands a Drive
 * client for that account to its GoogleDriveUtil. The Drive address is the "DriveRootUrl" user
 * preference, Google's own when unset.
 */
public class GoogleDriveActivity extends BaseActivity {
    private static final String TAG = "GoogleDriveActivity";
    public static final int REQUEST_CODE_SIGN_IN = 1;
    public static final String DRIVE_ROOT_URL = "DriveRootUrl";

    protected Boolean useDrive = false;
    protected GoogleDriveUtil googleDriveUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // parseBoolean gives true only for "true" in any letter case, so an unset or other value
        // keeps Drive off.
        useDrive = Boolean.parseBoolean(getVelrariaPreferenceString(GoogleDriveUtil.USE_GOOGLE_DRIVE));
        // Built in every case, so getGoogleDriveUtil is non-null after onCreate; its Drive service
        // is set only by connectDrive.
        googleDriveUtil = new GoogleDriveUtil(this, useDrive);
        if (useDrive) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
            if (account != null && GoogleSignIn.hasPermissions(account, new Scope(DriveScopes.DRIVE_FILE))) {
                connectDrive(account);
            } else {
                GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();
                startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), REQUEST_CODE_SIGN_IN);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result of the sign-in request is handled; a cancelled sign-in leaves the util
        // without a Drive service, and a failed account lookup is only logged.
        if (requestCode == REQUEST_CODE_SIGN_IN && resultCode == RESULT_OK) {
            GoogleSignIn.getSignedInAccountFromIntent(data)
                    .addOnSuccessListener(this::connectDrive)
                    .addOnFailureListener(e -> Log.e(TAG, "Unable to sign in.", e));
        }
    }

    private void connectDrive(GoogleSignInAccount account) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                this, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());
        String rootUrl = getVelrariaPreferenceString(DRIVE_ROOT_URL);
        googleDriveUtil.setmDriveService(new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName(getString(R.string.app_name))
                .setRootUrl(rootUrl.isEmpty() ? Drive.DEFAULT_ROOT_URL : rootUrl)
                .build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (useDrive) {
            googleDriveUtil.registerUpdateIconListener();
        }
    }

    public Boolean useDrive() {
        return useDrive;
    }

    public GoogleDriveUtil getGoogleDriveUtil() {
        return googleDriveUtil;
    }
}
