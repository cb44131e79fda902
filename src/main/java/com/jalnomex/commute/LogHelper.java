/*
 * Records breadcrumb text in the Crashlytics log that accompanies later crash reports.
 */
package com.jalnomex.commute;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class LogHelper
{
    public static void breadcrumb(String s)
    {
        FirebaseCrashlytics.getInstance().log(s);
    }

}
