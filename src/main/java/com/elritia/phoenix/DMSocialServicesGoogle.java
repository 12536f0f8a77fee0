package com.elritia.phoenix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Player;

/**
 * Google Play Games scoring. Support requires the APP_ID meta-data and available Play Services. It
 * is re-checked on construction, on every resume(), and from update() at most once per
 * CONNECTION_RECHECK_WAIT_TIME.
 */
public class DMSocialServicesGoogle extends DMSocialServices implements GameServicesHelper.GameHelperListener
{
    private static final String GOOGLE_PLAY_APP_ID_METADATA_NAME = "com.google.android.gms.games.APP_ID";
    /**
     * Milliseconds: 60000 ms is 60 s between support re-checks in update().
     */
    private static final long CONNECTION_RECHECK_WAIT_TIME = 60000;
    /**
     * Request code passed to the Play Services error dialog. Its result comes back through
     * activityResult().
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    public  static final String LAST_ID_KEY_NAME = "GameServices_LastID";

    private GameServicesHelper mHelper = null;
    private DTSocialScoresGoogle mDTSocialScores = null;
    private boolean mIsSigningIn = false;
    private boolean mIsSupported = false;
    /**
     * Starts at ConnectionResult.SUCCESS, so the first failing check always differs from it and
     * shows the dialog.
     */
    private int mLastConnectionResult = ConnectionResult.SUCCESS;
    private long mLastCheckTime = 0;
    /**
     * Set by onSignInSucceeded() and consumed by the next update(), which makes the native sign-in
     * call there.
     */
    private boolean mNotifySignInOnUpdate = false;

    public DMSocialServicesGoogle()
    {
        // Verify that all the hooks are in place for Google Play Games services to work; support
        // stays disabled if they are not.
        //
        recheckForSupport();

        // Create social scores component.
        //
        mDTSocialScores = new DTSocialScoresGoogle(this);
    }

    @Override
    public void resume(Activity activity)
    {
        super.resume(activity);

        // Re-check for application support.
        //
        recheckForSupport();
    }

    @Override
    public void start(Activity activity)
    {
        super.start(activity);

        if (mHelper != null)
        {
            mHelper.onStart(activity);
        }
    }

    @Override
    public void stop(Activity activity)
    {
        super.stop(activity);
    }

    @Override
    public void update(Activity activity)
    {
        super.update(activity);

        // Make sure that we notify the native world about invisible sign-ins succeeding.
        //
        if (mNotifySignInOnUpdate)
        {
            mNotifySignInOnUpdate = false;
            nativeScoringSignedIn();
        }

        // Periodically re-check for support.
        //
        long now = System.currentTimeMillis();

        // Every branch of recheckForSupport() stamps mLastCheckTime, so this fires at most once
        // per interval.
        if (now - mLastCheckTime >= CONNECTION_RECHECK_WAIT_TIME)
        {
            recheckForSupport();
        }
    }

    @Override
    public void activityResult(int requestCode, int responseCode, Intent data)
    {
        super.activityResult(requestCode, responseCode, data);

        if (mHelper != null)
        {
            mHelper.onActivityResult(requestCode, responseCode, data);
        }
    }

    public GoogleSignInClient getClient()
    {
        GoogleSignInClient client = null;

        try
        {
            if (mHelper != null)
            {
                client = mHelper.getClient();
            }
        }
        catch (Exception ex)
        {
        }

        return client;
    }

    public GoogleSignInAccount getAccount()
    {
        GoogleSignInAccount account = null;

        try
        {
            if (mHelper != null)
            {
                account = mHelper.getAccount();
            }
        }
        catch (Exception ex)
        {
        }

        return account;
    }

    public Player getCurrentPlayer()
    {
        Player player = null;

        try
        {
            if (mHelper != null)
            {
                player = mHelper.getPlayer();
            }
        }
        catch (Exception ex)
        {
        }

        return player;
    }

    @Override
    public String getScoringCurentPlayerDisplayName()
    {
        // Returns "" when no player is available.
        String name = "";

        Player player = getCurrentPlayer();

        if (player != null)
        {
            name = player.getDisplayName();
        }

        return name;
    }

    @Override
    public String getScoringCurrentPlayerID()
    {
        String id;

        // First, check for a live / connected user and present their ID here.
        //
        Player player = getCurrentPlayer();

        if (player != null)
        {
            id = player.getPlayerId();
        }
        else
        {
            // If we don't have a connected player, attempt to get the ID of the last
            // player to sign in.
            //
            id = getScoringLastPlayerID();
        }

        return id;
    }

    @Override
    public String getScoringLastPlayerID()
    {
        return DCCore.getInstance().getSharedPreferences().getString(LAST_ID_KEY_NAME, "");
    }

    @Override
    public boolean isScoringSupported()
    {
        return mIsSupported;
    }

    @Override
    public boolean isScoringSignedIn()
    {
        return mHelper != null && mHelper.isSignedIn();
    }

    @Override
    public boolean isScoringSigningIn()
    {
        return mIsSigningIn;
    }

    @Override
    public void scoringSignIn(boolean requestUserVisibleLogin)
    {
        // Does nothing while unsupported (no helper yet). mIsSigningIn is then left unchanged.
        if (mHelper != null)
        {
            // Go through the sign-in flow.  The result arrives through onSignInSucceeded()
            // or onSignInFailed().
            //
            mIsSigningIn = true;

            if (requestUserVisibleLogin)
            {
                mHelper.beginUserInitiatedSignIn();
            }
            else
            {
                mHelper.beginAutomatedSignIn();
            }
        }
    }

