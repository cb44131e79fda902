package com.google.android.gms.games;

/**
 * Stand-in for Play Games Services v2: the answer to a sign-in check.
 */
public final class AuthenticationResult
{
    private final boolean mIsAuthenticated;

    AuthenticationResult(boolean isAuthenticated)
    {
        mIsAuthenticated = isAuthenticated;
    }

    public boolean isAuthenticated()
    {
        return mIsAuthenticated;
    }
}
