package com.velnotix.neighborhood;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

/** The screen that a started intent opens, resolved through the package manager as a device does. */
public final class Screen {
    private Screen() {
    }

    /** The activity class of the manifest entry that the intent resolves to; fails for a screen the manifest lacks. */
    public static Class<? extends Activity> of(Intent intent) throws ClassNotFoundException {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no manifest entry opens " + intent, info);
        return Class.forName(info.activityInfo.name).asSubclass(Activity.class);
    }
}
