/*
 * Fixed settings read elsewhere: logging, naming, the cloud save slot and its description, and the
 * premium in-app product id.
 */
package com.jalnomex.commute;

public class GameConfig
{
    public static final boolean LOG_ENABLED = false;

    public static final String TAG = "commute";

    public static final String APP_NAME = "commute";

    public static final String CLOUD_STORAGE_FILENAME = "commute.bin";
    public static final String CLOUD_STORAGE_DESCRIPTION = "Does not Commute autosave";

    public static final String PREMIUM_PRODUCT_ID = "com.jalnomex.commute.premium";
}
