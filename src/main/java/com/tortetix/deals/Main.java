/*
 * Hosts one WebView that shows the app's web pages and gives those pages a JavaScript bridge into
 * the device. onCreate asks for a progress-bar window feature and sets the layout. InitializeApp
 * then configures the WebView, installs its clients, bumps a run counter and loads either a search
 * results page or the dashboard. Links using http or https stay inside the WebView, while other
 * schemes go out through an ACTION_VIEW intent. Most bridge calls first ask onWrongSite, which
 * compares the current page URL with the configured domain. Run and page-view counters live in the
 * "PREFERENCE" shared preferences, written by the increment methods and read back by the bridge
 * getters.
 */
package com.tortetix.deals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.tortetix.fastfood.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends Activity
{
    private WebView webview;
    String appdomain = "";
    Toast toast;

    /**
     * Filled from a string resource in onCreate and reused as the JavaScript name of the bridge
     * object, so it must be set before InitializeApp runs.
     */
    private static String TAG;

    /**
     * Set to this in InitializeApp; the anonymous clients and the bridge use it to reach the
     * activity.
     */
    private Activity MyActivity;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TAG = getString(R.string.app_tag);

        // Window features must be requested before setContentView, or Android throws, which fixes
        // the order of these calls.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        setContentView(R.layout.main);

        // Runs after setContentView because it looks up the WebView with findViewById, which needs
        // the layout already inflated.
        InitializeApp();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Closes any search UI that showSearch opened, since the activity stays alive across the
        // configuration change.
        SearchManager mgr=(SearchManager)getSystemService(SEARCH_SERVICE);
        mgr.stopSearch();
    }

    public void InitializeApp()
    {
        MyActivity = this;

        webview = findViewById(R.id.MyWebview);
        appdomain = getString(R.string.app_domain);

        WebSettings settings = webview.getSettings();

        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setJavaScriptEnabled(true);

        // Page scripts reach every MyJavaScriptInterface method through the name held in TAG.
        webview.addJavascriptInterface(new MyJavaScriptInterface(),TAG);
        webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web links are loaded in this same WebView; returning true on every path means
                // this method alone decides where each navigation goes.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    Main.this.webview.loadUrl(url);
                }
                else
                {
                    // Any other scheme, such as tel: or mailto:, is handed to whatever app can
                    // view it; if none can, the exception is logged and the link does nothing.
                    Intent tel_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(tel_intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }


        });

        webview.setWebChromeClient(new WebChromeClient()
        {

            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Location is granted only when the page is on the app's domain, and the last
                // argument false means the choice is not kept, so the prompt comes back next time.
                callback.invoke(origin, !onWrongSite(), false);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports 0 to 100, while the window progress bar runs 0 to 10000, so 45
                // percent becomes 4500.
                MyActivity.setProgress(progress * 100);
                if (progress <100)
                {
                    MyActivity.setTitle("Loading...");
                }
                else if (progress == 100)
                {
                    MyActivity.setTitle(webview.getTitle());
                    // The page-view counter moves each time progress reaches 100, after the title
                    // is taken from the loaded page.
                    incrementPageViewCount();
                }
            }
        });


        incrementRunCount();
        gotoSearchOrDash(); //lastly, go to the search or dashboard
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        boolean returnValue;
        // Back walks the WebView history first; only when there is no earlier page does the key
        // reach super, which closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack() )
        {
            webview.goBack();
            returnValue = true;
        }
        else
        {
            // Menu loads the dashboard and then still passes the key to super, so the event is not
            // consumed here.
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                 webview.loadUrl(MyActivity.getString(R.string.app_dashpage));
             }
            returnValue = super.onKeyDown(keyCode, event);
        }
        return returnValue;
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Methods called from page JavaScript; each one checked by onWrongSite returns 0, false or
     * null instead of real data when the current page is off the app's domain.
     */
    class MyJavaScriptInterface
    {

        public void showAlert(final String msg)
        {
            if (!onWrongSite())
            {
            new AlertDialog.Builder(MyActivity)
                .setTitle("Alert")
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(false)
                .create().show();
            }
        }

        public void showSearch()
        {
            if (!onWrongSite())
            {
                SearchManager mgr=(SearchManager)getSystemService(SEARCH_SERVICE);
                mgr.startSearch(null, false, getComponentName(), null, false);
            }
            }

        public long getPageViewCount()
        {
            long pv= 0;
            if (!onWrongSite())
            {
                // Reads the counter that incrementPageViewCount writes; 0 if no page has finished
                // loading yet.
                pv = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getLong("pageViewCount", 0);
            }
            return pv;
        }

        public long getRunCount()
        {
            long rn= 0;
            if (!onWrongSite())
            {
                rn = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getLong("runCount", 0);
            }
            return rn;
        }

        public String getAppHomepage()
        {
            String v = null;
            if (!onWrongSite())
            {
                v = MyActivity.getString(R.string.app_homepage);
            }
           return v;
        }

        public String getAppName()
        {
            String v = null;
            if (!onWrongSite())
            {
                v = MyActivity.getString(R.string.app_name);
            }
            return v;
        }

        public int getAppVersionCode()
        {
            int v = 0;
            if (!onWrongSite())
            {
                try {
                    // Asks the package manager about this app's own package; on
                    // NameNotFoundException the trace is logged and 0 is returned.
                    v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return v;
        }

        public String getAppVersionName()
        {
            String v = null;
            if (!onWrongSite())
            {
                try {
                    v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName.toString();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return v;
        }

        /**
         * Inside this class the name hides the activity's own getPackageName, so calls made here,
         * including the one in showVotePage, come back to this method.
         */
        public String getPackageName()
        {
            String v = null;
            if (!onWrongSite())
            {
                v = MyActivity.getPackageName().toString();
            }
            return v;
        }

        public boolean checkVoteStatus()
        {
            boolean voted=false;
            if (!onWrongSite())
            {
                voted = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("voted",false);
            }
            return voted;
        }
        public boolean showVotePage()
        {
            if (!onWrongSite())
            {
                // The voted flag is written before the store page opens, so checkVoteStatus
                // answers true from then on.
                getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("voted", true).commit();
                Uri marketUri = Uri.parse("market://details?id="+getPackageName().toString());
                Intent market_intent = new Intent(Intent.ACTION_VIEW, marketUri);
                startActivity(market_intent);
            }
            // Always returns false whether or not the store page was opened.
            return false;
        }

        public String getInstalledApps()
        {
            String apps=null;
            if (!onWrongSite())
            {
                JSONObject j = new JSONObject();
                // Passing false leaves out packages whose versionName is null.
                ArrayList<PInfo> appList = Main.this.getInstalledApps(false);
                int max=appList.size();
                for (int i=0;i<max;i++)
                {
                    try {
                        // Keys are package names, which are unique on a device, and values are the
                        // visible labels, so no entry overwrites another.
                        j.put(appList.get(i).pname,appList.get(i).appname);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                apps = j.toString();
            }
            return apps;
        }

        public boolean checkIfInstalledApp(String chkappname)
        {
            if (!onWrongSite())
            {
            ArrayList<PInfo> appList = Main.this.getInstalledApps(false);
            int max=appList.size();
            for (int i=0;i<max;i++)
            {
                // Matches case-sensitively against either the visible label or the package name,
                // stopping at the first hit.
                if ((appList.get(i).appname.equals(chkappname))) return true;
                if ((appList.get(i).pname.equals(chkappname))) return true;
            }
            }
            return false;
        }

        public void showToast(final String message)
        {
            // Cancelling the previous toast makes quick repeated calls replace the message on
            // screen instead of queuing behind it.
            if (toast != null) toast.cancel();
            toast = Toast.makeText(MyActivity, message, Toast.LENGTH_SHORT);
            toast.show();
        }

        public String getScreenDimensions()
        {
           String dimensions=null;
            if (!onWrongSite())
            {
                Display display = getWindowManager().getDefaultDisplay();
                JSONObject dim = new JSONObject();
                try {
                    // Width and height come back in pixels.
                    dim.put("width",display.getWidth());
                    dim.put("height",display.getHeight());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dimensions=dim.toString();
            }
            return dimensions;
        }

        public String getUniqueDeviceId()
        {
            String android_id = null;
            if (!onWrongSite())
            {
                // ANDROID_ID from the secure settings provider.
                android_id = Settings.Secure.getString(MyActivity.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            return android_id;
        }

        public String getPhone()
        {
            String phone=null;
            if (!onWrongSite())
            {
                JSONObject phoneInfo = new JSONObject();
                try {
                    // Each Build field is copied under its own key, so the page receives one flat
                    // JSON object.
                    phoneInfo.put("versionCodename",Build.VERSION.CODENAME);
                    phoneInfo.put("versionIncremental",Build.VERSION.INCREMENTAL);
                    phoneInfo.put("versionRelease",Build.VERSION.RELEASE);
                    phoneInfo.put("versionSdk",Build.VERSION.SDK);
                    phoneInfo.put("versionSdkInt",Build.VERSION.SDK_INT);
                    phoneInfo.put("board",Build.BOARD);
                    phoneInfo.put("brand",Build.BRAND);
                    phoneInfo.put("cpuAbi",Build.CPU_ABI);
                    phoneInfo.put("device",Build.DEVICE);
                    phoneInfo.put("display",Build.DISPLAY);
                    phoneInfo.put("fingerprint",Build.FINGERPRINT);
                    phoneInfo.put("host",Build.HOST);
                    phoneInfo.put("id",Build.ID);
                    phoneInfo.put("manufacturer",Build.MANUFACTURER);
                    phoneInfo.put("model",Build.MODEL);
                    phoneInfo.put("product",Build.PRODUCT);
                    phoneInfo.put("tags",Build.TAGS);
                    phoneInfo.put("type",Build.TYPE);
                    phoneInfo.put("user",Build.USER);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            phone=phoneInfo.toString();
            }
            return phone;
        }

        public void getDirections(String inputDestAddr)
        {
            if (!onWrongSite())
            {
                try {
                    // Encoding keeps spaces and punctuation from breaking the URL, for example "1
                    // Main St" becomes "1+Main+St".
                    String destAddr = URLEncoder.encode(inputDestAddr, "utf-8");
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?daddr=" + destAddr));
                    startActivity(intent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        public void showMapAddr(String inputMapAddr)
        {
            if (!onWrongSite())
            {
                try {
                    String mapAddr = URLEncoder.encode(inputMapAddr, "utf-8");
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?q=" + mapAddr));
                    startActivity(intent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }


    }

    /**
     * Returns true, meaning blocked, unless the page is HTTPS and its host is the app domain or a
     * subdomain of it; a null URL or empty domain also gives true.
     */
    public boolean onWrongSite()
    {
        String url = webview.getUrl();
        if (url == null || appdomain == null || appdomain.length() == 0) return true;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // An http page on the right host is still treated as off site.
        if (scheme == null || !scheme.equalsIgnoreCase("https")) return true;
        String host = uri.getHost();
        if (host == null) return true;
        // Locale.US keeps lowercasing the same on every device locale, so the comparisons stay
        // case-insensitive.
        host = host.toLowerCase(Locale.US);
        String domain = appdomain.toLowerCase(Locale.US);
        int port = uri.getPort();
        String hostPort = (port == -1) ? host : host + ":" + port;
        // With domain "example.com", host "deals.example.com" ends with ".example.com" and passes,
        // while "badexample.com" neither equals the domain nor ends with ".example.com" and is
        // blocked.
        return !(host.equals(domain) || hostPort.equals(domain)
                || host.endsWith("." + domain) || hostPort.endsWith("." + domain));
    }

    public void incrementRunCount()
    {
        // Read, add one, write back; commit writes at once, so getRunCount sees the new value on
        // the first page.
        long runCount = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getLong("runCount", 0);
        runCount++;
        getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putLong("runCount", runCount).commit();
    }

    public void incrementPageViewCount()
    {
        long pageViewCount = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getLong("pageViewCount", 0);
        pageViewCount++;
        getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putLong("pageViewCount", pageViewCount).commit();
    }

    public void gotoSearchOrDash()
    {
        Intent intent = getIntent();
        // A search intent carries its query in SearchManager.QUERY; that text is URL-encoded and
        // appended to the search path on appdomain.
        if (intent.getAction().matches(Intent.ACTION_SEARCH))
        {
            String q= intent.getStringExtra(SearchManager.QUERY);
            q = URLEncoder.encode(q);
            //handle search page
            webview.loadUrl("https://" + appdomain + "/search/?q=" + q);
        }
        else
        {
            //show dash page
            webview.loadUrl(getString(R.string.app_dashpage));
        }
    }

    /**
     * Holder for one installed package; the bridge methods read appname and pname.
     */
    class PInfo {
    private String appname = "";
    private String pname = "";
    private String versionName = "";
    private int versionCode = 0;
    }
    /**
     * With getSysPackages false, any package whose versionName is null is skipped; every other
     * package gets its label loaded through the package manager.
     */
    private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
    ArrayList<PInfo> res = new ArrayList<PInfo>();
    List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
    for(int i=0;i<packs.size();i++) {
        PackageInfo p = packs.get(i);
        if ((!getSysPackages) && (p.versionName == null)) {
            continue ;
        }
        PInfo newInfo = new PInfo();
        newInfo.appname = p.applicationInfo.loadLabel(getPackageManager()).toString();
        newInfo.pname = p.packageName;
        newInfo.versionName = p.versionName;
        newInfo.versionCode = p.versionCode;
        p.applicationInfo.loadIcon(getPackageManager());
        res.add(newInfo);
    }
    return res;
    }
}
