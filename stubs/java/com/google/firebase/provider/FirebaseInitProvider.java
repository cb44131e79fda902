package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for Firebase's start-up provider. The manifest declares it, so Android creates it when
 * the application starts, before any activity; it keeps the application context for the Firebase
 * stand-ins that have none handed to them. It serves no data.
 */
public class FirebaseInitProvider extends ContentProvider
{
    private static Context sApplicationContext;

    public static Context getApplicationContext()
    {
        return sApplicationContext;
    }

    @Override
    public boolean onCreate()
    {
        sApplicationContext = getContext().getApplicationContext();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
