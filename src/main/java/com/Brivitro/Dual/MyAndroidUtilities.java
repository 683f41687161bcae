/*
 * Static helpers that native game code calls to query the device, display, network and locale, and
 * to open system screens such as the launcher, the store page, the share sheet and the browser.
 * Many methods reach the platform through Cocos2dxActivity.getContext(), and several cast it to
 * Dual, so they expect that activity to be running. Two pieces of shared state need calls in
 * order. Sound effects are queued with addToPreloadQueue and loaded once by preloadQueueAsync;
 * only after that does setSoundPriority take effect. loadDPI fills a table-based DPI that getDPI
 * then prefers over the measured one. Some work runs on newly started threads so the caller does
 * not block.
 */
package com.Brivitro.Dual;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxSound;

public class MyAndroidUtilities
{
     /**
      * Becomes true only after preloadEffects has walked the queue once. It is volatile so
      * setSoundPriority, which takes no lock, sees the update made on the preload thread.
      */
     private static volatile boolean _shitIsLoaded = false;
     /**
      * Effect paths waiting to be preloaded, kept free of duplicates by addToPreloadQueue; the
      * synchronized methods guard it with the class lock.
      */
     public static ArrayList<String> queuedItems = new ArrayList<String>();


     public static String getManufacturer()
     {
         return android.os.Build.MANUFACTURER;
     }

     public static String getDeviceModel()
     {
         return android.os.Build.MODEL;
     }

     public static String getProduct()
     {
         // Returns the same Build.PRODUCT value as getDeviceProduct.
         return android.os.Build.PRODUCT;
     }

     public static float  getFloatVersion() 
     {
         String systemVersion = android.os.Build.VERSION.RELEASE;
         // Only major and minor count: 9 gives 9, 8.1 gives 8.1 and 4.0.3 gives 4.0.
         return Float.parseFloat(systemVersion.replaceFirst("^(\\d+\\.\\d+)\\..*", "$1"));
     }

     public static String getDeviceProduct()
     {
         return android.os.Build.PRODUCT;
     }

     public static String getPersistantUniqueID()
     {
         // Reads the system ANDROID_ID setting, so the value repeats across launches, unlike
         // requestUniqueID, which makes a new random UUID on every call.
         return Settings.Secure.getString(org.cocos2dx.lib.Cocos2dxActivity.getContext().getContentResolver(),Settings.Secure.ANDROID_ID);
     }

     public static String getBundleVersion()
     {
         // Stays the fallback when the package lookup throws NameNotFoundException.
         String version = "0.0.0";
         try
         {
             PackageInfo pInfo = org.cocos2dx.lib.Cocos2dxActivity.getContext().getPackageManager().getPackageInfo(org.cocos2dx.lib.Cocos2dxActivity.getContext().getPackageName(), 0);
             version = pInfo.versionName;
         }
         catch(PackageManager.NameNotFoundException e)
         {
             e.printStackTrace();
         }
         return version;
     }

    public static String requestUniqueID()
    {
        return UUID.randomUUID().toString();
    }

    //Only private-range IPv4 addresses (10.x, 172.x, 192.x) are taken, and once one is found
    //it is preferred over any IPv6 address
    public static InetAddress getIpInetAddress()
    {
        InetAddress addr = null;
        boolean bPreferedSearch = false;
        try
        {
            for (Enumeration<NetworkInterface> en4 = NetworkInterface.getNetworkInterfaces(); en4.hasMoreElements(); )
            {
                NetworkInterface intf = en4.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && ((inetAddress instanceof Inet4Address) || (inetAddress instanceof Inet6Address)))
                    {
                        if (inetAddress instanceof Inet4Address)
                        {
                            final String ipAddress = inetAddress.getHostAddress();
                            final String[] parts = ipAddress.split("[.]");
                            if (parts.length > 0)
                            {
                                final String first = parts[0];
                                if (first.length() > 0)
                                {
                                    // The test looks only at the first octet, so any 172.x or
                                    // 192.x address passes, not just the private sub-blocks.
                                    if (first.equalsIgnoreCase("10") || first.equalsIgnoreCase("172") || first.equalsIgnoreCase("192"))
                                    {
                                        bPreferedSearch = true;
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                            }
                            else
                            {
                                continue;
                            }

                        }
                        else if (inetAddress instanceof Inet6Address)
                        {
                            if (bPreferedSearch)
                            {
                                continue;
                            }
                        }

                        addr = inetAddress;
                    }
                }
            }
        }
        catch (SocketException ex)
        {
            Log.d("SEBA", "MyAndroidUtilities::getIpInetAddress Socket Exception");
            ex.printStackTrace();
        }
        return addr;
    }

