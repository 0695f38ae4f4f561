/*
 * Takes network commands from a Cordova web layer and runs them on the plugin thread pool against
 * one shared ConnectionService. init builds the client from an auth server URL and returns the
 * service URL. call then sends requests through that client, either as a service call with retry
 * or as a plain URL fetch, and stats returns the client's statistics. Because call and stats use
 * the client that init sets, init must run first. Outcomes, including parse and network errors,
 * reach the caller through the callback rather than the return value.
 */
package com.draleto.mobile.plugins.connection;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CordovaPlugin;
import unnamed.PluginException;

public class EQService extends CordovaPlugin {

    /**
     * Action names are compared against the incoming action string; COMMANDS lists them for the
     * unknown-command error text.
     */
    public static final String ACTION_INITIALIZE = "init";
    public static final String ACTION_SEND_CALL = "call";
    public static final String ACTION_REQUEST_STATISTICS = "stats";
    public static final String[] COMMANDS = new String[]{
            ACTION_INITIALIZE, ACTION_SEND_CALL, ACTION_REQUEST_STATISTICS
    };
    /**
     * Replaced on every init and shared by later call and stats commands.
     */
    public ConnectionService client = null;
    public String userAgent = null;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callback) {
        // Filled in on the first command, so it is already set when initClient passes it to the
        // client.
        if (userAgent == null) {
            userAgent = getPluginName();
        }
        return runCommand(action, args, callback);
    }

    public final void performCall(String url, String data, String timeout, final CallbackContext callback, boolean nonServiceCall, boolean cache,
                             JSONObject headers, JSONObject cookies) throws MalformedURLException, URISyntaxException, PluginException {
        if (url != null) {
            // A missing or non-numeric timeout leaves this null: "30" gives 30, while "abc" gives
            // null.
            Integer timeoutSeconds = null;
            try {
                timeoutSeconds = Integer.parseInt(timeout);
            } catch (Exception ignored) {
            }
            // Plain fetches need a URL and service calls a URI. A malformed string throws here and
            // is reported by runCommand's handlers.
            if (nonServiceCall) {
                URL fallbackUrl = new URL(url);
                callback.success(client.callNonServiceUrl(fallbackUrl, timeoutSeconds).toJson());
            } else {
                URI serviceUrl = new URI(url);
                callback.success(client.callServiceWithRetry(serviceUrl, data, false, 1, timeoutSeconds, cache, headers, cookies).toJson());
            }
        } else {
            callback.error("service url was null");
        }
    }

    public final boolean runCommand(final String action, final JSONArray args, final CallbackContext callback) {
        // The work runs off the calling thread and execute returns true at once, so results arrive
        // only through the callback.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The first argument must be a JSON object. Otherwise the exception reaches
                    // the generic handler and the callback gets the Unknown exception message.
                    JSONObject options = args.getJSONObject(0);
                    String url = optString(options, "url");
                    String data = optString(options, "data");
                    String timeout = optString(options, "timeout");
                    JSONObject headers = optJsonObject(options, "headers");
                    JSONObject cookies = optJsonObject(options, "cookies");
                    boolean cache = optBoolean(options, "cache");
                    // Only the exact string DEBUG selects debug mode; any other value, or no mode
                    // at all, means release.
                    String usage = optString(options, "mode");
                    boolean nonServiceCall = optBoolean(options, "nonServiceCall");
                    boolean skipRedirection = optBoolean(options, "skipRedirection");
                    ConnectionService.BuildMode mode = ConnectionService.BuildMode.release_mode;
                    if (usage != null && usage.equals("DEBUG")) {
                        mode = ConnectionService.BuildMode.debug_mode;
                    }

                    if (ACTION_INITIALIZE.equals(action)) {
                        initClient(url, skipRedirection, mode, callback);
                    } else if (ACTION_SEND_CALL.equals(action)) {
                        performCall(url, data, timeout, callback, nonServiceCall, cache, headers, cookies);
                    } else if (ACTION_REQUEST_STATISTICS.equals(action)) {
                        sendStats(callback);
                    } else {
                        callback.error("FAILED. Unknown command. Use one of " + Arrays.toString(COMMANDS));
                    }
                } catch (PluginException ex) {
                    Log.e("execute", "Plugin failed. e=" + ex.toString(), ex);
                    callback.error(ex.getErrorMessage());
                } catch (Exception ex) {
                    Log.e("execute", "Plugin failed. e=" + ex.toString(), ex);
                    // Other failures are wrapped so the caller gets the same error shape as for
                    // plugin exceptions.
                    PluginException pluginException = new PluginException("Unknown exception.", ex, null);
                    callback.error(pluginException.getErrorMessage());
                }
            }
        });
        return true;
    }

    /**
     * These readers are lenient: a missing key or a value of the wrong type yields false or null
     * instead of an exception.
     */
    public final boolean optBoolean(JSONObject args, String name) {
        try {
            return args.getBoolean(name);
        } catch (JSONException ex) {
        }
        return false;
    }

    public final JSONObject optJsonObject(JSONObject args, String name) {
        try {
            return args.getJSONObject(name);
        } catch (JSONException ex) {
        }
        return null;
    }

    public final String optString(JSONObject args, String name) {
        try {
            return args.getString(name);
        } catch (JSONException ex) {
        }
        return null;
    }

    /**
     * The "user agent" passed to the client when it is initialized.
     */
    public final String getPluginName() {
        return "Android-Plugin";
    }

    public final void initClient(String url, boolean skipRedirect, ConnectionService.BuildMode buildMode, CallbackContext callback) {
        try {
            client = new ConnectionService();
            URL authServer = new URL(url);
            // A null service URL is reported as an error with the text null. Exceptions from URL
            // parsing or init are sent as error messages and are not rethrown.
            URL serviceUrl = client.init(authServer, userAgent, skipRedirect, buildMode);
            if (serviceUrl != null) {
                callback.success(serviceUrl.toExternalForm());
            } else {
                callback.error("null");
            }
        } catch (PluginException ex) {
            callback.error(ex.getErrorMessage());
        } catch (Exception ex) {
            callback.error(ex.toString());
        }
    }

    public final void sendStats(final CallbackContext callback) {
        callback.success(client.getStats());
    }

}
