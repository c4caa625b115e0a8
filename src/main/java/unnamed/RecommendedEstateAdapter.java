/*
 * Recycler adapter for a single flow layout that shows either a locating status button or one
 * button per recommended estate. Every view holder it creates wraps the same estateContainer,
 * which is detached from its old parent each time. Content therefore changes directly through
 * setLocateState and setAddresses, not in onBindViewHolder. Both of those use estateContainer, so
 * createViewHolder must have run before either is called. Clicks on the status button report the
 * current locate state; clicks on an estate button report its AddressItem.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

import com.velnotix.neighborhood.R;

import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class RecommendedEstateAdapter extends BaseRecyclerAdapter<RecommendedEstateAdapter.EstateViewHolder, CommunityLabel> {
	public enum LocateState {
		LOCATING, PERMISSION_DENIED, SUCCESS, FAILED, ESTATE_BLANK
	}

	/**
	 * Starts as LOCATING, matching the status button, which is created disabled with the locating
	 * text.
	 */
	private LocateState locateState = LocateState.LOCATING;
	private Button locatingButton;
	private FlowLayout estateContainer;
	private Context context;
	private LocateStateListener locateStateListener;
	private AddressSelectListener addressListener;

	public void setLocateStateListener(LocateStateListener locateStateListener) {
		this.locateStateListener = locateStateListener;
	}

	public void setAddressListener(AddressSelectListener addressListener) {
		this.addressListener = addressListener;
	}

	public RecommendedEstateAdapter(Context context, CommunityLabel data) {
		super(data);
		this.context = context;
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_recommended_estate;
	}

	@Override
	public EstateViewHolder createViewHolder(final AdapterContext context, LayoutInflater inflater, ViewGroup parent) {
		if (locatingButton == null) {
			// Created only once. It stays disabled while locating, so it can only be clicked in
			// the states where setButtonState enables it.
			locatingButton = createAddressButton(this.context.getString(R.string.estate_locating));
			locatingButton.setEnabled(false);
			locatingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (locateStateListener != null) {
						locateStateListener.onLocateStateChanged(locateState);
					}
				}
			});
		}
		if (estateContainer == null) {
			estateContainer = (FlowLayout) inflater.inflate(getLayoutId(), parent, false);
		} else {
			// 复用同一个容器，先从旧的父布局中移除
			ViewParent p = estateContainer.getParent();
			if (p != null && p instanceof ViewGroup) {
				((ViewGroup) p).removeView(estateContainer);
			}
		}
		// The status button is re-added only when the container is empty, for example on first
		// creation or after setAddresses with an empty array.
		if (estateContainer.getChildCount() == 0) {
			estateContainer.addView(locatingButton);
		}
		return new EstateViewHolder(estateContainer, context);
	}

	@Override
	public void onBindViewHolder(AdapterContext context, EstateViewHolder holder, int position, List payloads) {

	}

	@Override
	public boolean equals(Object o) {
		return o == this;
	}

	/**
	 * PERMISSION_DENIED, FAILED and ESTATE_BLANK change the button text and enable the button.
	 * SUCCESS removes the button from the container without changing its text or enabled flag.
	 */
	public void setLocateState(LocateState state) {
		locateState = state;
		switch (state) {
			case LOCATING:
				setButtonState(R.string.estate_locating, false);
				break;
			case PERMISSION_DENIED:
				setButtonState(R.string.estate_locate_permission_denied, true);
				break;
			case SUCCESS:
				estateContainer.removeView(locatingButton);
				break;
			case FAILED:
				setButtonState(R.string.estate_locate_failed, true);
				break;
			case ESTATE_BLANK:
				setButtonState(R.string.estate_locate_result_blank, true);
				break;
		}
	}

	private void setButtonState(int textRes, boolean enable) {
		locatingButton.setText(textRes);
		locatingButton.setEnabled(enable);
	}

	public void setAddresses(AddressItem[] addresses) {
		// Clears everything, the status button included, so the estate buttons replace it.
		estateContainer.removeAllViews();
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (addressListener != null) {
					// The clicked button's tag holds the AddressItem it was created for.
					addressListener.onAddressSelected((AddressItem) v.getTag());
				}
			}
		};
		for (AddressItem address : addresses) {
			Button button = createAddressButton(address.getName());
			button.setTag(address);
			button.setOnClickListener(listener);
			estateContainer.addView(button);
		}
	}

	private Button createAddressButton(String text) {
		// Inflated against estateContainer for its layout parameters but not attached; the caller
		// adds the button.
		Button result = (Button) LayoutInflater.from(context).inflate(R.layout.item_address, estateContainer, false);
		result.setText(text);
		return result;
	}

	public static interface LocateStateListener {
		void onLocateStateChanged(LocateState state);
	}

	class EstateViewHolder extends BaseViewHolder{

		public EstateViewHolder(View v, AdapterContext context) {
			super(v, context);
		}
	}

	public interface AddressSelectListener {
		void onAddressSelected(AddressItem item);
	}
}
