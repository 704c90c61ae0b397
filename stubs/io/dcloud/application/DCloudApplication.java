/* Stand-in for the uni-app runtime (not served): the host's Application; it keeps itself for WXEnvironment. */
package io.dcloud.application;

import android.app.Application;

import com.taobao.weex.WXEnvironment;

public class DCloudApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        WXEnvironment.sApplication = this;
    }
}
