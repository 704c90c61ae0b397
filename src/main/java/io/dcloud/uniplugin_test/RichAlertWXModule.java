/*
 * Connects a uni-app JavaScript front end to two Bluetooth card reader managers: CardManager for
 * the civil card and GasManager for the gas card. Each JS entry method stores its callback in
 * mUniJSCallback and then asks a manager to scan, connect, read, write, disconnect or stop. The
 * one SmitAksCallback turns each manager result into a JSON reply and sends it to whichever
 * callback was stored most recently. Calls are expected in the order scan (which creates the
 * manager), connect with a MAC address, then read or write; a call made before its matching scan
 * replies code "9". The type field, set by the scan and connect calls, decides which card fields a
 * READ success carries.
 */
package io.dcloud.uniplugin_test;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.solrelia.mixing.CardManager;
import com.solrelia.mixing.GasManager;
import com.solrelia.mixing.bean.Entity;
import com.solrelia.mixing.bean.ProcessState;
import com.solrelia.mixing.interfaces.SmitAksCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Every reply carries a code. "0" means success, "1" is one device found during a scan, and "9"
 * covers connect or device-info failures and a missing manager. "-1" covers errors and
 * disconnects, and the integers 201, 202 and 401 are permission results. The text goes under msg,
 * except for empty parameters and the disconnect or destroy replies, which put it under result.
 */
public class RichAlertWXModule extends UniModule {
    /**
     * 民用卡
     */
    private CardManager cManager;
    /**
     * 燃气卡
     */
    private GasManager gManager;
    /**
     * 上下文
     */
    private Context mContext;
    /**
     * 全局的回调函数
     */
    private UniJSCallback mUniJSCallback;
    /**
     * 被扫描到的设备
     */
    private List<BluetoothDevice> scanList;
    /**
     * 判断当前所用的是哪张卡; 0为民用卡,1为燃气卡
     */
    private int type;
    /**
     * 是否正在扫描
     */
    private boolean isScan = false;

    /**
     * 单独接口调用测试
     */
    @UniJSMethod(uiThread = true)
    public void onTest(JSONObject options, UniJSCallback uniJSCallback) {
        // Sends a fixed reply with only a type field and touches no manager or shared field, so
        // the JS bridge can be checked on its own.
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("type", "backCancel");
        uniJSCallback.invoke(jsonObj);
    }

