/* Stand-in for the uni-app runtime (not served): the callback a module replies through. */
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

public interface UniJSCallback extends JSCallback {
}
