/* Stand-in for the weex runtime (not served): a module registration failure. */
package com.taobao.weex.common;

public class WXException extends Exception {
    public WXException(String message) {
        super(message);
    }
}
