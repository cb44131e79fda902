package com.google.android.gms.games;

import android.app.Activity;

/**
 * Stand-in for Play Games Services v2: hands out the clients, each bound to the activity.
 */
public final class PlayGames
{
    public static GamesSignInClient getGamesSignInClient(Activity activity)
    {
        return new GamesSignInClient(activity);
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity)
    {
        return new SnapshotsClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity)
    {
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity)
    {
        return new LeaderboardsClient();
    }
}
