package com.google.android.gms.games;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Play Games Services v2, which no registry here serves in a form that runs: the
 * SDK's start. The stand-in's clients need nothing set up, so it only records that it ran.
 */
public final class PlayGamesSdk
{
    public static void initialize(Context context)
    {
        Log.i("PlayGames", "SDK initialized for " + context.getPackageName());
    }
}
