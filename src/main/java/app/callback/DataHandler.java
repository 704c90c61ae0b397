/*
 * Contract for a handler that takes a data string and may answer through a ResponseCallback.
 */
package app.callback;

public interface DataHandler {
    void handle(String data, ResponseCallback callback);
}
