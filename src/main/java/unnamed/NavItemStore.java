/*
 * Keeps the navigation module list in memory as a process-wide singleton, loaded from the JSON
 * saved in UserPrefs on first use. update replaces both the list and the saved JSON only when the
 * new array differs, then notifies the registered listeners. A stored value that fails to parse is
 * discarded through reset.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class NavItemStore {

    public interface OnItemsChangedListener {
        void onItemsChanged(List<ModuleInfo> oldItems, List<ModuleInfo> newItems);
    }

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile NavItemStore instance;

    private List<ModuleInfo> items = new ArrayList<>();

    private List<OnItemsChangedListener> listeners = new LinkedList<>();

    private NavItemStore(Context context) {
        final String json = new UserPrefs(context).navItems().get();
        if(!TextUtils.isEmpty(json)) {
            try {
                JsonArray jsonArray = new JsonParser().parse(json).getAsJsonArray();
                ModuleInfo[] js = new Gson().fromJson(jsonArray, ModuleInfo[].class);
                items.clear();
                Collections.addAll(items, js);
            } catch (RuntimeException e) {
                // Any parse or conversion failure clears both the stored JSON and the list, so the
                // store starts out empty.
                reset(context);
            }
        }
    }

    public static NavItemStore getInstance(Context context) {
        if(instance == null) {
            synchronized (NavItemStore.class) {
                if(instance == null) {
                    instance = new NavItemStore(context);
                }
            }
        }
        return instance;
    }

    public synchronized void update(Context context, JsonArray array) {
        ModuleInfo[] js = new Gson().fromJson(array, ModuleInfo[].class);
        boolean flag = true;
        // Equal length alone isn't enough: elements are compared in order with equals, so a
        // reordering also counts as a change.
        if(items.size() == js.length) {
            flag = false;
            for(int i = 0, s = items.size(); i < s; i++) {
                ModuleInfo a = items.get(i);
                ModuleInfo b = js[i];
                if (!a.equals(b)) {
                    flag = true;
                    break;
                }
            }
        }
        if(flag) {
            UserPrefs userSettings = new UserPrefs(context);
            userSettings.navItems().put(array.toString());
            // The copy is taken before clearing, because listeners get the old contents alongside
            // the same items list that is then refilled.
            List<ModuleInfo> oldItems = new ArrayList<>(items);
            items.clear();
            Collections.addAll(items, js);
            for(OnItemsChangedListener listener : listeners) {
                listener.onItemsChanged(oldItems, items);
            }
        }
    }

    public void reset(Context context) {
        UserPrefs userSettings = new UserPrefs(context);
        userSettings.navItems().remove();
        items.clear();
    }

    public List<ModuleInfo> getItems() {
        // Returns the live list, which later update or reset calls change in place.
        return items;
    }

    public ModuleInfo findById(int id) {
        for(ModuleInfo item : items) {
            // Null entries from the parsed JSON are skipped.
            if(item != null && item.id == id) {
                return item;
            }
        }
        return null;
    }

    public void addListener(OnItemsChangedListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnItemsChangedListener listener) {
        listeners.remove(listener);
    }

}