    public static String getMyIPAddress()
    {
        final InetAddress inetAddress = getIpInetAddress();
        if (inetAddress != null)
        {
            return inetAddress.getHostAddress();
        }
        else
        {
            // Sentinel text returned when no address qualified or the interface listing threw.
            return "error";
        }
    }

/**
 * Returns null when the window manager or default display is unavailable. The public callers treat
 * that as unknown and return "" or fall back.
 */
private static DisplayMetrics getDisplayMetrics()
{
    DisplayMetrics metrics = new DisplayMetrics();
    
    
    WindowManager wm = (WindowManager) org.cocos2dx.lib.Cocos2dxActivity.getContext().getSystemService(Context.WINDOW_SERVICE);
    if (wm != null)
    {
        final Display display = wm.getDefaultDisplay();
        if ( display != null)
        {
            display.getMetrics( metrics );
            return metrics;
        }
    }

    return null;
}

public static float getDPI()
{
    // jsonDPI stays -1 until loadDPI finds a matching table entry. Any negative value means the
    // measured xdpi is used instead.
    float realDpi = jsonDPI;
    if (realDpi < 0.0f)
    {

        final DisplayMetrics metrics = getDisplayMetrics();
        if (metrics != null)
        {
            Log.d("SEBA", "ProductName: " + getDeviceProduct() + "ModelName: " + getDeviceModel() + " Density:" + metrics.density
                  + " DensityDPI:" + metrics.densityDpi + " ScaledDensity" + metrics.scaledDensity
                  + " WidthPixels" + metrics.widthPixels + " XDPI" + metrics.xdpi + " YDPI" + metrics.ydpi + " ScreenSizeIn: " + (metrics.widthPixels / metrics.xdpi)
                  );

            realDpi = metrics.xdpi;
        }
    }
    // If neither the table nor the display metrics give a value, the -1.0 sentinel reaches the
    // caller.
    return realDpi;
}


public static String getDPIString()
{
    final DisplayMetrics metrics = getDisplayMetrics();
    if (metrics != null)
    {
        // Produces horizontal and vertical DPI joined by a comma, such as "420.0,418.5".
        return metrics.xdpi + "," + metrics.ydpi;
    }
    return "";
}


public static String getScreenSizeString()
{
    final DisplayMetrics metrics = getDisplayMetrics();
    if (metrics != null)
    {
        // The float casts make the output look like "1080.0,1920.0" rather than plain integers.
        return (float)(metrics.widthPixels) + "," + (float)(metrics.heightPixels);
    }
    return "";
}

public static String getPhysicalScreenSizeString()
{
    final DisplayMetrics metrics = getDisplayMetrics();
    // The positive-DPI guard stops the inch division below from dividing by zero.
    if (metrics != null && (metrics.xdpi > 0.0f) && (metrics.ydpi > 0.0f))
    {
        // Inches are pixels divided by DPI, so 1080 px at 420 xdpi gives about 2.5714. The result
        // has the form "(2.5714,...), (1080,...), 420.0".
        return "(" + (metrics.widthPixels / metrics.xdpi)
            + "," + (metrics.heightPixels / metrics.ydpi)
            + "), (" + metrics.widthPixels
            + "," + metrics.heightPixels + ")"
            + ", " + metrics.xdpi;
    }
    return "";
}


private static float getDPIFromModel(final String modelName)
{
    if (modelName.equalsIgnoreCase("PC36100"))
    {
        return 217.0f;
    }

    // Uses the same -1 "unknown" sentinel that getDPI checks for.
    return -1.0f;
}

/**
 * Shares the class lock with preloadEffects, so an add made while a preload is running waits for
 * it to finish. contains keeps each path at most once.
 */
public synchronized static void addToPreloadQueue(String effectPath)
{
    if (!queuedItems.contains(effectPath))
    {
        queuedItems.add(effectPath);
    }
}


/**
 * Runs its loop once. Paths queued after the flag is set are never preloaded by this method.
 */
private synchronized static void preloadEffects()
{
    if (!_shitIsLoaded)
    {
        Iterator<String> it = queuedItems.iterator();
        while(it.hasNext())
        {
            Cocos2dxHelper.preloadEffect(it.next());
        }
        _shitIsLoaded = true;
    }
}

/**
 * Each call starts a new thread, but the class lock and the flag mean only the first thread to get
 * the lock does the loading.
 */
public static void preloadQueueAsync()
{
    Thread t = new Thread(new Runnable() {
            public void run()
            {
                preloadEffects();
            }
        });
    t.start();
}


/**
 * Returns false before the preload has finished, so the caller can tell the priority was not
 * applied and try again later.
 */
public static boolean setSoundPriority(int newPriority)
{
    if (_shitIsLoaded)
    {
        Cocos2dxSound.SOUND_PRIORITY = newPriority;
        return true;
    }
    return false;
}

public static void goHome()
{
    Intent i = new Intent(Intent.ACTION_MAIN);
    i.addCategory(Intent.CATEGORY_HOME);
    // Starts the launcher as its own task, which moves this app to the background.
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    org.cocos2dx.lib.Cocos2dxActivity.getContext().startActivity(i);
}

public static void reportIncorrectScreenSize()
{
}

public static native void reportIncorrectScreenFinished(boolean result);

public static boolean isBluetoothAvailable()
{
    boolean ret = false;
    // Casts the context to Dual for its getDefaultAdapter method. The method reports true only
    // when an adapter exists and the package manager lists the Bluetooth feature.
    final Dual context = (Dual)org.cocos2dx.lib.Cocos2dxActivity.getContext();
    if ((context.getDefaultAdapter() != null))
    {
        final PackageManager packageManager = context.getPackageManager();
        if (packageManager != null)
        {
            ret = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
        }
    }
    return ret;
}

public static boolean hasNotch()
{
    final Dual context = (Dual)org.cocos2dx.lib.Cocos2dxActivity.getContext();
    if (context != null)
    {
        // Root insets are null while the decor view is not attached, and the method then reports
        // false.
        final WindowInsets insets = context.getWindow().getDecorView().getRootWindowInsets();
        if (insets != null && insets.getDisplayCutout() != null)
        {
            // Only the left safe inset is checked, so a cutout that appears only on the top or
            // right side gives false.
            return insets.getDisplayCutout().getSafeInsetLeft() > 0;
        }
    }
    
    return false;
}

/**
 * Set at the end of loadDPI even when reading failed, so the asset is scanned at most once per
 * process.
 */
private static boolean loadedJson = false;
private static int jsonDPI = -1;

public static void loadDPI(final String jsonFile)
{
    if (loadedJson)
    {
        return;
    }
    final String mfg = MyAndroidUtilities.getManufacturer();
    final String model = MyAndroidUtilities.getDeviceModel();
    int arrayIntsProcessed = 0;

    try
    {
        // Always reads the fixed asset dpiList.json.
        InputStream json = Cocos2dxActivity.getContext().getAssets().open("dpiList.json");

        JsonFactory factoryRead = new JsonFactory();
        JsonParser parser = factoryRead.createParser(json);
        JsonToken token;
        String matchedMfg = "";
        String matchedModel = "";
        // Skips everything up to the opening bracket of the top-level array of device entries.
        while (((token = parser.nextToken()) != JsonToken.START_ARRAY)) { }
        if (parser.getCurrentToken() == JsonToken.START_ARRAY)
        {
            while (((token = parser.nextToken()) != JsonToken.END_ARRAY))
            {
                // Counts every token visited (object braces, field names and values), not device
                // entries. It is used only for the log line below.
                arrayIntsProcessed++;
                token = parser.getCurrentToken();
                if (token != JsonToken.END_OBJECT && token != JsonToken.START_OBJECT)
                {
                    String fieldName = parser.getCurrentName();
                    // Moves from the field name to its value, so getValueAsString and
                    // getValueAsInt read the value.
                    token = parser.nextToken();
                    if ("Manufacturer".equals(fieldName))
                    {
                        if (parser.getValueAsString().equals(mfg))
                        {
                            matchedMfg = mfg;
                        }
                        else
                        {
                            // On a mismatch the rest of this object is skipped. The next token,
                            // the following START_OBJECT, then clears the matches.
                            while(((token = parser.nextToken()) != JsonToken.END_OBJECT)) {} //Skip to end of object
                        }
                    }
                    else if ("DeviceModel".equals(fieldName))
                    {
                        if (parser.getValueAsString().equals(model))
                        {
                            matchedModel = model;
                        }
                        else
                        {
                            while(((token = parser.nextToken()) != JsonToken.END_OBJECT)) {} //Skip to end of object
                        }
                    }
                    else if ("RealDPI".equals(fieldName))
                    {
                        // RealDPI counts only when Manufacturer and DeviceModel both matched
                        // earlier in the same object. For example,
                        // {"Manufacturer":"X","DeviceModel":"Y","RealDPI":401} on an X/Y device
                        // sets jsonDPI to 401 and break ends the scan. If RealDPI comes first in
                        // the object, it is ignored.
                        if (matchedMfg.equals(mfg))
                        {
                            if (matchedModel.equals(model))
                            {
                                jsonDPI = parser.getValueAsInt();
                                break;
                            }
                        }
                    }
                }
                else
                {
                    //Each object boundary starts a fresh match
                    matchedMfg = "";
                    matchedModel = "";
                }
            }
        }
        parser.close();
    }
    catch (IOException e)
    {
        e.printStackTrace();
    }
    catch (Exception eee)
    {
        // Any parse failure leaves jsonDPI at whatever it held, normally -1, so getDPI falls back
        // to measured metrics.
        eee.printStackTrace();
    }

    Log.d("SEBA","ITERATIONS:" + arrayIntsProcessed);
    loadedJson = true;
}

public static void rateDual()
{
    // The package name selects this app's own listing in the store.
    String dualAppName = Cocos2dxActivity.getContext().getPackageName();
    Uri uri = Uri.parse("market://details?id=" + dualAppName);
    Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
    try {
        Cocos2dxActivity.getContext().startActivity(rateIntent);
    } catch(ActivityNotFoundException e) {
        // Fall back to the web store page when no market app can handle the link.
        Cocos2dxActivity.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + Cocos2dxActivity.getContext().getPackageName())));
    }
}


