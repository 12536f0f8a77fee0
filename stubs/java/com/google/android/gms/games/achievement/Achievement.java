package com.google.android.gms.games.achievement;

/**
 * Stand-in for a Play Games achievement (play-services-games): a snapshot of one achievement as
 * the service loaded it.
 */
public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String mAchievementId;
    private final int mType;
    private final int mState;
    private final int mCurrentSteps;
    private final int mTotalSteps;

    public Achievement(String achievementId, int type, int state, int currentSteps, int totalSteps) {
        mAchievementId = achievementId;
        mType = type;
        mState = state;
        mCurrentSteps = currentSteps;
        mTotalSteps = totalSteps;
    }

    public String getAchievementId() {
        return mAchievementId;
    }

    public int getType() {
        return mType;
    }

    public int getState() {
        return mState;
    }

    public int getCurrentSteps() {
        return mCurrentSteps;
    }

    public int getTotalSteps() {
        return mTotalSteps;
    }
}
