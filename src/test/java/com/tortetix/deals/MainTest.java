package com.tortetix.deals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.tortetix.fastfood.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private static Main start(Intent intent) {
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    private static Main launch() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    private static WebView web(Main main) {
        return (WebView) main.findViewById(R.id.MyWebview);
    }

    private static Main.MyJavaScriptInterface bridge(Main main) {
        return (Main.MyJavaScriptInterface) shadowOf(web(main)).getJavascriptInterface(main.getString(R.string.app_tag));
    }

    @Test
    public void launchLoadsDashpageRegistersBridgeAndCountsRuns() {
        Main main = launch();
        assertEquals(main.getString(R.string.app_dashpage), shadowOf(web(main)).getLastLoadedUrl());
        assertEquals(1, bridge(main).getRunCount());
        assertEquals(2, bridge(launch()).getRunCount());
    }
}
