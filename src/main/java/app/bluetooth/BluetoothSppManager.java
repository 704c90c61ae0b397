/*
 * Manages a Bluetooth Classic serial (RFCOMM) link to a hardware device, from discovery through
 * connection, data delivery and teardown. One broadcast receiver turns system discovery, link-drop
 * and adapter-state broadcasts into calls on the inherited callback and on the scan listener
 * reached through it. A connection attempt creates a socket and hands it to a ConnectThread; the
 * outcome, incoming data and socket closure all reach the callback as numbered messages on one
 * Handler. Fields such as socket, connectedThread, connectedDevice and connected are shared by the
 * receiver, the connect path and the handler, and each teardown path stops the reader thread
 * before the socket is closed.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import bluetooth.base.BluetoothDriver;
import bluetooth.base.ConnectThread;
import bluetooth.base.ConnectedThread;

import app.frame.parser.ByteUtils;

import app.bluetooth.manager.BluetoothConnectionManager;

import ble.bridge.BleEventHandler;

import ble.session.BleSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 使用蓝牙SSP协议，创建RFCOMM通道与硬件设备通信
 */
public class BluetoothSppManager extends BluetoothDriver {
    public Context context;
    public BluetoothAdapter adapter;
    /**
     * Accumulates devices found during the current scan; release() clears it before each new scan,
     * and the receiver adds a device only if the list does not already contain it.
     */
    public List<BluetoothDevice> devices;
    public BluetoothSocket socket;
    public BluetoothDevice connectedDevice;
    public ConnectedThread connectedThread;
    /**
     * Link state set by the connect result and cleared on any drop; isConnected() does not read
     * it.
     */
    public boolean connected = false;

    /**
     * Scan length in milliseconds handed to startScan by release(): 10 * 1000 = 10000 ms, so a
     * scan is cancelled after ten seconds.
     */
    public long discoveryTimeout = 10 * 1000L;

    /**
     * The standard Serial Port Profile UUID, used for every connect unless the name-derived tag
     * equals 0x09.
     */
    public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final UUID weChatUuid = UUID.fromString("e5b152ed-6b46-09e9-4678-665e9a972cbc");

    /**
     * Gates whether scan results are forwarded: release() sets it and disconnect() clears it, so
     * broadcasts arriving after disconnect() no longer reach the listeners.
     */
    public boolean discovering = false;
    /**
     * Static, so its value is shared by every instance; it is set when the adapter turns off or
     * the link is lost.
     */
    public static boolean turnedOff = false;
    /**
     * Static tag parsed from the device name in connect(); -1 means no tag could be read.
     */
    public static int deviceTag = -1;

