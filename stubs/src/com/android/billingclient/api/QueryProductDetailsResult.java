// Stand-in for Google Play Billing (billing is not rebuilt).
package com.android.billingclient.api;

import java.util.List;

/**
 * Pairs the fetched product details with the products the store could not return.
 */
public class QueryProductDetailsResult {
    private final List<ProductDetails> mProductDetailsList;
    private final List<UnfetchedProduct> mUnfetchedProductList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList, List<UnfetchedProduct> unfetchedProductList) {
        mProductDetailsList = productDetailsList;
        mUnfetchedProductList = unfetchedProductList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return mProductDetailsList;
    }

    public List<UnfetchedProduct> getUnfetchedProductList() {
        return mUnfetchedProductList;
    }
}
