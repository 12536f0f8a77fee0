package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Games service (play-services-games, not served): it keeps each player's
 * achievements and submitted scores in memory for the life of the process. The host defines the
 * game's achievements with defineAchievement and can read what a player submitted with
 * getSubmittedScores, as the Play Console would show it.
 */
public final class Games {
    static final Map<String, int[]> sDefinitions = new HashMap<String, int[]>();
    private static final Map<String, Map<String, int[]>> sAchievements = new HashMap<String, Map<String, int[]>>();
    private static final Map<String, Map<String, List<Long>>> sScores = new HashMap<String, Map<String, List<Long>>>();

    private Games() {
    }

    public static synchronized void defineAchievement(String id, int type, int totalSteps) {
        sDefinitions.put(id, new int[]{ type, totalSteps });
    }

    public static synchronized List<Long> getSubmittedScores(String playerId, String leaderboardId) {
        List<Long> scores = scoresOf(playerId).get(leaderboardId);
        return scores != null ? new ArrayList<Long>(scores) : new ArrayList<Long>();
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(account);
    }

    public static synchronized AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(sAchievements.computeIfAbsent(account.getId(), id -> new HashMap<String, int[]>()));
    }

    public static synchronized LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(scoresOf(account.getId()));
    }

    private static Map<String, List<Long>> scoresOf(String playerId) {
        return sScores.computeIfAbsent(playerId, id -> new HashMap<String, List<Long>>());
    }
}
