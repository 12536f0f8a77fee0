package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Games achievements client (play-services-games), working on one player's
 * achievements as Games keeps them in memory: each is {type, current steps, total steps}. An
 * achievement the service has never seen is incremental with 100 steps.
 */
public class AchievementsClient {
    private final Map<String, int[]> mAchievements;

    AchievementsClient(Map<String, int[]> achievements) {
        mAchievements = achievements;
    }

    public Task<Void> unlockImmediate(String id) {
        int[] achievement = find(id);
        achievement[1] = achievement[2];
        return Tasks.forResult(null);
    }

    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        int[] achievement = find(id);
        boolean wasUnlocked = achievement[1] >= achievement[2];
        achievement[1] = Math.min(achievement[1] + numSteps, achievement[2]);
        return Tasks.forResult(!wasUnlocked && achievement[1] >= achievement[2]);
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        for (String id : Games.sDefinitions.keySet()) {
            find(id);
        }
        List<Achievement> achievements = new ArrayList<Achievement>();
        for (Map.Entry<String, int[]> entry : mAchievements.entrySet()) {
            int[] a = entry.getValue();
            int state = a[1] >= a[2] ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED;
            achievements.add(new Achievement(entry.getKey(), a[0], state, a[1], a[2]));
        }
        return Tasks.forResult(new AnnotatedData<AchievementBuffer>(new AchievementBuffer(achievements)));
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }

    private int[] find(String id) {
        int[] achievement = mAchievements.get(id);
        if (achievement == null) {
            int[] definition = Games.sDefinitions.get(id);
            achievement = definition != null
                    ? new int[]{ definition[0], 0, definition[1] }
                    : new int[]{ Achievement.TYPE_INCREMENTAL, 0, 100 };
            mAchievements.put(id, achievement);
        }
        return achievement;
    }
}
