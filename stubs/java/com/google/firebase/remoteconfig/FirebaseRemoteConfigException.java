package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's failure, such as a fetch that reaches no backend.
 */
public class FirebaseRemoteConfigException extends Exception
{
    public FirebaseRemoteConfigException(String message)
    {
        super(message);
    }
}
