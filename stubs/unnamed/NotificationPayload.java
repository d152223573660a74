// Stand-in for the push SDK's notification payload.
package unnamed;

import org.json.JSONObject;

/** The content of a pushed notification; {@code data} holds its custom keys. */
public class NotificationPayload {
    public JSONObject data;

    public NotificationPayload(JSONObject data) {
        this.data = data;
    }
}
