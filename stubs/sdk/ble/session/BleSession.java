/*
 * Stand-in for the Bluetooth card reader (a device) and its SDK session (not served). The readers
 * it finds and the card it holds come from the JSON file named by the setting reader.file (see
 * README): {"readers":[{"name","address","sn"}], "extAuthKey", "deviceAuthKey",
 * "card":{"type","content","password"}}. Events arrive later on the main looper, as from a radio.
 * Keys: a text key is the MD5 of its text; ciphers are those of CipherUtils.
 */
package sdk.ble.session;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import sdk.crypto.cipher.CipherUtils;

public class BleSession {
    public interface SessionListener {
        void onDeviceDisconnect(BluetoothDevice device);

        void onDeviceConnected(BluetoothDevice device);

        void onScanFinished(List<BluetoothDevice> devices);

        void onError(int code, String msg);

        void onFoundDevice(List<BluetoothDevice> devices, BluetoothDevice device);

        void onCommandResult(int interfaceId, Object result);
    }

    private static final long RADIO_DELAY_MS = 50;
    /** One card for every session, as one reader slot holds one card. */
    private static JSONObject card;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<SessionListener> listeners = new ArrayList<>();
    private final List<BluetoothDevice> found = new ArrayList<>();
    private JSONObject config = new JSONObject();
    private BluetoothDevice connected;
    private String connectedSn = "";
    private byte[] tsk;
    private String random = "";
    private boolean scanning;

    public BleSession(Context context, String config) {
    }

    public void init() {
        String file = System.getProperty("reader.file");
        if (file == null) {
            return;
        }
        try {
            config = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            if (card == null) {
                card = config.optJSONObject("card");
            }
        } catch (Exception e) {
            throw new IllegalStateException("reader.file: " + e.getMessage(), e);
        }
    }

    public void open() {
    }

    public void start() {
        open();
    }

    public void addListener(SessionListener listener) {
        listeners.add(listener);
    }

    public void setListener(SessionListener listener) {
        listeners.clear();
        listeners.add(listener);
    }

    public void close() {
        disconnect();
        listeners.clear();
    }

    public void destroy() {
        close();
    }

    public boolean isConnected() {
        return connected != null;
    }

    public boolean startScan() {
        scanning = true;
        found.clear();
        JSONArray readers = config.optJSONArray("readers");
        for (int i = 0; readers != null && i < readers.length(); i++) {
            JSONObject reader = readers.optJSONObject(i);
            BluetoothDevice device = deviceOf(reader);
            later(i, () -> {
                if (scanning) {
                    found.add(device);
                    for (SessionListener l : listeners) l.onFoundDevice(new ArrayList<>(found), device);
                }
            });
        }
        later(readers == null ? 1 : readers.length() + 1, this::stopScan);
        return true;
    }

    public void stopScan() {
        if (!scanning) {
            return;
        }
        scanning = false;
        later(0, () -> {
            for (SessionListener l : listeners) l.onScanFinished(new ArrayList<>(found));
        });
    }

    public void connect(String address) {
        JSONObject reader = readerAt(address);
        later(0, () -> {
            if (reader == null) {
                for (SessionListener l : listeners) l.onError(60, "连接失败");
                return;
            }
            connected = deviceOf(reader);
            connectedSn = reader.optString("sn");
            tsk = null;
            for (SessionListener l : listeners) l.onDeviceConnected(connected);
        });
    }

    public void disconnect() {
        BluetoothDevice device = connected;
        if (device == null) {
            return;
        }
        connected = null;
        tsk = null;
        later(0, () -> {
            for (SessionListener l : listeners) l.onDeviceDisconnect(device);
        });
    }

    public void send(int id, String params) {
        sendCommand(id, params);
    }

    public void sendCommand(int id, String params) {
        String reply = answer(id, params);
        later(0, () -> {
            for (SessionListener l : listeners) l.onCommandResult(id, reply);
        });
    }

    public String encryptExternalAuth(String key, String sn, String random) {
        return hex(CipherUtils.encrypt(keyOf(key), bytes(random)));
    }

    public String encrypt(String key, String sn, String random) {
        return encryptExternalAuth(key, sn, random);
    }

    public int verifyDeviceAuth(String key, String sn, String random, String encryptData) {
        return hex(CipherUtils.encrypt(keyOf(key + sn), bytes(random))).equalsIgnoreCase(encryptData) ? 0 : 1;
    }

    public String decryptTsk(String encryptTsk, String pubKey, String modulus) {
        return hex(CipherUtils.decrypt(keyOf(pubKey), bytes(encryptTsk)));
    }

