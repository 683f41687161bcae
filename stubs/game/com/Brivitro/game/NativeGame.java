// Stand-in for the native C++ game library "game" (it is not rebuilt): Robolectric shadows of the
// native methods that the Java code calls. Each call is printed and kept, with its arguments, in
// one list that tests and the start example read.
package com.Brivitro.game;

import com.Brivitro.Dual.BluetoothDiscoveryObject;
import com.Brivitro.Dual.InAppPurchaseManagerObject;
import com.Brivitro.Dual.MyAndroidUtilities;
import com.Brivitro.Dual.NetworkConnectionObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Every shadowed native method passes its name and arguments to record(), which appends them to a
 * single static list under the class lock. calls(name) returns a new list of the matching entries
 * in recording order, and clear() empties the list for all shadows at once.
 */
public final class NativeGame {
    public static final class Call {
        public final String name;
        public final List<Object> args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(name).append('(');
            for (int i = 0; i < args.size(); i++) {
                Object arg = args.get(i);
                text.append(i > 0 ? ", " : "").append(arg instanceof byte[] ? Arrays.toString((byte[]) arg) : arg);
            }
            return text.append(')').toString();
        }
    }

    private static final List<Call> calls = new ArrayList<Call>();

    static synchronized void record(String name, Object... args) {
        Call call = new Call(name, args);
        calls.add(call);
        System.out.println("native " + call);
    }

    public static synchronized List<Call> calls(String name) {
        List<Call> named = new ArrayList<Call>();
        for (Call call : calls) {
            if (call.name.equals(name)) {
                named.add(call);
            }
        }
        return named;
    }

    public static synchronized void clear() {
        calls.clear();
    }

    @Implements(BluetoothDiscoveryObject.class)
    public static class ShadowBluetoothDiscoveryObject {
        @Implementation
        protected void foundHost(long cppPointer, String udid, String name, int color, String address) {
            record("foundHost", cppPointer, udid, name, color, address);
        }

        @Implementation
        protected void connectedToHost(long cppPointer, String udid, String name, int color, String address) {
            record("connectedToHost", cppPointer, udid, name, color, address);
        }

        @Implementation
        protected void acceptedHost(long cppPointer, String udid, String name, int color, String address) {
            record("acceptedHost", cppPointer, udid, name, color, address);
        }
    }

    @Implements(NetworkConnectionObject.class)
    public static class ShadowNetworkConnectionObject {
        @Implementation
        protected void didReceiveData(long cppPointer, String ipAddress, byte[] data, int dataLength) {
            // The caller reuses its buffer, so the bytes are copied as the game would.
            record("didReceiveData", cppPointer, ipAddress, Arrays.copyOf(data, dataLength), dataLength);
        }
    }

    @Implements(InAppPurchaseManagerObject.class)
    public static class ShadowInAppPurchaseManagerObject {
        @Implementation
        protected void gotProductIDInfo(long cppPointer, boolean result, boolean alreadyUnlocked, String title, String description, String price) {
            record("gotProductIDInfo", cppPointer, result, alreadyUnlocked, title, description, price);
        }

        @Implementation
        protected void purchaseFinishedInfo(long cppPointer, int result) {
            record("purchaseFinishedInfo", cppPointer, result);
        }

        @Implementation
        protected void refreshPurchases(long cppPointer) {
            record("refreshPurchases", cppPointer);
        }
    }

    @Implements(MyAndroidUtilities.class)
    public static class ShadowMyAndroidUtilities {
        @Implementation
        protected static void androidThreadDoGetWebAdsEnabled() {
            record("androidThreadDoGetWebAdsEnabled");
        }

        @Implementation
        protected static void androidThreadDoGetCountryCode() {
            record("androidThreadDoGetCountryCode");
        }
    }
}
