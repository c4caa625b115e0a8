/*
 * Lets the user drill down a hierarchy of addresses, one card of buttons per level, and hands the
 * final choice back through ApiResultCallback. Each load posts to the address API with the chosen
 * parent id, inflates a card for the returned level and appends it below the existing cards.
 * Tapping a non-leaf item deselects its sibling, removes deeper cards, recycles their buttons and
 * loads the next level. Tapping a leaf only records the choice and shows the confirm button. The
 * params map from setCallback is shared state: it supplies community and estate_id, receives
 * address_id, community and full_name, and is then passed back on confirm.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.LoadingDialog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.ApiResultCallback;
import unnamed.BaseRequestBuilder;

public class AddressFragment extends Fragment implements ApiResponse {
    /**
     * Supplied by setCallback and passed back as the same map object on confirm, so the caller
     * sees every key written here.
     */
    private Map<String, String> params;
    private int requestCode;

    private ScrollView scrollView;
    private LinearLayout contentLayout;
    private Button confirmButton;
    private ApiResultCallback callback;
    private LoadingDialog loadingDialog;

    /**
     * The most recently tapped item at any level; submitSelection does nothing while it is null.
     */
    private AddressItem selectedAddress;

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // setCallback may not have run yet, so a fresh map keeps later get and put calls from
        // failing. Any address_id left from an earlier selection is cleared so a new session
        // starts without one.
        if (params == null) {
            params = new HashMap<>();
        }
        params.remove("address_id");
    }

    /**
     * Gson target for one entry of the results array. An isLeaf of 0 makes the item a branch that
     * loads another level; any other value makes it a selectable leaf.
     */
    private class AddressItem {
        @SerializedName("address_id")
        public String addressId;
        //名字
        @SerializedName("name")
        public String name;
        @SerializedName("community_name")
        public String communityName;
        @SerializedName("is_leaf")
        public int isLeaf;
        @SerializedName("full_name")
        public String fullName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(params.get("community"));
        }
        // The root view is kept across onCreateView calls, so returning to the fragment reuses the
        // existing cards and does not reload the first level. Only the action bar title is
        // refreshed each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_address, container, false);
            scrollView = (ScrollView) rootView.findViewById(R.id.svContainer);
            contentLayout = (LinearLayout) rootView.findViewById(R.id.llContent);
            confirmButton = (Button) rootView.findViewById(R.id.btnConfirm);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitSelection();
                }
            });
            loadingDialog = new LoadingDialog(getActivity());
            // The first level is loaded with estate_id from params as its parent; if that key is
            // absent, no parent_id is sent.
            loadAddresses(params.get("estate_id"));
        }
        return rootView;
    }

    private void loadAddresses(String parentID) {
        // This local map shadows the params field. It holds only request parameters and is never
        // returned to the caller.
        HashMap<String, String> params = new HashMap<>();
        if (parentID != null) {
            params.put("parent_id", parentID);
        }
        //不分页
        params.put("page", "1");
        // The limit is sent as 2147483647, the largest int, so the whole level arrives on page 1.
        params.put("limit", String.valueOf(Integer.MAX_VALUE));
        loadingDialog.showDelayed();
        // The fragment argument arg_include_special_address switches the request between the
        // address/areas and address/index endpoints.
        boolean includeSpecial = getArguments() != null &&
                getArguments().getBoolean("arg_include_special_address");
        new ApiRequest(getActivity()).setParams(params)
                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                    @Override
                    public void onStart() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(JsonObject response) {
                        JsonObject data = response.getAsJsonObject("data");
                        JsonArray results = data.getAsJsonArray("results");
                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                        // Inflated with contentLayout as parent for layout parameters, but
                        // attached only after the buttons are filled in.
                        View cardView = inflater.inflate(R.layout.card_address, contentLayout, false);
                        ((TextView) cardView.findViewById(R.id.tvAddressLabel))
                                .setText(getString(R.string.address_label, data.get("prompt").getAsString()));

                        ViewGroup flowLayout = (ViewGroup) cardView.findViewById(R.id.flowLayoutAddress);
                        Gson jsonMapper = new Gson();
                        AddressItem[] addressItems = jsonMapper.fromJson(results, AddressItem[].class);
                        for (AddressItem item : addressItems) {
                            Button button = obtainButton(item.name, flowLayout);
                            button.setOnClickListener(item.isLeaf == 0 ? nonLeafClickListener : leafClickListener);
                            // The item is stored as the tag so the click listeners can read it
                            // back from the tapped view.
                            button.setTag(item);
                            flowLayout.addView(button);
                        }
                        // The scroll view's own measured height is read before the card is added.
                        // The post defers the scroll until after the new card has been laid out,
                        // then scrolls to that y offset.
                        final int currentHeight = scrollView.getMeasuredHeight();
                        contentLayout.addView(cardView);
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.smoothScrollTo(0, currentHeight);
                            }
                        });
                    }
                }).request(Request.Method.POST,
                includeSpecial ? "address/areas" : "address/index");
    }

    /**
     * Pool of buttons taken from removed cards; obtainButton polls from it before inflating new
     * ones.
     */
    private LinkedList<Button> recycledButtons = new LinkedList<>();

    private void recycleButtons(ViewGroup layout) {
        // Iterates from the last child down, adding each button to the pool before the layout is
        // emptied.
        for (int i = layout.getChildCount() - 1; i >= 0; --i) {
            recycledButtons.add((Button) layout.getChildAt(i));
        }
        layout.removeAllViews();
    }

    private Button obtainButton(String title, ViewGroup parent) {
        Button button = recycledButtons.poll();
        if (button == null) {
            button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.item_address, parent, false);
        }
        // Pooled buttons may still carry a selected state and old text, so both are reset.
        button.setSelected(false);
        button.setText(title);
        return button;
    }

    private View.OnClickListener nonLeafClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewGroup parent = (ViewGroup) v.getParent();
            // At most one button per card is selected. The loop finds it and returns early if it
            // is the tapped button, so no reload happens; otherwise it clears that button.
            for (int i = 0, count = parent.getChildCount(); i < count; ++i) {
                View button = parent.getChildAt(i);
                if (button.isSelected()) {
                    if (button == v) {
                        return;//没有发生选择变化
                    }
                    button.setSelected(false);
                    break;
                }
            }
            // Hidden because a branch choice is not final until a leaf below it is chosen.
            confirmButton.setVisibility(View.GONE);
            collapseLevelsBelow(v);
            v.setSelected(true);
            selectedAddress = (AddressItem) v.getTag();
            String parentIndex = selectedAddress.addressId;
            // The chosen id doubles as the parent id for the next level's request.
            params.put("address_id", parentIndex);
            loadAddresses(parentIndex);
        }
    };

    private View.OnClickListener leafClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewGroup parent = (ViewGroup) v.getParent();
            for (int i = 0, count = parent.getChildCount(); i < count; ++i) {
                View button = parent.getChildAt(i);
                if (button.isSelected()) {
                    if (button == v) {
                        return;//没有发生选择变化
                    }
                    button.setSelected(false);
                    break;
                }
            }
            // Unlike the branch case, no request is made: the leaf becomes the pending selection
            // and confirm is offered.
            confirmButton.setVisibility(View.VISIBLE);
            collapseLevelsBelow(v);
            v.setSelected(true);
            selectedAddress = (AddressItem) v.getTag();
            params.put("address_id", selectedAddress.addressId);
        }
    };

    private void collapseLevelsBelow(View v) {
        // Relies on each button sitting directly in the flow layout, and the flow layout sitting
        // directly in the card root.
        View card = (View) v.getParent().getParent();
        // Walks the cards from the bottom up to the tapped card. With cards A, B and C and a tap
        // in A, C and then B are removed and their buttons pooled; a tap in C removes nothing.
        for (int i = contentLayout.getChildCount() - 1; i >= 0; --i) {
            View layout = contentLayout.getChildAt(i);
            if (layout == card) {
                break;
            }
            ViewGroup flowLayout = (ViewGroup) layout.findViewById(R.id.flowLayoutAddress);
            recycleButtons(flowLayout);
            contentLayout.removeView(layout);
        }
    }

    private void submitSelection() {
        // Requires some item to have been tapped. A branch tap also sets selectedAddress, but
        // confirm is shown only after a leaf tap.
        if (selectedAddress != null) {
            params.put("community", selectedAddress.communityName);
            params.put("full_name", selectedAddress.fullName);
            if (callback != null) {
                callback.onResponse(this, requestCode, params);
            }
        }
    }

    /**
     * Stores the map by reference, not as a copy. The title, the estate id and the result delivery
     * all depend on this call.
     */
    public void setCallback(ApiResultCallback callback, int code, Map<String, String> params) {
        this.callback = callback;
        this.requestCode = code;
        this.params = params;
    }

    public String getPageName() {
        return getClass().getName();
    }
}
