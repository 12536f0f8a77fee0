/*
 * Hosts the Unity player and forwards each lifecycle, activity-result, permission, state-saving
 * and new-intent callback to the DCCore singleton, but only once sInitialised is set. onCreate
 * runs PhoenixLoader and creates DCCore. finishInitialisation later completes setup on the UI
 * thread and replays start and resume, since those callbacks were skipped before then. Static
 * flags record whether the activity is started and resumed so that the replay matches its current
 * state.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;

public class PhoenixUnityActivity extends UnityPlayerActivity {
    /**
     * Set in onCreate and used by the static finishInitialisation, which has no instance of its
     * own.
     */
    private static Activity sActivity = null;
    private static boolean sInitialised = false;
    private static boolean sStarted = false;
    private static boolean sActive = false;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        sActivity = this;

        loadClasses();

        try {
            DCCore.createInstance(this, icicle);
        } catch (Exception ex) {
            Log.e("Phoenix", "Failed to create DCCore: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Before initialisation the call is skipped, but sStarted is still tracked for the later
        // replay.
        if (sInitialised) {
            DCCore.getInstance().start(this);
        }

        sStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (sInitialised) {
            DCCore.getInstance().stop(this);
        }

        sStarted = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (sInitialised) {
            DCCore.getInstance().pause(this);
        }

        sActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (sInitialised) {
            DCCore.getInstance().resume(this);
        }

        sActive = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (sInitialised) {
            DCCore.getInstance().destroy(this);
            // Cleared so that callbacks are not forwarded again until initialisation finishes
            // anew.
            sInitialised = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (sInitialised) {
            DCCore.getInstance().activityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (sInitialised) {
            DCCore.getInstance().permissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (sInitialised) {
            DCCore.getInstance().saveInstanceState(outState);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (sInitialised) {
            DCCore.getInstance().newIntent(this, intent);
        }
    }

    /**
     * Calls the static no-argument doLoad on PhoenixLoader by reflection; any failure is only
     * printed, and onCreate goes on to create DCCore.
     */
    private static void loadClasses() {
        try {
            Class<?> cls = Class.forName("com.elritia.phoenix.PhoenixLoader");
            Method loadMethod = cls.getMethod("doLoad");
            loadMethod.invoke(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void finishInitialisation() {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check stops a second queued run from initialising twice.
                if (!sInitialised) {
                    DCCore.getInstance().finishInitialisation();

                    if (sStarted) {
                        DCCore.getInstance().start(sActivity);
                    }

                    if (sActive) {
                        DCCore.getInstance().resume(sActivity);
                    }

                    sInitialised = true;
                }
            }
        });
    }
}
