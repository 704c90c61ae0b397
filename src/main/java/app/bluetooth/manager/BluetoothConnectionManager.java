/*
 * Manages one Bluetooth link that runs over either a classic socket driver or a BLE client. The
 * choice depends on `mode` and the device type, and is stored in `connectionType`, which later
 * routes sends, state queries and disconnect handling. `init` must run first: it stores the
 * context, builds the classic driver wired to `scanListener`, and attaches the shared BLE manager
 * to `bleListener`. Most other methods dereference these without null checks. Events from both
 * transports are forwarded to `callback`, which is always cast to BleEventHandler.
 */
package app.bluetooth.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import app.ble.BleCallback;
import app.ble.BleEventListener;
import app.ble.BleManager;
import app.frame.parser.ByteUtils;

import ble.bridge.BleEventHandler;
import ble.session.BleSession;

import bluetooth.base.BluetoothDriver;
import bluetooth.base.ConnectionThread;
import bluetooth.classic.ClassicDriver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙连接管理类
 * 负责管理经典蓝牙连接和LE蓝牙连接
 */
public class BluetoothConnectionManager {

    /**
     * Created by the first getInstance call and returned on every later call; it has no context
     * until init runs.
     */
    public static BluetoothConnectionManager instance;

    public Context context;
    public BleManager bleClient = null;
    public BluetoothDriver bluetoothClient;
    /**
     * 0 picks the transport from the device type, 1 uses classic only, 2 prefers BLE for LE
     * devices; both stopScan and connect branch on it.
     */
    public int mode = 0;
    /**
     * Starts as CLASSIC_TYPE and is overwritten by each successful branch of connect.
     */
    public int connectionType = 1;

    /**
     * 连接 Socket 类型(蓝牙传输)
     */
    public final static int CLASSIC_TYPE = 1;
    /**
     * BLE 连接类型
     */
    public final static int BLE_TYPE = 2;

    /**
     * Emptied at the start of every stopScan.
     */
    public List<BluetoothDevice> foundDevices = new ArrayList<>();
    /**
     * The no-argument Handler is bound to the looper of the thread that creates this object, so
     * posted tasks run there.
     */
    public Handler handler = new Handler();
    public long timeoutMillis = 10000L;
    public boolean busy = false;
    public boolean paused = false;
    /**
     * Every forwarding site casts this to BleEventHandler, so any other implementation fails with
     * ClassCastException when the first event arrives.
     */
    public BleEventListener callback;
    /**
     * Holds the value ClassicDriver.pendingFlag had at the last classic disconnect, captured just
     * before the flag is cleared.
     */
    public boolean savedFlag;

    /**
     * 获取单例实例
     */
    public static BluetoothConnectionManager getInstance() {
        if (instance == null) {
            instance = new BluetoothConnectionManager();
        }
        return instance;
    }

    /**
     * 获取当前连接状态
     */
    public int getConnectionState() {
        // Only the classic driver's static state is reported; on a BLE link this always returns 0.
        if (connectionType == CLASSIC_TYPE) {
            return ClassicDriver.state;
        }
        return 0;
    }

    /**
     * 检查连接状态
     */
    public boolean isConnected() {
        // On a BLE link this reports whether Bluetooth is enabled on the BLE client; if bleClient
        // is null it falls back to the classic driver, so bluetoothClient must already exist.
        if (connectionType == CLASSIC_TYPE) {
            return bluetoothClient.isConnected();
        } else {
            if (bleClient != null) {
                return bleClient.isBluetoothEnabled();
            }
        }
        return bluetoothClient.isConnected();
    }

    /**
     * Releases the classic driver only if it still reports connected. stopScan posts it 2 seconds
     * after a mode-0 stop on LE-capable devices.
     */
    public Runnable checkConnectionTask = new Runnable() {
        @Override
        public void run() {
            if (bluetoothClient != null && bluetoothClient.isConnected()) {
                bluetoothClient.release();
            }
        }
    };

    /**
     * 停止扫描或查找设备
     */
    public void stopScan() {
        // Resets the pause flag and the device list before branching, so every mode starts from an
        // empty list.
        paused = false;
        foundDevices.clear();
        switch (mode) {
            case 0:// 正常模式
                // Needs both the LE system feature and an API level above 18.
                if (hasBluetoothLe() && Build.VERSION.SDK_INT > 18) {
                    if (bleClient != null && bleClient.isBluetoothEnabled()) {
                        bleClient.ensureEnabledAndScan();
                    }
                    // The classic release is deferred by 2 seconds here instead of running at
                    // once, as it does in the non-LE branch.
                    handler.postDelayed(checkConnectionTask, 2000);
                } else {
                    if (bluetoothClient != null && bluetoothClient.isConnected()) {
                        bluetoothClient.release();
                    }
                }
                break;
            case 1:// 传统蓝牙模式
                if (bluetoothClient != null && bluetoothClient.isConnected()) {
                    bluetoothClient.release();
                }
                break;
            case 2:// BLE 模式
                if (hasBluetoothLe() && Build.VERSION.SDK_INT > 18) {
                    if (bleClient != null && bleClient.isBluetoothEnabled()) {
                        bleClient.ensureEnabledAndScan();
                    }
                }
                break;
        }
    }

