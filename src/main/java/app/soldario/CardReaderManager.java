/*
 * Drives a Bluetooth card reader through scanning, connecting, disconnecting and a step-by-step
 * card read or write, and reports each outcome through callbacks the caller supplies. readCard and
 * writeCard build an ordered list of CardCommand steps, and runCurrentStep sends the request for
 * steps.get(stepIndex). The session listener's onCommandResult moves stepIndex on when a reply has
 * status "00" and calls runCurrentStep again; any other status ends the run through
 * completeOperation. Two steps make HTTP lookups instead of reader commands, and postStepResult
 * and postStepTip let other code hand a final result or a resume back to uiHandler. Busy flags and
 * per-run values such as serial, random number and session key are shared fields, and resetState
 * clears the per-run values.
 */
package app.soldario;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.eslink.smitlibrary.entity.ReadCardBean;
import com.eslink.smitlibrary.entity.ReadWriteParams;
import com.eslink.smitlibrary.entity.StepResultBean;
import com.eslink.smitlibrary.entity.WriteCardBean;

import app.card.CardHttpClient;
import app.card.CodecUtils;
import app.card.DeviceConnectTimeoutTask;
import app.card.DeviceDisconnectTimeoutTask;
import app.card.ReadCardCallback;
import app.card.ScanTimeoutTask;
import app.card.WriteCardCallback;

import app.smit.callback.DataCallback;
import app.smit.callback.DeviceCallback;
import app.smit.callback.DisconnectCallback;
import app.smit.callback.StatusCallback;

import app.cardreader.command.CardCommand;
import app.cardreader.command.CardErrorCode;

import sdk.ble.session.BleSession;

import sdk.crypto.cipher.CipherUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 读写卡管理
 */
public class CardReaderManager {
    /**
     * Single shared instance made by getInstance and set to null by release; the public entry
     * points check it for null to refuse work after release.
     */
    public static CardReaderManager instance;
    /**
     * Substring that a found device's name must contain before onFoundDevice passes it on; it is
     * static, so each getInstance call replaces it for the one shared instance.
     */
    public static String deviceNameFilter = "280190008475";      //蓝牙名称过滤器,需要设置为正确的

    public Context context;            //上下文

    /**
     * Milliseconds, replaced by each startScan timeout argument and used to schedule
     * ScanTimeoutTask.
     */
    public long scanTimeout = 10 * 1000;   // 扫描超时时长(默认10秒)
    public Timer scanTimer = null;
    public TimerTask scanTask = null;
    public boolean scanning = false;       // 是否正在扫描
    /**
     * When true, onScanFinished stops restarting the scan and posts message 10 instead; startScan
     * clears it, while connectDevice, disconnectDevice and release set it.
     */
    public boolean cancelled = false;      //是否取消了扫描

    /**
     * Milliseconds, replaced by each connectDevice timeout argument and used to schedule
     * DeviceConnectTimeoutTask.
     */
    public long connectTimeout = 8 * 1000; // 连接超时时长(默认8秒)
    public Timer connectTimer = null;
    public TimerTask connectTask = null;
    /**
     * True from connectDevice until finishConnect; while it holds, any disconnect event makes the
     * listener connect again to targetDevice.
     */
    public boolean connecting = false;     // 是否正在连接

    /**
     * Milliseconds, replaced by each disconnectDevice timeout argument and used to schedule
     * DeviceDisconnectTimeoutTask.
     */
    public long disconnectTimeout = 8 * 1000; // 断开连接超时时长, 8秒
    public Timer disconnectTimer = null;
    public TimerTask disconnectTask = null;
    /**
     * Set only once the link is known to be connected; finishDisconnect clears it.
     */
    public boolean disconnecting = false;  // 是否正在断开连接

    /**
     * Only one of reading and writing is set for a run, and completeOperation clears whichever one
     * writeMode selects.
     */
    public boolean reading = false;      //是否正在读卡
    public boolean writing = false;      //是否正在写卡

    public DeviceCallback scanCallback;        //扫描设备回调
    public StatusCallback connectCallback;     //连接设备回调
    public DisconnectCallback disconnectCallback;  //断开连接设备回调
    /**
     * Gets onStepResult as each step finishes and one onDataResult when the run ends.
     */
    public DataCallback opCallback;            //读写卡回调

    /**
     * Read by GET_CARDINFO through getDllType and handed whole to the GET_WRITEINFO lookup.
     */
    public ReadWriteParams params;  //读写卡入参数据
    /**
     * Combined with deviceSn and randomNum in encryptExternalAuth to build the EXTERNAL_AUTH
     * payload.
     */
    public static String extAuthKey = "YOUR_EXTERNAL_AUTH_KEY";        //外部认证密钥，需要使用正确的密钥
    /**
     * Passed to verifyDeviceAuth to check the reader's reply to DEVICE_AUTH.
     */
    public static String deviceAuthKey = "YOUR_DEVICE_AUTH_KEY";       //设备认证密钥，需要使用正确的密钥
    /**
     * Sent to the reader in the GET_TSK request and passed again, with pubKeyModulus, to
     * decryptTsk when the reply arrives.
     */
    public static String pubKey = "4A233C40D189C8226B0CA292C785F169E2E71F241B323C3C2D53F2FBBCD5C4216681F49032437F2FA4517912B2010F19430CB60B5136FC4BC7FC0827D961F3256CDBC883D338A13748E8E583B2AC43E8E0DB3A2A44FAA1B70A531AEC79E6F7658DDB1A44F57BAB45FF3EA59482B9948A48BE313FD8662D6EC50A44AAB1984671";
    public static String pubKeyModulus = "YOUR_KEY_MODULUS";
    /**
     * Device a connect is waiting for; onDeviceConnected accepts only a matching address, then
     * moves it into connectedDevice and clears this field.
     */
    public BluetoothDevice targetDevice;   //目标设备
    /**
     * Lets connectDevice decide whether to drop the current link first, and filters which
     * disconnect events reach disconnectCallback.
     */
    public BluetoothDevice connectedDevice;  //当前已连接设备
    /**
     * Created on first need by createLink and set to null by release.
     */
    public BleSession bluetoothLink;

