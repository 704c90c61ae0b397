/*
 * Drives a Bluetooth card reader through a BleSession. Commands go out with numeric interface ids,
 * and their replies arrive in the listener's onCommandResult, which updates shared fields and
 * reports JSON text to the CardCallback. Authentication runs in steps whose reply handlers set
 * connected, deviceAuthed, extAuthed and tskReady. Each public step answers with a status code
 * instead of sending while a flag it needs is still false. readCard and writeCard only store their
 * parameters in fields and call requestTimeout; the reply to that then chains read, write and
 * verify commands, chosen by opMode and cmdTypeCode and encrypted under cardKey. parseReadCard
 * turns a decrypted 512-character dump into a JSON result per card type and records the state that
 * later writes depend on.
 */
package card.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.text.StringConcat;

import app.frame.parser.ByteUtils;
import sdk.ble.session.BleSession;
import sdk.crypto.cipher.CipherUtils;
import ble.sdk.core.ReaderBase;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls must run in this order: connect, then getDeviceInfo, getRand and externalAuth, because
 * each reply handler sets the flag or value the next step checks. deviceAuth and sendTskAuth both
 * wait for tskReady, and sendTskAuth's reply supplies the cardKey that every card command is
 * encrypted with. A step called too early answers with status 01 to 04 and sends nothing.
 */
public class CardReaderController extends ReaderBase {
    /**
     * Session that every command goes through; the constructor creates and starts it, and release
     * destroys it.
     */
    public BleSession client;
    /**
     * Receives every result and event; when it is null, results, errors and events are dropped.
     */
    public CardCallback callback;
    /**
     * Guards release so that client.destroy runs only once after construction.
     */
    public boolean initialized = false;

    /**
     * 0 makes the 24584 reply start a read (readCard sets it); 1 makes it start a write (the
     * writeCard and writeMeterCard paths set it).
     */
    public int opMode = 0;

    /**
     * The listener's connect and disconnect events set and clear this flag, and reset and
     * resetAuth clear it; every public step from getDeviceInfo to writeCard checks it first.
     */
    public boolean connected = false;
    /**
     * Set when the 8194 reply to getDeviceInfo has status 00. getRand, externalAuth, deviceAuth,
     * sendTskAuth, readCard and writeCard all refuse while it is false.
     */
    public boolean deviceAuthed = false;
    /**
     * Set, together with randomHex, when the 8192 reply to getRand has status 00.
     */
    public boolean extAuthed = false;
    /**
     * Set by a successful 8193 reply to externalAuth; deviceAuth and sendTskAuth wait for it.
     */
    public boolean tskReady = false;
    /**
     * Set by a successful 8196 reply to deviceAuth.
     */
    public boolean deviceAuthDone;
    /**
     * Set once the 8806 reply has been decrypted into cardKey.
     */
    public boolean writeDone;

    /**
     * Random value from the 8192 reply. externalAuth encrypts with it and deviceAuth sends it;
     * deviceAuth returns without sending while it is still empty.
     */
    public String randomHex = "";
    /**
     * Holds the device_sn field of the 8194 reply, which externalAuth passes to client.encrypt.
     */
    public String sessionKey = "";
    /**
     * Marks that a write needs a second verify step. When its conditions hold, the 24580 reply
     * sends vPin plus cPin (or the 2101 key pair) once and clears the flag, so the next 24580
     * reply reports success.
     */
    public boolean cardBusy = false;
    /**
     * cardDataHead and readKey supply the key characters for 2101 writes. Only the characters at
     * odd positions 3 to 13 are used, so each needs at least 14 characters.
     */
    public String cardDataHead = "";
    public String readKey = "";
    /**
     * Emit flag of the last write request. The 1102 family compares it with one-digit values, the
     * 2101 path with two-digit values.
     */
    public String emitFlag = "02";
    /**
     * Read mode from readCard. parseReadCard treats 01 and 03 specially and auto-detects the card
     * type for any other value; it is 02 when the request omits it.
     */
    public String readType = "02";
    /**
     * Sector selector from readCard; parseReadCard's modes 01 and 03 only succeed when it is 3111.
     */
    public String cardSector = "";
    /**
     * Set from readCard's industry_code; during auto-detection it chooses between card types 1 and
     * 4.
     */
    public String industryCode = "01";
    /**
     * cmdPrefix, cmdSuffix and cmdTail are joined into a command header: the whole read command in
     * opMode 0, and the part after the key in the 24581 write payload.
     */
    public String cmdPrefix = "";
    public String cmdSuffix = "";
    public String cmdTail = "";
    /**
     * Data block appended to the 24581 write payload; it is refilled each time from cardData,
     * packedData, blockDataB or dataA.
     */
    public String encDataCache = "";
    /**
     * Decrypted key from the 8806 reply. It is parsed from hex to bytes to encrypt every card
     * command and to decrypt the 24579 read reply.
     */
    public String cardKey = "";
    /**
     * 480-character data block for the 1102 to 1105 writes.
     */
    public String cardData = "";

    // 密码及标签
    public String vTag = "";
    /**
     * Six-character first key of a write, sent before the data.
     */
    public String vPin = "";
    /**
     * When cTag is 1, the 1102 to 1105, 3111 and 1111 writes send a second verify made of vPin
     * plus cPin, where cPin also has six characters.
     */
    public String cTag = "";
    public String cPin = "";
    /**
     * Type of the current card operation, written by writeCard and parseReadCard. The 24584, 24580
     * and 24581 reply handlers all branch on it, so a read changes how the next write is
     * processed.
     */
    public String cmdTypeCode = "";

    /**
     * Last 512-character dump of a type-2 card, saved by parseReadCard. writeMeterCard rebuilds
     * its 01 and 02 payloads from slices of it and rejects the write when it has any other length.
     */
    public String rawCardData = "";
    /**
     * 2101 write data assembled by writeMeterCard and sent by the 24581 reply.
     */
    public String packedData = "";

    /**
     * 512-character data for 1111 writes; only the first 480 characters are sent.
     */
    public String dataA = "";
    /**
     * 512-character data for 3111 writes; characters 32 to 511 are sent, which is also 480
     * characters.
     */
    public String blockDataB = "";

