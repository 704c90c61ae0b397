package device.power;

/**
 * Every call overwrites the whole LED mask, so switching one output also clears the others.
 */
public class LedPowerControl implements PowerControl {
    public LedPowerControl() {
        // Starts with all bits cleared.
        this.writeLedBits(false, false, false);
    }

    // writes a 3-bit LED mask (4, 2, 1) to the LED device node
    public final void writeLedBits(final boolean auxOn, final boolean sensorOn, final boolean mainOn) {
        // Example: auxOn and mainOn true gives 4 | 1 = 5, written as "echo 5".
        int mask = 0;
        if (auxOn) {
            mask |= 0x4;
        }
        if (sensorOn) {
            mask |= 0x2;
        }
        try {
            if (mainOn) {
                mask |= 0x1;
            }
            final String[] cmd = {"/system/bin/sh", "-c", "echo " + mask + " >/dev/sm41_pos_leds_dev"};
            // The write is waited for and the process released, so no handle or pipe is left;
            // failures are only printed.
            Process process = Runtime.getRuntime().exec(cmd);
            process.waitFor();
            process.destroy();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setAuxPower(final boolean on) {
        this.writeLedBits(on, false, false);
    }

    @Override
    public void setLightPower(final boolean on) {
        this.writeLedBits(false, on, on);
    }

    @Override
    public void setMainPower(final boolean on) {
        this.writeLedBits(false, false, on);
    }

    @Override
    public void setSensorPower(final boolean on) {
        this.writeLedBits(false, on, false);
    }

    @Override
    public void turnAllOff() {
        this.writeLedBits(false, false, false);
    }
}