public static void analyticsEvent(String eventName)
{
    // The instance is null until the native side constructs a MyRemoteConfigObject. Until then,
    // events are dropped without error.
    MyRemoteConfigObject obj = MyRemoteConfigObject.getInstance();

    if (obj != null)
    {
        obj.logEvent(eventName);
    }
}

public static void resetAnalyticsData()
{
    MyRemoteConfigObject obj = MyRemoteConfigObject.getInstance();

    if (obj != null)
    {
        obj.resetAnalyticsData();
    }
}

public static void tweetSomething(String text)
{
    final Dual activity = (Dual)org.cocos2dx.lib.Cocos2dxActivity.getContext();

    // Points at the same cache/images/image.png that getScreenshotPath returns, so the screenshot
    // must be written there before sharing.
    File imagePath = new File(activity.getCacheDir(), "images");
    // FileProvider.getUriForFile throws IllegalArgumentException if this authority or directory is
    // not declared for the provider in the manifest.
    Uri uri = androidx.core.content.FileProvider.getUriForFile(activity, "com.Brivitro.Dual.fileprovider", new File(imagePath, "image.png"));
    if (uri != null)
    {
        Intent destIntent = new Intent();
        destIntent.setAction(Intent.ACTION_SEND);
        // Lets the receiving app read the content URI without any storage permission.
        destIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The MIME type comes from the provider, which derives it from the .png extension.
        destIntent.setDataAndType(uri, activity.getContentResolver().getType(uri));
        destIntent.putExtra(Intent.EXTRA_STREAM, uri);
        destIntent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(destIntent, "Choose an app"));
    }
}


