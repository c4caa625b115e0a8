/*
 * Turns milliseconds into a countdown string, dropping the sub-second part and clamping negative
 * input to 00:00:00.
 */
package unnamed;

import java.util.Locale;

/**
 * Formats a remaining time for the lightning-deal countdown: "HH:MM:SS", with days in front when
 * there are any ("2d 03:04:05").
 */
public class CountdownFormatter {
    public static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long days = seconds / 86400;
        // Example: 183845000 ms is 183845 s, which gives 2 days, 51 % 24 = 3 hours, 4 minutes and
        // 5 seconds, so "2d 03:04:05".
        long hours = seconds / 3600 % 24;
        long minutes = seconds / 60 % 60;
        long secs = seconds % 60;
        if (days > 0) {
            return String.format(Locale.US, "%dd %02d:%02d:%02d", days, hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
    }
}
