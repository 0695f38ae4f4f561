package com.draleto.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.JavascriptBridge;
import unnamed.R;

/**
 * The start: brings MainActivity up under Robolectric and does what page JavaScript would, printing
 * each answer. Run it with the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class StartExample {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity started: " + activity.getLocalClassName());
        System.out.println("EqmNativeBridge.getDeviceRegion -> " + activity.callPlugin("EqmNativeBridge", "getDeviceRegion"));
        WebView webView = activity.findViewById(R.webView);
        JavascriptBridge eqmNative = (JavascriptBridge) shadowOf(webView).getJavascriptInterface("eqmNative");
        System.out.println("window.eqmNative.getDeviceRegion() -> " + eqmNative.getDeviceRegion());
    }
}
