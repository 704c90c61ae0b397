/*
 * Reads the version name of the app's own installed package, returning an empty string when the
 * name is null or the package lookup fails.
 */
package io.dcloud.akssmartcityapp;

import android.content.Context;
import android.content.pm.PackageManager;

public class ApkUtil {
    /**
     * 当前安装包的版本名, 取不到时为 ""
     */
    public static String getVerName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
