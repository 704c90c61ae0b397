/*
 * Stand-in for the servers the code calls (none can be had here): the card service (CardApi),
 * the card server (readCard, writeCard) and the update check, on loopback. Every reply is
 * computed from the request and the data file (see README and example/server.json).
 * Gas card content, as hex: card number (16), balance (8), purchase count (4), the rest free.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class LocalServer {
    private final JSONObject data;
    private final HttpServer server;

    public LocalServer(String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Points the code's fixed hosts at this server. */
    public void applySettings() {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("card.service.url", base + "/service/");
        System.setProperty("card.server.url", base + "/cardserverweb/dll");
        System.setProperty("update.url", base + "/sAppAPI/AppInfo/CheckUpdateApp");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        System.err.println("server: " + path + " " + form);
        String reply;
        try {
            reply = answer(path, form).toString();
        } catch (Exception e) {
            reply = "{\"retCode\":0,\"retMsg\":" + JSONObject.quote("服务异常: " + e.getMessage()) + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, Map<String, String> f) throws Exception {
        switch (path) {
            case "/service/grant/grantAccess":
                if (!account(f.get("businessType"), f.get("cusNo"), f.get("token"))) {
                    return service(0, "用户信息不正确");
                }
                for (int i = 0; i < data.getJSONArray("signKeys").length(); i++) {
                    String expected = md5(f.get("businessType") + "|6|" + f.get("loginNo") + "|"
                            + f.get("singleDateTime") + "|" + data.getJSONArray("signKeys").getString(i));
                    if (expected.equalsIgnoreCase(f.get("singleData"))) return service(1, "授权成功");
                }
                return service(0, "签名不正确");
            case "/service/card/readCardEnc":
                if (!account(f.get("itemCode"), f.get("cusNo"), f.get("token"))) return service(0, "用户信息不正确");
                return service(1, "解密成功").put("cardInfo", cardInfoOf(f.get("card_Conent")));
            case "/service/card/payWriteCardDec":
                if (!account(f.get("itemCode"), f.get("cusNo"), f.get("token"))) return service(0, "用户信息不正确");
                JSONObject order = data.getJSONObject("orders").optJSONObject(f.get("orderSeqNo"));
                if (order == null) return service(0, "订单不存在");
                return service(1, "成功").put("writeContent", new JSONObject()
                        .put("orderAmount", order.getString("orderAmount"))
                        .put("orderCnt", String.valueOf(count(f.get("card_Conent")) + 1))
                        .put("orderTotal", order.getString("orderTotal"))
                        .put("cardId", f.get("card_Conent").substring(0, 16))
                        .put("orderPrice", order.getString("orderPrice"))
                        .put("meterNo", order.getString("meterNo")).toString());
            case "/service/card/orderRWCardCallback":
                if (!data.getJSONObject("orders").has(f.get("orderSeqNo"))) return service(0, "订单不存在");
                data.getJSONObject("orders").getJSONObject(f.get("orderSeqNo")).put("cardWriteFlag", f.get("cardWriteFlag"));
                return service(1, "成功");
            case "/cardserverweb/dll/api/readCard":
                String content = f.get("data");
                if (content == null || content.length() < 28) return card("100001", "卡数据为空", null);
                return card("100000", "成功", new JSONObject()
                        .put("cardNo", content.substring(0, 16)).put("cardInfo", content.substring(0, 28))
                        .put("flag", f.get("flag")).put("insertFlag", "1")
                        .put("meterRemainAmt", String.valueOf(Integer.parseInt(content.substring(16, 24), 16)))
                        .put("orderCnt", String.valueOf(count(content))));
            case "/cardserverweb/dll/api/writeCard":
                String info = f.get("data");
                JSONObject pwd = data.getJSONObject("cardPasswords");
                if (!pwd.has(f.get("cardNo"))) return card("100002", "卡未登记", null);
                int balance = Integer.parseInt(info.substring(16, 24), 16) + Integer.parseInt(f.get("orderAmount"));
                String written = info.substring(0, 16) + String.format("%08X%04X", balance, Integer.parseInt(f.get("orderCnt")));
                String password = pwd.getString(f.get("cardNo"));
                return card("100000", "成功", new JSONObject().put("offset", "0")
                        .put("data", written + "@" + password + "@" + data.optString("newPassword", password)));
            case "/sAppAPI/AppInfo/CheckUpdateApp":
                return new JSONObject().put("data", new JSONObject().put("apkVersion", data.getString("apkVersion"))
                        .put("apkVersionUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/download/app.apk"));
            case "/download/app.apk":
                return new JSONObject().put("apk", data.getString("apkVersion"));
            default:
                return service(0, "no such path: " + path);
        }
    }

    private String cardInfoOf(String cardContent) throws Exception {
        JSONObject cards = data.optJSONObject("waterCards");
        if (cards == null || cardContent == null || !cards.has(cardContent)) throw new Exception("卡未登记");
        return cards.getJSONObject(cardContent).toString();
    }

    private boolean account(String itemCode, String cusNo, String token) throws Exception {
        JSONObject account = data.getJSONObject("accounts").optJSONObject(String.valueOf(itemCode));
        return account != null && account.optString("cusNo").equals(cusNo) && account.optString("token").equals(token);
    }

    private static int count(String content) {
        return Integer.parseInt(content.substring(24, 28), 16);
    }

    private static JSONObject service(int code, String msg) throws Exception {
        return new JSONObject().put("retCode", code).put("retMsg", msg).put("writeContent", "").put("cardInfo", "");
    }

    private static JSONObject card(String code, String msg, JSONObject result) throws Exception {
        return new JSONObject().put("responseCode", code).put("message", msg).put("result", result);
    }

    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
