/*
 * Drives one USB device chosen by vendor ID: usbReceiver reacts to attach, permission and detach
 * broadcasts, ensurePermission picks interface 0 and asks for access, and connect opens the
 * device, claims the interface and finds bulk OUT and IN endpoints for write and read. The fields
 * device, usbInterface, connection, epIn and epOut hold that state, and disconnect clears it.
 * Status goes to PosBridge through the listener, so any non-null listener must be a
 * PosBridge.DeviceListener. usbManager must be assigned before ensurePermission or connect runs.
 */
package usb.driver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import app.frame.parser.ByteUtils;
import device.transport.UsbApduChannel;
import device.transport.UsbListener;

import app.text.StringConcat;

import ble.bridge.PosBridge;

public abstract class UsbDeviceDriver {
	public UsbListener listener;
	public Context context;
	public int vendorId;
	public UsbManager usbManager;
	public UsbDevice device;
	public UsbEndpoint epOut;
	public UsbEndpoint epIn;
	public UsbDeviceConnection connection;
	public PendingIntent permissionIntent;
	public UsbInterface usbInterface;

	public UsbDeviceDriver(int vendorId, Context context, UsbListener listener) {
		this.vendorId = vendorId;
		this.context = context;
		this.listener = listener;
	}
	
	/**
	 * Status is reported only if a connection existed, but every field is nulled anyway, so read
	 * and write then return -1 until the next connect.
	 */
	public void disconnect() {
		if (connection != null) {
			if (usbInterface != null)
				connection.releaseInterface(usbInterface);
			connection.close();
			if (listener != null) {
				PosBridge.setConnected(((PosBridge.DeviceListener) listener).bridge, false);
				PosBridge.setReady(((PosBridge.DeviceListener) listener).bridge, false);
			}
		}
		connection = null;
		usbInterface = null;
		device = null;
		epIn = null;
		epOut = null;
	}
	
	/**
	 * Returns true only when a device is set, has an interface and already has permission.
	 * Otherwise it returns false, and when permission is missing the request is sent
	 * asynchronously and connect runs later from usbReceiver once access is granted.
	 */
	public boolean ensurePermission() {
		if (device == null) {
			ByteUtils.logWarn("USB", "没有找到设备");
			return false;
		}
		// If the device has no interfaces, usbInterface keeps whatever value it already had.
		if (device.getInterfaceCount() > 0) {
			UsbInterface intf = device.getInterface(0);
			ByteUtils.logVerbose("USB", "0intf=" + intf);
			usbInterface = intf;
		}
		if (usbInterface == null) {
			if (listener != null)
				PosBridge.setConnected(((PosBridge.DeviceListener) listener).bridge, false);
			ByteUtils.logVerbose("USB", "没有找到接口");
			return false;
		}
		if (!usbManager.hasPermission(device)) {
			// The action string must match the one usbReceiver checks, or the grant is never
			// handled.
			permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
			usbManager.requestPermission(device, permissionIntent);
			return false;
		}
		return true;
	}
	
