package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

/**
 * Stand-in for Play Games Services v2: the description and cover image to store with a commit.
 * No saved-games screen shows here, so the cover image is not kept.
 */
public final class SnapshotMetadataChange
{
    private final String mDescription;

    private SnapshotMetadataChange(String description)
    {
        mDescription = description;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public static final class Builder
    {
        private String mDescription;

        public Builder setCoverImage(Bitmap coverImage)
        {
            return this;
        }

        public Builder setDescription(String description)
        {
            mDescription = description;
            return this;
        }

        public SnapshotMetadataChange build()
        {
            return new SnapshotMetadataChange(mDescription);
        }
    }
}
