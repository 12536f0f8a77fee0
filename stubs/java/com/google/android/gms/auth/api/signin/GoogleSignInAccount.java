package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/**
 * Stand-in for a signed-in Google account (play-services-auth): the device account that signed
 * in. Its ID is the account name; its display name is the part before the '@'.
 */
public class GoogleSignInAccount {
    private final Account mAccount;

    GoogleSignInAccount(Account account) {
        mAccount = account;
    }

    public String getId() {
        return mAccount.name;
    }

    public String getDisplayName() {
        int at = mAccount.name.indexOf('@');
        return at > 0 ? mAccount.name.substring(0, at) : mAccount.name;
    }
}
