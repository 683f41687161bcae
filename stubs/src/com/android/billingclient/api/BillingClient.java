// Stand-in for Google Play Billing (billing is not rebuilt): a client of the stand-in store, which
// answers on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * The params are ignored here, and pending purchases reach the listener anyway.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        /**
         * This builds with no checks, whereas Play Billing throws when the context or listener is
         * missing or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    private final PurchasesUpdatedListener mListener;
    private boolean mReady = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, responseCode == BillingResponseCode.OK ? "" : "response code " + responseCode);
    }

    /**
     * Setup always succeeds here, at once on the calling thread, and onBillingServiceDisconnected
     * is never called; Play Billing answers asynchronously.
     */
    public void startConnection(BillingClientStateListener listener) {
        mReady = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection() {
        mReady = false;
    }

    public boolean isReady() {
        return mReady;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!mReady) {
            listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), Collections.<Purchase>emptyList());
            return;
        }
        // The store sells one-time products only.
        List<Purchase> owned = ProductType.INAPP.equals(params.mProductType) ? StandInStore.purchases() : new ArrayList<Purchase>();
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<ProductDetails>();
        List<UnfetchedProduct> unfetched = new ArrayList<UnfetchedProduct>();
        if (!mReady) {
            listener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new QueryProductDetailsResult(found, unfetched));
            return;
        }
        synchronized (StandInStore.class) {
            for (QueryProductDetailsParams.Product product : params.mProductList) {
                ProductDetails details = StandInStore.products.get(product.mProductId);
                if (details != null && ProductType.INAPP.equals(product.mProductType)) {
                    found.add(details);
                } else {
                    unfetched.add(new UnfetchedProduct(product.mProductId, BillingResponseCode.ITEM_UNAVAILABLE));
                }
            }
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), new QueryProductDetailsResult(found, unfetched));
    }

    /**
     * Every stored purchase with the token is marked at once, and an unknown token gives
     * ITEM_UNAVAILABLE.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        if (!mReady) {
            listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.SERVICE_DISCONNECTED));
            return;
        }
        int code = BillingResponseCode.ITEM_UNAVAILABLE;
        synchronized (StandInStore.class) {
            for (Purchase purchase : StandInStore.purchases) {
                if (purchase.getPurchaseToken().equals(params.mPurchaseToken)) {
                    purchase.mAcknowledged = true;
                    code = BillingResponseCode.OK;
                }
            }
        }
        listener.onAcknowledgePurchaseResponse(result(code));
    }

    /** The flow is answered at once, through the PurchasesUpdatedListener, as the store decides. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mReady) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        List<Purchase> bought = new ArrayList<Purchase>();
        synchronized (StandInStore.class) {
            int outcome = StandInStore.flowOutcome;
            if (outcome == Purchase.PurchaseState.PURCHASED || outcome == Purchase.PurchaseState.PENDING) {
                for (BillingFlowParams.ProductDetailsParams item : params.mProductDetailsParamsList) {
                    Purchase purchase = new Purchase(item.mProductDetails.getProductId(), outcome,
                            "token-" + (StandInStore.purchases.size() + 1));
                    StandInStore.purchases.add(purchase);
                    bought.add(purchase);
                }
            }
        }
        if (bought.isEmpty()) {
            mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        } else {
            mListener.onPurchasesUpdated(result(BillingResponseCode.OK), bought);
        }
        return result(BillingResponseCode.OK);
    }
}
