/* Stand-in for the uni-app runtime (not served): a plug-in's hook that the host calls at start. */
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}
