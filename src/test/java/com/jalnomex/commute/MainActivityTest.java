/*
 * Drives MainActivity through its text command interface after GameShell.start has launched it.
 * Results are checked through reply strings, through the shadow log under the FirebaseAnalytics,
 * FirebaseCrashlytics and PlayGames tags, and through intents that the shadow activity records.
 * The start helper can register a Google account first, and the sign-in client counts the player
 * as signed in only when such an account exists. The run helper idles the main looper after each
 * command so that work posted to the main thread has finished before the test looks at the logs.
 */
package com.jalnomex.commute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.games.SnapshotsClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The account has to exist before GameShell.start, because sign-in is checked while the
     * activity resumes, as the breadcrumb tested at 185 shows.
     */
    private static MainActivity start(boolean withGoogleAccount) throws Exception
    {
        if (withGoogleAccount)
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                    .addAccount(new Account("player@example.com", "com.google"));
        return GameShell.start().get();
    }

    /**
     * The reply is read before idling; the idle only finishes any work the command posted to the
     * main thread.
     */
    private static String run(MainActivity activity, String command)
    {
        String reply = activity.command(command);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /**
     * Keeps only each entry's message and drops its level and tag.
     */
    private static List<String> logs(String tag)
    {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void startInitialisesEverythingAndLeavesBreadcrumbs() throws Exception
    {
        MainActivity activity = start(true);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // The mask isolates the three immersive flags, so other visibility bits set on the decor
        // view do not affect the comparison.
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        assertTrue(logs("FirebaseAnalytics").contains("event app_open"));
        List<String> breadcrumbs = logs("FirebaseCrashlytics");
        assertTrue(breadcrumbs.contains("libcommute stand-in: jniCrashlyticsInit"));
        assertTrue(breadcrumbs.contains("AndroidStore.connect - leave"));
        assertTrue(breadcrumbs.contains("GooglePlaySystem.onResume - isAuthenticated - yes"));
        assertEquals("true", run(activity, "issignedin"));
    }

    @Test
    public void remoteConfigFallsBackToItsDefaults() throws Exception
    {
        MainActivity activity = start(false);

        // The config reports itself updated even though every fetch fails, and its data reply is
        // an empty JSON object.
        assertEquals("true", run(activity, "isRemoteConfigUpdated"));
        assertEquals("{}", run(activity, "getRemoteConfigData"));
    }

    @Test
    public void event2024LogsTypedParamsOnlyForWholeTriples() throws Exception
    {
        MainActivity activity = start(false);

        // After the event name come name, value and type-letter triples: "name bob S" logs a
        // String, "won true B" a Boolean and "level 3 I" an Integer.
        run(activity, "event2024 level_done name bob S won true B level 3 I");
        // "level 3" lacks its type letter, and the assertion at 211 expects the whole event to go
        // unlogged.
        run(activity, "event2024 level_lost level 3");

        List<String> events = logs("FirebaseAnalytics");
        // get throws NoSuchElementException when no level_done event was logged, which fails the
        // test.
        String levelDone = events.stream().filter(event -> event.startsWith("event level_done ")).findFirst().get();
        assertTrue(levelDone.contains(" name=bob (String)"));
        assertTrue(levelDone.contains(" won=true (Boolean)"));
        assertTrue(levelDone.contains(" level=3 (Integer)"));
        assertFalse(events.stream().anyMatch(event -> event.startsWith("event level_lost")));
    }

    @Test
    public void deviceFacts() throws Exception
    {
        MainActivity activity = start(false);

        assertEquals(Build.VERSION.RELEASE, run(activity, "getosname"));
        assertEquals(Build.MODEL, run(activity, "getmodelname"));
        assertEquals(String.valueOf(activity.getResources().getDisplayMetrics().densityDpi), run(activity, "getdensity"));
        assertEquals("en", run(activity, "getlanguage"));
        assertEquals("false", run(activity, "istv"));
        assertEquals(activity.getPackageCodePath(), run(activity, "gpcp"));
        // At 60 Hz the reply is 1/60, and with zero tolerance the string must parse back to
        // exactly the same float.
        assertEquals(1.0f / activity.getWindowManager().getDefaultDisplay().getRefreshRate(), Float.parseFloat(run(activity, "getDeltaTime")), 0f);
    }

    @Test
    public void visitUrlOpensTheUrlAndQuitFinishes() throws Exception
    {
        MainActivity activity = start(false);

        // Without a URL argument no activity is started.
        run(activity, "visiturl");
        assertNull(shadowOf(activity).getNextStartedActivity());
        run(activity, "visiturl https://example.com/commute");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/commute", view.getDataString());

        run(activity, "quit");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownOrMalformedCommandsAnswerEmpty() throws Exception
    {
        MainActivity activity = start(true);

        assertEquals("", run(activity, "nosuchcommand"));
        assertEquals("", run(activity, "storepurchase"));
        // "many" is not a number, so the command fails, the exception is caught and logged, and no
        // score is submitted.
        assertEquals("", run(activity, "updateleaderboard best many"));
        assertTrue(logs("FirebaseCrashlytics").contains("MainActivity.command - Caught exception"));
        assertFalse(logs("PlayGames").stream().anyMatch(line -> line.startsWith("leaderboard")));
    }

    @Test
    public void playGamesDoesNothingWithoutAGoogleAccount() throws Exception
    {
        MainActivity activity = start(false);

        assertEquals("false", run(activity, "issignedin"));
        run(activity, "updateleaderboard offline 10");
        run(activity, "incrementachievement offline 1");
        run(activity, "cloudsave 00");
        run(activity, "cloudload");
        run(activity, "showachievements");
        run(activity, "showleaderboards");

        assertEquals("", run(activity, "cloudget"));
        // Apart from the SDK start-up line, none of the Play Games commands reach a client without
        // an account.
        assertEquals(List.of("SDK initialized for com.jalnomex.commute"), logs("PlayGames"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void leaderboardKeepsTheBestScore() throws Exception
    {
        MainActivity activity = start(true);

        run(activity, "updateleaderboard best 120");
        // The leaderboard client keeps the best score with Math.max, so after 120 and then 90 the
        // best score stays 120.
        run(activity, "updateleaderboard best 90");

        assertTrue(logs("PlayGames").contains("leaderboard best: submitted 90, best score 120"));
    }

    @Test
    public void achievementsIncrementForPositiveAmountsAndUnlockOtherwise() throws Exception
    {
        MainActivity activity = start(true);

        run(activity, "incrementachievement steps 2");
        run(activity, "incrementachievement steps 3");
        // A positive amount adds steps (2 + 3 = 5), while 0 unlocks the achievement instead of
        // incrementing it.
        run(activity, "incrementachievement finished 0");

        List<String> lines = logs("PlayGames");
        assertTrue(lines.contains("achievement steps: 5 steps"));
        assertTrue(lines.contains("achievement finished: unlocked"));
        assertFalse(lines.contains("achievement steps: unlocked"));
    }

    @Test
    public void cloudSaveIsLoadedBackAndReadOnce() throws Exception
    {
        MainActivity activity = start(true);

        run(activity, "cloudsave ff0a10");
        run(activity, "cloudload");

        assertEquals("ff0a10", run(activity, "cloudget"));
        // A loaded save is handed out once; a second cloudget returns an empty string.
        assertEquals("", run(activity, "cloudget"));

        // A new save replaces the stored bytes, and the next load returns only them.
        run(activity, "cloudsave 0b");
        run(activity, "cloudload");
        assertEquals("0b", run(activity, "cloudget"));
    }

    @Test
    public void screensStartForResultAndResultsComeBack() throws Exception
    {
        MainActivity activity = start(true);

        run(activity, "showleaderboards");
        assertEquals(9004, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        run(activity, "showachievements");
        assertEquals(9003, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // The saved-games screen is opened through CloudSave directly, and the idle lets its
        // intent task complete before the started activity is read.
        new CloudSave(activity).showSavedGamesUI();
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult savedGames = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9009, savedGames.requestCode);

        // Sends the screen's result back with the new-snapshot flag, and onActivityResult leaves
        // the breadcrumb checked at 332.
        shadowOf(activity).receiveResult(savedGames.intent, Activity.RESULT_OK,
                new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW, true));
        assertTrue(logs("FirebaseCrashlytics").contains("MainActivity.onActivityResult"));
    }
}
