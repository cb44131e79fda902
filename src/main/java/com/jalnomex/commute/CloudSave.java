/*
 * Stores and fetches one hex-encoded blob in a Play Games saved-game snapshot. requestCloudSave
 * decodes the hex and writes the bytes into the snapshot named in the config, creating it if
 * absent and resolving conflicts by most recent modification. requestCloudLoad starts an
 * asynchronous read whose bytes land in mCloudLoadedData. getCloudDataAsString polls that field,
 * returning hex once and then clearing it, or an empty string while nothing is pending. Each
 * request gets a snapshots client for the helper's current activity.
 */
package com.jalnomex.commute;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class CloudSave
{
    public CloudSave( ActivityInteractionHelper activityInteractionHelper )
    {
        mActivityInteractionHelper = activityInteractionHelper;
    }

    /**
     * Opens the snapshot, writes the data and commits it. None of the outcomes reach the caller;
     * they are only logged.
     */
    private void saveGame( byte[] data )
    {
        LogHelper.breadcrumb( "CloudSave.saveGame - enter" );

        // true creates the snapshot if it is missing, and the policy settles conflicts
        // automatically by keeping the most recently modified copy.
        PlayGames.getSnapshotsClient( mActivityInteractionHelper.getCurrentActivity() ).open( GameConfig.CLOUD_STORAGE_FILENAME, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED ).addOnFailureListener( new OnFailureListener()
        {
            @Override
            public void onFailure( Exception e )
            {
                LogHelper.breadcrumb( "CloudSave.saveGame - open failed" );
            }
        } ).continueWith( new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>()
        {
            @Override
            public byte[] then( Task<SnapshotsClient.DataOrConflict<Snapshot>> task )
                    throws Exception
            {
                LogHelper.breadcrumb( "CloudSave.saveGame - Will build snapshot" );

                // If the open failed, getResult throws here, the continuation's task fails, and
                // nothing is written.
                Snapshot snapshot = task.getResult().getData();

                // Replaces the snapshot's contents with the new bytes.
                snapshot.getSnapshotContents().writeBytes( data );

                // Create a color image of the right size to use
                Bitmap coverImage = Bitmap.createBitmap( 150, 150, Bitmap.Config.ARGB_8888 );
                // A 150x150 solid image serves as the snapshot's cover in the saved-games list.
                coverImage.eraseColor( Color.BLUE );

                SnapshotMetadataChange metadataBuilder = new SnapshotMetadataChange.Builder()
                        .setCoverImage( coverImage )
                        .setDescription( GameConfig.CLOUD_STORAGE_DESCRIPTION )
                        .build();

                SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient( mActivityInteractionHelper.getCurrentActivity() );

                LogHelper.breadcrumb( "CloudSave.saveGame - Will commit and close" );

                snapshotsClient.commitAndClose( snapshot, metadataBuilder ).addOnCompleteListener( new OnCompleteListener<SnapshotMetadata>()
                {
                    @Override
                    public void onComplete( Task<SnapshotMetadata> task )
                    {
                        LogHelper.breadcrumb( "CloudSave.saveGame - onComplete" );
                    }
                } );

                // The continuation's result is not used.
                return null;
            }
        } );

        LogHelper.breadcrumb( "CloudSave.saveGame - leave" );
    }

    /**
     * Reads the snapshot in three chained steps: open, read in a continuation, then store the
     * bytes when the continuation completes.
     */
    private void loadGame()
    {
        LogHelper.breadcrumb( "CloudSave.loadGame - enter" );

        SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient( mActivityInteractionHelper.getCurrentActivity() );

        LogHelper.breadcrumb( "CloudSave.loadGame - Will open" );

        snapshotsClient.open( GameConfig.CLOUD_STORAGE_FILENAME,
                true,
                SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED ).addOnFailureListener( new OnFailureListener()
        {
            @Override
            public void onFailure( Exception e )
            {
                LogHelper.breadcrumb( "CloudSave.loadGame - failure" );
            }
        } ).continueWith( new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>()
        {
            @Override
            public byte[] then( Task<SnapshotsClient.DataOrConflict<Snapshot>> task )
                    throws Exception
            {
                LogHelper.breadcrumb( "CloudSave.loadGame - read data - enter" );

                try
                {
                    Snapshot snapshot = task.getResult().getData();
                    byte[] data = snapshot.getSnapshotContents().readFully();
                    // The snapshot was only read, so it is closed without committing.
                    snapshotsClient.discardAndClose( snapshot );
                    return data;
                }
                catch ( Exception e )
                {
                    LogHelper.breadcrumb( "CloudSave.loadGame - read data - Exception" );
                    LogHelper.breadcrumb( "CloudSave.loadGame - read data - leave" );

                    // Returning null makes onComplete see a successful task with no data, so
                    // nothing is stored.
                    return null;
                }
            }
        } ).addOnCompleteListener( new OnCompleteListener<byte[]>() {
            @Override
            public void onComplete( Task<byte[]> task )
            {
                LogHelper.breadcrumb( "CloudSave.loadGame - on complete - enter" );

                try
                {
                    if ( task != null )
                    {
                        if ( task.isSuccessful() )
                        {
                            byte[] data = task.getResult();
                            // On a null result, any earlier data that has not been read stays in
                            // place.
                            if ( data != null )
                            {
                                LogHelper.breadcrumb( "CloudSave.loadGame - on complete - success" );
                                mCloudLoadedData = data;
                            }
                        }
                        else
                        {
                            LogHelper.breadcrumb( "CloudSave.loadGame - on complete - task is not successful" );
                        }
                    }
                    else
                    {
                        LogHelper.breadcrumb( "CloudSave.loadGame - on complete - task is null" );
                    }
                }
                catch ( Exception e )
                {
                    LogHelper.breadcrumb( "CloudSave.loadGame - on complete - exception" );
                }

                LogHelper.breadcrumb( "CloudSave.loadGame - on complete - leave" );
            }
        } );

        LogHelper.breadcrumb( "CloudSave.loadGame - leave" );
    }

    public void showSavedGamesUI()
    {
        // display the "Select Data" UI
        PlayGames.getSnapshotsClient( mActivityInteractionHelper.getCurrentActivity() )
                .getSelectSnapshotIntent( "See My Saves", true, true, 5 )
                .addOnSuccessListener( new OnSuccessListener<Intent>()
                {
                    @Override
                    public void onSuccess( Intent intent )
                    {
                        mActivityInteractionHelper.doStartActivityForResult( intent, RC_SAVED_GAMES );
                    }
                } );
    }

    public void requestCloudLoad()
    {
        loadGame();
    }

    /**
     * Hands out the loaded data once: the first call after a load returns hex, and later calls
     * return "" until the next load completes.
     */
    public String getCloudDataAsString()
    {
        if ( mCloudLoadedData != null )
        {
            String cloudLoadedDataAsString = byteArrayToHexString( mCloudLoadedData );
            mCloudLoadedData = null;
            return cloudLoadedDataAsString;
        }
        else
        {
            return "";
        }
    }

    public void requestCloudSave( String dataAsString )
    {
        byte[] data = hexStringToByteArray( dataAsString );
        saveGame( data );
    }

    /**
     * Decodes each pair of characters into one byte with the high nibble first: "1f" becomes 1<<4
     * + 15 = 31, and "ff" becomes 255, stored as -1. The length must be even, or reading the last
     * pair's second character goes past the end and throws.
     */
    public static byte[] hexStringToByteArray( String s )
    {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit( s.charAt( i ), 16 ) << 4)
                    + Character.digit( s.charAt( i + 1 ), 16 ));
        }
        return data;
    }

    /**
     * Writes each byte as two lowercase hex digits. A negative byte such as -1 prints as "ff", so
     * this reverses hexStringToByteArray.
     */
    public static String byteArrayToHexString( byte[] a )
    {
        String hexString = "";
        for ( byte b : a )
        {
            hexString += String.format( "%02x", b );
        }

        return hexString;
    }

    void onActivityResult( int request, int response, Intent intent )
    {
        // the selected or new snapshot is not acted upon
        if ( intent != null )
        {
            if ( intent.hasExtra( SnapshotsClient.EXTRA_SNAPSHOT_METADATA ) )
            {
            }
            else if ( intent.hasExtra( SnapshotsClient.EXTRA_SNAPSHOT_NEW ) )
            {
            }
        }
    }


    // constants
    private static final int RC_SAVED_GAMES = 9009;

    // data
    private ActivityInteractionHelper mActivityInteractionHelper;
    /**
     * Holds bytes from the last load until getCloudDataAsString takes them; null means nothing is
     * pending.
     */
    private byte[] mCloudLoadedData = null;
}
