package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games Services v2 leaderboards. The stand-in is the server: it keeps the
 * player's best score on each leaderboard for the life of the process.
 */
public final class LeaderboardsClient
{
    private static final Map<String, Long> sBestScores = new HashMap<>();

    public void submitScore(String leaderboardId, long score)
    {
        long best = sBestScores.merge(leaderboardId, score, Math::max);
        Log.i("PlayGames", "leaderboard " + leaderboardId + ": submitted " + score + ", best score " + best);
    }

    public Task<Intent> getAllLeaderboardsIntent()
    {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS"));
    }
}
