package unnamed;

public class EventRecord {
    @JsonField(name = "app_version")
    public String appVersion;
    @JsonField(name = "event_code")
    public String eventCode;
    @JsonField(name = "event_item")
    public int eventItem;
    @JsonField(name = "event_time")
    public long eventTime;
    @JsonField(name = "imei")
    public String imei;
    @JsonField(name = "current_page")
    public String currentPage;
    @JsonField(name = "next_page")
    public String nextPage;
    @JsonField(name = "content_id")
    public String contentId;
    @JsonField(name = "user_id")
    public int userId;
    @JsonField(name = "extra")
    public JsonObject extra = new JsonObject();
}
