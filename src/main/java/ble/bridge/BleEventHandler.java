/*
 * Turns Bluetooth LE events into state changes on a PosBridge and calls to its callbacks. A
 * connect marks the bridge ready and then either reports the device as connected or starts a
 * handshake with sendStart. Incoming bytes are logged as hex and queued in the card reader's frame
 * lists. A disconnect resets every flag and pending task list before reporting. Most events do
 * nothing while the bridge has no callback.
 */
package ble.bridge;

import android.bluetooth.BluetoothDevice;

import app.ble.BleEventListener;
import app.frame.parser.ByteUtils;
import app.frame.parser.DeviceQueue;

import java.util.List;

public class BleEventHandler implements BleEventListener {
    public final PosBridge connector;

    public BleEventHandler(final PosBridge connector) {
        this.connector = connector;
    }

    public void onConnected(final BluetoothDevice device) {
        if (this.connector.callback != null) {
            this.connector.connectedDevice = device;
            PosBridge.setReady(this.connector, true);
            // Only device type 0 goes on past the ready flag; other types stay ready but are not
            // reported as connected here.
            if (this.connector.deviceType == 0) {
                try {
                    // A state of -1, or an exception on the next line, skips the handshake and
                    // reports the device as connected right away.
                    if (this.connector.bluetoothController.connectState() == -1) {
                        PosBridge.setConnected(this.connector, true);
                        this.connector.callback.onDeviceConnected(device);
                        return;
                    }
                    // On this path the connected flag and the onDeviceConnected call are left to
                    // the code that handles the start exchange.
                    this.connector.sendStart();
                }
                catch (Exception ex) {
                    PosBridge.setConnected(this.connector, true);
                    this.connector.callback.onDeviceConnected(device);
                }
            }
        }
    }

    public void onDataReceived(final byte[] array, final BluetoothDevice bluetoothDevice) {
        final StringBuilder builder = new StringBuilder("");
        final String hexData;
        if (array != null && array.length > 0) {
            for (int i = 0; i < array.length; i++) {
                // Masking with 0xff keeps negative bytes positive, and one-digit values get a
                // leading zero. For example, byte 0x0A gives "a", which is written as "0a".
                final String hex = Integer.toHexString(array[i] & 0xff);
                if (hex.length() < 2) {
                    builder.append(0);
                }
                builder.append("" + hex);
            }
            hexData = builder.toString();
        } else {
            // For null or empty input the log shows "null", but the array is still queued below.
            hexData = null;
        }
        ByteUtils.logError(this.connector.logTag, "get data :         " + hexData);
        final DeviceQueue cardReader = this.connector.cardReader;
        // only the first queued frame is filtered right away
        if (cardReader.frames.size() == 0) {
            cardReader.frames.add(array);
            cardReader.devices.add(null);
            cardReader.frameFilter.filter(cardReader.frames.get(0), cardReader.devices.get(0));
            return;
        }
        cardReader.frames.add(array);
        cardReader.devices.add(null);
    }

    public void onDevicesFound(final int signalStrength, final boolean isScanning, final boolean isScanCompleted, final List<BluetoothDevice> devices) {
    }

    public void onDisconnected(final BluetoothDevice bluetoothDevice) {
        if (this.connector.callback != null) {
            PosBridge.setConnecting(this.connector, false);
            PosBridge.setConnected(this.connector, false);
            PosBridge.setReady(this.connector, false);
            this.connector.connectedDevice = null;
            PosBridge.setUpdating(this.connector, false);
            this.connector.textBuffer = "";
            PosBridge.setPending(this.connector, false);
            this.connector.taskIndex = 0;
            this.connector.taskItems.clear();
            this.connector.taskCommands.clear();
            this.connector.taskResponses.clear();
            // If the bridge was still waiting when the link dropped, error -3 with a fixed message
            // is reported in place of the disconnect callback.
            if (!this.connector.waiting) {
                this.connector.callback.onDeviceDisconnected(bluetoothDevice);
                return;
            }
            this.connector.callback.onError(-3, "\u8ba4\u8bc1\u5931\u8d25");
        }
    }

    public void onError(final int i, final String str) {
        // The connecting flag is cleared even when no callback is set.
        PosBridge.setConnecting(this.connector, false);
        if (this.connector.callback != null) {
            this.connector.callback.onError(i, str);
        }
    }

    public void onRssi(final BluetoothDevice device, final short n) {
        if (this.connector.connectionListener != null) {
            this.connector.connectionListener.onRssi(device, n);
        }
    }
}
