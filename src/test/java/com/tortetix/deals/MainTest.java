/*
 * Robolectric tests that drive the Main activity through its WebView and check what it does. Each
 * test launches a fresh activity, finds the WebView and the JavaScript bridge registered under the
 * app_tag string, then calls the WebView client, the chrome client, the key handler or the bridge
 * directly. It checks the result through loaded URLs, started VIEW intents, toasts and dialogs.
 * Run counts and vote status outlive a single activity, so a second launch within one test sees
 * the first one's effects.
 */
package com.tortetix.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.tortetix.fastfood.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * setup() drives the activity through create, start and resume, so the WebView has loaded its
     * first page before any test touches it.
     */
    private static Main start(Intent intent) {
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    private static Main launch() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    private static WebView web(Main main) {
        return main.findViewById(R.id.MyWebview);
    }

    private static Main.MyJavaScriptInterface bridge(Main main) {
        // The bridge is looked up by the name in the app_tag string; the cast fails if anything
        // else is registered under that name.
        return (Main.MyJavaScriptInterface) shadowOf(web(main)).getJavascriptInterface(main.getString(R.string.app_tag));
    }

    /**
     * Each call consumes one started intent, so successive calls in a test see successive
     * launches; a test that started nothing fails here with a null intent.
     */
    private static String started(Main main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void launchLoadsDashpageRegistersBridgeAndCountsRuns() {
        Main main = launch();
        assertEquals(main.getString(R.string.app_dashpage), shadowOf(web(main)).getLastLoadedUrl());
        // A second launch reports 2, so the run count is kept outside the activity instance rather
        // than reset per launch.
        assertEquals(1, bridge(main).getRunCount());
        assertEquals(2, bridge(launch()).getRunCount());
    }

    @Test
    public void searchLoadsTheEncodedQueryOnTheSite() {
        Main main = start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "pizza & beer"));
        // The query is form-encoded: the spaces become "+" and "&" becomes "%26", giving
        // "pizza+%26+beer".
        assertEquals("https://" + main.getString(R.string.app_domain) + "/search/?q=pizza+%26+beer",
                shadowOf(web(main)).getLastLoadedUrl());
    }

    @Test
    public void webLinksStayInTheWebViewOtherLinksOpenAViewer() {
        Main main = launch();
        WebView webview = web(main);
        // Even an http(s) link to another host is claimed (true) and loaded into the same WebView
        // rather than handed to a browser.
        assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "https://other.org/a"));
        assertEquals("https://other.org/a", shadowOf(webview).getLastLoadedUrl());
        assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "tel:5551234"));
        assertEquals("tel:5551234", started(main));
        // From here Robolectric throws if no activity resolves a started intent; the true result
        // for "nohandler:x" shows Main absorbs that failure instead of letting it escape.
        shadowOf(main.getApplication()).checkActivities(true);
        assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "nohandler:x"));
    }

    @Test
    public void pageLoadSetsTitleAndCountsPageViews() {
        Main main = launch();
        WebView webview = web(main);
        WebChromeClient chrome = shadowOf(webview).getWebChromeClient();
        // Below 100 percent the title reads "Loading..." and no page view is counted; only the
        // call at 100 copies the WebView title and increments the count.
        chrome.onProgressChanged(webview, 40);
        assertEquals("Loading...", main.getTitle().toString());
        assertEquals(0, bridge(main).getPageViewCount());
        chrome.onProgressChanged(webview, 100);
        assertEquals(webview.getTitle(), main.getTitle().toString());
        assertEquals(1, bridge(main).getPageViewCount());
    }

    @Test
    public void geolocationIsAllowedNotRememberedOnlyOnTheSite() {
        Main main = launch();
        Object[] answer = new Object[3];
        WebChromeClient chrome = shadowOf(web(main)).getWebChromeClient();
        chrome.onGeolocationPermissionsShowPrompt("https://a.org",
                (origin, allow, retain) -> { answer[0] = origin; answer[1] = allow; answer[2] = retain; });
        assertEquals("https://a.org", answer[0]);
        assertEquals(true, answer[1]);
        assertEquals(false, answer[2]);
        // After navigating off-site, the same prompt is denied, which proves the page URL is what
        // decides.
        web(main).loadUrl("https://other.org/p");
        chrome.onGeolocationPermissionsShowPrompt("https://other.org",
                (origin, allow, retain) -> answer[1] = allow);
        assertEquals(false, answer[1]);
    }

    @Test
    public void backGoesBackInTheWebViewAndMenuLoadsDashpage() {
        Main main = launch();
        WebView webview = web(main);
        // Only with canGoBack forced true does the back key turn into one goBack call and report
        // the key as handled.
        shadowOf(webview).setCanGoBack(true);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webview).getGoBackInvocations());
        // Another page is loaded first so that MENU reloading the dashpage shows up as a change of
        // the last loaded URL.
        webview.loadUrl("http://a.org/1");
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(main.getString(R.string.app_dashpage), shadowOf(webview).getLastLoadedUrl());
    }

    @Test
    public void bridgeAnswersTheAppsManifestAndResourceValues() {
        Main main = launch();
        Main.MyJavaScriptInterface bridge = bridge(main);
        assertEquals(main.getString(R.string.app_homepage), bridge.getAppHomepage());
        assertEquals(main.getString(R.string.app_name), bridge.getAppName());
        // Version code 1 and name "1.0" come from the manifest used by the test build.
        assertEquals(1, bridge.getAppVersionCode());
        assertEquals("1.0", bridge.getAppVersionName());
        assertEquals("com.tortetix.fastfood", bridge.getPackageName());
    }

    @Test
    public void votePageOpensTheMarketAndRecordsTheVote() {
        Main main = launch();
        assertFalse(bridge(main).checkVoteStatus());
        // showVotePage returns false, yet it both opens the market page for the package and flips
        // the vote status to true.
        assertFalse(bridge(main).showVotePage());
        assertEquals("market://details?id=com.tortetix.fastfood", started(main));
        assertTrue(bridge(main).checkVoteStatus());
    }

    /**
     * Registers a fake package with the shadow package manager; a null versionName lets a test
     * check that such packages are left out.
     */
    private static void install(Main main, String packageName, String label, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(main.getPackageManager()).installPackage(info);
    }

    @Test
    public void installedAppsAreListedAndFoundByLabelOrPackage() throws Exception {
        Main main = launch();
        install(main, "org.maps", "Maps", "2.0");
        install(main, "org.bare", "Bare", null);
        // The result is a JSON object mapping package name to label. "org.bare" is missing because
        // its versionName is null, while checkIfInstalledApp matches on either the label or the
        // package name.
        JSONObject apps = new JSONObject(bridge(main).getInstalledApps());
        assertEquals("Maps", apps.getString("org.maps"));
        assertFalse(apps.has("org.bare"));
        assertTrue(bridge(main).checkIfInstalledApp("Maps"));
        assertTrue(bridge(main).checkIfInstalledApp("org.maps"));
        assertFalse(bridge(main).checkIfInstalledApp("Nowhere"));
    }

    @Test
    public void toastReplacesThePreviousOneAndAlertShowsTheMessage() {
        Main main = launch();
        bridge(main).showToast("one");
        // Main keeps its latest toast in this field, so showing the second toast must cancel the
        // first.
        Toast first = main.toast;
        bridge(main).showToast("two");
        assertTrue(shadowOf(first).isCancelled());
        assertEquals("two", ShadowToast.getTextOfLatestToast());
        bridge(main).showAlert("hello");
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Alert", alert.getTitle().toString());
        assertEquals("hello", alert.getMessage().toString());
    }

    @Test
    public void bridgeDescribesTheDevice() throws Exception {
        Main main = launch();
        // Writes the Android ID into Robolectric's in-memory settings; the bridge must read it
        // back verbatim.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", bridge(main).getUniqueDeviceId());
        Display display = main.getWindowManager().getDefaultDisplay();
        JSONObject dimensions = new JSONObject(bridge(main).getScreenDimensions());
        assertEquals(display.getWidth(), dimensions.getInt("width"));
        assertEquals(display.getHeight(), dimensions.getInt("height"));
        JSONObject phone = new JSONObject(bridge(main).getPhone());
        assertEquals(Build.MODEL, phone.getString("model"));
        assertEquals(Build.VERSION.SDK_INT, phone.getInt("versionSdkInt"));
    }

    @Test
    public void mapsOpenDirectionsAndAddressEncoded() {
        Main main = launch();
        // Addresses are form-encoded the same way as search queries, giving "1+Main+St+%26+Co"
        // after daddr= or q=.
        bridge(main).getDirections("1 Main St & Co");
        assertEquals("http://maps.google.com/maps?daddr=1+Main+St+%26+Co", started(main));
        bridge(main).showMapAddr("1 Main St & Co");
        assertEquals("http://maps.google.com/maps?q=1+Main+St+%26+Co", started(main));
    }

    @Test
    public void bridgeAnswersOnlyOnTheSiteAndItsSubdomainsButToastsAnywhere() {
        Main main = launch();
        WebView webview = web(main);
        String domain = main.getString(R.string.app_domain);
        // Pages served over https on the site itself, even on a non-default port, or on a
        // subdomain, get real bridge answers.
        for (String url : new String[] {"https://" + domain + ":8080/p", "https://m." + domain + "/p"}) {
            webview.loadUrl(url);
            assertEquals(url, main.getString(R.string.app_name), bridge(main).getAppName());
        }
        // Each of these fails one rule: plain http, a foreign host, a host that merely ends with
        // the domain text without a dot, and a non-https scheme. Off-site the bridge answers null,
        // 0 and false.
        for (String url : new String[] {"http://" + domain + "/p", "https://other.org/p", "https://not" + domain + "/p", "ftp://" + domain + "/p"}) {
            webview.loadUrl(url);
            assertNull(url, bridge(main).getAppName());
            assertEquals(url, 0, bridge(main).getRunCount());
            assertFalse(url, bridge(main).checkIfInstalledApp("com.tortetix.fastfood"));
        }
        // showToast is exempt from the site check, so it still works after the off-site pages
        // above.
        bridge(main).showToast("anywhere");
        assertEquals("anywhere", ShadowToast.getTextOfLatestToast());
    }
}
