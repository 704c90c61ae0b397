/* Stand-in for the OCR camera helper (not served): its native quality-control model is absent. */
package com.baidu.ocr.ui.camera;

import android.content.Context;

public class CameraNativeHelper {
    public interface CameraNativeInitCallback {
        void onError(int errorCode, Throwable e);
    }

    public static void init(Context context, String license, CameraNativeInitCallback callback) {
        callback.onError(10, new UnsatisfiedLinkError("no native model"));
    }
}
