/*
 * Checks that the components register with the game, and receive lifecycle events, only after the
 * game calls finishInitialisation. Before that call GameNative holds no component, even after
 * pause, resume and an idle looper. After it, the start and resume that already happened are
 * replayed, and later events reach the components directly.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elritia.game.GameNative;

import org.junit.Test;

public class StartTest extends PhoenixTestCase {
    @Test
    public void lifecycleReachesTheComponentsOnlyAfterFinishInitialisation() throws Exception {
        addGoogleAccount("first@example.com");
        installPlayServices();
        launch(null);
        mController.pause().resume();
        GameNative.idle();
        // GameNative keeps a component only when its nativeInit runs, so null means none has
        // registered yet.
        assertNull(GameNative.component(DMNotifications.class));
        assertNull(GameNative.component(DMSocialServices.class));

        GameNative.finishInitialisation();
        DMNotifications notifications = GameNative.component(DMNotifications.class);
        DMSocialServices socialServices = GameNative.component(DMSocialServices.class);
        // Start (the automated sign-in) and resume (notifications active) were replayed.
        assertTrue(socialServices.isScoringSignedIn());
        assertTrue(notifications.isActive());

        mController.pause();
        assertFalse(notifications.isActive());

        Intent intent = new Intent(mActivity, PhoenixUnityActivity.class)
                .putExtra(DMNotifications.IDENTIFIER_KEY, "daily")
                .putExtra(DMNotifications.USER_DATA_KEY, "gift");
        // The identifier and user data sent with the intent are expected to reach the game on the
        // following resume, as one call with the identifier first.
        mController.newIntent(intent);
        mController.resume();
        assertTrue(notifications.isActive());
        assertEquals(1, GameNative.calls("nativeReceiveLocalNotification").size());
        assertArrayEquals(new Object[]{ "daily", "gift" }, GameNative.calls("nativeReceiveLocalNotification").get(0));
    }
}
