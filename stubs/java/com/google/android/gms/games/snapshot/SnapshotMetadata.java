package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Play Games Services v2: what a commit hands back. The game reads none of it.
 */
public final class SnapshotMetadata
{
}
