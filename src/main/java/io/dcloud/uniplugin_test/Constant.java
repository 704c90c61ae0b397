/*
 * Holds one constant, 0x100, labelled as the location permission request code.
 */
package io.dcloud.uniplugin_test;

class Constant {
    /**
     * 位置权限的请求码
     */
    static final int REQUEST_CODE_LOCATION = 0x100;
}
