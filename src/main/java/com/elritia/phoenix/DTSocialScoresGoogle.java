/*
 * Keeps Google Play Games achievements and leaderboard best scores, with a per-player local cache
 * stored in serialized files named after the current player ID. The constructor loads that cache.
 * onSignInSucceeded then creates the clients, reloads the cache if the player changed, and starts
 * a forced load whose listener merges server progress with local progress. Each achievement write
 * updates the server-view map, the local map and the file, and calls the server only when a client
 * exists, so offline progress is pushed by the next load. Leaderboard scores keep the local
 * maximum, and getLeaderboardScore reads only that cache.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DTSocialScoresGoogle extends DTSocialScores {
    private static final String LOCAL_LEADERBOARD_FILENAME_PREFIX = "GPSScores_";
    private static final String LOCAL_ACHIEVEMENT_FILENAME_PREFIX = "GPSAchievement_";

    private DMSocialServicesGoogle mDMSocialServices;

    /**
     * Server view of each achievement as of the last load, also advanced by every write here;
     * getAchievementProgress reads only this map.
     */
    private HashMap<String, AchievementProgress> mAchievements;
    /**
     * Per-player copy saved to the GPSAchievement_ file; it can get ahead of the server while no
     * client exists, and the next load pushes that lead up.
     */
    private HashMap<String, AchievementProgress> mLocalAchievements;

    /**
     * Highest score submitted per leaderboard for the current player, saved to the GPSScores_
     * file.
     */
    private HashMap<String, Long> mLocalLeaderboards;

    /**
     * Both clients stay null until a sign-in with an account; every server call in this class is
     * skipped while they are null.
     */
    private AchievementsClient mAchievementsClient = null;
    private LeaderboardsClient mLeaderboardsClient = null;

    /**
     * Merges a forced server load with the local cache in two passes. First each returned
     * achievement is recorded and compared with local progress, then local entries the server did
     * not return are pushed. Any exception is swallowed by the catch below.
     */
    private OnSuccessListener<AnnotatedData<AchievementBuffer>> mLoadAchievements = new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
        @Override
        public void onSuccess(AnnotatedData<AchievementBuffer> annotatedData) {
            try {
                if (annotatedData != null) {
                    AchievementBuffer buf = annotatedData.get();
                    if (buf != null) {
                        for (int i = 0; i < buf.getCount(); ++i) {
                            Achievement achievement = buf.get(i);
                            AchievementProgress progress = new AchievementProgress();
                            progress.mType = achievement.getType();
                            // A standard achievement is held as 0 or 1 of 1 step so the fraction
                            // comparison below treats both kinds alike.
                            if (progress.mType == Achievement.TYPE_STANDARD) {
                                progress.mCurrentStep = achievement.getState() == Achievement.STATE_UNLOCKED ? 1 : 0;
                                progress.mTotalStep = 1;
                            } else {
                                progress.mCurrentStep = achievement.getCurrentSteps();
                                progress.mTotalStep = achievement.getTotalSteps();
                            }
                            String achievementID = achievement.getAchievementId();
                            // The server entry must be in mAchievements before
                            // setAchievementProgress runs below, because that method takes its
                            // step counts from here and sends only the difference.
                            mAchievements.put(achievementID, progress);

                            AchievementProgress localProgress = mLocalAchievements.get(achievementID);
                            if (localProgress != null) {
                                // Worked example: local 3/10 = 0.3 beats server 2/10 = 0.2, so 30
                                // percent is sent. That becomes 10*30/100 - 2 = 1 step. The percent
                                // is rounded up, so local 1/3 sends 34, which is 1 step, not 0.
                                float localFrac = (1.0f * localProgress.mCurrentStep) / localProgress.mTotalStep;
                                float storedFrac = (1.0f * progress.mCurrentStep) / progress.mTotalStep;
                                if (localFrac > storedFrac) {
                                    setAchievementProgress(achievementID, (int)Math.ceil(100.0 * localProgress.mCurrentStep / localProgress.mTotalStep));
                                }
                            } else {
                                // With no local entry the server state is adopted and saved, one
                                // file write per such achievement.
                                mLocalAchievements.put(achievementID, progress);
                                saveLocalAchievements();
                            }
                        }
                        // Released only after every entry has been copied into plain
                        // AchievementProgress objects.
                        buf.release();

                        // setAchievementProgress adds no key to mLocalAchievements for a key it
                        // already holds, so this iteration is not disturbed by the calls inside
                        // it.
                        Iterator<Map.Entry<String, AchievementProgress>> iter = mLocalAchievements.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry<String, AchievementProgress> entry = iter.next();
                            String key = entry.getKey();
                            AchievementProgress value = entry.getValue();
                            if (!mAchievements.containsKey(key)) {
                                // This percent is truncated, not rounded up. The ID has no server
                                // entry, so setAchievementProgress treats it as a 100-step
                                // incremental one: local 5/10 sends 50 and increments by 50 steps.
                                setAchievementProgress(key, value.mCurrentStep * 100 / value.mTotalStep);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * The cache files are read with the player ID known at construction; sign-in reloads them if
     * the player changed.
     */
    public DTSocialScoresGoogle(DMSocialServicesGoogle socialServices) {
        mDMSocialServices = socialServices;

        mAchievements = new HashMap<String, AchievementProgress>();
        mLocalAchievements = new HashMap<String, AchievementProgress>();
        mLocalLeaderboards = new HashMap<String, Long>();

        loadLocalLeaderboardScores();
        loadLocalAchievements();
    }

    public void onSignInFailed() {

    }

    /**
     * Creates the clients, swaps the cache when the player changed, then loads and merges
     * achievements through mLoadAchievements.
     */
    public void onSignInSucceeded() {
        if (mDMSocialServices.isScoringSignedIn()) {
            GoogleSignInAccount lastSignedInAccount = mDMSocialServices.getAccount();
            if (lastSignedInAccount != null) {
                Activity activity = DCCore.getInstance().getActivity();
                mAchievementsClient = Games.getAchievementsClient(activity, lastSignedInAccount);
                mLeaderboardsClient = Games.getLeaderboardsClient(activity, lastSignedInAccount);
            }

            String lastPlayerID = mDMSocialServices.getScoringLastPlayerID();
            // A different player than last time replaces the cached maps with the new player's
            // files, so the previous player's progress is not pushed to this account. An empty last
            // ID keeps the cache.
            if (!lastPlayerID.isEmpty() && lastPlayerID.compareTo(mDMSocialServices.getScoringCurrentPlayerID()) != 0) {
                loadLocalAchievements();
                loadLocalLeaderboardScores();
            }

            // Syncing runs after any reload so the merge compares against the current player's
            // cache.
            syncAchievements();
            syncScores();
        }
    }

    @Override
    public void showAchievements() {
        // Nothing happens unless signed in with a client; the UI starts only when the intent task
        // succeeds.
        if (mDMSocialServices.isScoringSignedIn() && mAchievementsClient != null) {
            Task<Intent> intentTask = mAchievementsClient.getAchievementsIntent();
            intentTask.addOnCompleteListener(new OnCompleteListener<Intent>() {
                @Override
                public void onComplete(@NonNull Task<Intent> task) {
                    if (task.isSuccessful()) {
                        Intent intent = task.getResult();
                        DCCore.getInstance().getActivity().startActivityForResult(intent, 9002);
                    }
                }
            });
        }
    }

    @Override
    public int getAchievementProgress(String identifier) {
        // Percent is truncated and comes from mAchievements only, e.g. 2 of 3 steps gives 66; an
        // ID never loaded or written gives 0.
        AchievementProgress progress = mAchievements.get(identifier);
        if (progress != null) {
            return (progress.mCurrentStep * 100) / progress.mTotalStep;
        } else {
            return 0;
        }
    }

    @Override
    public void completeAchievement(String identifier) {
        // Unlike setAchievementProgress, nothing is recorded while there is no client.
        if (mAchievementsClient != null) {
            AchievementProgress progress = mLocalAchievements.get(identifier);
            AchievementProgress targetProgress = mAchievements.get(identifier);
            boolean localChange = false;

            if (progress == null) {
                progress = new AchievementProgress();
                mLocalAchievements.put(identifier, progress);
                localChange = true;
            }

            // An ID the server cache does not hold is assumed to be a 100-step incremental
            // achievement.
            if (targetProgress == null) {
                targetProgress = new AchievementProgress();
                targetProgress.mCurrentStep = 0;
                targetProgress.mTotalStep = 100;
                targetProgress.mType = Achievement.TYPE_INCREMENTAL;
                mAchievements.put(identifier, targetProgress);
            }

            // The local copy is reset to the server view so the check below starts from what the
            // server has.
            if (progress.mType != targetProgress.mType ||
                    progress.mCurrentStep != targetProgress.mCurrentStep ||
                    progress.mTotalStep != targetProgress.mTotalStep) {
                progress.mType = targetProgress.mType;
                progress.mCurrentStep = targetProgress.mCurrentStep;
                progress.mTotalStep = targetProgress.mTotalStep;
                localChange = true;
            }

            // Only an unfinished achievement is unlocked, so repeat calls send nothing and write
            // no file.
            if (progress.mCurrentStep != progress.mTotalStep) {
                progress.mCurrentStep = targetProgress.mCurrentStep = progress.mTotalStep;
                localChange = true;
                if (mAchievementsClient != null) {
                    mAchievementsClient.unlockImmediate(identifier);
                }
            }

            if (localChange) {
                saveLocalAchievements();
            }
        }
    }

    @Override
    public void setAchievementProgress(String identifier, int percentProgress) {
        AchievementProgress progress = mLocalAchievements.get(identifier);
        AchievementProgress targetProgress = mAchievements.get(identifier);
        boolean localChange = false;

        if (progress == null) {
            progress = new AchievementProgress();
            mLocalAchievements.put(identifier, progress);
            localChange = true;
        }

        if (targetProgress == null) {
            targetProgress = new AchievementProgress();
            targetProgress.mCurrentStep = 0;
            targetProgress.mTotalStep = 100;
            targetProgress.mType = Achievement.TYPE_INCREMENTAL;
            mAchievements.put(identifier, targetProgress);
        }

        // As in completeAchievement, the local copy is first overwritten by the server view, so
        // any earlier local lead is replaced by the requested percent.
        if (progress.mType != targetProgress.mType ||
                progress.mCurrentStep != targetProgress.mCurrentStep ||
                progress.mTotalStep != targetProgress.mTotalStep) {
            progress.mType = targetProgress.mType;
            progress.mCurrentStep = targetProgress.mCurrentStep;
            progress.mTotalStep = targetProgress.mTotalStep;
            localChange = true;
        }

        if (progress.mType == Achievement.TYPE_STANDARD) {
            // A standard achievement moves only at 100 percent or more; a lower percent changes
            // nothing.
            if (percentProgress >= 100) {
                progress.mCurrentStep = targetProgress.mCurrentStep = progress.mTotalStep;
                localChange = true;
                if (mAchievementsClient != null) {
                    mAchievementsClient.unlockImmediate(identifier);
                }
            }
        } else {
            // Steps owed are the requested share of the total minus steps already held. E.g. 10
            // steps, 2 held and 150 percent give 15 - 2 = 13; the stored count is clamped to 10,
            // but the increment of 13 is sent as is. A percent at or below the current share gives
            // no step.
            int stepCount = (progress.mTotalStep * percentProgress) / 100 - progress.mCurrentStep;
            if (stepCount > 0) {
                progress.mCurrentStep = targetProgress.mCurrentStep = Math.min(progress.mCurrentStep + stepCount, progress.mTotalStep);
                localChange = true;
                if (mAchievementsClient != null) {
                    mAchievementsClient.incrementImmediate(identifier, stepCount);
                }
            }
        }

        if (localChange) {
            saveLocalAchievements();
        }
    }

    @Override
    public void syncAchievements() {
        if (mAchievementsClient != null) {
            Task<AnnotatedData<AchievementBuffer>> achievementTask = mAchievementsClient.load(true);
            achievementTask.addOnSuccessListener(mLoadAchievements);
        }
    }

    @Override
    public void showLeaderboards() {
        if (mDMSocialServices.isScoringSignedIn() && mLeaderboardsClient != null) {
            Task<Intent> intentTask = mLeaderboardsClient.getAllLeaderboardsIntent();
            intentTask.addOnCompleteListener(new OnCompleteListener<Intent>() {
                @Override
                public void onComplete(@NonNull Task<Intent> task) {
                    if (task.isSuccessful()) {
                        Intent intent = task.getResult();
                        DCCore.getInstance().getActivity().startActivityForResult(intent, 9002);
                    }
                }
            });
        }
    }

    @Override
    public void showLeaderboard(String leaderboard) {
        if (mDMSocialServices.isScoringSignedIn() && mLeaderboardsClient != null) {
            Task<Intent> intentTask = mLeaderboardsClient.getLeaderboardIntent(leaderboard);
            intentTask.addOnCompleteListener(new OnCompleteListener<Intent>() {
                @Override
                public void onComplete(@NonNull Task<Intent> task) {
                    if (task.isSuccessful()) {
                        Intent intent = task.getResult();
                        DCCore.getInstance().getActivity().startActivityForResult(intent, 9002);
                    }
                }
            });
        }
    }

    @Override
    public long getLeaderboardRank(String leaderboard) {
        return -1;
    }

    @Override
    public long getLeaderboardScore(String leaderboard) {
        Long localScore = mLocalLeaderboards.get(leaderboard);
        return localScore != null ? localScore : 0;
    }

    @Override
    public void submitLeaderboardScore(String leaderboard, long score) {
        Long localScore = mLocalLeaderboards.get(leaderboard);
        // The cache keeps only the highest score, but when signed in every score is sent to the
        // server, even a lower one.
        if (localScore == null || score > localScore) {
            mLocalLeaderboards.put(leaderboard, score);
            saveLocalLeaderboardScores();
        }

        if (mDMSocialServices.isScoringSignedIn() && mLeaderboardsClient != null) {
            mLeaderboardsClient.submitScoreImmediate(leaderboard, score);
        }
    }

    @Override
    public void getLeaderboardTable(String leaderboard, int callbackId, int userStart, int userCount) {
        // Answers the callback at once with null data.
        nativeLeaderboardTableCallback(callbackId, null, null, null);
    }

    @Override
    public void syncScores() {

    }

    /**
     * The map is reset before reading, so a missing or unreadable file leaves it empty; exceptions
     * are swallowed.
     */
    private void loadLocalAchievements() {
        mLocalAchievements = new HashMap<String, AchievementProgress>();
        try (FileInputStream file = DCCore.getInstance().getApplication().openFileInput(LOCAL_ACHIEVEMENT_FILENAME_PREFIX + mDMSocialServices.getScoringCurrentPlayerID());
             ObjectInputStream input = new ObjectInputStream(file)) {
            mLocalAchievements = (HashMap<String, AchievementProgress>)input.readObject();
        } catch (Exception ex) {
        }
    }

    /**
     * Rewrites the whole map to the file for the current player ID; a failed write is ignored and
     * the map in memory is kept.
     */
    private void saveLocalAchievements() {
        try (FileOutputStream file = DCCore.getInstance().getApplication().openFileOutput(LOCAL_ACHIEVEMENT_FILENAME_PREFIX + mDMSocialServices.getScoringCurrentPlayerID(), Context.MODE_PRIVATE);
             ObjectOutputStream output = new ObjectOutputStream(file)) {
            output.writeObject(mLocalAchievements);
        } catch (Exception ex) {
        }
    }

    /**
     * Same as loadLocalAchievements: a missing or unreadable file leaves an empty map.
     */
    private void loadLocalLeaderboardScores() {
        mLocalLeaderboards = new HashMap<String, Long>();
        try (FileInputStream file = DCCore.getInstance().getApplication().openFileInput(LOCAL_LEADERBOARD_FILENAME_PREFIX + mDMSocialServices.getScoringCurrentPlayerID());
             ObjectInputStream input = new ObjectInputStream(file)) {
            mLocalLeaderboards = (HashMap<String, Long>)input.readObject();
        } catch (Exception ex) {
        }
    }

    private void saveLocalLeaderboardScores() {
        try (FileOutputStream file = DCCore.getInstance().getApplication().openFileOutput(LOCAL_LEADERBOARD_FILENAME_PREFIX + mDMSocialServices.getScoringCurrentPlayerID(), Context.MODE_PRIVATE);
             ObjectOutputStream output = new ObjectOutputStream(file)) {
            output.writeObject(mLocalLeaderboards);
        } catch (Exception ex) {
        }
    }
}
