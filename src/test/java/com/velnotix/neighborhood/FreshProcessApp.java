package com.velnotix.neighborhood;

import android.app.Application;

import unnamed.NavItemStore;
import unnamed.NetworkImageManager;
import unnamed.PersonalDataManager;
import unnamed.VolleyManager;
import unnamed.WeChatApiHelper;
import unnamed.WeChatLoginGate;

/**
 * The application of every test (robolectric.properties). Robolectric makes a new Application for each test but keeps
 * static fields, while a device starts each run in a new process: the app's singletons are made anew here and the chat
 * service of the earlier test ends, so no request queue, cache, login gate or chat connection reaches into the next.
 */
public class FreshProcessApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SignedIn.endChat();
        for (Class<?> type : new Class<?>[]{VolleyManager.class, NetworkImageManager.class, PersonalDataManager.class,
                NavItemStore.class, WeChatApiHelper.class, WeChatLoginGate.class}) {
            try {
                java.lang.reflect.Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                Object old = instance.get(null);
                if (old instanceof VolleyManager) {
                    // The old process's requests die with it: none is delivered into this one.
                    ((VolleyManager) old).getRequestQueue().cancelAll(request -> true);
                    ((VolleyManager) old).getRequestQueue().stop();
                }
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
