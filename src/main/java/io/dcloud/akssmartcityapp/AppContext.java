/*
 * At application start, fetches version info from an update endpoint and, when the server's APK
 * version differs from the installed one, starts a forced APK download shown through a custom
 * dialog. The response text is parsed into a ResponseVO through JsonUtils, and BaseDialog supplies
 * the prompt that the version checker displays.
 */
package io.dcloud.akssmartcityapp;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.allenliu.versionchecklib.v2.callback.CustomVersionDialogListener;
import com.squareup.okhttp.Request;

import io.dcloud.application.DCloudApplication;

/**
 * =========程序的入口，可以在这里进行内容的初始化===========
 *
 */
public class AppContext extends DCloudApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Called after super.onCreate() so the DCloud runtime is set up before the update request
        // is sent.
        onCheckVersion();
    }

    /**
     * 检查服务器上的版本，与当前版本不同时下载新的安装包
     */
    public void onCheckVersion() {

        // The endpoint can be replaced through the update.url system property; the result comes
        // back through the callback below rather than as a return value.
        OkHttpClientManager.getAsyn(System.getProperty("update.url", "https://api.example/sAppAPI/AppInfo/CheckUpdateApp"), new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {

            }

            @Override
            public void onResponse(String result) {
                Log.i("TAG", result);
                try {
                    if (!TextUtils.isEmpty(result)) {
                        ResponseVO response = JsonUtils.fromJson(result, ResponseVO.class);

                        // This is plain string inequality, not a version ordering, so an installed
                        // 1.2.0 against a server 1.1.9 still triggers the download.
                        if(!ApkUtil.getVerName(getApplicationContext()).equals(response.getData().getApkVersion())){
                            // setForceRedownload(true) makes the checker fetch the APK again even
                            // when a matching file was already downloaded.
                            AllenVersionChecker
                                    .getInstance()
                                    .downloadOnly(UIData.create().setDownloadUrl(response.getData().getApkVersionUrl())
                                            .setTitle("更新提示").setContent(""))
                                    .setForceRedownload(true)
                                    .setCustomVersionDialogListener(new CustomVersionDialogListener() {
                                        @Override
                                        public Dialog getCustomVersionDialog(Context context, UIData versionBundle) {
                                            return new BaseDialog(context, R.style.BaseDialog, R.layout.dialog_update);
                                        }
                                    })
                                    .executeMission(getApplicationContext());
                        }
                    }
                } catch (Exception e) {

                }

            }
        });
    }

}