    public String decrypt(String encryptTsk, String pubKey, String modulus) {
        return decryptTsk(encryptTsk, pubKey, modulus);
    }

    /** The reader's answer to one command, from its state and the card it holds. */
    private String answer(int id, String params) {
        try {
            JSONObject in = params == null ? new JSONObject() : new JSONObject(params);
            JSONObject out = new JSONObject();
            if (connected == null) {
                return out.put("status", "60").toString();
            }
            out.put("status", "00");
            switch (id) {
                case 8194:
                    out.put("device_sn", connectedSn);
                    break;
                case 8192:
                    byte[] r = new byte[in.optInt("num", 8)];
                    new SecureRandom().nextBytes(r);
                    random = hex(r);
                    out.put("random", random);
                    break;
                case 8193:
                    String expected = encryptExternalAuth(config.optString("extAuthKey"), connectedSn, random);
                    if (!expected.equalsIgnoreCase(in.optString("encrypt_data"))) out.put("status", "95");
                    break;
                case 8196:
                    out.put("encrypt_data", hex(CipherUtils.encrypt(
                            keyOf(config.optString("deviceAuthKey") + connectedSn), bytes(in.optString("random")))));
                    break;
                case 8806:
                    tsk = new byte[16];
                    new SecureRandom().nextBytes(tsk);
                    out.put("encrypt_tsk", hex(CipherUtils.encrypt(keyOf(in.optString("pub_key")), tsk)));
                    break;
                case 24584:
                    if (card == null) return out.put("status", "59").toString();
                    out.put("card_type", card.optInt("type", 1));
                    break;
                case 24583:
                    if (card == null) out.put("status", "59");
                    break;
                case 24579:
                    if (card == null || tsk == null) return out.put("status", "59").toString();
                    out.put("data", hex(CipherUtils.encrypt(tsk, bytes(pad(card.optString("content"))))));
                    break;
                case 24581:
                case 24580:
                    if (card == null || tsk == null) return out.put("status", "59").toString();
                    String plain = hex(CipherUtils.decrypt(tsk, bytes(in.optString("data"))));
                    String pwd = card.optString("password").toUpperCase();
                    if (!plain.startsWith(pwd)) return out.put("status", "01").toString();
                    if (id == 24580 && !apply(plain.substring(pwd.length()))) out.put("status", "61");
                    break;
                default:
                    out.put("status", "12");
            }
            return out.toString();
        } catch (Exception e) {
            return "{\"status\":\"61\"}";
        }
    }

    /** "30" offset length data writes the content; "3101" length password changes the password. */
    private boolean apply(String op) throws Exception {
        if (op.startsWith("3101")) {
            int len = Integer.parseInt(op.substring(4, 6), 16) * 2;
            card.put("password", op.substring(6, 6 + len));
            return true;
        }
        if (op.startsWith("30")) {
            int offset = Integer.parseInt(op.substring(2, 4), 16) * 2;
            int len = Integer.parseInt(op.substring(4, 6), 16) * 2;
            StringBuilder content = new StringBuilder(card.optString("content"));
            while (content.length() < offset + len) content.append('0');
            content.replace(offset, offset + len, op.substring(6, 6 + len));
            card.put("content", content.toString());
            return true;
        }
        return false;
    }

    private JSONObject readerAt(String address) {
        JSONArray readers = config.optJSONArray("readers");
        for (int i = 0; readers != null && i < readers.length(); i++) {
            if (readers.optJSONObject(i).optString("address").equalsIgnoreCase(address)) {
                return readers.optJSONObject(i);
            }
        }
        return null;
    }

    /** The radio's device; its advertised name is set through Robolectric's shadow, the host here. */
    private static BluetoothDevice deviceOf(JSONObject reader) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(reader.optString("address"));
        try {
            Object shadow = Class.forName("org.robolectric.shadow.api.Shadow")
                    .getMethod("extract", Object.class).invoke(null, device);
            shadow.getClass().getMethod("setName", String.class).invoke(shadow, reader.optString("name"));
        } catch (Exception ignored) {
            // on a phone the radio names the device
        }
        return device;
    }

    private void later(int step, Runnable r) {
        handler.postDelayed(r, RADIO_DELAY_MS * (step + 1));
    }

    private static String pad(String hex) {
        StringBuilder sb = new StringBuilder(hex);
        while (sb.length() % 16 != 0) sb.append('0');
        return sb.toString();
    }

    private static byte[] keyOf(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data == null ? new byte[0] : data) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
