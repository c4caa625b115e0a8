/*
 * Returns an identifier for the device. getDeviceId2 uses the telephony device ID when the
 * phone-state permission is granted and that ID is non-empty. Otherwise it falls back to
 * getInstallId, which returns a random UUID that is generated once and kept in SettingsPrefs.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceIdHelper {

    /**
     * deviceId + installId 结合的模式
     * @return deviceId或installId
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId2(Context context) {
        String deviceId = null;
        final int status = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if(status == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId =  manager.getDeviceId();
        }
        // Covers both a denied permission, where deviceId stays null, and an empty result from the
        // telephony service.
        if(TextUtils.isEmpty(deviceId)) {
            deviceId = getInstallId(context);
        }
        return deviceId;
    }

    /**
     * 设备唯一ID
     * @return 随机唯一UUID
     */
    public static String getInstallId(Context context) {
        SettingsPrefs settings = new SettingsPrefs(context);
        String installId = settings.customUniqueId().get();
        // A new UUID is made only when nothing is stored yet; the put makes every later call
        // return that same value.
        if(TextUtils.isEmpty(installId)) {
            installId = UUID.randomUUID().toString();
            settings.customUniqueId().put(installId);
        }
        return installId;
    }

}
