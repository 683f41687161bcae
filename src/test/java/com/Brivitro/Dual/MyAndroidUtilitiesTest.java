/*
 * Tests the static helpers in MyAndroidUtilities against a running Dual. They cover version and
 * network facts, the choice of localization file by locale, and Bluetooth feature detection. They
 * also cover DPI and screen sizes, outgoing links, toasts and plain HTTP fetches. Some helpers
 * keep static state, so the DPI fields are reset by reflection and the default locale is restored
 * after each test.
 */
package com.Brivitro.Dual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

import com.Brivitro.game.NativeGame;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyAndroidUtilitiesTest {
    private Dual dual;
    /**
     * Captured when the test instance is built, before any test changes the default, and put back
     * in tearDown.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        NativeGame.clear();
        dual = Robolectric.buildActivity(Dual.class).setup().get();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private static String localizationFor(String languageTag) {
        Locale.setDefault(Locale.forLanguageTag(languageTag));
        // An empty code makes the helper use the default locale set just above.
        return MyAndroidUtilities.getLocalizationFilePath("");
    }

    @Test
    public void deviceAndAppFacts() throws Exception {
        assertEquals("1.0", MyAndroidUtilities.getBundleVersion());
        assertEquals(15.0f, MyAndroidUtilities.getFloatVersion(), 0.0f);
        // The release string "4.0.3" comes back as 4.0.
        ShadowBuild.setVersionRelease("4.0.3");
        assertEquals(4.0f, MyAndroidUtilities.getFloatVersion(), 0.0f);

        String ip = MyAndroidUtilities.getMyIPAddress();
        // The address depends on the host's network, so it is only checked when the lookup did not
        // fail: it must not be loopback, and it must be IPv6 or start like a private IPv4 range.
        if (!ip.equals("error")) {
            InetAddress address = InetAddress.getByName(ip);
            assertFalse(address.isLoopbackAddress());
            assertTrue(ip.contains(":") || ip.matches("(10|172|192)\\..*"));
        }

        assertEquals("assets/Localization/es.lproj/localization.xml", localizationFor("es-ES"));
        // es-AR is given es-MX and pt-PT is given pt-BR, while es-ES and fr-FR get the bare
        // language folder.
        assertEquals("assets/Localization/es-MX.lproj/localization.xml", localizationFor("es-AR"));
        assertEquals("assets/Localization/pt-BR.lproj/localization.xml", localizationFor("pt-PT"));
        assertEquals("assets/Localization/fr.lproj/localization.xml", localizationFor("fr-FR"));
        assertEquals("assets/Localization/de.lproj/localization.xml", MyAndroidUtilities.getLocalizationFilePath("de"));

        // Bluetooth counts as available only once the package manager reports the feature.
        assertFalse(MyAndroidUtilities.isBluetoothAvailable());
        shadowOf(dual.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        assertTrue(MyAndroidUtilities.isBluetoothAvailable());
    }

    @Test
    public void dpiComesFromTheListOrTheDisplay() {
        Display display = ((WindowManager) dual.getSystemService(WindowManager.class)).getDefaultDisplay();
        shadowOf(display).setWidth(1080);
        shadowOf(display).setHeight(1920);
        shadowOf(display).setXdpi(400f);
        shadowOf(display).setYdpi(400f);
        assertEquals("400.0,400.0", MyAndroidUtilities.getDPIString());
        assertEquals("1080.0,1920.0", MyAndroidUtilities.getScreenSizeString());
        // At 400 dpi, the 1080×1920 display measures 1080/400 = 2.7 by 1920/400 = 4.8 inches.
        assertEquals("(2.7,4.8), (1080,1920), 400.0", MyAndroidUtilities.getPhysicalScreenSizeString());
        assertFalse(MyAndroidUtilities.hasNotch());

        // loadedJson and jsonDPI are static, so they are cleared by reflection before each load to
        // make the list be read again for the new model.
        ReflectionHelpers.setStaticField(MyAndroidUtilities.class, "loadedJson", false);
        ReflectionHelpers.setStaticField(MyAndroidUtilities.class, "jsonDPI", -1);
        ShadowBuild.setManufacturer("HTC");
        ShadowBuild.setModel("ADR6300");
        MyAndroidUtilities.loadDPI("dpiList.json");
        // ADR6300 yields 400, the same as the display, while PC36100 below yields 217, which
        // differs from the display.
        assertEquals(400f, MyAndroidUtilities.getDPI(), 0f);

        ReflectionHelpers.setStaticField(MyAndroidUtilities.class, "loadedJson", false);
        ShadowBuild.setModel("PC36100");
        MyAndroidUtilities.loadDPI("dpiList.json");
        assertEquals(217f, MyAndroidUtilities.getDPI(), 0f);
        // Reset so that 217 does not leak into later tests.
        ReflectionHelpers.setStaticField(MyAndroidUtilities.class, "jsonDPI", -1);
    }

    @Test
    public void linksOpenTheirPages() {
        // checkActivities(true) makes starting an intent that nothing resolves fail, so rateDual
        // can only open a link a handler was registered for.
        shadowOf(dual.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.Brivitro.Dual"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(dual.getPackageManager()).addResolveInfoForIntent(web, browser);
        // Only the web page resolves here; once a handler for the market URI is also registered,
        // rateDual opens that instead.
        MyAndroidUtilities.rateDual();
        assertEquals(web.getData(), shadowOf(dual).getNextStartedActivity().getData());

        shadowOf(dual.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.Brivitro.Dual")), browser);
        MyAndroidUtilities.rateDual();
        assertEquals("market://details?id=com.Brivitro.Dual", shadowOf(dual).getNextStartedActivity().getDataString());
        // With checking off, the remaining links start whether or not anything handles them.
        shadowOf(dual.getApplication()).checkActivities(false);

        MyAndroidUtilities.openURL("https://example.org/dual");
        assertEquals("https://example.org/dual", shadowOf(dual).getNextStartedActivity().getDataString());
        MyAndroidUtilities.linkToTwitterAccount("dualgame");
        // The profile page is built from the handle passed in.
        assertEquals("https://bsky.app/profile/dualgame", shadowOf(dual).getNextStartedActivity().getDataString());
        MyAndroidUtilities.goHome();
        Intent home = shadowOf(dual).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        MyAndroidUtilities.toastIt("Saved");
        // The toast is posted to the main thread and appears only after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webLookUps() throws Exception {
        // Port 0 lets the system pick a free loopback port, so the test never leaves the machine.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ads", exchange -> {
            byte[] body = "ads=1\ncountry=ES\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The two response lines come back joined, without their newline.
            assertEquals("ads=1country=ES", MyAndroidUtilities.getURLContents("http://127.0.0.1:" + server.getAddress().getPort() + "/ads"));
        } finally {
            server.stop(0);
        }
        // With the server stopped, the fetch fails and yields an empty string.
        assertEquals("", MyAndroidUtilities.getURLContents("http://127.0.0.1:" + server.getAddress().getPort() + "/ads"));

        // Each starter runs a background thread that ends in its own NativeGame callback, which
        // the test waits for.
        MyAndroidUtilities.startGetAdsTurnedOnThread();
        MyAndroidUtilities.startGetCountryCodeThread();
        assertTrue(Poll.until(() -> !NativeGame.calls("androidThreadDoGetWebAdsEnabled").isEmpty()));
        assertTrue(Poll.until(() -> !NativeGame.calls("androidThreadDoGetCountryCode").isEmpty()));
    }
}
