/*
 * Receives strings posted from JavaScript for one handler tag and turns them into bridge actions.
 * Firmware-progress strings, and data under any other tag, go straight to the bridge callback.
 * "Buzzer" status codes become a short or long buzzer request. "SM41LED" codes step the shared
 * task state through powered-on, card-read and done. Exceptions are caught and dropped, and the
 * ResponseCallback argument is never invoked.
 */
package app.jsbridge;

import app.callback.DataHandler;
import app.callback.ResponseCallback;
import app.frame.parser.ByteUtils;

import ble.bridge.BleBridge;

/**
 * 用于处理js文件中的函数调用
 */
public class JsFunctionHandler implements DataHandler {
    public final JsBridge bridge;
    /**
     * Fixed at construction and chooses the branch in handle; any value other than the three named
     * cases falls to the default forward.
     */
    public final String tag;

    public JsFunctionHandler(final JsBridge bridge, final String tag) {
        this.bridge = bridge;
        this.tag = tag;
    }

    /**
     * @param data  js传递过来的数据
     * @param function  js传递过来的内部JS方法
     */
    @Override
    public void handle(String data, ResponseCallback function) {
        ByteUtils.logVerbose(bridge.logTag, "get data from js function：" + data);
        try {
            /**
             * data字段中包括"[updateFirmwareLoading]"及"count"来代表正在升级过程中
             */
            if (data.contains("[updateFirmwareLoading]") && data.contains("count")) {
                ((BleBridge.JsCallback) bridge.callback).onData(data);
                // Forwarded once; the tags below do not handle it again.
                return;
            }
            switch (tag) {
                case "LOG":
                    ByteUtils.logVerbose(bridge.logTag, "Log： " + data);
                    break;
                case "Buzzer":
                    ByteUtils.logDebug(bridge.logTag, "Buzzer");
                    ByteUtils.logDebug(bridge.logTag, "data  " + data);

                    // A non-numeric value throws NumberFormatException, which the outer catch
                    // absorbs, so no buzzer request is sent.
                    int status = Integer.parseInt(data);
                    // Only status 0 sends "BuzzerShort"; 0x58 (input "88"), 0x92 (input "146") and
                    // every other value send "BuzzerLong", so those branches differ only in their
                    // log line.
                    if (status == 0) {
                        ByteUtils.logVerbose(bridge.logTag, "read card success!");
                        ((BleBridge.JsCallback) bridge.callback).onData("BuzzerShort");
                    } else if (status == 0x58) {
                        ByteUtils.logVerbose(bridge.logTag, "降级交易!");
                        ((BleBridge.JsCallback) bridge.callback).onData("BuzzerLong");
                    } else if (status == 0x92) {
                        ByteUtils.logVerbose(bridge.logTag, "刷卡超时!");
                        ((BleBridge.JsCallback) bridge.callback).onData("BuzzerLong");
                    } else {
                        ByteUtils.logVerbose(bridge.logTag, "刷卡失败!");
                        ((BleBridge.JsCallback) bridge.callback).onData("BuzzerLong");
                    }
                    break;
                case "SM41LED":
                    ByteUtils.logDebug(bridge.logTag, "SM41LED");
                    ByteUtils.logDebug(bridge.logTag, "SM41LED  " + data);
                    int nResult_sm41LED = Integer.parseInt(data);
                    // Each code also sets the earlier flags, so 2 leaves poweredOn, cardRead and
                    // done all true; any other code changes nothing.
                    switch (nResult_sm41LED) {
                        case 0:
                            ByteUtils.logVerbose(bridge.logTag, "NFC上电成功!");
                            bridge.helper.setPoweredOn(true);
                            break;
                        case 1:
                            ByteUtils.logVerbose(bridge.logTag, "NFC读取卡数据成功!");
                            bridge.helper.setPoweredOn(true);
                            bridge.helper.setCardRead(true);
                            break;
                        case 2:
                            ByteUtils.logVerbose(bridge.logTag, "NFC读取卡数据失败!");
                            bridge.helper.setPoweredOn(true);
                            bridge.helper.setCardRead(true);
                            bridge.helper.setDone(true);
                            break;
                    }
                    break;
                default:
                // Drops the data with an error log instead of letting the cast below throw.
                if (bridge.callback == null) {
                    ByteUtils.logError(bridge.logTag, "callback is null2");
                    break;
                }
                ((BleBridge.JsCallback) bridge.callback).onData(data);
                break;
            }
        } catch (Exception e) {
            }
        }
    }