public static String getScreenshotPath()
{
    final Dual activity = (Dual)org.cocos2dx.lib.Cocos2dxActivity.getContext();

    File imagePath = new File(activity.getCacheDir(), "images");
    // Creates the directory so native code can write the file at the returned path. The boolean
    // result is ignored because the directory may already exist.
    imagePath.mkdirs();
    String fullPath =  imagePath + "/image.png";
    return fullPath;
}

public static void deleteScreenshot()
{
    // getScreenshotPath recreates the directory as a side effect. Only the file is removed, and a
    // failed delete is ignored.
    File imagePath = new File( getScreenshotPath() );
    imagePath.delete();
}


public static native void androidThreadDoGetWebAdsEnabled();
public static native void androidThreadDoGetCountryCode();

/**
 * Runs the native call on its own thread so the calling thread does not wait.
 */
public static void startGetAdsTurnedOnThread()
{
    Thread t = new Thread(new Runnable() {
            public void run()
            {
                androidThreadDoGetWebAdsEnabled();
            }
        });
    t.start();
}

public static void startGetCountryCodeThread()
{
    Thread t = new Thread(new Runnable() {
            public void run()
            {
                androidThreadDoGetCountryCode();
            }
        });
    t.start();
}

public static String getURLContents(String url)
{
    String output = "";
    try
    {
        java.net.URL tempURL = new java.net.URL(url);
        URLConnection netConnection = tempURL.openConnection();
        BufferedReader reader = new BufferedReader(new InputStreamReader(netConnection.getInputStream()));
        StringBuilder stringReader = new StringBuilder();
        // readLine strips line terminators, so a body of "a\nb" comes back as "ab".
        while (true)
        {
            String inputLine = reader.readLine();
            if (inputLine == null)
            {
                break;
            }
            stringReader.append(inputLine);
        }

        reader.close();
        output = stringReader.toString();
    }
    catch (Exception ex)
    {
    }
    // Any failure returns "", which cannot be told apart from an empty response. The read blocks,
    // and on Android a network call on the main thread throws, so callers need a background
    // thread.
    return output;
}


