package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Play Games Services v2: the bytes of an open saved game.
 */
public final class SnapshotContents
{
    private byte[] mData;

    SnapshotContents(byte[] data)
    {
        mData = data;
    }

    public boolean writeBytes(byte[] content)
    {
        mData = content.clone();
        return true;
    }

    public byte[] readFully()
    {
        return mData.clone();
    }
}
