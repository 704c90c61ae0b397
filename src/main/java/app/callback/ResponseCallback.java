/*
 * Single-method callback that receives a handler's response string.
 */
package app.callback;

public interface ResponseCallback {
    void onData(String response);
}
