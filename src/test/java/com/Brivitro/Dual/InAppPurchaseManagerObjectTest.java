/*
 * Checks what InAppPurchaseManagerObject reports to the game for the "full_game" product, as
 * StandInStore lists it and ends purchase flows. It covers the product info, the purchase result
 * code and the status from getSweetStatus. Each test resets the store and the call log, and starts
 * a Dual activity before building manager 5.
 */
package com.Brivitro.Dual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Brivitro.game.NativeGame;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInStore;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseManagerObjectTest {
    private InAppPurchaseManagerObject purchases;

    @Before
    public void setUp() {
        StandInStore.reset();
        NativeGame.clear();
        Robolectric.buildActivity(Dual.class).setup();
        purchases = new InAppPurchaseManagerObject(5);
    }

    /**
     * Returns the arguments of the latest recorded call with this name; it fails with an index
     * error if there was none.
     */
    private List<Object> last(String name) {
        List<NativeGame.Call> calls = NativeGame.calls(name);
        return calls.get(calls.size() - 1).args;
    }

    private void listFullGame() {
        StandInStore.listProduct("full_game", "Dual", "The whole game", "$2.99");
        purchases.getProductID();
    }

    @Test
    public void unlistedProductIsReportedMissing() {
        purchases.getProductID();
        // Unlisted: both flags are false and the three text fields are empty.
        assertEquals(Arrays.asList(5L, false, false, "", "", ""), last("gotProductIDInfo"));
    }

    @Test
    public void unpaidPurchaseEndsNotOwned() {
        listFullGame();
        assertEquals(Arrays.asList(5L, true, false, "Dual", "The whole game", "$2.99"), last("gotProductIDInfo"));

        purchases.buyProduct();
        // A flow that ends without payment reports -2, and getSweetStatus then matches it.
        assertEquals(Arrays.asList(5L, -2), last("purchaseFinishedInfo"));
        assertEquals(-2, purchases.getSweetStatus());
    }

    @Test
    public void completedPurchaseUnlocksAndIsAcknowledged() {
        StandInStore.endFlowsIn(Purchase.PurchaseState.PURCHASED);
        listFullGame();
        purchases.buyProduct();

        // A purchased flow reports 0, is acknowledged in the store and moves the status to 2.
        assertEquals(Arrays.asList(5L, 0), last("purchaseFinishedInfo"));
        assertTrue(StandInStore.purchases().get(0).isAcknowledged());
        assertEquals(2, purchases.getSweetStatus());
    }

    @Test
    public void pendingPurchaseReportsNineAndPendingPrice() {
        StandInStore.endFlowsIn(Purchase.PurchaseState.PENDING);
        listFullGame();
        purchases.buyProduct();
        assertEquals(Arrays.asList(5L, 9), last("purchaseFinishedInfo"));

        // While the purchase is pending, the price field in the product info is replaced by
        // "pendingPurchase".
        purchases.getProductID();
        assertEquals(Arrays.asList(5L, true, false, "Dual", "The whole game", "pendingPurchase"), last("gotProductIDInfo"));
    }
}
