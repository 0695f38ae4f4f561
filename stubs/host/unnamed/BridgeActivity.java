// Stand-in for the hybrid framework's activity (the host program is not part of this project): it makes the
// WebView, creates the registered plugins, loads the Cordova plugins of res/xml/config.xml, and takes the
// calls that page JavaScript would send.
package unnamed;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

public class BridgeActivity extends Activity {

    protected WebView appView;

    private final List<Class<? extends NativePlugin>> pluginClasses = new ArrayList<>();
    private final Map<String, NativePlugin> plugins = new HashMap<>();
    private final Map<String, CordovaPlugin> cordovaPlugins = new HashMap<>();
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    /** Registers a plugin; it is created in onCreate. */
    public void registerPlugin(Class<? extends NativePlugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appView = new WebView(this);
        appView.setId(R.webView);
        setContentView(appView);
        try {
            for (Class<? extends NativePlugin> pluginClass : pluginClasses) {
                NativePlugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.context = this;
                plugins.put(pluginClass.getAnnotation(PluginInfo.class).name(), plugin);
            }
            loadCordovaPlugins();
        } catch (Exception e) {
            throw new IllegalStateException("Could not load plugins", e);
        }
    }

    /** Reads each feature of res/xml/config.xml and creates the class of its android-package param. */
    private void loadCordovaPlugins() throws Exception {
        int configId = getResources().getIdentifier("config", "xml", getPackageName());
        if (configId == 0) {
            return;
        }
        XmlResourceParser parser = getResources().getXml(configId);
        String feature = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("feature")) {
                feature = parser.getAttributeValue(null, "name");
            } else if (parser.getName().equals("param") && feature != null
                    && "android-package".equals(parser.getAttributeValue(null, "name"))) {
                // Every listed plugin is created here at load time with only its cordova field
                // set; Cordova creates most plugins on first use and calls their initialize, which
                // never happens here.
                CordovaPlugin plugin = (CordovaPlugin) Class.forName(parser.getAttributeValue(null, "value"))
                        .getDeclaredConstructor().newInstance();
                plugin.cordova = () -> threadPool;
                cordovaPlugins.put(feature, plugin);
            }
        }
        parser.close();
    }

    /** What page JavaScript's call of a plugin method does: the method's answer. */
    public JsonResult callPlugin(String pluginName, String methodName) throws Exception {
        NativePlugin plugin = plugins.get(pluginName);
        Method method = plugin.getClass().getMethod(methodName, CallbackContext.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) {
            throw new NoSuchMethodException(methodName + " is not a plugin method");
        }
        CallbackContext call = new CallbackContext();
        method.invoke(plugin, call);
        return call.result;
    }

    /** What page JavaScript's cordova.exec(service, action, args) does; the answer comes through the callback. */
    public boolean exec(String service, String action, JSONArray args, org.apache.cordova.CallbackContext callback) {
        CordovaPlugin plugin = cordovaPlugins.get(service);
        if (plugin == null) {
            callback.error("Class not found");
            return false;
        }
        // A false from execute is only returned; Cordova would also answer the callback with an
        // invalid-action error.
        return plugin.execute(action, args, callback);
    }
}
