/*
 * Keeps report state in its own private SharedPreferences file: a last report time, pending data
 * and ids as text, and a failure count. Each accessor returns a field over a fixed key, with
 * defaults of 0, the empty string and 0 when nothing was stored.
 */
package unnamed;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * 统计报告数据
 */
public final class ReportStore extends SharedPreferencesHelper {
    public ReportStore(Context context) {
        super(context.getSharedPreferences("ReportSharedPreferences", Context.MODE_PRIVATE));
    }

    public LongPrefField lastReportTime() {
        return longField("lastReportTime", 0L);
    }

    public StringPrefField pendingData() {
        return stringField("pendingData", "");
    }

    public StringPrefField pendingIds() {
        return stringField("pendingIds", "");
    }

    public IntPrefField failureCount() {
        return intField("failureCount", 0);
    }
}
