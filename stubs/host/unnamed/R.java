// Stand-in for the hybrid framework's resource ids (the host program is not part of this project).
package unnamed;

public final class R {
    /** The id of BridgeActivity's WebView. */
    public static final int webView = 0x7f0a0001;

    private R() {
    }
}