    @Override
    public void scoringSignOut()
    {
        if (mHelper != null)
        {
            // The stored last player ID is kept after sign-out.
            mHelper.signOut();
        }
    }

    @Override
    public void onSignInFailed()
    {
        // Notify scores component.
        //
        mDTSocialScores.onSignInFailed();

        // Clear sign-in state.
        //
        mIsSigningIn = false;
    }

    @Override
    public void onSignInSucceeded()
    {
        // Notify scores component.
        //
        mDTSocialScores.onSignInSucceeded();

        // Clear sign-in state.
        mIsSigningIn = false;

        // Notify native side that we are signed in on the next update().
        //
        mNotifySignInOnUpdate = true;

        // Remember the ID of the player who signed in.
        //
        SharedPreferences.Editor editor = DCCore.getInstance().getSharedPreferences().edit();
        // If the player is not available yet, this falls back to the stored last ID and writes it
        // back unchanged. apply() writes asynchronously.
        editor.putString(LAST_ID_KEY_NAME, getScoringCurrentPlayerID());
        editor.apply();
    }

    // Queries if APP ID is specified in manifest of app, plus whether services are available
    // in the first place on the hardware.
    //
    private void recheckForSupport()
    {
        Application application = DCCore.getInstance().getApplication();
        Activity activity = DCCore.getInstance().getActivity();

        // Confirm that our APP ID is specified in the manifest meta-data.  If it isn't set,
        // Google Play integration stays disabled.
        //
        Bundle metaData = DCCore.getInstance().getMetadataBundle();

        // Both meta-data failure branches record SERVICE_INVALID. If Play Services later reports
        // the same code, the change check below suppresses the dialog and report.
        if (metaData == null)
        {
            Log.e("Google Play Games", "Cannot query manifest meta-data which is required for Google Play Games integration.");

            mIsSupported = false;
            mLastCheckTime = System.currentTimeMillis();
            mLastConnectionResult = ConnectionResult.SERVICE_INVALID;
        }
        else
        {
            String gameServicesAppId = metaData.getString(GOOGLE_PLAY_APP_ID_METADATA_NAME, "");

            if (gameServicesAppId.isEmpty())
            {
                Log.e("Google Play Games", "Expected a meta-data tag called \"" + GOOGLE_PLAY_APP_ID_METADATA_NAME + "\" in manifest data, but could not be found; Google Play Games support will be disabled until this is defined.");

                mIsSupported = false;
                mLastCheckTime = System.currentTimeMillis();
                mLastConnectionResult = ConnectionResult.SERVICE_INVALID;
            }
            else
            {
                // Query whether Google Play Services is available on the device.
                //
                int connectionResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(application);

                if (connectionResult != ConnectionResult.SUCCESS)
                {
                    mIsSupported = false;

                    // If the error has changed, then display a dialog inline and send an error report.
                    //
                    if (mLastConnectionResult != connectionResult)
                    {
                        GooglePlayServicesUtil.showErrorDialogFragment(connectionResult, activity, CONNECTION_FAILURE_RESOLUTION_REQUEST);

                        switch (connectionResult)
                        {
                            case ConnectionResult.SERVICE_MISSING:
                                DCCore.getInstance().sendErrorReport("ConnectionResult.SERVICE_MISSING (" + connectionResult + ")",
                                        "Google Play Services is missing on the device and needs installing in order for Google Play Games to work.");
                                break;
                            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                                DCCore.getInstance().sendErrorReport("ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED (" + connectionResult + ")",
                                        "Google Play Services is old and an update is required before Google Play Games will work.");
                                break;
                            case ConnectionResult.SERVICE_INVALID:
                                DCCore.getInstance().sendErrorReport("ConnectionResult.SERVICE_INVALID (" + connectionResult + ")",
                                        "Google Play Services is not authentic / invalid, and will need rectifying to an authentic / valid version in order for Google Play Games to work.");
                                break;
                            case ConnectionResult.SERVICE_DISABLED:
                                DCCore.getInstance().sendErrorReport("ConnectionResult.SERVICE_DISABLED (" + connectionResult + ")",
                                        "Google Play Services has been disabled and will need re-enabling in order for Google Play Games to work.");
                                break;
                            default:
                                DCCore.getInstance().sendErrorReport("<<UNKNOWN>> (" + connectionResult + ")",
                                        "Error code returned by GooglePlayServicesUtil.isGooglePlayServicesAvailable() is not known to the SDK!!");
                                break;
                        }
                    }
                }
                else
                {
                    // mHelper is created once and never cleared. If support is later lost, sign-in
                    // calls still reach it while isScoringSupported() returns false.
                    mIsSupported = true;

                    // Create the sign-in helper if we don't have one yet.
                    //
                    if (mHelper == null)
                    {
                        // The helper is bound to the activity current at the first successful
                        // check.
                        mHelper = new GameServicesHelper(activity);
                        mHelper.setup(this);
                    }
                }

                mLastCheckTime = System.currentTimeMillis();
                mLastConnectionResult = connectionResult;
            }
        }
    }
}
