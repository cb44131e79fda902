/*
 * Reports achievement progress and opens the Play Games achievements screen, getting a fresh
 * client for the helper's current activity on each call. A positive amount adds steps to an
 * incremental achievement, and any other amount unlocks it outright. The screen opens only after
 * its intent arrives asynchronously, and is launched through the helper with a fixed request code.
 */
package com.jalnomex.commute;

import android.content.Intent;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.OnSuccessListener;

public class Achievements
{
    public Achievements( ActivityInteractionHelper activityInteractionHelper )
    {
        mActivityInteractionHelper = activityInteractionHelper;
    }

    public void incrementAchivement( String achievementId, int incrementAmount )
    {
        // Zero or a negative amount means unlock: (id, 0) calls unlock, while (id, 3) adds three
        // steps.
        if ( incrementAmount > 0 )
        {
            LogHelper.breadcrumb( String.format( "Achievements.incrementAchivement increment (id: %s, steps: %s)", achievementId, String.valueOf( incrementAmount ) ) );
            PlayGames.getAchievementsClient( mActivityInteractionHelper.getCurrentActivity() ).increment( achievementId, incrementAmount );
        }
        else
        {
            LogHelper.breadcrumb( String.format( "Achievements.incrementAchivement unlock (id: %s)", achievementId ) );
            PlayGames.getAchievementsClient( mActivityInteractionHelper.getCurrentActivity() ).unlock( achievementId );
        }
    }

    public void showUI()
    {
        LogHelper.breadcrumb( "Achievements.showUI - enter" );
        PlayGames.getAchievementsClient( mActivityInteractionHelper.getCurrentActivity() )
                .getAchievementsIntent()
                .addOnSuccessListener( new OnSuccessListener<Intent>()
                {
                    @Override
                    public void onSuccess( Intent intent )
                    {
                        LogHelper.breadcrumb( "Achievements.showUI - onSuccess" );
                        // The result returns to the current activity under request code
                        // RC_ACHIEVEMENT_UI.
                        mActivityInteractionHelper.doStartActivityForResult( intent, RC_ACHIEVEMENT_UI );
                    }
                } );
    }

    // constants
    private static final int RC_ACHIEVEMENT_UI = 9003;

    // data
    private ActivityInteractionHelper mActivityInteractionHelper;
}
