// Stand-in for the hybrid framework's plugin base class (the host program is not part of this project).
package unnamed;

import android.content.Context;

/** Base of the plugins that BridgeActivity registers; the activity hands each its context. */
public abstract class NativePlugin {

    Context context;

    public Context getContext() {
        return context;
    }
}
