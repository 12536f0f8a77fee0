package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Sign-In's client (play-services-auth). A silent sign-in takes the device's
 * first account of type com.google from AccountManager and fails with SIGN_IN_REQUIRED when there
 * is none. The sign-in intent is Android's own account chooser for that type; its result is read
 * by GoogleSignIn.getSignedInAccountFromIntent.
 */
public class GoogleSignInClient {
    static final String ACCOUNT_TYPE = "com.google";

    private final Context mContext;

    GoogleSignInClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(accounts[0]));
    }

    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{ ACCOUNT_TYPE }, null, null, null, null);
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
