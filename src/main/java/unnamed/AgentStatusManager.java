/*
 * Switches the signed-in account between the fetcher role and a normal user by POSTing to the
 * server. showAgentInfoDialog either submits the stored room and family name at once, or first
 * collects them in a dialog, and then passes them to becomeFetcher. becomeNormalUser posts with no
 * parameters. Both requests show the shared LoadingDialog and report through whichever callback is
 * set at that moment, so the matching setter has to be called before the action whose result is
 * wanted. A successful request rewrites the stored account type in UserPrefs.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.activity.ApplyAgentSuccessActivity_;
import com.velnotix.neighborhood.ui.view.LoadingDialog;

import java.util.HashMap;

public class AgentStatusManager {

    private Context context;
    /**
     * Read for the stored room, family name and sex shown in the dialog, and written with the
     * account type and room after a successful request.
     */
    private UserPrefs userPrefs;
    /**
     * One loading dialog shared by both requests and shown just before each one is sent.
     */
    private LoadingDialog loadingDialog;

    /**
     * May stay null, because each notification checks for it first; results are simply dropped
     * while no callback is set.
     */
    private BecomeFetcherCallback becomeFetcherCallback;
    private BeNormalUserCallback beNormalUserCallback;

    public AgentStatusManager(Context context) {
        this.context = context;
        userPrefs = new UserPrefs(context);
        loadingDialog = new LoadingDialog(context);
    }

    /**
     * Skips the dialog when both room and family name are already stored. Otherwise the dialog
     * opens with whatever is stored filled in: a stored room "3-201" with no family name shows
     * that room and an empty name field.
     */
    public void showAgentInfoDialog() {
        String room = userPrefs.room().get();
        String familyName = userPrefs.familyName().get();

        if (!room.isEmpty() && !familyName.isEmpty()) {
            becomeFetcher(room, familyName);

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The positive button starts with a null listener and gets its real one after show().
            // That replaces the default close-on-click, so a validation error leaves the dialog
            // open.
            builder.setTitle(R.string.set_agent_info_dialog_title)
                    .setView(R.layout.dialog_set_agent_info)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // The Cancel button and other cancellations such as back end here and
                        // report failure with a null message. The validation failures below carry
                        // a hint text instead.
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (becomeFetcherCallback != null) {
                                becomeFetcherCallback.onResult(false, null);
                            }
                        }
                    });

            // The layout's views and the positive button exist only once the dialog is shown, so
            // the lookups below have to come after show().
            final AlertDialog dialog = builder.show();

            assert dialog.getWindow() != null;

            final EditText roomEdit = (EditText) dialog.getWindow().getDecorView().findViewById(R.id.etRoom);
            roomEdit.setText(room);
            final EditText familyNameEdit = (EditText) dialog.getWindow().getDecorView().findViewById(R.id.etFamilyName);
            familyNameEdit.setText(familyName);

            TextView tvSex = (TextView) dialog.getWindow().getDecorView().findViewById(R.id.tvSex);
            // Sex 1 shows the male label and 2 the female one; any other value keeps the layout's
            // own text.
            switch (userPrefs.sex().get()) {
                case 1:
                    tvSex.setText(R.string.set_agent_info_dialog_sex_male);
                    break;
                case 2:
                    tvSex.setText(R.string.set_agent_info_dialog_sex_female);
                    break;
            }

            // Checks room first, then family name, and the first empty field reports failure with
            // its hint while the dialog stays open. Only when both are filled does the dialog
            // close and send the typed values, not the stored ones, to becomeFetcher.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String room = roomEdit.getText().toString();
                    String familyName = familyNameEdit.getText().toString();

                    if (room.isEmpty()) {
                        if (becomeFetcherCallback != null) {
                            becomeFetcherCallback.onResult(false, context.getString(R.string.set_agent_info_dialog_room_hint));
                        }
                    } else if (familyName.isEmpty()) {
                        if (becomeFetcherCallback != null) {
                            becomeFetcherCallback.onResult(false, context.getString(R.string.set_agent_info_dialog_family_name_empty_hint));
                        }
                    } else {
                        dialog.dismiss();

                        becomeFetcher(room, familyName);
                    }

                }
            });
        }
    }

    /**
     * Posts room and last_name to user/becomeFetcher. A status error passes the server message to
     * the callback after the base handling runs, and a Volley error passes the network error text.
     * Only the room is stored on success; the family name is sent but not saved here.
     */
    private void becomeFetcher(final String room, final String familyName) {
        HashMap<String, String> params = new HashMap<>();
        params.put("room", room);
        params.put("last_name", familyName);

        loadingDialog.show();

        new ApiRequest(context) {
            @Override
            protected void handleStatusError(int status, JsonObject data, String msg) {
                super.handleStatusError(status, data, msg);
                if (becomeFetcherCallback != null) {
                    becomeFetcherCallback.onResult(false, msg);
                }
            }
        }.setParams(params).setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
            @Override
            public void onStart() {
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(JsonObject result) {
                userPrefs.accountType().put(result.getAsJsonObject("data").get("status").getAsInt());
                userPrefs.room().put(room);

                if (becomeFetcherCallback != null) {
                    // The callback runs before the experience check, so it fires whether or not
                    // the success screen opens.
                    becomeFetcherCallback.onResult(true, null);
                }

                int experience = result.getAsJsonObject("data").get("experience").getAsInt();

                // Only a positive experience opens the success screen. A data.experience of 10
                // starts it with the extra "experience"=10, while 0 opens nothing.
                if (experience > 0) {
                    context.startActivity(new Intent(context, ApplyAgentSuccessActivity_.class)
                            .putExtra("experience", experience));
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (becomeFetcherCallback != null) {
                    becomeFetcherCallback.onResult(false, context.getString(R.string.network_error));
                }
            }
        }).request(Request.Method.POST, "user/becomeFetcher");
    }

    /**
     * Posts to user/beNormalUser with no parameters. On success it stores account type 1 without
     * reading the response, the same value login falls back to.
     */
    public void becomeNormalUser() {
        loadingDialog.show();

        new ApiRequest(context) {
            @Override
            protected void handleStatusError(int status, JsonObject data, String msg) {
                super.handleStatusError(status, data, msg);
                if (beNormalUserCallback != null) {
                    beNormalUserCallback.onResult(false, msg);
                }
            }
        }.setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
            @Override
            public void onStart() {
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(JsonObject result) {
                userPrefs.accountType().put(1);

                if (beNormalUserCallback != null) {
                    beNormalUserCallback.onResult(true, null);
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (beNormalUserCallback != null) {
                    beNormalUserCallback.onResult(false, context.getString(R.string.network_error));
                }
            }
        }).request(Request.Method.POST, "user/beNormalUser");
    }

    public void setBecomeFetcherCallback(BecomeFetcherCallback callback) {
        becomeFetcherCallback = callback;
    }

    public void setBeNormalUserCallback(BeNormalUserCallback callback) {
        beNormalUserCallback = callback;
    }

    /**
     * On success, success is true and msg is null. On failure, msg is a validation hint, the
     * server message or the network error text, or null when the dialog was cancelled.
     */
    public interface BecomeFetcherCallback {
        void onResult(boolean success, String msg);
    }

    public interface BeNormalUserCallback {
        void onResult(boolean success, String msg);
    }

}
