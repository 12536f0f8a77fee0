package com.elritia.phoenix;

import java.io.Serializable;

/**
 * Progress of one achievement: its type and steps done of the total.
 */
public class AchievementProgress implements Serializable {
    private static final long serialVersionUID = 1L;

    public int mType;
    public int mCurrentStep;
    public int mTotalStep;
}
