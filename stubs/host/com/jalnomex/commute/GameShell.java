package com.jalnomex.commute;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Stand-in for Android starting the game, with Robolectric as the device; not a test. It starts
 * MainActivity as Android does on a device that holds one Google account, then hands each line of
 * standard input to MainActivity.command, as the native game does, and prints each reply on a line
 * of its own. At the end of input, or once a quit has finished the activity, Android destroys the
 * activity, whose onDestroy ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class GameShell
{
    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(GameShell.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(1);
    }

    /**
     * Starts the game as Android does: the content providers that the manifest declares, then
     * MainActivity created, started and resumed, its surface created and its window focused.
     */
    static ActivityController<MainActivity> start() throws Exception
    {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo packageInfo = application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : packageInfo.providers)
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SurfaceView surfaceView = (SurfaceView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surfaceView.getHolder());
        controller.windowFocusChanged(true);
        return controller;
    }

    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("player@example.com", "com.google"));

        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (!activity.isFinishing() && (line = input.readLine()) != null)
        {
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(activity.command(line));
            shadowOf(Looper.getMainLooper()).idle();
        }
        controller.pause().stop().destroy();
    }
}
