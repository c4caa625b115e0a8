/*
 * Checks that DeviceIdHelper.getDeviceId2 returns a non-empty id, returns the same id on a second
 * call, and that this id is the value SettingsPrefs.customUniqueId holds, so the id is made once
 * and then read back from settings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdHelperTest {

    @Test
    public void installIdIsMadeOnceAndKeptInSettings() {
        Context context = RuntimeEnvironment.getApplication();
        String first = DeviceIdHelper.getDeviceId2(context);
        assertFalse(first.isEmpty());
        assertEquals(first, DeviceIdHelper.getDeviceId2(context));
        assertEquals(first, new SettingsPrefs(context).customUniqueId().get());
    }
}
