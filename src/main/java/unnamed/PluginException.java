/*
 * Carries a plugin failure with an optional HTTP-like status and turns both into the JSON text
 * that goes back to JavaScript. toJson builds the object and getErrorMessage serializes it.
 * Subclasses override toJson, call super first and then add their own keys, so every error answer
 * has the message and statusCode fields.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A failure of a plugin action. It is unchecked, so it passes through methods that declare other
 * exceptions; getErrorMessage() is the text that reaches JavaScript.
 */
public class PluginException extends RuntimeException {

    private final Integer statusCode;

    public PluginException(String message) {
        this(message, null, null);
    }

    public PluginException(String message, Throwable cause, Integer statusCode) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    /**
     * The HTTP-like status that lets a page tell the failures apart: 0 offline or timeout, 526
     * certificate, 404 not found, or null when there is none.
     */
    public Integer getStatusCode() {
        return statusCode;
    }

    /**
     * JSON object text with "message" and "statusCode"; a missing value is JSON null.
     */
    public String getErrorMessage() {
        return toJson().toString();
    }

    protected JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("message", orNull(getMessage()));
            json.put("statusCode", orNull(statusCode));
        } catch (JSONException e) {
            // Both keys are plain strings, so put cannot fail here.
        }
        return json;
    }

    /**
     * Maps null to JSONObject.NULL because put with a null value removes the key instead of
     * storing it, which would drop the field from the answer.
     */
    protected static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }
}
