/*
 * Stand-in for the version-check library (not served). executeMission shows the dialog that the
 * listener gives, then downloads the file at the URL into the app's cache folder.
 */
package com.allenliu.versionchecklib.v2.builder;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.allenliu.versionchecklib.v2.callback.CustomVersionDialogListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DownloadBuilder {
    private final UIData uiData;
    private boolean forceRedownload;
    private CustomVersionDialogListener dialogListener;
    private Dialog dialog;
    private File downloaded;

    public DownloadBuilder(UIData uiData) {
        this.uiData = uiData;
    }

    public DownloadBuilder setForceRedownload(boolean forceRedownload) {
        this.forceRedownload = forceRedownload;
        return this;
    }

    public DownloadBuilder setCustomVersionDialogListener(CustomVersionDialogListener listener) {
        this.dialogListener = listener;
        return this;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public File getDownloaded() {
        return downloaded;
    }

    public void executeMission(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (dialogListener != null) {
                dialog = dialogListener.getCustomVersionDialog(context, uiData);
                dialog.show();
            }
        });
        File target = new File(context.getCacheDir(), "update.apk");
        if (target.exists() && !forceRedownload) {
            downloaded = target;
            return;
        }
        // Unlike the library, this stub shows no download notification, never starts an install
        // and only logs a failure.
        new Thread(() -> {
            try (InputStream in = new URL(uiData.getDownloadUrl()).openStream();
                 OutputStream out = new FileOutputStream(target)) {
                in.transferTo(out);
                downloaded = target;
                Log.i("VersionChecker", "downloaded " + target.length() + " bytes");
            } catch (Exception e) {
                Log.e("VersionChecker", "download failed", e);
            }
        }).start();
    }
}
