// Stand-in for the hybrid framework's plugin result object (the host program is not part of this project).
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/** A plugin's answer: a JSONObject whose put never throws and keeps a null value as JSON null. */
public class JsonResult extends JSONObject {

    @Override
    public JsonResult put(String name, Object value) {
        try {
            super.put(name, value == null ? NULL : value);
        } catch (JSONException e) {
            // Only a null name or a non-finite number lands here; the answer goes on without it.
        }
        return this;
    }
}