    /**
     * Ordered commands for the current run; stepIndex points at the step whose request is in
     * flight, so stepIndex - 1 is the last step that succeeded.
     */
    public List<CardCommand> steps;
    /**
     * Returned as the data string when a read succeeds; when it is null the caller gets an empty
     * string.
     */
    public JSONObject resultJson;              //读卡结果json
    /**
     * Handed to CardHttpClient.writeCard by the GET_WRITEINFO step.
     */
    public ReadCardBean readCardBean;       //读卡信息
    /**
     * Its data string is split on "@" by VERIFY_PWD and WRITE_CARD, and its offset is parsed as a
     * decimal int by WRITE_CARD.
     */
    public WriteCardBean writeCardBean;     //写卡信息
    /**
     * Hex of the decrypted READ_CARD reply, sent on to the GET_CARDINFO lookup.
     */
    public String cardData;                    //读卡后解密数据
    /**
     * Set again by VERIFY_PWD and then by WRITE_CARD; CHANGE_PWD reuses the WRITE_CARD split and
     * needs at least three parts.
     */
    public String[] dataParts;                 //写卡数据分段
    /**
     * Taken from the reply to command 8192 and used by EXTERNAL_AUTH, by the DEVICE_AUTH request
     * and by the check of its reply.
     */
    public String randomNum = "";              // 设备获取的随机数
    /**
     * Taken from the reply to command 8194; both authentication steps depend on it.
     */
    public String deviceSn = "";               // 设备sn（用于设备认证校验）
    /**
     * Hex key returned by decryptTsk; every card request after GET_TSK is encrypted with it, and
     * the READ_CARD reply is decrypted with it.
     */
    public String sessionKey = "";             //TSK密钥
    public int stepIndex = 0;                  //当前步骤索引
    public boolean writeMode = false;          //写入模式

    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that constructs
     * the manager, so the posted messages run there: 10 ends a scan, 11 ends a run and 12 resumes
     * the step chain.
     */
    public Handler uiHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted by onScanFinished once the scan has been cancelled.
                case 10:
                    //扫描已取消，通知扫描回调
                    if (scanCallback != null) {
                        scanCallback.onScanFinished();
                    }
                    break;
                // Posted by postStepResult; a message missing its bundle or its StepResultBean is
                // ignored.
                case 11:
                    //步骤结果返回
                    Bundle bundle = msg.getData();
                    if (bundle == null) {
                        return;
                    }
                    StepResultBean sb = bundle.getParcelable("stepResult");
                    if (sb == null) {
                        return;
                    }
                    completeOperation(sb.getStepResult(), sb.getErrorMsg());
                    break;
                // Posted by postStepTip; runs whatever step stepIndex now points at and reports
                // the tip as the message of the step before it.
                case 12:
                    //步骤提示返回
                    Bundle bundle2 = msg.getData();
                    if (bundle2 == null) {
                        return;
                    }
                    String tip = bundle2.getString("stepTip");
                    if (tip == null) {
                        return;
                    }
                    runCurrentStep(tip);
                    break;
            }
        }
    };

    /**
     * Registered on the link in createLink; it takes every connection event and command reply,
     * settles pending connects and disconnects and drives the step chain.
     */
    public BleSession.SessionListener bluetoothListener = new BleSession.SessionListener() {

        @Override
        public void onDeviceDisconnect(BluetoothDevice device) {
            String tag = "onDeviceDisconnect. " + device;
            // connectDevice disconnects from a different device before connecting, and this
            // reconnect completes that switch: connected to A, connectDevice(B) calls disconnect,
            // and A's disconnect event here connects to B.
            if (connecting && bluetoothLink != null && targetDevice != null) {
                bluetoothLink.connect(targetDevice.getAddress());      // 连接目标设备
            }
            // During a requested disconnect any device's event completes it; otherwise only an
            // event whose address matches connectedDevice reaches disconnectCallback, and
            // connectedDevice is left as it is.
            if (disconnecting) {
                connectedDevice = null;
                cancelDisconnectTimer();
                finishDisconnect(true, "设备连接已断开");
            } else {
                if (disconnectCallback != null && connectedDevice != null && connectedDevice.getAddress() != null && device != null && connectedDevice
                        .getAddress().equals(device.getAddress())) {
                    disconnectCallback.onResultReceived(true, "设备已断开");
                }
            }
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            String tag = "onDeviceConnected. device:" + device;
            // Only the pending target counts; a connect event for any other address is ignored and
            // the connect timer keeps running.
            if (targetDevice != null && device.getAddress().equals(targetDevice.getAddress())) {
                connectedDevice = targetDevice;      // 置为当前已连接设备
                targetDevice = null;
                cancelConnectTimer();
                // The timer is cancelled and connectedDevice updated either way, but
                // connectCallback is told only while a connect is still in progress.
                if (CardReaderManager.this.connecting) {
                    finishConnect(true, "设备连接成功");
                }
            }
        }

        @Override
        public void onScanFinished(List<BluetoothDevice> devices) {
            // Each finished batch restarts the scan, so scanning goes on until cancelled is set.
            if (!cancelled) {
                if (bluetoothLink != null) {
                    bluetoothLink.startScan();      // 继续扫描
                }
            } else {
                // Hands the finish notice to uiHandler, so scanCallback.onScanFinished runs on the
                // handler's thread.
                Message msg = new Message();
                msg.what = 10;
                uiHandler.sendMessage(msg);
            }
        }

        @Override
        public void onError(int code, String msg) {
            // Errors go to whichever operation is in progress, checked in this order: scan,
            // connect, disconnect, read/write. While idle nothing is told.
            if (scanning) {
                scanning = false;
                if (scanCallback != null) {
                    scanCallback.onDeviceFound(msg, null);
                }
            } else if (connecting) {
                finishConnect(false, msg);
            } else if (disconnecting) {
                finishDisconnect(false, msg);
            } else if (reading || writing) {
                // "0" fails the run at the step now in flight.
                completeOperation("0", msg);
            }
        }

        @Override
        public void onFoundDevice(List<BluetoothDevice> devices, BluetoothDevice device) {
            String tag = "onFoundDevice , device:" + device;
            // Devices with no name are skipped, and the rest are matched on deviceNameFilter as a
            // substring.
            if (scanCallback != null && device != null && device.getName() != null) {
                if (device.getName().contains(deviceNameFilter)) {
                    scanCallback.onDeviceFound(null, device);
                }
            }
        }

        @Override
        public void onCommandResult(int interfaceId, Object result) {
            String msg;
            //根据指令ID处理返回结果
            switch (interfaceId) {
                case 8194:
                    //获取设备信息结果返回
                    String deviceInfoResult = (String) result;
                    String deviceInfoStatus = CodecUtils.getJsonString(deviceInfoResult, "status");
                    if ("00".equals(deviceInfoStatus)) {
                        // The serial is needed later by EXTERNAL_AUTH and by the check of the
                        // DEVICE_AUTH reply.
                        deviceSn = CodecUtils.getJsonString(deviceInfoResult, "device_sn");
                        stepIndex++;
                        runCurrentStep("获取设备信息成功");
                    } else {
                        msg = CardErrorCode.findMessage(deviceInfoStatus);
                        if (CodecUtils.isBlank(msg)) {
                            msg = "获取设备信息失败";
                        }
                        completeOperation("0", msg);
                    }
                    break;
                case 8196:
                    //设备认证结果返回
                    String deviceAuthResult = (String) result;
                    String deviceAuthStatus = CodecUtils.getJsonString(deviceAuthResult, "status");
                    if ("00".equals(deviceAuthStatus)) {
                        String encryptData = CodecUtils.getJsonString(deviceAuthResult, "encrypt_data");
                        // Checks the reader's encrypt_data locally against deviceAuthKey, the
                        // serial and the random number sent earlier; only a return of 0 lets the
                        // run go on.
                        int res = bluetoothLink.verifyDeviceAuth(CardReaderManager.deviceAuthKey, deviceSn, randomNum, encryptData);
                        if (res == 0) {
                            stepIndex++;
                            runCurrentStep("设备认证成功");
                        } else {
                            completeOperation("0", "设备认证失败");
                        }
                    } else {
                        msg = CardErrorCode.findMessage(deviceAuthStatus);
                        if (CodecUtils.isBlank(msg)) {
                            msg = "设备认证失败";
                        }
                        completeOperation("0", msg);
                    }
                    break;
                case 8192:
                    //获取设备随机数结果返回
                    String getRandomResult = (String) result;
                    String getRandomStatus = CodecUtils.getJsonString(getRandomResult, "status");
                    if ("00".equals(getRandomStatus)) {
                        // Kept for EXTERNAL_AUTH and DEVICE_AUTH, which therefore must come after
                        // GET_RANDOM.
                        randomNum = CodecUtils.getJsonString(getRandomResult, "random");
                        stepIndex++;
                        runCurrentStep("获取随机数成功");
                    } else {
                        msg = CardErrorCode.findMessage(getRandomStatus);
                        if (CodecUtils.isBlank(msg)) {
                            msg = "获取随机数失败";
                        }
                        completeOperation("0", msg);
                    }
                    break;
                case 8193:
                    //外部认证结果返回
                    String externalAuthResult = (String) result;
                    String externalAuthStatus = CodecUtils.getJsonString(externalAuthResult, "status");
                    if ("00".equals(externalAuthStatus)) {
                        stepIndex++;
                        runCurrentStep("外部认证成功");
                    } else {
                        msg = CardErrorCode.findMessage(externalAuthStatus);
                        if (CodecUtils.isBlank(msg)) {
                            msg = "外部认证失败";
                        }
                        completeOperation("0", msg);
                    }
                    break;
                case 24580:
                    //写卡结果返回
                    String writeCardResult = (String) result;
                    String writeCardStatus = CodecUtils.getJsonString(writeCardResult, "status");
                    if ("00".equals(writeCardStatus)) {
                        String successMsg;
                        // WRITE_CARD and CHANGE_PWD both send 24580, and stepIndex still points at
                        // the step that sent it, so the step at that index picks the message; the
                        // bounds check keeps steps.get in range.
                        if (stepIndex < steps.size() && CardCommand.CHANGE_PWD.equals(steps.get(stepIndex))) {
                            successMsg = "修改密码成功";
                        } else {
                            successMsg = "写卡成功";
                        }
                        stepIndex++;
                        runCurrentStep(successMsg);
                    } else {
                        msg = CardErrorCode.findMessage(writeCardStatus);
                        if (CodecUtils.isBlank(msg)) {
                            // The same choice is made for the failure text, but only when
                            // CardErrorCode gives no message.
                            if (stepIndex < steps.size() && CardCommand.CHANGE_PWD.equals(steps.get(stepIndex))) {
                                msg = "修改密码失败";
                            } else {
                                msg = "写卡失败";
                            }
                        }
                        completeOperation("0", msg);
                    }
                    break;
                case 24581:
                    //校验密码结果返回
                    String verifyPwdResult = (String) result;
                    String verifyPwdStatus = CodecUtils.getJsonString(verifyPwdResult, "status");
                    if ("00".equals(verifyPwdStatus)) {
                        stepIndex++;
                        runCurrentStep("校验密码成功");
                    } else {
                        msg = CardErrorCode.findMessage(verifyPwdStatus);
                        if (CodecUtils.isBlank(msg)) {
                            msg = "校验密码失败";
                        }
                        completeOperation("0", msg);
                    }
                    break;
                case 24583:
                    //检测燃气卡结果返回
                    String suportMT406Result = (String) result;
                    String suportMT406Status = CodecUtils.getJsonString(suportMT406Result, "status");
                    if ("00".equals(suportMT406Status)) {
                        stepIndex++;
                        runCurrentStep("检测燃气卡成功");
                    } else {
                        msg = CardErrorCode.findMessage(suportMT406Status);
                        if (CodecUtils.isBlank(msg)) {
                            msg = "检测燃气卡失败";
                        }
                        completeOperation("0", msg);
                    }
                    break;
                case 24584:
                    //自动查询卡类型：1.SLE442卡 2.2AT88SC102卡  3.ic卡  4.NFC卡  5.M1卡  6.153卡  7.1608卡
                    String searchCardResult = (String) result;
                    String searchCardStatus = CodecUtils.getJsonString(searchCardResult, "status");
                    if ("00".equals(searchCardStatus)) {
                        stepIndex++;
                        runCurrentStep("自动检测卡类型成功：1.SLE442卡 2.2AT88SC102卡  3.ic卡  4.NFC卡  5.M1卡  6.153卡  7.1608卡");
                    } else {
                        msg = CardErrorCode.findMessage(searchCardStatus);
                        if (CodecUtils.isBlank(msg)) {
                            msg = "自动检测卡类型失败";
                        }
                        completeOperation("0", msg);
                    }
                    break;
                case 24579:
                    //读卡信息结果返回
                    String readCardResult = (String) result;
                    String readCardStatus = CodecUtils.getJsonString(readCardResult, "status");
                    if ("00".equals(readCardStatus)) {
                        // The reply data is decrypted with the session key from GET_TSK, so
                        // READ_CARD must come after that step.
                        byte[] sessionBytes = CodecUtils.fromHex(sessionKey);
                        String encryptData = CodecUtils.getJsonString(readCardResult, "data");
                        byte[] msgBytes = CipherUtils.decrypt(sessionBytes, CodecUtils.fromHex(encryptData));
                        // Stored as hex for the GET_CARDINFO lookup that follows.
                        cardData = CodecUtils.toHex(msgBytes);//解密后数据
                        stepIndex++;
                        runCurrentStep("读卡成功");
                    } else {
                        msg = CardErrorCode.findMessage(readCardStatus);
                        if (CodecUtils.isBlank(msg)) {
                            msg = "读卡失败";
                        }
                        completeOperation("0", msg);
                    }
                    break;
                case 8806:
                    //获得会话工作密钥TSK
                    String getTSKResult = (String) result;
                    String getTSKStatus = CodecUtils.getJsonString(getTSKResult, "status");
                    if ("00".equals(getTSKStatus)) {
                        String encryptTSK = CodecUtils.getJsonString(getTSKResult, "encrypt_tsk");
                        if (!CodecUtils.isBlank(encryptTSK)) {
                            // decryptTsk turns the reader's encrypted TSK into the hex session
                            // key, using pubKey and pubKeyModulus.
                            String key = bluetoothLink.decryptTsk(encryptTSK, pubKey, pubKeyModulus);

                            sessionKey = key;        // 密钥 TSK
                            stepIndex++;
                            runCurrentStep("获取TSK成功");
                        } else {
                            completeOperation("0", "获取TSK失败");
                        }
                    } else {
                        msg = CardErrorCode.findMessage(getTSKStatus);
                        if (CodecUtils.isBlank(msg)) {
                            msg = "获取TSK失败";
                        }
                        completeOperation("0", msg);
                    }
                    break;
            }
        }
    };

    /**
     * 执行对应设备指令
     *
     * @param tip:当前步骤结果提示
     */
    public final void runCurrentStep(String tip) {
        // With no steps there is nothing to run and nothing is reported.
        if (steps == null || steps.size() <= 0) {
            return;
        }
        //如果请求的步骤等于或大于步骤数，代表所有步骤都走完了
        if (steps != null && stepIndex >= steps.size()) {
            if (opCallback != null) {
                completeOperation("1", null);
            }
            return;
        }

        //发送当前步骤给主界面
        if (opCallback != null && stepIndex > 0 && steps.size() >= stepIndex) {
            opCallback.onStepResult(true, tip, steps.get(stepIndex - 1).name());
        }

        // Without a link no request is sent, so no reply will come to move the run on.
        if (bluetoothLink == null) {
            return;
        }

        //读卡与写卡设备命令基本一至，按步骤枚举序号执行
        JSONObject jsonData;
        // A step with no case falls into default and sends nothing, so no result arrives to move
        // stepIndex on.
        switch (steps.get(stepIndex)) {
            case GET_DEVICE_INFO:
                //获取设备信息（设备序列号）
                bluetoothLink.sendCommand(8194, null);
                break;
            case GET_RANDOM:
                //获取随机数
                jsonData = new JSONObject();
                try {
                    // Request field "num" gives the random data length as 8.
                    jsonData.put("num", 8);    // 随机数据长度
                    bluetoothLink.sendCommand(8192, jsonData.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    completeOperation("0", "获取随机数失败");
                }
                break;
            case EXTERNAL_AUTH:
                //外部认证
                try {
                    // The payload needs deviceSn and randomNum, so GET_DEVICE_INFO and GET_RANDOM
                    // must both have succeeded first.
                    String externalAuth = bluetoothLink.encryptExternalAuth(CardReaderManager.extAuthKey, deviceSn, randomNum);
                    jsonData = new JSONObject();
                    jsonData.put("encrypt_data", externalAuth);
                    bluetoothLink.sendCommand(8193, jsonData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    completeOperation("0", "外部认证失败");
                }
                break;
            case DEVICE_AUTH:
                //设备认证 校验设备信息
                jsonData = new JSONObject();
                try {
                    // Sends the same random number that verifyDeviceAuth uses when the 8196 reply
                    // is checked.
                    jsonData.put("random", randomNum);
                    bluetoothLink.sendCommand(8196, jsonData.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    completeOperation("0", "设备认证失败");
                }
                break;
            case GET_TSK:
                //获得TSK
                jsonData = new JSONObject();
                try {
                    jsonData.put("pub_key", CardReaderManager.pubKey);
                    bluetoothLink.sendCommand(8806, jsonData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    completeOperation("0", "获取TSK失败");
                }
                break;
            case OPEN:
                // 自动检测卡类型
                jsonData = new JSONObject();
                try {
                    // Command 24584 carries a timeout field of 5; its reply is handled as card
                    // type detection.
                    jsonData.put("timeout", 5);
                    bluetoothLink.sendCommand(24584, jsonData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    completeOperation("0", "自动检测卡类型失败");
                }
                break;
            case VERIFY_CARD:
                // 检测燃气卡
                bluetoothLink.sendCommand(24583, null);
                break;
            case READ_CARD:
                //读取卡片信息
                String readPkData = "3000ff";
                byte[] encryptPk = CipherUtils.encrypt(CodecUtils.fromHex(sessionKey), CodecUtils.fromHex(CodecUtils.padZeros(readPkData)));
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("data", CodecUtils.toHex(encryptPk));
                } catch (JSONException e) {
                    e.printStackTrace();
                    completeOperation("0", "读卡失败");
                }
                // The request is sent even when the put above failed, in which case the payload
                // has no data field.
                bluetoothLink.sendCommand(24579, jsonObject.toString());
                break;
            case GET_CARDINFO:
                //根据读卡数据查询卡片信息
                CardHttpClient.readCard(cardData, params.getDllType(), new ReadCardCallback(this));
                break;
            case GET_WRITEINFO:
                //查询写卡信息
                CardHttpClient.writeCard(readCardBean, params, new WriteCardCallback(this));
                break;
            case VERIFY_PWD:
                //校验口令
                if (writeCardBean == null || CodecUtils.isBlank(writeCardBean.getData())) {
                    completeOperation("0", "校验密码失败，数据不完整");
                    return;
                }
                // The write data is "@"-separated, and here index 1 is the password:
                // "0A0B@1234@5678" gives the parts ["0A0B","1234","5678"], so "1234" is padded,
                // encrypted and sent as 24581.
                dataParts = writeCardBean.getData().split("@");
                if (dataParts == null || dataParts.length < 2) {
                    completeOperation("0", "校验密码失败，数据不完整");
                    return;
                }
                String passwordStr = dataParts[1];
                passwordStr = CodecUtils.padZeros(passwordStr);
                byte[] encryptPwd = CipherUtils.encrypt(CodecUtils.fromHex(sessionKey), CodecUtils.fromHex(passwordStr));
                JSONObject pwdJson = new JSONObject();
                try {
                    pwdJson.put("data", CodecUtils.toHex(encryptPwd));
                } catch (JSONException e) {
                    e.printStackTrace();
                    completeOperation("0", "校验密码失败，数据不完整");
                }
                bluetoothLink.sendCommand(24581, pwdJson.toString());
                break;
            case WRITE_CARD:
                //写卡数据：口令 + 30 + 偏移 + 长度 + 数据
                if (writeCardBean == null || CodecUtils.isBlank(writeCardBean.getData())) {
                    completeOperation("0", "写卡失败，数据不完整");
                    return;
                }
                dataParts = writeCardBean.getData().split("@");
                if (dataParts == null || dataParts.length < 2) {
                    completeOperation("0", "写卡失败，数据不完整");
                    return;
                }
                String cmd = "30";
                String pwd = dataParts[0];
                int pwdLength = pwd.length() / 2;
                String pwdLengthHex = CodecUtils.intToHex(pwdLength);
                // Puts together password + "30" + offset + length + the part named pwd; with parts
                // "0A0B@1234" and offset "16", pwdLength is 2 and writeData is "1234" + "30" +
                // intToHex(16) + intToHex(2) + "0A0B". An offset that is not a decimal integer
                // makes Integer.parseInt throw NumberFormatException.
                String writeData = dataParts[1] + cmd + CodecUtils.intToHex(Integer.parseInt(writeCardBean.getOffset())) + pwdLengthHex + pwd;
                writeData = CodecUtils.padZeros(writeData);
                byte[] encryptWrite = CipherUtils.encrypt(CodecUtils.fromHex(sessionKey), CodecUtils.fromHex(writeData));
                JSONObject writeJson = new JSONObject();
                try {
                    writeJson.put("data", CodecUtils.toHex(encryptWrite));
                } catch (JSONException e) {
                    e.printStackTrace();
                    completeOperation("0", "写卡失败");
                }
                bluetoothLink.sendCommand(24580, writeJson.toString());
                break;
            case CHANGE_PWD:
                //修改口令,新旧口令一致时跳过修改操作
                if (dataParts == null || dataParts.length < 3) {
                    completeOperation("0", "修改密码失败,数据不完整");
                    return;
                }
                String oldPwd = dataParts[1];
                String newPwd = dataParts[2];
                // With equal passwords no command is sent: stepIndex moves on, and since
                // CHANGE_PWD is the last write step, the next call reports it with an empty tip
                // and completes the run.
                if (oldPwd.equals(newPwd)) {
                    stepIndex++;
                    runCurrentStep("");
                    return;
                }
                String changePwd = "3101";
                String newPwdLengthHex = CodecUtils.intToHex(newPwd.length() / 2);
                // For old "1234" and new "5678" this gives "1234" + "3101" + intToHex(2) + "5678"
                // before padding and encryption.
                String pwdData = oldPwd + changePwd + newPwdLengthHex + newPwd;
                pwdData = CodecUtils.padZeros(pwdData);
                byte[] encryptPwdData = CipherUtils.encrypt(CodecUtils.fromHex(sessionKey), CodecUtils.fromHex(pwdData));
                JSONObject changePwdJson = new JSONObject();
                try {
                    changePwdJson.put("data", CodecUtils.toHex(encryptPwdData));
                } catch (JSONException e) {
                    e.printStackTrace();
                    completeOperation("0", "修改密码失败");
                }
                // Uses the same 24580 ID as WRITE_CARD; the reply handler tells the two apart by
                // steps.get(stepIndex).
                bluetoothLink.sendCommand(24580, changePwdJson.toString());
                break;
            default:
                break;
        }
    }

    /**
     * 构造方法
     */
    public CardReaderManager(Context context) {
        // The context is kept for createLink, which passes it to BleSession.
        this.context = context;
    }

    /**
     * 获取读写卡工具类实例
     */
    public static CardReaderManager getInstance(Context context, String deviceNameFilter) {
        if (instance == null) {
            instance = new CardReaderManager(context);
        }
        CardReaderManager.deviceNameFilter = deviceNameFilter;
        return instance;
    }

    public void startScan(long timeout, DeviceCallback scanCallback) {
        // With no callback given, this check does not stop the call.
        if (instance == null && scanCallback != null) {
            scanCallback.onDeviceFound("工具未初始化", null);
            return;
        }

        // A repeat call is refused through the callback of the scan already running, not through
        // the new one.
        if (this.scanning) {
            if (this.scanCallback != null) {
                this.scanCallback.onDeviceFound("正在扫描，请勿重复操作", null);
            }
            return;
        }

        scanTimeout = timeout;
        this.scanCallback = scanCallback;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            if (this.scanCallback != null) {
                this.scanCallback.onDeviceFound("设备不具备蓝牙功能", null);
            }
            return;
        }

        //蓝牙处于关闭状态
        if (!adapter.isEnabled()) {
            if (this.scanCallback != null) {
                this.scanCallback.onDeviceFound("蓝牙未开启", null);
            }
            return;
        }

        // Set before the link exists; onError and connectDevice clear it.
        scanning = true;

        if (bluetoothLink == null) {
            //初始化蓝牙链接对象
            createLink();
        }

        // cancelled is cleared so onScanFinished keeps restarting the scan, and any earlier scan
        // timer is dropped before a new one is armed.
        cancelled = false;
        cancelScanTimer();
        scanTimer = new Timer();
        scanTask = new ScanTimeoutTask(this);
        scanTimer.schedule(scanTask, this.scanTimeout);
        // 开始扫描蓝牙设备
        bluetoothLink.startScan();
    }

    /**
     * 连接读卡器（指定的读写器）
     *
     * @param timeout        连接超时时间
     * @param device         蓝牙设备
     * @param connectCallback 设备连接的回调
     */
    public void connectDevice(long timeout, BluetoothDevice device, StatusCallback connectCallback) {
        //如果还在扫描则先将标记修改为取消，避免通知扫描回调设备连接结果
        if (scanTimer != null) {
            // A connect stops the scan: the timer is dropped, cancelled makes the next scan finish
            // post message 10, and scanning ends.
            scanTimer.cancel();
            scanTimer = null;
        }
        this.cancelled = true;
        this.scanning = false;

        if (instance == null && connectCallback != null) {
            connectCallback.onStatusChanged(false, "工具未初始化");
            return;
        }

        // A repeat call is refused through the callback of the connect already running; the new
        // callback is never stored.
        if (this.connecting) {
            if (this.connectCallback != null) {
                this.connectCallback.onStatusChanged(false, "正在连接设备，请勿重复操作");
            }
            return;
        }

        this.connectCallback = connectCallback;

        if (device == null) {
            if (connectCallback != null) {
                connectCallback.onStatusChanged(false, "蓝牙设备为空");
            }
            return;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            if (this.connectCallback != null) {
                this.connectCallback.onStatusChanged(false, "设备不具备蓝牙功能");
            }
            return;
        }

        //蓝牙处于关闭状态
        if (!adapter.isEnabled()) {
            if (this.connectCallback != null) {
                this.connectCallback.onStatusChanged(false, null);
            }
            return;
        }

        // Set before any link call, so a disconnect event caused below already finds connecting
        // true and connects to targetDevice.
        this.connecting = true;
        this.connectTimeout = timeout;
        this.targetDevice = device;     // 连接设备

        if (bluetoothLink == null) {
            //初始化蓝牙链接对象
            createLink();
        }

        // Three cases: linked to another device means disconnect now and let onDeviceDisconnect
        // connect the target; linked to this device means succeed at once without a timer;
        // otherwise connect directly.
        if (bluetoothLink.isConnected() && connectedDevice != null && !connectedDevice.getAddress().equals(device.getAddress())) {
            bluetoothLink.disconnect();    // 先断开当前已连接的其他设备
        } else {
            if (bluetoothLink.isConnected() && connectedDevice != null && connectedDevice.getAddress().equals(device.getAddress())) {
                if (connectCallback != null) {
                    connectCallback.onStatusChanged(true, "设备已连接");
                }
                this.connecting = false;
                return;
            }
            bluetoothLink.connect(device.getAddress());     // 连接设备
        }

        // The timeout is armed in both the switch case and the direct-connect case.
        cancelConnectTimer();
        connectTimer = new Timer();
        connectTask = new DeviceConnectTimeoutTask(this);
        connectTimer.schedule(connectTask, this.connectTimeout);    // 添加连接超时定时器
    }

    /**
     * 断开读卡器
     *
     * @param timeout          断开超时时间
     * @param disconnectCallback 断开连接的回调
     */
    public void disconnectDevice(long timeout, DisconnectCallback disconnectCallback) {
        // A disconnect also stops a running scan from restarting.
        this.cancelled = true;

        if (instance == null && disconnectCallback != null) {
            disconnectCallback.onResultReceived(true, "设备连接已断开");
            return;
        }

        if (this.disconnecting) {
            if (this.disconnectCallback != null) {
                this.disconnectCallback.onResultReceived(false, "设备正在断开连接，请勿重复操作");
            }
            return;
        }

        disconnectTimeout = timeout;
        this.disconnectCallback = disconnectCallback;

        // With no link or no live connection the disconnect counts as done and disconnecting is
        // never set.
        if (bluetoothLink == null) {
            if (disconnectCallback != null) {
                disconnectCallback.onResultReceived(true, "设备连接已断开");
            }
            return;
        }
        if (!bluetoothLink.isConnected()) {
            if (this.disconnectCallback != null) {
                this.disconnectCallback.onResultReceived(true, "设备连接已断开");
            }
            return;
        }

        // 开始断开设备连接
        this.disconnecting = true;
        // The timer is armed before disconnect() is called, so a disconnect event that comes back
        // quickly finds a timer to cancel.
        cancelDisconnectTimer();
        disconnectTimer = new Timer();
        disconnectTask = new DeviceDisconnectTimeoutTask(this);
        disconnectTimer.schedule(disconnectTask, this.disconnectTimeout);    // 添加断开连接超时定时器

        bluetoothLink.disconnect();
    }

    /**
     * 读卡操作
     *
     * @param rwParams 读卡参数
     * @param opCallback 读卡结果回调
     */
    public void readCard(ReadWriteParams rwParams, DataCallback opCallback) {
        // Refusal is reported twice, as a data result and as a failure of GET_RANDOM.
        if (instance == null && opCallback != null) {
            opCallback.onDataResult(false, "工具未初始化", null);
            opCallback.onStepResult(false, "工具未初始化", CardCommand.GET_RANDOM.name());
            return;
        }
        // A call while a read or write runs is refused through its own callback, and the running
        // operation keeps its steps, params, callback and keys.
        if (reading || writing) {
            if (opCallback != null) {
                opCallback.onDataResult(false, writing ? "正在写卡，请勿重复操作" : "正在读卡，请勿重复操作", null);
            }
            return;
        }
        this.params = rwParams;
        this.opCallback = opCallback;
        this.writeMode = false;

        // Nine steps in a fixed order: serial, random, external auth, device auth, session key,
        // card detection, card check, encrypted read and HTTP lookup; each later step uses values
        // set by the ones before.
        steps = new ArrayList<>();
        steps.add(CardCommand.GET_DEVICE_INFO);     // 获取设备信息（设备序列号）
        steps.add(CardCommand.GET_RANDOM);          // 获取随机数
        steps.add(CardCommand.EXTERNAL_AUTH);       // 外部认证
        steps.add(CardCommand.DEVICE_AUTH);         // 设备认证 校验设备信息
        steps.add(CardCommand.GET_TSK);             // 获得TSK
        steps.add(CardCommand.OPEN);                // 打开

        steps.add(CardCommand.VERIFY_CARD);         // 校验卡片
        steps.add(CardCommand.READ_CARD);           // 读卡
        steps.add(CardCommand.GET_CARDINFO);        // 根据读卡数据查询卡片信息

        // These failures go through completeOperation before reading is set, so the caller still
        // gets onDataResult(false, ...).
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            completeOperation("0", "设备不具备蓝牙功能");
            return;
        }
        //蓝牙处于关闭状态
        if (!adapter.isEnabled()) {
            completeOperation("0", "蓝牙未开启");
            return;
        }

        // stepIndex and the per-run values are reset before the connection check, so a "设备未连接"
        // failure is reported against GET_DEVICE_INFO.
        stepIndex = 0;
        resetState();

        if (bluetoothLink == null || !bluetoothLink.isConnected()) {
            completeOperation("0", "设备未连接");
            return;
        }
        // runCurrentStep(null) with stepIndex 0 reports nothing and sends command 8194.
        reading = true;
        //对当前设备执行对应命令
        runCurrentStep(null);
    }

    /**
     * 写卡操作
     *
     * @param rwParams 写卡参数
     * @param opCallback 写卡结果回调
     */
    public void writeCard(ReadWriteParams rwParams, DataCallback opCallback) {
        if (instance == null && opCallback != null) {
            opCallback.onDataResult(false, "工具未初始化", null);
            opCallback.onStepResult(false, "工具未初始化", CardCommand.GET_RANDOM.name());
            return;
        }
        // Refused as in readCard.
        if (reading || writing) {
            if (opCallback != null) {
                opCallback.onDataResult(false, writing ? "正在写卡，请勿重复操作" : "正在读卡，请勿重复操作", null);
            }
            return;
        }
        this.params = rwParams;
        this.opCallback = opCallback;
        this.writeMode = true;

        // Thirteen steps: the nine read steps, then GET_WRITEINFO, VERIFY_PWD, WRITE_CARD and
        // CHANGE_PWD, which rely on writeCardBean and the session key gathered earlier.
        steps = new ArrayList<>();
        steps.add(CardCommand.GET_DEVICE_INFO);     // 获取设备信息（设备序列号）
        steps.add(CardCommand.GET_RANDOM);          // 获取随机数
        steps.add(CardCommand.EXTERNAL_AUTH);       // 外部认证
        steps.add(CardCommand.DEVICE_AUTH);         // 设备认证
        steps.add(CardCommand.GET_TSK);             // 获得TSK

        steps.add(CardCommand.OPEN);                // 打开

        steps.add(CardCommand.VERIFY_CARD);         // 校验卡片
        steps.add(CardCommand.READ_CARD);           // 读卡
        steps.add(CardCommand.GET_CARDINFO);        // 根据读卡数据查询卡片信息
        steps.add(CardCommand.GET_WRITEINFO);       // 查询写卡信息
        steps.add(CardCommand.VERIFY_PWD);          // 校验口令
        steps.add(CardCommand.WRITE_CARD);          // 写卡
        steps.add(CardCommand.CHANGE_PWD);          // 修改口令（新旧口令相同时跳过）

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            completeOperation("0", "设备不具备蓝牙功能");
            return;
        }
        //蓝牙处于关闭状态
        if (!adapter.isEnabled()) {
            completeOperation("0", "蓝牙未开启");
            return;
        }

        // Reset here for the same reason as in readCard.
        stepIndex = 0;
        resetState();

        if (bluetoothLink == null || !bluetoothLink.isConnected()) {
            completeOperation("0", "设备未连接");
            return;
        }
        // writeMode was set above, so completeOperation clears writing when this run ends.
        writing = true;
        //对当前设备执行对应命令
        runCurrentStep(null);
    }

    /**
     * 创建对应的链接对象
     */
    public void createLink() {
        // Builds the BleSession config as JSON, then calls init, open and addListener in that
        // order; after this, every event reaches bluetoothListener.
        JSONObject data = new JSONObject();
        try {
            data.put("communication_mode", 3);
            data.put("customer_id", 0);
            data.put("authType", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String config = data.toString();
        bluetoothLink = new BleSession(context, config);

        /* 初始化链接 */
        bluetoothLink.init();

        /* 打开链接 */
        bluetoothLink.open();

        /* 添加监听者 */
        bluetoothLink.addListener(bluetoothListener);
    }

    /**
     * 释放读卡器资源
     */
    public void release() {
        // Closes the link, stops scan restarts and cancels all three timers; failures are only
        // printed, so the callbacks, context and static instance are cleared below either way.
        try {
            // 关闭蓝牙设备连接
            if (bluetoothLink != null) {
                bluetoothLink.close();
            }
            bluetoothLink = null;
            //停止定时器
            cancelled = true;
            cancelScanTimer();
            cancelConnectTimer();
            cancelDisconnectTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.scanCallback = null;
        this.connectCallback = null;
        this.disconnectCallback = null;
        this.opCallback = null;
        this.context = null;
        // With instance null, the entry points on this object report "工具未初始化" when they are given
        // a callback, and getInstance builds a new manager.
        instance = null;
    }

    /**
     * Hands a final step result to uiHandler as message 11, so completeOperation runs on the
     * handler's thread; Handler.sendMessage can be called from any thread.
     */
    public final void postStepResult(String stepResult, String errorMsg) {
        android.os.Message msg = new android.os.Message();
        msg.what = 11;
        StepResultBean sb = new StepResultBean(stepResult, errorMsg);
        Bundle b = new Bundle();
        b.putParcelable("stepResult", sb);
        msg.setData(b);
        uiHandler.sendMessage(msg);
    }

    /**
     * Timer.cancel drops any task not yet run, and nulling the field makes a repeat call do
     * nothing; the other two cancel methods work the same way.
     */
    public final void cancelScanTimer() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    public final void cancelConnectTimer() {
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    public final void cancelDisconnectTimer() {
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
    }

    /**
     * 结束读写卡操作并回调结果
     *
     * @param stepResult:本次步骤执行结果
     * @param errorMsg:错误消息
     */
    public final void completeOperation(String stepResult, String errorMsg) {
        // Clears the busy flag, then reports the run: "0" fails the step in flight and sends
        // onDataResult(false), while "1" reports the last finished step as a success; either way
        // resetState then clears keys and data.
        if (writeMode) {
            writing = false;
        } else {
            reading = false;
        }
        if (opCallback != null && "0".equals(stepResult)) {
            // The bounds check lets a failure raised after the last step moved stepIndex past the
            // end still reach onDataResult.
            if (steps.size() > stepIndex) {
                opCallback.onStepResult(false, errorMsg, steps.get(stepIndex).name());
            }
            opCallback.onDataResult(false, errorMsg, null);
        }

        if (opCallback != null && "1".equals(stepResult)) {
            //发送步骤成功
            if (steps.size() >= stepIndex) {
                // Success arrives with stepIndex equal to steps.size(), so this is the last step:
                // a nine-step read reports index 8, GET_CARDINFO.
                opCallback.onStepResult(true, "操作成功", steps.get(stepIndex - 1).name());
            }
            // A write returns no data, and a read returns resultJson as a string, or "" when it is
            // null.
            if (writeMode) {
                opCallback.onDataResult(true, "操作成功", null);
            } else {
                String data = "";
                if (resultJson != null) {
                    data = resultJson.toString();
                }
                opCallback.onDataResult(true, "操作成功", data);
            }
        }
        resetState();
    }

    /**
     * 结束设备连接
     *
     * @param result:连接结果(true:连接成功false:连接失败)
     * @param msg:连接结果描述
     */
    public final void finishConnect(boolean result, String msg) {
        // The timer is cancelled first, so a pending timeout task cannot end the same connect a
        // second time.
        cancelConnectTimer();
        this.connecting = false;
        if (connectCallback != null) {
            connectCallback.onStatusChanged(result, msg);
        }
    }

    /**
     * 结束设备断开连接
     *
     * @param result:连接结果(true:断开成功false:断开失败)
     * @param msg:断开结果描述
     */
    public final void finishDisconnect(boolean result, String msg) {
        // Cancels the timer and clears the flag before telling the caller, as finishConnect does.
        cancelDisconnectTimer();
        this.disconnecting = false;
        if (disconnectCallback != null) {
            disconnectCallback.onResultReceived(result, msg);
        }
    }

    /**
     * 重置初始状态
     */
    public final void resetState() {
        // Clears only the per-run card data and keys; steps, stepIndex, params, the busy flags and
        // the connection fields stay as they are.
        resultJson = null;
        readCardBean = null;
        writeCardBean = null;
        cardData = null;
        dataParts = null;
        randomNum = "";
        deviceSn = "";
        sessionKey = "";
    }

    /**
     * 发送步骤提示结果
     *
     * @param stepTip:步骤提示内容
     */
    public final void postStepTip(String stepTip) {
        // Hands a tip to uiHandler as message 12, which runs runCurrentStep(tip) on the handler's
        // thread to resume the step chain.
        android.os.Message msg = new android.os.Message();
        msg.what = 12;
        Bundle b = new Bundle();
        b.putString("stepTip", stepTip);
        msg.setData(b);
        uiHandler.sendMessage(msg);
    }
}