public static String getDeviceCountryCode()
{
    // Region part of the default locale, such as "US". It is "" when the locale has no region.
    String countryCode = Locale.getDefault().getCountry();
    return countryCode;
}

public static String getLocalizationFilePath(String overrideLocale)
{
    final String locale = Locale.getDefault().getLanguage();

    String countryCode = overrideLocale;
    // A non-empty override is used verbatim, with no existence check.
    if (overrideLocale.isEmpty())
    {
        countryCode = MyAndroidUtilities.getLanguageCode();

        // The folder lies in the package's assets, which only the asset manager can list.
        boolean hasCountryCodeDir = false;
        try
        {
            // list returns an empty array for a folder that does not exist, so length > 0 is the
            // existence test.
            hasCountryCodeDir = Cocos2dxActivity.getContext().getAssets().list("Localization/" + countryCode + ".lproj").length > 0;
        }
        catch (IOException e)
        {
        }
        // Fallback example: for a de-AT device with no Localization/de-AT.lproj folder, the code
        // falls through to "de", giving assets/Localization/de.lproj/localization.xml. The
        // fallback folder is not checked.
        if (!hasCountryCodeDir)
        {
            if (countryCode.equalsIgnoreCase("es-ES"))
            {
                countryCode = "es";
            }
            else if (locale.startsWith("es"))
            {
                countryCode = "es-MX";
            }
            else if (locale.startsWith("pt"))
            {
                countryCode = "pt-BR";
            }
            else
            {
                countryCode = locale;
            }
        }
    }

    String ret =  "assets/Localization/" + countryCode + ".lproj";
    ret += "/localization.xml";
    return ret;
}

public static String getLanguageCode()
{
    final Locale loc = Locale.getDefault();
    // Gives a BCP 47 tag such as "en-US" or "pt-BR", matching the .lproj folder names tested
    // above.
    String languageCode = loc.toLanguageTag();

    return languageCode;
}

public static void openURL(String url)
{
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

    final Dual activity = (Dual)org.cocos2dx.lib.Cocos2dxActivity.getContext();
    if (activity != null)
    {
        // There is no fallback here as there is in rateDual. If no app handles the URL,
        // ActivityNotFoundException reaches the caller.
        activity.startActivity(browserIntent);
    }
}

public static void linkToTwitterAccount(String afterSlash)
{
    // The argument is appended as-is, so "name" opens the profile page ending in /profile/name.
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://bsky.app/profile/" + afterSlash));

    final Dual activity = (Dual)org.cocos2dx.lib.Cocos2dxActivity.getContext();
    if (activity != null)
    {
        activity.startActivity(browserIntent);
    }
}

public static void toastIt(final String toastString)
{
    final Dual context = (Dual)org.cocos2dx.lib.Cocos2dxActivity.getContext();
    if (context != null)
    {
        // Toasts must be created on the UI thread. Posting there lets the game thread call this
        // method directly.
        context.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Toast.makeText(org.cocos2dx.lib.Cocos2dxActivity.getContext(), toastString, Toast.LENGTH_SHORT).show();
                }
            });
    }
}

public static boolean hasBluetoothPermissions()
{
    final Dual activity = (Dual)org.cocos2dx.lib.Cocos2dxActivity.getContext();
    
    // Bluetooth permission is reported by Dual's location-permission check.
    return activity.checkMyLocationPermission();
}
    
public static void resetIgnoreBluetoothPermissions()
    {
        // Forwards to Dual's static state. It has no effect of its own.
        Dual.resetIgnoreBluetoothPermissions();
    }
    
public static void setBluetoothPermissionWarningText(String title, String message, String grantPermissionAccept, String grantPermissionCancel)
    {
        Dual.setBluetoothPermissionWarningText(title, message, grantPermissionAccept, grantPermissionCancel);
    }
}