    /**
     * A single listener passed to both managers, so every result from either card type arrives
     * here. It goes to mUniJSCallback, which is the callback of the most recent JS call, not
     * necessarily the call that started the operation.
     */
    private SmitAksCallback callback = new SmitAksCallback() {
        /**
         * 表示成功逻辑的回调方法
         * @param state 成功原因
         */
        @Override
        public void onSuccess(ProcessState state) {
            // Each state sends code "0" with its own msg, and each branch invokes only when a
            // callback has been stored.
            JSONObject jsonObj = new JSONObject();
            switch (state) {
                case CONNECT:
                    jsonObj.put("code", "0");
                    jsonObj.put("msg", "连接成功");
                    if (mUniJSCallback != null) {
                        mUniJSCallback.invoke(jsonObj);
                    }
                    break;
                case DEVICE:
                    jsonObj.put("code", "0");
                    jsonObj.put("msg", "设备信息获取成功");
                    if (mUniJSCallback != null) {
                        mUniJSCallback.invoke(jsonObj);
                    }
                    break;
                case READ:
                    jsonObj.put("code", "0");
                    jsonObj.put("msg", "读卡成功");
                    // The payload follows type as last set by onScan, onGasScan, onConnect or
                    // onGasConnect; readCard and readGasCard do not change it. With type 1 the
                    // reply adds the gas card number and read data; with type 0 it adds only the
                    // civil card number.
                    if (type == 1) {// 燃气卡
                        jsonObj.put("cardNo", gManager.getCardNo());
                        jsonObj.put("data", gManager.getReadData());
                    } else if (type == 0) {
                        jsonObj.put("cardNo", cManager.getCardNo());
                    }
                    if (mUniJSCallback != null) {
                        mUniJSCallback.invoke(jsonObj);
                    }
                    break;
                case WRITE:
                    jsonObj.put("code", "0");
                    jsonObj.put("msg", "写卡成功");
                    if (mUniJSCallback != null) {
                        mUniJSCallback.invoke(jsonObj);
                    }
                    break;
                case UNKNOWN:
                    jsonObj.put("code", "0");
                    jsonObj.put("msg", "未知信息");
                    if (mUniJSCallback != null) {
                        mUniJSCallback.invoke(jsonObj);
                    }
                    break;
            }
        }

        /**
         * 表示失败逻辑的回调方法
         *
         * @param state        失败的原因
         * @param errorMessage 失败的具体说明
         */
        @Override
        public void onFailed(ProcessState state, final String errorMessage) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                // Failures are posted to the UI thread through mContext, which the scan methods
                // set and which this cast requires to be an Activity.
                @Override
                public void run() {
                    // CONNECT and DEVICE failures give code "9"; other states give "-1", except
                    // the exact text 设备未连接, which also gives "9". For example, READ with an empty
                    // message replies code "-1" with msg 未知异常, and WRITE with 设备未连接 replies code
                    // "9".
                    String message = errorMessage;
                    switch (state) {
                        case CONNECT:
                        case DEVICE:
                            if (mUniJSCallback != null) {
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("code", "9");
                                jsonObj.put("msg", message);
                                mUniJSCallback.invoke(jsonObj);
                            }
                            break;
                        default:
                            if (mUniJSCallback != null) {
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("code", "-1");
                                // An empty or null message is replaced before sending, so this
                                // branch never sends an empty msg.
                                if (TextUtils.isEmpty(message)) {
                                    message = "未知异常";
                                } else {
                                    if ("设备未连接".equals(message)) {
                                        jsonObj.put("code", "9");
                                    }
                                }
                                jsonObj.put("msg", message);
                                mUniJSCallback.invoke(jsonObj);
                            }
                            break;
                    }
                }
            });
        }

        /**
         * 扫描到设备的回调方法
         *
         * @param device 扫描到的蓝牙对象
         */
        @Override
        public void onFoundDevice(BluetoothDevice device) {
            // Duplicates are detected by MAC address across the whole list. The loop does not stop
            // at the first match, so its cost grows with each device kept in this scan.
            boolean isAdd = false;
            for (BluetoothDevice tmp : scanList) {
                if (tmp.getAddress().equals(device.getAddress())) {
                    isAdd = true;
                }
            }
            if (!isAdd) {
                // A device with no name is neither stored nor reported, so every later sighting of
                // it is checked and skipped again.
                if (!TextUtils.isEmpty(device.getName())) {
                    scanList.add(device);
                    if (mUniJSCallback != null) {
                        // The name and address go into a BlueAddress placed under result.
                        // invokeAndKeepAlive keeps the callback usable, so each new device is a
                        // separate message until onScanFinished sends the closing reply.
                        BlueAddress jsonAdd = new BlueAddress();
                        jsonAdd.setName(device.getName());
                        jsonAdd.setAddress(device.getAddress());
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("code", "1");// 1表示是连续的返回
                        jsonObj.put("msg", "");
                        jsonObj.put("result", jsonAdd);
                        mUniJSCallback.invokeAndKeepAlive(jsonObj);// 持续调用前端
                    }
                }
            }
        }

        /**
         * 扫描完毕回调
         *
         * @param list 所有的设备
         */
        @Override
        public void onScanFinished(List<BluetoothDevice> list) {
            // Sending code "0" with a plain invoke ends the stream that onFoundDevice kept open.
            // The reply carries no device list, because the front end has already received each
            // device in an earlier code "1" message.
            isScan = false;
            if (mUniJSCallback != null) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("code", "0");
                jsonObj.put("msg", "扫描完成");
                mUniJSCallback.invoke(jsonObj);
            }
        }

        /**
         * 建立连接成功的回调方法
         *
         * @param device 已建立连接的设备
         */
        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            // Reports the connected device's name under catoNo with code "0" and no msg field.
            if (mUniJSCallback != null) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("code", "0");
                jsonObj.put("catoNo", device.getName());// 设备名
                mUniJSCallback.invoke(jsonObj);
            }
        }

        /**
         * 断开连接的回调方法
         *
         * @param device 已建立连接的设备
         */
        @Override
        public void onDisDeviceConnected(BluetoothDevice device) {
            // A disconnect reported by the manager is sent as code "-1" with the text under msg.
            // onDisconnect puts the same text under result instead.
            if (mUniJSCallback != null) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("code", "-1");
                jsonObj.put("msg", "断开连接");
                mUniJSCallback.invoke(jsonObj);
            }
        }
    };

    /**
     * 开始扫描设备
     */
    @UniJSMethod(uiThread = true)
    public void onScan(JSONObject options, UniJSCallback uniJSCallback) {
        // The callback is stored before scanning so the found-device stream reaches this caller.
        // Setting type to 0 makes a later READ success report civil card fields until a gas scan
        // or gas connect sets it to 1.
        mUniJSCallback = uniJSCallback;
        type = 0;
        startSccan();
    }

    /**
     * 开始扫描设备
     */
    private void startSccan() {
        // A fresh scanList for each scan restarts the address check in onFoundDevice. mContext is
        // refreshed because onFailed uses it to reach the UI thread.
        scanList = new ArrayList<>();
        mContext = mUniSDKInstance.getContext();

        try {
            // The CardManager is built once with the shared listener and reused by every later
            // scan, connect, read and write. The other methods treat a null cManager as "not
            // connected" and reply "9".
            if (cManager == null) {
                cManager = new CardManager(mContext, callback);
            }
            // 打开蓝牙
            if (!cManager.getBluetoothStatus()) {
                // With Bluetooth off, the scan stops here with code "-1"; the module does not
                // switch Bluetooth on itself.
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("code", "-1");
                jsonObj.put("msg", "请打开蓝牙");
                mUniJSCallback.invoke(jsonObj);
                return;
            }

            // Declared before the request so that both permission branches can capture the same
            // reply object.
            JSONObject jsonObj = new JSONObject();

            // Fine location and the Bluetooth permission group are requested together, and the
            // scan starts only when every permission is granted. A partial grant replies 201, a
            // refusal 202 and a permanent refusal 401; these codes are integers, unlike the string
            // codes used elsewhere.
            XXPermissions.with(mUniSDKInstance.getContext())
                    .permission(Permission.ACCESS_FINE_LOCATION)
                    .permission(Permission.Group.BLUETOOTH)// 申请蓝牙权限组
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            if (!all) {
                                jsonObj.put("msg", "获取部分权限成功，但部分权限未正常授予");
                                jsonObj.put("code", 201);
                                mUniJSCallback.invoke(jsonObj);
                                return;
                            }

                            openScan();
                        }

                        @Override
                        public void onDenied(List<String> denied, boolean never) {
                            if (never) {
                                jsonObj.put("msg", "永久拒绝了");
                                jsonObj.put("code", 401);
                                mUniJSCallback.invoke(jsonObj);
                            } else {
                                jsonObj.put("msg", "拒绝了");
                                jsonObj.put("code", 202);
                                mUniJSCallback.invoke(jsonObj);
                            }
                        }
                    });
        } catch (Exception e) {
            // Any exception from building the manager, checking Bluetooth or starting the
            // permission request becomes code "-1" with the exception text as msg.
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("code", "-1");
            jsonObj.put("msg", e.toString());
            mUniJSCallback.invoke(jsonObj);
        }
    }

    /**
     * Opens the system permission page for the given permission names. With uiThread false it does
     * not run on the UI thread, and it sends nothing back to the front end.
     */
    @UniJSMethod(uiThread = false)
    public void setPermission(String[] permission) {
        XXPermissions.startPermissionActivity(mUniSDKInstance.getContext(), permission);
    }


    /**
     * 扫描
     */
    private void openScan() {
        // Called from onGranted once all permissions are granted. Results then arrive through
        // onFoundDevice and onScanFinished, and an exception thrown by scan becomes code "-1".
        try {
            cManager.scan();
        } catch (Exception e) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("code", "-1");
            jsonObj.put("msg", e.toString());
            mUniJSCallback.invoke(jsonObj);
        }
    }

    /**
     * 扫描设备，燃气
     */
    @UniJSMethod(uiThread = true)
    public void onGasScan(JSONObject options, UniJSCallback uniJSCallback) {
        // Mirrors onScan and startSccan for the gas card. It sets type to 1, resets scanList and
        // mContext, and builds the GasManager once with the shared listener and a fixed extra
        // argument.
        type = 1;
        mUniJSCallback = uniJSCallback;
        scanList = new ArrayList<>();
        mContext = mWXSDKInstance.getContext();
        try {
            if (gManager == null) {
                gManager = new GasManager(mContext, callback, "2836900");
            }
            // 打开蓝牙
            if (!gManager.getBluetoothStatus()) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("code", "-1");
                jsonObj.put("msg", "请打开蓝牙");
                mUniJSCallback.invoke(jsonObj);
                return;
            }

            JSONObject jsonObj = new JSONObject();

            XXPermissions.with(mUniSDKInstance.getContext())
                    .permission(Permission.ACCESS_FINE_LOCATION)
                    .permission(Permission.Group.BLUETOOTH)// 申请蓝牙权限组
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            if (!all) {
                                jsonObj.put("msg", "获取部分权限成功，但部分权限未正常授予");
                                jsonObj.put("code", 201);
                                mUniJSCallback.invoke(jsonObj);
                                return;
                            }

                            // Here scan is called directly, not through a wrapper like openScan,
                            // but results still arrive through onFoundDevice and onScanFinished.
                            gManager.scan();
                        }

                        @Override
                        public void onDenied(List<String> denied, boolean never) {
                            if (never) {
                                jsonObj.put("msg", "永久拒绝了");
                                jsonObj.put("code", 401);
                                mUniJSCallback.invoke(jsonObj);
                            } else {
                                jsonObj.put("msg", "拒绝了");
                                jsonObj.put("code", 202);
                                mUniJSCallback.invoke(jsonObj);
                            }
                        }
                    });

        } catch (Exception e) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("code", "-1");
            jsonObj.put("msg", e.toString());
            mUniJSCallback.invoke(jsonObj);
            return;
        }
    }

    /**
     * 连接设备
     */
    @UniJSMethod(uiThread = true)
    public void onConnect(JSONObject options, UniJSCallback uniJSCallback) {
        this.mUniJSCallback = uniJSCallback;
        // Type 0 here makes READ success report the civil card even after a gas connect.
        type = 0;
        // A missing or empty mac_address replies "-1" with the text under result rather than msg.
        String mac_address = options.getString("mac_address");
        if (TextUtils.isEmpty(mac_address)) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("code", "-1");
            jsonObj.put("result", "参数不能为空");
            mUniJSCallback.invoke(jsonObj);
            return;
        }
        // cManager comes from onScan; without it the reply is "9". A malformed address makes
        // getRemoteDevice throw, which is replied as "-1" with the exception text.
        if (cManager == null) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("code", "9");
            jsonObj.put("msg", "设备未连接，请连接设备");
            mUniJSCallback.invoke(jsonObj);
            return;
        }
        try {
            // connect only starts the attempt. The outcome arrives later through onSuccess
            // CONNECT, onDeviceConnected or onFailed, all of which use the callback stored at the
            // top of this method.
            cManager.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac_address));
        } catch (Exception e) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("code", "-1");
            jsonObj.put("msg", e.toString());
            mUniJSCallback.invoke(jsonObj);
        }
    }

    /**
     * 连接设备，燃气
     */
    @UniJSMethod(uiThread = true)
    public void onGasConnect(JSONObject options, UniJSCallback uniJSCallback) {
        this.mUniJSCallback = uniJSCallback;
        // type is set to 1 before any check, so even a call rejected below changes what a later
        // READ success reports.
        type = 1;
        String mac_address = options.getString("mac_address");
        if (TextUtils.isEmpty(mac_address)) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("code", "-1");
            jsonObj.put("result", "参数不能为空");
            mUniJSCallback.invoke(jsonObj);
            return;
        }
        // As in onConnect: "9" without a gManager from onGasScan, "-1" for a malformed address.
        if (gManager == null) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("code", "9");
            jsonObj.put("msg", "设备未连接，请连接设备");
            mUniJSCallback.invoke(jsonObj);
            return;
        }
        try {
            // The outcome arrives through the shared listener, as in onConnect.
            gManager.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac_address));
        } catch (Exception e) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("code", "-1");
            jsonObj.put("msg", e.toString());
            mUniJSCallback.invoke(jsonObj);
        }
    }

    /**
     * 获取基本信息
     */
    @UniJSMethod(uiThread = true)
    public void getDeviceInfo(JSONObject options, UniJSCallback uniJSCallback) {
        // Unlike the card methods, this one does not require an Activity context. The device's
        // answer arrives through onSuccess DEVICE, or through onFailed DEVICE, which replies "9".
        this.mUniJSCallback = uniJSCallback;
        if (cManager == null) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("code", "9");
            jsonObj.put("msg", "设备未连接，请连接设备");
            mUniJSCallback.invoke(jsonObj);
            return;
        }
        try {
            cManager.getDeviceInfo();
        } catch (Exception e) {
            // A synchronous exception is reported under type with an error-- prefix and no code
            // field. This shape differs from the "-1" replies sent by the scan and connect
            // methods.
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("type", "error--" + e.toString());
            mUniJSCallback.invoke(jsonObj);
        }
    }

    /**
     * 读卡信息
     */
    @UniJSMethod(uiThread = true)
    public void readCard(JSONObject options, UniJSCallback uniJSCallback) {
        // If the context is not an Activity, the method returns without invoking the callback, and
        // the front end gets no reply.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            this.mUniJSCallback = uniJSCallback;

            String itemCode = options.getString("itemCode");
            // itemCode is the only required option; when it is missing, the reply is "-1" with the
            // text under result.
            if (TextUtils.isEmpty(itemCode)) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("code", "-1");
                jsonObj.put("result", "参数不能为空");
                mUniJSCallback.invoke(jsonObj);
                return;
            }
            // Optional fields are copied only when non-empty, so an absent option leaves its
            // Entity setter uncalled.
            Entity entity = new Entity();
            itemCode = options.getString("itemCode");
            if (!TextUtils.isEmpty(itemCode)) {
                entity.setItemCode(itemCode);
            }
            String phoneNumber = options.getString("phoneNumber");
            if (!TextUtils.isEmpty(phoneNumber)) {
                entity.setPhoneNumber(phoneNumber);
            }
            String token = options.getString("token");
            if (!TextUtils.isEmpty(token)) {
                entity.setToken(token);
            }
            String cusNo = options.getString("cusNo");
            if (!TextUtils.isEmpty(cusNo)) {
                entity.setCusNo(cusNo);
            }
            String houseNo = options.getString("houseNo");
            if (!TextUtils.isEmpty(houseNo)) {
                entity.setHouseNo(houseNo);
            }
            String userId = options.getString("userId");
            if (!TextUtils.isEmpty(userId)) {
                entity.setUserId(userId);
            }
            String catoNo = options.getString("catoNo");
            if (!TextUtils.isEmpty(catoNo)) {
                entity.setCatoNo(catoNo);
            }
            // The manager check comes after the Entity is built. With no cManager, the built
            // Entity is dropped and "9" is sent.
            if (cManager == null) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("code", "9");
                jsonObj.put("msg", "设备未连接，请连接设备");
                mUniJSCallback.invoke(jsonObj);
                return;
            }
            try {
                // setEntity must come before readCard so the read uses these fields. The card
                // number comes back through onSuccess READ while type is 0.
                cManager.setEntity(entity);
                cManager.readCard();
            } catch (Exception e) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("type", "error--" + e.toString());
                mUniJSCallback.invoke(jsonObj);
            }
        }
    }

    /**
     * 读卡信息,燃气卡
     */
    @UniJSMethod(uiThread = true)
    public void readGasCard(JSONObject options, UniJSCallback uniJsCallback) {
        // Follows the same steps as readCard for the gas manager, but houseNo and userId are not
        // taken. The card number and read data come back through onSuccess READ while type is 1.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            this.mUniJSCallback = uniJsCallback;
            String itemCode = options.getString("itemCode");
            if (TextUtils.isEmpty(itemCode)) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("code", "-1");
                jsonObj.put("result", "参数不能为空");
                mUniJSCallback.invoke(jsonObj);
                return;
            }
            Entity entity = new Entity();

            itemCode = options.getString("itemCode");
            if (!TextUtils.isEmpty(itemCode)) {
                entity.setItemCode(itemCode);
            }
            String phoneNumber = options.getString("phoneNumber");
            if (!TextUtils.isEmpty(phoneNumber)) {
                entity.setPhoneNumber(phoneNumber);
            }
            String token = options.getString("token");
            if (!TextUtils.isEmpty(token)) {
                entity.setToken(token);
            }
            String cusNo = options.getString("cusNo");
            if (!TextUtils.isEmpty(cusNo)) {
                entity.setCusNo(cusNo);
            }
            String catoNo = options.getString("catoNo");
            if (!TextUtils.isEmpty(catoNo)) {
                entity.setCatoNo(catoNo);
            }
            // A missing gManager replies "9"; here an else branch does the job of the early return
            // used in readCard.
            if (gManager == null) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("code", "9");
                jsonObj.put("msg", "设备未连接，请连接设备");
                mUniJSCallback.invoke(jsonObj);
            } else {
                try {
                    gManager.setEntity(entity);
                    gManager.readCard();
                } catch (Exception e) {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("type", "error--" + e.toString());
                    mUniJSCallback.invoke(jsonObj);
                }
            }
        }
    }

    /**
     * 写卡信息
     */
    @UniJSMethod(uiThread = true)
    public void writeCard(JSONObject options, UniJSCallback uniJsCallback) {
        // Builds the Entity as readCard does, also taking cardType, payAmount, payMoney and
        // orderNo.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            this.mUniJSCallback = uniJsCallback;

            String itemCode = options.getString("itemCode");
            if (TextUtils.isEmpty(itemCode)) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("code", "-1");
                jsonObj.put("result", "参数不能为空");
                mUniJSCallback.invoke(jsonObj);
                return;
            }
            Entity entity = new Entity();
            itemCode = options.getString("itemCode");
            if (!TextUtils.isEmpty(itemCode)) {
                entity.setItemCode(itemCode);
            }
            String phoneNumber = options.getString("phoneNumber");
            if (!TextUtils.isEmpty(phoneNumber)) {
                entity.setPhoneNumber(phoneNumber);
            }
            String token = options.getString("token");
            if (!TextUtils.isEmpty(token)) {
                entity.setToken(token);
            }
            String cusNo = options.getString("cusNo");
            if (!TextUtils.isEmpty(cusNo)) {
                entity.setCusNo(cusNo);
            }
            String houseNo = options.getString("houseNo");
            if (!TextUtils.isEmpty(houseNo)) {
                entity.setHouseNo(houseNo);
            }
            String userId = options.getString("userId");
            if (!TextUtils.isEmpty(userId)) {
                entity.setUserId(userId);
            }
            String cardType = options.getString("cardType");
            if (!TextUtils.isEmpty(cardType)) {
                entity.setCardType(cardType);
            }
            String payAmount = options.getString("payAmount");
            if (!TextUtils.isEmpty(payAmount)) {
                entity.setPayAmount(payAmount);
            }
            String payMoney = options.getString("payMoney");
            if (!TextUtils.isEmpty(payMoney)) {
                entity.setPayMoney(payMoney);
            }
            String orderNo = options.getString("orderNo");
            if (!TextUtils.isEmpty(orderNo)) {
                entity.setOrderNo(orderNo);
            }
            String catoNo = options.getString("catoNo");
            if (!TextUtils.isEmpty(catoNo)) {
                entity.setCatoNo(catoNo);
            }

            // As in readCard, no cManager from onScan replies "9". The result arrives through
            // onSuccess WRITE or onFailed.
            if (cManager == null) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("code", "9");
                jsonObj.put("msg", "设备未连接，请连接设备");
                mUniJSCallback.invoke(jsonObj);
                return;
            }
            // setEntity and writeCard sit outside any try block here, so an exception from them
            // leaves this method instead of becoming a JSON reply.
            cManager.setEntity(entity);
            cManager.writeCard();
        }
    }




    /**
     * 写卡信息,燃气卡
     */
    @UniJSMethod(uiThread = true)
    public void writeGasCard(JSONObject options, UniJSCallback callback) {
        // The parameter named callback hides the SmitAksCallback field of the same name, so inside
        // this method callback means the JS callback.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            this.mUniJSCallback = callback;
            String itemCode = options.getString("itemCode");
            if (TextUtils.isEmpty(itemCode)) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("code", "-1");
                jsonObj.put("result", "参数不能为空");
                mUniJSCallback.invoke(jsonObj);
                return;
            }
            Entity entity = new Entity();
            // The front end's orderAmount is stored through setPayAmount, whereas writeCard reads
            // payAmount and payMoney as separate options.
            String orderAmount = options.getString("orderAmount");
            if (!TextUtils.isEmpty(orderAmount)) {
                entity.setPayAmount(orderAmount);
            }
            String houseNo = options.getString("houseNo");
            if (!TextUtils.isEmpty(houseNo)) {
                entity.setHouseNo(houseNo);
            }
            itemCode = options.getString("itemCode");
            if (!TextUtils.isEmpty(itemCode)) {
                entity.setItemCode(itemCode);
            }
            String userId = options.getString("userId");
            if (!TextUtils.isEmpty(userId)) {
                entity.setUserId(userId);
            }
            String cusNo = options.getString("cusNo");
            if (!TextUtils.isEmpty(cusNo)) {
                entity.setCusNo(cusNo);
            }
            String token = options.getString("token");
            if (!TextUtils.isEmpty(token)) {
                entity.setToken(token);
            }
            String orderNo = options.getString("orderNo");
            if (!TextUtils.isEmpty(orderNo)) {
                entity.setOrderNo(orderNo);
            }
            String catoNo = options.getString("catoNo");
            if (!TextUtils.isEmpty(catoNo)) {
                entity.setCatoNo(catoNo);
            }
            String phoneNumber = options.getString("phoneNumber");
            if (!TextUtils.isEmpty(phoneNumber)) {
                entity.setPhoneNumber(phoneNumber);
            }

            // As in readGasCard, no gManager from onGasScan replies "9". The result arrives through
            // onSuccess WRITE or onFailed.
            if (gManager == null) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("code", "9");
                jsonObj.put("msg", "设备未连接，请连接设备");
                mUniJSCallback.invoke(jsonObj);
                return;
            }
            // As in writeCard, these two calls are not wrapped in a try block.
            gManager.setEntity(entity);
            gManager.writeCard();
        }
    }

    /**
     * 断开连接，调完此方法后，需要再重新建立连接
     */
    @UniJSMethod(uiThread = true)
    public void onDisconnect(JSONObject options, UniJSCallback uniJsCallback) {
        if (mWXSDKInstance.getContext() instanceof Activity) {
            this.mUniJSCallback = uniJsCallback;
            // The reply is sent as soon as disConnect returns, using "-1" with the text under
            // result. A new connect call is needed before further card operations. As in onDestroy,
            // disConnect runs only when the manager exists.
            if (cManager != null) {
                cManager.disConnect();
            }
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("code", "-1");
            jsonObj.put("result", "断开连接");
            mUniJSCallback.invoke(jsonObj);
        }
    }

    /**
     * 断开连接，燃气卡，调完此方法后，需要再重新建立连接
     */
    @UniJSMethod(uiThread = true)
    public void onGasDisconnect(JSONObject options, UniJSCallback callback) {
        if (mWXSDKInstance.getContext() instanceof Activity) {
            this.mUniJSCallback = callback;
            // Same as onDisconnect, but for the gas manager from onGasScan.
            if (gManager != null) {
                gManager.disConnect();
            }
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("code", "-1");
            jsonObj.put("result", "断开连接");
            mUniJSCallback.invoke(jsonObj);
        }
    }

    /**
     * 释放控件，调完此方法后，需要再重新建立连接
     */
    @UniJSMethod(uiThread = true)
    public void onDestroy(JSONObject options, UniJSCallback uniJsCallback) {
        // Uses stop instead of disConnect and replies the same way as onDisconnect. cManager keeps
        // its reference, so a later onScan reuses this instance.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            this.mUniJSCallback = uniJsCallback;
            if (cManager != null) {
                cManager.stop();
            }
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("code", "-1");
            jsonObj.put("result", "断开连接");
            mUniJSCallback.invoke(jsonObj);
        }
    }

    /**
     * 释放控件，燃气卡
     */
    @UniJSMethod(uiThread = true)
    public void onGasDestroy(JSONObject options, UniJSCallback uniJsCallback) {
        // Uses stop on gManager and keeps its reference, so a later onGasScan reuses the same
        // instance. The reply does not wait for the manager.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            this.mUniJSCallback = uniJsCallback;
            if (gManager != null) {
                gManager.stop();
            }
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("code", "-1");
            jsonObj.put("result", "断开连接");
            mUniJSCallback.invoke(jsonObj);
        }
    }

    /**
     * Only delegates to the superclass. Neither manager is stopped here; that happens only through
     * onDestroy and onGasDestroy.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }
}
