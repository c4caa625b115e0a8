/*
 * Resets process-wide state between tests. onCreate nulls each listed singleton's static instance
 * field and the LocalBroadcastManager instance, and afterTest ends the chat and then cancels and
 * stops the Volley request queue. afterTest must reach the queue through the old instance before
 * the next test's onCreate clears it.
 */
package com.velnotix.neighborhood;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import unnamed.NavItemStore;
import unnamed.NetworkImageManager;
import unnamed.PersonalDataManager;
import unnamed.VolleyManager;
import unnamed.WeChatApiHelper;
import unnamed.WeChatLoginGate;

/**
 * The application of every test (robolectric.properties). Robolectric makes a new Application for each test but keeps
 * static fields, while a device starts each run in a new process: when a test ends, its requests and chat connection
 * end with it, and the app's singletons are made anew for the next, so no request queue, cache, login gate or chat
 * connection of an earlier test reaches into the next.
 */
public class FreshProcessApp extends Application implements TestLifecycleApplication {
    /**
     * Each class here must declare a static field named instance, or onCreate fails with
     * IllegalStateException.
     */
    private static final Class<?>[] SINGLETONS = {VolleyManager.class, NetworkImageManager.class,
            PersonalDataManager.class, NavItemStore.class, WeChatApiHelper.class, WeChatLoginGate.class};

    @Override
    public void onCreate() {
        super.onCreate();
        for (Class<?> type : SINGLETONS) {
            try {
                // The receiver is null because the field is static.
                instanceField(type).set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Nor does an earlier test's screen still hear this one's local broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        SignedIn.endChat();
        try {
            VolleyManager volley = (VolleyManager) instanceField(VolleyManager.class).get(null);
            if (volley != null) {
                // Cancels every queued request, then stops the queue's dispatcher threads so none
                // deliver into the next test.
                volley.getRequestQueue().cancelAll(request -> true);
                volley.getRequestQueue().stop();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field instanceField(Class<?> type) throws NoSuchFieldException {
        Field instance = type.getDeclaredField("instance");
        // Lets the reflective get and set work whatever the field's access modifier.
        instance.setAccessible(true);
        return instance;
    }
}
