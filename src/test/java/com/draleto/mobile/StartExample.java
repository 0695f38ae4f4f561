/*
 * Runs the whole app flow in one test method. It starts the activity, asks for the region both
 * ways, then sends a series of EQService actions to a local echo server and prints each answer.
 * Each exec waits up to 30 seconds for its callback, so the actions run strictly in order and the
 * first init comes before the calls that need it.
 */
package com.draleto.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import localservice.EchoService;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.JavascriptBridge;
import unnamed.R;

/**
 * The start: brings MainActivity up under Robolectric, starts the stand-in service on a free
 * localhost port and does what page JavaScript would, printing each answer. Run it with the
 * README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class StartExample {

    private MainActivity activity;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity started: " + activity.getLocalClassName());
        System.out.println("EqmNativeBridge.getDeviceRegion -> " + activity.callPlugin("EqmNativeBridge", "getDeviceRegion"));
        WebView webView = activity.findViewById(R.webView);
        JavascriptBridge eqmNative = (JavascriptBridge) shadowOf(webView).getJavascriptInterface("eqmNative");
        System.out.println("window.eqmNative.getDeviceRegion() -> " + eqmNative.getDeviceRegion());

        // try-with-resources stops the server and its threads even when an action throws.
        try (EchoService service = new EchoService()) {
            // With skipRedirection true, init succeeds against the unpinned local server, and the
            // session query is dropped from the stored service URL.
            exec("init", new JSONObject().put("url", service.url("/api?session=1")).put("skipRedirection", true));
            // The Cookie entry in headers is not sent; only the cookies object reaches the server,
            // as EQServiceTest checks.
            exec("call", new JSONObject().put("url", service.url("/api/echo")).put("data", "{\"hello\":\"world\"}")
                    .put("headers", new JSONObject().put("X-Client", "example").put("Cookie", "ignored=1"))
                    .put("cookies", new JSONObject().put("lang", "de")));
            // nonServiceCall makes this a GET instead of a POST.
            exec("call", new JSONObject().put("url", service.url("/page")).put("nonServiceCall", true));
            exec("stats", new JSONObject());
            // Without skipRedirection this init fails with the 526 pinning error, and it leaves
            // the client with no service URL.
            exec("init", new JSONObject().put("url", service.url("/api")));
            // version is not a known action, so this prints the unknown-command error.
            exec("version", new JSONObject());
        }
    }

    private void exec(String action, JSONObject options) throws Exception {
        CallbackContext callback = new CallbackContext();
        activity.exec("EQService", action, new JSONArray().put(options), callback);
        String answer = callback.await(30);
        // isError is only read after await has returned, when the answer is already set.
        System.out.println("EQService " + action + " " + options + "\n  -> " + (callback.isError() ? "error: " : "") + answer);
    }
}
