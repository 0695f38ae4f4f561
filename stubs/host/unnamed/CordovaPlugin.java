// Stand-in for the hybrid framework's Cordova plugin base class (the host program is not part of this project).
package unnamed;

import java.util.concurrent.ExecutorService;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/** A Cordova service, loaded from res/xml/config.xml by BridgeActivity. */
public abstract class CordovaPlugin {

    /** What the host hands each Cordova plugin. */
    public interface CordovaInterface {
        /**
         * Cordova's version also gives the activity, not only the thread pool.
         */
        ExecutorService getThreadPool();
    }

    public CordovaInterface cordova;

    /** Runs one action that page JavaScript sent; true when the action was accepted. */
    public abstract boolean execute(String action, JSONArray args, CallbackContext callbackContext);
}
