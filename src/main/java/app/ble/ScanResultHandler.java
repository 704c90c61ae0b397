/*
 * Collects devices from newer-API scan results into the manager's shared list and passes each
 * result to the scan listener, if one is set.
 */
package app.ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import app.bluetooth.manager.ScanResultListener;

public class ScanResultHandler extends ScanCallback {
    public final BleManager manager;

    public ScanResultHandler(final BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onScanResult(final int n, final ScanResult scanResult) {
        // The contains check keeps each device in the list only once, but the listener still gets
        // every result with its latest signal strength.
        if (!this.manager.devices.contains(scanResult.getDevice())) {
            this.manager.devices.add(scanResult.getDevice());
        }
        if (this.manager.scanListener != null) {
            ((ScanResultListener) this.manager.scanListener).onScanResult(this.manager.devices, scanResult.getDevice(), scanResult.getRssi());
        }
    }
}
