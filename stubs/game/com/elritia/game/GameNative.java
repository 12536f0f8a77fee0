package com.elritia.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elritia.phoenix.DCCore;
import com.elritia.phoenix.DDStore;
import com.elritia.phoenix.DMNotifications;
import com.elritia.phoenix.DMSocialServices;
import com.elritia.phoenix.DTSocialScores;
import com.elritia.phoenix.PhoenixUnityActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's native side (the Unity game's own code, reached over JNI), which is not
 * here. Robolectric shadows take the place of the project's native methods: each call is recorded
 * in order, and each component that registers itself through nativeInit() is kept, as the game
 * keeps it. The game's calls into Java are made as the game makes them: finishInitialisation()
 * through reflection and update() once a frame.
 */
public final class GameNative {
    private static final List<String> sNames = new ArrayList<String>();
    private static final List<Object[]> sArguments = new ArrayList<Object[]>();
    private static final Map<Class<?>, Object> sComponents = new HashMap<Class<?>, Object>();
    private static boolean sEcho = false;

    private GameNative() {
    }

    /**
     * Forgets every call and component; with echo, each later call is printed as it arrives.
     */
    public static void reset(boolean echo) {
        sNames.clear();
        sArguments.clear();
        sComponents.clear();
        sEcho = echo;
    }

    /**
     * The arguments of each call of that native method, oldest first.
     */
    public static List<Object[]> calls(String name) {
        List<Object[]> calls = new ArrayList<Object[]>();
        for (int i = 0; i < sNames.size(); ++i) {
            if (sNames.get(i).equals(name)) {
                calls.add(sArguments.get(i));
            }
        }
        return calls;
    }

    public static <T> T component(Class<T> type) {
        return type.cast(sComponents.get(type));
    }

    /**
     * The game's call once it is ready (private static, reached over JNI in a real build).
     */
    public static void finishInitialisation() throws Exception {
        Method method = PhoenixUnityActivity.class.getDeclaredMethod("finishInitialisation");
        method.setAccessible(true);
        method.invoke(null);
        idle();
    }

    /**
     * One frame: what is posted to the main thread runs, then the game's per-frame call.
     */
    public static void update() {
        idle();
        DCCore.getInstance().update();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void record(String name, Object... arguments) {
        sNames.add(name);
        sArguments.add(arguments);
        if (sEcho) {
            System.out.println("  game <- " + name + Arrays.deepToString(arguments));
        }
    }

    @Implements(DDStore.class)
    public static class Store {
        @RealObject
        private DDStore mStore;

        @Implementation
        protected void nativeInit() {
            sComponents.put(DDStore.class, mStore);
        }

        @Implementation
        protected void nativeEnableIAP(boolean enableIAP) {
            record("nativeEnableIAP", enableIAP);
        }

        @Implementation
        protected void nativeValidatePurchase(String userID, String productID, String transationID, String payload, String token, String currency, int currencyMicros, String customData1, String customData2, boolean restore) {
            record("nativeValidatePurchase", userID, productID, transationID, payload, token, currency, currencyMicros, customData1, customData2, restore);
        }

        @Implementation
        protected void nativePurchaseError(String productID, int errorCode) {
            record("nativePurchaseError", productID, errorCode);
        }
    }

    @Implements(DMNotifications.class)
    public static class Notifications {
        @RealObject
        private DMNotifications mNotifications;

        @Implementation
        protected void nativeInit() {
            sComponents.put(DMNotifications.class, mNotifications);
        }

        @Implementation
        protected void nativeReceiveLocalNotification(String identifier, String data) {
            record("nativeReceiveLocalNotification", identifier, data);
        }

        @Implementation
        protected void nativeReceiveRemoteNotification(String data) {
            record("nativeReceiveRemoteNotification", data);
        }
    }

    @Implements(DMSocialServices.class)
    public static class SocialServices {
        @RealObject
        private DMSocialServices mSocialServices;

        @Implementation
        protected void nativeInit() {
            sComponents.put(DMSocialServices.class, mSocialServices);
        }

        @Implementation
        protected void nativeScoringSignedIn() {
            record("nativeScoringSignedIn");
        }
    }

    @Implements(DTSocialScores.class)
    public static class SocialScores {
        @RealObject
        private DTSocialScores mSocialScores;

        @Implementation
        protected void nativeInit() {
            sComponents.put(DTSocialScores.class, mSocialScores);
        }

        @Implementation
        protected void nativeLeaderboardTableCallback(int callbackId, String[] playerNames, long[] scores, long[] ranks) {
            record("nativeLeaderboardTableCallback", callbackId, playerNames, scores, ranks);
        }
    }
}
