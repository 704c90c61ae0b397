package device.power;

import android.os.Build;

import app.frame.parser.ByteUtils;

import com.ixbevan.gpio.NativeLib;

public class GpioPowerControl implements PowerControl {
    /**
     * Throws on any model other than SM40A, before the GPIO is opened.
     */
    public GpioPowerControl() {
        super();
        if (!ByteUtils.isSM40A()) {
            final StringBuilder sb = new StringBuilder();
            sb.append("This is ");
            sb.append(Build.MODEL);
            sb.append(", NOT SM40A");
            throw new RuntimeException(sb.toString());
        }
        // Opened once per instance, ahead of any set_gpio_value call.
        NativeLib.set_gpio_open();
    }

    @Override
    public void setAuxPower(final boolean b) {
        NativeLib.set_pmic_value(2, b ? 1 : 0);
    }

    @Override
    public void setLightPower(final boolean b) {
        NativeLib.set_gpio_value(86, b ? 1 : 0);
    }

    @Override
    public void setMainPower(final boolean b) {
        NativeLib.set_gpio_value(57, b ? 1 : 0);
    }

    @Override
    public void setSensorPower(final boolean b) {
        NativeLib.set_pmic_value(1, b ? 1 : 0);
    }

    @Override
    public void turnAllOff() {
        // The aux and sensor PMIC outputs go off before the main and light GPIO lines.
        this.setAuxPower(false);
        this.setSensorPower(false);
        this.setMainPower(false);
        this.setLightPower(false);
    }
}
