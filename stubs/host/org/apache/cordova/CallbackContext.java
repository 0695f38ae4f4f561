// Stand-in for Cordova's CallbackContext (the hybrid framework is the host program, not part of this project).
package org.apache.cordova;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * One Cordova action call. It takes one answer, success or error; the caller waits for it as page
 * JavaScript waits for its callback.
 */
public class CallbackContext {

    private final CountDownLatch answered = new CountDownLatch(1);
    private boolean error;
    private String message;

    public void success(String message) {
        answer(false, message);
    }

    public void success(JSONObject message) {
        answer(false, message.toString());
    }

    public void error(String message) {
        answer(true, message);
    }

    private synchronized void answer(boolean error, String message) {
        if (answered.getCount() > 0) {
            this.error = error;
            this.message = message;
            answered.countDown();
        }
    }

    /** Waits for the answer and gives its text, as the success or error callback would get it. */
    public String await(long seconds) throws InterruptedException, TimeoutException {
        // await and isError exist only in this stub; Cordova's CallbackContext sends the answer on
        // to the WebView and keeps nothing to wait for.
        if (!answered.await(seconds, TimeUnit.SECONDS)) {
            throw new TimeoutException("no answer within " + seconds + " s");
        }
        return message;
    }

    /** Whether the answer was an error; valid after await. */
    public synchronized boolean isError() {
        return error;
    }
}
