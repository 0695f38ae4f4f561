/*
 * Extends the plugin error with the response's status text and headers. toJson adds them after the
 * parent's message and statusCode, so JavaScript gets all four keys. The shorter constructors
 * chain down to the full one and leave the missing values null, which come out as JSON null.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A failed service call. Beside the status it carries the status text (for an HTTP error, the
 * response body) and the response headers, and its error message holds them too.
 */
public class ServiceException extends PluginException {

    private final String statusText;
    private final JSONObject headers;

    public ServiceException(String message) {
        this(message, null, null);
    }

    public ServiceException(String message, Throwable cause, Integer statusCode) {
        this(message, cause, statusCode, null, null);
    }

    public ServiceException(String message, Throwable cause, Integer statusCode, String statusText, JSONObject headers) {
        super(message, cause, statusCode);
        this.statusText = statusText;
        this.headers = headers;
    }

    public String getStatusText() {
        return statusText;
    }

    public JSONObject getHeaders() {
        return headers;
    }

    @Override
    protected JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            // orNull keeps both keys in the answer even when no response was read.
            json.put("statusText", orNull(statusText));
            json.put("headers", orNull(headers));
        } catch (JSONException e) {
            // Both keys are plain strings, so put cannot fail here.
        }
        return json;
    }
}
