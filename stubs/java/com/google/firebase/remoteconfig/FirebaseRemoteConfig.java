package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.provider.FirebaseInitProvider;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config. No Firebase backend exists here: a fetch fails as an
 * offline client's does, nothing is ever fetched or pushed, so the active values are the defaults,
 * read from a defaults map XML resource (defaultsMap / entry / key / value).
 */
public class FirebaseRemoteConfig
{
    private static FirebaseRemoteConfig sInstance;

    private final Map<String, String> mDefaults = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance()
    {
        if (sInstance == null)
            sInstance = new FirebaseRemoteConfig();
        return sInstance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings)
    {
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId)
    {
        try (XmlResourceParser parser = FirebaseInitProvider.getApplicationContext().getResources().getXml(resourceId))
        {
            String key = null;
            String value = "";
            String text = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (event == XmlPullParser.START_TAG)
                    text = "";
                else if (event == XmlPullParser.TEXT)
                    text = parser.getText();
                else if (event == XmlPullParser.END_TAG && parser.getName().equals("key"))
                    key = text;
                else if (event == XmlPullParser.END_TAG && parser.getName().equals("value"))
                    value = text;
                else if (event == XmlPullParser.END_TAG && parser.getName().equals("entry"))
                {
                    mDefaults.put(key, value);
                    value = "";
                }
            }
            return Tasks.forResult(null);
        }
        catch (Exception e)
        {
            return Tasks.forException(e);
        }
    }

    /**
     * No backend exists to push a change, so the listener is never called.
     */
    public void addOnConfigUpdateListener(ConfigUpdateListener listener)
    {
    }

    public Task<Boolean> fetchAndActivate()
    {
        return Tasks.forException(new FirebaseRemoteConfigException("Fetch failed: no Remote Config backend is reachable"));
    }

    /**
     * Nothing was ever fetched, so there is nothing new to activate.
     */
    public Task<Boolean> activate()
    {
        return Tasks.forResult(false);
    }

    public String getString(String key)
    {
        String value = mDefaults.get(key);
        return value != null ? value : "";
    }
}
