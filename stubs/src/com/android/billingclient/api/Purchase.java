// Stand-in for Google Play Billing (billing is not rebuilt): a purchase held by the stand-in store.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String mProductId;
    private final int mPurchaseState;
    private final String mPurchaseToken;
    boolean mAcknowledged = false;

    Purchase(String productId, int purchaseState, String purchaseToken) {
        mProductId = productId;
        mPurchaseState = purchaseState;
        mPurchaseToken = purchaseToken;
    }

    /**
     * This always holds one product, whereas a Play Billing purchase can hold several.
     */
    public List<String> getProducts() {
        return Collections.singletonList(mProductId);
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }
}
