/*
 * Connects native game code to the Play Billing library for one one-time product, the full-game
 * unlock. It opens a BillingClient, asks which purchases the player owns, fetches the product's
 * details, launches the purchase flow, and reports back through the three native methods using the
 * stored native pointer. Three flags hold the unlock state: the owned-purchases callback and the
 * purchase-update listener write them, and the status and reporting code reads them. Most billing
 * calls are posted to the activity's UI thread. A missing client is rebuilt, and a client that is
 * not ready makes getProductID wait for the connection callback.
 */
package com.Brivitro.Dual;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;

import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

/*
 * This is code to manage all the communication with the Google Play Store about in-app purchases (IAPs).
 */

public class InAppPurchaseManagerObject {

    /**
     * Product id that is matched against every purchase and used as the only id in the details
     * query.
     */
    private String SKU_FULLGAMEUNLOCKED = "full_game";
    private String kLocRestoreKey = "kLocRestoreKey";
    private String kDebugTag = "DUAL";
    /**
     * Only ever set to true here, never cleared, so once the unlock is seen as PURCHASED every
     * later status check and update reports it as unlocked.
     */
    private boolean _alreadyUnlocked = false;
    /**
     * Set when a PENDING purchase of the unlock is seen. Cleared on a PURCHASED result, on any
     * other state, on an empty owned list, and on cancel or error in the update listener.
     */
    private boolean _purchasePending = false;
    /**
     * Set by an empty owned-purchases result or a non-pending, non-purchased state, and never
     * cleared, so it can be true together with _alreadyUnlocked. Every reader checks
     * _alreadyUnlocked so that it wins.
     */
    private boolean _notUnlocked = false;
    /**
     * Details from the last successful query for the unlock product; buyProduct launches the flow
     * only when this is non-null.
     */
    private ProductDetails _productDetails = null;
    /**
     * Passed unchanged as the first argument of every native callback.
     */
    private long _cppPointer;
    private BillingClient _billingClient = null;
    /**
     * Set by getProductID when the client is not ready, and read and cleared by the next
     * setup-finished callback.
     */
    private boolean _getProductsOnceConnected = false;
    /**
     * Counts failed setups and is not reset, so with a limit of 3 the setup is tried at most four
     * times over this object's life: the first attempt plus retries at counts 1, 2 and 3.
     */
    private int _connectionRetries = 0;
    private final int kNumberOfConnectionRetries = 3;

    /**
     * Written by the connection callbacks: SUCCESS on an OK setup and DISCONNECTED when the
     * service drops.
     */
    enum OurBillingState {
        SUCCESS,
        DISCONNECTED,
        NEVER_CONNECTED
    }

    private OurBillingState _ourBillingState = OurBillingState.NEVER_CONNECTED;

    /**
     * Stores the native pointer, registers itself with the activity when one exists, then builds
     * the billing client and posts the first connection attempt to the UI thread.
     */
    public InAppPurchaseManagerObject(long cppPointer) {
        _cppPointer = cppPointer;

        Log.d(kDebugTag, "InAppPurchaseManagerObject() 1");
        // The cast requires the Cocos2dx context to be a Dual instance; any other type throws
        // ClassCastException here.
        Dual context = (Dual) Cocos2dxActivity.getContext();

        if (context != null) {
            context.setInAppPurchaseManagerObject(this);
        }

        Log.d(kDebugTag, "InAppPurchaseManagerObject () 2");
        createBillingService();
    }



    /**
     * Same teardown as onDestroyActivity.
     */
    public void cleanup() {
        onDestroyActivity();
    }





    /**
     * Unregisters from the activity and closes the billing connection. Because the client is
     * nulled, a later checkForPurchases, getProductID or buyProduct rebuilds it through
     * createBillingService.
     */
    public void onDestroyActivity() {



        // Unbind from the service to avoid leaking an InAppPurchaseManagerObject reference.
        Dual context = (Dual) Cocos2dxActivity.getContext();


        if ( context != null ) {
            context.setInAppPurchaseManagerObject( null );
        }

        if ( _billingClient != null ) {
            // The connection is ended before the reference is dropped, so the closed client is not
            // kept.
            _billingClient.endConnection();
            _billingClient = null;
        }


    }


