/*
 * Checks when the DMSocialServices component supports scoring, and how its sign-in, sign-out and
 * player IDs behave. The activity is paused and resumed through mController, so the component sees
 * changed metadata, newly installed Play services or removed accounts. Sign-in answers reach the
 * component only once the main looper runs.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elritia.game.GameNative;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class SignInTest extends PhoenixTestCase {
    private static final String APP_ID = "com.google.android.gms.games.APP_ID";

    @Test
    public void supportNeedsTheAppIdAndPlayServices() throws Exception {
        // Robolectric's internal mutable package info is edited in place, so later reads of the
        // app's metadata see the removed and then restored APP_ID.
        Bundle metaData = shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).applicationInfo.metaData;
        String appId = metaData.getString(APP_ID);
        metaData.remove(APP_ID);
        start();
        DMSocialServices socialServices = GameNative.component(DMSocialServices.class);
        assertFalse(socialServices.isScoringSupported());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        metaData.putString(APP_ID, appId);
        mController.pause().resume();
        assertFalse(socialServices.isScoringSupported());
        mController.pause().resume();
        // No dialog was shown before these two resumes. They therefore show exactly one dialog and
        // log one line under the Phoenix tag between them, not one each.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(1, ShadowLog.getLogsForTag("Phoenix").size());

        installPlayServices();
        mController.pause().resume();
        // Support is checked again on resume, so installing Play services and resuming once turns
        // it on.
        assertTrue(socialServices.isScoringSupported());
    }

    @Test
    public void signInSignOutAndPlayer() throws Exception {
        addGoogleAccount("first@example.com");
        addGoogleAccount("second@example.com");
        installPlayServices();
        start();
        DMSocialServices socialServices = GameNative.component(DMSocialServices.class);

        // The automated sign-in at start takes the first account; the game hears of it on update.
        assertTrue(socialServices.isScoringSignedIn());
        assertEquals("first@example.com", socialServices.getScoringCurrentPlayerID());
        // The display name is expected to be the part of the account name before the at sign.
        assertEquals("first", socialServices.getScoringCurentPlayerDisplayName());
        // The game's callback waits for a frame. GameNative.update idles the looper and then runs
        // the per-frame update, which delivers the callback once.
        assertTrue(GameNative.calls("nativeScoringSignedIn").isEmpty());
        GameNative.update();
        assertEquals(1, GameNative.calls("nativeScoringSignedIn").size());
        assertEquals("first@example.com", socialServices.getScoringLastPlayerID());

        socialServices.scoringSignOut();
        assertFalse(socialServices.isScoringSignedIn());
        // After sign-out the display name is empty, but the player ID keeps the last account.
        assertEquals("", socialServices.getScoringCurentPlayerDisplayName());
        assertEquals("first@example.com", socialServices.getScoringCurrentPlayerID());

        // The user picks the second account; the chooser's answer comes back as an activity result.
        socialServices.scoringSignIn(true);
        assertTrue(socialServices.isScoringSigningIn());
        // Passing true is expected to start an account chooser for a result. The test answers it
        // as the user would, naming the second account.
        ShadowActivity.IntentForResult chooser = shadowOf(mActivity).getNextStartedActivityForResult();
        shadowOf(mActivity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "second@example.com"));
        GameNative.idle();
        assertFalse(socialServices.isScoringSigningIn());
        assertEquals("second@example.com", socialServices.getScoringCurrentPlayerID());
        assertEquals("second@example.com", socialServices.getScoringLastPlayerID());

        // With no account on the device the sign-in fails.
        socialServices.scoringSignOut();
        shadowOf(AccountManager.get(context())).removeAllAccounts();
        // Once the looper runs, the failed attempt must clear the signing-in flag as well as leave
        // the player signed out.
        socialServices.scoringSignIn(false);
        GameNative.idle();
        assertFalse(socialServices.isScoringSignedIn());
        assertFalse(socialServices.isScoringSigningIn());
    }
}
