/* Stand-in for the weex runtime (not served): the base of a module, bound to its page instance. */
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    public WXSDKInstance mWXSDKInstance;
    public WXSDKInstance mUniSDKInstance;

    public void bind(WXSDKInstance instance) {
        mWXSDKInstance = instance;
        mUniSDKInstance = instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
