/*
 * Turns on notifications for the manager's notify characteristic by writing the enable value to
 * each of its descriptors, then reports the outcome through onNotifyEnabled. Each write is retried
 * every 20 ms for up to one second while the GATT refuses it. After a write is accepted, the
 * descriptor's value is polled the same way. The thread running it blocks for all of this waiting.
 */
package app.ble;

import android.bluetooth.BluetoothGattDescriptor;

import app.frame.parser.ByteUtils;

import java.util.Arrays;
import java.util.List;

public class DescriptorNotifier implements Runnable {
    public final BleManager manager;

    public DescriptorNotifier(final BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        final List<BluetoothGattDescriptor> descriptors = this.manager.notifyCharacteristic.getDescriptors();
        // With no descriptors there is nothing to enable, so failure is reported at once.
        if (descriptors == null || descriptors.size() <= 0) {
            this.manager.onNotifyEnabled(false);
            return;
        }
        boolean enabled = false;
        for (final BluetoothGattDescriptor descriptor : descriptors) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            final long currentTimeMillis = System.currentTimeMillis();
            boolean written;
            // retry the write for up to one second while the GATT is busy
            while (!(written = this.manager.gatt.writeDescriptor(descriptor)) && System.currentTimeMillis() - currentTimeMillis < 1000L) {
                ByteUtils.logDebug("BluetoothBle", "write descriptor busy");
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            // If a write is still refused after one second, its confirmation is skipped and the
            // loop moves on to the next descriptor.
            if (written) {
                ByteUtils.logDebug("BluetoothBle", "write descriptor success");
                // wait up to one second for the descriptor to hold the notification value
                final long confirmStart = System.currentTimeMillis();
                while (System.currentTimeMillis() - confirmStart < 1000L) {
                    if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        // This can fire once for each confirmed descriptor. The false report after
                        // the loop happens only when none was confirmed.
                        this.manager.onNotifyEnabled(true);
                        enabled = true;
                        break;
                    }
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException ex2) {
                        ex2.printStackTrace();
                    }
                }
            }
        }
        if (!enabled) {
            this.manager.onNotifyEnabled(false);
        }
    }
}
