package com.elritia.phoenix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * The core that PhoenixUnityActivity starts and the other classes reach through getInstance().
 * The components are created when the game calls finishInitialisation; from then on each lifecycle
 * call is passed to the components that take it, and the game's per-frame update() runs theirs.
 */
public class DCCore {
    private static final String SHARED_PREFERENCES_NAME = "DCCore";

    private static DCCore sInstance = null;

    private final Activity mActivity;
    private final DCReachability mDCReachability;

    private DMNotifications mNotifications = null;
    private DMSocialServices mSocialServices = null;
    private DDStore mStore = null;

    private DCCore(Activity activity) {
        mActivity = activity;
        mDCReachability = new DCReachability(activity.getApplication());
    }

    public static void createInstance(Activity activity, Bundle icicle) {
        sInstance = new DCCore(activity);
    }

    public static DCCore getInstance() {
        return sInstance;
    }

    /**
     * Called once the game is ready. The launching intent's action and extras go to the
     * notifications, so a tapped notification reaches the game on the next resume.
     */
    public void finishInitialisation() {
        Intent intent = mActivity.getIntent();
        mNotifications = new DMNotifications(mActivity, intent.getAction(), intent.getExtras());
        mSocialServices = new DMSocialServicesGoogle();
        mStore = new DDStoreGoogle();
    }

    /**
     * The game's per-frame call.
     */
    public void update() {
        mSocialServices.update(mActivity);
        mStore.update();
    }

    public void start(Activity activity) {
        mSocialServices.start(activity);
    }

    public void stop(Activity activity) {
        mSocialServices.stop(activity);
    }

    public void pause(Activity activity) {
        mNotifications.pause(activity);
    }

    public void resume(Activity activity) {
        mNotifications.resume(activity);
        mSocialServices.resume(activity);
    }

    /**
     * The game is gone: the alarm receiver then shows notifications through a new DMNotifications.
     */
    public void destroy(Activity activity) {
        if (sInstance == this) {
            sInstance = null;
        }
    }

    public void activityResult(int requestCode, int resultCode, Intent data) {
        mSocialServices.activityResult(requestCode, resultCode, data);
    }

    public void permissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == ExpansionFileHelper.GOOGLE_REQUEST_READ_EXTERNAL_STORAGE) {
            ExpansionFileHelper.permissionResult(permissions, grantResults);
        }
    }

    public void saveInstanceState(Bundle outState) {
        // No component keeps instance state.
    }

    public void newIntent(Activity activity, Intent intent) {
        mNotifications.newIntent(activity, intent);
    }

    public DMNotifications getNotifications() {
        return mNotifications;
    }

    public DCReachability getDCReachability() {
        return mDCReachability;
    }

    public Application getApplication() {
        return mActivity.getApplication();
    }

    public Activity getActivity() {
        return mActivity;
    }

    public SharedPreferences getSharedPreferences() {
        return getApplication().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The application's manifest meta-data, or null when it can't be read.
     */
    public Bundle getMetadataBundle() {
        try {
            Application application = getApplication();
            return application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public void sendErrorReport(String title, String message) {
        Log.e("Phoenix", title + ": " + message);
    }
}
