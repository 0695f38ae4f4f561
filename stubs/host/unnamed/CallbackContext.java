// Stand-in for the hybrid framework's plugin call (the host program is not part of this project).
package unnamed;

/** One call of a plugin method; the answer goes back to page JavaScript. */
public class CallbackContext {

    JsonResult result;

    public void success(JsonResult result) {
        this.result = result;
    }
}
