package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Play Games Services v2 achievements. The stand-in is the server: it keeps each
 * achievement's steps and unlocks for the life of the process.
 */
public final class AchievementsClient
{
    private static final Map<String, Integer> sSteps = new HashMap<>();
    private static final Set<String> sUnlocked = new HashSet<>();

    public void increment(String achievementId, int steps)
    {
        int total = sSteps.merge(achievementId, steps, Integer::sum);
        Log.i("PlayGames", "achievement " + achievementId + ": " + total + " steps");
    }

    public void unlock(String achievementId)
    {
        sUnlocked.add(achievementId);
        Log.i("PlayGames", "achievement " + achievementId + ": unlocked");
    }

    public Task<Intent> getAchievementsIntent()
    {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }
}
