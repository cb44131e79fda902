package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's settings. With no backend here no fetch ever succeeds,
 * so the minimum fetch interval has nothing to limit and is not kept.
 */
public class FirebaseRemoteConfigSettings
{
    public static class Builder
    {
        public Builder setMinimumFetchIntervalInSeconds(long seconds)
        {
            return this;
        }

        public FirebaseRemoteConfigSettings build()
        {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
