package com.Brivitro.Dual;

import java.util.function.BooleanSupplier;

/** Waits, up to ten seconds, for what the program's own threads do. */
final class Poll {
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
