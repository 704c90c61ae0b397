/*
 * Drives a payment terminal through a script running in a hidden BridgeWebView. sendCommand checks
 * each request, wraps it as a cmd/param JSON envelope and hands it to the script's "Exec"
 * function. The script answers with either a hex frame, which is written to the device over
 * Bluetooth (deviceType 0), USB (10) or UART (2), or a JSON result, which reaches the host through
 * the SessionListener under the static lastCommand. Bytes coming back from the device are
 * hex-encoded and passed to the script as "MsgFromJava". While a firmware update runs, the pending
 * and updating flags, currentCmd and three queues hold other commands back. Reply handling is
 * posted to the main looper, and startConnection and setCallback must run before commands are
 * sent.
 */
package ble.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import app.bluetooth.manager.BluetoothConnectionManager;
import app.frame.parser.ByteUtils;
import app.frame.parser.DeviceQueue;
import app.frame.parser.FrameBuffer;
import app.frame.parser.FrameFilter;
import app.jsbridge.JsBridge;
import app.jsbridge.JsFunctionHandler;
import app.jsbridge.JsInterface;
import app.uart.UartClient;
import device.status.StatusParser;
import device.transport.UsbListener;
import device.transport.UsbApduChannel;
import pos.session.BleSession;
import pos.session.ByteEncoder;
import pos.session.PosSession;
import pos.crypto.CryptoUtil;
import pos.crypto.RsaUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one transport, chosen by the deviceType passed to the constructor.
 * startConnection creates the script bridge and the transport client that the other methods use,
 * so a method called before it can meet null fields.
 */
public class PosBridge implements PosSession {

    Context context;
    private String logTag = "DefaultPos";
    /**
     * Updated each time a JSON reply, a UART timeout or a UART "0" is handled.
     */
    private String lastResponse;
    JsBridge jsBridge;

    UartClient serialService;
    BluetoothConnectionManager bluetoothClient;
    BridgeWebView webView;
    BluetoothDevice device;
    UsbApduChannel usbChannel;

    /**
     * Holds the newest message from the script or the UART. The posted reply handler in
     * webMessageHandler reads this field when it runs, not when the message arrived.
     */
    String response = "";
    /**
     * Guards command 8803. Only one Exec of it is issued until a handled JSON reply, a UART
     * timeout or a UART "0" sets this back to false.
     */
    boolean tradeSent = false;
    /**
     * Set by the 16400 check from the checkRecord result. In sendCommand, 2 and 1 each choose a
     * specific "07" message, and the field is then reset to 0.
     */
    private int errorCode = 0;

    //连接的设备类型：0 蓝牙、2 串口、10 USB
    private int deviceType = -1;
    //客户公司类型
    private int companyType = -1;

    /**
     * DeviceListener keeps a back-reference to this bridge, which lets the USB setup in
     * startConnection clear connected through usbChannel.listener.
     */
    private UsbListener usbListener = new DeviceListener(this);
    /**
     * Called on many paths without a null check, so setCallback must be called before any reply
     * can arrive.
     */
    private BleSession.SessionListener callback;
    private BleSession.DataListener connectionListener;

    /**
     * authType is sent as "authType" in the Init parameters. cardType is taken from 8743 params
     * and fills the default 8744 params and the card_type of the rewritten 24833 to 24835
     * requests.
     */
    private int authType = 0;
    private int cardType = 0;

    /**
     * Stored by the 24833 check and reused, together with the block number, in the data strings
     * built for 24833, 24834 and 24835.
     */
    private int blockNo = 0;
    private String key = "";

    /**
     * expectedBlock comes from 24834 params. dataBlock and blockData come from 24835 params. Each
     * block must equal blockNo from the last 24833, or the command is answered with status "01"
     * without being sent.
     */
    private int expectedBlock = 0;
    private int dataBlock = 0;
    private String blockData = "";

    /**
     * Source strings for the chained 8760 key updates. buildKeyJson takes the first 32 characters
     * as wkey and the next 8 as wkey_checksum.
     */
    private String pinKey = "";
    private String encryptKey = "";
    /**
     * Compared with UsbDevice.getVendorId while scanning the attached USB devices.
     */
    private int usbVendorId;

    /**
     * Only the four arguments and the context set the instance's starting state. The earlier
     * defaults are overwritten a few lines later.
     */
    public PosBridge(Context context, int deviceType, int companyType, int authType, int vendorId) {
        this.device = null;
        this.deviceType = -1;
        this.companyType = -1;
        this.authType = 0;
        this.cardType = 0;
        this.context = context;
        this.deviceType = deviceType;
        this.companyType = companyType;
        this.authType = authType;
        this.usbVendorId = vendorId;
    }

    /**
     * Ensures the Bluetooth manager is fetched and initialised once per instance, even when
     * startConnection runs again.
     */
    private boolean initialized = false;
    /**
     * sendCommand returns without sending or reporting anything while this is false.
     */
    private boolean uartReady = true;
    private AtomicBoolean responseReceived = new AtomicBoolean(false);
    /**
     * All reply handling, queue draining and the delayed clearQueueTask run on the main looper
     * through this handler, one after another in posting order.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private String pendingData = "";
    /**
     * Last script message accepted by StatusParser. It is re-sent under 16401 when a firmware
     * progress message arrives.
     */
    private String lastValidData = "";
    /**
     * Filled from firmware params by parseFirmwareVersion, or from an 8787 reply by
     * parseAppVersion. checkRecord compares an update file against both values.
     */
    private String swVersion = "";

    private String hwVersion = "";

    /**
     * Gates sendCommand. For UART it is set true at start, for Bluetooth and USB by a Start reply
     * whose status is "0". It is set false when no USB device matches.
     */
    private boolean connected = false;
    /**
     * When true, raw device frames and UART messages go straight to the host callback instead of
     * to the script. startConnection, sendCommand and the key chain each reset it.
     */
    private boolean passThrough = false;
    /**
     * Outgoing hex frames from the script are dropped while this is false. In the shown code only
     * the UART start sets it.
     */
    private boolean ready = false;
    /**
     * Set when a Bluetooth or USB Start reply has a non-"0" status, and cleared when the
     * connection is accepted.
     */
    private boolean waiting = false;
    /**
     * True after a 16400 request whose update_type is 1. Its params are kept in updateParams,
     * which is re-sent as further 16400 requests until the update ends.
     */
    private boolean updating = false;
    private String updateParams = "";
    /**
     * Set when a command is handed to Exec and cleared by a JSON reply or by clearQueueTask. Only
     * while it and updating are both true are new commands queued.
     */
    private boolean pending = false;

    /**
     * queuedParams and queuedCmdIds are parallel lists that are always added to and removed from
     * together. Each map holds one entry, keyed by its command, for example {8744: "{...}"} paired
     * with 8744.
     */
    private List<Map<Integer, String>> queuedParams = new LinkedList<>();
    private List<Integer> queuedCmdIds = new LinkedList<>();
    /**
     * Holds commands 8786 and 8203 that arrive while a 16400 chunk is in flight. They are sent
     * before the ordinary queue, with null params.
     */
    private List<Integer> urgentCmdIds = new LinkedList<>();

