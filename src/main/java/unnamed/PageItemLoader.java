/*
 * Requests the items of a page by page code and item code and passes the parsed result to a
 * callback. The login redirect, user clearing and error toast options are all switched off. The
 * callback fires only on success, so on failure the caller hears nothing.
 */
package unnamed;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class PageItemLoader {
    public void loadPageItems(Context context, String page, int itemCode, final PageItemsCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("page_code", page);
        params.put("item_code", String.valueOf(itemCode));
        new ApiRequest(context)
                .setRedirectToLogin(false)
                .setClearUserOnInvalid(false)
                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(JsonObject response) {
                        if (callback != null) {
                            // Gson maps the data object onto PageData: page_items fills items, and
                            // each entry's visible key fills visible. A missing page_items key
                            // leaves items null.
                            callback.onLoaded(new Gson().fromJson(response.getAsJsonObject("data"), PageData.class));
                        }
                    }
                })
                .setShowErrorToast(false)
                .setParams(params)
                .request(Request.Method.POST, "page/list");
    }

    public interface PageItemsCallback {
        void onLoaded(PageData pageData);
    }

    public class PageData {
        @SerializedName("page_items")
        public Item[] items;

        public class Item {
            @SerializedName("visible")
            public int visible;
        }
    }

}
