/*
 * Gson model of one analytics event: app version, event code and item, time, device id, current
 * and next page, content and user ids, and a free-form extra object.
 */
package unnamed;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class EventRecord {
    @SerializedName("app_version")
    public String appVersion;
    @SerializedName("event_code")
    public String eventCode;
    @SerializedName("event_item")
    public int eventItem;
    @SerializedName("event_time")
    public long eventTime;
    @SerializedName("imei")
    public String imei;
    @SerializedName("current_page")
    public String currentPage;
    @SerializedName("next_page")
    public String nextPage;
    @SerializedName("content_id")
    public String contentId;
    @SerializedName("user_id")
    public int userId;
    /**
     * Starts as an empty object so properties can be added without a null check.
     */
    @SerializedName("extra")
    public JsonObject extra = new JsonObject();
}
