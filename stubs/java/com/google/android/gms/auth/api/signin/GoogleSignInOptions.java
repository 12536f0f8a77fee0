package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In's options (play-services-auth): only the games sign-in default.
 */
public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }
}
