/*
 * Carries one message between the two sides of a bridge as five string fields, with conversion
 * from a JSON array into a list of messages and from one message back into a JSON object.
 * parseList fills a field only when its key is present and leaves it null otherwise, and toJson
 * writes the same five keys back out.
 */
package app.callback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BridgeMessage {

    public String callbackId;
    public String data;
    public String handlerName;
    public String responseData;
    public String responseId;

    /**
     * Returns an empty list when the text is not a JSON array. If a later element fails to parse,
     * the exception is printed and the messages already built are still returned.
     */
    public static List<BridgeMessage> parseList(String json) {
        List<BridgeMessage> result = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                BridgeMessage msg = new BridgeMessage();
                JSONObject obj = arr.getJSONObject(i);
                msg.handlerName = obj.has("handlerName")  ? obj.getString("handlerName")  : null;
                msg.callbackId  = obj.has("callbackId")   ? obj.getString("callbackId")   : null;
                msg.responseData = obj.has("responseData") ? obj.getString("responseData") : null;
                msg.responseId  = obj.has("responseId")   ? obj.getString("responseId")   : null;
                msg.data        = obj.has("data")          ? obj.getString("data")         : null;
                result.add(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String toJson() {
        JSONObject obj = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so null fields are left out of
            // the output rather than written as JSON null.
            obj.put("callbackId", callbackId);
            obj.put("data", data);
            obj.put("handlerName", handlerName);
            obj.put("responseData", responseData);
            obj.put("responseId", responseId);
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers get null instead of an exception when serialising fails.
            return null;
        }
    }

    public void setCallbackId(String v)   { callbackId  = v; }
    public void setData(String v)         { data        = v; }
    public void setHandlerName(String v)  { handlerName = v; }
}
