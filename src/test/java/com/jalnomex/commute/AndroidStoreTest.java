/*
 * Drives the store through the activity's text commands and checks their string replies, after
 * GameShell.start has launched MainActivity. The field helper reads private fields by reflection.
 * The purchase helper uses it to reach the store's purchase listener and feeds that listener a
 * purchase built from JSON. This lets the tests reach purchase outcomes that the billing client
 * here never produces on its own.
 */
package com.jalnomex.commute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The store runs on the real billing client, which finds no Play Store here and answers unpaid.
 * The paid path is reached only by handing the store's purchase listener a purchase built here.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidStoreTest
{
    private static final String PREMIUM = GameConfig.PREMIUM_PRODUCT_ID;

    /**
     * Looks only at fields declared on the object's own runtime class, so a field inherited from a
     * superclass would throw NoSuchFieldException; setAccessible lets it read private fields.
     */
    private static Object field(Object owner, String name) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void purchase(MainActivity activity, String productId, int purchaseState, boolean acknowledged) throws Exception
    {
        // For example, purchase(activity, PREMIUM, 0, true) yields
        // {"productId":"<PREMIUM>","purchaseState":0,"acknowledged":true,"purchaseToken":"token"},
        // which the Purchase constructor parses.
        String json = "{\"productId\":\"" + productId + "\",\"purchaseState\":" + purchaseState
                + ",\"acknowledged\":" + acknowledged + ",\"purchaseToken\":\"token\"}";
        // Takes two reflective hops, from the activity's mAndroidStore to that store's
        // purchasesUpdatedListener, so renaming either field breaks these tests only when they
        // run, not when they compile.
        PurchasesUpdatedListener listener = (PurchasesUpdatedListener) field(field(activity, "mAndroidStore"), "purchasesUpdatedListener");
        // Calls the listener directly with an OK result and skips any purchase flow, so each test
        // decides the purchase's state and product itself.
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
                List.of(new Purchase(json, "signature")));
    }

    @Test
    public void storeGivesUpWithoutPlayStore() throws Exception
    {
        MainActivity activity = GameShell.start().get();

        // Each failed attempt retries after 2 s, then 4 s, on the store's own thread; the client
        // reports some failures twice, so those waits queue up and the last attempt ends by 10 s.
        long end = System.currentTimeMillis() + 12000;
        // The loop waits 12 s of real time, 2 s beyond the last attempt, and idles the main looper
        // between sleeps so that anything posted back to the main thread also runs.
        while (System.currentTimeMillis() < end)
        {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().anyMatch(item -> item.msg.endsWith("Giving up")));

        assertEquals("false", activity.command("storeenabled"));
        assertEquals("2", activity.command("storegeterror"));
    }

    @Test
    public void purchaseAndRestoreFailWithoutTheStore() throws Exception
    {
        MainActivity activity = GameShell.start().get();

        activity.command("storepurchase " + PREMIUM);
        assertEquals("3", activity.command("storegetstatus"));
        assertEquals("5", activity.command("storegeterror"));
        // No price is known for the product, so the reply is an empty string.
        assertEquals("", activity.command("storegetprice " + PREMIUM));

        activity.command("storerestore");
        assertEquals("3", activity.command("storegetstatus"));
        assertEquals("false", activity.command("storeisrestored " + PREMIUM));
    }

    @Test
    public void acknowledgedPremiumPurchaseSucceeds() throws Exception
    {
        MainActivity activity = GameShell.start().get();

        // Purchase state 0 and acknowledged are enough to mark premium owned, even though the
        // store never connected.
        purchase(activity, PREMIUM, 0, true);

        assertEquals("2", activity.command("storegetstatus"));
        assertEquals("true", activity.command("storeisrestored " + PREMIUM));
    }

    @Test
    public void pendingOrOtherProductPurchaseFails() throws Exception
    {
        MainActivity activity = GameShell.start().get();

        purchase(activity, PREMIUM, 4, true); // 4 is pending in the purchase JSON
        assertEquals("3", activity.command("storegetstatus"));
        assertEquals("4", activity.command("storegeterror"));

        // A completed purchase of any other product gives the same failure and leaves premium
        // unrestored.
        purchase(activity, "com.jalnomex.commute.other", 0, true);
        assertEquals("3", activity.command("storegetstatus"));
        assertEquals("4", activity.command("storegeterror"));
        assertEquals("false", activity.command("storeisrestored " + PREMIUM));
    }

    @Test
    public void consumeForDevTestAsksTheDisconnectedStore() throws Exception
    {
        MainActivity activity = GameShell.start().get();
        // Fetches the store itself so that consumeProductDevTest can be called on it directly.
        AndroidStore store = (AndroidStore) field(activity, "mAndroidStore");

        store.consumeProductDevTest();

        assertEquals("5", activity.command("storegeterror"));
        assertEquals("false", activity.command("storeenabled"));
    }
}
