/*
 * Accepts a status string only if it parses as a JSON object whose schedule and status keys are
 * both present and not null. Malformed JSON returns false.
 */
package device.status;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusParser {
    public boolean isValidStatus(final String s) {
        try {
            final JSONObject jsonObject = new JSONObject(s);
            if (!jsonObject.isNull("schedule") && !jsonObject.isNull("status")) {
                return true;
            }
        }
        catch (JSONException ex) {}
        return false;
    }
}
