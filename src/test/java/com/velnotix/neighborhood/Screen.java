package com.velnotix.neighborhood;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The screens that the app starts, resolved through the package manager as a device does. */
public final class Screen {
    private Screen() {
    }

    /** The activity class of the manifest entry that the intent resolves to; fails for a screen the manifest lacks. */
    public static Class<? extends Activity> of(Intent intent) throws ClassNotFoundException {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no manifest entry opens " + intent, info);
        return Class.forName(info.activityInfo.name).asSubclass(Activity.class);
    }

    /** Sends the notification's contentIntent, as a tap does: the screens that the app starts then, in order. */
    public static List<Intent> tapped(Notification notification) throws Exception {
        notification.contentIntent.send();
        Idle.forMillis(300);
        List<Intent> started = new ArrayList<>();
        // Robolectric hands out the latest first.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(0, next);
        }
        return started;
    }
}
