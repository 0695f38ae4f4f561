/*
 * Starts MainActivity under Robolectric with a German locale and checks that the host wires up
 * both bridges: the eqmNative JavaScript interface on the WebView and the EQService Cordova plugin
 * read from config.xml. The two region tests read the same locale, one through the plugin route
 * and one through the JavaScript-interface route.
 */
package com.draleto.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.JavascriptBridge;
import unnamed.R;

/**
 * The de-rDE qualifier makes Germany the first locale's country, so both region answers are DE.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startRegistersBridgeAndLoadsCordovaServiceFromConfig() throws Exception {
        WebView webView = activity.findViewById(R.webView);
        assertTrue(shadowOf(webView).getJavascriptInterface("eqmNative") instanceof JavascriptBridge);
        CallbackContext callback = new CallbackContext();
        assertTrue(activity.exec("EQService", "stats", new JSONArray(), callback));
        // stats with an empty argument array answers with the plugin's generic error, which still
        // shows that the action reached the loaded service.
        assertTrue(callback.await(10).contains("Unknown exception."));
    }

    @Test
    public void deviceRegionPluginAnswersCountryOfFirstLocale() throws Exception {
        assertEquals("{\"region\":\"DE\"}", activity.callPlugin("EqmNativeBridge", "getDeviceRegion").toString());
    }

    @Test
    public void eqmNativeAnswersCountryOfFirstLocale() {
        WebView webView = activity.findViewById(R.webView);
        JavascriptBridge bridge = (JavascriptBridge) shadowOf(webView).getJavascriptInterface("eqmNative");
        assertEquals("DE", bridge.getDeviceRegion());
    }
}
