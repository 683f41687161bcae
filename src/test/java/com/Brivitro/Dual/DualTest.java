/*
 * Covers Dual, the game's activity, together with the static helpers it backs. The tests check the
 * immersive GL view and the keep-screen-on flag, lifecycle forwarding to the purchase and ad
 * managers, and sound preloading. They also check Bluetooth permission requests with their
 * settings dialog, and sharing a screenshot once the write permission is granted. NativeGame's
 * call log is cleared before each test, since the callbacks checked here are recorded there.
 */
package com.Brivitro.Dual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.Brivitro.game.NativeGame;

import java.io.File;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxSound;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DualTest {
    @Before
    public void setUp() {
        NativeGame.clear();
    }

    @Test
    public void startShowsTheImmersiveGlViewAndForwardsLifecycle() {
        ActivityController<Dual> controller = Robolectric.buildActivity(Dual.class).setup();
        Dual dual = controller.get();

        // The GL surface view is the content's first child and must carry all three immersive
        // flags; other bits are masked off.
        View content = ((ViewGroup) dual.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof Cocos2dxGLSurfaceView);
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, content.getSystemUiVisibility() & immersive);
        assertTrue((dual.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Regaining window focus reapplies the flags after they were cleared.
        content.setSystemUiVisibility(0);
        dual.onWindowFocusChanged(true);
        assertEquals(immersive, content.getSystemUiVisibility() & immersive);

        InAppPurchaseManagerObject purchases = new InAppPurchaseManagerObject(7);
        AdManagerObject ads = new AdManagerObject(8);
        // Creating an AdManagerObject registers it with the activity.
        assertSame(ads, ReflectionHelpers.getField(dual, "_adManagerObject"));
        // Only one refreshPurchases call is expected for this pause and resume; the resume done by
        // setup came before the purchase manager existed.
        controller.pause().resume();
        assertEquals(1, NativeGame.calls("refreshPurchases").size());

        controller.pause().stop().destroy();
        // The destroyed manager's billing client is gone, so a purchase cannot start.
        purchases.buyProduct();
        assertEquals(Arrays.asList(7L, -1), NativeGame.calls("purchaseFinishedInfo").get(0).args);
    }

    @Test
    public void soundsPreloadOnceAndPriorityWaitsForThem() throws Exception {
        // Before anything is preloaded, the priority is refused.
        assertFalse(MyAndroidUtilities.setSoundPriority(3));
        MyAndroidUtilities.addToPreloadQueue("sfx/hit.wav");
        // The duplicate path is queued twice but preloaded once, and the second preloadQueueAsync
        // adds nothing; the 100 ms sleep gives it time to add something if it were going to.
        MyAndroidUtilities.addToPreloadQueue("sfx/hit.wav");
        MyAndroidUtilities.addToPreloadQueue("sfx/win.wav");
        MyAndroidUtilities.preloadQueueAsync();
        // setSoundPriority succeeds once the preload is done, and it then sets
        // Cocos2dxSound.SOUND_PRIORITY.
        Poll.until(() -> MyAndroidUtilities.setSoundPriority(3));
        MyAndroidUtilities.preloadQueueAsync();
        Thread.sleep(100);
        assertEquals(Arrays.asList("sfx/hit.wav", "sfx/win.wav"), Cocos2dxSound.preloadedEffects);
        assertEquals(3, Cocos2dxSound.SOUND_PRIORITY);
    }

    @Test
    public void deniedBluetoothPermissionsLeadToTheSettingsDialog() {
        Dual dual = Robolectric.buildActivity(Dual.class).setup().get();
        Dual.resetIgnoreBluetoothPermissions();
        MyAndroidUtilities.setBluetoothPermissionWarningText("Bluetooth", "Allow it in settings", "Settings", "Not now");

        // The first check requests fine location plus the three Bluetooth runtime permissions, and
        // it does not show the dialog yet.
        assertFalse(MyAndroidUtilities.hasBluetoothPermissions());
        ShadowActivity.PermissionsRequest request = shadowOf(dual).getLastRequestedPermission();
        assertEquals(Dual.MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT), Arrays.asList(request.requestedPermissions));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // One denied permission out of four is enough for the check to keep failing and for the
        // settings dialog to appear with the text set above.
        dual.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertFalse(MyAndroidUtilities.hasBluetoothPermissions());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bluetooth", shadowOf(dialog).getTitle().toString());
        assertEquals("Allow it in settings", shadowOf(dialog).getMessage().toString());
        assertEquals("Not now", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Choosing the negative button makes the check pass with nothing granted, until the ignore
        // flag is reset.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MyAndroidUtilities.hasBluetoothPermissions());
        MyAndroidUtilities.resetIgnoreBluetoothPermissions();
        assertFalse(MyAndroidUtilities.hasBluetoothPermissions());

        // Granting only fine location and BLUETOOTH_SCAN satisfies the check here.
        shadowOf(dual.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        assertTrue(MyAndroidUtilities.hasBluetoothPermissions());
    }

    @Test
    public void screenshotIsSharedWithTextOnceWritePermissionIsGranted() throws Exception {
        Dual dual = Robolectric.buildActivity(Dual.class).setup().get();
        File screenshot = new File(MyAndroidUtilities.getScreenshotPath());
        // A file is created at the screenshot path for the share to point at.
        assertTrue(screenshot.createNewFile());

        assertFalse(dual.checkMyWritePermission());
        ShadowActivity.PermissionsRequest request = shadowOf(dual).getLastRequestedPermission();
        assertEquals(Dual.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, request.requestCode);
        shadowOf(dual).getNextStartedActivity(); // the system's permission prompt

        // A denied result drops the pending share, so nothing starts; the share is asked for again
        // before the granted result.
        dual.tweetSomethingAfterPermissionGranted("I won at Dual");
        dual.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(dual).getNextStartedActivity());

        dual.tweetSomethingAfterPermissionGranted("I won at Dual");
        dual.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The granted result wraps an ACTION_SEND in a chooser; the image is given as a file
        // provider content URI with PNG type, and the text as EXTRA_TEXT.
        Intent chooser = shadowOf(dual).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.Brivitro.Dual.fileprovider/images/image.png"), send.getData());
        assertEquals("image/png", send.getType());
        assertEquals("I won at Dual", send.getStringExtra(Intent.EXTRA_TEXT));

        MyAndroidUtilities.deleteScreenshot();
        assertFalse(screenshot.exists());
    }
}
