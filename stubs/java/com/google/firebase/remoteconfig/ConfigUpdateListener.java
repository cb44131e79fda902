package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's listener for values that the backend pushes.
 */
public interface ConfigUpdateListener
{
    void onUpdate(ConfigUpdate configUpdate);

    void onError(FirebaseRemoteConfigException error);
}
