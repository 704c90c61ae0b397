/*
 * Weex module exposing auth, reset and reg to JavaScript. Each call stores the caller's callback
 * and launches a gesture activity for a result from the current Activity. onActivityResult then
 * turns the returned result code and "type" extra into a {code, msg} object for that callback.
 * Reset takes two steps: a confirmed gesture login with type "reset" chains into the
 * create-gesture screen under its own request code. Only the latest callback is kept, so a newer
 * call takes over the result of an earlier pending one.
 */
package uni.pp.ppplugin_gesture;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import uni.pp.ppplugin_gesture.view.CreateGestureActivity;
import uni.pp.ppplugin_gesture.view.GestureLoginActivity;

public class GTModule extends WXSDKEngine.DestroyableModule {

    /**
     * Request codes tell onActivityResult which flow a result belongs to.
     */
    private final int AUTH_CODE = 501;
    private final int RESET_CODE = 502;
    private final int REG_CODE = 503;
    private final int RESET_REG_CODE = 504;

    private Activity curActive;

    private JSCallback mycallback;

    @JSMethod(uiThread = true)
    public void auth(JSONObject headinfo, JSCallback callback) {
        mycallback = callback;
        // If the instance context is not an Activity, nothing is launched and the callback is
        // never invoked.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            curActive = (Activity) mWXSDKInstance.getContext();
            Intent intent = new Intent(curActive, GestureLoginActivity.class);
            if(headinfo.containsKey("headpath")) {
                intent.putExtra("headpath", headinfo.getString("headpath"));
            }
            // The headinfo "hasback" flag is passed under the extra name "hashead";
            // getBooleanValue yields false when the key is absent.
            intent.putExtra("hashead", headinfo.getBooleanValue("hasback"));
            curActive.startActivityForResult(intent, AUTH_CODE);
        }
    }

    @JSMethod(uiThread = true)
    public void reset(JSONObject headinfo, JSCallback callback) {
        mycallback = callback;
        if (mWXSDKInstance.getContext() instanceof Activity) {
            curActive = (Activity) mWXSDKInstance.getContext();
            Intent intent = new Intent(curActive, GestureLoginActivity.class);
            if(headinfo.containsKey("headpath")) {
                intent.putExtra("headpath", headinfo.getString("headpath"));
            }
            intent.putExtra("reset", true);
            curActive.startActivityForResult(intent, RESET_CODE);
        }
    }

    @JSMethod(uiThread = true)
    public void reg(JSONObject headinfo, JSCallback callback) {
        mycallback = callback;
        if (mWXSDKInstance.getContext() instanceof Activity) {
            curActive = (Activity) mWXSDKInstance.getContext();
            Intent intent = new Intent(curActive, CreateGestureActivity.class);
            curActive.startActivityForResult(intent, REG_CODE);
        }
    }


    /**
     * Requires a prior auth, reset or reg call, since mycallback is only set there.
     */
    private void plugin_callback(int code, String msg) {
        JSONObject data = new JSONObject();
        data.put("code", code);
        data.put("msg", msg);
        mycallback.invoke(data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result with no Intent, or with an unexpected type, produces no callback.
        if(resultCode == Activity.RESULT_OK && data != null) {
            String type = data.getStringExtra("type");
            if (requestCode == AUTH_CODE) {
                if("auth".equals(type)) {
                    plugin_callback(200, "认证成功");
                }
            } else if (requestCode == RESET_CODE) {
                if ("reset".equals(type)) {
                    // Relies on curActive kept from reset() to open the registration screen; its
                    // result comes back here as RESET_REG_CODE.
                    Intent intent = new Intent(curActive, CreateGestureActivity.class);
                    curActive.startActivityForResult(intent, RESET_REG_CODE);
                }
            } else if (requestCode == REG_CODE) {
                if ("reg".equals(type)) {
                    plugin_callback(200, "注册成功");
                }
            } else if (requestCode == RESET_REG_CODE) {
                if ("reg".equals(type)) {
                    plugin_callback(200, "重置成功");
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (data != null) {
                String type = data.getStringExtra("type");
                if ("forget".equals(type)) {
                    plugin_callback(201, "忘记密码");
                } else if("moreerr".equals(type)) {
                    plugin_callback(203, "输入错误次数过多");
                }
            } else {
                plugin_callback(202, "取消");
            }
        }
    }

    @Override
    public void destroy() {

    }
}