    /**
     * Posts a product-details and purchases refresh to the UI thread, but calls the native refresh
     * straight away on the calling thread.
     */
    public void onResume() {

        ((Activity) Cocos2dxActivity.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Refresh the product info and the purchases.
                getProductID();
                checkForPurchases();
            }
        });

        // Runs before the posted queries have answered, so native code sees the flag values from
        // before this resume's refresh.
        this.refreshPurchases(_cppPointer);

    }



    /**
     * Builds the client only if none exists, then posts a connection attempt every time, even if
     * the client already existed.
     */
    void createBillingService() {

        if (_billingClient == null) {
            // Pending purchases are enabled for one-time products, so a PENDING purchase can reach
            // the listeners and set _purchasePending.
            _billingClient = BillingClient.newBuilder(Cocos2dxActivity.getContext())
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases(
                            PendingPurchasesParams.newBuilder()
                                    .enableOneTimeProducts()
                                    .build()
                    )
                    .enableAutoServiceReconnection()
                    .build();
        }

        ((Activity) Cocos2dxActivity.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectToBillingService();
            }
        });

    }

    /**
     * Does nothing without a client; the result arrives later in the setup callback on the billing
     * thread's schedule.
     */
    private void connectToBillingService() {

        if (_billingClient == null) {
            return;
        }
        _billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // Check if this success, otherwise this is an error.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // On an OK setup the owned purchases are queried right away, so the flags are
                    // filled in without waiting for a caller.
                    _ourBillingState = OurBillingState.SUCCESS;
                    checkForPurchases();
                } else {
                    Log.e("DUAL", billingResult.getDebugMessage());
                    _connectionRetries++;
                    // A failed setup starts another asynchronous attempt at once while the count
                    // is 3 or below; there is no delay between attempts.
                    if (_connectionRetries <= kNumberOfConnectionRetries) {
                        connectToBillingService();
                    }
                }

                // Runs after both branches. After a failed setup with a retry started, the flag is
                // cleared here and native code gets a failure result, so the retry's own callback
                // will not fetch product details.
                if (_getProductsOnceConnected) {
                    // We got our call to getProductsID, so once we get connected
                    // we are going to do it. Now we connected, so reset.
                    _getProductsOnceConnected = false;

                    // We need to check if we actually connected.
                    if ( _billingClient.isReady() ) {
                        getProductID();
                    } else {
                        // We were not able to connect.
                        gotProductIDInfo(_cppPointer, false, _alreadyUnlocked, "", "", "");
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect is started here.
                _ourBillingState = OurBillingState.DISCONNECTED;
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
            }
        });
    }

    /**
     * Goes through the owned purchases and changes the flags only for the unlock product. For
     * example, one PENDING unlock purchase sets _purchasePending, while a list with only other
     * products changes nothing.
     */
    private void handlePurchasedItems(List<Purchase> purchases) {

        for (Purchase purchase : purchases) {
            List<String> products = purchase.getProducts();
            for (String product : products) {
                // Handle the purchased product
                System.out.println("Player has purchased product: " + product);
                if (product.equals(SKU_FULLGAMEUNLOCKED)) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // Do the purchase logic.
                        // Remember to acknowledge the purchase if it hasn't been acknowledged yet.
                        if ( handlePurchase(purchase)) {
                            _alreadyUnlocked = true;
                            _purchasePending = false;
                        }
                    } else {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            _purchasePending = true;
                        } else {
                            _notUnlocked = true;
                            _purchasePending = false;
                        }
                    }
                }
            }
        }

        // If no purchases are found the player has not bought anything.
        if ( purchases.isEmpty() ) {
            _purchasePending = false;
            _notUnlocked = true;
        }
    }

    /**
     * Asks asynchronously for owned one-time purchases. Without a client it only rebuilds and
     * returns, and the query then runs from the successful setup callback. On an error response
     * the flags stay as they were.
     */
    private void checkForPurchases() {

        if ( _billingClient == null ) {
            createBillingService();
            return;
        }

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        _billingClient.queryPurchasesAsync(params,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        // check billingResult
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Handle the list of in-app products
                            // Process each purchase in the list
                            handlePurchasedItems(purchases);

                        } else {
                            // Handle error querying purchases
                            System.out.println("Error while querying purchases: " + billingResult.getDebugMessage());
                        }
                    }
                }
        );


    }

    /**
     * Only logs the acknowledgement result; a failed acknowledgement leaves the unlock flags
     * unchanged.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            // Handle the acknowledgment response
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                System.out.println("Purchase successfully acknowledged.");
            } else {
                System.out.println("Error occurred during purchase acknowledgment: " + billingResult.getDebugMessage());
            }
        }
    };

    /**
     * Returns true exactly when the purchase is PURCHASED. The acknowledgement is sent only if it
     * has not been made already, and the method does not wait for its answer.
     */
    private boolean handlePurchase(Purchase purchase) {

        boolean result = false;

        // Handle the purchased item
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Check if the purchase is acknowledged and reward the user.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                _billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
            result = true;
        }

        return (result);
    }

    /**
     * Receives the outcome of the flow started in buyProduct, then reports one code to native
     * code. The code is 0 when unlocked, 9 when pending, -2 when marked not unlocked, and -1
     * otherwise.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // Check the billing response code and handle the purchase or handle the error.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                // Handle the purchase updates
                for (Purchase purchase : purchases) {
                    // Handle the purchased product
                    List<String> products = purchase.getProducts();
                    for (String product : products) {
                        // Handle the purchased product
                        if (product.equals(SKU_FULLGAMEUNLOCKED)) {

                            if ( handlePurchase(purchase)) {
                                _alreadyUnlocked = true;
                                _purchasePending = false;
                            } else {
                                // Here handlePurchase returned false, so the state is not
                                // PURCHASED; only PENDING changes a flag, and other states leave
                                // the flags as they were.
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                    _purchasePending = true;
                                }
                            }

                        }
                    }
                }

            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Handle the user canceling the purchase
                _purchasePending = false;
            } else {
                // Handle other response codes
                _purchasePending = false;
            }

            // The order of these checks sets priority. For example, a cancel after an earlier
            // empty owned list leaves pending false and unlocked false with _notUnlocked true, so
            // native code gets -2.
            if (_alreadyUnlocked) {
                purchaseFinishedInfo(_cppPointer, 0);
                return;
            }

            if (_purchasePending) {
                purchaseFinishedInfo(_cppPointer, 9);
                return;
            }

            if (_notUnlocked) {
                purchaseFinishedInfo(_cppPointer, -2);
                return;
            }

            purchaseFinishedInfo(_cppPointer, -1);

        }
    };

    /**
     * Returns 2 when unlocked, else -2 when marked not unlocked, else -1. When not unlocked it
     * also posts a purchases query whose result can only change a later call.
     */
    public int getSweetStatus() {

        int returnValue = -1;

        if (_notUnlocked) {
            returnValue = -2;
        }

        if (_alreadyUnlocked) {
            returnValue = 2;
        } else {

            // Try to query if we have bought something.
            ((Activity) Cocos2dxActivity.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkForPurchases();
                }
            });
        }

        return returnValue;
    }






    /**
     * All the work runs on the UI thread. Native code gets its answer from gotProductIDInfo: at
     * once with failure when there is no client, from the setup callback when the client is not
     * ready, or from the details callback.
     */
    public void getProductID() {


        ((Activity) Cocos2dxActivity.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {



                // Reports failure at once with empty strings while the new client starts
                // connecting.
                if ( _billingClient == null ) {
                    createBillingService();
                    gotProductIDInfo(_cppPointer, false, _alreadyUnlocked, "", "", "");
                    return;
                }

                // Check that we are connected, if not try to connect and get out.
                if ( _billingClient.isReady() == false ) {
                    // Reports nothing here; the setup callback sees this flag and either fetches
                    // the details or reports failure.
                    _getProductsOnceConnected = true;
                    connectToBillingService();
                    return;
                }


                // Check if we are pending purchases.
                if (_purchasePending) {
                    // This query is asynchronous, so the pending check below may still use the
                    // flag from before this refresh.
                    checkForPurchases();
                }

                // Get the product information.
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(
                                        Collections.singletonList(
                                                QueryProductDetailsParams.Product.newBuilder()
                                                        .setProductId(SKU_FULLGAMEUNLOCKED)
                                                        .setProductType(BillingClient.ProductType.INAPP)
                                                        .build()))
                                .build();

                _billingClient.queryProductDetailsAsync(
                        queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                                // Needs both an OK response and at least one returned product;
                                // otherwise a failure is reported.
                                if (
                                        (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) &&
                                                !queryProductDetailsResult.getProductDetailsList().isEmpty()
                                ) {
                                    boolean gotInfo = false;
                                    List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                                    for (ProductDetails productDetails : productDetailsList) {
                                        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails =
                                                productDetails.getOneTimePurchaseOfferDetails();
                                        // Only products with one-time offer details give a price;
                                        // any without them are skipped.
                                        if (oneTimePurchaseOfferDetails != null) {
                                            String price = oneTimePurchaseOfferDetails.getFormattedPrice();
                                            String title = productDetails.getTitle();
                                            String description = productDetails.getDescription();
                                            String productId = productDetails.getProductId();
                                            System.out.println("Title: " + title);
                                            System.out.println("Description: " + description);
                                            System.out.println("Price: " + price);

                                            if (productId.equals(SKU_FULLGAMEUNLOCKED)) {
                                                gotInfo = true;
                                                _productDetails = productDetails;

                                                // Sends a marker in place of the formatted price
                                                // while a purchase is pending.
                                                if (_purchasePending) {
                                                    price = "pendingPurchase";
                                                }
                                                // Send all the values back to the native side.
                                                gotProductIDInfo(_cppPointer, true, _alreadyUnlocked, title, description, price);
                                            }
                                        }
                                    }
                                    // Products the store could not return are only logged.
                                    for (UnfetchedProduct unfetchedProduct : queryProductDetailsResult.getUnfetchedProductList()) {
                                        Log.e(kDebugTag, "Unfetched product: " + unfetchedProduct.getProductId() + " reason: " +  unfetchedProduct.getStatusCode());
                                    }

                                    // Reports failure when no returned product matched the unlock
                                    // id with an offer.
                                    if(!gotInfo){
                                        gotProductIDInfo(_cppPointer, false, _alreadyUnlocked, "", "", "");
                                    }
                                }
                                else {
                                    gotProductIDInfo(_cppPointer, false, _alreadyUnlocked, "", "", "");
                                }
                            }
                        });
            }
        });



    }



    /**
     * If already unlocked, reports 0 without contacting the store. Otherwise, on the UI thread, it
     * either reconnects or fetches missing details, and in those cases reports nothing, so the
     * caller has to try again. With both ready it launches the flow, whose outcome comes through
     * purchasesUpdatedListener.
     */
    public void buyProduct() {

        if (_alreadyUnlocked) {
            purchaseFinishedInfo(_cppPointer, 0);
        } else {
            // Start the in-app purchase
            ((Activity) Cocos2dxActivity.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if ( _billingClient == null ) {
                        createBillingService();
                        // A missing client means this purchase attempt fails at once with -1 while
                        // a new client is built.
                        purchaseFinishedInfo(_cppPointer, -1);

                        return;
                    }

                    // These values are read once before branching. getProductID is asynchronous,
                    // so details it fetches are not used on this call.
                    boolean bclientReady = _billingClient.isReady();
                    boolean gotProductDetails = _productDetails != null;

                    if ( !bclientReady ) {
                        // Client was not connected but maybe is connecting now.
                        // The purchase might come around.
                        connectToBillingService();
                    }

                    if ( bclientReady && !gotProductDetails) {
                        // No product details, try to get them again.
                        getProductID();
                    }

                    if (bclientReady && gotProductDetails) {
                        // IMPORTANT: Make sure that the connection to Google Play are done well
                        // before calling this.
                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                Collections.singletonList(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                // fetch ProductDetails object fetched in a previous step.
                                                .setProductDetails(_productDetails)
                                                .build()
                                );

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();

                        BillingResult billingResult = _billingClient
                                .launchBillingFlow((Activity) Cocos2dxActivity.getContext(), billingFlowParams);

                        // Only a failed launch is reported here; a successful launch is reported
                        // later by the update listener.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            // Handle the error launching the billing flow.
                            Log.e(kDebugTag, "launchBillingFlow failed: " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
                            purchaseFinishedInfo(_cppPointer, -1);
                        }
                    }

                }
            });
        }
    }


    /**
     * Has an empty body and changes no state.
     */
    public void reset() {

    }


    // Callbacks into native code.
    public native void gotProductIDInfo(long cppPointer, boolean result, boolean alreadyUnlocked, String title, String description, String price);

    /**
     * Receives 0, 9, -2 or -1 from the update listener, 0 from buyProduct when already unlocked,
     * and -1 when a purchase cannot start.
     */
    public native void purchaseFinishedInfo(long cppPointer, int result);

    /**
     * Called from onResume before the posted billing queries have answered.
     */
    public native void refreshPurchases(long cppPointer);


}
