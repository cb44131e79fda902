/*
 * Hosts the native game as a GameActivity that loads the native library and sets up Crashlytics,
 * the store, Play Games and Firebase Remote Config in onCreate, then rechecks Play Games sign-in
 * in every onResume. Requests come in through command, which splits a space-separated string and
 * dispatches on the first word. Actions, unknown words and any thrown exception all answer with an
 * empty string. Remote config arrives asynchronously: callbacks store the value and raise a
 * volatile flag that is polled through isRemoteConfigUpdated before the data is read with
 * getRemoteConfigData. The class is also the ActivityInteractionHelper handed to the Play Games
 * helpers.
 */
package com.jalnomex.commute;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.androidgamesdk.GameActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Locale;

public class MainActivity extends GameActivity implements ActivityInteractionHelper
{
    // Load the native lib
    static
    {
        // Runs when the class is first loaded, so the library is present before onCreate calls the
        // native jniCrashlyticsInit.
        System.loadLibrary("commute");
    }

    // Classes
    private FirebaseAnalytics mFirebaseAnalytics = null;
    private AndroidStore mAndroidStore = new AndroidStore();
    private GooglePlaySystem mGooglePlaySystem = new GooglePlaySystem();

    // Remote config
    private static final String XPROMO_CONFIG_KEY = "commute_android_xpromo";
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * volatile because it is set in a task completion callback and read through command; once set
     * to true, nothing in this class resets it.
     */
    private volatile boolean mIsRemoteConfigUpdated;
    /**
     * Holds the latest value of XPROMO_CONFIG_KEY; it is null until onConfigUpdated first runs.
     */
    private volatile String mRemoteConfigData;

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
        LogHelper.breadcrumb("MainActivity.surfaceCreated - enter");
        super.surfaceCreated(surfaceHolder);

        // surfaceCreated can fire again when the surface is recreated; the null check limits
        // analytics setup and the app-open event to once per activity instance.
        if (mFirebaseAnalytics == null)
        {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseOpenMessage();
        }

