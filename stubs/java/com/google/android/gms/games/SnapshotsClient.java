package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Play Games Services v2 saved games. The stand-in is the server: a committed
 * snapshot is kept for the life of the process and read back by a later open. With one device
 * there are no conflicting copies, so the resolution policy has nothing to decide. An opened
 * snapshot stays open, and cannot be opened again, until it is committed or discarded.
 */
public final class SnapshotsClient
{
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;
    public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
    public static final String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";

    private static final Map<String, byte[]> sSnapshots = new HashMap<>();
    private static final Set<String> sOpen = new HashSet<>();

    public static final class DataOrConflict<T>
    {
        private final T mData;

        DataOrConflict(T data)
        {
            mData = data;
        }

        public T getData()
        {
            return mData;
        }
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy)
    {
        byte[] data = sSnapshots.get(fileName);
        if (sOpen.contains(fileName))
            return Tasks.forException(new IllegalStateException("Snapshot " + fileName + " is already open"));
        if (data == null && !createIfNotFound)
            return Tasks.forException(new FileNotFoundException("No snapshot named " + fileName));
        if (data == null)
        {
            data = new byte[0];
            sSnapshots.put(fileName, data);
            Log.i("PlayGames", "snapshot " + fileName + ": created");
        }
        sOpen.add(fileName);
        return Tasks.forResult(new DataOrConflict<>(new Snapshot(fileName, data.clone())));
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange)
    {
        byte[] data = snapshot.getSnapshotContents().readFully();
        sSnapshots.put(snapshot.getUniqueName(), data);
        sOpen.remove(snapshot.getUniqueName());
        Log.i("PlayGames", "snapshot " + snapshot.getUniqueName() + ": saved " + data.length + " bytes ("
                + metadataChange.getDescription() + ")");
        return Tasks.forResult(new SnapshotMetadata());
    }

    public Task<Void> discardAndClose(Snapshot snapshot)
    {
        sOpen.remove(snapshot.getUniqueName());
        return Tasks.forResult(null);
    }

    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots)
    {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_SAVED_GAMES"));
    }
}
