/* Stand-in for the XXPermissions library (not served): the permission names it asks for. */
package com.hjq.permissions;

public final class Permission {
    public static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    public static final String BLUETOOTH_SCAN = "android.permission.BLUETOOTH_SCAN";
    public static final String BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT";

    public static final class Group {
        public static final String[] BLUETOOTH = {BLUETOOTH_SCAN, BLUETOOTH_CONNECT};
    }
}