    /**
     * Uses the default adapter; the receiver is inert until notifyStatus() registers it.
     */
    public BluetoothSppManager(Context context) {
        this.context = context;
        devices = new ArrayList<>();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                ByteUtils.logWarn("BluetoothSSP", "Discovery Started...");
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                // Scan completion reaches the listener only when a scan was started through
                // release(), the outer manager is not stopped and a callback is set.
                if (callback != null && discovering) {
                    BluetoothConnectionManager manager = callback.getOuter();
                    if (!manager.stopped) {
                        if (manager.getCallback() != null) {
                            // The manager's scanFinished flag is set before the listener is
                            // notified, so the listener already sees the manager in its finished
                            // state.
                            manager.scanFinished = true;
                            BleSession.ScanListener scanListener = ((BleEventHandler) manager.getCallback()).session.scanListener;
                            if (scanListener != null) {
                                scanListener.onScanFinished(devices);
                            }
                        }
                    }
                }
                ByteUtils.logWarn("BluetoothSSP", "Discovery Finished");
            } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice result = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Signal strength in dBm as a short, read from the intent extras of this
                // ACTION_FOUND broadcast.
                short rssi_dbm = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);

                ByteUtils.logWarn("BluetoothSSP", "Find -- name: " + result.getName() + " addr: " + result.getAddress());
                // A device seen again in the same scan does not trigger onDeviceFound a second
                // time, but the RSSI report below still runs for it.
                if (!devices.contains(result)) {
                    devices.add(result);
                    if (callback != null && discovering && callback.getOuter().getCallback() != null) {
                        BleSession.ScanListener scanListener = ((BleEventHandler) callback.getOuter().getCallback()).session.scanListener;
                        if (scanListener != null) {
                            scanListener.onDeviceFound(devices, result);
                        }
                    }
                }

                // RSSI is forwarded on every sighting, repeats included, so a listener can follow
                // signal changes during a scan.
                if (callback != null && discovering) {
                    if (callback.getOuter().getCallback() != null) {
                        callback.getOuter().getCallback().onRssi(result, rssi_dbm);
                    }
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                // Only the drop of the connected device ends the link; other devices are ignored.
                BluetoothDevice dropped = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (dropped != null && !dropped.equals(connectedDevice)) {
                    return;
                }
                if (connectedThread != null) {
                    connectedThread.running = false;
                    connectedThread.cancel(false);
                    connectedThread = null;
                }
                connected = false;
                // The device is kept in a local before the field is cleared, so the callback still
                // learns which device dropped.
                BluetoothDevice bluetoothDevice = connectedDevice;
                connectedDevice = null;
                if (callback != null) {
                    callback.onDisconnected(bluetoothDevice);
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing state extra yields -1, which matches neither case, so the broadcast is
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        ByteUtils.logVerbose("BluetoothSSP", "Bluetooth: STATE_ON");
                        if (callback != null) {
                            callback.onStateChanged(1000, adapter.isEnabled(), connected, devices);
                        }
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        ByteUtils.logVerbose("BluetoothSSP", "Bluetooth: STATE_OFF");

                        turnedOff = true;

                        // The reader thread is stopped before sendMessage closes the socket it
                        // reads from.
                        if (connectedThread != null) {
                            connectedThread.running = false;
                            connectedThread.cancel(false);
                            connectedThread = null;
                        }
                        // The link is down with the adapter: sendMessage closes the socket.
                        connected = false;
                        sendMessage(null);

                        // 断开当前连接
                        if (callback != null) {
                            // connectedDevice is passed without being cleared here, unlike the
                            // ACL-disconnect path.
                            callback.onDisconnected(connectedDevice);
                        }

                        // 通知状态改变
                        if (callback != null) {
                            callback.onStateChanged(1000, adapter.isEnabled(), connected, devices);
                        }

                        break;
                }
            } else {
                ByteUtils.logWarn("BluetoothSSP", "Discovery get unknown result");
            }
        }
    };

    /**
     * Registers stateReceiver for five broadcasts, then ensures the adapter is on; it must run
     * before release() or connect(), or their results are never reported.
     */
    @Override
    public void notifyStatus(String major, String minor, String serviceNo, String charNo) {
        // 扫描状态变化
        IntentFilter discoveryStartedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        // The same receiver instance is registered once per action, so a single receiver
        // dispatches all five broadcasts through the if-chain above.
        context.registerReceiver(stateReceiver, discoveryStartedFilter);

        IntentFilter discoveryFinishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(stateReceiver, discoveryFinishedFilter);

        // 设备发现
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(stateReceiver, filter);

        // 设备断开信号
        IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(stateReceiver, filter2);

        // 蓝牙状态改变
        IntentFilter filter3 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, filter3);

        // 通知状态
        if (!adapter.isEnabled()) {
            adapter.enable();
        } else {
            if (callback != null) {
                callback.onStateChanged(1000, adapter.isEnabled(), connected, devices);
            }
        }
    }

    @Override
    public boolean isConnected() {
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public void release() {
        // Set before the adapter check, so it stays true even when the adapter is disabled and no
        // scan starts.
        discovering = true;

        if (adapter.isEnabled()) {
            // 已开启状态
            // Only the running discovery is stopped; discovering stays set for this new scan.
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }

            // 清空之前的结果
            devices.clear();

            // 开始扫描
            startScan(discoveryTimeout);
        } else {
            ByteUtils.logDebug("BluetoothSSP", "bluetooth is not enable");
        }
    }

    /**
     * Restarts discovery and schedules its cancellation on the handler; the finished broadcast
     * from that cancellation is what reports the scan result.
     */
    public final void startScan(long timeout) {
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        adapter.startDiscovery();
        // After timeout milliseconds the discovery is cancelled, which triggers
        // ACTION_DISCOVERY_FINISHED and onScanFinished. An earlier scan's pending cancel is
        // dropped, so it cannot end this one early.
        handler.removeCallbacks(cancelDiscoveryTask);
        handler.postDelayed(cancelDiscoveryTask, timeout);
    }

    /**
     * Cancels discovery only if it is still running, so a scan that already ended is not
     * disturbed.
     */
    public Runnable cancelDiscoveryTask = new Runnable() {
        @Override
        public void run() {
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        }
    };

    @Override
    public void disconnect() {
        discovering = false;

        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }

    @Override
    public void sendMessage(String msg) {
        try {
            if (socket != null) {
                // 关闭读取线程
                if (connectedThread != null) {
                    connectedThread.running = false;
                    connectedThread.cancel(false);
                }

                // Stream-closing errors are caught separately so that socket.close() still runs
                // after a failed flush or close.
                try {
                    socket.getOutputStream().flush();
                    socket.getOutputStream().close();
                    socket.getInputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                socket.close();
                // Cleared so that repeated calls and the handler's close path skip an already
                // closed socket.
                socket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean connect(BluetoothDevice device) {
        boolean result;

        // Any running discovery is cancelled before connecting, and the scan flag is cleared so
        // late results are no longer forwarded. sendMessage closes a socket and reader thread
        // still open from an earlier connect.
        disconnect();
        sendMessage(null);
        // 获取连接通道
        BluetoothDevice remoteDevice = adapter.getRemoteDevice(device.getAddress());
        connectedDevice = remoteDevice;

        String name = remoteDevice.getName();
        UUID uuid = sppUuid;
        try {
            // Reset first so that a tag from a previous connect cannot carry over when this name
            // yields none.
            deviceTag = -1;

            String flag = "";
            try {
                // Reads the eighth character from the end: for the name "ABCD91234567" (12
                // characters) substring(4, 5) is "9", giving tag 9 and weChatUuid, while "-" in
                // that place gives 0x0a. A name shorter than eight characters, or a null name,
                // throws inside the outer try and leaves the tag at -1.
                flag = name.substring(name.length() - 8, name.length() - 7);
                if (flag.equals("-")) {
                    deviceTag = 0x0a;
                } else {
                    deviceTag = Integer.valueOf(flag);
                }
            } catch (NumberFormatException e) {
                ByteUtils.logDebug("BluetoothSSP", "get TAG fail ! tag = " + flag);
            }

            ByteUtils.logWarn("BluetoothSSP", "flag: " + deviceTag);

            // Only tag 0x09 switches to weChatUuid; every other tag, and -1, keeps sppUuid.
            if (deviceTag != -1) {
                if (deviceTag == 0x09) {
                    uuid = weChatUuid;
                    ByteUtils.logWarn("BluetoothSSP", "use we_chat uuid");
                } else {
                    uuid = sppUuid;
                    ByteUtils.logWarn("BluetoothSSP", "use normal uuid");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ByteUtils.logInfo("BluetoothSSP", "Create Insecure socket");
            // An insecure socket is tried first, and only its IOException leads to the secure
            // variant.
            socket = remoteDevice.createInsecureRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            ByteUtils.logInfo("BluetoothSSP", "Create Insecure socket failed");
            e.printStackTrace();

            try {
                ByteUtils.logInfo("BluetoothSSP", "Create Secure socket");
                socket = remoteDevice.createRfcommSocketToServiceRecord(uuid);
            } catch (Exception e1) {
                ByteUtils.logInfo("BluetoothSSP", "Create Secure socket failed");
                e1.printStackTrace();
                socket = null;
                // Posting 0x04 makes the handler report onSocketClosed for the failed attempt, in
                // addition to the false return value.
                Message msg = new Message();
                msg.what = 0x04;
                handler.sendMessage(msg);
            }

        }

        // ConnectThread receives the socket and reports back through connectListener.
        if (socket != null) {
            ConnectThread thread = new ConnectThread(socket);
            thread.listener = connectListener;
            thread.start();
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Receives the outcome of ConnectThread and converts it into handler messages, setting
     * connected as it does.
     */
    public ConnectThread.ConnectListener connectListener = new ConnectThread.ConnectListener() {

        @Override
        public void onConnectResult(BluetoothSocket socket, boolean result) {
            try {
                if (result) {
                    // The reader thread is started before the success message is posted, so data
                    // can flow as soon as onConnected is delivered.
                    connectedThread = new ConnectedThread(socket, handler);
                    connectedThread.start();

                    Message msg = new Message();
                    msg.what = 0x01;
                    msg.obj = true;
                    connected = true;
                    handler.sendMessage(msg);
                } else {
                    connected = false;
                    Message msg = new Message();
                    msg.what = 0x04;
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();

                // If starting the reader fails, the outcome is reported as message 0x01 with obj
                // false, which the handler turns into onError instead of onSocketClosed.
                Message msg = new Message();
                msg.what = 0x01;
                connected = false;
                msg.obj = false;
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * creates this object, and every callback below runs there.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Connection result: obj holds a Boolean, and true selects connectedDevice for
                // onConnected while false leads to onError.
                case 0x01:
                    boolean ret = (boolean) msg.obj;
                    if (callback != null) {
                        BluetoothDevice bluetoothDevice = ret ? connectedDevice : null;
                        // Only connection type 1 is handled; for it, busy is set on both success
                        // and failure.
                        if (callback.getOuter().getConnectionType() == 1) {
                            callback.getOuter().busy = true;
                            if (bluetoothDevice != null) {
                                if (callback.getOuter().getCallback() != null) {
                                    callback.getOuter().getCallback().onConnected(bluetoothDevice);
                                }
                            } else {
                                if (callback.getOuter().getCallback() != null) {
                                    callback.getOuter().getCallback().onError(-1, "socket exception");
                                }
                            }
                        }
                    }

                    break;
                // Incoming data: obj holds the byte buffer, which is forwarded with the current
                // connectedDevice to the outer callback when the connection type is 1.
                case 0x02:
                    int len = msg.arg1;
                    byte[] buf = (byte[])msg.obj;

                    if (callback != null) {
                        BluetoothDevice bluetoothDevice = connectedDevice;
                        if (callback.getOuter().getConnectionType() == 1 && callback.getOuter().getCallback() != null) {
                            callback.getOuter().getCallback().onDataReceived(buf, bluetoothDevice);
                        }
                    }

                    break;
                // Link lost: performs the same teardown as the adapter-off branch of the receiver,
                // then reports the disconnect.
                case 0x03:
                    if (connectedThread != null) {
                        connectedThread.running = false;
                        connectedThread.cancel(false);
                        connectedThread = null;
                    }

                    turnedOff = true;
                    // The link is lost: sendMessage closes the socket.
                    connected = false;
                    sendMessage(null);

                    if (callback != null) {
                        callback.onDisconnected(connectedDevice);
                    }

                    break;
                // Socket closed or connect failed: stops the reader and closes any open socket,
                // then calls onSocketClosed whether or not a socket was open.
                case 0x04:
                    if (socket != null) {
                        try {
                            if (connectedThread != null) {
                                connectedThread.running = false;
                                connectedThread.cancel(false);
                                connectedThread = null;
                            }

                            socket.close();
                            socket = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (callback != null) {
                        callback.onSocketClosed();
                    }

                    break;
            }
        }
    };
}
