/*
 * Registers GTModule with the Weex engine under the name "PP-Gesture" at app creation; a
 * registration failure is printed and startup continues.
 */
package uni.pp.ppplugin_gesture;

import android.app.Application;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;

import io.dcloud.weex.AppHookProxy;

public class GTProxy implements AppHookProxy {

    private String TAG="pppp";

    @Override
    public void onCreate(Application application) {
        try {
            WXSDKEngine.registerModule("PP-Gesture", GTModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
    }
}
