/*
 * Hook run when the app is created: it registers PPBaiduOCRModule with the Weex engine under the
 * name "PP-BaiduOCR", then asks the OCR SDK for an access token using the license file
 * "aip.license". Only after the token arrives is the camera's local quality-control model
 * initialised with the SDK's license. Failures at either stage are only logged, so startup
 * continues without them.
 */
package uni.pp.ppplugin_baiduocr;

import android.app.Application;
import android.util.Log;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.ui.camera.CameraNativeHelper;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;

import io.dcloud.weex.AppHookProxy;

public class PPBaiduOCRProxy implements AppHookProxy {

    @Override
    public void onCreate(Application application) {
        try {
            WXSDKEngine.registerModule("PP-BaiduOCR", PPBaiduOCRModule.class);
            // 获取token成功后初始化本地质量控制模型
            OCR.getInstance(application).initAccessToken(new OnResultListener<AccessToken>() {
                @Override
                public void onResult(AccessToken accessToken) {
                    accessToken.getAccessToken();

                    // Takes the application from WXEnvironment and the license loaded by the token
                    // step, so this call only happens once the token request has succeeded.
                    CameraNativeHelper.init(WXEnvironment.getApplication(), OCR.getInstance(WXEnvironment.getApplication()).getLicense(),
                            new CameraNativeHelper.CameraNativeInitCallback() {
                                @Override
                                public void onError(int errorCode, Throwable e) {
                                    String msg;
                                    // Maps the three known init error codes to readable messages;
                                    // any other code is logged as its number.
                                    switch (errorCode) {
                                        case 10:
                                            msg = "加载so失败，请确保apk中存在ui部分的so";
                                            break;
                                        case 11:
                                            msg = "授权本地质量控制token获取失败";
                                            break;
                                        case 12:
                                            msg = "本地质量控制";
                                            break;
                                        default:
                                            msg = String.valueOf(errorCode);
                                    }
                                    Log.i("PP-OCR", "本地质量控制初始化错误，错误原因： " + msg);
                                }
                            });
                }

                @Override
                public void onError(OCRError error) {
                    error.printStackTrace();
                }
            }, "aip.license", application.getApplicationContext());

        } catch (WXException e) {
            e.printStackTrace();
        }
    }
}
