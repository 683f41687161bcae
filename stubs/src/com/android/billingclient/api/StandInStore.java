// Stand-in for the Google Play store behind Billing (billing is not rebuilt). It lists no product
// and ends every purchase flow cancelled: only a test's own call lists a product or makes flows
// end in a purchase.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInStore {
    static final Map<String, ProductDetails> products = new LinkedHashMap<String, ProductDetails>();
    static final List<Purchase> purchases = new ArrayList<Purchase>();
    static int flowOutcome = Purchase.PurchaseState.UNSPECIFIED_STATE;

    public static synchronized void listProduct(String productId, String title, String description, String formattedPrice) {
        products.put(productId, new ProductDetails(productId, title, description, formattedPrice));
    }

    /** PURCHASED or PENDING; any other state makes flows end cancelled again. */
    public static synchronized void endFlowsIn(int purchaseState) {
        flowOutcome = purchaseState;
    }

    public static synchronized List<Purchase> purchases() {
        return new ArrayList<Purchase>(purchases);
    }

    public static synchronized void reset() {
        products.clear();
        purchases.clear();
        flowOutcome = Purchase.PurchaseState.UNSPECIFIED_STATE;
    }
}
