/*
 * Passes each LE scan result to the manager's handler as message 6, carrying the device and its
 * signal strength. Results are therefore processed on the handler's thread, and the raw scan
 * record bytes are not passed on.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Message;

public class LeScanHandler implements BluetoothAdapter.LeScanCallback {
    public final BleManager manager;

    public LeScanHandler(final BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onLeScan(final BluetoothDevice obj, final int arg1, final byte[] array) {
        final Message obtainMessage = this.manager.handler.obtainMessage();
        obtainMessage.what = 6;
        obtainMessage.obj = obj;
        obtainMessage.arg1 = arg1;
        this.manager.handler.sendMessage(obtainMessage);
    }
}
