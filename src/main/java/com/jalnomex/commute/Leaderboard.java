/*
 * Submits scores to Play Games leaderboards and opens the leaderboard screen, building a fresh
 * leaderboards client from the helper's current activity on each call. showUI fetches the
 * all-leaderboards intent asynchronously and launches it through the helper only if that fetch
 * succeeds.
 */
package com.jalnomex.commute;

import android.content.Intent;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.OnSuccessListener;

public class Leaderboard
{
    /**
     * Request code passed to doStartActivityForResult, so it comes back through onActivityResult
     * when the leaderboard screen closes.
     */
    private static final int RC_LEADERBOARD_UI = 9004;

    private ActivityInteractionHelper mActivityInteractionHelper;

    public Leaderboard(ActivityInteractionHelper activityInteractionHelper)
    {
        mActivityInteractionHelper = activityInteractionHelper;
    }

    /**
     * The task returned by submitScore is not observed, so this returns before the score is sent.
     */
    public void submitScore(String leaderboardName, int score)
    {
        LogHelper.breadcrumb("Leaderboard.submitScore - enter");

        // Push the score
        PlayGames.getLeaderboardsClient(mActivityInteractionHelper.getCurrentActivity())
                .submitScore(leaderboardName, score);

        LogHelper.breadcrumb("Leaderboard.submitScore - leave");
    }

    public void showUI()
    {
        LogHelper.breadcrumb("Leaderboard.showUI - enter");

        PlayGames.getLeaderboardsClient(mActivityInteractionHelper.getCurrentActivity())
                .getAllLeaderboardsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>()
                {
                    @Override
                    public void onSuccess(Intent intent)
                    {
                        LogHelper.breadcrumb("Leaderboard.showUI - onSuccess");
                        mActivityInteractionHelper.doStartActivityForResult(intent, RC_LEADERBOARD_UI);
                    }

                });

        LogHelper.breadcrumb("Leaderboard.showUI - leave");
    }
}
