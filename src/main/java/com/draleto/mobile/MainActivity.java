/*
 * Starts the main bridge activity, registers the region plugin and exposes a JavaScript interface
 * named eqmNative on the web view.
 */
package com.draleto.mobile;

import android.os.Bundle;
import android.webkit.WebView;

import unnamed.BridgeActivity;
import unnamed.JavascriptBridge;
import unnamed.R;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugin class is registered before super.onCreate runs, and the web view is looked up
        // only afterwards.
        registerPlugin(EqmNativeBridgePlugin.class);
        super.onCreate(savedInstanceState);
        
        // Add JavaScript interface for native bridge
        WebView webView = findViewById(R.webView);
        webView.addJavascriptInterface(
            new JavascriptBridge(this, appView),
            "eqmNative"
        );
    }
}
