package device.power;

/**
 * Every call overwrites the whole LED mask, so switching one output also clears the others.
 */
public class LedPowerControl implements PowerControl {
    public LedPowerControl() {
        super();
        // Starts with all bits cleared.
        this.writeLedBits(false, false, false);
    }

    // writes a 3-bit LED mask (4, 2, 1) to the LED device node
    public final void writeLedBits(final boolean b, final boolean b2, final boolean b3) {
        // Example: b and b3 true gives 4 | 1 = 5, written as "echo 5".
        int n = 0;
        if (b) {
            n = (0x0 | 0x4);
        }
        int n2 = n;
        if (b2) {
            n2 = (n | 0x2);
        }
        try {
            int n3 = n2;
            if (b3) {
                n3 = (n2 | 0x1);
            }
            final String[] cmd = {"/system/bin/sh", "-c", new StringBuilder().append("echo ").append(n3).append(" >/dev/sm41_pos_leds_dev").toString()};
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
    public void setAuxPower(final boolean b) {
        this.writeLedBits(b, false, false);
    }

    @Override
    public void setLightPower(final boolean b) {
        this.writeLedBits(false, b, b);
    }

    @Override
    public void setMainPower(final boolean b) {
        this.writeLedBits(false, false, b);
    }

    @Override
    public void setSensorPower(final boolean b) {
        this.writeLedBits(false, b, false);
    }

    @Override
    public void turnAllOff() {
        this.writeLedBits(false, false, false);
    }
}
