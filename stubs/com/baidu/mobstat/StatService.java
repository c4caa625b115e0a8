// Stand-in for the Baidu Mobile Statistics SDK (com.baidu.mobstat), which no registry serves.
// Records page and event calls in memory instead of uploading them.
package com.baidu.mobstat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class StatService {
    /** Each call as "kind|name|eventId|label", oldest first. */
    public static final List<String> records = new ArrayList<>();

    private static synchronized void record(String kind, Context context, String eventId, String label) {
        records.add(kind + "|" + (context == null ? null : context.getClass().getSimpleName()) + "|" + eventId + "|" + label);
    }

    public static void onResume(Context context) {
        record("resume", context, null, null);
    }

    public static void onPause(Context context) {
        record("pause", context, null, null);
    }

    public static void onEvent(Context context, String eventId, String label) {
        record("event", context, eventId, label);
    }

    public static void onEventStart(Context context, String eventId, String label) {
        record("start", context, eventId, label);
    }

    public static void onEventEnd(Context context, String eventId, String label) {
        record("end", context, eventId, label);
    }
}
