/*
 * Wraps Play Games services for the activity. onCreate initializes the SDK and builds the cloud
 * save, achievement and leaderboard helpers around one shared ActivityInteractionHelper. onResume
 * asks the sign-in client whether the player is authenticated and stores the answer in
 * mIsSignedIn. Every forwarding method checks that flag first and does nothing, or returns an
 * empty string, while it is false. So onCreate must run before any of them, and the flag only
 * turns true after an onResume check has completed.
 */
package com.jalnomex.commute;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;

public class GooglePlaySystem
{
    // Classes
    private ActivityInteractionHelper mActivityInteractionHelper;
    private CloudSave mCloudSave;
    private Achievements mAchievements;
    private Leaderboard mLeaderboard;

    // Members
    private boolean mTestActionDone = false;
    /**
     * Starts false and is written only inside the isAuthenticated completion listener, so it
     * reflects the last finished check rather than the state at the moment of the call.
     */
    private boolean mIsSignedIn = false;

    public void onCreate(Context context, ActivityInteractionHelper activityInteractionHelper)
    {
        LogHelper.breadcrumb("GooglePlaySystem.onCreate - enter");

        // Init the SDK
        PlayGamesSdk.initialize(context);
        LogHelper.breadcrumb("GooglePlaySystem.onCreate - PlayGamesSdk init done");

        mActivityInteractionHelper = activityInteractionHelper;

        // Classes
        mCloudSave = new CloudSave(activityInteractionHelper);
        mAchievements = new Achievements(activityInteractionHelper);
        mLeaderboard = new Leaderboard(activityInteractionHelper);

        LogHelper.breadcrumb("GooglePlaySystem.onCreate - leave");
    }

    // MUST be called onResume to check auth state.
    void onResume(Activity activity)
    {
        LogHelper.breadcrumb("GooglePlaySystem.onResume - enter");

        // Check if the user is signed in
        GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
        LogHelper.breadcrumb("GooglePlaySystem.onResume - will call isAuthenticated");
        // The check is asynchronous: onResume returns before this listener runs, so a call made
        // right after onResume can still see the previous sign-in state.
        gamesSignInClient.isAuthenticated().addOnCompleteListener(isAuthenticatedTask ->
        {
            LogHelper.breadcrumb("GooglePlaySystem.onResume - isAuthenticated - enter");
            // A failed task counts as signed out, and the short-circuit && means getResult is only
            // reached when the task succeeded.
            boolean isAuthenticated = (isAuthenticatedTask.isSuccessful() &&
                    isAuthenticatedTask.getResult().isAuthenticated());

            if (isAuthenticated)
            {
                LogHelper.breadcrumb("GooglePlaySystem.onResume - isAuthenticated - yes");
                mIsSignedIn = true;

                // Do one time code here that needs immediate attention..
                if (!mTestActionDone)
                {
                    mTestActionDone = true;
                }
            }
            else
            {
                LogHelper.breadcrumb("GooglePlaySystem.onResume - isAuthenticated - no");
                mIsSignedIn = false;
            }
        });
        LogHelper.breadcrumb("GooglePlaySystem.onResume - isAuthenticated - leave");
    }

    // Get signed in state
    public boolean isSignedIn()
    {
        return mIsSignedIn;
    }

    // Cloudsave functions
    public void requestCloudLoad()
    {
        if (isSignedIn())
            mCloudSave.requestCloudLoad();
    }

    /**
     * While signed out this returns an empty string without asking CloudSave.
     */
    public String tryGetCloudDataAsString()
    {
        if (isSignedIn())
            return mCloudSave.getCloudDataAsString();
        return "";
    }

    public void requestCloudSave(String data)
    {
        if (isSignedIn())
            mCloudSave.requestCloudSave(data);
    }

    /**
     * MainActivity forwards every activity result here whatever its request code, and results
     * reach CloudSave only while signed in; otherwise they are dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (isSignedIn())
            mCloudSave.onActivityResult(requestCode, resultCode, data);
    }

    // Achievements functions
    public void incrementAchivement(String achievementName, int amount)
    {
        if (isSignedIn())
            mAchievements.incrementAchivement(achievementName, amount);
    }

    public void showAchievements()
    {
        if (isSignedIn())
            mAchievements.showUI();
    }

    // Leaderboard functions
    public void submitScore(String leaderboardName, int score)
    {
        if (isSignedIn())
            mLeaderboard.submitScore(leaderboardName, score);
    }

    public void showLeaderboard()
    {
        if (isSignedIn())
            mLeaderboard.showUI();
    }

}