    /**
     * Builds the session configuration as JSON, creates and starts the BleSession, then registers
     * the listener. A JSONException while building the configuration is only logged, and the
     * session gets whatever was put before it.
     */
    public CardReaderController(Context context, CardCallback callback) {
        JSONObject configJson = new JSONObject();
        try {
            configJson.put("communication_mode", 3);
            configJson.put("customer_id", 0);
            configJson.put("authType", 1);
            configJson.put("", 10719);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        client = new BleSession(context, configJson.toString());
        client.init();
        client.start();
        // listener is an instance field initializer, which Java runs before this constructor body,
        // so it is already set here.
        client.setListener(listener);
        // callback is assigned only after the listener is registered, which is why every listener
        // method checks it for null.
        this.callback = callback;
        this.initialized = true;
    }

    /**
     * Passes session events on to the callback: the connect and disconnect events also update
     * connected, and onCommandResult dispatches command replies by interface id.
     */
    public BleSession.SessionListener listener = new BleSession.SessionListener() {
        @Override
        public void onDeviceDisconnect(BluetoothDevice device) {
            // connected changes only inside this null check, so with a null callback the flag
            // keeps its old value.
            if (callback != null) {
                connected = false;
                callback.onDeviceDisconnect(device);
            }
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            if (callback != null) {
                connected = true;
                callback.onDeviceConnected(device);
            }
        }

        @Override
        public void onScanFinished(java.util.List<BluetoothDevice> devices) {
            if (callback != null) {
                callback.onScanFinished(devices);
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            if (callback != null) {
                callback.onError(errorCode, errorMsg);
            }
        }

        @Override
        public void onFoundDevice(java.util.List<BluetoothDevice> devices, BluetoothDevice lastDevice) {
            if (callback != null) {
                callback.onDeviceListUpdate(devices, lastDevice);
            }
        }

        // Dispatches each reply by the id of the command that produced it. Most branches parse
        // result as JSON and test for status 00. A parse failure is logged and nothing is
        // reported, and an id with no case is ignored.
        @Override
        public void onCommandResult(int interfaceId, Object result) {
            // Starts empty; several branches append to it to build the text handed to onResult.
            String callbackData = "";

            switch (interfaceId) {
                // Reply to getRand: keeps the random field and sets extAuthed, which externalAuth
                // needs before it can send.
                case 8192:
                    try {
                        JSONObject json = new JSONObject((String) result);
                        if (json.getString("status").equals("00")) {
                            randomHex = json.getString("random");
                            callbackData = callbackData + result;
                            extAuthed = true;
                            if (callback != null) {
                                // The reported text is randomHex followed by a fixed status
                                // fragment; it replaces the value built two lines above.
                                callbackData = "" + randomHex + "\",\"status\":\"00\"}";
                                callback.onResult(callbackData);
                            }
                        } else {
                            if (callback != null) {
                                callback.onResult("");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Reply to getDeviceInfo: stores device_sn in sessionKey and sets deviceAuthed,
                // which unlocks getRand and the card commands.
                case 8194:
                    try {
                        JSONObject json = new JSONObject((String) result);
                        if (json.getString("status").equals("00")) {
                            sessionKey = json.getString("device_sn");
                            callbackData = callbackData + sessionKey + "\",\"status\":\"00\"}";
                            deviceAuthed = true;
                            if (callback != null) {
                                callback.onResult(callbackData);
                            }
                        } else {
                            if (callback != null) {
                                callback.onResult("");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                // Reply to externalAuth. Status 00 sets tskReady, which deviceAuth and sendTskAuth
                // wait for, and reports ExternalAuth success; any other status reports an empty
                // string.
                case 8193:
                    try {
                        JSONObject json = new JSONObject((String) result);
                        if (parseStatus((String) result).equals("00")) {
                            tskReady = true;
                            if (callback != null) {
                                callback.onResult("{\"do_tag\":\"ExternalAuth\",\"status\":\"00\"}");
                            }
                        } else {
                            if (callback != null) {
                                callback.onResult("");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                // Reply to deviceAuth: status 00 sets deviceAuthDone and reports DeviceAuth
                // success.
                case 8196:
                    try {
                        JSONObject json = new JSONObject((String) result);
                        if (parseStatus((String) result).equals("00")) {
                            deviceAuthDone = true;
                            if (callback != null) {
                                callback.onResult("{\"do_tag\":\"DeviceAuth\",\"status\":\"00\"}");
                            }
                        } else {
                            if (callback != null) {
                                callback.onResult("");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                // Reply to sendTskAuth: the session decrypts the encrypt_tsk field into cardKey,
                // the key every later card command uses. A failure is reported under GetTSK with
                // status 10.
                case 8806:
                    try {
                        JSONObject json = new JSONObject((String) result);
                        if (json.getString("status").equals("00")) {
                            String encrypted = json.getString("encrypt_tsk");
                            cardKey = client.decrypt(encrypted, "", "");
                            writeDone = true;
                            if (callback != null) {
                                callbackData = callbackData + cardKey + "\",\"status\":\"00\"}";
                                callback.onResult(callbackData);
                            }
                        } else {
                            if (callback != null) {
                                callback.onResult("{\"do_tag\":\"GetTSK\",\"msg\":\"获取TSK失败!\",\"status\":\"10\"}");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                // Reply to requestTimeout, the first step of every read and write. Only card_type
                // 1 goes on; any other card_type sends and reports nothing, and a missing
                // card_type throws a JSONException, which is logged.
                case 24584:
                    try {
                        JSONObject json = new JSONObject((String) result);
                        if (parseStatus((String) result).equals("00")) {
                            if (json.getInt("card_type") == 1) {
                                // Read: the six-character header 30 00 FF set by readCard is
                                // padded and sent, encrypted, as 24579.
                                if (opMode == 0) {
                                    String cmd = cmdPrefix + cmdSuffix
                                            + cmdTail;
                                    sendReadCmd(padBlock(cmd));
                                } else if (opMode == 1) {
                                    // First write step: sends the card's first key as a 24581
                                    // command; the reply to that sends the data.
                                    if (cmdTypeCode.equals("2101")) {
                                        String cmd;
                                        if (!emitFlag.equals("09")
                                                && !emitFlag.equals("01")) {
                                            // Picks the characters at positions 3, 5, 7, 9, 11 and
                                            // 13, so 00313233343536 gives 123456. A string shorter
                                            // than 14 characters throws
                                            // StringIndexOutOfBoundsException, which this
                                            // JSONException handler does not catch.
                                            cmd = cardDataHead.substring(3, 4)
                                                    + cardDataHead.substring(5, 6)
                                                    + cardDataHead.substring(7, 8)
                                                    + cardDataHead.substring(9, 10)
                                                    + cardDataHead.substring(11, 12)
                                                    + cardDataHead.substring(13, 14);
                                        } else {
                                            cmd = readKey.substring(3, 4)
                                                    + readKey.substring(5, 6)
                                                    + readKey.substring(7, 8)
                                                    + readKey.substring(9, 10)
                                                    + readKey.substring(11, 12)
                                                    + readKey.substring(13, 14);
                                        }
                                        sendWriteCmd(padBlock(cmd));
                                    } else if (!cmdTypeCode.equals("1102")
                                            && !cmdTypeCode.equals("1103")
                                            && !cmdTypeCode.equals("1104")
                                            && !cmdTypeCode.equals("1105")) {
                                        // 3111 and 1111 both send vPin as the key; any other code
                                        // outside 1102 to 1105 sends and reports nothing.
                                        if (cmdTypeCode.equals("3111")) {
                                            String cmd = vPin;
                                            sendWriteCmd(padBlock(cmd));
                                        } else if (cmdTypeCode.equals("1111")) {
                                            String cmd = vPin;
                                            sendWriteCmd(padBlock(cmd));
                                        }
                                    } else {
                                        String cmd;
                                        // 1102 to 1105 send FFFFFF as the key when emitFlag is 9
                                        // or 1, and vPin otherwise.
                                        if (!emitFlag.equals("9")
                                                && !emitFlag.equals("1")) {
                                            cmd = vPin;
                                        } else {
                                            cmd = "FFFFFF";
                                        }
                                        sendWriteCmd(padBlock(cmd));
                                    }
                                }
                            }
                        } else if (callback != null) {
                            callback.onResult("");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                // Reply to sendReadCmd: the data field is decrypted with cardKey and parsed.
                // parseReadCard reports its own errors and then returns null, so only a non-null
                // result is passed on here. A failed reply is reported with status 13.
                case 24579:
                    try {
                        JSONObject json = new JSONObject((String) result);
                        if (parseStatus((String) result).equals("00")) {
                            if (callback != null) {
                                String dataHex = extractData((String) result);
                                // Converts hex to bytes, decrypts with cardKey and converts back
                                // to hex, so parseReadCard sees plain hex; it requires 512
                                // characters, which is 256 bytes.
                                dataHex = ByteUtils.bytesToHex(CipherUtils.decrypt(
                                        ByteUtils.hexToBytes(cardKey),
                                        ByteUtils.hexToBytes(dataHex)));
                                callbackData = parseReadCard(dataHex);
                                if (callbackData != null) {
                                    callback.onResult(callbackData);
                                }
                            }
                        } else if (callback != null) {
                            callback.onResult(
                                    "{\"do_tag\":\"ReadCardEx\",\"msg\":\"读卡失败!\",\"status\":\"13\"}");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                // Reply to sendVerifyCmd. With cardBusy set, a second verify is sent and cardBusy
                // is cleared, so this case runs twice and reports WriteCardEx success on the
                // second reply. Without cardBusy it reports success at once, and codes outside the
                // four branches report nothing.
                case 24580:
                    try {
                        JSONObject json = new JSONObject((String) result);
                        if (parseStatus((String) result).equals("00")) {
                            if (cmdTypeCode.equals("1102")
                                    || cmdTypeCode.equals("1103")
                                    || cmdTypeCode.equals("1104")
                                    || cmdTypeCode.equals("1105")) {
                                // For 1102 to 1105 the second verify is sent only when cTag is 1,
                                // although every such write sets cardBusy.
                                if (cardBusy && cTag.equals("1")) {
                                    // 26 characters: six of vPin, six of cPin and 14 zeros.
                                    String payload = vPin + "" + cPin + "00000000000000";
                                    sendVerifyCmd(payload);
                                    cardBusy = false;
                                } else {
                                    if (callback != null) {
                                        callback.onResult("{\"do_tag\":\"WriteCardEx\",\"status\":\"00\"}");
                                    }
                                }
                            } else if (cmdTypeCode.equals("2101")) {
                                // For 2101, cardBusy is set only by an emitflag 01 request in
                                // writeMeterCard. The second verify carries the readKey
                                // characters, then the cardDataHead characters, again 6 + 6 + 14 =
                                // 26.
                                if (cardBusy) {
                                    String part1 = readKey.substring(3, 4)
                                            + readKey.substring(5, 6)
                                            + readKey.substring(7, 8)
                                            + readKey.substring(9, 10)
                                            + readKey.substring(11, 12)
                                            + readKey.substring(13, 14);
                                    String part2 = cardDataHead.substring(3, 4)
                                            + cardDataHead.substring(5, 6)
                                            + cardDataHead.substring(7, 8)
                                            + cardDataHead.substring(9, 10)
                                            + cardDataHead.substring(11, 12)
                                            + cardDataHead.substring(13, 14);
                                    String payload = part1 + "" + part2 + "00000000000000";
                                    sendVerifyCmd(payload);
                                    cardBusy = false;
                                } else {
                                    if (callback != null) {
                                        callback.onResult("{\"do_tag\":\"WriteCardEx\",\"status\":\"00\"}");
                                    }
                                }
                            } else if (cmdTypeCode.equals("3111")) {
                                if (cardBusy && cTag.equals("1")) {
                                    String payload = vPin + "" + cPin + "00000000000000";
                                    sendVerifyCmd(payload);
                                    cardBusy = false;
                                } else {
                                    if (callback != null) {
                                        callback.onResult("{\"do_tag\":\"WriteCardEx\",\"status\":\"00\"}");
                                    }
                                }
                            } else if (cmdTypeCode.equals("1111")) {
                                if (cardBusy && cTag.equals("1")) {
                                    String payload = vPin + "" + cPin + "00000000000000";
                                    sendVerifyCmd(payload);
                                    cardBusy = false;
                                } else {
                                    if (callback != null) {
                                        callback.onResult("{\"do_tag\":\"WriteCardEx\",\"status\":\"00\"}");
                                    }
                                }
                            }
                        } else if (callback != null) {
                            callback.onResult("{\"do_tag\":\"WriteCardEx\",\"msg\":\"写卡失败!\",\"status\":\"16\"}");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                // Reply to sendWriteCmd: sends the data payload as a verify command, built as the
                // key, then cmdPrefix, cmdSuffix and cmdTail, then the data block and zero
                // padding.
                case 24581:
                    try {
                        JSONObject json = new JSONObject((String) result);
                        if (parseStatus((String) result).equals("00")) {
                            String cmd = "";
                            if (cmdTypeCode.equals("1102")
                                    || cmdTypeCode.equals("1103")
                                    || cmdTypeCode.equals("1104")
                                    || cmdTypeCode.equals("1105")) {
                                // With a 480-character cardData and a six-character key, the
                                // payload is 6 + 2 + 2 + 0 + 480 + 4 = 494 characters.
                                encDataCache = cardData;
                                if (!emitFlag.equals("1")
                                        && !emitFlag.equals("9")) {
                                    cmd = vPin + cmdPrefix
                                            + cmdSuffix + cmdTail
                                            + encDataCache + "0000";
                                } else {
                                    cmd = "FFFFFF" + cmdPrefix
                                            + cmdSuffix + cmdTail
                                            + encDataCache + "0000";
                                }
                                sendVerifyCmd(cmd);
                            } else if (cmdTypeCode.equals("2101")) {
                                encDataCache = packedData;
                                cmd = "";
                                // The key characters come from readKey when emitFlag is 09 or 01
                                // and from cardDataHead otherwise, the same choice as in the 24584
                                // step.
                                if (emitFlag.equals("09")
                                        || emitFlag.equals("01")) {
                                    cmd = readKey.substring(3, 4)
                                            + readKey.substring(5, 6)
                                            + readKey.substring(7, 8)
                                            + readKey.substring(9, 10)
                                            + readKey.substring(11, 12)
                                            + readKey.substring(13, 14);
                                } else {
                                    cmd = cardDataHead.substring(3, 4)
                                            + cardDataHead.substring(5, 6)
                                            + cardDataHead.substring(7, 8)
                                            + cardDataHead.substring(9, 10)
                                            + cardDataHead.substring(11, 12)
                                            + cardDataHead.substring(13, 14);
                                }
                                // The 2101 header comes from writeMeterCard: 30 12 95 for emitflag
                                // 09, 30 08 85 for 01, 30 12 75 for 02. Ten zeros follow the data.
                                cmd = cmd + cmdPrefix + cmdSuffix
                                        + cmdTail + encDataCache + "0000000000";
                                sendVerifyCmd(cmd);
                            } else if (cmdTypeCode.equals("3111")) {
                                // Characters 32 to 511 of the 512-character block, 480 in all, so
                                // the data part matches the 1102 and 1111 lengths.
                                encDataCache = blockDataB.substring(32, 512);
                                cmd = vPin + cmdPrefix
                                        + cmdSuffix + cmdTail
                                        + encDataCache + "0000";
                                sendVerifyCmd(cmd);
                            } else if (cmdTypeCode.equals("1111")) {
                                // First 480 of the 512 characters.
                                encDataCache = dataA.substring(0, 480);
                                cmd = vPin + cmdPrefix
                                        + cmdSuffix + cmdTail
                                        + encDataCache + "0000";
                                sendVerifyCmd(cmd);
                            }
                        } else if (callback != null) {
                            callback.onResult("");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * True only when a default adapter exists and is enabled; a device without Bluetooth gets
     * false, not an exception.
     */
    public boolean isBluetoothEnabled()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return (adapter != null && adapter.isEnabled());
    }

    /**
     * First authentication step; it needs only a connection and otherwise reports status 01. It
     * sends 8194 with no payload, and the reply sets deviceAuthed and sessionKey.
     */
    public void getDeviceInfo()
    {
        JSONObject json = null;
        if (!this.connected)
        {
            if (this.callback != null)
            {
                json = new JSONObject();
                try {
                    json.put("do_tag", "GetDeviceInfo");
                    json.put("status", "01");
                    json.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (this.callback != null) {
                    this.callback.onResult(json.toString());
                }
            }
        }
        else
        {
            this.client.send(8194, null);
        }
    }

    /**
     * Second step: it needs deviceAuthed (status 02 otherwise) and asks for the random value with
     * num 8. The 8192 reply stores randomHex and sets extAuthed.
     */
    public void getRand()
    {
        JSONObject json = null;
        if (!this.connected)
        {
            if (this.callback != null)
            {
                json = new JSONObject();
                try {
                    json.put("do_tag", "GetRand");
                    json.put("status", "01");
                    json.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (this.callback != null)
                    this.callback.onResult(json.toString());
            }
        }
        else if (!this.deviceAuthed)
        {
            if (this.callback != null)
            {
                json = new JSONObject();
                try {
                    json.put("do_tag", "GetRand");
                    json.put("status", "02");
                    json.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (this.callback != null)
                    this.callback.onResult(json.toString());
            }
        }
        else
        {
            try {
                json = new JSONObject();
                json.put("num", 8);
                this.client.send(8192, json.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Third step. Once connected, deviceAuthed and extAuthed are all set (otherwise status 01, 02
     * or 03), it encrypts through the session using sessionKey and randomHex and sends the result
     * as encrypt_data in 8193; the reply sets tskReady.
     */
    public void externalAuth()
    {
        JSONObject json = null;
        if (!this.connected)
        {
            if (this.callback != null)
            {
                json = new JSONObject();
                try {
                    json.put("do_tag", "ExternalAuth");
                    json.put("status", "01");
                    json.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (this.callback != null)
                    this.callback.onResult(json.toString());
            }
        }
        else if (!this.deviceAuthed)
        {
            if (this.callback != null)
            {
                json = new JSONObject();
                try {
                    json.put("do_tag", "ExternalAuth");
                    json.put("status", "02");
                    json.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (this.callback != null)
                    this.callback.onResult(json.toString());
            }
        }
        else if (!this.extAuthed)
        {
            if (this.callback != null)
            {
                json = new JSONObject();
                try {
                    json.put("do_tag", "ExternalAuth");
                    json.put("status", "03");
                    json.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (this.callback != null)
                    this.callback.onResult(json.toString());
            }
        }
        else
        {
            try {
                String encrypted = this.client.encrypt("", this.sessionKey, this.randomHex);
                json = new JSONObject();
                json.put("encrypt_data", encrypted);
                // An empty encryption result stops here without sending or reporting, so the
                // caller gets no reply.
                if (encrypted.length() == 0)
                    return;
                this.client.send(8193, json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Disconnects and clears the four gate flags, so the whole sequence must be repeated; cardKey,
     * randomHex and sessionKey keep their values.
     */
    public void reset()
    {
        this.client.disconnect();
        this.connected = false;
        this.deviceAuthed = false;
        this.extAuthed = false;
        this.tskReady = false;
    }

    /**
     * Checks the flags in order and reports the first missing one as status 01 to 04; when all are
     * set, sends randomHex as 8196.
     */
    public void deviceAuth()
    {
        if (!this.connected)
        {
            if (this.callback != null)
            {
                JSONObject json = new JSONObject();
                try {
                    json.put("do_tag", "DeviceAuth");
                    json.put("status", "01");
                    json.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (this.callback != null)
                    this.callback.onResult(json.toString());
            }
        }
        else if (!this.deviceAuthed)
        {
            if (this.callback != null)
            {
                JSONObject json = new JSONObject();
                try {
                    json.put("do_tag", "DeviceAuth");
                    json.put("status", "02");
                    json.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (this.callback != null)
                    this.callback.onResult(json.toString());
            }
        }
        else if (!this.extAuthed)
        {
            if (this.callback != null)
            {
                JSONObject json = new JSONObject();
                try {
                    json.put("do_tag", "DeviceAuth");
                    json.put("status", "03");
                    json.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (this.callback != null)
                    this.callback.onResult(json.toString());
            }
        }
        else if (!this.tskReady)
        {
            if (this.callback != null)
            {
                JSONObject json = new JSONObject();
                try {
                    json.put("do_tag", "DeviceAuth");
                    json.put("status", "04");
                    json.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (this.callback != null)
                    this.callback.onResult(json.toString());
            }
        }
        else
        {
            try {
                JSONObject json = new JSONObject();
                json.put("random", this.randomHex);
                // An empty randomHex returns silently, without sending or reporting.
                if (this.randomHex.length() == 0)
                    return;
                this.client.send(8196, json.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same gating as deviceAuth. Once tskReady is set it sends 8806, whose reply decrypts cardKey;
     * called too early, it reports status 01 to 04.
     */
    public void sendTskAuth()
    {
        if (!this.connected)
        {
            if (this.callback != null)
            {
                JSONObject json = new JSONObject();
                try {
                    json.put("do_tag", "");
                    json.put("status", "01");
                    json.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (this.callback != null)
                    this.callback.onResult(json.toString());
            }
        }
        else if (!this.deviceAuthed)
        {
            if (this.callback != null)
            {
                JSONObject json = new JSONObject();
                try {
                    json.put("do_tag", "");
                    json.put("status", "02");
                    json.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (this.callback != null)
                    this.callback.onResult(json.toString());
            }
        }
        else if (!this.extAuthed)
        {
            if (this.callback != null)
            {
                JSONObject json = new JSONObject();
                try {
                    json.put("do_tag", "");
                    json.put("status", "03");
                    json.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (this.callback != null)
                    this.callback.onResult(json.toString());
            }
        }
        else if (!this.tskReady)
        {
            if (this.callback != null)
            {
                JSONObject json = new JSONObject();
                try {
                    json.put("do_tag", "");
                    json.put("status", "04");
                    json.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (this.callback != null)
                    this.callback.onResult(json.toString());
            }
        }
        else if (!this.tskReady)
        {
            if (this.callback != null)
            {
                JSONObject json = new JSONObject();
                try {
                    json.put("do_tag", "");
                    json.put("status", "05");
                    json.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (this.callback != null)
                    this.callback.onResult(json.toString());
            }
        }
        else
        {
            try {
                JSONObject json = new JSONObject();
                json.put("", "");
                this.client.send(8806, json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a read. The parameter is a JSON string carrying industry_code, read_type and a sector
     * value. It needs only a connection (01) and deviceAuthed (06); it then stores the parameters,
     * sets opMode 0 with the 30 00 FF header and calls requestTimeout, whose reply sends the read.
     */
    public void readCard(String industryCode)
    {
        JSONObject json = null;
        if (!this.connected)
        {
            if (this.callback != null)
            {
                json = new JSONObject();
                try {
                    json.put("do_tag", "ReadCardEx");
                    json.put("status", "01");
                    json.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (this.callback != null)
                    this.callback.onResult(json.toString());
            }
        }
        else if (!this.deviceAuthed)
        {
            if (this.callback != null)
            {
                json = new JSONObject();
                try {
                    json.put("do_tag", "ReadCardEx");
                    json.put("status", "06");
                    json.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (this.callback != null)
                    this.callback.onResult(json.toString());
            }
        }
        else
        {
            String rType = "";
            String secCode = null;

            try {
                // Keys are read in order. If industry_code is missing, the industryCode field
                // keeps its previous value, rType stays empty and the defaults below apply. The
                // catch empties only secCode, so a request with read_type but no sector value
                // keeps its read_type.
                json = new JSONObject(industryCode);
                this.industryCode = json.getString("industry_code");
                rType = json.getString("read_type");
                secCode = json.getString("");
            } catch (JSONException e) {
                e.printStackTrace();
                secCode = "";
            }

            // A blank or missing read_type falls back to 02, the auto-detect mode of
            // parseReadCard.
            if (rType != null && !rType.trim().equals("")) {
                this.readType = rType;
            } else {
                this.readType = "02";
            }

            if (secCode != null && !secCode.trim().equals("")) {
                this.cardSector = secCode;
            } else {
                this.cardSector = "";
            }

            this.cmdPrefix = "30";
            this.cmdSuffix = "00";
            this.cmdTail = "FF";
            this.opMode = 0;

            // The card work happens in reply handlers; this method returns before any result
            // arrives.
            requestTimeout();
        }
    }

    /**
     * Starts a write described by the writeData JSON. After the connection and deviceAuthed
     * checks, it reads the operation type and dispatches: 1102 to 1105, 3111 and 1111 are
     * validated here, 2101 goes to writeMeterCard, and anything else gets status 18. A valid
     * request sets opMode 1 and the header fields, then calls requestTimeout.
     */
    public void writeCard(String writeData)
    {
        JSONObject json = null;
        if (!this.connected)
        {
            if (this.callback != null)
            {
                json = new JSONObject();
                try {
                    json.put("do_tag", "WriteCardEx");
                    json.put("status", "01");
                    json.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (this.callback != null)
                    this.callback.onResult(json.toString());
            }
        }
        else if (!this.deviceAuthed)
        {
            if (this.callback != null)
            {
                json = new JSONObject();
                try {
                    json.put("do_tag", "WriteCardEx");
                    json.put("status", "06");
                    json.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (this.callback != null)
                    this.callback.onResult(json.toString());
            }
        }
        else
        {
            // Null input gets status 18.
            if (writeData == null)
            {
                sendErrorResponse("WriteCardEx", "写卡数据长度错误", "18");
                return;
            }

            // Cleared first, so a malformed writeData is not run as the previous operation's type.
            this.cmdTypeCode = null;
            try {
                json = new JSONObject(writeData);
                this.cmdTypeCode = json.getString("");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // cmdTypeCode stays null when the JSON is malformed or the type key is missing, which
            // gives status 18.
            if (this.cmdTypeCode == null)
            {
                sendErrorResponse("WriteCardEx", "", "18");
                return;
            }

            String emitFlag = "";

            if (this.cmdTypeCode.equals("1102") || this.cmdTypeCode.equals("1103")
                    || this.cmdTypeCode.equals("1104") || this.cmdTypeCode.equals("1105"))
            {
                // Every 1102 to 1105 write asks for a second verify; the 24580 reply sends it only
                // when cTag is 1.
                this.cardBusy = true;
                // getString throws at the first missing key, so that field and every field after
                // it keep the values stored by the previous request, not null; the local emitFlag
                // stays empty.
                try {
                    json = new JSONObject(writeData);
                    this.cardData = json.getString("data");
                    this.vTag = json.getString("vtag");
                    this.vPin = json.getString("vpin");
                    this.cTag = json.getString("ctag");
                    this.cPin = json.getString("cpin");
                    emitFlag = json.getString("emitflag");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (emitFlag == null || emitFlag.trim().length() == 0) {
                    emitFlag = "";
                }

                this.emitFlag = emitFlag;

                // Emit flags 0 and 1 validate the request, 9 needs no caller data, and any other
                // value gets status 17.
                if (emitFlag.equals("0"))
                {
                    this.opMode = 1;
                    this.cmdPrefix = "30";
                    this.cmdSuffix = "00";
                    this.cmdTail = "";

                    // A null field gets status 17, a cardData length other than 480 gets 07, and a
                    // vPin length other than six gets 08.
                    if (this.cardData == null || this.vTag == null ||
                            this.vPin == null || this.cTag == null || this.cPin == null)
                    {
                        if (this.callback != null)
                        {
                            json = new JSONObject();
                            try {
                                json.put("do_tag", "WriteCardEx");
                                json.put("status", "17");
                                json.put("msg", "关键数据为空!");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (this.callback != null)
                                this.callback.onResult(json.toString());
                        }
                        return;
                    }

                    if (this.cardData.trim().length() != 480)
                    {
                        if (this.callback != null)
                        {
                            json = new JSONObject();
                            try {
                                json.put("do_tag", "WriteCardEx");
                                json.put("status", "07");
                                json.put("msg", "数据长度错误!");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (this.callback != null)
                                this.callback.onResult(json.toString());
                        }
                        return;
                    }

                    if (this.vPin == null || this.vPin.trim().length() != 6)
                    {
                        if (this.callback != null)
                        {
                            json = new JSONObject();
                            try {
                                json.put("do_tag", "WriteCardEx");
                                json.put("status", "08");
                                json.put("msg", "密码长度错误!");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (this.callback != null)
                                this.callback.onResult(json.toString());
                        }
                        return;
                    }

                    // Passes when cTag is present and not 1, or when cPin has six characters: cTag
                    // 0 passes with any cPin, while cTag 1 needs a six-character cPin.
                    if (!(this.cTag != null && !this.cTag.equals("1") ||
                            this.cPin.trim().length() == 6))
                    {
                        if (this.callback != null)
                        {
                            json = new JSONObject();
                            try {
                                json.put("do_tag", "WriteCardEx");
                                json.put("status", "08");
                                json.put("msg", "密码长度错误!");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (this.callback != null)
                                this.callback.onResult(json.toString());
                        }
                        return;
                    }

                    // Validation passed: the sequence now starts with the card check and goes on
                    // in the reply handlers.
                    requestTimeout();
                }
                else if (this.emitFlag.equals("9"))
                {
                    this.opMode = 1;
                    this.cmdPrefix = "30";
                    this.cmdSuffix = "00";
                    this.cmdTail = "";
                    // cardData is rebuilt here through fourteen appendAll calls instead of being
                    // taken from writeData, and no field is validated before the command starts.
                    this.cardData = "";
                    this.cardData = StringConcat.appendAll(new StringBuilder(), this.cardData, "");
                    this.cardData = StringConcat.appendAll(new StringBuilder(), this.cardData, "");
                    this.cardData = StringConcat.appendAll(new StringBuilder(), this.cardData, "");
                    this.cardData = StringConcat.appendAll(new StringBuilder(), this.cardData, "");
                    this.cardData = StringConcat.appendAll(new StringBuilder(), this.cardData, "");
                    this.cardData = StringConcat.appendAll(new StringBuilder(), this.cardData, "");
                    this.cardData = StringConcat.appendAll(new StringBuilder(), this.cardData, "");
                    this.cardData = StringConcat.appendAll(new StringBuilder(), this.cardData, "");
                    this.cardData = StringConcat.appendAll(new StringBuilder(), this.cardData, "");
                    this.cardData = StringConcat.appendAll(new StringBuilder(), this.cardData, "");
                    this.cardData = StringConcat.appendAll(new StringBuilder(), this.cardData, "");
                    this.cardData = StringConcat.appendAll(new StringBuilder(), this.cardData, "");
                    this.cardData = StringConcat.appendAll(new StringBuilder(), this.cardData, "");
                    this.cardData = StringConcat.appendAll(new StringBuilder(), this.cardData, "");
                    requestTimeout();
                }
                else if (this.emitFlag.equals("1"))
                {
                    this.opMode = 1;
                    this.cmdPrefix = "30";
                    this.cmdSuffix = "00";
                    this.cmdTail = "";

                    if (this.cardData == null || this.vTag == null ||
                            this.vPin == null || this.cTag == null || this.cPin == null)
                    {
                        if (this.callback != null)
                        {
                            json = new JSONObject();
                            try {
                                json.put("do_tag", "WriteCardEx");
                                json.put("status", "17");
                                json.put("msg", "关键数据为空!");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (this.callback != null)
                                this.callback.onResult(json.toString());
                        }
                        return;
                    }

                    if (this.cardData.trim().length() != 480)
                    {
                        if (this.callback != null)
                        {
                            json = new JSONObject();
                            try {
                                json.put("do_tag", "WriteCardEx");
                                json.put("status", "07");
                                json.put("msg", "数据长度错误!");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (this.callback != null)
                                this.callback.onResult(json.toString());
                        }
                        return;
                    }

                    if (this.vPin == null || this.vPin.trim().length() != 6)
                    {
                        if (this.callback != null)
                        {
                            json = new JSONObject();
                            try {
                                json.put("do_tag", "WriteCardEx");
                                json.put("status", "08");
                                json.put("msg", "密码长度错误!");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (this.callback != null)
                                this.callback.onResult(json.toString());
                        }
                        return;
                    }

                    // Unlike emitflag 0, cPin must have six characters whatever cTag is.
                    if (!(this.cTag != null && this.cPin.trim().length() == 6))
                    {
                        if (this.callback != null)
                        {
                            json = new JSONObject();
                            try {
                                json.put("do_tag", "WriteCardEx");
                                json.put("status", "08");
                                json.put("msg", "密码长度错误!");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (this.callback != null)
                                this.callback.onResult(json.toString());
                        }
                        return;
                    }

                    requestTimeout();
                }
                else
                {
                    sendErrorResponse("WriteCardEx", "", "17");
                }
            }
            else if (this.cmdTypeCode.equals("2101"))
            {
                // Meter-card writes take the whole JSON; writeMeterCard reads its own fields and
                // sets cardBusy itself.
                writeMeterCard(writeData);
            }
            else if (this.cmdTypeCode.equals("3111"))
            {
                // 3111 reads its data into blockDataB; the same missing-key behaviour as for 1102
                // applies.
                this.cardBusy = true;
                try {
                    json = new JSONObject(writeData);
                    this.blockDataB = json.getString("data");
                    this.vTag = json.getString("vtag");
                    this.vPin = json.getString("vpin");
                    this.cTag = json.getString("ctag");
                    this.cPin = json.getString("cpin");
                    emitFlag = json.getString("emitflag");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (emitFlag == null || emitFlag.trim().length() == 0) {
                    emitFlag = "";
                }

                this.emitFlag = emitFlag;

                // Emitflags 0, 1 and 9 share one path here; the header is 30 10 instead of 30 00.
                if (emitFlag.equals("0") ||
                        this.emitFlag.equals("1") ||
                        this.emitFlag.equals("9"))
                {
                    this.opMode = 1;
                    this.cmdPrefix = "30";
                    this.cmdSuffix = "10";
                    this.cmdTail = "";
                    if (this.blockDataB != null &&
                            this.vTag != null &&
                            this.vPin != null &&
                            this.cTag != null &&
                            this.cPin != null)
                    {
                        // blockDataB must have 512 characters (otherwise 07) and both pins six
                        // (otherwise 08), even when cTag is not 1.
                        if (this.blockDataB.trim().length() != 512)
                        {
                            if (this.callback != null)
                            {
                                json = new JSONObject();
                                try {
                                    json.put("do_tag", "WriteCardEx");
                                    json.put("status", "07");
                                    json.put("msg", "数据长度错误!");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (this.callback != null)
                                    this.callback.onResult(json.toString());
                            }
                            return;
                        }

                        if (this.vPin == null ||
                                this.vPin.trim().length() != 6 ||
                                this.cPin == null ||
                                this.cPin.trim().length() != 6)
                        {
                            if (this.callback != null)
                            {
                                json = new JSONObject();
                                try {
                                    json.put("do_tag", "WriteCardEx");
                                    json.put("status", "08");
                                    json.put("msg", "密码长度错误!");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (this.callback != null)
                                    this.callback.onResult(json.toString());
                            }
                            return;
                        }

                        requestTimeout();
                    }
                    else
                    {
                        if (this.callback != null)
                        {
                            json = new JSONObject();
                            try {
                                json.put("do_tag", "WriteCardEx");
                                json.put("status", "17");
                                json.put("msg", "关键数据为空!");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (this.callback != null)
                                this.callback.onResult(json.toString());
                            return;
                        }
                    }
                }
                else
                {
                    sendErrorResponse("WriteCardEx", "", "17");
                    return;
                }
            }
            else if (this.cmdTypeCode.equals("1111"))
            {
                // 1111 reads its data into dataA, with the same missing-key behaviour.
                this.cardBusy = true;
                try {
                    json = new JSONObject(writeData);
                    this.dataA = json.getString("data");
                    this.vTag = json.getString("vtag");
                    this.vPin = json.getString("vpin");
                    this.cTag = json.getString("ctag");
                    this.cPin = json.getString("cpin");
                    emitFlag = json.getString("emitflag");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (emitFlag == null || emitFlag.trim().length() == 0) {
                    emitFlag = "";
                }

                this.emitFlag = emitFlag;

                // Only emitflag 0 is accepted for 1111. cTag and cPin are not checked here, though
                // the 24580 reply still uses them when cTag is 1.
                if (emitFlag.equals("0"))
                {
                    this.opMode = 1;
                    this.cmdPrefix = "30";
                    this.cmdSuffix = "00";
                    this.cmdTail = "";
                    if (this.dataA != null &&
                            this.vTag != null &&
                            this.vPin != null)
                    {
                        // dataA must have 512 characters, of which the 24581 reply sends 480.
                        if (this.dataA.trim().length() != 512)
                        {
                            if (this.callback != null)
                            {
                                json = new JSONObject();
                                try {
                                    json.put("do_tag", "WriteCardEx");
                                    json.put("status", "07");
                                    json.put("msg", "数据长度错误!");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (this.callback != null)
                                    this.callback.onResult(json.toString());
                            }
                            return;
                        }

                        if (this.vPin == null ||
                                this.vPin.trim().length() != 6)
                        {
                            if (this.callback != null)
                            {
                                json = new JSONObject();
                                try {
                                    json.put("do_tag", "WriteCardEx");
                                    json.put("status", "08");
                                    json.put("msg", "密码长度错误!");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (this.callback != null)
                                    this.callback.onResult(json.toString());
                            }
                            return;
                        }

                        requestTimeout();
                    }
                    else
                    {
                        if (this.callback != null)
                        {
                            json = new JSONObject();
                            try {
                                json.put("do_tag", "WriteCardEx");
                                json.put("status", "17");
                                json.put("msg", "关键数据为空!");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (this.callback != null)
                                this.callback.onResult(json.toString());
                            return;
                        }
                    }
                }
                else
                {
                    sendErrorResponse("WriteCardEx", "", "17");
                    return;
                }
            }
            else
            {
                // An unknown operation type gets status 18.
                sendErrorResponse("WriteCardEx", "", "18");
            }
        }
    }

    /**
     * Encrypts the hex command with cardKey and sends it as the data field of 24579; the 24579
     * case then decrypts and parses the card dump. The input must be hex that ByteUtils.hexToBytes
     * accepts.
     */
    public final void sendReadCmd(String dataHex) {
        JSONObject json = new JSONObject();
        byte[] encrypted = CipherUtils.encrypt(ByteUtils.hexToBytes(cardKey), ByteUtils.hexToBytes(dataHex));

        try {
            json.put("data", ByteUtils.bytesToHex(encrypted));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.send(24579, json.toString());
    }

    /**
     * Same encoding as sendReadCmd, but sent as 24581, whose reply starts the data verify step.
     */
    public final void sendWriteCmd(String dataHex) {
        JSONObject json = new JSONObject();
        byte[] encrypted = CipherUtils.encrypt(ByteUtils.hexToBytes(cardKey), ByteUtils.hexToBytes(dataHex));

        try {
            json.put("data", ByteUtils.bytesToHex(encrypted));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.send(24581, json.toString());
    }

    /**
     * Same encoding, sent as 24580; its reply either sends the second verify or reports
     * WriteCardEx success.
     */
    public final void sendVerifyCmd(String dataHex) {
        JSONObject json = new JSONObject();
        byte[] encrypted = CipherUtils.encrypt(ByteUtils.hexToBytes(cardKey), ByteUtils.hexToBytes(dataHex));

        try {
            json.put("data", ByteUtils.bytesToHex(encrypted));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.send(24580, json.toString());
    }

    // Pads the command up to a multiple of 16 characters
    public final String padBlock(String data) {
        // rest is the length modulo 16. For the six-character read header, rest is 6 and
        // StringConcat.concat runs 10 times; a length that is already a multiple of 16 is returned
        // unchanged.
        int rest = data.length() % 16;
        if (rest == 0) {
            return data;
        }
        for (int k = 0; k < 16 - rest; k++) {
            data = StringConcat.concat(data, "");
        }
        return data;
    }

    /**
     * Returns the data field, or an empty string when the text is not JSON or has no data field.
     */
    public final String extractData(String jsonStr) {
        String data;
        try {
            data = new JSONObject(jsonStr).getString("data");
        } catch (JSONException e) {
            e.printStackTrace();
            data = "";
        }
        return data;
    }

    /**
     * Same pattern for status: a parse failure gives an empty string, which the callers treat as a
     * failure.
     */
    public final String parseStatus(String jsonStr) {
        String status;
        try {
            status = new JSONObject(jsonStr).getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
            status = "";
        }
        return status;
    }

    /**
     * Implemented by the caller. onResult carries every command outcome as JSON text with do_tag
     * and status, and the other methods pass on the session's connection and scan events.
     */
    public static interface CardCallback {
        void onDeviceDisconnect(BluetoothDevice device);
        void onDeviceConnected(BluetoothDevice device);
        void onScanFinished(java.util.List<BluetoothDevice> devices);
        void onError(int errorCode, String errorMsg);
        void onDeviceListUpdate(java.util.List<BluetoothDevice> devices, BluetoothDevice lastDevice);
        void onResult(String result);
    }

    /**
     * Destroys the session once; later calls do nothing until initialized is set again.
     */
    public void release() {
        if (this.initialized) {
            this.client.destroy();
            this.initialized = false;
        }
    }

    /**
     * Like reset, but also starts a new scan and returns what client.startScan reports; devices
     * found then arrive through onFoundDevice as onDeviceListUpdate.
     */
    public boolean resetAuth() {
        this.client.disconnect();
        this.connected = false;
        this.deviceAuthed = false;
        this.extAuthed = false;
        this.tskReady = false;
        return this.client.startScan();
    }

    /**
     * Rejects a null or blank name, or one longer than 20 characters after trimming, with Connect
     * status 07. A valid name is passed on untrimmed, so " R1 " passes with a trimmed length of 2
     * and is connected with its spaces. The listener sets connected later.
     */
    public void connect(String deviceName) {
        if (deviceName == null) {
            if (this.callback != null) {
                JSONObject json = new JSONObject();
                try {
                    json.put("do_tag", "Connect");
                    json.put("status", "07");
                    json.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (this.callback != null)
                    this.callback.onResult(json.toString());
            }
            return;
        }
        if (deviceName.trim().length() != 0 && deviceName.trim().length() <= 20) {
            this.client.connect(deviceName);
            return;
        }
        if (this.callback != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("do_tag", "Connect");
                json.put("status", "07");
                json.put("msg", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (this.callback != null)
                this.callback.onResult(json.toString());
        }
    }

    /**
     * Parses base 10. Non-digit input throws NumberFormatException, which the JSONException
     * handlers around its callers do not catch.
     */
    public final int parseDecimal(String value) {
        return Integer.parseInt(value, 10);
    }

    /**
     * Scans from the last character to the first and stops at the first non-digit; an empty string
     * returns true.
     */
    public final boolean isDigits(String value) {
        int length = value.length();
        while (--length >= 0) {
            if (!Character.isDigit(value.charAt(length))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses base 16 into an int, so a value above 7FFFFFFF, such as 0080000000, throws
     * NumberFormatException.
     */
    public final int hexToInt(String hex) {
        return Integer.parseInt(hex, 16);
    }

    /**
     * Sends 24584 with a timeout of 5. Every accepted read and write starts here, and the reply
     * branches on opMode and cmdTypeCode, so those fields must be set before the call.
     */
    public final void requestTimeout() {
        JSONObject json = new JSONObject();
        try {
            json.put("timeout", 5);
            this.client.send(24584, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the reply text by string concatenation instead of through JSONObject and hands it to
     * onResult; without a callback it does nothing.
     */
    public final void sendErrorResponse(String doTag, String msg, String status) {
        if (this.callback != null) {
            String json = StringConcat.appendAll(new StringBuilder().append("{\"do_tag\":\"").append(doTag)
                    .append("\",\"msg\":\"").append(msg).append("\",\"status\":\""), status, "");
            this.callback.onResult(json);
        }
    }

    /**
     * Handles 2101 writes. Emitflag 09 starts a command with a fixed payload. 01 and 02 validate
     * the request and rebuild packedData from slices of rawCardData, the last type-2 dump read by
     * parseReadCard, plus the new values. Each accepted path sets opMode 1 and its own header and
     * calls requestTimeout.
     */
    public final void writeMeterCard(String writeData) {
        String typeCode = null;
        String emitFlag = "";
        String userId = null;
        String meterType = null;
        String acctAmount = null;
        String overAmount = null;
        String alarm = null;
        String maxAllowLoad = null;
        String overTime = null;
        String tradeTime = null;
        String operId = null;
        String factPayAmount = null;
        String payTimes = null;
        String ammeterConstant = null;
        String addrId = null;
        // Cleared first, so that only an 01 request makes the 24580 reply send the second verify.
        this.cardBusy = false;

        // Fields are read in order; once one is missing, it and all later ones stay null, which
        // the checks below reply to
        try {
            JSONObject json = new JSONObject(writeData);
            typeCode = json.getString("");
            emitFlag = json.getString("emitflag");
            userId = json.getString("user_id");
            meterType = json.getString("meter_type");
            acctAmount = json.getString("acct_amount");
            overAmount = json.getString("over_amount");
            alarm = json.getString("alarm");
            maxAllowLoad = json.getString("maxallowload");
            overTime = json.getString("over_time");
            tradeTime = json.getString("trade_time");
            operId = json.getString("oper_id");
            factPayAmount = json.getString("factpayamount");
            payTimes = json.getString("paytimes");
            ammeterConstant = json.getString("ammeterconstant");
            addrId = json.getString("add_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing type or emitflag key leaves emitFlag empty, which falls to the last branch and
        // gets status 18.
        this.emitFlag = emitFlag;
        if (emitFlag.equals("01")) {
            this.cardBusy = true;
        } else {
            this.cardBusy = false;
        }

        // No validation on 09: packedData is rebuilt through nine appendAll calls, and the header
        // is 30 12 95.
        if (this.emitFlag.equals("09")) {
            this.packedData = "";
            this.packedData = StringConcat.appendAll(new StringBuilder(), this.packedData, "");
            this.packedData = StringConcat.appendAll(new StringBuilder(), this.packedData, "");
            this.packedData = StringConcat.appendAll(new StringBuilder(), this.packedData, "");
            this.packedData = StringConcat.appendAll(new StringBuilder(), this.packedData, "");
            this.packedData = StringConcat.appendAll(new StringBuilder(), this.packedData, "");
            this.packedData = StringConcat.appendAll(new StringBuilder(), this.packedData, "");
            this.packedData = StringConcat.appendAll(new StringBuilder(), this.packedData, "");
            this.packedData = StringConcat.appendAll(new StringBuilder(), this.packedData, "");
            this.packedData = StringConcat.appendAll(new StringBuilder(), this.packedData, "");
            this.opMode = 1;
            this.cmdPrefix = "30";
            this.cmdSuffix = "12";
            this.cmdTail = "95";
            requestTimeout();
        } else if (this.emitFlag.equals("01")) {
            // Every field must be present; any one missing gets status 17.
            if (typeCode == null || emitFlag == null || userId == null || meterType == null || acctAmount == null
                    || overAmount == null || alarm == null || maxAllowLoad == null || overTime == null || tradeTime == null
                    || operId == null || factPayAmount == null || payTimes == null || ammeterConstant == null
                    || addrId == null) {
                if (this.callback != null) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("do_tag", "WriteCardEx");
                        json.put("status", "17");
                        json.put("msg", "关键数据为空!");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (this.callback != null)
                        this.callback.onResult(json.toString());
                }
                return;
            }
            // Length rules for 01: addrId 4, userId 6, meterType 2 and operId 3 after trimming,
            // and tradeTime exactly 8 without trimming; any mismatch gets status 17.
            if (addrId.trim().length() != 4 || tradeTime.length() != 8 || userId.trim().length() != 6
                    || meterType.trim().length() != 2 || operId.trim().length() != 3) {
                if (this.callback != null) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("do_tag", "WriteCardEx");
                        json.put("status", "17");
                        json.put("msg", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (this.callback != null)
                        this.callback.onResult(json.toString());
                }
                return;
            }
            // Requires type 2101 and emitflag 02 or 01. Here emitflag is already 01, so only the
            // type decides.
            if (!typeCode.equals("2101") || !emitFlag.equals("02") && !emitFlag.equals("01")) {
                if (this.callback != null) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("do_tag", "WriteCardEx");
                        json.put("status", "18");
                        json.put("msg", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (this.callback != null)
                        this.callback.onResult(json.toString());
                }
                return;
            }
            // rawCardData is set only when parseReadCard decodes a type-2 card, so the card must
            // be read before it is written.
            String cardRaw = this.rawCardData;
            if (cardRaw == null || cardRaw.length() != 512) {
                sendErrorResponse("WriteCardEx", "数据长度错误", "17");
                return;
            }
            // Characters 36 to 281 of the dump (246 of them) plus 00 give a 248-character block,
            // whose slices are copied into packedData between the new fields.
            String block = this.rawCardData.substring(36, 282) + "00";
            this.packedData = StringConcat.newBuilder("").append(block.substring(2, 18)).append("").toString();
            Object[] addrDigits = new Object[4];
            // Each addrId digit is parsed and increased by 30 before formatting, so 7 becomes 37.
            // The userId and operId digits get the same offset, and parseReadCard subtracts it
            // when reading.
            addrDigits[0] = parseDecimal(addrId.substring(0, 1)) + 30;
            addrDigits[1] = parseDecimal(addrId.substring(1, 2)) + 30;
            addrDigits[2] = parseDecimal(addrId.substring(2, 3)) + 30;
            addrDigits[3] = parseDecimal(addrId.substring(3, 4)) + 30;
            String addrText = String.format("", addrDigits);
            this.packedData = StringConcat.appendAll(new StringBuilder(), this.packedData, addrText);
            String userText = String.format("", Integer.valueOf(parseDecimal(userId.substring(0, 1)) + 30),
                    Integer.valueOf(parseDecimal(userId.substring(1, 2)) + 30),
                    Integer.valueOf(parseDecimal(userId.substring(2, 3)) + 30),
                    Integer.valueOf(parseDecimal(userId.substring(3, 4)) + 30),
                    Integer.valueOf(parseDecimal(userId.substring(4, 5)) + 30),
                    Integer.valueOf(parseDecimal(userId.substring(5, 6)) + 30));
            this.packedData = this.packedData + userText + "01";
            // factPayAmount must be a decimal integer; the formatted value is then split back into
            // four single digits, each parsed again as decimal.
            String payText = String.format("", Integer.valueOf(parseDecimal(factPayAmount)));
            String payDigits = String.format("", Integer.valueOf(parseDecimal(payText.substring(0, 1))),
                    Integer.valueOf(parseDecimal(payText.substring(1, 2))),
                    Integer.valueOf(parseDecimal(payText.substring(2, 3))),
                    Integer.valueOf(parseDecimal(payText.substring(3, 4))));
            this.packedData = this.packedData + payDigits + "" + block.substring(80, 88) + meterType.trim() + "";
            String constantText = String.format("", Integer.valueOf(parseDecimal(ammeterConstant)));
            this.packedData = this.packedData + constantText + "00" + block.substring(100, 108);
            // Appends 3 and then tradeTime's eight characters in order: the nested calls run
            // innermost first, taking characters 0 to 6, and character 7 is appended last.
            this.packedData = StringConcat.appendSubstring(tradeTime, 6, 7,
                    StringConcat.appendSubstring(tradeTime, 5, 6,
                    StringConcat.appendSubstring(tradeTime, 4, 5,
                    StringConcat.appendSubstring(tradeTime, 3, 4,
                    StringConcat.appendSubstring(tradeTime, 2, 3,
                    StringConcat.appendSubstring(tradeTime, 1, 2,
                    StringConcat.appendSubstring(tradeTime, 0, 1, new StringBuilder().append(this.packedData).append("3"), ""), ""), ""), ""), ""),
                    ""), "").append(tradeTime.substring(7, 8)).toString();
            this.packedData = this.packedData + block.substring(124, 136) + "000000000000000000";
            String operText = String.format("", Integer.valueOf(parseDecimal(operId.substring(0, 1)) + 30),
                    Integer.valueOf(parseDecimal(operId.substring(1, 2)) + 30),
                    Integer.valueOf(parseDecimal(operId.substring(2, 3)) + 30));
            this.packedData = this.packedData + operText + "000000000000" + block.substring(172, 176);
            String payTimesText = String.format("", Integer.valueOf(parseDecimal(payTimes)));
            this.packedData = StringConcat.appendAll(new StringBuilder(), this.packedData, payTimesText);
            String loadText = String.format("", Integer.valueOf(parseDecimal(maxAllowLoad)));
            this.packedData = StringConcat.appendAll(new StringBuilder(), this.packedData, loadText);
            // over_time is stored plus 64, so 10 becomes 74; parseReadCard subtracts 64 when
            // reading it back.
            String overTimeText = String.format("", Integer.valueOf(parseDecimal(overTime) + 64));
            this.packedData = StringConcat.appendSubstring(block, 186, 188, new StringBuilder().append(this.packedData).append(overTimeText), "")
                    .append(block.substring(190, 220)).append("").toString();
            this.packedData = StringConcat.newBuilder("").append(this.packedData).append(block.substring(234, 246)).toString();
            // Header 30 08 85 for the 01 write.
            this.opMode = 1;
            this.cmdPrefix = "30";
            this.cmdSuffix = "08";
            this.cmdTail = "85";
            requestTimeout();
        } else {
            // Only 02 is left; any other emitflag gets status 18.
            if (!this.emitFlag.equals("02")) {
                if (this.callback != null) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("do_tag", "WriteCardEx");
                        json.put("status", "18");
                        json.put("msg", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (this.callback != null)
                        this.callback.onResult(json.toString());
                }
                return;
            }
            if (typeCode == null || emitFlag == null || userId == null || meterType == null || acctAmount == null
                    || overAmount == null || alarm == null || maxAllowLoad == null || overTime == null || tradeTime == null
                    || operId == null || factPayAmount == null || payTimes == null || ammeterConstant == null
                    || addrId == null) {
                if (this.callback != null) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("do_tag", "WriteCardEx");
                        json.put("status", "17");
                        json.put("msg", "关键数据为空!");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (this.callback != null)
                        this.callback.onResult(json.toString());
                }
                return;
            }
            // 02 checks only tradeTime's length, not the other field lengths.
            if (tradeTime.length() != 8) {
                if (this.callback != null) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("do_tag", "WriteCardEx");
                        json.put("status", "17");
                        json.put("msg", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (this.callback != null)
                        this.callback.onResult(json.toString());
                }
                return;
            }
            if (!typeCode.equals("2101") || !emitFlag.equals("02") && !emitFlag.equals("01")) {
                if (this.callback != null) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("do_tag", "WriteCardEx");
                        json.put("status", "18");
                        json.put("msg", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (this.callback != null)
                        this.callback.onResult(json.toString());
                }
                return;
            }
            String cardRaw = this.rawCardData;
            if (cardRaw == null || cardRaw.length() != 512) {
                sendErrorResponse("WriteCardEx", "数据长度错误", "17");
                return;
            }
            // Characters 36 to 269, 234 of them. Of the new values, 02 writes only factpayamount,
            // trade_time and paytimes into the copied block.
            String block = this.rawCardData.substring(36, 270);
            this.packedData = StringConcat.newBuilder("").append(block.substring(2, 48)).append("01").toString();
            String payText = String.format("", Integer.valueOf(parseDecimal(factPayAmount)));
            String payDigits = String.format("", Integer.valueOf(parseDecimal(payText.substring(0, 1))),
                    Integer.valueOf(parseDecimal(payText.substring(1, 2))),
                    Integer.valueOf(parseDecimal(payText.substring(2, 3))),
                    Integer.valueOf(parseDecimal(payText.substring(3, 4))));
            this.packedData = StringConcat.appendSubstring(block, 94, 98,
                    StringConcat.appendSubstring(block, 80, 90, new StringBuilder().append(this.packedData).append(payDigits).append(""),
                    ""), "").append(block.substring(100, 108)).toString();
            this.packedData = StringConcat.appendSubstring(tradeTime, 6, 7,
                    StringConcat.appendSubstring(tradeTime, 5, 6,
                    StringConcat.appendSubstring(tradeTime, 4, 5,
                    StringConcat.appendSubstring(tradeTime, 3, 4,
                    StringConcat.appendSubstring(tradeTime, 2, 3,
                    StringConcat.appendSubstring(tradeTime, 1, 2,
                    StringConcat.appendSubstring(tradeTime, 0, 1, new StringBuilder().append(this.packedData).append("3"), ""), ""), ""), ""), ""),
                    ""), "").append(tradeTime.substring(7, 8)).toString();
            this.packedData = StringConcat.appendSubstring(block, 154, 160,
                    StringConcat.appendSubstring(block, 124, 136, new StringBuilder().append(this.packedData), ""), "")
                    .append(block.substring(172, 176)).toString();
            String payTimesText = String.format("", Integer.valueOf(parseDecimal(payTimes)));
            this.packedData = StringConcat.appendSubstring(block, 178, 188, new StringBuilder().append(this.packedData).append(payTimesText), "")
                    .append(block.substring(190, 220)).append("").toString();
            // Header 30 12 75 for the 02 write.
            this.opMode = 1;
            this.cmdPrefix = "30";
            this.cmdSuffix = "12";
            this.cmdTail = "75";
            requestTimeout();
        }
    }

    /**
     * Decodes a decrypted 512-character dump. readType 01 and 03 accept only sector 3111.
     * Otherwise the card type is detected from fixed positions, and each type builds its own JSON
     * and sets cmdTypeCode for the next write; type 2 also keeps the dump in rawCardData. Errors
     * are reported here directly and null is returned.
     */
    public final String parseReadCard(String data) {
        int cardType = 0;

        if (data == null) {
            sendErrorResponse("ReadCardEx", "", "17");
            return null;
        }

        // The trimmed length must be 512 characters, that is 256 bytes; otherwise status 17 and
        // null.
        if (data.trim().length() != 512) {
            sendErrorResponse("ReadCardEx", "数据长度错误", "17");
            return null;
        }

        // readType 01: a sector 3111 card must also pass the fixed-value checks at several
        // positions.
        if (this.readType.equals("01")) {
            if (this.cardSector.equals("3111")) {
                if (data.substring(0, 12).equals("")
                        && data.substring(112, 126).equals("FFFFFFFFFFFFFF")
                        && data.substring(134, 138).equals("FFFF")
                        && data.substring(168, 169).equals("")
                        && data.substring(172, 173).equals("")
                        && data.substring(176, 177).equals("")
                        && data.substring(133, 134).equals("")
                        && data.substring(504, 508).equals("FFFF")) {
                    JSONObject json = new JSONObject();
                    try {
                        // 510 characters of the dump plus FF keep the result at 512 characters.
                        String cardHex = data.substring(0, 510) + "FF";
                        json.put("do_tag", "ReadCardEx");
                        json.put("data", cardHex);
                        json.put("msg", "");
                        json.put("encryp_flag", "01");
                        json.put("", "");
                        json.put("user_id", "00000000000000");
                        json.put("status", "00");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    this.cmdTypeCode = "";
                    return json.toString();
                }
                sendErrorResponse("ReadCardEx", "", "17");
                return null;
            }
            sendErrorResponse("ReadCardEx", "", "17");
            return null;
        }

        // readType 03 returns the 3111 dump with no content checks.
        if (this.readType.equals("03")) {
            if (this.cardSector.equals("3111")) {
                JSONObject json = new JSONObject();
                try {
                    String cardHex = data.substring(0, 510) + "FF";
                    json.put("do_tag", "ReadCardEx");
                    json.put("data", cardHex);
                    json.put("msg", "");
                    json.put("encryp_flag", "01");
                    json.put("", "");
                    json.put("user_id", "00000000000000");
                    json.put("status", "00");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.cmdTypeCode = "";
                return json.toString();
            }
            sendErrorResponse("ReadCardEx", "", "17");
            return null;
        }

        // Detection order: the comparison on characters 16 to 25 selects type 2; otherwise
        // characters 34 and 35 select type 1 or 4; otherwise characters 58 to 63 and the digit
        // checks select type 3, 0, 4 or 1.
        boolean bool = data.substring(16, 26).equals("") || data.substring(16, 26).equals("");
        //  确定卡片类型
        if (!bool) {
            String str = data.substring(34, 36);
            if (str.equals("41")) {
                // Amounts to industryCode being 01: 01 gives type 4, any other value gives type 1.
                if (!this.industryCode.equals("02") && this.industryCode.equals("01")) {
                    cardType = 4;
                } else {
                    cardType = 1;
                }
            } else if (str.equals("43")) {
                if (!this.industryCode.equals("02") && this.industryCode.equals("01")) {
                    cardType = 4;
                } else {
                    cardType = 1;
                }
            } else {
                str = data.substring(58, 64);
                if (!str.equals("") && !str.equals("") && !str.equals("") && !str.equals("")) {
                    // Type 3 needs the leading comparison and the digit-only runs at 118–125,
                    // 133–137, 168, 172 and 176; a card that fails them is type 0, reported as
                    // status 17.
                    if (data.substring(0, 12).equals("") && isDigits(data.substring(118, 126)) && isDigits(data.substring(134, 138)) && isDigits(data.substring(168, 169)) && isDigits(data.substring(172, 173)) && isDigits(data.substring(176, 177)) && isDigits(data.substring(133, 134))) {
                        cardType = 3;
                    } else {
                        cardType = 0;
                    }
                } else if (!this.industryCode.equals("02")) {
                    this.industryCode.equals("01");
                    cardType = 4;
                } else {
                    cardType = 1;
                }
            }
        } else {
            cardType = 2;
        }

        if (cardType == 0) {
            sendErrorResponse("ReadCardEx", "", "17");
            return null;
        }

        if (cardType == 1) {
            String factPay, maxLoad, alarm1, alarm2, leftPower, userNumber, user, userID, meterType, typeCode, cardNo;
            String card = data.substring(38, 40);
            if (!card.equals("") && !card.equals("")) {
                card = "01卡有电 请插表";
            } else {
                card = "FE卡无电 可购买";
            }
            // Two-byte little-endian fields: the later pair is taken first, so 440..443 holding
            // 3412 gives hex 1234, reported as 4660.
            factPay = hexToDecimal(data.substring(442, 444) + data.substring(440, 442));
            maxLoad = hexToDecimal(data.substring(426, 428) + data.substring(424, 426));
            alarm1 = hexToDecimal(data.substring(422, 424) + data.substring(420, 422));
            alarm2 = hexToDecimal(data.substring(418, 420) + data.substring(416, 418));
            leftPower = hexToDecimal(data.substring(450, 452) + data.substring(448, 450));
            // The five bytes at 22 to 31 are reversed into a ten-character number, and all-F
            // becomes zeros. Any value above 007FFFFFFF makes hexToInt throw when userID is built.
            cardNo = data.substring(30, 32) + data.substring(28, 30) + data.substring(26, 28) + data.substring(24, 26) + data.substring(22, 24);
            if (cardNo.equals("FFFFFFFFFF")) {
                cardNo = "0000000000";
            }
            user = data.substring(16, 18);
            userNumber = data.substring(20, 22);
            userID = String.format("", new Object[] {Integer.valueOf(hexToInt(user)), Integer.valueOf(hexToInt(userNumber)), Integer.valueOf(hexToInt(cardNo))});
            // 43 maps to type 1104 and anything else (41 or the fallback) to 1103; this becomes
            // cmdTypeCode for the next write.
            if (data.substring(34, 36).equals("43")) {
                meterType = "";
                typeCode = "1104";
            } else {
                meterType = "";
                typeCode = "1103";
            }
            JSONObject json = new JSONObject();
            try {
                json.put("do_tag", "ReadCardEx");
                json.put("data", data);
                json.put("encryp_flag", "01");
                json.put("", typeCode);
                json.put("user_id", userID);
                json.put("meter_type", meterType);
                json.put("factpayamount", factPay);
                json.put("maxallowload", maxLoad);
                json.put("alarm1", alarm1);
                json.put("alarm2", alarm2);
                json.put("left_power", leftPower);
                // The same leftPower value is reported under three keys.
                json.put("totalpayamount", leftPower);
                json.put("totaluseamount", leftPower);
                json.put("card_type", card);
                json.put("status", "00");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.cmdTypeCode = typeCode;
            return json.toString();
        }

        // Type 2, the 2101 meter card. Its fields are stored as digits offset by 30 or as hex, and
        // the dump is kept for writeMeterCard.
        if (cardType == 2) {
            String areaHex = data.substring(64, 72);
            String userHex = data.substring(72, 84);
            // An all-F area or user block is rejected with status 17.
            if (areaHex.equals("FFFFFFFF") || userHex.equals("FFFFFFFFFFFF")) {
                sendErrorResponse("ReadCardEx", "用户号或区号非法", "17");
                return null;
            }
            String areaStr = StringConcat.concat(areaHex, "");
            // Each two-character pair is parsed as decimal and reduced by 30, undoing
            // writeMeterCard's offset, so 37 gives 7.
            String addrID = String.format("", new Object[] { Integer.valueOf(parseDecimal(areaStr.substring(0, 2)) - 30), Integer.valueOf(parseDecimal(areaStr.substring(2, 4)) - 30), Integer.valueOf(parseDecimal(areaStr.substring(4, 6)) - 30), Integer.valueOf(parseDecimal(areaStr.substring(6, 8)) - 30) });
            String userStr = StringConcat.concat(userHex, "");
            String userID = String.format("", new Object[] { Integer.valueOf(parseDecimal(userStr.substring(0, 2)) - 30), Integer.valueOf(parseDecimal(userStr.substring(2, 4)) - 30), Integer.valueOf(parseDecimal(userStr.substring(4, 6)) - 30), Integer.valueOf(parseDecimal(userStr.substring(6, 8)) - 30), Integer.valueOf(parseDecimal(userStr.substring(8, 10)) - 30), Integer.valueOf(parseDecimal(userStr.substring(10, 12)) - 30) });
            String cardFlag = data.substring(84, 86);
            String cardState;
            if (cardFlag.equals("01")) {
                cardState = StringConcat.concat(cardFlag, "");
            } else {
                cardState = "FE卡无电 可购买";
            }
            String meterType;
            if (data.substring(124, 126).equals("01")) {
                meterType = "";
            } else {
                meterType = "";
            }
            // Takes the second character of each of four pairs, so 31323334 at 86..93 gives 1234.
            // totalPay does the same at 104..111.
            String factPay = data.substring(87, 88) + data.substring(89, 90) + data.substring(91, 92) + data.substring(93, 94);
            String totalPay = data.substring(105, 106) + data.substring(107, 108) + data.substring(109, 110) + data.substring(111, 112);
            String cleanTimes = String.format("", new Object[] { Integer.valueOf(hexToInt(data.substring(118, 120))) });
            String overTimes = String.format("", new Object[] { Integer.valueOf(hexToInt(data.substring(122, 124))) });

            // FF here would make parseDecimal throw on the next line, so it is rejected with
            // status 17 first.
            if (data.substring(208, 210).equals("FF")) {
                sendErrorResponse("ReadCardEx", "", "17");
                return null;
            }

            // Decimal value times 100, so 05 gives 500.
            String accutAmount = String.format("", new Object[] { Integer.valueOf(parseDecimal(data.substring(208, 210)) * 100) });
            String alarm1 = data.substring(210, 212);
            String maxLoad = data.substring(214, 220);
            // Subtracts the 64 that writeMeterCard adds: 4A is 74, which gives 10.
            String overTime = String.format("", new Object[] { Integer.valueOf(hexToInt(data.substring(220, 222)) - 64) });

            String time1 = data.substring(144, 146);
            String time2 = data.substring(146, 148);
            String time3 = data.substring(148, 150);
            String time4 = data.substring(150, 152);
            String time5 = data.substring(152, 154);
            String time6 = data.substring(154, 156);
            String time7 = data.substring(156, 158);
            String time8 = data.substring(158, 160);
            // Eight pairs at 144 to 159, each parsed as decimal and reduced by 30, like the other
            // digit fields.
            String tradeTime = String.format("", new Object[] {Integer.valueOf(parseDecimal(time1) - 30), Integer.valueOf(parseDecimal(time2) - 30), Integer.valueOf(parseDecimal(time3) - 30), Integer.valueOf(parseDecimal(time4) - 30), Integer.valueOf(parseDecimal(time5) - 30), Integer.valueOf(parseDecimal(time6) - 30), Integer.valueOf(parseDecimal(time7) - 30), Integer.valueOf(parseDecimal(time8) - 30)});

            String oper1 = data.substring(190, 192);
            String oper2 = data.substring(192, 194);
            String oper3 = data.substring(194, 196);
            String operId = String.format("", new Object[] {Integer.valueOf(parseDecimal(oper1) - 30), Integer.valueOf(parseDecimal(oper2) - 30), Integer.valueOf(parseDecimal(oper3) - 30)});

            String power1 = data.substring(96, 98);
            String power2 = data.substring(98, 100);
            String power3 = data.substring(100, 102);
            String power4 = data.substring(102, 104);
            // The power pairs are parsed as plain decimal, with no offset.
            String leftPower = String.format("", new Object[] {Integer.valueOf(parseDecimal(power1)), Integer.valueOf(parseDecimal(power2)), Integer.valueOf(parseDecimal(power3)), Integer.valueOf(parseDecimal(power4)) });

            String payTimes = String.format("", new Object[] { Integer.valueOf(hexToInt(data.substring(212, 214))) });
            JSONObject json = new JSONObject();
            try {
                json.put("do_tag", "ReadCardEx");
                json.put("data", "FFFFFFFFFFFFFFFF");
                json.put("encryp_flag", "00");
                json.put("", "2101");
                json.put("addr_id", addrID);
                json.put("user_id", userID);
                json.put("card_type", cardState);
                json.put("meter_type", meterType);
                json.put("factpayamount", factPay);
                json.put("totalpayamount", totalPay);
                json.put("clean_times", cleanTimes);
                json.put("over_times", overTimes);
                json.put("accut_amount", accutAmount);
                json.put("over_amount", "0");
                json.put("alarm1", alarm1);
                json.put("maxallowload", maxLoad);
                json.put("over_time", overTime);
                json.put("trade_time", tradeTime);
                json.put("oper_id", operId);
                json.put("left_power", leftPower);
                json.put("pay_times", payTimes);
                json.put("status", "00");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Kept for writeMeterCard, which refuses 01 and 02 writes until a 512-character dump
            // is stored here.
            this.rawCardData = data;
            this.cmdTypeCode = "2101";
            return json.toString();
        }

        // Type 3 reports characters 112 to 125 as user_id, and the dump with its last byte
        // replaced by 14.
        if (cardType == 3) {
            String str1 = data.substring(112, 126);
            JSONObject json = new JSONObject();
            try {
                String str = data.substring(0, 510) + "14";
                json.put("do_tag", "ReadCardEx");
                json.put("data", str);
                json.put("encryp_flag", "11");
                json.put("", "3111");
                json.put("user_id", str1);
                json.put("status", "00");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.cmdTypeCode = "3111";
            return json.toString();
        }

        // Type 4 builds user_id the same way as type 1, but returns only the dump and sets 1111
        // for the next write.
        if (cardType == 4) {
            String cardNo, userNumber, areaNumber, userID;
            cardNo = data.substring(30, 32) + data.substring(28, 30) + data.substring(26, 28) + data.substring(24, 26) + data.substring(22, 24);
            if (cardNo.equals("FFFFFFFFFF")) {
                cardNo = "0000000000";
            }
            userNumber = data.substring(16, 18);
            areaNumber = data.substring(20, 22);
            // The same overflow rule as type 1 applies to cardNo in hexToInt.
            userID = String.format("", new Object[] { Integer.valueOf(hexToInt(userNumber)), Integer.valueOf(hexToInt(areaNumber)), Integer.valueOf(hexToInt(cardNo))});

            JSONObject json = new JSONObject();
            try {
                json.put("do_tag", "ReadCardEx");
                json.put("data", data);
                json.put("encryp_flag", "11");
                json.put("", "1111");
                json.put("user_id", userID);
                json.put("status", "00");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.cmdTypeCode = "1111";
            return json.toString();
        }

        return null;
    }

    /**
     * Converts base-16 text to decimal text, so 1234 gives 4660; input above 7FFFFFFF or with
     * non-hex characters throws NumberFormatException.
     */
    public final String hexToDecimal(String hex) {
        return String.valueOf(Integer.parseInt(hex, 16));
    }
}
