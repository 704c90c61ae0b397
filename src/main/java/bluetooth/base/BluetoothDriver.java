/*
 * Declares the operations a Bluetooth driver must provide (connect, disconnect, release, status
 * query, message sending and status notification) plus an empty nested Callback type for the
 * public callback field.
 */
package bluetooth.base;

import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth Core Driver Class
 */
public abstract class BluetoothDriver {
	public Callback callback;

	public abstract boolean connect(BluetoothDevice device);
	public abstract void disconnect();
	public abstract void release();
	public abstract boolean isConnected();
	public abstract void sendMessage(String message);
	
	public abstract void notifyStatus(String action, String type, String reason, String message);
	
	public static interface Callback {
	}
}
