/*
 * Mutable bean that pairs a scanned Bluetooth device's name with its address. Both fields stay
 * null until their setters run.
 */
package io.dcloud.uniplugin_test;

/**
 * 扫描到的蓝牙设备: 名称与地址
 */
public class BlueAddress {
    private String name;
    private String address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