        LogHelper.breadcrumb("MainActivity.surfaceCreated - leave");
    }

    void setupRemoteConfig()
    {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // 3600 * 12 = 43200 seconds, so a fetch reaches the server at most once every 12 hours,
        // and earlier fetches are answered from the cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600 * 12)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // These defaults give getString a value before any fetch has been activated.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Real-time updates are activated only when the changed keys include XPROMO_CONFIG_KEY;
        // changes to other keys are not activated here.
        mFirebaseRemoteConfig.addOnConfigUpdateListener(new ConfigUpdateListener()
        {
            @Override
            public void onUpdate(ConfigUpdate configUpdate)
            {
                if (configUpdate.getUpdatedKeys().contains(XPROMO_CONFIG_KEY))
                {
                    // The data is re-read only after activate completes, so getString sees the new
                    // value.
                    mFirebaseRemoteConfig.activate().addOnCompleteListener(task -> { onConfigUpdated(); });
                }
            }

            @Override
            public void onError(FirebaseRemoteConfigException error)
            {
            }
        });

        // Initial fetch at startup; the update listener above handles later changes while the app
        // runs.
        fetchAndActivate();
    }

    private void fetchAndActivate()
    {
        // Passing this activity scopes the listener to it, so the listener is removed if the
        // activity stops before the task finishes.
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, task ->
                {
                    if (task.isSuccessful())
                    {
                        boolean updated = task.getResult();
                    }
                    // Called whether or not the fetch succeeded, so the flag is raised even
                    // offline, with the data then coming from the active or default values.
                    onConfigUpdated();
                });
    }

    /**
     * The data is written before the volatile flag, so a poller that sees true is guaranteed to
     * also see the new string.
     */
    private void onConfigUpdated()
    {
        // Get the config data
        mRemoteConfigData = mFirebaseRemoteConfig.getString(XPROMO_CONFIG_KEY);

        // Notify C++
        mIsRemoteConfigUpdated = true;
    }

    /**
     * Logs the standard APP_OPEN event with an empty parameter bundle.
     */
    void firebaseOpenMessage()
    {
        Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, params);
    }

    /**
     * GooglePlaySystem.onCreate must run here because the onResume sign-in check and every store
     * or Play Games command depend on the objects it builds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        LogHelper.breadcrumb("MainActivity.onCreate - enter");
        // Init native Crashlytics before anything else
        jniCrashlyticsInit();
        super.onCreate(savedInstanceState);

        // Set landscape
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Connect to the store (Google Play etc.)
        mAndroidStore.connect(this);

        // Setup google play system
        mGooglePlaySystem.onCreate(this, this);

        // Setup Firebase remote config
        setupRemoteConfig();

        LogHelper.breadcrumb("MainActivity.onCreate - leave");
    }

    /**
     * super.onDestroy runs first, then System.exit ends the whole process, native library state
     * included, so a later launch starts a new process.
     */
    @Override
    protected void onDestroy()
    {
        LogHelper.breadcrumb("MainActivity.onDestroy - enter");
        super.onDestroy();

        // Terminate the whole process
        System.exit(0);

        LogHelper.breadcrumb("MainActivity.onDestroy - leave");
    }

    /**
     * Runs on every return to the foreground, so a sign-in change made outside the app is picked
     * up when the player comes back.
     */
    @Override
    protected void onResume()
    {
        LogHelper.breadcrumb("MainActivity.onResume - enter");
        super.onResume();

        // Check if we should be authed
        mGooglePlaySystem.onResume(this);

        LogHelper.breadcrumb("MainActivity.onResume - leave");
    }

    /**
     * Focus returns after other windows such as dialogs or launched screens close, and that is
     * when the fullscreen flags are applied again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Hide the system UI again whenever we gain focus
        if (hasFocus)
            hideSystemUi();
    }

    // Use "sticky immersive" to make app truly fullscreen
    private void hideSystemUi()
    {
        // IMMERSIVE_STICKY lets a swipe show the bars briefly over the content before they hide
        // again. The LAYOUT flags lay the content out as if the bars were absent, so it does not
        // resize when they appear.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void parseEventWords(String[] words)
    {
        // event eventName Key Value Type Key Value Type etc..

        // Get the event name and number of params (can be none)
        String eventName = words[1];
        int wordCount = words.length - 2;
        // A count that is not divisible by three, such as 5 trailing words, drops the whole event
        // without logging anything.
        if (wordCount % 3 != 0)
            return;

        // Log the event
        Bundle params = new Bundle();
        int eventCount = wordCount / 3;
        for (int i = 0; i < eventCount; i++)
        {
            // Set the key value pair, based on the type.
            int offset = 2 + (i * 3);
            // Triple i starts at 2 + 3i, so for i = 1 this reads words 5, 6 and 7.
            String key = words[offset + 0];
            String value = words[offset + 1];
            String type = words[offset + 2];
            if (type.equals("S"))
                params.putString(key, value);
            else if (type.equals("B"))
                params.putBoolean(key, value.equals("true"));
            else if (type.equals("I"))
                params.putInt(key, Integer.parseInt(value));
        }

        // Log the params
        mFirebaseAnalytics.logEvent(eventName, params);
    }

    /**
     * Matches words[0] exactly and case-sensitively; commands that take no arguments ignore any
     * extra words. Any Exception thrown inside, such as from a missing word or a non-numeric
     * number, becomes a breadcrumb and an empty string.
     */
    public String command(String str)
    {
        try  // Try to prevent JNI crashes
        {
            // Splitting on single spaces means no argument can contain a space, and doubled spaces
            // produce empty words.
            String[] words = str.split(" ");
            // Only input made entirely of spaces gives zero words; an empty string still yields
            // one empty word and falls through to the final empty return.
            if (words.length == 0)
                return "";
            // ----------------------------------------------------------------
            if (words[0].equals("event2024"))
            {
                parseEventWords(words);
                return "";
            }
                // ----------------------------------------------------------------
            else if (words[0].equals("setalwayson"))
            {
                return "";
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("getosname"))
            {
                // Returns the Android release string, not the API level number.
                return Build.VERSION.RELEASE;
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("getmodelname"))
            {
                return Build.MODEL;
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("getdensity"))
            {
                // densityDpi is returned as decimal text, for example 160 on an mdpi screen or 480
                // on an xxhdpi screen.
                final DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int density = metrics.densityDpi;
                return Integer.toString(density);
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("visiturl"))
            {
                LogHelper.breadcrumb("MainActivity.command, visiturl");

                // A bare visiturl does nothing; otherwise words[1] is parsed as a URI and opened
                // with ACTION_VIEW.
                if (words.length <= 1)
                    return "";

                // The inner catch covers failures such as no installed app being able to handle
                // the URI, so the command still returns empty and the outer breadcrumb is not
                // written.
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(words[1]));
                    startActivity(intent);
                }
                catch (Exception e)
                {
                }
                return "";
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("getlanguage"))
            {
                // Returns the language code of the default locale, such as en.
                return Locale.getDefault().getLanguage();
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("quit"))
            {
                LogHelper.breadcrumb("MainActivity.command, quit");
                // finish leads to onDestroy, which ends the process with System.exit.
                finish();
                return "";
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("istv"))
            {
                UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
                // Returns true only for the television mode type; other types, such as desk or
                // car, report false.
                boolean isTV = (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
                return isTV ? "true" : "false";
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("storeenabled"))
            {
                return (mAndroidStore.isStoreConnected() ? "true" : "false");
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("storepurchase"))
            {
                LogHelper.breadcrumb("MainActivity.command, storepurchase");
                // There is no length check here, so storepurchase without an id throws, and the
                // outer catch returns empty without starting a purchase.
                String productId = words[1];
                mAndroidStore.startPurchaseFlow(this, productId);
                return "";
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("storegetstatus"))
            {
                return mAndroidStore.getStatusAsString();
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("storegeterror"))
            {
                return mAndroidStore.getErrorAsString();
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("storerestore"))
            {
                LogHelper.breadcrumb("MainActivity.command, storerestore");
                mAndroidStore.startRestoreProductFlow();
                return "";
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("storeisrestored"))
            {
                // Without a product id this branch falls through to the final empty return.
                if (words.length > 1)
                {
                    String productId = words[1];
                    return (mAndroidStore.isProductIdRestored(productId)) ? "true" : "false";
                }
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("storedetails"))
            {
                return "";
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("storegetprice"))
            {
                if (words.length > 1)
                {
                    String productId = words[1];
                    return mAndroidStore.getPriceStringForProduct(productId);
                }
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("signin"))
            {
                return "";
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("signout"))
            {
                return "";
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("updateleaderboard"))
            {
                // Needs exactly three words: updateleaderboard board 1500 submits 1500 to board.
                // Any other word count, or a non-numeric score, submits nothing, and nothing is
                // sent unless the player is signed in.
                if (words.length == 3)
                {
                    String leaderboardName = words[1];
                    int score = Integer.parseInt(words[2]);
                    mGooglePlaySystem.submitScore(leaderboardName, score);
                }
                return "";
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("incrementachievement"))
            {
                // Same three-word form as updateleaderboard, with the amount parsed as an int.
                if (words.length == 3)
                {
                    LogHelper.breadcrumb("MainActivity.command, incrementachievement");

                    String achivementName = words[1];
                    int amount = Integer.parseInt(words[2]);
                    mGooglePlaySystem.incrementAchivement(achivementName, amount);
                }
                return "";
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("showleaderboards"))
            {
                LogHelper.breadcrumb("MainActivity.command, showleaderboards");
                mGooglePlaySystem.showLeaderboard();
                return "";
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("showachievements"))
            {
                LogHelper.breadcrumb("MainActivity.command, showachievements");
                mGooglePlaySystem.showAchievements();
                return "";
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("issignedin"))
            {
                // Reports the result of the last finished onResume check, not a fresh query.
                boolean isSignedIn = mGooglePlaySystem.isSignedIn();
                return isSignedIn ? "true" : "false";
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("cloudsave"))
            {
                LogHelper.breadcrumb("MainActivity.command, cloudsave");

                // Only words[1] is sent, so the save data must be a single word with no spaces; a
                // missing word throws and is caught below.
                String data = words[1];
                mGooglePlaySystem.requestCloudSave(data);
                return "";
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("cloudload"))
            {
                // This only starts the request; cloudget has to be called later to read what
                // arrived.
                LogHelper.breadcrumb("MainActivity.command, cloudload");

                // Kicks off a request for the data
                mGooglePlaySystem.requestCloudLoad();
                return "";
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("cloudget"))
            {
                // Returns the data as a string
                String cloudData = mGooglePlaySystem.tryGetCloudDataAsString();
                return cloudData;
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("gpcp"))
            {
                // Get path of the APK
                return getPackageCodePath();
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("getDeltaTime"))
            {
                // For VRR displays where frames might come faster or slower.
                Display display = getWindow().getWindowManager().getDefaultDisplay();
                float refreshRate = display.getRefreshRate();
                // Gives one frame duration in seconds from the reported refresh rate: 60 Hz gives
                // 1/60 ≈ 0.016666668, and 120 Hz gives about 0.008333334.
                return String.valueOf(1.0f / refreshRate);
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("isRemoteConfigUpdated"))
            {
                // Poll this before getRemoteConfigData, which returns null until this reports
                // true.
                return (!mIsRemoteConfigUpdated ? "false" : "true");
            }
            // ----------------------------------------------------------------
            else if (words[0].equals("getRemoteConfigData"))
            {
                return mRemoteConfigData;
            }
            // ----------------------------------------------------------------
            else
            {
            }
            // Unknown commands land here, as do branches that did not return, such as
            // storegetprice without an id.
            return "";
        }
        catch (Exception e)
        {
            // Every exception from the branches ends here; only this breadcrumb is logged, not the
            // exception itself.
            LogHelper.breadcrumb("MainActivity.command - Caught exception");
            return "";
        }
    }

    /**
     * ActivityInteractionHelper hook: the Play Games helpers launch their screens through this
     * method, and the results come back through onActivityResult.
     */
    @Override
    public void doStartActivityForResult(Intent intent, int requestCode)
    {
        LogHelper.breadcrumb("MainActivity.doStartActivityForResult - enter");
        startActivityForResult(intent, requestCode);
        LogHelper.breadcrumb("MainActivity.doStartActivityForResult - leave");
    }

    /**
     * This handles activity result callbacks.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        LogHelper.breadcrumb("MainActivity.onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded whatever its request code; GooglePlaySystem passes it on to
        // CloudSave only while signed in.
        mGooglePlaySystem.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gives the helpers this activity for building Play Games clients.
     */
    @Override
    public Activity getCurrentActivity()
    {
        return this;
    }

    // Init Firebase Crashlytics
    public native void jniCrashlyticsInit();

}
