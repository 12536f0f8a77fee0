package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;

/**
 * Base of the social services component: the lifecycle hooks that DCCore passes on, and the
 * scoring calls that the game makes. It registers itself with the game through nativeInit().
 */
public abstract class DMSocialServices
{
    public DMSocialServices()
    {
        nativeInit();
    }

    public void resume(Activity activity)
    {
    }

    public void start(Activity activity)
    {
    }

    public void stop(Activity activity)
    {
    }

    public void update(Activity activity)
    {
    }

    public void activityResult(int requestCode, int responseCode, Intent data)
    {
    }

    public abstract String getScoringCurentPlayerDisplayName();
    public abstract String getScoringCurrentPlayerID();
    public abstract String getScoringLastPlayerID();
    public abstract boolean isScoringSupported();
    public abstract boolean isScoringSignedIn();
    public abstract boolean isScoringSigningIn();
    public abstract void scoringSignIn(boolean requestUserVisibleLogin);
    public abstract void scoringSignOut();

    private native void nativeInit();
    protected native void nativeScoringSignedIn();
}
