/*
 * Wraps the Google Play Billing client for one premium in-app product and exposes its progress as
 * polled values rather than callbacks. connect builds the client and connects with backoff
 * retries, and a successful setup fetches the product details that price lookups and purchase
 * flows read later. startPurchaseFlow and startRestoreProductFlow set a waiting status, and the
 * store's asynchronous answers pass into processPurchases, which marks success, schedules
 * acknowledgement or fails. Each BillingResult received goes through updatePurchaseError, so
 * mPurchaseStatus and mPurchaseError together describe the latest outcome. Delayed retries sleep
 * on one background thread and then run on the main thread.
 */
package com.jalnomex.commute;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AndroidStore
{
    public AndroidStore()
    {
    }

    /**
     * Sleeps on the background thread so the main thread is not blocked, then posts the runnable
     * to the main looper so the retry runs there. The executor has one thread, so delays queue up:
     * a second call starts its sleep only after the first sleep ends. An interrupt cuts the sleep
     * short, and the runnable still runs.
     */
    private void delayedCall( Runnable runnable, int ms )
    {
        mExecutor.execute( () ->
                           {
                               try
                               {
                                   Thread.sleep( ms );
                               }
                               catch ( InterruptedException ex )
                               {}

                               mHandler.post( () -> runnable.run() );
                           } );
    }

    /**
     * Makes one connection attempt and chains the retries itself. With connect's arguments (3,
     * 2000), a first failure retries after 2000 ms as (2, 4000), a second retries after 4000 ms as
     * (1, 8000), and a third failure leaves 0 attempts and gives up.
     */
    private void tryToConnect( int attemptsLeft, int retryDelayMs )
    {
        LogHelper.breadcrumb( String.format( "AndroidStore.tryToConnect - enter (attempts left: %s, delay: %s)", String.valueOf( attemptsLeft ), String.valueOf( retryDelayMs ) ) );

        // use up one of our attempts
        final int attemptsLeftOnFail = attemptsLeft - 1;

        // and we'll increase our delay for the next attempt
        final int retryDelayMsOnFail = retryDelayMs * RETRY_BACKOFF_DELAY_FACTOR;

        // clear any error
        mPurchaseError = 0;

        mBillingClient.startConnection( new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished( BillingResult billingResult )
            {
                // capture result for debugging
                updatePurchaseError( billingResult.getResponseCode() );

                if ( billingResult.getResponseCode() == BillingResponseCode.OK )
                {
                    LogHelper.breadcrumb( "AndroidStore.tryToConnect.onBillingSetupFinished OK" );

                    // The details query is asynchronous, so isStoreConnected can report true
                    // before any price or product details are available.
                    queryProductDetails();

                    mIsStoreSetup = true;
                }
                else
                {
                    // have we got attempts left ?
                    if ( attemptsLeftOnFail > 0 )
                    {
                        LogHelper.breadcrumb( "AndroidStore.tryToConnect.onBillingSetupFinished - Schedule retry" );

                        // The wait uses the current delay, and the doubled delay is passed on to
                        // the next attempt.
                        delayedCall( new Runnable() {
                            @Override
                            public void run()
                            {
                                tryToConnect( attemptsLeftOnFail, retryDelayMsOnFail );
                            }
                        }, retryDelayMs );
                    }
                    else
                    {
                        LogHelper.breadcrumb( "AndroidStore.tryToConnect.onBillingSetupFinished - Giving up" );
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // have we got attempts left ?
                if ( attemptsLeftOnFail > 0 )
                {
                    LogHelper.breadcrumb( "AndroidStore.tryToConnect.onBillingServiceDisconnected - Schedule retry" );

                    delayedCall( new Runnable() {
                        @Override
                        public void run()
                        {
                            tryToConnect( attemptsLeftOnFail, retryDelayMsOnFail );
                        }
                    }, retryDelayMs );
                }
                else
                {
                    LogHelper.breadcrumb( "AndroidStore.tryToConnect.onBillingServiceDisconnected - Giving up" );
                }
            }
        } );
    }

    public void connect( Context context )
    {
        LogHelper.breadcrumb( "AndroidStore.connect - enter" );

        // purchasesUpdatedListener receives the outcome of each billing flow that
        // startPurchaseFlow launches. The other public methods use mBillingClient, so connect must
        // run before them.
        mBillingClient = BillingClient.newBuilder( context )
                                      .setListener( purchasesUpdatedListener )
                                      .enablePendingPurchases()
                                      .build();

        // The +1 counts the first try: two retries give three attempts in total.
        tryToConnect( GOOGLE_PLAY_CONNECT_MAX_RETRY_ATTEMPTS + 1, INITIAL_RETRY_DELAY_MS );

        LogHelper.breadcrumb( "AndroidStore.connect - leave" );
    }

    /**
     * Requests details for the premium product only. Both getProductDetails and startPurchaseFlow
     * depend on the result stored here.
     */
    private void queryProductDetails()
    {
        // clear any error
        mPurchaseError = 0;

        LogHelper.breadcrumb( "AndroidStore.queryProductDetails - enter" );

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                        ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId( GameConfig.PREMIUM_PRODUCT_ID )
                                        .setProductType( BillingClient.ProductType.INAPP )
                                        .build()
                        )
                )
                .build();

        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse( BillingResult billingResult, List<ProductDetails> productDetailsList )
                    {
                        // capture any error
                        updatePurchaseError( billingResult.getResponseCode() );

                        if ( billingResult.getResponseCode() == BillingResponseCode.OK )
                        {
                            LogHelper.breadcrumb( "AndroidStore.queryProductDetails.onProductDetailsResponse - OK" );

                            // process returned productDetailsList
                            for ( ProductDetails productDetails : productDetailsList )
                            {
                                // Entries are appended, not replaced. A later reconnect adds
                                // repeats, and getProductDetails returns the first match, so
                                // lookups stay the same.
                                mProductDetailsList.add( productDetails );
                            }
                        }
                        else
                        {
                            LogHelper.breadcrumb( "AndroidStore.queryProductDetails.onProductDetailsResponse - Failure" );
                        }
                    }
                }
        );

        LogHelper.breadcrumb( "AndroidStore.queryProductDetails - leave" );
    }

    /**
     * Acknowledges an owned purchase and retries with doubling delays. Called with (5, 2000), it
     * waits 2000, 4000, 8000 and 16000 ms between five attempts, then sets STORE_FAILED.
     */
    private void acknowledgePurchase( Purchase purchase, int attemptsLeft, int retryDelayMs )
    {
        LogHelper.breadcrumb( "AndroidStore.acknowledgePurchase - enter" );

        // use up one of our attempts
        final int attemptsLeftOnFail = attemptsLeft - 1;

        // we'll increase our delay for the next attempt
        final int retryDelayMsOnFail = retryDelayMs * RETRY_BACKOFF_DELAY_FACTOR;

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken( purchase.getPurchaseToken() )
                        .build();

        mBillingClient.acknowledgePurchase(
                acknowledgePurchaseParams,
                new AcknowledgePurchaseResponseListener()
                {
                    public void onAcknowledgePurchaseResponse( BillingResult billingResult )
                    {
                        // capture result for debugging
                        updatePurchaseError( billingResult.getResponseCode() );

                        if ( billingResult.getResponseCode() == BillingResponseCode.OK )
                        {
                            LogHelper.breadcrumb( "AndroidStore.acknowledgePurchase.onAcknowledgePurchaseResponse - OK" );
                            // For a fresh purchase, this is the step that moves the status off
                            // STORE_WAITING to success.
                            mPurchaseStatus = STORE_SUCCEEDED;
                            mIsPremiumProductRestored = true;
                        }
                        else
                        {
                            // have we got attempts left ?
                            if ( attemptsLeftOnFail > 0 )
                            {
                                LogHelper.breadcrumb( "AndroidStore.acknowledgePurchase.onAcknowledgePurchaseResponse - Failure - Scheduling Retry" );

                                delayedCall( new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        acknowledgePurchase( purchase, attemptsLeftOnFail, retryDelayMsOnFail );
                                    }
                                }, retryDelayMs );
                            }
                            else
                            {
                                LogHelper.breadcrumb( "AndroidStore.acknowledgePurchase.onAcknowledgePurchaseResponse - Failure - Giving up" );
                                mPurchaseStatus = STORE_FAILED;
                            }
                        }
                    }
                } );

        LogHelper.breadcrumb( "AndroidStore.acknowledgePurchase - leave" );
    }

    /**
     * Consuming removes ownership, so the item can be bought again and later restores no longer
     * find it. Only the response code is recorded.
     */
    private void consumeToResetPurchaseDevOnly( Purchase purchase )
    {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken( purchase.getPurchaseToken() )
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener()
        {
            @Override
            public void onConsumeResponse( BillingResult billingResult, String purchaseToken )
            {
                updatePurchaseError( billingResult.getResponseCode() );

                if ( billingResult.getResponseCode() == BillingResponseCode.OK )
                {
                }
            }
        };

        mBillingClient.consumeAsync( consumeParams, listener );
    }

    /**
     * Decides the outcome from the first purchase that is in the PURCHASED state and contains the
     * premium id. If it is already acknowledged, it succeeds at once. Otherwise acknowledgement is
     * scheduled and the status is left unchanged until that finishes.
     */
    private void processPurchases( List<Purchase> purchases )
    {
        LogHelper.breadcrumb( "AndroidStore.processPurchases - enter" );

        for ( Purchase purchase : purchases )
        {
            // Purchases in other states, such as pending, are skipped, so a pending premium
            // purchase alone ends as not owned.
            if ( purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED )
            {
                // compare against our known product ids
                for ( String productId : purchase.getProducts() )
                {
                    if ( productId.equals( GameConfig.PREMIUM_PRODUCT_ID ) )
                    {
                        if ( purchase.isAcknowledged() )
                        {
                            LogHelper.breadcrumb( "AndroidStore.processPurchases - acknowledged - success" );
                            mPurchaseStatus = STORE_SUCCEEDED;
                            mIsPremiumProductRestored = true;
                        }
                        else
                        {
                            LogHelper.breadcrumb( "AndroidStore.processPurchases - schedule acknowledge" );
                            acknowledgePurchase( purchase, 5, 2000 );
                        }

                        LogHelper.breadcrumb( "AndroidStore.processPurchases - leave" );
                        // Stops at the first match, so later entries in the list are not examined.
                        return;
                    }
                }
            }
        }

        LogHelper.breadcrumb( "AndroidStore.processPurchases - leave - failed" );

        // This is also reached for an empty list, which restores report as PURCHASE_NOT_OWNED.
        mPurchaseStatus = STORE_FAILED;
        mPurchaseError = PURCHASE_NOT_OWNED;
    }

    /**
     * Linear search by id. It returns null while details have not arrived or when the id was not
     * queried.
     */
    private ProductDetails getProductDetails( String productId )
    {
        for ( ProductDetails productDetails : mProductDetailsList )
        {
            if ( productId.equals( productDetails.getProductId() ) )
            {
                return productDetails;
            }
        }

        return null;
    }

    public void startPurchaseFlow( Activity activity, String productId )
    {
        LogHelper.breadcrumb( "AndroidStore.startPurchaseFlow - enter" );

        // The caller polls this status. It changes when the store answers or when this method
        // fails below.
        mPurchaseStatus = STORE_WAITING;

        // clear any previous error
        mPurchaseError = 0;

        ProductDetails productDetails = getProductDetails( productId );

        if ( productDetails == null )
        {
            // This happens when called before the details query has finished, or with an id other
            // than the premium product.
            LogHelper.breadcrumb( "AndroidStore.startPurchaseFlow - failure - productDetails == null" );
            mPurchaseStatus = STORE_FAILED;
            mPurchaseError = PURCHASE_STORE_ERROR;
            return;
        }

        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of( BillingFlowParams.ProductDetailsParams.newBuilder()
                                      .setProductDetails( productDetails )
                                      .build() );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList( productDetailsParamsList )
                .build();

        LogHelper.breadcrumb( "AndroidStore.startPurchaseFlow - launch billing flow" );

        BillingResult billingResult = mBillingClient.launchBillingFlow( activity, billingFlowParams );

        updatePurchaseError( billingResult.getResponseCode() );

        // OK only means the purchase screen opened. The real outcome comes through
        // purchasesUpdatedListener; a user cancel, for example, ends as STORE_FAILED with
        // PURCHASE_CANCELED.
        if ( billingResult.getResponseCode() != BillingResponseCode.OK )
        {
            LogHelper.breadcrumb( "AndroidStore.startPurchaseFlow - launch billing flow failed" );
            mPurchaseStatus = STORE_FAILED;
        }

        LogHelper.breadcrumb( "AndroidStore.startPurchaseFlow - leave" );
    }

    /**
     * Fetches the in-app purchases already owned and runs them through processPurchases. The
     * status ends as STORE_SUCCEEDED or STORE_FAILED, or stays STORE_WAITING while an
     * acknowledgement is pending.
     */
    public void startRestoreProductFlow()
    {
        LogHelper.breadcrumb( "AndroidStore.startRestoreProductFlow - enter" );

        mPurchaseStatus = STORE_WAITING;

        // clear any previous error
        mPurchaseError = 0;

        QueryPurchasesParams queryPurchasesParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType( BillingClient.ProductType.INAPP )
                        .build();

        mBillingClient.queryPurchasesAsync(
                queryPurchasesParams,
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse( BillingResult billingResult, List<Purchase> purchases )
                    {
                        updatePurchaseError( billingResult.getResponseCode() );

                        if ( billingResult.getResponseCode() == BillingResponseCode.OK )
                        {
                            LogHelper.breadcrumb( "AndroidStore.onQueryPurchasesResponse - OK" );
                            processPurchases( purchases );
                        }
                        else
                        {
                            LogHelper.breadcrumb( "AndroidStore.onQueryPurchasesResponse - Failed" );
                            mPurchaseStatus = STORE_FAILED;
                        }

                    }
                }
        );

        LogHelper.breadcrumb( "AndroidStore.startRestoreProductFlow - leave" );
    }

    /**
     * Maps a Billing response code to a PURCHASE_* value. Any code not listed, such as
     * SERVICE_UNAVAILABLE, becomes PURCHASE_STORE_ERROR.
     */
    private void updatePurchaseError( int billingResultCode )
    {
        if ( billingResultCode == BillingResponseCode.OK )
        {
            mPurchaseError = PURCHASE_OK;
        }
        else if ( billingResultCode == BillingResponseCode.USER_CANCELED )
        {
            mPurchaseError = PURCHASE_CANCELED;
        }
        else if ( billingResultCode == BillingResponseCode.ITEM_ALREADY_OWNED )
        {
            mPurchaseError = PURCHASE_ALREADY_OWNED;
        }
        else if ( billingResultCode == BillingResponseCode.ITEM_NOT_OWNED )
        {
            mPurchaseError = PURCHASE_NOT_OWNED;
        }
        else if ( billingResultCode == BillingResponseCode.BILLING_UNAVAILABLE )
        {
            mPurchaseError = PURCHASE_BILLING_UNAVAILABLE;
        }
        else
        {
            mPurchaseError = PURCHASE_STORE_ERROR;
        }
    }

    // whether the store is set up and the billing client is ready
    public boolean isStoreConnected()
    {
        // The short-circuit stops isReady() from being called before connect has built the client.
        // mIsStoreSetup is never reset, so isReady() is what reflects a later disconnect.
        return mIsStoreSetup && mBillingClient.isReady();
    }

    public String getStatusAsString()
    {
        // Gives the status as decimal text, for example "2" for STORE_SUCCEEDED, or "0" before any
        // flow has started.
        return mPurchaseStatus + "";
    }

    public String getErrorAsString()
    {
        // Gives the error as decimal text, for example "1" for PURCHASE_CANCELED.
        return mPurchaseError + "";
    }

    public String getPriceStringForProduct( String productId )
    {
        ProductDetails productDetails = getProductDetails( productId );

        if ( productDetails != null )
        {
            // The product was queried as INAPP, so its price comes from the one-time purchase
            // offer.
            return productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }
        else
        {
            // Returns an empty string while details are not loaded.
            return "";
        }
    }

    public boolean isProductIdRestored( String productId )
    {
        // The flag is set by processPurchases or by a successful acknowledgement, and is not
        // cleared anywhere in this class.
        return mIsPremiumProductRestored;
    }

    /**
     * Queries every owned in-app purchase and consumes each one, which undoes premium ownership
     * with the store.
     */
    public void consumeProductDevTest()
    {
        QueryPurchasesParams queryPurchasesParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType( BillingClient.ProductType.INAPP )
                        .build();

        mBillingClient.queryPurchasesAsync(
                queryPurchasesParams,
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse( BillingResult billingResult, List<Purchase> purchases )
                    {
                        updatePurchaseError( billingResult.getResponseCode() );

                        if ( billingResult.getResponseCode() == BillingResponseCode.OK )
                        {
                            for ( Purchase purchase : purchases )
                            {
                                consumeToResetPurchaseDevOnly( purchase );
                            }
                        }
                    }
                }
        );
    }

    /**
     * Values for mPurchaseStatus. The field starts at 0, which matches none of them.
     */
    public static final int STORE_WAITING = 1;
    public static final int STORE_SUCCEEDED = 2;
    public static final int STORE_FAILED = 3;

    /**
     * Values for mPurchaseError. PURCHASE_OK is 0, so the resets to 0 at the start of each flow
     * read as OK.
     */
    public static final int PURCHASE_OK = 0;
    public static final int PURCHASE_CANCELED = 1;
    public static final int PURCHASE_BILLING_UNAVAILABLE = 2;
    public static final int PURCHASE_ALREADY_OWNED = 3;
    public static final int PURCHASE_NOT_OWNED = 4;
    public static final int PURCHASE_STORE_ERROR = 5;

    // constants
    private static final int INITIAL_RETRY_DELAY_MS = 2000;
    /**
     * Each retry waits twice as long as the one before.
     */
    private static final int RETRY_BACKOFF_DELAY_FACTOR = 2;
    /**
     * Retries after the first connection attempt.
     */
    private static final int GOOGLE_PLAY_CONNECT_MAX_RETRY_ATTEMPTS = 2;
    private static final int ACKNOWLEDGE_PURCHASE_MAX_RETRY_ATTEMPTS = 4;

    // data
    private ExecutorService mExecutor;
    /**
     * Posts delayed work back onto the main thread.
     */
    private Handler mHandler;
    private BillingClient mBillingClient;
    private int mPurchaseStatus = 0;
    private int mPurchaseError = 0;
    /**
     * Filled by queryProductDetails and searched by getProductDetails.
     */
    private LinkedList<ProductDetails> mProductDetailsList = new LinkedList<ProductDetails>();
    /**
     * Set once premium ownership is confirmed, either by a restore or by an acknowledged purchase.
     */
    private boolean mIsPremiumProductRestored = false;
    /**
     * True after the first successful setup.
     */
    private boolean mIsStoreSetup = false;

    // purchase complete callback
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener()
    {
        // Gets the result of a launched billing flow. On OK, the purchases go through the same
        // processing as a restore. Any other code, including a user cancel, ends as STORE_FAILED.
        @Override
        public void onPurchasesUpdated( BillingResult billingResult, List<Purchase> purchases )
        {
            updatePurchaseError( billingResult.getResponseCode() );

            if ( billingResult.getResponseCode() == BillingResponseCode.OK )
            {
                LogHelper.breadcrumb( "AndroidStore.onPurchasesUpdated - OK" );

                // process
                processPurchases( purchases );
            }
            else  // handle error
            {
                LogHelper.breadcrumb( "AndroidStore.onPurchasesUpdated - failed" );

                mPurchaseStatus = STORE_FAILED;
            }
        }
    };

    {
        // Runs before the constructor body, so the executor and handler exist before any retry can
        // be scheduled.
        mExecutor = Executors.newSingleThreadExecutor();
        mHandler = new Handler( Looper.getMainLooper() );
    }
}
