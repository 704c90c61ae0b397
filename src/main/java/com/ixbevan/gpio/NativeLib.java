/*
 * Native GPIO and PMIC entry points, whose JNI library is loaded only when ByteUtils.isSM40A()
 * returns true.
 */
package com.ixbevan.gpio;

import app.frame.parser.ByteUtils;

public class NativeLib {
	static {
		if (ByteUtils.isSM40A()) {
			System.loadLibrary("extgpio_jni");
		}
	}

	public static native void set_pmic_value(int value1, int value2);
	public static native int set_gpio_open();
	public static native void set_gpio_value(int fd, int value);
}
