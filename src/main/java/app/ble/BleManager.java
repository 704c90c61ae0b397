/*
 * Manages one Bluetooth LE link: it scans for devices, connects a GATT client, finds a write and a
 * notify characteristic, and sends data in slices with timed resends. Stack callbacks are turned
 * into Messages on the handler, which updates the writing and timedOut flags and forwards each
 * event to the BleCallback. The expected order is init, then a scan, then connect, which ends in
 * onConnected with the device or with null. write only sends data after that connection succeeds.
 * The inherited gatt, device, adapter, context and characteristic fields are shared by the scan,
 * connect, write and callback paths.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;

import app.frame.parser.ByteUtils;
import ble.session.ByteEncoder;

public class BleManager extends BleBase {

    /**
     * ensureEnabledAndScan and stopScanIfRunning call the scan methods through this reference
     * rather than through this.
     */
    public static BleManager instance;

    private static final String TAG = "BluetoothBle";

    private static final int MSG_CONNECTION = 1;
    private static final int MSG_WRITE = 3;
    private static final int MSG_NOTIFICATION = 4;
    private static final int MSG_SCAN_FINISH = 5;
    private static final int MSG_DEVICE_RESULT = 6;
    private static final int MSG_DATA_RECEIVED = 7;
    private static final int MSG_RSSI = 8;
    private static final int MSG_DISCONNECT = 9;

    /**
     * Timeouts in milliseconds. A scan is stopped after scanTimeout. A connection that fails with
     * a non-success status is retried only while less than connectTimeout has passed since
     * connectStartTime.
     */
    public long scanTimeout = 10000;
    public long connectTimeout = 15000;
    //重试延迟2秒
    public long retryDelay = 2000;

    /**
     * Passed to connectGatt on the first attempt and again on every automatic retry after a failed
     * status.
     */
    public boolean autoConnect = false;

    public boolean scanning = false;
    public boolean bleSupported = true;
    /**
     * True only between a successful MSG_CONNECTION and the next disconnect or failed connection.
     * write drops data while it is false, and connect returns null while it is true.
     */
    public boolean writing = false;

    /**
     * Set by connect and zeroed by disconnect. When it is zero, any later failed status counts as
     * past the timeout, so no reconnect is attempted.
     */
    public long connectStartTime = 0;

    public BleCallback callback = null;

    //要发送的剩余数据
    public byte[] pendingBytes = null;
    /**
     * The last payload passed to write while connected; resendTask sends it again.
     */
    public byte[] lastBytes = null;
    //重发次数
    public int resendCount = 0;
    /**
     * The largest slice writeData puts in one characteristic write. init lowers it to 20 for
     * phones listed in DeviceModels.legacyModels.
     */
    public int packetLength = 59;

    /**
     * True while pendingBytes holds a tail that is still to be sent once the current slice is
     * acknowledged.
     */
    public boolean hasPendingWrite = false;

    /**
     * Only one of these two callbacks is used, depending on whether the pre-Lollipop or the
     * Lollipop scan path runs.
     */
    public BluetoothAdapter.LeScanCallback leScanCallback = null;
    public ScanCallback scanCallback = null;


    /**
     * Reset by connect and set by the first MSG_DISCONNECT, so onDisconnected is reported at most
     * once per connect call.
     */
    public boolean timedOut;

    /**
     * reconnecting is set when the link drops without a call to disconnect, or on status 19.
     * manualDisconnect marks a drop started here and is consumed by the next disconnected state.
     */
    public boolean reconnecting = false;
    public boolean manualDisconnect = false;


    /**
     * Matches Build.MODEL against the legacy list to choose the packet size, then resets the
     * device list and binds the adapter. The callback is replaced only when a non-null one is
     * passed. With a null context, the adapter is left as it is and true is returned. API 18 and
     * below use the default adapter; later versions get it from BluetoothManager.
     */
    public boolean init(Context contextInput, BleCallback callbackInput) {
        boolean isSpecialPhone = false;
        for (int i = 0; i < DeviceModels.legacyModels.length; i++) {
            if (Build.MODEL.equals(DeviceModels.legacyModels[i])) {
                isSpecialPhone = true;
                break;
            }
        }

        if (isSpecialPhone) {
            ByteUtils.logDebug(TAG, "set packageLength to 20");
            packetLength = 20;
        }

        if (devices == null) {
            devices = new ArrayList<BluetoothDevice>();
        } else {
            devices.clear();
        }

        if (callbackInput != null) {
            this.callback = callbackInput;
        }

        if (contextInput != null) {
            bleSupported = contextInput.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

            context = contextInput;

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                adapter = BluetoothAdapter.getDefaultAdapter();
            } else {
                bluetoothManager = (BluetoothManager) contextInput.getSystemService(Context.BLUETOOTH_SERVICE);
                adapter = bluetoothManager.getAdapter();
            }
        }

        return bleSupported;
    }


    /**
     * 判断蓝牙是否开启
     */
    public void ensureEnabledAndScan() {
        // If Bluetooth is off, only the system enable request is started and no scan begins, so
        // this must be called again once Bluetooth is on. Otherwise the scan API is chosen by SDK
        // level.
        if (instance.isBluetoothEnabled()) {

            if (instance != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    instance.startLegacyScan();
                } else {
                    instance.startLollipopScan();
                }
            }
        } else { //打开蓝牙
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivity(enableBtIntent);
        }


    }

    /**
     * Acts as a toggle: a call made while scanning stops the scan instead. A new scan clears the
     * old results and arms stopLeScanTask, so the scan ends after scanTimeout (10000 ms by
     * default).
     */
    public void startLegacyScan() {
        if (!scanning) {
            scanCallback = null;
            leScanCallback = null;

            if (devices != null) {
                devices.clear();
            }

            // Removing the task before posting it keeps only one pending stop for this scan.
            handler.removeCallbacks(stopLeScanTask);
            handler.postDelayed(stopLeScanTask, scanTimeout);

            if (leScanCallback == null) {
                leScanCallback = new LeScanHandler(this);
            }
            adapter.startLeScan(leScanCallback);

            scanning = true;
        } else {
            stopLegacyScan();
        }
    }

    /**
     * The same toggle as startLegacyScan, using the BluetoothLeScanner API. If no scanner is
     * available, nothing is started, but scanning is still set and the timer still fires. The
     * caller then gets onScanFinished with an empty list.
     */
    public void startLollipopScan() {
        if (!scanning) {
            scanCallback = null;
            leScanCallback = null;

            if (devices != null) {
                devices.clear();
            }

            handler.removeCallbacks(stopScanTask);
            handler.postDelayed(stopScanTask, scanTimeout);

            if (adapter.getBluetoothLeScanner() != null) {

                if (scanCallback == null) {
                    scanCallback = new ScanResultHandler(this);
                }
                adapter.getBluetoothLeScanner().startScan(scanCallback);

            }

            scanning = true;
        } else {
            stopLollipopScan();
        }

    }


    /**
     * Stops the scan, cancels the pending timer and posts MSG_SCAN_FINISH. This happens whether
     * the call comes from the timer, a toggle or stopScanIfRunning. A callback is created when
     * none exists, so the argument is never null.
     */
    public void stopLegacyScan() {
        if (leScanCallback == null) {
            leScanCallback = new LeScanHandler(this);
        }
        adapter.stopLeScan(leScanCallback);

        handler.removeCallbacks(stopLeScanTask);

        scanning = false;

        Message m = handler.obtainMessage();
        m.what = MSG_SCAN_FINISH;
        handler.sendMessage(m);


    }

    /**
     * The same as stopLegacyScan for the Lollipop scanner. The finish message is posted even when
     * no scanner was available.
     */
    public void stopLollipopScan() {
        if (adapter.getBluetoothLeScanner() != null) {
            if (scanCallback == null) {
                scanCallback = new ScanResultHandler(this);
            }
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }

        handler.removeCallbacks(stopScanTask);

        scanning = false;

        Message m = handler.obtainMessage();
        m.what = MSG_SCAN_FINISH;
        handler.sendMessage(m);
    }


    /**
     * 发送数据
     */

    public synchronized void write(final byte[] bs) {
        //打印要发送的数据
        ByteUtils.logDebug(TAG, "send:" +ByteEncoder.encode(bs));
        // If not connected, onDataWritten("") is reported at once. Otherwise the payload is kept
        // as lastBytes for resends, and writeData sends it. resendTask is armed for retryDelay
        // (2000 ms) unless the encoded text of the payload contains an entry of
        // DeviceModels.newModels.
        if (!writing) {
            callback.onDataWritten("");
        } else {
            lastBytes = bs;
            if (bs == null) {
                ByteUtils.logDebug(TAG, "byteAll is null");
            } else {
                boolean isNewPhone=true;

                String byteString=ByteEncoder.encode(bs);
                for (int i = 0; i < DeviceModels.newModels.length; i++) {
                    if (byteString.contains( DeviceModels.newModels[i])) {
                        isNewPhone = false;
                        break;
                    }
                }

                if (isNewPhone) {
                    ByteUtils.logDebug(TAG, "start writeRun");
                    // Each call arms another run of resendTask. Because resendTask also calls
                    // write, the chain repeats until a notification arrives or the retry limit is
                    // reached.
                    handler.postDelayed(resendTask, retryDelay);
                }

                writeData(bs);
            }
        }
    }


    public boolean isBluetoothEnabled() {
        return adapter.isEnabled();
    }


    /**
     * Setting manualDisconnect makes the next disconnected state leave reconnecting false. Zeroing
     * connectStartTime makes a later failed status give up instead of reconnecting.
     */
    public void disconnect() {
        manualDisconnect = true;
        if (gatt != null) {
            gatt.disconnect();
            connectStartTime = 0;
        }
    }

    /**
     * Stops only when a scan is active, so unlike the start methods it never toggles a scan on.
     */
    public void stopScanIfRunning() {
        if (instance != null) {

            if (scanning) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    instance.stopLegacyScan();
                } else {
                    instance.stopLollipopScan();
                }
            }
        }
    }

    /**
     * Every event is handled on the looper of the thread that built this object, since the
     * no-argument Handler constructor binds to the current thread's looper. When no callback is
     * set, messages are ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (callback != null) {
                switch (msg.what) {
                    case MSG_CONNECTION:


                        // A connection result sets writing. On failure, onConnected receives null
                        // instead of the device.
                        boolean success = (boolean) msg.obj;

                        writing = success;

                        BluetoothDevice device1 = null;
                        if (success) {
                            device1 = device;
                        }
                        callback.onConnected(device1);

                        break;
                    case MSG_SCAN_FINISH:

                        callback.onScanFinished(devices);

                        break;

                    // Each scan result goes to onDeviceFound with its signal strength, but a
                    // device is added to the list only once, so repeated advertisements do not
                    // grow it.
                    case MSG_DEVICE_RESULT:
                        BluetoothDevice foundDevice = (BluetoothDevice) msg.obj;
                        int rssi = msg.arg1;

                        if (!devices.contains(foundDevice)) {
                            devices.add(foundDevice);
                        }

                        callback.onDeviceFound(devices, foundDevice, rssi);

                        break;


                    case MSG_WRITE:
                        String value = (String) msg.obj;

                        callback.onDataWritten(value);
                        break;

                    case MSG_NOTIFICATION:

                        boolean success1 = (boolean) msg.obj;

                        callback.onNotificationSet(success1);

                        break;

                    // Stops the write path and cancels any pending resend. timedOut makes sure
                    // onDisconnected fires only once, even if several drop statuses arrive.
                    case MSG_DISCONNECT:
                        writing = false;

                        handler.removeCallbacks(resendTask);


                        if (!timedOut) {
                            timedOut = true;
                            callback.onDisconnected(device);
                        }


                        break;


                    case MSG_DATA_RECEIVED:
                        String valueR = (String) msg.obj;
                        callback.onDataReceived(valueR, device);
                        break;

                    case MSG_RSSI:
                        int rssi1 = (int) msg.obj;
                        callback.onRssi(device, (short) rssi1);

                        break;
                }
            }
        }
    };


    public Runnable stopLeScanTask = new Runnable() {
        @Override
        public void run() {
            stopLegacyScan();
        }
    };

    public Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            stopLollipopScan();
        }
    };

    /**
     * 对监听蓝牙连接状态，获取/更改数据时候，进行监听
     */
    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Any state change first cancels the connect timeout, so from then on only the
        // elapsed-time checks limit retries. On success with a connected state, service discovery
        // starts, and on Lollipop and up a high-priority request is scheduled 5 s later. Statuses
        // 19, 8 and 12 close the client and report a disconnect. Statuses 133, 131 and any other
        // failure reconnect until connectTimeout has passed.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            ByteUtils.logDebug(TAG, "onConnectionStateChange: status----" + status);
            handler.removeCallbacks(connectTimeoutTask);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        handler.postDelayed(priorityTask, 5000);
                    }

                    ByteUtils.logDebug(TAG, "onConnectionStateChange: STATE_CONNECTED");
                    gatt.discoverServices();

                    ByteUtils.logDebug(TAG, "onConnectionStateChange: Connected to GATT server.");
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // Closing and clearing gatt lets connect build a fresh client with connectGatt
                    // next time.
                    BleManager.this.gatt.close();
                    BleManager.this.gatt = null;
                    // manualDisconnect was set only if disconnect was called, so a drop without it
                    // counts as one to recover from. The flag is then cleared for the next
                    // connection.
                    reconnecting = !manualDisconnect;
                    manualDisconnect = false;
                    ByteUtils.logDebug(TAG, "onConnectionStateChange: STATE_DISCONNECTED");

                    Message m = handler.obtainMessage();
                    m.what = MSG_DISCONNECT;
                    m.obj = false;
                    handler.sendMessage(m);
                }
            } else if (status == 19) {
                ByteUtils.logDebug(TAG, "onConnectionStateChange: STATE_LOST");
                reconnecting = true;
                BleManager.this.gatt.disconnect();
                BleManager.this.gatt.close();
                BleManager.this.gatt = null;

                handler.sendEmptyMessage(MSG_DISCONNECT);

            } else if (status == 8) {
                BleManager.this.gatt.disconnect();
                BleManager.this.gatt.close();
                BleManager.this.gatt = null;


                handler.sendEmptyMessage(MSG_DISCONNECT);
            } else if (status == 12) {
                BleManager.this.gatt.disconnect();
                BleManager.this.gatt.close();
                BleManager.this.gatt = null;

                handler.sendEmptyMessage(MSG_DISCONNECT);
            } else if (status == 133 || status == 131) {
                ByteUtils.logDebug(TAG, "onConnectionStateChange: " + status);
                BleManager.this.gatt.disconnect();
                BleManager.this.gatt.close();
                BleManager.this.gatt = null;

                // Example with connectTimeout at 15000: a failure 4000 ms after connect retries
                // with connectGatt, while one at 16000 ms gives up and reports onConnected(null).
                // manualDisconnect is set so that a later disconnected state does not flag
                // reconnecting.
                if (System.currentTimeMillis() - connectStartTime > connectTimeout) {
                    manualDisconnect = true;
                    Message m = handler.obtainMessage();
                    m.what = MSG_CONNECTION;
                    m.obj = false;
                    handler.sendMessage(m);
                } else {
                    BleManager.this.gatt = device.connectGatt(context, autoConnect, gattCallback);
                }


            } else {

                BleManager.this.gatt.disconnect();
                BleManager.this.gatt.close();
                BleManager.this.gatt = null;

                // The same time-limited retry as for 133 and 131, applied to every status not
                // handled above.
                if (System.currentTimeMillis() - connectStartTime > connectTimeout) {
                    manualDisconnect = true;
                    Message m = handler.obtainMessage();
                    m.what = MSG_CONNECTION;
                    m.obj = false;
                    handler.sendMessage(m);
                } else {
                    BleManager.this.gatt = device.connectGatt(context, autoConnect, gattCallback);
                }
            }

            super.onConnectionStateChange(gatt, status, newState);
        }

        // Runs after discoverServices. On success, MSG_NOTIFICATION true is posted before the
        // search. Every characteristic of every service is then checked by UUID: the first
        // constant gives the write characteristic, switched to write without response, and the
        // second gives the notify one. Notification is enabled and a DescriptorNotifier thread
        // started only when both are found. Otherwise MSG_NOTIFICATION false is posted and the
        // link is dropped through disconnect.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            ByteUtils.logDebug(TAG, "onServicesDiscovered:status-----" + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                ByteUtils.logVerbose(TAG, "onServicesDiscovered:GATT_SUCCESS");


                Message m = handler.obtainMessage();
                m.what = MSG_NOTIFICATION;
                m.obj = true;
                handler.sendMessage(m);

                services = gatt.getServices();

                boolean find1 = false;
                boolean find2 = false;

                //遍历每个服务里的特征值
                for (int i = 0; i < services.size(); i++) {
                    BluetoothGattService service = services.get(i);
                    characteristics = service.getCharacteristics();

                    for (int j = 0; j < characteristics.size(); j++) //检索发送数据的特征值和接收数据的特征值
                    {
                        // If a UUID appears in more than one service, the last match found is the
                        // one kept.
                        String uuid = characteristics.get(j).getUuid().toString();
                        if (uuid.equals("0000ff01-0000-1000-8000-00805f9b34fb")) {

                            writeCharacteristic = characteristics.get(j);
                            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                            find1 = true;
                        } else if (uuid.equals("0000ff02-0000-1000-8000-00805f9b34fb")) {

                            notifyCharacteristic = characteristics.get(j);
                            find2 = true;
                        }
                    }
                }


                if (find1 && find2) {

                    //监听成功，数据接收的特征值（有发送才会接收）,
                    if (BleManager.this.gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
                        new Thread(new DescriptorNotifier(BleManager.this)).start();

                    } else {
                        // setNotification(false) closes the client and reports a failed
                        // connection.
                        setNotification(false);
                    }

                } else {

                    ByteUtils.logDebug(TAG, "onServicesDiscovered:GATT_FAILED");


                    Message m2 = handler.obtainMessage();
                    m2.what = MSG_NOTIFICATION;
                    m2.obj = false;
                    handler.sendMessage(m2);

                    // disconnect marks the drop as requested, so reconnecting stays false
                    // afterwards.
                    disconnect();
                }
            } else {
                ByteUtils.logDebug(TAG, "onServicesDiscovered:GATT_FAILED");


                Message m = handler.obtainMessage();
                m.what = MSG_NOTIFICATION;
                m.obj = false;
                handler.sendMessage(m);

                disconnect();

            }
            super.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            ByteUtils.logDebug(TAG, "onCharacteristicRead: status-----" + status);
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        // A successful write reports the written value through MSG_WRITE. If a tail is pending, it
        // sends the next slice, so this acknowledgement drives chunked sends. A failed status only
        // logs; the remaining tail is not sent, and any resend is left to resendTask.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                ByteUtils.logDebug(TAG, "onCharacteristicWrite：SUCCESS");

                Message m = handler.obtainMessage();
                m.what = MSG_WRITE;
                m.obj = ByteEncoder.encode( characteristic.getValue());
                handler.sendMessage(m);

                if (hasPendingWrite) {
                    writeData(pendingBytes);
                }


            } else {
                ByteUtils.logDebug(TAG, "onCharacteristicWrite:FAILED");
            }
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        // An incoming notification counts as the reply to the last write. It clears the retry
        // count and cancels the pending resend, then the value is passed on as MSG_DATA_RECEIVED.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            ByteUtils.logDebug(TAG, "onCharacteristicChanged: change");

            resendCount = 0;

            handler.removeCallbacks(resendTask);


            //取出返回的数据
            Message m = handler.obtainMessage();
            m.what = MSG_DATA_RECEIVED;
            m.obj = ByteEncoder.encode(characteristic.getValue());
            handler.sendMessage(m);

            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            ByteUtils.logDebug(TAG, "onDescriptorRead: status----" + status);


            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            ByteUtils.logDebug(TAG, "onDescriptorWrite: status-----" + status);

            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

            super.onReliableWriteCompleted(gatt, status);
        }

        // Forwards the signal strength whatever the status is; onRssi receives it narrowed to
        // short.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

            Message m = handler.obtainMessage();
            m.what = MSG_RSSI;
            m.obj = rssi;
            handler.sendMessage(m);

            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            ByteUtils.logDebug(TAG, "onMtuChanged: -----" + status + "------" + mtu);

            super.onMtuChanged(gatt, mtu, status);
        }
    };

    /**
     * Runs retryDelay after a write that got no notification. Runs 1 to 3 call write again with
     * lastBytes, which arms this task again. Run 4, or any run with lastBytes null, resets the
     * count and reports onDataWritten(""). Example with retryDelay 2000 and no replies: resends go
     * out at about 2, 4 and 6 s, and the empty result comes at about 8 s.
     */
    public Runnable resendTask = new Runnable() {
        @Override
        public void run() {

            resendCount++;
            if (resendCount < 4 && lastBytes != null) {

                ByteUtils.logDebug(TAG, "-------reSend:" + resendCount + "------writeRun:" + ByteEncoder.encode(lastBytes));
                write(lastBytes);
            } else {
                resendCount = 0;

                //没返回进行回调
                Message m = handler.obtainMessage();
                m.what = MSG_WRITE;
                m.obj = "";
                handler.sendMessage(m);

            }
        }
    };

    /**
     * Sends at most packetLength bytes per call and keeps the rest in pendingBytes for
     * onCharacteristicWrite. Example with packetLength 59 and 130 bytes: bytes 0 to 58 go now with
     * 71 pending, then 59 more with 12 pending, then the last 12 with hasPendingWrite false.
     * Returns without doing anything when there is no client.
     */
    public synchronized void writeData(byte[] bs) {
        if (gatt == null) {
            return;
        }


        if (bs.length <= packetLength) {
            hasPendingWrite = false;
            writeCharacteristic.setValue(bs);
            // When writeCharacteristic returns false, a background thread retries every 50 ms and
            // stops after 500 ms without reporting anything.
            if (!gatt.writeCharacteristic(writeCharacteristic)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        long start = System.currentTimeMillis();
                        while (true) {
                            if (!gatt.writeCharacteristic(writeCharacteristic)) {

                                if (System.currentTimeMillis() - start < 500) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }).start();
            }

        } else {
            hasPendingWrite = true;
            //定义一个新的byte数组用来存储发送的数据

            byte[] bytes = Arrays.copyOf(bs, packetLength);
            // The tail is copied now because the characteristic holds only the first slice.
            pendingBytes = Arrays.copyOfRange(bs, packetLength, bs.length);
            writeCharacteristic.setValue(bytes);

            // Uses the same 500 ms retry loop as the single-slice case.
            if (!gatt.writeCharacteristic(writeCharacteristic)) {
                //同步更新可能无法即使写入，可以加个线程延迟，重试
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        long start = System.currentTimeMillis();
                        while (true) {
                            if (!gatt.writeCharacteristic(writeCharacteristic)) {

                                if (System.currentTimeMillis() - start < 500) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }).start();

            }

        }

    }

    /**
     * Scheduled 5 s after a connection on Lollipop and up. It is skipped if the client is gone by
     * then.
     */
    public Runnable priorityTask = new Runnable() {
        @Override
        public void run() {
            if (gatt != null) {
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }
        }
    };

    /**
     * Fires connectTimeout after connect if no state change has arrived. It closes any client and
     * reports onConnected(null), which also leaves writing false.
     */
    public Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }


            Message m = handler.obtainMessage();
            m.what = MSG_CONNECTION;
            m.obj = false;
            handler.sendMessage(m);

        }
    };

    /**
     * Returns null and does nothing while already connected. Otherwise it stops any scan and
     * records the start time used by the retry checks. It then reuses an existing client with
     * gatt.connect or creates one, and arms the connect timeout. Retries in the callback may later
     * replace the returned client.
     */
    public BluetoothGatt connect(BluetoothDevice dev, boolean autoConnect) {

        if (writing) {
            return null;
        }

        timedOut = false;

        stopScanIfRunning();

        connectStartTime = System.currentTimeMillis();

        device = dev;
        this.autoConnect = autoConnect;

        if (gatt == null) {
            gatt = device.connectGatt(context, autoConnect, gattCallback);
        } else {
            gatt.connect();
        }

        handler.removeCallbacks(connectTimeoutTask);
        handler.postDelayed(connectTimeoutTask, connectTimeout);

        return gatt;
    }

    /**
     * The final step of a connection. True sets writing and reports onConnected with the device.
     * False closes the client and reports the connection as failed.
     */
    public void setNotification(boolean success) {
        if (success) {
            ByteUtils.logDebug(TAG, "setNotification: success");
            Message m = handler.obtainMessage();
            m.what = MSG_CONNECTION;
            m.obj = success;
            handler.sendMessage(m);
        } else {
            gatt.close();
            gatt = null;
            ByteUtils.logDebug(TAG, "setNotification: error");

            Message m = handler.obtainMessage();
            m.what = MSG_CONNECTION;
            m.obj = success;
            handler.sendMessage(m);
        }

    }

}