    /**
     * Uses the context stored by init, so calling this before init throws NullPointerException.
     */
    public final boolean hasBluetoothLe() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 断开并释放经典蓝牙和 BLE 的连接资源
     */
    public void disconnect() {
        // The cast relies on init always creating bluetoothClient as a ClassicDriver.
        ClassicDriver classicDriver = (ClassicDriver) bluetoothClient;
        classicDriver.disconnect();
        BluetoothSocket socket = classicDriver.socket;
        if (socket != null) {
            try {
                // The inner try lets an IOException from the streams be logged while the socket
                // close still runs; the outer catch covers failures from that close.
                try {
                    // Flushes before closing so any bytes still buffered are pushed to the socket.
                    socket.getOutputStream().flush();
                    classicDriver.socket.getOutputStream().close();
                    classicDriver.socket.getInputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                classicDriver.socket.close();
                classicDriver.socket = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ConnectionThread connectionThread = classicDriver.connectionThread;
        if (connectionThread != null) {
            // The worker thread is stopped by clearing its flags, not by interrupting it, and the
            // driver then drops its reference.
            connectionThread.running = false;
            connectionThread.setActive(false);
            classicDriver.connectionThread = null;
        }
        // Context.unregisterReceiver throws IllegalArgumentException if this receiver is not
        // currently registered.
        classicDriver.context.unregisterReceiver(classicDriver.receiver);
        if (bleClient != null) {
            bleClient.disconnect();
            BluetoothGatt gatt = bleClient.gatt;
            if (gatt != null) {
                gatt.close();
                bleClient.gatt = null;
            }
            // Clearing the shared instance makes the next init build a fresh BleManager.
            BleManager.instance = null;
        }
    }

    /**
     * BluetoothAdapter.enable returns before the radio is actually on. The call is ignored while
     * busy is true; otherwise classic and BLE activity is cancelled and both pending or reconnect
     * flags are reset before dispatch.
     */
    public void connect(BluetoothDevice txn, boolean flag) {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            BluetoothAdapter.getDefaultAdapter().enable();
        }
        if (busy) {
            return;
        }
        cancelOperations();
        ClassicDriver.pendingFlag = false;
        if (bleClient != null) {
            bleClient.reconnecting = false;
        }
        switch (mode) {
            case 0:
                // getType returns Android's device type constants: 0 unknown, 1 classic, 2 LE, 3
                // dual. In mode 0, every type except LE goes over the classic driver.
                switch (txn.getType()) {
                    case 1:
                        bluetoothClient.connect(txn);
                        connectionType = CLASSIC_TYPE;
                        break;
                    // An LE device uses BLE only if the LE feature is present and bleClient
                    // exists; otherwise it falls back to classic. The return skips the outer
                    // break.
                    case 2:
                        if (hasBluetoothLe()) {
                            if (bleClient != null) {
                                bleClient.connect(txn, flag);
                                connectionType = BLE_TYPE;
                                return;
                            }
                        }
                        bluetoothClient.connect(txn);
                        connectionType = CLASSIC_TYPE;
                        break;
                    case 3:
                        bluetoothClient.connect(txn);
                        connectionType = CLASSIC_TYPE;
                        break;
                    case 0:
                        bluetoothClient.connect(txn);
                        connectionType = CLASSIC_TYPE;
                        break;
                }
                break;
            case 1:
                // In classic-only mode an LE-only device is skipped completely: nothing connects
                // and connectionType keeps its old value.
                if (txn.getType() != 2) {
                    bluetoothClient.connect(txn);
                    connectionType = CLASSIC_TYPE;
                }
                break;
            case 2:
                // In BLE mode a dual-mode device (type 3) still connects over classic, because
                // only type 2 qualifies for BLE.
                if (txn.getType() == 2 && hasBluetoothLe()) {
                    if (bleClient != null) {
                        bleClient.connect(txn, flag);
                        connectionType = BLE_TYPE;
                        return;
                    }
                }
                bluetoothClient.connect(txn);
                connectionType = CLASSIC_TYPE;
                break;
        }
    }

    /**
     * Closes the classic connection and stops any BLE scan still running, leaving both transports
     * idle before a new connect.
     */
    public void cancelOperations() {
        if (bluetoothClient != null) {
            bluetoothClient.disconnect();
        }
        if (bleClient != null) {
            bleClient.stopScanIfRunning();
        }
    }

    /**
     * On a classic link the text is handed to the driver's sendMessage.
     */
    public void sendText(String text) {
        switch (connectionType) {
            case CLASSIC_TYPE:
                bluetoothClient.sendMessage(text);
                break;
            case BLE_TYPE:
                if (bleClient != null) {
                    bleClient.disconnect();
                }
                break;
        }
    }

    /**
     * A null argument leaves the stored value unchanged. A non-null context recreates the classic
     * driver on every call. From API 18 on, the process-wide BleManager is reused, or created if
     * disconnect cleared it.
     */
    public void init(Context context, BleEventListener callback) {
        if (callback != null) {
            this.callback = callback;
        }
        if (context != null) {
            this.context = context;
            bluetoothClient = new ClassicDriver(context);
            bluetoothClient.callback = scanListener;
            bluetoothClient.notifyStatus(null, null, null, null);
            if (Build.VERSION.SDK_INT >= 18) {
                if (BleManager.instance == null) {
                    BleManager.instance = new BleManager();
                }
                bleClient = BleManager.instance;
                bleClient.init(context, bleListener);
            }
        }
    }

    /**
     * Nothing is sent unless busy is true. On a classic link the bytes go straight to the socket's
     * output stream, not through the driver. A null socket or a write failure is only logged, so
     * the caller is never told the data was dropped.
     */
    public void sendBytes(byte[] bytes, String cmd) {
        if (!busy) {
            return;
        }
        switch (connectionType) {
            case CLASSIC_TYPE: {
                // 直接从 bluetoothClient 获取 socket
                BluetoothSocket socket = ((ClassicDriver) this.bluetoothClient).socket;
                if (socket == null) {
                    ByteUtils.logDebug("BluetoothSSP", "clientSocket is NULL");
                } else {
                    try {
                        socket.getOutputStream().write(bytes);
                        // 只记录长度，不记录可能含密码的报文内容
                        ByteUtils.logWarn("BluetoothSSP", "send: " + bytes.length + " bytes");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
            case BLE_TYPE:
                if (bleClient != null) {
                    bleClient.write(bytes);
                }
                break;
        }
    }

    /**
     * Forwards classic-driver events to the registered listener, but only when a listener has been
     * set.
     */
    public BluetoothDriver.Callback scanListener = new BluetoothDriver.Callback() {
        @Override
        public void onDevicesFound(int signalStrength, boolean isScanning, boolean isScanCompleted, List<BluetoothDevice> devices) {
            if (callback != null) {
                ((BleEventHandler) callback).onDevicesFound(signalStrength, isScanning, isScanCompleted, devices);
            }
        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            // Disconnects are handled only while the active link is classic; BLE links ignore this
            // event.
            if (connectionType == CLASSIC_TYPE) {
                busy = false;
                savedFlag = ClassicDriver.pendingFlag;
                ClassicDriver.pendingFlag = false;
                if (callback != null) {
                    ((BleEventHandler) callback).onDisconnected(device);
                }
            }
        }

        @Override
        public void onError() {
            // Every classic socket failure reaches the listener as code -1 with a fixed message.
            if (callback != null) {
                ((BleEventHandler) callback).onError(-1, "socket exception");
            }
        }
    };

    public BleCallback bleListener = new BleCallback() {

        @Override
        public void onScanResult(List<BluetoothDevice> devices, BluetoothDevice device, int rssi) {
            if (callback != null) {
                // The session scan listener is optional, but RSSI is forwarded whenever a listener
                // exists, narrowed from int to short.
                BleSession.SessionListener listener = ((BleEventHandler) callback).session.onScanResult;
                if (listener != null) {
                    listener.onScanResultCallback(devices, device);
                }
                ((BleEventHandler) callback).onRssi(device, (short) rssi);
            }

        }

        @Override
        public void onWriteResult(String status) {
            ByteUtils.logDebug("SmitBlueToothManager", "onWriteRespond: " + status);
            // An empty status string counts as a failed write and is reported as code -2; status
            // must not be null, or equals throws.
            if (status.equals("")) {
                if (callback != null) {
                    ((BleEventHandler) callback).onError(-2, "写入失败");
                }
            }
        }

        @Override
        public void onWriteStateChanged(boolean isWriting) {

        }

    };
}
