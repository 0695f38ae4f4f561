/*
 * Reports the device's country code to the JavaScript side. getDeviceRegion reads the first
 * configured locale and always resolves the callback with an object whose region key holds that
 * code.
 */
package com.draleto.mobile;

import unnamed.CallbackContext;
import unnamed.JsonResult;
import unnamed.NativePlugin;
import unnamed.PluginInfo;
import unnamed.PluginMethod;

/**
 * Bridge-Plugin für native Gerätefunktionen, z. B. Region des Geräts.
 */
@PluginInfo(name = "EqmNativeBridge")
public class EqmNativeBridgePlugin extends NativePlugin {

    @PluginMethod
    public void getDeviceRegion(CallbackContext callback) {
        // Stays null if the lookup throws, so the result then carries a null region rather than
        // failing.
        String country = null;
        try {
            country = getContext()
                .getResources()
                .getConfiguration()
                .getLocales()
                .get(0)
                .getCountry();
        } catch (Exception ignored) {
            // Ländercode nicht verfügbar, trotzdem ein Ergebnis liefern.
        }
        JsonResult result = new JsonResult();
        result.put("region", country);
        callback.success(result);
    }

}
