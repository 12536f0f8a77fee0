/*
 * Checks the Google scoring components. Achievement progress is kept on the device per player,
 * pushed to the server on sign-in and merged back on sync, and progress saved by an earlier
 * session reaches the server. Leaderboard scores are kept per player, with the best one reported
 * locally. onServer() reads what the server holds, and signInAs() plays a user picking an account
 * in the chooser.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elritia.game.GameNative;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;

public class ScoresTest extends PhoenixTestCase {
    private Achievement onServer(DMSocialServicesGoogle socialServices, String id) {
        // Forces a fresh load, then scans for the ID; returns null when the server has no such
        // achievement.
        AchievementBuffer buffer = Games.getAchievementsClient(mActivity, socialServices.getAccount()).load(true).getResult().get();
        for (int i = 0; i < buffer.getCount(); ++i) {
            if (buffer.get(i).getAchievementId().equals(id)) {
                return buffer.get(i);
            }
        }
        return null;
    }

    @Test
    public void achievementsAreKeptPerPlayerAndMergedWithTheServer() throws Exception {
        Games.defineAchievement("ach_first_win", Achievement.TYPE_STANDARD, 1);
        // Defines a standard achievement of one step and an incremental one of ten.
        Games.defineAchievement("ach_ten_wins", Achievement.TYPE_INCREMENTAL, 10);
        installPlayServices();
        launch(null);
        // The player of an earlier session, not signed in now.
        DCCore.getInstance().getSharedPreferences().edit().putString(DMSocialServicesGoogle.LAST_ID_KEY_NAME, "ach@example.com").commit();
        GameNative.finishInitialisation();
        // Set while no one is signed in; the next session shows that it was kept.
        GameNative.component(DTSocialScores.class).setAchievementProgress("ach_ten_wins", 50);
        mController.close();

        // The next session reads that player's progress and pushes it once the player signs in.
        start();
        DMSocialServicesGoogle socialServices = (DMSocialServicesGoogle)GameNative.component(DMSocialServices.class);
        DTSocialScores scores = GameNative.component(DTSocialScores.class);
        addGoogleAccount("ach@example.com");
        socialServices.scoringSignIn(false);
        GameNative.idle();
        // 50 percent of 10 steps is 5 steps, pushed once the same player signs in.
        assertEquals(5, onServer(socialServices, "ach_ten_wins").getCurrentSteps());

        Games.getAchievementsClient(mActivity, socialServices.getAccount()).incrementImmediate("ach_ten_wins", 2);
        scores.syncAchievements();
        GameNative.idle();
        // The server's 5 + 2 = 7 steps of 10 come back through the sync as 70 percent.
        assertEquals(70, scores.getAchievementProgress("ach_ten_wins"));

        scores.setAchievementProgress("ach_first_win", 60);
        // A standard achievement ignores partial progress locally and reads 0, but it is revealed
        // on the server.
        assertEquals(0, scores.getAchievementProgress("ach_first_win"));
        assertEquals(Achievement.STATE_REVEALED, onServer(socialServices, "ach_first_win").getState());
        scores.completeAchievement("ach_first_win");
        assertEquals(100, scores.getAchievementProgress("ach_first_win"));
        // Completing it reads 100 locally and unlocks it on the server.
        assertEquals(Achievement.STATE_UNLOCKED, onServer(socialServices, "ach_first_win").getState());

        scores.showAchievements();
        GameNative.idle();
        ShadowActivity.IntentForResult shown = shadowOf(mActivity).getNextStartedActivityForResult();
        // The achievements screen is started for a result with request code 9002.
        assertEquals(9002, shown.requestCode);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shown.intent.getAction());
    }

    @Test
    public void oneLocalStepOfThreeReachesTheServer() throws Exception {
        Games.defineAchievement("ach_three_maps", Achievement.TYPE_INCREMENTAL, 3);
        addGoogleAccount("maps@example.com");
        installPlayServices();
        // An earlier session on this device made one step of three that never reached the server.
        AchievementProgress local = new AchievementProgress();
        local.mType = Achievement.TYPE_INCREMENTAL;
        local.mCurrentStep = 1;
        local.mTotalStep = 3;
        HashMap<String, AchievementProgress> saved = new HashMap<String, AchievementProgress>();
        saved.put("ach_three_maps", local);
        // The file name is "GPSAchievement_" followed by the account name, and the file holds the
        // serialized map from achievement ID to AchievementProgress.
        try (ObjectOutputStream output = new ObjectOutputStream(context().openFileOutput("GPSAchievement_maps@example.com", Context.MODE_PRIVATE))) {
            output.writeObject(saved);
        }
        launch(null);
        DCCore.getInstance().getSharedPreferences().edit().putString(DMSocialServicesGoogle.LAST_ID_KEY_NAME, "maps@example.com").commit();
        GameNative.finishInitialisation();

        DMSocialServicesGoogle socialServices = (DMSocialServicesGoogle)GameNative.component(DMSocialServices.class);
        // The saved step reaches the server during start-up, with no explicit sign-in call.
        assertEquals(1, onServer(socialServices, "ach_three_maps").getCurrentSteps());
        // 1 step of 3 is 33.3 percent, which the integer result reports as 33.
        assertEquals(33, GameNative.component(DTSocialScores.class).getAchievementProgress("ach_three_maps"));
    }

    @Test
    public void leaderboardsKeepTheBestScorePerPlayer() throws Exception {
        addGoogleAccount("lb.first@example.com");
        installPlayServices();
        start();
        DMSocialServices socialServices = GameNative.component(DMSocialServices.class);
        DTSocialScores scores = GameNative.component(DTSocialScores.class);

        scores.submitLeaderboardScore("lb_distance", 1200);
        scores.submitLeaderboardScore("lb_distance", 800);
        assertEquals(1200, scores.getLeaderboardScore("lb_distance"));
        // The lower 800 still reaches the server, but the local best stays 1200.
        assertEquals(Arrays.asList(1200L, 800L), Games.getSubmittedScores("lb.first@example.com", "lb_distance"));

        scores.getLeaderboardTable("lb_distance", 7, 0, 10);
        // The callback carries the request's ID 7 and null arrays for names, scores and ranks.
        assertArrayEquals(new Object[]{ 7, null, null, null }, GameNative.calls("nativeLeaderboardTableCallback").get(0));

        scores.showLeaderboard("lb_distance");
        GameNative.idle();
        ShadowActivity.IntentForResult shown = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(9002, shown.requestCode);
        // The leaderboard screen uses the same request code and carries the leaderboard ID as an
        // extra.
        assertEquals("lb_distance", shown.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));

        // A second player signs in on this device and does not see the first one's scores; the
        // first one, back, sees them again.
        signInAs(socialServices, "lb.second@example.com");
        assertEquals(0, scores.getLeaderboardScore("lb_distance"));
        signInAs(socialServices, "lb.first@example.com");
        assertEquals(1200, scores.getLeaderboardScore("lb_distance"));
    }

    // The player picks that account in the chooser.
    private void signInAs(DMSocialServices socialServices, String account) {
        // Signs out first, then starts a user-initiated sign-in; its chooser intent gets the
        // picked account name back as its result.
        socialServices.scoringSignOut();
        socialServices.scoringSignIn(true);
        shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        // Idles so the sign-in and the player lookup finish before the caller reads scores.
        GameNative.idle();
    }
}
