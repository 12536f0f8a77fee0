/*
 * Base for the Robolectric tests. launch() builds and resumes PhoenixUnityActivity, and start()
 * then calls GameNative.finishInitialisation(). It also offers helpers that add a Google account
 * and register the Play services package, for the tests that sign in.
 */
package com.elritia.phoenix;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.elritia.game.GameNative;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game as Android and the game's native side do: the activity under Robolectric, then
 * finishInitialisation. The activity is closed after each test, which clears its static state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoenixTestCase {
    protected ActivityController<PhoenixUnityActivity> mController;
    protected PhoenixUnityActivity mActivity;

    @Before
    public void resetGame() {
        GameNative.reset(false);
    }

    @After
    public void closeActivity() {
        // The field is null when a test never launched the activity, or closed it itself and
        // cleared the field.
        if (mController != null) {
            mController.close();
        }
    }

    protected PhoenixUnityActivity launch(Intent intent) {
        // setup() runs create, start and resume and makes the activity visible, so the game is
        // resumed when this returns.
        mController = Robolectric.buildActivity(PhoenixUnityActivity.class, intent).setup();
        mActivity = mController.get();
        return mActivity;
    }

    protected PhoenixUnityActivity start() throws Exception {
        launch(null);
        GameNative.finishInitialisation();
        return mActivity;
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void addGoogleAccount(String name) {
        // "com.google" is the account type that Google accounts carry.
        shadowOf(AccountManager.get(context())).addAccount(new Account(name, "com.google"));
    }

    protected static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        // Registering the package under this name lets a lookup of Play services find it
        // installed.
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(context().getPackageManager()).installPackage(info);
    }
}
