/*
 * Stand-in for the OCR service SDK and its licence server (neither can be had). The token request
 * always refuses: without the licence file it says so, and with one no server grants a token.
 */
package com.baidu.ocr.sdk;

import android.content.Context;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;

import java.io.InputStream;

public class OCR {
    private static OCR instance;

    public static synchronized OCR getInstance(Context context) {
        if (instance == null) {
            instance = new OCR();
        }
        return instance;
    }

    public void initAccessToken(OnResultListener<AccessToken> listener, String licenseFile, Context context) {
        try (InputStream in = context.getAssets().open(licenseFile)) {
            listener.onError(new OCRError("licence server unreachable: no token is granted"));
        } catch (Exception e) {
            listener.onError(new OCRError("licence file " + licenseFile + " not found"));
        }
    }

    public String getLicense() {
        return null;
    }
}
