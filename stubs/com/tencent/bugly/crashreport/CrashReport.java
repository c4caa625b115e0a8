// Stand-in for the Tencent Bugly crash-report SDK (com.tencent.bugly:crashreport), which no registry serves.
// Keeps the user data and caught exceptions in memory instead of uploading them.
package com.tencent.bugly.crashreport;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CrashReport {
    public static final Map<String, String> userData = new LinkedHashMap<>();
    public static final List<Throwable> caughtExceptions = new ArrayList<>();

    public static synchronized void putUserData(Context context, String key, String value) {
        userData.put(key, value);
    }

    public static synchronized void postCatchedException(Throwable throwable) {
        caughtExceptions.add(throwable);
    }
}
