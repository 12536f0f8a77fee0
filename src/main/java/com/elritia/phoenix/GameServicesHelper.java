/*
 * Keeps one Google Play Games sign-in. setup() creates the client that every sign-in path uses, so
 * it must run before onStart() or either begin method. Both the silent path and the intent-based
 * path end in onSignInComplete(), which sets the account and the player together on success and
 * clears both on any failure.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Signs in to Google Play Games. An automated sign-in is silent; a user-initiated one starts the
 * sign-in intent, whose result comes back through onActivityResult(). After a sign-in the current
 * Player is loaded, and only then is the listener told, so that the player's ID is known to it.
 */
public class GameServicesHelper
{
    public interface GameHelperListener
    {
        void onSignInSucceeded();
        void onSignInFailed();
    }

    // Request code of the sign-in intent.
    //
    private static final int RC_SIGN_IN = 9001;

    private Activity mActivity;
    private GameHelperListener mListener = null;
    private GoogleSignInClient mClient = null;
    private GoogleSignInAccount mAccount = null;
    private Player mPlayer = null;

    public GameServicesHelper(Activity activity)
    {
        mActivity = activity;
    }

    /**
     * The listener must be set here before any sign-in completes, since both outcomes call it
     * without a null check.
     */
    public void setup(GameHelperListener listener)
    {
        mListener = listener;
        mClient = GoogleSignIn.getClient(mActivity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
    }

    public void onStart(Activity activity)
    {
        // The latest activity is kept so the sign-in intent and the player lookup use the one now
        // in front; every start also tries a silent sign-in.
        mActivity = activity;
        beginAutomatedSignIn();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results with other request codes are ignored, so the caller can pass along every
        // activity result.
        if (requestCode == RC_SIGN_IN)
        {
            onSignInComplete(GoogleSignIn.getSignedInAccountFromIntent(data));
        }
    }

    public GoogleSignInClient getClient()
    {
        return mClient;
    }

    public GoogleSignInAccount getAccount()
    {
        return mAccount;
    }

    public Player getPlayer()
    {
        return mPlayer;
    }

    public boolean isSignedIn()
    {
        // The account is stored only together with a loaded player, so a true answer also means
        // getPlayer() is not null.
        return mAccount != null;
    }

    public void beginUserInitiatedSignIn()
    {
        mActivity.startActivityForResult(mClient.getSignInIntent(), RC_SIGN_IN);
    }

    public void beginAutomatedSignIn()
    {
        mClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>()
        {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task)
            {
                onSignInComplete(task);
            }
        });
    }

    public void signOut()
    {
        // The local state is cleared at once, without waiting for the client's sign-out to finish.
        mClient.signOut();
        mAccount = null;
        mPlayer = null;
    }

    private void onSignInComplete(Task<GoogleSignInAccount> task)
    {
        if (!task.isSuccessful())
        {
            signInFailed();
            return;
        }

        // The account stays in a local until the player loads, so a failed player lookup never
        // leaves the account set without a player.
        final GoogleSignInAccount account = task.getResult();

        Games.getPlayersClient(mActivity, account).getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>()
        {
            @Override
            public void onComplete(@NonNull Task<Player> playerTask)
            {
                if (playerTask.isSuccessful())
                {
                    mAccount = account;
                    mPlayer = playerTask.getResult();
                    mListener.onSignInSucceeded();
                }
                else
                {
                    signInFailed();
                }
            }
        });
    }

    private void signInFailed()
    {
        mAccount = null;
        mPlayer = null;
        mListener.onSignInFailed();
    }
}
