/*
 * Holds a native pointer for ad events and registers itself with the Dual activity until cleanup()
 * unregisters it. adManagerSupported() returns false, and isAdReady() returns _adLoaded, which
 * nothing here sets to true. The lifecycle methods, watchAd() and the rewarded-video callbacks
 * have empty bodies.
 */
package com.Brivitro.Dual;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AdManagerObject {
    private long _cppPointer;
    private boolean _gotRewarded = false;
    private boolean _adLoaded = false;
    private boolean _loadingAd = false;

    public AdManagerObject(long cppPointer)
    {
        _cppPointer = cppPointer;

        Dual ctx = (Dual)Cocos2dxActivity.getContext();
        if (ctx != null) {
            ctx.setAdManagerObject(this);
        }
    }

    public void cleanup()
    {
        Dual ctx = (Dual)Cocos2dxActivity.getContext();
        if (ctx != null) {
            ctx.setAdManagerObject(null);
        }
    }

    public void onResume(Dual ctx) {
    }

    public void onPause(Dual ctx) {
    }

    public void onDestroy(Dual ctx) {
    }

    public boolean isAdReady()
    {
        return _adLoaded;
    }

    public void watchAd()
    {
    }

    public boolean adManagerSupported()
    {
        return false;
    }

    public void loadRewardedVideoAd() {
    }

    public void onRewardedVideoAdLoaded() {
    }

    public void onRewardedVideoStarted() {
    }

    public void onRewardedVideoAdOpened() {
    }

    public void onRewardedVideoAdClosed() {
    }

    public void onRewardedVideoAdFailedToLoad(int i) {
    }

    /**
     * These are implemented in native code, and callers pass the stored _cppPointer to them.
     */
    public native void adFinished(long cppPointer, int status);
    public native void adLoaded(long cppPointer, int status);
}
