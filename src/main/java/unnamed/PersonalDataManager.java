/*
 * Keeps one shared copy of the user's personal-data JSON and pushes it to registered listeners.
 * getInstance lazily creates the single instance with double-checked locking on the class.
 * addListener replays any cached data to the new listener and then starts a fresh POST request. On
 * success the request replaces the cache, stores the "community" string in UserPrefs, and notifies
 * every listener that has not been garbage collected.
 */
package unnamed;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 个人数据管理器（单例），请求个人数据并通过回调同步给各个监听者
 */
public class PersonalDataManager {

    private JsonObject personalData;
    /**
     * Weak references let a listener be collected without calling removeListener; cleared entries
     * stay in the list and are skipped during notification.
     */
    private LinkedList<WeakReference<DataListener>> listeners = new LinkedList<>();

    /**
     * Declared volatile so the unsynchronized null check in getInstance sees a fully constructed
     * instance.
     */
    private static volatile PersonalDataManager instance = null;

    private PersonalDataManager() {
    }

    public static PersonalDataManager getInstance() {
        if (instance == null) {
            synchronized (PersonalDataManager.class) {
                if (instance == null) {
                    instance = new PersonalDataManager();
                }
            }
        }
        return instance;
    }

    public void addListener(final Context context, DataListener listener) {
        listeners.add(new WeakReference<>(listener));
        // 如果已经有数据，立即回调
        if (personalData != null) {
            // Cached data is delivered synchronously before the refresh, so a listener registered
            // after a load gets onDataLoaded twice: once now and again when the new request
            // succeeds.
            try {
                listener.onDataLoaded(personalData);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
        fetchPersonalData(context);
    }

    public void removeListener(DataListener listener) {
        // Walks backwards so removing index i never shifts an entry still to be visited; matching
        // is by identity and removes every duplicate registration.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).get() == listener) {
                listeners.remove(i);
            }
        }
    }

    public void fetchPersonalData(final Context context) {
        if (context != null) {
            new ApiRequest(context).setRedirectToLogin(false).setShowErrorToast(false)
                    .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                        @Override public void onStart() {
                        }

                        @Override public void onSuccess(JsonObject response) {
                            // The cache and every callback receive the "data" member, not the
                            // whole response.
                            personalData = response.getAsJsonObject("data");
                            // 缓存社区相关信息
                            new UserPrefs(context).estate().put(personalData.get("community").getAsString());
                            // 回调监听器
                            for (Iterator<WeakReference<DataListener>> iterator = listeners.iterator(); iterator.hasNext();) {
                                WeakReference<DataListener> listenerReference = iterator.next();
                                DataListener l = listenerReference.get();
                                if (l != null) {
                                    l.onDataLoaded(personalData);
                                }
                            }
                        }
                    }).request(Request.Method.POST, "user/personalData");
        }
    }

    public interface DataListener {

        void onDataLoaded(JsonObject personalData);

    }

}
