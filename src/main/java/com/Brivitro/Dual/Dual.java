/*
 * Runs the Cocos2d-x game as an Android activity, loading the native "game" library and keeping
 * the GL view immersive full-screen. Optional ad, purchase and achievement managers are registered
 * through setters and only called when present: ad and purchase managers on resume and destroy,
 * ads on pause, achievements on activity results. Storage permission gates a deferred tweet that
 * fires once the grant arrives. Location and Bluetooth-scan checks store any denial in shared
 * preferences, and after a denial with no rationale left they show a dialog leading to the app's
 * settings page instead of asking again.
 */
package com.Brivitro.Dual;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.games.GamesActivityResultCodes;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Dual extends Cocos2dxActivity{ 
	
    public static final int ScreenShotRequestCode = 554400;
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult; code 2
     * covers the combined location and Bluetooth request.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
  	public static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 2;
    /**
     * Static, so it outlives a recreated activity in the same process and oneTimeInit runs once
     * per process.
     */
    private static boolean _hasInitialized = false;
  	private BluetoothDiscoveryObject _bluetoothDiscoveryObject = null;
  	private AchievementManagerObject _achievementManagerObject = null;
  	private InAppPurchaseManagerObject _inAppPurchaseManagerObject = null;
    private AdManagerObject _adManagerObject = null;

  	private static boolean _ignoreDisconnectFromScreenshot = false;
    Cocos2dxGLSurfaceView _glSurfaceView;
    private String _name;
    private String _bluetoothName;
  	/**
  	 * Set by tweetSomethingAfterPermissionGranted and cleared on every storage-permission result,
  	 * granted or not.
  	 */
  	private boolean _tweetSomethingAfterPermissionGranted = false;
  	private String _tweetSomethingAfterPermissionGrantedText = "";

  	private static String kDUALPermissionDeniedKey = "userDeniedPermissions";
  	private static String kDUALSharedPreferencesKey = "DUALPreferences";

  	static {
      // Runs when the class is initialized, so the native game code is loaded before onCreate.
      System.loadLibrary("game");
    }
  		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      StrictMode.VmPolicy.Builder builderVmPolicy = new StrictMode.VmPolicy.Builder();
      // Leaked closeable objects are only logged, not fatal.
      builderVmPolicy.detectLeakedClosableObjects().penaltyLog();
      StrictMode.setVmPolicy(builderVmPolicy.build());
      getDefaultAdapter();
      // keeps screen on, in every window the activity gets
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      // A later instance in the same process sees the flag already set and skips oneTimeInit.
      if (!_hasInitialized) {
          oneTimeInit();
          _hasInitialized = true;
    	}
    }

    private void oneTimeInit() {
    }

    @Override
    public void onDestroy() {
      // The purchase manager is dropped after its destroy call, while the ad manager stays
      // referenced; both are notified before super tears the activity down.
      if (this._inAppPurchaseManagerObject != null) {
        this._inAppPurchaseManagerObject.onDestroyActivity();
        this._inAppPurchaseManagerObject = null;
      }
      if(this._adManagerObject != null) {
        this._adManagerObject.onDestroy(this);
      }
      super.onDestroy();
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Kept in a field because setViewSticky reads it, so onCreateView must run before any
        // focus change reaches setViewSticky.
        _glSurfaceView = glSurfaceView;
    	// create a stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        setViewSticky();
        return glSurfaceView;
    }

    @Override
    protected void onStart() {
      super.onStart();
    }

    @Override
    protected void onStop(){
      super.onStop();
    }

    @Override
    protected void onResume() {
      // Managers resume before super.onResume and pause before super.onPause.
      if(_adManagerObject != null) {
        this._adManagerObject.onResume(this);
      }
      if(_inAppPurchaseManagerObject != null) {
        this._inAppPurchaseManagerObject.onResume();
      }
      super.onResume();
    }

    @Override
    protected void onPause() {
      if(this._adManagerObject != null) {
        _adManagerObject.onPause(this);
      }
      super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus loss can bring the system bars back, so the immersive flags are applied again
        // whenever focus returns.
        if (hasFocus) {
            setViewSticky();
        }
    }

    private void setViewSticky() {
      // IMMERSIVE_STICKY lets a swipe show the bars briefly, after which they hide again without
      // the app doing anything.
      _glSurfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Returns null when the Bluetooth service is absent or the lookup throws, so callers must
     * handle null.
     */
    public BluetoothAdapter getDefaultAdapter() {
      BluetoothAdapter bluetoothAdapter = null;
      try {
        final BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if(bm != null) {
          bluetoothAdapter = bm.getAdapter();
        }
      } catch(Exception e) {
        Log.d("SEBA", "Bluetooth Exception" + e);
      }
      return bluetoothAdapter;
    }

    public void setAchievementManagerObject(AchievementManagerObject aManagerObject) {
    	_achievementManagerObject = aManagerObject;
    }

    public void setBluetoothDiscoveryObject(BluetoothDiscoveryObject bDiscoveryObject) {
      _bluetoothDiscoveryObject = bDiscoveryObject;
    }

    public void setInAppPurchaseManagerObject(InAppPurchaseManagerObject aManagerObject) {
      this._inAppPurchaseManagerObject = aManagerObject;
    }
    public void setAdManagerObject(AdManagerObject adManagerObject) {
      this._adManagerObject = adManagerObject;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data ) {
    	// A reconnect-required result from the achievements screen disconnects the achievement
    	// manager and is not passed to super.
    	if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED 
    		&& requestCode == AchievementManagerObject.REQUEST_ACHIEVEMENTS) 
    	{
        if (_achievementManagerObject != null) {
          _achievementManagerObject.disconnect();
        }
    	} else {
    		// Any other result goes to the achievement manager first; if there is none or it
    		// returns false, the default handling in super runs.
    		if (_achievementManagerObject == null || !_achievementManagerObject.handleActivityResult(requestCode, resultCode, data)) {
          Log.d("SEBA", "DEFAULT ACTIVITY HANDLED" + requestCode + "  : " + resultCode);
          super.onActivityResult(requestCode, resultCode, data);
        } else {
          Log.d("SEBA", "ACHIEVEMENT MANAGER HANDLED:" + requestCode + "  : " + resultCode);
        }
    	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
        case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Empty result arrays (a cancelled request) count as a denial, so nothing is tweeted.
            if (this._tweetSomethingAfterPermissionGranted) {
              MyAndroidUtilities.tweetSomething(this._tweetSomethingAfterPermissionGrantedText);
            }
          }
          // Cleared in every outcome so a later, unrelated grant cannot send an old message.
          this._tweetSomethingAfterPermissionGranted = false;
          this._tweetSomethingAfterPermissionGrantedText = "";
          break;
        case MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION: {
          // Each denied entry sets the stored flag; grantResults is indexed in step with
          // permissions. Nothing shown ever sets it back to false.
          for(int i = 0, ilen = permissions.length; i < ilen; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            if (grantResult == PackageManager.PERMISSION_DENIED) {
              ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
              saveHasDeniedPermission(true);
            }
          }
        }
      }
    }
  
    /**
     * Only records the message; checkMyWritePermission starts the request, and the tweet is sent
     * when its grant comes back.
     */
    public void tweetSomethingAfterPermissionGranted(String message) {
      this._tweetSomethingAfterPermissionGranted = true;
      this._tweetSomethingAfterPermissionGrantedText = message;
    }
  
    /**
     * When not yet granted it returns false at once and also starts the request, so the outcome
     * arrives later in onRequestPermissionsResult.
     */
    public boolean checkMyWritePermission() {
      boolean res = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
      if (!res) {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
      }
      return res;
    }

    /**
     * Set true when the user cancels the settings dialog; checkMyLocationPermission then returns
     * true with no checks until resetIgnoreBluetoothPermissions.
     */
    public static boolean kIgnorePermissions = false;
    public static String kPermissionWarningTitleText = "";
    public static String kPermissionWarningBodyText = "";
    public static String kPermissionWarningOkayText = "";
    public static String kPermissionWarningCancelText = "";
    public static void resetIgnoreBluetoothPermissions() {
      kIgnorePermissions = false;
    }
    /**
     * The dialog reads these texts when it is shown, so they must be set first or the dialog shows
     * empty strings.
     */
    public static void setBluetoothPermissionWarningText(String title, String body, String okay, String cancel) {
      kPermissionWarningTitleText = title;
      kPermissionWarningBodyText = body;
      kPermissionWarningOkayText = okay;
      kPermissionWarningCancelText = cancel;
    }
    /**
     * Returns true only when both fine location and BLUETOOTH_SCAN are granted, or when
     * permissions are being ignored.
     */
    public boolean checkMyLocationPermission() {
      if (kIgnorePermissions) {
        return true;
      }
      int locationPermissionCheck = ContextCompat.checkSelfPermission(this,
        Manifest.permission.ACCESS_FINE_LOCATION);
      int bluetoothScanPermissionCheck = ContextCompat.checkSelfPermission(this,
        Manifest.permission.BLUETOOTH_SCAN);
      boolean res = locationPermissionCheck == PackageManager.PERMISSION_GRANTED && bluetoothScanPermissionCheck == PackageManager.PERMISSION_GRANTED;
      if (!res) {
        boolean shouldShowLocationPermissions = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean shouldShowBluetoothScanPermissions = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN);
        // Rationale is also false before any request, so the stored denial flag tells apart a
        // first ask from a denial where asking again would not show a prompt. Example: denied
        // earlier, both rationales false, so the settings dialog is shown.
        if (getHasDeniedPermission() && !shouldShowLocationPermissions && !shouldShowBluetoothScanPermissions) {
          // Posted to the UI thread so the dialog is built there whatever thread called this
          // method.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              AlertDialog alertDialog = new AlertDialog.Builder(Cocos2dxActivity.getContext()).
                setTitle(kPermissionWarningTitleText).
                setMessage(kPermissionWarningBodyText).
                setPositiveButton(kPermissionWarningOkayText, (dialog, which) -> {
                  // Opens this app's details page in system settings, where the user can grant
                  // permissions by hand.
                  Intent i = new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
                  startActivity(i);
                }).
                setNegativeButton(kPermissionWarningCancelText, (dialog, which) -> {
                  Dual.kIgnorePermissions = true;
                }).
                create();
              alertDialog.show();
            }
          });
        }
        else {
          // Asks for four permissions under one code, though only two are tested above; each one
          // refused is recorded by the result loop.
          ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT},
            MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
        }
      }
      // Still false right after a dialog or request, so callers must check again later.
      return res;
    }


    void saveHasDeniedPermission(boolean has)
    {
      SharedPreferences settings = getSharedPreferences(kDUALSharedPreferencesKey, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      // apply writes asynchronously, so a read soon after may happen before the write reaches disk
      // but still sees the new value.
      editor.putBoolean(kDUALPermissionDeniedKey, has);
      editor.apply();
    }

    boolean getHasDeniedPermission()
    {
      SharedPreferences settings = getSharedPreferences(kDUALSharedPreferencesKey, Context.MODE_PRIVATE);
      
      // False when nothing has been stored yet.
      return settings.getBoolean(kDUALPermissionDeniedKey, false);
    }


}
