/*
 * Forwards every string the JavaScript side sends through this interface to the bridge's callback.
 * When no callback is set, it logs the data and drops it. Exceptions thrown by the callback are
 * swallowed.
 */
package app.jsbridge;

import app.callback.ResponseCallback;
import app.frame.parser.ByteUtils;

import ble.bridge.BleBridge;

/**
 * 用于处理js文件中的函数调用
 */
public class JsInterface implements ResponseCallback {
    public final JsBridge bridge;

    public JsInterface(final JsBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onData(String data) {
        ByteUtils.logVerbose(bridge.logTag, "get data from js function interface：" + data);
        try {
            if (bridge.callback == null) {
                ByteUtils.logError(bridge.logTag, "callback is null4");
                return;
            }

            ((BleBridge.JsCallback) bridge.callback).onData(data);
        } catch (Exception e) {
        }
    }
}
