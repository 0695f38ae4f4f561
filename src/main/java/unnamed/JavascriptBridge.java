/*
 * Answers page JavaScript's request for the device region by reading the country of the first
 * locale in the activity's current resource configuration, so the answer follows the device's
 * language settings.
 */
package unnamed;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The object that page JavaScript reaches as window.eqmNative.
 */
public class JavascriptBridge {

    private final Activity activity;

    /**
     * @param webView the WebView that this object is added to
     */
    public JavascriptBridge(Activity activity, WebView webView) {
        this.activity = activity;
    }

    /**
     * The country code of the first configured locale, as EqmNativeBridge.getDeviceRegion answers
     * it.
     */
    @JavascriptInterface
    public String getDeviceRegion() {
        // getLocales needs API level 24 or higher, and get(0) is the locale the user ranks first.
        return activity.getResources().getConfiguration().getLocales().get(0).getCountry();
    }
}
