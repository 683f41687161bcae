// Stand-in for Google Play Billing (billing is not rebuilt): a product the store could not return.
package com.android.billingclient.api;

public class UnfetchedProduct {
    private final String mProductId;
    private final int mStatusCode;

    UnfetchedProduct(String productId, int statusCode) {
        mProductId = productId;
        mStatusCode = statusCode;
    }

    public String getProductId() {
        return mProductId;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
