package com.Brivitro.Dual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.Brivitro.game.NativeGame;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxSound;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DualTest {
    @Before
    public void setUp() {
        NativeGame.clear();
    }

    @Test
    public void startShowsTheImmersiveGlViewAndForwardsLifecycle() {
        ReflectionHelpers.setStaticField(Dual.class, "_hasInitialized", false);
        ActivityController<Dual> controller = Robolectric.buildActivity(Dual.class).setup();
        Dual dual = controller.get();

        View content = ((ViewGroup) dual.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof Cocos2dxGLSurfaceView);
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, content.getSystemUiVisibility() & immersive);
        assertTrue((dual.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        content.setSystemUiVisibility(0);
        dual.onWindowFocusChanged(true);
        assertEquals(immersive, content.getSystemUiVisibility() & immersive);

        InAppPurchaseManagerObject purchases = new InAppPurchaseManagerObject(7);
        AdManagerObject ads = new AdManagerObject(8);
        assertSame(ads, ReflectionHelpers.getField(dual, "_adManagerObject"));
        controller.pause().resume();
        assertEquals(1, NativeGame.calls("refreshPurchases").size());

        controller.pause().stop().destroy();
        // The destroyed manager's billing client is gone, so a purchase cannot start.
        purchases.buyProduct();
        assertEquals(Arrays.asList(7L, -1), NativeGame.calls("purchaseFinishedInfo").get(0).args);
    }

    @Test
    public void soundsPreloadOnceAndPriorityWaitsForThem() throws Exception {
        assertFalse(MyAndroidUtilities.setSoundPriority(3));
        MyAndroidUtilities.addToPreloadQueue("sfx/hit.wav");
        MyAndroidUtilities.addToPreloadQueue("sfx/hit.wav");
        MyAndroidUtilities.addToPreloadQueue("sfx/win.wav");
        MyAndroidUtilities.preloadQueueAsync();
        long end = System.currentTimeMillis() + 5000;
        while (!MyAndroidUtilities.setSoundPriority(3) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        MyAndroidUtilities.preloadQueueAsync();
        Thread.sleep(100);
        assertEquals(Arrays.asList("sfx/hit.wav", "sfx/win.wav"), Cocos2dxSound.preloadedEffects);
        assertEquals(3, Cocos2dxSound.SOUND_PRIORITY);
    }
}
