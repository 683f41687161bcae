package com.Brivitro.Dual;

import java.util.function.BooleanSupplier;

/** Waits, up to ten seconds, for what the program's own threads do. */
final class Poll {
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        // Counted, as the clock in this package is Robolectric's and stands still.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
