/*
 * Fetches a user's data by id and opens one of two profile screens, chosen by flags in the reply.
 * The raw response JSON is passed to either screen as neighbor_info. The requesting field makes a
 * call on the same instance return at once while it is set. onStart clears it again.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.google.gson.JsonObject;

import com.velnotix.neighborhood.ui.activity.ExpertNeighborHomeActivity_;
import com.velnotix.neighborhood.ui.activity.NeighborHomeActivity_;

import java.util.HashMap;

public class NeighborHomeOpener {
    private boolean requesting;

    public void openNeighborHome(final Context context, final int userId) {
        // A call made while requesting is true sends nothing and opens nothing.
        if (!requesting) {
            requesting = true;
        } else {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(userId));
        new ApiRequest(context).setParams(params).setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
            @Override
            public void onStart() {
                requesting = false;
            }

            @Override
            public void onSuccess(JsonObject response) {
                JsonObject data = response.getAsJsonObject("data");
                // is_tatsujin is always read. multi_store_user is read only when it is false.
                // Either one being true selects the expert screen.
                boolean isExpert = data.get("is_tatsujin").getAsBoolean();
                if (isExpert || data.get("multi_store_user").getAsBoolean()) {
                    // NEW_TASK is needed because the context may be a service or application
                    // context, which cannot start an activity without it.
                    ExpertNeighborHomeActivity_.intentBuilder(context)
                            .extra("neighbor_id", userId)
                            .extra("neighbor_info", response.toString())
                            .flags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .start();
                } else {
                    NeighborHomeActivity_.intentFor(context)
                            .withNeighborId(userId)
                            .extra("neighbor_info", response.toString())
                            .flags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .start();
                }
            }
        }).request(Request.Method.POST, "community/user/getUserDataByUserId");
    }
}
