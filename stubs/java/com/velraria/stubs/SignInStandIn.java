package com.velraria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for Google sign-in, the part of Play services the app's Drive client needs: the
 * account the user picks in the sign-in screen, which the device then holds, and an access token
 * for it (a Robolectric shadow of GoogleAuthUtil, registered in robolectric.properties). Nothing
 * checks the token.
 */
@Implements(GoogleAuthUtil.class)
public class SignInStandIn {

    /** The user picks this Google account in the sign-in screen the activity asked for. */
    public static void pick(Activity activity, String email) {
        Account account = new Account(email, "com.google");
        shadowOf(AccountManager.get(activity)).addAccount(account);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent result = new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(account))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) {
        return "token-for-" + accountName;
    }
}
