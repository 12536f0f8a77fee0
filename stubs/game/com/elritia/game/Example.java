/*
 * Runs PhoenixUnityActivity under Robolectric with one account, Play services and two products,
 * then makes a few game calls on each component and prints what comes back.
 */
package com.elritia.game;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.android.billingclient.api.BillingClient;
import com.elritia.phoenix.DDStore;
import com.elritia.phoenix.DMNotifications;
import com.elritia.phoenix.DMSocialServices;
import com.elritia.phoenix.DTSocialScores;
import com.elritia.phoenix.ExpansionFileHelper;
import com.elritia.phoenix.PhoenixUnityActivity;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: Android (Robolectric) launches PhoenixUnityActivity and this plays the game's native
 * side. It makes a few of the game's calls on each component and prints what reached the game.
 * Run it with: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // The device: a Google account, Google Play services, and two products in the store.
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(application)).addAccount(new Account("robin@example.com", "com.google"));
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        shadowOf(application.getPackageManager()).installPackage(playServices);
        BillingClient.addProduct("com.elritia.phoenix.gems", "$1.99", 1990000, "USD");
        BillingClient.addProduct("com.elritia.phoenix.coins", "$0.99", 990000, "USD");
        Games.defineAchievement("ach_first_win", Achievement.TYPE_STANDARD, 1);
        Games.defineAchievement("ach_ten_wins", Achievement.TYPE_INCREMENTAL, 10);

        GameNative.reset(true);
        System.out.println("Android starts PhoenixUnityActivity; the game calls finishInitialisation:");
        Robolectric.buildActivity(PhoenixUnityActivity.class).setup();
        GameNative.finishInitialisation();
        GameNative.update();

        DMSocialServices social = GameNative.component(DMSocialServices.class);
        System.out.println("Signed in: " + social.isScoringSignedIn() + ", player " + social.getScoringCurentPlayerDisplayName()
                + " (" + social.getScoringCurrentPlayerID() + ")");

        System.out.println("Store: setupProducts(gems, coins, unknown)");
        DDStore store = GameNative.component(DDStore.class);
        store.setupProducts(1, new String[]{ "com.elritia.phoenix.gems", "com.elritia.phoenix.coins", "com.elritia.phoenix.unknown" });
        GameNative.update();
        for (int i = 0; i < 3; ++i) {
            System.out.println("  " + store.getProductID(i) + ": " + store.getProductPrice(i) + " "
                    + store.getProductPriceCurrencyName(i) + " " + store.getProductPriceCurrencyValue(i));
        }
        System.out.println("Store: buy(gems), which the stand-in answers unpaid");
        store.buy(0);
        GameNative.update();

        System.out.println("Notifications: one in 60 s, one in an hour; the first alarm fires while the game runs");
        DMNotifications notifications = GameNative.component(DMNotifications.class);
        notifications.showNotificationDelayed("daily", 60, "Your daily reward is ready", "reward=daily");
        notifications.showNotificationAtUnixTime("event", System.currentTimeMillis() + 3600000, "The event starts", "event=1", 2);
        ShadowAlarmManager alarms = shadowOf((AlarmManager)application.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        GameNative.idle();

        System.out.println("Scores: achievements and a leaderboard");
        DTSocialScores scores = GameNative.component(DTSocialScores.class);
        scores.setAchievementProgress("ach_ten_wins", 30);
        scores.completeAchievement("ach_first_win");
        System.out.println("  ach_ten_wins " + scores.getAchievementProgress("ach_ten_wins") + "%, ach_first_win "
                + scores.getAchievementProgress("ach_first_win") + "%");
        scores.submitLeaderboardScore("lb_distance", 1200);
        scores.submitLeaderboardScore("lb_time", 95);
        System.out.println("  lb_distance best " + scores.getLeaderboardScore("lb_distance") + ", lb_time best "
                + scores.getLeaderboardScore("lb_time"));
        scores.getLeaderboardTable("lb_distance", 1, 0, 10);

        System.out.println("Expansion file: update() = " + ExpansionFileHelper.update()
                + " (0 found, 1 not found, 2 requesting, 3 not permitted)");
    }
}
