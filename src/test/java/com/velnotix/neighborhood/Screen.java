/*
 * Test helpers that turn intents into built activities and read what those screens show. Intents
 * are resolved through the package manager to activity classes (of), which next and the test's own
 * helpers then build with Robolectric and idle through Idle. tapped and started drain the app-wide
 * record of started activities, so each intent is returned only once. texts, find, firstRow and
 * addressChoice walk a view tree depth first and only see views that are laid out.
 */
package com.velnotix.neighborhood;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The screens that the app starts, resolved through the package manager as a device does, and what they show. */
public final class Screen {
    private Screen() {
    }

    /** The activity class of the manifest entry that the intent resolves to; fails for a screen the manifest lacks. */
    public static Class<? extends Activity> of(Intent intent) throws ClassNotFoundException {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no manifest entry opens " + intent, info);
        // asSubclass throws ClassCastException if the manifest entry names a class that is not an
        // Activity.
        return Class.forName(info.activityInfo.name).asSubclass(Activity.class);
    }

    /** Sends the notification's contentIntent, as a tap does: the screens that the app starts then, in order. */
    public static List<Intent> tapped(Notification notification) throws Exception {
        notification.contentIntent.send();
        Idle.forMillis(300);
        List<Intent> started = new ArrayList<>();
        // Robolectric hands out the latest first.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Inserting at the head reverses Robolectric's order, so the list ends up in the order
            // the screens were started.
            started.add(0, next);
        }
        return started;
    }

    /** The activity that the given one started last, built and shown. */
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        @SuppressWarnings("unchecked")
        T activity = (T) Robolectric.buildActivity(of(intent), intent).setup().get();
        Idle.forMillis(500);
        return activity;
    }

    /** The screen built and resumed, shown only once its first answers came: its menu is made after them. */
    public static <T extends Activity> T shownAfterAnswers(Class<T> type, Intent intent) throws Exception {
        // setup() would call visible() straight after resume(), but here the 1500 ms idle sits
        // between them.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
        Idle.forMillis(1500);
        return screen.visible().get();
    }

    /** The next screen that the app started, from any of its screens. */
    public static Intent started() {
        // Each call consumes the entry it returns, and it returns null once every started activity
        // has been taken.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Every text the screen shows now (lists laid out first). */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /**
     * Measures and lays out at an exact 480 by 1600 size before walking the tree, so lists create
     * their rows first; the texts come back in depth-first order.
     */
    public static List<String> texts(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown requires the view and every ancestor to be visible and attached, so a tree that
        // is not in a window yields nothing. Buttons are TextViews, so their labels are included
        // too.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The first view of that type, depth first. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type) {
        // The walk is pre-order, so the root itself is tested first; null means no view in the
        // whole tree matched.
        if (type.isInstance(view)) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first estate row of the estate list (the rows that name an estate). */
    public static View firstRow(RecyclerView list) {
        // Only attached children count, not adapter items, so this returns null until the list has
        // laid out rows. Rows without that name view, such as the nearby block, are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.tvAddressName) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The first choice button of an address step (a button in its flowLayoutAddress), depth first. */
    public static View addressChoice(View view) {
        // A button matches only when its direct parent has that id.
        if (view instanceof Button && ((View) view.getParent()).getId() == R.id.flowLayoutAddress) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = addressChoice(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
