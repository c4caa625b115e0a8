/*
 * Recognizes three device brands by Build.BRAND and opens a brand-specific web page for them in a
 * viewer.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;

public class VendorHelper {

    public static boolean isSpecialBrand() {
        // Locale.US keeps the upper-casing independent of the device language, so the comparisons
        // match the literals.
        String brand = Build.BRAND.toUpperCase(Locale.US);
        return brand.equals("XIAOMI")
                || brand.equals("MEIZU")
                || brand.equals("HUAWEI");
    }

    public static void openVendorPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        switch (Build.BRAND.toUpperCase(Locale.US)) {
            case "XIAOMI":
                intent.setData(Uri.parse("http://portal.example/pages/mi.html"));
                break;
            case "MEIZU":
                intent.setData(Uri.parse("http://portal.example/pages/mz.html"));
                break;
            case "HUAWEI":
                intent.setData(Uri.parse("http://portal.example/pages/hw.html"));
                break;
            default:
                // Any other brand returns without starting an activity, so calling this is
                // harmless on unlisted devices.
                return;
        }
        context.startActivity(intent);
    }

}
