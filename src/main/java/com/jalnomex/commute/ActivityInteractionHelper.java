/*
 * Lets the game-service helpers reach the current activity and start activities for a result.
 */
package com.jalnomex.commute;

import android.app.Activity;
import android.content.Intent;

public interface ActivityInteractionHelper
{
    void doStartActivityForResult( Intent intent, int requestCode );

    Activity getCurrentActivity();
}
