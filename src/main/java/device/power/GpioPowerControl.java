/*
 * Power control that sets native GPIO lines and PMIC channels to 1 for on and 0 for off. It works
 * only on the one device model that ByteUtils checks for, and it opens GPIO access once, when it
 * is constructed.
 */
package device.power;

import android.os.Build;

import app.frame.parser.ByteUtils;

import com.ixbevan.gpio.NativeLib;

public class GpioPowerControl implements PowerControl {
    public GpioPowerControl() {
        // On any other model the constructor throws a RuntimeException, so callers must check the
        // model first or catch the exception.
        if (!ByteUtils.isSM40A()) {
            throw new RuntimeException("This is " + Build.MODEL + ", NOT SM40A");
        }
        NativeLib.set_gpio_open();
    }

    @Override
    public void setAuxPower(final boolean on) {
        NativeLib.set_pmic_value(2, on ? 1 : 0);
    }

    @Override
    public void setLightPower(final boolean on) {
        NativeLib.set_gpio_value(86, on ? 1 : 0);
    }

    @Override
    public void setMainPower(final boolean on) {
        NativeLib.set_gpio_value(57, on ? 1 : 0);
    }

    @Override
    public void setSensorPower(final boolean on) {
        NativeLib.set_pmic_value(1, on ? 1 : 0);
    }

    @Override
    public void turnAllOff() {
        // Each line is switched off in turn with its own native call, in the order auxiliary,
        // sensor, main, light.
        this.setAuxPower(false);
        this.setSensorPower(false);
        this.setMainPower(false);
        this.setLightPower(false);
    }
}