	/**
	 * Expects device and usbInterface to be set, normally by ensurePermission.
	 */
	public void connect() {
		UsbDeviceConnection mDeviceConnection = usbManager.openDevice(device);
		if (mDeviceConnection == null) {
			if (listener != null) {
				PosBridge.setConnected(((PosBridge.DeviceListener) listener).bridge, false);
			}
			return;
		}
		// With force set to true, Android detaches any kernel driver holding the interface before
		// claiming it.
		if (!mDeviceConnection.claimInterface(usbInterface, true)) {
			if (listener != null) {
				PosBridge.setConnected(((PosBridge.DeviceListener) listener).bridge, false);
			}
			mDeviceConnection.close();
			return;
		}
		ByteUtils.logVerbose("USB", "找到接口");
		// From here the connection is stored, so disconnect closes it even if the endpoint checks
		// below fail.
		connection = mDeviceConnection;
		final UsbInterface intf = usbInterface;
		if (intf.getEndpointCount() < 1) {
			if (listener != null) {
				PosBridge.setConnected(((PosBridge.DeviceListener) listener).bridge, false);
			}
			return;
		}
		for (int i = 0; i < intf.getEndpointCount(); ++i) {
			final UsbEndpoint usbEndpoint = intf.getEndpoint(i);
			ByteUtils.logError("USB", StringConcat.newBuilder("usbEndpoint.getType()=")
					.append(usbEndpoint.getType())
					.append(".usbEndpoint.getDirection()=")
					.append(usbEndpoint.getDirection()).toString());
			// Type 2 is a bulk endpoint, and direction 0 is host-to-device (OUT) while 128 (0x80)
			// is device-to-host (IN). For example, endpoints 0x01 and 0x81 fill epOut and epIn,
			// and a later endpoint of the same kind replaces an earlier one.
			if (usbEndpoint.getType() == 2 && usbEndpoint.getDirection() == 0) {
				epOut = usbEndpoint;
				usbInterface = intf;
				ByteUtils.logError("USB", "epOut");
			}
			if (usbEndpoint.getType() == 2 && usbEndpoint.getDirection() == 128) {
				epIn = usbEndpoint;
				usbInterface = intf;
				ByteUtils.logError("USB", "epInt");
			}
		}
		// If either direction is missing, no status is reported and the bridge state stays as it
		// was.
		if (epOut == null || epIn == null) {
			return;
		}
		// This cast requires the concrete driver to be a UsbApduChannel, or a ClassCastException
		// is thrown.
		UsbApduChannel usbApduChannel = (UsbApduChannel) this;
		if (listener != null) {
			// The bridge is marked connected and ready before its session is restarted.
			PosBridge.setConnected(((PosBridge.DeviceListener) listener).bridge, true);
			PosBridge.setReady(((PosBridge.DeviceListener) listener).bridge, true);
			PosBridge.restartSession(((PosBridge.DeviceListener) listener).bridge);
		}
	}
	
	/**
	 * Returns the bulkTransfer result, or -1 when there is no open connection or OUT endpoint.
	 */
	public int write(byte[] out, int offset, int sendLength) {
		if (connection != null && epOut != null)
			return connection.bulkTransfer(epOut, out, offset, sendLength);
		ByteUtils.logDebug("USB", "mDeviceConnection == null || epOut == null");
		return -1;
	}
	
	public int read(byte[] in, int offset, int recvLength) {
		if (connection != null && epIn != null)
			return connection.bulkTransfer(epIn, in, offset, recvLength);
		ByteUtils.logDebug("USB", "mDeviceConnection == null || epIn == null");
		return -1;
	}
	
    /**
     * Must be registered by the owner for the permission and USB attach, detach and state actions.
     */
    public final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
			ByteUtils.logVerbose("USB", "intent=" + intent);
            final String action = intent.getAction();
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                // This locks the receiver object itself, so overlapping permission callbacks run
                // one at a time.
                synchronized (this) {
					// "device" and "permission" are the UsbManager extras for the device and the
					// grant flag.
					final UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
					if (intent.getBooleanExtra("permission", false)) {
						if (device != null) {
							UsbDeviceDriver.this.device = device;
							UsbDeviceDriver.this.connect();
						}
					} else
						ByteUtils.logVerbose("USB", "permission denied for device " + device);
                }
            } else {
                // USB state changes are only logged.
                if ("android.hardware.usb.action.USB_STATE".equals(action))
                    ByteUtils.logVerbose("USB", "connected= " + intent.getExtras().getBoolean("connected"));
                else {
                    if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
                        final UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
						ByteUtils.logWarn("USB", "USB已连接:" + device);
						// Only the configured vendor ID is adopted, and connect runs here only if
						// permission is already held; otherwise it waits for the permission
						// broadcast.
						if (device.getVendorId() == UsbDeviceDriver.this.vendorId) {
							UsbDeviceDriver.this.device = device;
							ByteUtils.logVerbose("USB", "找到设备");
							if (UsbDeviceDriver.this.ensurePermission())
								UsbDeviceDriver.this.connect();
                        }
                    } else {
                        // Disconnects only when the driver's own device is detached.
                        if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                            final UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
							ByteUtils.logWarn("USB", "USB断开连接:" + device);
							if (device != null && device.equals(UsbDeviceDriver.this.device))
								disconnect();
                        }
                    }
                }
            }
        }
    };
}
