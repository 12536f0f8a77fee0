package com.google.android.gms.games.achievement;

import java.util.List;

/**
 * Stand-in for Play Games' AchievementBuffer (play-services-games): the loaded achievements.
 */
public class AchievementBuffer {
    private final List<Achievement> mAchievements;

    public AchievementBuffer(List<Achievement> achievements) {
        mAchievements = achievements;
    }

    public int getCount() {
        return mAchievements.size();
    }

    public Achievement get(int position) {
        return mAchievements.get(position);
    }

    /**
     * Frees the loaded achievements; the buffer is empty afterwards.
     */
    public void release() {
        mAchievements.clear();
    }
}
