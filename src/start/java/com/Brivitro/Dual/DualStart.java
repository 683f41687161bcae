/*
 * Boots the Dual activity through create, start, resume and visible, then drives each subsystem
 * once and prints what it observes. It covers the content view, the purchase status after signing
 * in and querying the product, device facts and DPI, and the effects preloaded from a queue. The
 * main looper is drained after sign-in so posted callbacks run, and the activity is taken back
 * down through pause, stop and destroy at the end.
 */
package com.Brivitro.Dual;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import org.cocos2dx.lib.Cocos2dxSound;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game under Robolectric, its host here, and does what the native game does when it
 * starts. Run by the README's start command, not by the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class DualStart {
    @Test
    public void start() throws Exception {
        ActivityController<Dual> controller = Robolectric.buildActivity(Dual.class).create().start().resume().visible();
        Dual dual = controller.get();
        ViewGroup content = dual.findViewById(android.R.id.content);
        System.out.println("started " + dual.getComponentName().flattenToShortString()
                + ", showing " + content.getChildAt(0).getClass().getSimpleName());

        InAppPurchaseManagerObject purchases = new InAppPurchaseManagerObject(1);
        AchievementManagerObject achievements = new AchievementManagerObject(2);
        achievements.authenticatePlayer();
        // The connection started by authenticatePlayer only progresses when the main looper runs,
        // so the looper is idled before the product query.
        shadowOf(Looper.getMainLooper()).idle();
        purchases.getProductID();
        System.out.println("sweet status " + purchases.getSweetStatus());

        System.out.println("device " + MyAndroidUtilities.getManufacturer() + " " + MyAndroidUtilities.getDeviceModel()
                + ", Android " + MyAndroidUtilities.getFloatVersion() + ", app " + MyAndroidUtilities.getBundleVersion()
                + ", language " + MyAndroidUtilities.getLanguageCode() + ", IP " + MyAndroidUtilities.getMyIPAddress());
        MyAndroidUtilities.loadDPI("dpiList.json");
        System.out.println("dpi " + MyAndroidUtilities.getDPI() + ", screen " + MyAndroidUtilities.getScreenSizeString());

        MyAndroidUtilities.addToPreloadQueue("sounds/hit.wav");
        MyAndroidUtilities.addToPreloadQueue("sounds/win.wav");
        MyAndroidUtilities.preloadQueueAsync();
        // setSoundPriority reports false until the asynchronous preload has finished, so this
        // checks again every 10 ms until both queued sounds are in.
        while (!MyAndroidUtilities.setSoundPriority(2)) {
            Thread.sleep(10);
        }
        System.out.println("preloaded " + Cocos2dxSound.preloadedEffects);

        controller.pause().stop().destroy();
        System.out.println("destroyed");
    }
}
