package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics, which needs Google's backend. Each event is written to the log
 * with its parameters and their types.
 */
public final class FirebaseAnalytics
{
    public static final class Event
    {
        public static final String APP_OPEN = "app_open";
    }

    public static FirebaseAnalytics getInstance(Context context)
    {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params)
    {
        StringBuilder line = new StringBuilder("event " + name);
        for (String key : params.keySet())
        {
            Object value = params.get(key);
            line.append(' ').append(key).append('=').append(value)
                    .append(" (").append(value.getClass().getSimpleName()).append(')');
        }
        Log.i("FirebaseAnalytics", line.toString());
    }
}