    /**
     * Command most recently handed to Exec, or 0 after a JSON reply or a queue clear. sendCommand
     * checks it for 16400 to decide whether 8786 and 8203 go to the urgent list.
     */
    private int currentCmd = 0;
    /**
     * Blocks a second connectDevice until openChannel runs or a Start reply is handled.
     */
    private boolean connecting = false;

    /**
     * Receives every message the script sends. Text that parses as a JSON object is treated as a
     * result, and any other text as a hex frame to write to the device.
     */
    private JsBridge.Callback2 webMessageHandler = new JsBridge.Callback2() {
        @Override
        public void onMessage(String message) {


            StatusParser statusParser = new StatusParser();
            response = message;
            // A firmware progress message that holds both markers is not forwarded. The last
            // accepted status is reported under 16401 instead.
            if (message.contains("[updateFirmwareLoading]") && message.contains("count")) {
                callback.onResponse(16401, lastValidData);
                return;
            }
            // Only a successful JSONObject parse marks the message as a result. A JSON array or
            // plain text counts as an outgoing frame.
            boolean result = false;
            try {
                new JSONObject(response);
                result = true;
            } catch (JSONException ex) {
                // 不是JSON数据
            }
            if (!result) {
                if (message.contains("Buzzer")) {
                    // For companyType 4 over UART, a Buzzer message is written three times in a
                    // row. The post sends this call's own text, even if a second Buzzer comes
                    // before it runs.
                    if (companyType == 4 && deviceType == 2) {

                        final String buzzer = message + message + message;
                        pendingData = buzzer;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                serialService.sendToUart(buzzer);
                            }
                        });
                        return;
                    }
                }
                // Frames are written on the main looper, and only while ready is true, otherwise
                // they are dropped. Over Bluetooth the frame is sent to device's address.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ready) {
                            if (deviceType == 0) {
                                // The runnable sends this call's message, not the shared response
                                // field, which a later script message may already have replaced.
                                bluetoothClient.sendBytes(ByteUtils.hexToBytes(message), device.getAddress());
                            } else if (deviceType == 10) {
                                // The hex text is turned into bytes, and write gets 10000 as its
                                // timeout argument.
                                byte[] bytes = ByteUtils.hexToBytes(message);
                                usbChannel.write(bytes, 10000);
                            } else {
                                //串口
                                serialService.sendToUart(message);
                            }
                        }
                    }
                });
                return;
            }
            // Recorded before the reply is posted, which lets a later progress message re-send
            // this status.
            if (statusParser.isValidStatus(message)) {
                //正常数据 保存数据
                lastValidData = message;
            }

            // A status of "6666" is reported at once under 8803, whatever lastCommand is. The
            // reply is still processed by the posted handler below.
            try {
                JSONObject json = new JSONObject(response);
                if (json.optString("status").equals("6666")) {
                    callback.onResponse(8803, response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs on the main looper. It reads the shared response and lastCommand fields when it
            // runs.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        responseReceived.set(true);
                        lastResponse = response;
                        tradeSent = false;
                        // Only sendStart sets lastCommand to 1, so this branch handles the reply
                        // to Start.
                        if (lastCommand == 1) {
                            connecting = false;
                            // A UART connection is accepted whatever the status. Over Bluetooth or
                            // USB a status other than "0" sets waiting and sends empty text
                            // through the Bluetooth client.
                            if (!getStatus(response).equals("0") && !(deviceType == 2)) {
                                //注意状态改变顺序，必须先waiting 后connected
                                waiting = true;
                                bluetoothClient.sendText("");
                            } else {
                                waiting = false;
                                // connected is set before onDeviceConnected, so the host can send
                                // commands from inside that callback.
                                connected = true;
                                callback.onDeviceConnected(device);
                            }
                        } else {
                            // Successful key_type 17 and 18 updates for companyType 9 end here
                            // without reaching the host. The next key is sent by the block after
                            // this post, so the host sees a failed update or the final key_type 19
                            // result.
                            if (lastCommand == 8760 && getStatus(response).equals("00") && getKeyType(response) != 19 && companyType == 9) {
                                return;
                            }
                            // A successful parse clears pending and currentCmd and cancels the 500
                            // ms clear timer, so queued commands are kept for draining.
                            boolean flag = false;
                            try {
                                new JSONObject(response);
                                flag = true;
                            } catch (JSONException ex) {
                                // 不是JSON数据
                            }
                            if (flag) {
                                pending = false;
                                currentCmd = 0;
                                mainHandler.removeCallbacks(clearQueueTask);

                                // The 8787 reply carries app_version and hw_version, which a later
                                // 16400 check compares the update file against.
                                if (lastCommand == 8787) {
                                    parseAppVersion(response);
                                }
                                // Replies accepted by StatusParser count as firmware progress and
                                // are reported under 16401 after the update step.
                                if (statusParser.isValidStatus(response)) {
                                    if (updating) {
                                        // Each progress reply during an update sends one next
                                        // request. An urgent 8786 or 8203 goes first, then the
                                        // oldest queued command, and only when both are empty
                                        // another 16400 chunk.
                                        if (urgentCmdIds.size() != 0) {
                                            sendCommand(urgentCmdIds.get(0), null);
                                            urgentCmdIds.remove(0);
                                            return;
                                        }
                                        // The params are looked up in the map under the command
                                        // taken from the paired list. Both heads are then removed,
                                        // keeping the lists aligned.
                                        if (queuedParams.size() != 0) {
                                            sendCommand(queuedCmdIds.get(0), queuedParams.get(0).get(queuedCmdIds.get(0)));
                                            queuedParams.remove(0);
                                            queuedCmdIds.remove(0);
                                        } else {
                                            String status = "";
                                            try {
                                                status = new JSONObject(response).getString("status");
                                            } catch (JSONException e) {
                                                e.printStackTrace();

                                            }
                                            // Worked case: status "00" with schedule "50" sends
                                            // another 16400 and keeps updating. Schedule "100"
                                            // sends one last 16400 and clears updating. Any other
                                            // status ends the update without sending.
                                            if (!status.equals("00")) {
                                                updating = false;
                                            } else if (status.equals("00")) {
                                                String schedule = "";
                                                try {
                                                    schedule = new JSONObject(response).getString("schedule");
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                if (schedule.equals("100")) {
                                                    sendCommand(16400, updateParams);
                                                    updating = false;
                                                } else {
                                                    sendCommand(16400, updateParams);
                                                }
                                            }
                                        }
                                    }
                                    callback.onResponse(16401, response);
                                } else if (lastCommand == 24833) {
                                    JSONObject obj = new JSONObject(response);
                                    JSONObject json = new JSONObject();
                                    if (obj.optString("status").equals("00")) {
                                        json.put("status", "00");
                                    } else {
                                        json.put("status", "01");
                                    }
                                    callback.onResponse(lastCommand, json.toString());
                                } else {
                                    callback.onResponse(lastCommand, response);
                                    // Over Bluetooth an ongoing update sends the next 16400 chunk
                                    // after any other reply. Otherwise one queued command is sent
                                    // per reply, and urgent commands are only sent here when the
                                    // ordinary queue is non-empty.
                                    if (updating && deviceType == 0) {
                                        sendCommand(16400, updateParams);
                                    } else if (queuedParams.size() != 0) {
                                        if (urgentCmdIds.size() != 0) {
                                            sendCommand(urgentCmdIds.get(0), null);
                                            urgentCmdIds.remove(0);
                                            return;
                                        }
                                        sendCommand(queuedCmdIds.get(0), queuedParams.get(0).get(queuedCmdIds.get(0)));
                                        queuedParams.remove(0);
                                        queuedCmdIds.remove(0);
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        // A failure in the callback or in a send is only logged, and the queues
                        // stay as they were.
                        e.printStackTrace();
                    }
                }
            });

            // 密钥更新成功后依次下发下一把密钥
            if (lastCommand == 8760 && getStatus(response).equals("00") && getKeyType(response) != 19 && companyType == 9) {
                // Runs on the calling thread right after the post, so the next key request goes
                // out before the posted handler sees this reply. A key_type 17 success sends
                // encryptKey as key_type 18, and 18 sends pinKey as 19.
                String data = response;
                passThrough = false;
                if (getKeyType(data) == 17) {
                    ByteUtils.logVerbose(logTag, "更新Encrypt密钥成功");
                    sendCommand(8760, buildKeyJson(encryptKey, 18));
                } else if (getKeyType(data) == 18) {
                    ByteUtils.logVerbose(logTag, "更新Pin密钥成功");
                    sendCommand(8760, buildKeyJson(pinKey, 19));
                }
            }
        }
    };

    /**
     * lastCommand is set before the call, which lets webMessageHandler recognise the reply as the
     * Start reply. In the shown code only the UART start calls this.
     */
    private void sendStart() {
        lastCommand = 1;
        jsBridge.channel.call("Start", "", new JsInterface(jsBridge));
    }

    // 所有实例共用的最近一次指令
    private static int lastCommand;
    /**
     * Created on each Bluetooth start over the shared FrameFilter.
     */
    DeviceQueue deviceQueue;
    //接受蓝牙回调
    private FrameBuffer.FrameCallback dataCallback = new FrameBuffer.FrameCallback() {
        @Override
        public void onData(byte[] data, Object extra) {
            // Incoming device bytes become hex text, the form the script and passThrough callers
            // get.
            String str = ByteEncoder.encodeHex(data);

            // In pass-through mode frames go to the host directly, except the reply to Start,
            // which still goes to the script.
            if (passThrough && lastCommand != 1) {
                callback.onResponse(lastCommand, str);
                return;
            }

            // For companyType 6 during 16400, each frame reaches the script 150 ms later through
            // postDelayed. Other frames are passed on at once on the calling thread.
            if (lastCommand == 16400 && companyType == 6) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        jsBridge.channel.call("MsgFromJava", str, new JsInterface(jsBridge));
                    }
                }, 150);

            } else {
                jsBridge.channel.call("MsgFromJava", str, new JsInterface(jsBridge));
            }
        }
    };

    /**
     * Maps UART text to results. "timeout" becomes status "03" and "0" becomes "00", both reported
     * on the main looper. Text with a zhSetTsk or zhGetTsk marker is reported straight away with
     * the marker removed, for example "zhGetTsk1234" gives "1234".
     */
    private UartClient.TimeoutCallback serialCallback = new UartClient.TimeoutCallback() {

        @Override
        public void onData(String message) {
            ByteUtils.logWarn(logTag, "to MsgFromJava： " + message);
            response = message;
            // Pass-through is checked first, so even "timeout" or "0" is handed to the host as raw
            // text in this mode.
            if (passThrough) {
                callback.onResponse(lastCommand, message);
            } else if (message.equals("timeout")) {
                try {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                responseReceived.set(true);
                                lastResponse = "{\"status\":\"03\",\"msg\":\"time out\"}";
                                tradeSent = false;
                                callback.onResponse(lastCommand, "{\"status\":\"03\",\"msg\":\"time out\"}");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (message.equals("0")) {
                // Clears tradeSent like a script reply does, which lets another 8803 be sent.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            responseReceived.set(true);
                            lastResponse = "{\"status\":\"00\"}";
                            tradeSent = false;
                            callback.onResponse(lastCommand, "{\"status\":\"00\"}");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (message.contains("zhSetTsk")) {
                // Unlike the timeout and "0" cases, this and the next branch call the host on the
                // UART callback's own thread, without posting.
                callback.onResponse(lastCommand, (message.replaceAll("zhSetTsk", "")));
            } else if (message.contains("zhGetTsk")) {
                callback.onResponse(lastCommand, message.replaceAll("zhGetTsk", ""));
            } else {
                // Any other UART text is treated as device data for the script.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Forwards this call's message, not the shared response field, which a
                        // newer UART message may already have replaced.
                        jsBridge.channel.call("MsgFromJava", message, new JsInterface(jsBridge));
                    }
                });
            }
        }
    };

    /**
     * Scheduled 500 ms after each queued or urgent command. It drops all three queues and clears
     * pending unless a JSON reply removes it first, and removeCallbacks cancels every pending post
     * of this one runnable.
     */
    private Runnable clearQueueTask = new Runnable() {
        @Override
        public void run() {
            pending = false;
            currentCmd = 0;
            queuedParams.clear();
            queuedCmdIds.clear();
            urgentCmdIds.clear();
        }
    };

    /**
     * getRemoteDevice takes a Bluetooth hardware address string and throws
     * IllegalArgumentException for a malformed one.
     */
    @Override
    public void connectByAddress(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice remoteDevice = adapter.getRemoteDevice(address);
        this.connectDevice(remoteDevice);
    }

    /**
     * Static nested class, so it reaches the bridge only through the explicit bridge field.
     */
    static class DeviceListener implements UsbListener {
        final PosBridge bridge;

        DeviceListener(PosBridge bridge) {
            this.bridge = bridge;
        }
    }

    /**
     * While an attempt is open, a second call reports -1 with "{status:02}" and returns.
     * connecting is set before the client null check, so it stays set until openChannel or a Start
     * reply clears it.
     */
    public void connectDevice(BluetoothDevice address) {
        if (connecting) {
            if (callback != null) {
                callback.onResponse(-1, "{status:02}");
            }
            return;
        }
        connecting = true;
        // 设备名为空时，改用已配对列表中地址相同的设备
        if (address.getName() == null) {
            // If no bonded device has the same address, the original device object is used.
            for (BluetoothDevice bonded : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                if (bonded.getAddress().equals(address.getAddress())) {
                    address = bonded;
                    break;
                }
            }
        }
        if (bluetoothClient != null) {
            bluetoothClient.connect(address, false);
        }
    }

    /**
     * Clears connecting before sending the id, which lets a later connectDevice start a new
     * attempt.
     */
    @Override
    public void openChannel(final String id) {
        if (bluetoothClient != null) {
            connecting = false;
            bluetoothClient.sendText(id);
        }
    }

    /**
     * Does nothing unless the Bluetooth client exists.
     */
    @Override
    public void closeChannel() {
        if (bluetoothClient != null) {
            bluetoothClient.cancelOperations();
        }
    }

    /**
     * Tears down only the transport chosen at construction.
     */
    @Override
    public void release() {
        if (this.deviceType == 2) {
            UartClient uart = this.serialService;
            // bound is reset after unbinding, so a second release skips the unbind.
            if (uart.bound) {
                ByteUtils.logWarn(uart.tag, "binderDied: 333binder断开了");
                uart.service.asBinder().unlinkToDeath(uart.deathRecipient, 0);
                uart.context.unbindService(uart.connection);
                uart.bound = false;
            }
        } else if (this.deviceType == 0) {
            // Uses the connected flag, not the client's link state, to decide whether to
            // disconnect.
            if (this.isConnected()) {
                this.bluetoothClient.disconnect();
            }
        }
        // Unregisters the USB receiver that startConnection registered on the same context.
        if (this.deviceType == 10) {
            usbChannel.disconnect();
            usbChannel.context.unregisterReceiver(usbChannel.usbReceiver);
        }

    }

    /**
     * Returns the cached flag, not a live check of the link.
     */
    @Override
    public boolean isConnected() {
        ByteUtils.logDebug(logTag, "getConnect = " + this.connected);
        return this.connected;
    }

    /**
     * Keys are read in order, so when fw_hwversion is missing, swVersion is already updated and
     * hwVersion keeps its old value.
     */
    private void parseFirmwareVersion(String response) {
        try {
            JSONObject json = new JSONObject(response);
            this.swVersion = json.getString("fw_swversion");
            this.hwVersion = json.getString("fw_hwversion");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when the text is not JSON or lacks key_type, which never equals the 17, 18 or 19
     * checked by callers.
     */
    private int getKeyType(String response) {
        int keyType = -1;
        try {
            keyType = (new JSONObject(response)).getInt("key_type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return keyType;
    }

    /**
     * Creates a fresh JsBridge on every call. The rest of the setup runs only for deviceType 0, 2
     * or 10.
     */
    @Override
    public void startConnection() {
        this.passThrough = false;
        // messageCallback is set before Init is called, so script results reach webMessageHandler.
        jsBridge = new JsBridge();
        if (deviceType == 0 || deviceType == 2 || deviceType == 10) {
            jsBridge.messageCallback = webMessageHandler;
            webView = new BridgeWebView(context);
            jsBridge.attach(webView);

            int company = companyType;

            int auth = authType;

            // For example companyType 4 and authType 1 give channel 3, company 4 and authType 1 as
            // the Init parameters.
            JSONObject json = new JSONObject();
            if (company == 5) {
                company = 5;
            }
            String paramString;
            try {
                json.put("channel", 3);
                json.put("company", company);
                json.put("authType", auth);
                paramString = json.toString();
            } catch (Exception e) {
                e.printStackTrace();
                paramString = null;
            }

            // Registers the functions the script may call back, after Init.
            jsBridge.channel.call("Init", paramString, new JsInterface(jsBridge));
            jsBridge.channel.register("MsgToJava", new JsFunctionHandler(jsBridge, "MsgToJava"));
            jsBridge.channel.register("LOG", new JsFunctionHandler(jsBridge, "LOG"));

            // companyType 4 also registers the Buzzer and SM41LED handlers with the script.
            if (companyType == 4) {
                ByteUtils.logDebug(logTag, "start: 蜂鸣器");
                jsBridge.channel.register("Buzzer", new JsFunctionHandler(jsBridge, "Buzzer"));
                jsBridge.channel.register("SM41LED", new JsFunctionHandler(jsBridge, "SM41LED"));
            }

            // BluetoothConnectionManager is a shared instance, and the initialized flag stops this
            // bridge from initialising it twice.
            if (deviceType == 0) {
                if (!initialized) {
                    initialized = true;
                    bluetoothClient = BluetoothConnectionManager.getInstance();
                    bluetoothClient.init(context, new BleEventHandler(this));
                }

                // FrameFilter.instance is created once and shared. Each start attaches a new
                // FrameBuffer whose frames go to dataCallback.
                if (FrameFilter.instance == null) {
                    FrameFilter.instance = new FrameFilter();
                }
                FrameFilter frameFilter = FrameFilter.instance;
                deviceQueue = new DeviceQueue(frameFilter);
                FrameBuffer deviceBuffer = new FrameBuffer();
                frameFilter.attachFrameBuffer(deviceBuffer);
                deviceBuffer.callback = dataCallback;

            } else if (deviceType == 2) {
                // UART needs no handshake before commands. It is marked connected and ready at
                // once, the service is bound, the callback is set, and Start is sent.
                ByteUtils.logVerbose(logTag, "串口通信");
                connected = true;
                ready = true;
                waiting = false;
                serialService = new UartClient();
                serialService.bind(context);
                serialService.timeoutCallback = serialCallback;
                sendStart();
            } else if (deviceType == 10) {
                // The USB manager is looked up by its system service name, and the receiver is
                // registered for the permission, state, attach and detach actions.
                ByteUtils.logVerbose(logTag, "USB通信");
                usbChannel = new UsbApduChannel(usbVendorId, context, usbListener);
                usbChannel.usbManager = (UsbManager) usbChannel.context.getSystemService("usb");
                if (usbChannel.usbManager != null) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.android.example.USB_PERMISSION");
                    filter.addAction("android.hardware.usb.action.USB_STATE");
                    filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
                    filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
                    usbChannel.context.registerReceiver(usbChannel.usbReceiver, filter);
                    // The first attached device whose vendor id equals usbChannel.vendorId is
                    // chosen.
                    HashMap<String, UsbDevice> deviceList = usbChannel.usbManager.getDeviceList();
                    ByteUtils.logVerbose("USB", "deviceList=" + deviceList);
                    Iterator<UsbDevice> iterator = deviceList.values().iterator();
                    // The loop ends at the first match or when the list runs out. With no match,
                    // the bridge is marked not connected through the listener.
                    while (true) {
                        if (!iterator.hasNext()) {
                            // 没有找到厂商ID匹配的设备
                            if (usbChannel.listener != null) {
                                new Resources.NotFoundException();
                                ((DeviceListener) usbChannel.listener).bridge.connected = false;
                            }
                            break;
                        }
                        UsbDevice usbDevice = iterator.next();
                        if (usbDevice.getVendorId() == usbChannel.vendorId) {
                            usbChannel.usbDevice = usbDevice;
                            ByteUtils.logVerbose("USB", "找到设备");
                            break;
                        }
                    }
                    // The device is opened only when the channel reports it ready.
                    if (usbChannel.isDeviceReady()) {
                        usbChannel.openDevice();
                    }
                } else if (usbChannel.listener != null) {
                    // Without a USB manager the bridge is marked not connected.
                    new Resources.NotFoundException();
                    ((DeviceListener) usbChannel.listener).bridge.connected = false;
                }
            }
        }
    }

    /**
     * Request path: queue during an update, update lastCommand, check the params, rewrite some
     * commands into others, then wrap the request and call Exec. Results come back through
     * webMessageHandler or serialCallback.
     */
    @Override
    public void sendCommand(int command, String params) {
        passThrough = false;
        // 固件升级过程中，其它指令先排队
        if (pending && updating && command != 8786 && command != 8203) {
            // During an update with a request in flight, every command except 8786 and 8203 is
            // queued with its params and answered later.
            Map<Integer, String> item = new HashMap<>();
            item.put(command, params);
            queuedParams.add(item);
            queuedCmdIds.add(command);

            mainHandler.postDelayed(clearQueueTask, 500);
            return;
        }

        // 8786 and 8203 arriving while a 16400 chunk is in flight are held as urgent without
        // params. With another command in flight they fall through and are sent at once.
        if (pending && updating && currentCmd == 16400 && (command == 8786 || command == 8203)) {
            urgentCmdIds.add(command);
            mainHandler.postDelayed(clearQueueTask, 500);
            return;
        }

        // lastCommand changes only while connected, so a "not connected" report carries the
        // previous command id.
        if (connected) {
            lastCommand = command;
        }

        if (!this.uartReady) {
            ByteUtils.logError("TAG", "open uart error1");
            return;
        }

        if (this.connected) {
            // 8744 without params defaults to the card_type stored by the last 8743.
            if (command == 8744 && params == null) {
                JSONObject obj = new JSONObject();

                try {
                    obj.put("card_type", this.cardType);
                    params = obj.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The check also stores state that later steps read, such as cardType, block and key,
            // update mode and params, firmware versions, and errorCode.
            if (this.isValidResponse(command, params)) {
                // For companyType 6 the 16400 params are rebuilt. The file named by filename is
                // read as hex into "file", file_name becomes "APP", and the three version fields
                // are copied.
                if (this.companyType == 6) {
                    if (command == 16400) {
                        try {
                            JSONObject obj = new JSONObject(params);
                            JSONObject json = new JSONObject();
                            json.put("file_name", "APP");
                            String updateFilePath = obj.getString("filename");
                            json.put("file", ByteUtils.readFileHex(updateFilePath));
                            json.put("fw_devicename", obj.getString("fw_devicename"));
                            json.put("fw_swversion", obj.getString("fw_swversion"));
                            json.put("fw_hwversion", obj.getString("fw_hwversion"));
                            params = json.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // 24833 is sent as 8746.
                if (command == 24833) {

                    String authData = "00";
                    String authBlock = ByteEncoder.intToHex(blockNo, true);

                    // Card data: "00", the block number in the hex form from intToHex, the stored
                    // key, then eight zeros.
                    authData = authData + authBlock + key + "00000000";

                    JSONObject param = new JSONObject();
                    try {
                        param.put("card_type", cardType);
                        param.put("data", authData);
                        params = param.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    command = 8746;
                }

                // Example: 24833 with block 4 then 24834 with block 5 gives {"status":"01"} and
                // nothing is sent. Otherwise it is sent as 8746 with the same data form.
                if (command == 24834) {
                    if (expectedBlock != blockNo) {
                        callback.onResponse(lastCommand, "{\"status\":\"01\"}");
                        return;
                    }
                    String authData = "00";

                    String authBlock = ByteEncoder.intToHex(blockNo, true);

                    authData = authData + authBlock + key + "00000000";

                    JSONObject param = new JSONObject();
                    try {
                        param.put("card_type", cardType);
                        param.put("data", authData);
                        params = param.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    command = 8746;
                }
                // Same block check as 24834, but the data starts with "01" and the block data is
                // appended after the zeros.
                if (command == 24835) {
                    if (dataBlock != blockNo) {
                        callback.onResponse(lastCommand, "{\"status\":\"01\"}");
                        return;
                    }

                    String authData = "01";

                    String authBlock = ByteEncoder.intToHex(blockNo, true);

                    authData = authData + authBlock + key + "00000000" + blockData;
                    JSONObject param = new JSONObject();
                    try {
                        param.put("card_type", cardType);

                        param.put("data", authData);
                        params = param.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    command = 8746;

                }
                // An empty random value is removed from the params, and the rest are
                // re-serialised.
                if (command == 20498) {
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(params);
                        if (obj.has("random")) {
                            if (obj.getString("random").equals("") || obj.getString("random") == null) {
                                obj.remove("random");
                            }
                            params = obj.toString();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Set before Exec, so calls made during an update while this request is in flight
                // are queued.
                pending = true;
                currentCmd = command;
                // The params stay a string, so nested JSON travels as escaped text inside "param".
                // With null params, org.json leaves the param key out.
                JSONObject obj = new JSONObject();
                String jsonString = null;
                try {
                    obj.put("cmd", command);
                    obj.put("param", params);
                    jsonString = obj.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // A second 8803 is dropped without any report while tradeSent is still true.
                    if (command == 8803) {
                        if (!this.tradeSent) {
                            this.tradeSent = true;
                            this.jsBridge.channel.call("Exec", jsonString, new JsInterface(this.jsBridge));
                        }
                    } else {
                        this.jsBridge.channel.call("Exec", jsonString, new JsInterface(this.jsBridge));
                    }
                } catch (Exception e) {
                    // Failures in the Exec call, such as a null jsBridge before startConnection,
                    // are only logged.
                    ByteUtils.logError(this.logTag, "请先初始化");
                }
            } else {

                // A rejected 16400 ends any update in progress.
                if (updating && command == 16400) {
                    updating = false;
                }
                String status = "{\"status\":\"07\",\"msg\":\"param error\"}";
                // errorCode 2 and 1 come from checkRecord in the 16400 check. Every other
                // rejection reports "param error".
                if (errorCode == 2) {
                    errorCode = 0;
                    status = "{\"status\":\"07\",\"msg\":\"file data error\"}";
                } else if (errorCode == 1) {
                    errorCode = 0;
                    status = "{\"status\":\"07\",\"msg\":\"appversion or hwversion no exist in the list\"}";
                }

                try {
                    callback.onResponse(lastCommand, status);
                    // Over Bluetooth, when a non-16400 command is rejected during an update, the
                    // update is continued with another chunk.
                    if (updating && deviceType == 0) {
                        sendCommand(16400, updateParams);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Not connected: status "08" is reported under the previous lastCommand.
            callback.onResponse(lastCommand, "{\"status\":\"08\",\"msg\":\"device not connect!\"}");
        }
    }

    /**
     * Builds a private key from the modulus and exponent strings, decodes data from hex and
     * returns the last 32 characters of the decrypted text. For example a 40-character result
     * gives characters 8 to 39. Any exception gives "".
     */
    @Override
    public String rsaDecrypt(String data, String modulus, String exp) {
        RSAPrivateKey priKey = null;
        try {
            priKey = RsaUtil.loadPrivateKey(modulus, exp);
            byte[] encryptBytes = ByteEncoder.decodeHex(data);
            String decryptedString = RsaUtil.decrypt(encryptBytes, priKey);
            if (decryptedString == null && decryptedString.equals("")) {
                return "";
            }
            decryptedString = decryptedString.substring(decryptedString.length() - 32, decryptedString.length());
            return decryptedString;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Same read order as parseFirmwareVersion, but with the key names of an 8787 reply.
     */
    private void parseAppVersion(String response) {
        try {
            JSONObject json = new JSONObject(response);
            this.swVersion = json.getString("app_version");
            this.hwVersion = json.getString("hw_version");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be set before startConnection, since the script and transport callbacks call it without
     * a null check.
     */
    @Override
    public void setCallback(BleSession.SessionListener cb) {
        this.callback = cb;
    }

    /**
     * Returns 0 when the computed checksum matches, otherwise -1. Hex strings of odd length, or a
     * wkey shorter than 32 characters, throw instead.
     */
    @Override
    public int verifyChecksum(String dukpt, String ksn, String checksum, String wkey) {
        // A key is derived from dukpt and ksn with desMac, then applied to the checksum bytes
        // themselves.
        byte[] originalKekKey = ByteUtils.desMac(ByteEncoder.decodeHex(dukpt), ByteEncoder.decodeHex(ksn));
        byte[] encryptedChecksum = ByteUtils.desMac(originalKekKey, ByteEncoder.decodeHex(checksum));
        // The first 32 hex characters of wkey give the 16-byte key for macEncrypt.
        byte[] keyBytes = ByteEncoder.decodeHex(wkey.substring(0, 32));
        String checksumEncrypted = ByteEncoder.encodeHex(CryptoUtil.macEncrypt(encryptedChecksum, keyBytes));
        // Hex characters 12 to 27, 16 in all, are compared with the given checksum in lower case.
        String ykChecksum = checksumEncrypted.substring(12, 28).toLowerCase();
        int returns = -1;
        if (ykChecksum.equals(checksum.toLowerCase())) {
            returns = 0;
        }
        return returns;
    }

    /**
     * Derives the same key from dukpt and ksn as verifyChecksum, encrypts the hex-decoded data and
     * returns hex.
     */
    @Override
    public String encryptData(String dukpt, String ksn, String data) {
        byte[] originalKekKey = ByteUtils.desMac(ByteEncoder.decodeHex(dukpt), ByteEncoder.decodeHex(ksn));
        byte[] ecryptedData = CryptoUtil.encrypt(originalKekKey, ByteEncoder.decodeHex(data));
        return ByteEncoder.encodeHex(ecryptedData);
    }

    /**
     * Accepts only text that parses as yyyyMMddHHmmss.
     */
    private static boolean isValidDate(String str) {
        boolean convertSuccess = false;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over. parse does not check for trailing characters after a full match.
            format.setLenient(false);
            format.parse(str);
            convertSuccess = true;
        } catch (ParseException e) {
            // 日期格式不合法
        }
        return convertSuccess;
    }

    /**
     * True only when block_data is present and shorter than 2048 characters. Missing fields or bad
     * JSON give false.
     */
    private boolean isBlockDataValid(String response) {
        try {
            JSONObject json = new JSONObject(response);
            String str = json.getString("block_data");
            if (str.length() < 2048) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Used by the 8803 check. Every listed field must be present, and only the explicit rules
     * below turn a parsed trade into true.
     */
    private boolean isValidTrade(String response) {
        JSONObject obj = null;

        try {
            obj = new JSONObject(response);
            String trade_id = obj.getString("trade_id");
            // A trade_id that is not a whole number throws NumberFormatException, which the
            // JSONException catch does not handle. isValidResponse's catch then rejects the
            // request.
            BigInteger bigTradeId = new BigInteger(trade_id);
            BigInteger mid02 = BigInteger.valueOf(0);
            String trade_time = obj.getString("trade_time");
            Double amount = obj.getDouble("amount");
            int timeout = obj.getInt("timeout");
            int trade_type = obj.getInt("trade_type");
            // A missing or null is_encrypt counts as 0.
            int is_encrypt = obj.isNull("is_encrypt") ? 0 : obj.getInt("is_encrypt");

            // trade_time must be a real date-time in the 14-digit form.
            if (!isValidDate(trade_time)) {
                return false;
            }
            // Decimals are counted from the plain decimal text: 12.5 gives "12.5", so 1 decimal,
            // and 1.0E7 gives "10000000", so none.
            int numberDecimalDigits = 0;
            String amountString = BigDecimal.valueOf(amount).toPlainString();
            int index = amountString.indexOf(".");
            if (index > 0) {
                numberDecimalDigits = amountString.length() - 1 - index;
            }
            ByteUtils.logError(logTag, "getNumberDecimalDigits: " + numberDecimalDigits);
            // Accepts a positive amount with at most two decimals, a positive timeout, trade_type
            // 1, 2, 33 or 34, a trade_id above 0, and is_encrypt 0 or 1. For example trade_type 3
            // or amount 1.005 is rejected.
            if (numberDecimalDigits <= 2 && timeout > 0 && (trade_type > 0 && trade_type < 3 || trade_type > 32 && trade_type < 35) && amount > 0 && bigTradeId.compareTo(mid02) > 0 && (is_encrypt == 0 || is_encrypt == 1)) {
                return true;
            }
        } catch (JSONException e) {
            // 参数不完整，视为无效交易
        }
        return false;
    }

    /**
     * Returns "" when the reply lacks status or is not JSON, so callers' equals checks against "0"
     * or "00" fail.
     */
    private String getStatus(String response) {
        String status = "";
        try {
            status = new JSONObject(response).getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * tmk_index must be in the range 0 to 9.
     */
    private boolean isTmkIndexValid(String response) {
        try {
            int index = (new JSONObject(response)).getInt("tmk_index");
            if (index > -1 && index < 10)
                return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * index must be in the range 0 to 9.
     */
    private boolean isValidIndex(String response) {
        try {
            int index = (new JSONObject(response)).getInt("index");
            if (index > -1 && index < 10)
                return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Always uses tmk_index 0. A source shorter than 40 characters throws
     * StringIndexOutOfBoundsException, which the JSONException catch does not handle.
     */
    private String buildKeyJson(String response, int keyType) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("tmk_index", 0);
            obj.put("wkey_checksum", response.substring(32, 40));
            obj.put("wkey", response.substring(0, 32));
            obj.put("key_type", keyType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Returns true only for known commands whose params have the needed shape. Unknown ids return
     * false and are reported as "param error".
     */
    private boolean isValidResponse(int command, String p) {
        try {
            boolean returns = false;
            // Commands taking no params need exactly null. Null or non-JSON params for the others
            // throw, and the outer catch turns that into false.
            switch (command) {
                case 2561: {
                    // has accepts a key with an explicit JSON null value, while isNull rejects
                    // both a missing key and a null value.
                    returns = (p == null);
                    break;
                }
                case 2562: {
                    returns = (p == null);
                    break;
                }
                case 2563: {
                    returns = !(new JSONObject(p)).isNull("clear_code");
                    break;
                }
                case 8192: {
                    returns = (new JSONObject(p)).has("num");
                    break;
                }
                case 8193: {
                    returns = (new JSONObject(p)).has("encrypt_data");
                    break;
                }
                case 8194: {
                    returns = (p == null);
                    break;
                }
                case 8196: {
                    returns = (new JSONObject(p)).has("random");
                    break;
                }
                case 8206: {
                    returns = (p == null);
                    break;
                }
                case 8738: {
                    returns = (new JSONObject(p)).has("card_type");
                    break;
                }
                case 8739: {
                    returns = (p == null);
                    break;
                }
                case 8740: {
                    returns = (new JSONObject(p)).has("card_type");
                    break;
                }
                case 8741: {
                    returns = (new JSONObject(p)).has("card_type");
                    break;
                }
                case 8742: {
                    returns = !(new JSONObject(p)).isNull("data");
                    break;
                }
                // Besides checking, this stores card_type for later 8744 defaults and card data
                // requests.
                case 8743: {
                    JSONObject json = new JSONObject(p);
                    if (json.has("card_type")) {
                        cardType = json.optInt("card_type");
                        returns = true;
                    }
                    break;
                }
                case 8744: {
                    returns = (new JSONObject(p)).has("card_type");
                    break;
                }
                case 8745: {
                    returns = (p == null);
                    break;
                }
                case 8746: {
                    JSONObject json = new JSONObject(p);
                    returns = !json.isNull("card_type") && !json.isNull("data");
                    break;
                }
                case 8747: {
                    returns = (p == null);
                    break;
                }
                case 8748: {
                    returns = !new JSONObject(p).isNull("num");
                    break;
                }
                case 8749: {
                    returns = !new JSONObject(p).isNull("random");
                    break;
                }
                case 8751: {
                    returns = (p == null);
                    break;
                }
                case 8752: {
                    JSONObject json = new JSONObject(p);
                    returns = !json.isNull("type") && !json.isNull("len") && !json.isNull("block") && !json.isNull("password");
                    break;
                }
                case 8756: {
                    JSONObject json = new JSONObject(p);
                    returns = !json.isNull("pan") && !json.isNull("timeout");
                    break;
                }
                case 8759: {
                    returns = !new JSONObject(p).isNull("block_data") && isBlockDataValid(p);
                    break;
                }
                // 8760 also needs tmk_index in the range 0 to 9.
                case 8760: {
                    JSONObject json = new JSONObject(p);
                    returns = !json.isNull("tmk_index") && !json.isNull("wkey") && !json.isNull("wkey_checksum") && !json.isNull("key_type") && isTmkIndexValid(p);
                    break;
                }
                case 8771: {
                    JSONObject json = new JSONObject(p);
                    returns = !json.isNull("pubkey_data") && !json.isNull("operate");
                    break;
                }
                case 8772: {
                    JSONObject json = new JSONObject(p);
                    returns = !json.isNull("aid_data") && !json.isNull("operate");
                    break;
                }
                case 8774: {
                    returns = (p == null);
                    break;
                }
                case 8776: {
                    JSONObject json = new JSONObject(p);
                    returns = !json.isNull("trade_status") && !json.isNull("tc_flag") && !json.isNull("data");
                    break;
                }
                case 8786: {
                    returns = (p == null);
                    break;
                }
                case 8787: {
                    returns = (p == null);
                    break;
                }
                case 8790: {
                    JSONObject json = new JSONObject(p);

                    returns = !json.isNull("PAN") && !json.isNull("pin");

                    break;
                }
                case 8802: {
                    returns = !(new JSONObject(p)).isNull("timeout");
                    break;
                }
                // All five fields must be present and then pass isValidTrade.
                case 8803: {
                    JSONObject obj = new JSONObject(p);
                    returns = !obj.isNull("trade_id") && !obj.isNull("trade_time") && !obj.isNull("amount") && !obj.isNull("timeout") && !obj.isNull("trade_type") && isValidTrade(p);
                    break;
                }
                case 8804: {
                    JSONObject json = new JSONObject(p);
                    returns = !json.isNull("orderId") && !json.isNull("transLogo") && !json.isNull("cash") && !json.isNull("transactType") && !json.isNull("timeout");
                    break;
                }
                case 8806: {
                    returns = (new JSONObject(p)).has("pub_key");
                    break;
                }
                case 8807: {
                    JSONObject json = new JSONObject(p);
                    returns = !json.isNull("index") && !json.isNull("mainKey") && isValidIndex(p);
                    break;
                }
                case 16385: {
                    returns = (p == null);
                    break;
                }
                case 16399: {
                    returns = (p == null);
                    break;
                }
                // For companyType 6 this case returns directly and never reaches the update_type
                // step below.
                case 16400: {
                    JSONObject obj;
                    try {

                        obj = new JSONObject(p);
                        //检验文件是否损坏
                        if (companyType != 6) {
                            // The version fields are read from these same params, then checkRecord
                            // checks the file data against them. companyType 9 accepts the file
                            // whatever checkRecord returns.
                            if (!obj.isNull("file_name") && !obj.isNull("file") && !obj.isNull("fw_devicename")) {
                                parseFirmwareVersion(p);
                                ByteUtils.logWarn(logTag, "app_version  : " + swVersion + "  hw_version  " + hwVersion);
                                int checkResult = ByteUtils.checkRecord(obj.getString("file"), swVersion, hwVersion);
                                // A non-zero result is kept in errorCode, which lets sendCommand
                                // choose the error message.
                                if (companyType == 9) {
                                    checkResult = 0;
                                }
                                if (checkResult == 0) {
                                    returns = true;
                                } else {
                                    errorCode = checkResult;
                                }
                            }
                        } else {
                            // companyType 6 sends a file path instead of file data, and needs all
                            // four fields.
                            if (obj.isNull("filename") || obj.isNull("fw_devicename") || obj.isNull("fw_swversion") || obj.isNull("fw_hwversion")) {
                                return false;
                            }
                            String updateFilePath = obj.getString("filename");
                            File file = new File(updateFilePath);
                            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
                            // Only the first 8 bytes are read and compared, as hex, with the hex
                            // of the fixed ASCII header.
                            byte[] buffer = new byte[8];
                            inputStream.read(buffer, 0, 8);
                            String headHex = ByteEncoder.encodeHex(buffer);
                            StringBuilder header = new StringBuilder();
                            byte[] headerBytes = "SMITMPOS".getBytes();
                            for (int i = 0; i < headerBytes.length; i++) {
                                header.append(String.format("%02X", headerBytes[i]));
                            }
                            // A file without the header is read whole and must pass checkRecord. A
                            // file with the header is accepted without a version check.
                            if (!headHex.equalsIgnoreCase(header.toString().trim())) {
                                inputStream.close();
                                parseFirmwareVersion(p);
                                FileInputStream in = new FileInputStream(file);
                                // available gives the size of a local file, so the whole file is
                                // read in one buffer.
                                int size = in.available();
                                byte[] buff = new byte[size];
                                in.read(buff);

                                StringBuilder sb = new StringBuilder("");
                                String fileHex;

                                // An empty file gives null hex for checkRecord.
                                if (size <= 0) {

                                    fileHex = null;
                                } else {
                                    for (int i = 0; i < size; i++) {
                                        // Each byte becomes two lower-case hex digits, for example
                                        // 0x0A gives "0a".
                                        String hex = Integer.toHexString(buff[i] & 0xFF);//将byte转换为int
                                        if (hex.length() < 2) {//判断转换后是否需要加上0
                                            sb.append(0);
                                        }
                                        sb.append(hex);
                                    }
                                    fileHex = sb.toString();//转换结果
                                }
                                in.close();

                                // As in the other path, a non-zero result is kept in errorCode.
                                int checkResult = ByteUtils.checkRecord(fileHex, swVersion, hwVersion);
                                if (checkResult == 0) {
                                    return true;
                                }
                                errorCode = checkResult;
                                return false;
                            }

                            try {
                                inputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The header matched, so the update is accepted.
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }

                    try {
                        // update_type 1 starts update mode and keeps these params for re-sending,
                        // any other value clears it, and a missing key leaves the mode unchanged.
                        if (obj.has("update_type")) {

                            if (obj.getInt("update_type") == 1) {
                                updating = true;
                                updateParams = p;
                            } else {
                                updating = false;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }
                // Any text that parses as a JSON array is accepted for 16405 and 16406.
                case 16405: {
                    new JSONArray(p);
                    returns = true;
                    break;
                }
                case 16406: {
                    new JSONArray(p);
                    returns = true;
                    break;
                }
                case 16407: {
                    returns = (p == null);
                    break;
                }
                case 20497: {
                    returns = !new JSONObject(p).isNull("key");
                    break;
                }
                case 20498: {
                    returns = !new JSONObject(p).isNull("device_sn");
                    break;
                }
                case 20499: {
                    JSONObject json = new JSONObject(p);
                    returns = !json.isNull("keyIndex") && !json.isNull("enOrDec") && !json.isNull("cryptData");
                    break;
                }
                case 20500: {
                    returns = !new JSONObject(p).isNull("string");
                    break;
                }
                case 20501: {
                    returns = !new JSONObject(p).isNull("info");
                    break;
                }
                case 20502: {
                    returns = (p == null);
                    break;
                }
                case 20503: {
                    returns = !new JSONObject(p).isNull("text");
                    break;
                }
                case 24576: {
                    returns = (new JSONObject(p)).has("encrypt_data");
                    break;
                }
                case 24577: {
                    returns = (new JSONObject(p)).has("random");
                    break;
                }
                case 24578: {
                    returns = (new JSONObject(p)).has("pub_key");
                    break;
                }
                case 24579: {
                    returns = !(new JSONObject(p)).isNull("data");
                    break;
                }
                case 24580: {
                    returns = !(new JSONObject(p)).isNull("data");
                    break;
                }
                case 24581: {
                    returns = !(new JSONObject(p)).isNull("data");
                    break;
                }
                case 24582: {
                    returns = (new JSONObject(p)).has("num");
                    break;
                }
                case 24583: {
                    returns = (p == null);
                    break;
                }
                case 24584: {
                    returns = !(new JSONObject(p)).isNull("timeout");
                    break;
                }
                case 24585: {
                    JSONObject json = new JSONObject(p);
                    returns = (json.has("bus_card_psam_sn") && json.has("bus_card_psam_sn_len")
                            && json.has("bus_card_tn") && json.has("bus_card_tn_len") && json.has("bus_card_key_index"));
                    break;
                }
                case 24586: {
                    JSONObject json = new JSONObject(p);
                    returns = (json.has("op_type") && json.has("record_type"));
                    break;
                }
                case 24587: {
                    JSONObject json = new JSONObject(p);
                    returns = (json.has("op_type") && json.has("terminal_time"));
                    break;
                }
                case 24588: {
                    JSONObject json = new JSONObject(p);
                    returns = (json.has("op_type") && json.has("value"));
                    break;
                }
                case 24589: {
                    JSONObject json = new JSONObject(p);
                    returns = (json.has("op_type") && json.has("in_data"));
                    break;
                }
                case 24590: {
                    JSONObject json = new JSONObject(p);
                    returns = (json.has("type"));
                    break;
                }
                case 24591: {
                    JSONObject json = new JSONObject(p);
                    returns = (!json.isNull("key") && !json.isNull("mac"));
                    break;
                }
                // Stores block and key for the 24833 rewrite in sendCommand and for the later
                // 24834 and 24835 block checks.
                case 24833: {
                    JSONObject json = new JSONObject(p);
                    if (!json.isNull("block") && !json.isNull("key")) {
                        blockNo = json.optInt("block");
                        key = json.optString("key");
                        returns = true;
                    }
                    break;
                }
                // Stores the block that sendCommand compares with blockNo before sending.
                case 24834: {
                    JSONObject json = new JSONObject(p);
                    if (!json.isNull("block")) {
                        expectedBlock = json.optInt("block");
                        returns = true;
                    }
                    break;
                }
                // Stores the block and the data appended to the 24835 card data string.
                case 24835: {
                    JSONObject json = new JSONObject(p);
                    if (!json.isNull("block") && !json.isNull("data")) {
                        dataBlock = json.optInt("block");
                        blockData = json.optString("data");
                        returns = true;
                    }
                    break;
                }
                case 24836: {
                    JSONObject json = new JSONObject(p);
                    returns = (!json.isNull("card_type") && !json.isNull("position") && !json.isNull("length"));
                    break;
                }
                case 24837: {
                    JSONObject json = new JSONObject(p);
                    returns = (!json.isNull("card_type") && !json.isNull("position") && !json.isNull("data"));
                    break;
                }
                case 24838: {
                    JSONObject json = new JSONObject(p);
                    returns = (!json.isNull("timeout"));
                    break;
                }
                case 24839: {
                    JSONObject json = new JSONObject(p);
                    returns = (!json.isNull("timeout"));
                    break;
                }
                case 24840: {
                    returns = (p == null);
                    break;
                }
                case 24841: {
                    JSONObject json = new JSONObject(p);
                    returns = (!json.isNull("block") && !json.isNull("random"));
                    break;
                }
                case 24848: {
                    returns = (p == null);
                    break;
                }
                case 24849: {
                    returns = !(new JSONObject(p)).isNull("data");
                    break;
                }
                case 24850: {
                    returns = (p == null);
                    break;
                }
                case 39320: {
                    returns = !(new JSONObject(p)).isNull("data");
                    break;
                }
                case 39321: {
                    returns = !(new JSONObject(p)).isNull("data");
                    break;
                }
                case 393232: {
                    returns = !(new JSONObject(p)).isNull("data");
                    break;
                }
                case 393233: {
                    returns = !(new JSONObject(p)).isNull("data");
                    break;
                }
                case 393234: {
                    returns = !(new JSONObject(p)).isNull("data");
                    break;
                }
            }

            // Commands with no case keep the initial false.
            return returns;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stops scanning only when a Bluetooth client exists and reports a live connection, and
     * returns whether it did so.
     */
    @Override
    public boolean resumeBluetooth() {
        if (bluetoothClient != null && bluetoothClient.isConnected()) {
            bluetoothClient.stopScan();
            return true;
        }
        return false;
    }

}
