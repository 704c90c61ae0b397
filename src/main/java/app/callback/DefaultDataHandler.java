/*
 * Fallback handler that ignores its input and, when a callback is given, answers it with a fixed
 * string.
 */
package app.callback;

public class DefaultDataHandler implements DataHandler {
    @Override
    public void handle(String data, ResponseCallback callback) {
        if (callback != null) {
            callback.onData("DefaultHandler response data");
        }
    }
}
