/*
 * Declares the achievement and leaderboard calls that each platform subclass implements.
 * Constructing any subclass runs nativeInit(), so the native side learns of the object as soon as
 * it exists.
 */
package com.elritia.phoenix;

/**
 * Base of the achievements and leaderboards component: the calls that the game makes. It registers
 * itself with the game through nativeInit().
 */
public abstract class DTSocialScores {
    public DTSocialScores() {
        nativeInit();
    }

    public abstract void showAchievements();
    public abstract int getAchievementProgress(String identifier);
    public abstract void completeAchievement(String identifier);
    public abstract void setAchievementProgress(String identifier, int percentProgress);
    public abstract void syncAchievements();

    public abstract void showLeaderboards();
    public abstract void showLeaderboard(String leaderboard);
    public abstract long getLeaderboardRank(String leaderboard);
    public abstract long getLeaderboardScore(String leaderboard);
    public abstract void submitLeaderboardScore(String leaderboard, long score);
    /**
     * callbackId comes back as the first argument of nativeLeaderboardTableCallback, as ScoresTest
     * checks, so the game can match each answer to its request.
     */
    public abstract void getLeaderboardTable(String leaderboard, int callbackId, int userStart, int userCount);
    public abstract void syncScores();

    private native void nativeInit();
    protected native void nativeLeaderboardTableCallback(int callbackId, String[] playerNames, long[] scores, long[] ranks);
}
