package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Games leaderboards client (play-services-games): keeps every score one
 * player submits, per leaderboard, as Games holds them in memory.
 */
public class LeaderboardsClient {
    private static final String VIEW_LEADERBOARDS_ACTION = "com.google.android.gms.games.VIEW_LEADERBOARDS";

    private final Map<String, List<Long>> mScores;

    LeaderboardsClient(Map<String, List<Long>> scores) {
        mScores = scores;
    }

    public Task<Void> submitScoreImmediate(String leaderboardId, long score) {
        mScores.computeIfAbsent(leaderboardId, id -> new ArrayList<Long>()).add(score);
        return Tasks.forResult(null);
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(VIEW_LEADERBOARDS_ACTION));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent(VIEW_LEADERBOARDS_ACTION).putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId));
    }
}
