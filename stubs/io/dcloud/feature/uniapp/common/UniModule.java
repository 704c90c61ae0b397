/* Stand-in for the uni-app runtime (not served): the base of a uni-app module. */
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.common.WXModule;

public class UniModule extends WXModule {
    public void onActivityDestroy() {
    }
}
