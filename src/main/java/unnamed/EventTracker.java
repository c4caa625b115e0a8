/*
 * Collects usage statistics and sends them to the server. begin stamps a page timing record and
 * stores it under a code; end stamps its end time and uploads it by GET. reportCommon stamps a
 * batch of event records with device id, time, app version and user id, then posts them as one
 * JSON array. One shared instance holds the pending timings, guarded by the synchronized begin and
 * end.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.Request;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件跟踪器
 * 用于记录用户页面浏览时间,以及其他统计
 */
public class EventTracker {

    private static final EventTracker instance = new EventTracker();

    /**
     * Keyed by code, so a second begin with the same code replaces the earlier record and keeps
     * only the latest start time.
     */
    private HashMap<String, PageTimingRecord> pendingEvents = new HashMap<>();

    private EventTracker() {
    }

    public static EventTracker getInstance() {
        return instance;
    }

    public synchronized void begin(String code, PageTimingRecord record) {
        record.startTime = System.currentTimeMillis();
        pendingEvents.put(code, record);
    }

    /**
     * Returns false when no begin came first for this code, or when it was already ended, since
     * the record is removed after upload.
     */
    public synchronized boolean end(Context context, String code) {
        PageTimingRecord record = pendingEvents.get(code);
        boolean ok = false;
        if(record != null) {
            record.endTime = System.currentTimeMillis();
            upload(context, record);
            ok = true;
            pendingEvents.remove(code);
        }
        return ok;
    }

    private void upload(Context context, PageTimingRecord record) {
        Map<String, String> params = new HashMap<>();
        params.put("data", record.toString());
        new ApiRequest(context) {
            @Override
            protected String getBaseUrl() {
                return "http://portal.example/";
            }
        }.setShowErrorToast(false)
                .setParams(params)
                .request(Request.Method.GET, "statistic/upload/text");
    }

    public void reportCommon(Context context, EventRecord... records) {
        // A null array sends nothing at all.
        if(records != null) {
            // Read once for the whole batch, so every record gets the same user id.
            int userId = new UserPrefs(context).userId().get();
            for(EventRecord record : records) {
                record.imei = DeviceIdHelper.getDeviceId2(context);
                record.eventTime = System.currentTimeMillis();
                try {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                    record.appVersion = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                record.userId = userId;
            }
            Map<String, String> params = new HashMap<>();
            params.put("data", new Gson().toJson(records));
            new ApiRequest(context)
                    .setRedirectToLogin(false)
                    .setShowErrorToast(false)
                    .setParams(params)
                    .request(Request.Method.POST, "statistic/upload/common");
        }
    }

}
