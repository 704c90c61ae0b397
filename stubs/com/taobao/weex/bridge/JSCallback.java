/* Stand-in for the weex runtime (not served): the callback a module replies through. */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
