package com.google.android.gms.games;

import android.accounts.AccountManager;
import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Games Services v2 sign-in. The player counts as signed in when the device
 * holds a Google account.
 */
public final class GamesSignInClient
{
    private final Activity mActivity;

    GamesSignInClient(Activity activity)
    {
        mActivity = activity;
    }

    public Task<AuthenticationResult> isAuthenticated()
    {
        int googleAccounts = AccountManager.get(mActivity).getAccountsByType("com.google").length;
        return Tasks.forResult(new AuthenticationResult(googleAccounts > 0));
    }
}
