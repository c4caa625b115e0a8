/*
 * Runs the sign-up screen for a community topic and branches on `topic.subdivisionType`: types 1–3
 * sign up participants at a per-person fee, while types 4–6 order quantities of listed products.
 * `setupViews` sets labels per type, and then `loadTopicDetail` fetches the server rules (limits,
 * fee, stock, required participant fields), followed by `loadFrequentContacts`, which pre-fills
 * participant forms. `onParticipate` validates the forms and calls `submitSignUp`. When payment is
 * needed, `payWithAlipay` or `payWithWeChat` follows, and `checkPaymentResult` polls the server
 * until the order settles, ending in `openDealActivity` or a retry dialog. The `submitting` flag
 * and the `participationId` returned by sign-up are shared by every step after the tap.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.fragment.AddressFragment;
import com.velnotix.neighborhood.ui.fragment.EstateFragment;
import com.velnotix.neighborhood.ui.fragment.EstateFragmentWithViews;
import com.velnotix.neighborhood.ui.view.LoadingDialog;
import com.velnotix.neighborhood.ui.view.ParticipantInfoView;
import com.velnotix.neighborhood.ui.view.QuantityPicker;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.ApiResultCallback;
import unnamed.BaseRequestBuilder;
import unnamed.ContactAddress;
import unnamed.Goods;
import unnamed.Topic;
import unnamed.UserPrefs;
import unnamed.WeChatApiHelper;

/**
 * AndroidAnnotations generates a subclass that injects the views below and routes the annotated
 * callbacks. It also acts as the WeChat pay callback and as the `ApiResultCallback` that receives
 * selections from the estate and address fragments.
 */
@EActivity(R.layout.activity_participation)
public class ParticipationActivity extends BaseActivity2 implements WeChatApiHelper.PayCallback, ApiResultCallback {

	@ViewById(R.id.clRoot)
	protected CoordinatorLayout rootLayout;
	@ViewById(R.id.toolbarParticipation)
	protected Toolbar toolbar;
	@ViewById(R.id.llContent)
	protected LinearLayout contentLayout;
	@ViewById(R.id.tvFeeLabel)
	protected TextView feeLabel;
	@ViewById(R.id.tvFee)
	protected TextView feeText;
	@ViewById(R.id.tvParticipantQuantityLabel)
	protected TextView quantityLabel;
	@ViewById(R.id.quantityPickerParticipant)
	protected QuantityPicker quantityPicker;
	@ViewById(R.id.tvFull)
	protected TextView fullText;
	@ViewById(R.id.tvParticipantLabel)
	protected TextView participantLabel;
	@ViewById(R.id.llParticipant)
	protected LinearLayout participantLayout;
	@ViewById(R.id.tvPaymentLabel)
	protected TextView paymentLabel;
	@ViewById(R.id.rgPayment)
	protected RadioGroup paymentGroup;
	@ViewById(R.id.llTotalFee)
	protected LinearLayout totalFeeLayout;
	@ViewById(R.id.tvTotalFee)
	protected TextView totalFeeText;
	@ViewById(R.id.btnParticipate)
	protected Button participateButton;

	@Pref
	protected UserPrefs prefs;

	/**
	 * Read from the launching intent in `loadTopicFromIntent`, which runs before any view setup,
	 * so every later method can rely on it being set.
	 */
	private Topic topic;
	/**
	 * Field codes from the server's `require_fields`: 1 name, 2 telephone, 3 identity card, 4
	 * address, as `onParticipate` reads them. It stays null until `loadTopicDetail` succeeds,
	 * which is why listeners check it for null.
	 */
	private int[] requiredFields;
	/**
	 * When true, each participant needs a form of their own, so the number of forms follows the
	 * quantity picker. When false, the first form alone is sent.
	 */
	private boolean extraInfoRequired;
	/**
	 * Contacts kept after filtering in `loadFrequentContacts`; the entry at index i pre-fills the
	 * participant form at position i.
	 */
	private ContactAddress[] frequentContacts;
	/**
	 * Position of the participant form being bound. It must match that form's child index in
	 * `participantLayout` so `bindFrequentContact` picks the matching contact.
	 */
	private int participantIndex;
	/**
	 * Holds the per-participant fee parsed from the server's `fee`, not a sum; the shown total is
	 * this value times the picker quantity.
	 */
	private BigDecimal totalFee;
	private boolean paymentRequired;
	/**
	 * Sign-up id returned by the server. Every payment request, payment query, seat cancellation
	 * and the deal screen use it.
	 */
	private int participationId;
	/**
	 * Guards against a second submission while one is in flight; every early return and every
	 * error path resets it to false.
	 */
	private boolean submitting;
	private LoadingDialog loadingDialog;
	/**
	 * Product list for types 4–6 only. Entry i must stay aligned with child i of `contentLayout`,
	 * because prices, stock and pickers are looked up by that index.
	 */
	private List<Goods> products;
	/**
	 * Remembers which participant form started an address or common-contact pick, so the result
	 * from the fragment or activity lands in that form.
	 */
	private ParticipantInfoView currentParticipantView;
	private ParticipantInfoView.ParticipantInfoCallback participantInfoCallback = new ParticipantInfoView.ParticipantInfoCallback() {

		// Opens the estate picker as a fragment with selection request code 1. Its result arrives
		// in `onResponse`, which then chains to the address picker.
		@Override
		public void onAddressClick(ParticipantInfoView participantInfoView) {
			currentParticipantView = participantInfoView;
			EstateFragment estateFragment = new EstateFragmentWithViews();
			Bundle arguments = new Bundle(1);
			arguments.putString("header_content",
					getString(R.string.participation_participant_info_estate_introduction));
			estateFragment.setArguments(arguments);
			estateFragment.setSelectionListener(ParticipationActivity.this, 1, new HashMap<String, String>());
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.flContainer, estateFragment)
					.addToBackStack(EstateFragment.class.getName())
					.commit();
		}

		// Opens the common participant editor with request code 1; the chosen info returns through
		// `onParticipantInfoResult`.
		@Override
		public void onCommonParticipantClick(ParticipantInfoView participantInfoView, int infoId) {
			currentParticipantView = participantInfoView;
			Intent intent = new Intent(ParticipationActivity.this, CommonParticipantInfoActivity_.class)
					.putExtra("common_participant_info_id", infoId);
			startActivityForResult(intent, 1);
		}
	};

	/**
	 * Runs after injection and before `setupViews`, so `topic` is available when the views are
	 * configured.
	 */
	@AfterInject
	protected void loadTopicFromIntent() {
		topic = getIntent().getParcelableExtra("topic");
	}

	@AfterViews
	protected void setupViews() {
		loadingDialog = new LoadingDialog(this);
		// Cancelling the initial loading dialog abandons the whole screen with `RESULT_CANCELED`.
		// `submitSignUp` and `checkPaymentResult` make the dialog non-cancelable so this cannot
		// happen mid-payment.
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		// Types 1 and 2 share the activity wording, and type 3 uses lightning-deal wording. Any
		// other value keeps the layout's default texts.
		switch (topic.subdivisionType) {
			case 1:
			case 2:
				toolbar.setTitle(R.string.participation_activity);
				feeLabel.setText(R.string.participation_fee_label);
				quantityLabel.setText(R.string.participation_participant_quantity_label);
				participateButton.setText(R.string.participation_participate_button);
				break;
			case 3:
				toolbar.setTitle(R.string.participation_lightning_deal_activity);
				feeLabel.setText(R.string.participation_lightning_deal_fee_label);
				quantityLabel.setText(R.string.participation_lightning_deal_quantity_label);
				participateButton.setText(R.string.participation_lightning_deal_participate_button);
				break;
			// Types 4 and 5 have no break, so after setting the group-buying texts they fall into
			// the type 6 branch and also load the product list.
			case 4:
			case 5:
				toolbar.setTitle(R.string.participation_group_buying_activity);
				participantLabel.setText(R.string.participation_group_buying_info_label);
				participateButton.setText(R.string.participation_group_buying_participate_button);
			// The products replace the layout's original content, so child indices of
			// `contentLayout` line up with `products` from here on.
			case 6:
				products = getIntent().getParcelableArrayListExtra("products");
				contentLayout.removeAllViews();
				populateProducts();
				break;
		}
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// The detail request is sent only after the labels and product rows exist, because its
		// success handler updates those views in place.
		loadTopicDetail();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up button pops a fragment when the estate or address picker is showing. With
				// an empty back stack, the switch falls into default and the superclass handles
				// it.
				if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
					onBackPressed();
					return true;
				}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Inflates one row per product in list order, which keeps row i matched to `products` entry i.
	 * Each row's picker is capped at that product's stock and refreshes the total on every change.
	 */
	private void populateProducts() {
		for (Goods product : products) {
			View productView = LayoutInflater
					.from(this)
					.inflate(R.layout.item_participation_group_buying_product, contentLayout, false);
			TextView productText = (TextView) productView.findViewById(R.id.tvProduct);
			productText.setText(product.name);
			TextView priceText = (TextView) productView.findViewById(R.id.tvPrice);
			priceText.setText(getString(R.string.currency_symbol, product.price));
			TextView originalPriceText = (TextView) productView.findViewById(R.id.tvOriginalPrice);
			// Adds a strike-through flag to the existing paint flags so the original price shows
			// crossed out without losing other text styling.
			originalPriceText.setPaintFlags(originalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			originalPriceText.setText(product.originalPrice);
			QuantityPicker productQuantityPicker = (QuantityPicker) productView
					.findViewById(R.id.quantityPickerProductCategory);
			productQuantityPicker.setMaxQuantity(product.stock);
			productQuantityPicker.setOnQuantityChangedListener(new QuantityPicker.QuantityChangeListener() {
				@Override
				public void onQuantityChanged(int previousQuantity, int quantity) {
					totalFeeText.setText(totalPrice().toPlainString());
				}
			});
			contentLayout.addView(productView);
		}
		// Sets the initial total; with all pickers at their starting quantity this is whatever
		// `totalPrice` sums from them.
		totalFeeText.setText(totalPrice().toPlainString());
	}

	/**
	 * Greys out a product row and swaps its quantity picker for the sold-out label. `INVISIBLE`
	 * keeps the picker's space so the row layout does not shift.
	 */
	private void markSoldOut(View productView) {
		productView.findViewById(R.id.tvProduct).setEnabled(false);
		productView.findViewById(R.id.tvPrice).setEnabled(false);
		productView.findViewById(R.id.tvOriginalPrice).setEnabled(false);
		productView.findViewById(R.id.quantityPickerProductCategory).setVisibility(View.INVISIBLE);
		productView.findViewById(R.id.tvSellout).setVisibility(View.VISIBLE);
	}

	/**
	 * Loads the sign-up rules for the topic. On a non-OK status or a closed sign-up, the screen
	 * finishes rather than showing a form it cannot submit.
	 */
	private void loadTopicDetail() {
		HashMap<String, String> params = new HashMap<>();
		params.put("topic_id", String.valueOf(topic.topicId));
		loadingDialog.show();
		// Overrides status handling so a server status error also closes the screen with
		// `RESULT_CANCELED`, after the base handling has run.
		new ApiRequest(this) {
			@Override
			protected void handleStatusError(int status, JsonObject data, String errorMessage) {
				super.handleStatusError(status, data, errorMessage);
				setResult(RESULT_CANCELED);
				finish();
			}
		}
				.setParams(params)
				.setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {

					// The loading dialog shown before the request is dismissed in this callback.
					@Override
					public void onStart() {
						loadingDialog.dismiss();
					}

					@Override
					public void onSuccess(JsonObject response) {
						JsonObject data = response.getAsJsonObject("data");
						// For type 6 and above, the title, button and participant label come from
						// the server's `status_text` instead of string resources.
						if (topic.subdivisionType >= 6) {
							JsonObject statusText = data.getAsJsonObject("status_text");
							ActionBar actionBar = getSupportActionBar();
							if (actionBar != null) {
								actionBar.setTitle(statusText.get("pay_title").getAsString());
							}
							participateButton.setText(statusText.get("sign_up").getAsString());
							participantLabel.setText(statusText.get("pay_tips").getAsString());
						}
						// Only `sign_up_status` 1 lets the user continue; any other value finishes
						// with `RESULT_FIRST_USER`.
						if (data.get("sign_up_status").getAsInt() == 1) {
							paymentRequired = data.get("payment").getAsBoolean();
							if (paymentRequired) {
								paymentLabel.setVisibility(View.VISIBLE);
								paymentGroup.setVisibility(View.VISIBLE);
								totalFeeLayout.setVisibility(View.VISIBLE);
							}
							requiredFields = new Gson().fromJson(data.getAsJsonArray("require_fields"), int[].class);
							// No required fields means there is no participant form to fill, so
							// the participant label is hidden.
							participantLabel.setVisibility(requiredFields.length == 0 ? View.GONE : View.VISIBLE);
							extraInfoRequired = data.get("require_extra_info").getAsBoolean();

							// Types other than 4, 5 and 6 count participants with a fixed fee; the
							// else branch handles product-based types.
							if (topic.subdivisionType != 4
									&& topic.subdivisionType != 5
									&& topic.subdivisionType != 6) {
								int maxParticipantQuantity, participantLimit;
								// A user limit of 0 means no per-user limit and falls back to the
								// overall maximum. For example, with max 50 and 47 already signed
								// up, the limit becomes min(50 − 47, 50) = 3. When both are 0 the
								// result is 0, which the picker treats as unlimited.
								participantLimit = data.get("user_sign_up_limit").getAsInt();
								maxParticipantQuantity = data.get("max_sign_up").getAsInt();
								if (participantLimit == 0) {
									participantLimit = maxParticipantQuantity;
								}
								if (maxParticipantQuantity > 0) {
									participantLimit = Math.min(maxParticipantQuantity - data
											.get("count_sign_up")
											.getAsInt(), participantLimit);
								}
								// Zero or negative remaining capacity is shown as an uncapped
								// picker (`Integer.MAX_VALUE`) rather than a cap of zero.
								quantityPicker.setMaxQuantity(participantLimit <= 0 ? Integer.MAX_VALUE
										: participantLimit);
								String fee = data.get("fee").getAsString();
								totalFee = new BigDecimal(fee);
								SpannableString feeContent;
								// A non-zero fee is shown formatted with its total. For example, a
								// fee of "12.50" with quantity 3 gives 37.50. A zero fee is
								// replaced by the "free" text.
								if (totalFee.compareTo(new BigDecimal(0)) != 0) {
									feeContent = new SpannableString(getString(R.string.participation_fee, fee));
									totalFeeText.setText(calculateFee(totalFee, quantityPicker.getQuantity())
											.toPlainString());
								} else {
									fee = getString(R.string.participation_fee_free);
									feeContent = new SpannableString(fee);
								}
								// Finds the fee (or the free text) inside the displayed string and
								// colors just that span in the primary color.
								int feeStart = feeContent.toString().indexOf(fee);
								feeContent.setSpan(new ForegroundColorSpan(ContextCompat.getColor(
										ParticipationActivity.this, R.color.app_primary_color)), feeStart,
										feeStart + fee.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								feeText.setText(feeContent);

								// Recomputes the total only when payment is shown. It adds or
								// removes participant forms by the change in quantity only when
								// each participant needs their own form.
								quantityPicker.setOnQuantityChangedListener(new QuantityPicker.QuantityChangeListener() {

											@Override
											public void onQuantityChanged(int previousQuantity, int quantity) {
												if (paymentRequired) {
													totalFeeText.setText(calculateFee(totalFee, quantity)
															.toPlainString());
												}
												if (requiredFields != null
														&& requiredFields.length > 0
														&& extraInfoRequired) {
													adjustParticipantViews(quantity - previousQuantity);
												}
											}
										});
							} else {
								// Merges fresh server data into the local products by id. A server
								// item with no local match is ignored, and a matched local index j
								// also addresses row j of `contentLayout`.
								Goods[] goods = new Gson().fromJson(data
										.getAsJsonArray("goods"), Goods[].class);
								for (int i = 0; i < goods.length; i++) {
									Goods[] finalProducts = goods;
									int j = 0, count = ParticipationActivity.this.products.size();
									while (j < count) {
										if (finalProducts[i].id == ParticipationActivity.this.products.get(j).id) {
											if (!TextUtils.equals(finalProducts[i].price, ParticipationActivity.this
													.products.get(j).price)) {
												ParticipationActivity.this.products.get(j).price = finalProducts[i].price;
												((TextView) contentLayout.getChildAt(j).findViewById(R.id.tvPrice))
														.setText(getString(R.string.currency_symbol,
																ParticipationActivity.this.products.get(j).price));
											}
											if (!TextUtils.equals(finalProducts[i].originalPrice, ParticipationActivity.this
													.products.get(j).originalPrice)) {
												ParticipationActivity.this.products.get(j).originalPrice = finalProducts[i].originalPrice;
												((TextView) contentLayout.getChildAt(j)
														.findViewById(R.id.tvOriginalPrice)).setText(ParticipationActivity.this
														.products.get(j).originalPrice);
											}
											// Zero stock marks the row sold out but leaves the
											// stored stock unchanged, so `totalPrice` and
											// `onParticipate` still see the old value.
											if (finalProducts[i].stock == 0) {
												markSoldOut(contentLayout.getChildAt(j));
											} else if (finalProducts[i].stock != ParticipationActivity.this.products
													.get(j).stock) {
												ParticipationActivity.this.products.get(j).stock = finalProducts[i].stock;
												((QuantityPicker) contentLayout.getChildAt(j)
														.findViewById(R.id.quantityPickerProductCategory))
														.setMaxQuantity(ParticipationActivity.this.products.get(j).stock);
											}
											break;
										} else {
											j++;
										}
									}
								}
								// Recomputed after the merge, because prices may have changed.
								totalFeeText.setText(totalPrice().toPlainString());
								// Only type 4 with exactly one product links the product picker to
								// the participant picker. Other product types leave the
								// participant count at its picker's own value.
								if (topic.subdivisionType == 4
										&& goods.length == 1) {
									// The single product's quantity drives the participant quantity
									((QuantityPicker) contentLayout.getChildAt(0).findViewById(
											R.id.quantityPickerProductCategory))
											.setOnQuantityChangedListener(new QuantityPicker.QuantityChangeListener() {
												@Override
												public void onQuantityChanged(int previousQuantity, int quantity) {
													totalFeeText.setText(totalPrice().toPlainString());
													quantityPicker.setQuantity(quantity);
												}
											});
									// For this single-product case, the participant picker only
									// resizes the forms, since the fee now comes from
									// `totalPrice`.
									quantityPicker.setOnQuantityChangedListener(new QuantityPicker
											.QuantityChangeListener() {
										@Override
										public void onQuantityChanged(int previousQuantity, int quantity) {
											if (requiredFields != null
													&& requiredFields.length > 0
													&& extraInfoRequired) {
												adjustParticipantViews(quantity - previousQuantity);
											}
										}
									});
								}
							}

							// The first participant form is taken from the layout as child 0;
							// further forms are created only by `adjustParticipantViews`.
							ParticipantInfoView firstParticipant = (ParticipantInfoView) participantLayout
									.getChildAt(0);
							firstParticipant.setRequiredInfo(requiredFields);
							firstParticipant.setParticipantInfoCallback(participantInfoCallback);

							// Contacts are fetched after `requiredFields` is set, because the
							// filter in `loadFrequentContacts` depends on it.
							loadFrequentContacts();
						} else {
							setResult(RESULT_FIRST_USER);
							finish();
						}
					}
				})
				.request(Request.Method.POST, "community/topic/id");
	}

	/**
	 * Fetches the user's frequent contacts and pre-fills the existing participant forms. Forms
	 * added later are pre-filled through `adjustParticipantViews`.
	 */
	private void loadFrequentContacts() {
		new ApiRequest(this)
				.setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
					@Override
					public void onStart() {
						// Do nothing
					}

					@Override
					public void onSuccess(JsonObject data) {
						frequentContacts = new Gson().fromJson(data.getAsJsonObject("data").getAsJsonArray("results"), ContactAddress[].class);
						ArrayList<ContactAddress> validContacts = new ArrayList<>();
						for (ContactAddress contact : frequentContacts) {
							// Keeps only contacts where `hasAnyFilledField(requiredFields)` holds,
							// so the array can hold fewer entries than the server returned.
							if (contact.hasAnyFilledField(requiredFields)) {
								validContacts.add(contact);
							}
						}
						frequentContacts = new ContactAddress[validContacts.size()];
						for (int i = 0; i < frequentContacts.length; i++) {
							frequentContacts[i] = validContacts.get(i);
						}
						// Sets `participantIndex` to each child position before binding, so form i
						// gets contact i. It ends at the last form's index, the base from which
						// `adjustParticipantViews` counts upward.
						for (int i = 0, count = participantLayout.getChildCount(); i < count; i++) {
							participantIndex = i;
							bindFrequentContact((ParticipantInfoView) participantLayout.getChildAt(i));
						}
					}
				})
				.request(Request.Method.POST, "community/frequentContact/index");
	}

	/**
	 * Multiplies as `BigDecimal` so money keeps its decimal scale; for example 12.50 × 3 gives
	 * 37.50.
	 */
	private BigDecimal calculateFee(BigDecimal price, int quantity) {
		return price.multiply(new BigDecimal(quantity));
	}

	/**
	 * Sums price × picked quantity for products with stock above zero, reading each quantity from
	 * the row at the same index. For example, 9.90 × 2 plus 5 × 1 gives 24.80.
	 */
	private BigDecimal totalPrice() {
		BigDecimal totalPrice = new BigDecimal(0);
		for (int i = 0, productCount = products.size(); i < productCount; i++) {
			if (products.get(i).stock > 0) {
				totalPrice = totalPrice
						.add(new BigDecimal(products.get(i).price)
								.multiply(new BigDecimal(
										((QuantityPicker) contentLayout
												.getChildAt(i)
												.findViewById(R.id.quantityPickerProductCategory))
												.getQuantity())));
			}
		}
		return totalPrice;
	}

	/**
	 * A positive difference appends that many forms, each bound to the next contact. A negative
	 * difference removes forms from the end; for example, with 5 forms and a difference of −2,
	 * indices 4 and 3 are removed.
	 */
	private void adjustParticipantViews(int difference) {
		if (difference > 0) {
			for (int i = 0; i < difference; i++) {
				ParticipantInfoView participantInfoView = new ParticipantInfoView(this);
				// Incremented before binding so the new form's index equals its child position
				// once added.
				participantIndex++;
				participantInfoView.setRequiredInfo(requiredFields);
				participantInfoView.setParticipantInfoCallback(participantInfoCallback);
				bindFrequentContact(participantInfoView);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.topMargin = getResources().getDimensionPixelSize(
						R.dimen.participation_content_vertical_interval);
				participantLayout.addView(participantInfoView,
						layoutParams);
			}
		} else {
			for (int i = participantLayout.getChildCount() - 1, count = participantLayout.getChildCount() + difference; i >= count; i--) {
				participantLayout.removeViewAt(i);
			}
			// Moves the index back by the number of removed forms, keeping it at the last
			// remaining form.
			participantIndex += difference;
		}
	}

	/**
	 * Binds only when contacts are loaded and one exists at this position; otherwise the form
	 * stays empty.
	 */
	private void bindFrequentContact(ParticipantInfoView participantInfoView) {
		if (frequentContacts != null && participantIndex < frequentContacts.length) {
			participantInfoView.fillInfo(frequentContacts[participantIndex], false);
		}
	}

	/**
	 * Result of the common participant editor started with request code 1. It is applied only on
	 * `RESULT_OK` and only when a form started the pick.
	 */
	@OnActivityResult(1)
	protected void onParticipantInfoResult(int resultCode, @OnActivityResult.Extra("participant_info") ContactAddress
			participantInfo) {
		if (resultCode == RESULT_OK && currentParticipantView != null) {
			currentParticipantView.setParticipantInfo(participantInfo);
		}
	}

	/**
	 * Code 1 comes from the estate picker and replaces it with the address picker, forwarding the
	 * selection parameters under code 2. Code 2 carries the final address into the current form.
	 */
	@Override
	public void onResponse(ApiResponse response, int request, Map<String, String> requestParams) {
		switch (request) {
			case 1:
				AddressFragment addressFragment = new AddressFragment();
				Bundle arguments = new Bundle(1);
				arguments.putBoolean("arg_include_special_address", true);
				addressFragment.setArguments(arguments);
				addressFragment.setCallback(this, 2, requestParams);
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.flContainer, addressFragment)
						.addToBackStack(AddressFragment.class.getName())
						.commit();
				break;
			case 2:
				currentParticipantView.updateAddress(requestParams.get("address_id"), requestParams.get("full_name"));
				// Pops back to and including the estate picker, removing both picker fragments in
				// one step.
				getSupportFragmentManager().popBackStack(EstateFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				break;
		}
	}

	@Override
	public String getPageId() {
		return "10005";
	}

	@Click(R.id.btnParticipate)
	protected void onParticipate() {
		// Ignores taps while a submission is running.
		if (!submitting) {
			submitting = true;
			HashMap<String, String> params = new HashMap<>();
			// For product types, every product with non-zero stock is sent with its picked
			// quantity as JSON in `goods`, including quantity zero.
			if (topic.subdivisionType == 4
					|| topic.subdivisionType == 5
					|| topic.subdivisionType == 6) {
				JsonArray goods = new JsonArray();
				for (int i = 0, count = products.size(); i < count; i++) {
					Goods product = products.get(i);
					if (product.stock != 0) {
						JsonObject goodsItem = new JsonObject();
						goodsItem.addProperty("goods_id", product.id);
						goodsItem.addProperty("quantity", ((QuantityPicker) contentLayout
								.getChildAt(i).findViewById(R.id.quantityPickerProductCategory)).getQuantity());
						goods.add(goodsItem);
					}
				}
				params.put("goods", goods.toString());
			}
			int participantQuantity = quantityPicker.getQuantity();
			if (requiredFields != null && requiredFields.length > 0) {
				// When each participant needs a form and the counts differ, this tap only adds or
				// removes forms and returns. The user fills the new forms and taps again to
				// submit.
				if (extraInfoRequired && participantQuantity != participantLayout.getChildCount()) {
					adjustParticipantViews(participantQuantity - participantLayout.getChildCount());
					submitting = false;
					return;
				} else {
					// Builds one member object per form. The first empty required field shows a
					// hint and aborts the whole submission.
					JsonArray members = new JsonArray();
					for (int i = 0, count = participantLayout.getChildCount(); i < count; i++) {
						JsonObject member = new JsonObject();
						ParticipantInfoView participantInfoView = (ParticipantInfoView) participantLayout.getChildAt
								(i);
						for (int requiredField : requiredFields) {
							switch (requiredField) {
								case 1:
									String name = participantInfoView.getName();
									if (TextUtils.isEmpty(name)) {
										Toast.makeText(ParticipationActivity.this,
												R.string.participation_require_name_hint,
												Toast.LENGTH_SHORT).show();
										submitting = false;
										return;
									}
									member.addProperty("real_name", name);
									break;
								case 2:
									String telephone = participantInfoView.getTelephone();
									if (TextUtils.isEmpty(telephone)) {
										Toast.makeText(ParticipationActivity.this,
												R.string.participation_require_tel_hint,
												Toast.LENGTH_SHORT).show();
										submitting = false;
										return;
									}
									member.addProperty("telephone", telephone);
									break;
								case 3:
									String identityCard = participantInfoView.getIdentityCard();
									if (TextUtils.isEmpty(identityCard)) {
										Toast.makeText(ParticipationActivity.this,
												R.string.participation_require_identity_card_hint,
												Toast.LENGTH_SHORT).show();
										submitting = false;
										return;
									}
									member.addProperty("identity_no", identityCard);
									break;
								case 4:
									// An address counts only when the form holds an address id;
									// the room detail is sent only if it is non-empty.
									if (participantInfoView.hasAddressId()) {
										member.addProperty("address_id", participantInfoView.getAddressId());
										member.addProperty("address_full_name", participantInfoView.getFullAddress());
										if (!participantInfoView.getDetailAddress().isEmpty()) {
											member.addProperty("room", participantInfoView.getDetailAddress());
										}
									} else {
										Toast.makeText(ParticipationActivity.this,
												R.string.participation_require_address_hint,
												Toast.LENGTH_SHORT).show();
										submitting = false;
										return;
									}
									break;
							}
						}
						members.add(member);
					}
					params.put("members", members.toString());
				}
			}
			// The topic id and participant count are always sent, even when there are no required
			// fields and no member list.
			params.put("topic_id", String.valueOf(topic.topicId));
			params.put("member_count", String.valueOf(participantQuantity));
			submitSignUp(params);
		}
	}

	/**
	 * Chooses the paid or free sign-up endpoint. On success it continues to payment or straight to
	 * the deal screen, and the dialog is made non-cancelable so the screen cannot close
	 * mid-request.
	 */
	private void submitSignUp(HashMap<String, String> params) {
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		quantityPicker.setEnabled(false);
		String endpoint;
		if (paymentRequired) {
			endpoint = "community/topic/signUpPaymentTopic";
		} else {
			endpoint = "community/topic/signUp";
		}
		// Handles server status errors by updating the screen to the new state, after setting
		// `RESULT_FIRST_USER` and clearing `submitting`.
		new ApiRequest(this) {
			@Override
			protected void handleStatusError(int status, JsonObject data, String errorMessage) {
				super.handleStatusError(status, data, errorMessage);
				submitting = false;
				setResult(RESULT_FIRST_USER);
				switch (status) {
					// Statuses 2 and 14 show the sign-up as full or sold out, hide the picker and
					// disable the button.
					case 2:
					case 14:
						topic.ownerLevel = 2;
						quantityPicker.setVisibility(View.INVISIBLE);
						if (topic.subdivisionType == 1
								|| topic.subdivisionType == 2) {
							fullText.setText(R.string.participation_detail_activity_full);
						} else if (topic.subdivisionType == 3) {
							fullText.setText(R.string.participation_lightning_deal_product_sellout);
						}
						fullText.setVisibility(View.VISIBLE);
						participateButton.setEnabled(false);
						break;
					// Status 6 sets `ownerLevel` to 3 and closes the screen.
					case 6:
						topic.ownerLevel = 3;
						finish();
						break;
					// Status 8 carries remaining stock per product. Each matching product is
					// marked sold out or re-capped, and then the button is disabled if no product
					// has stock left.
					case 8: {
						JsonArray results = data.getAsJsonObject("data").getAsJsonArray("results");
						for (int i = 0, count = results.size(); i < count; i++) {
							JsonObject result = results.get(i).getAsJsonObject();
							boolean isAllSoldOut = true;
							int goodsId = result.get("goods_id").getAsInt();
							for (int j = 0, goodsCount = products.size(); j < goodsCount; j++) {
								if (goodsId == products.get(j).id) {
									products.get(j).stock = result.get("residual_quantity").getAsInt();
									if (products.get(j).stock == 0) {
										markSoldOut(contentLayout.getChildAt(j));
									} else {
										isAllSoldOut = false;
										((QuantityPicker) contentLayout
												.getChildAt(j)
												.findViewById(R.id.quantityPickerProductCategory))
												.setMaxQuantity(products
														.get(j).stock);
									}
									break;
								}
							}
							// Disables the button when no product has stock left.
							for (Goods product : products) {
								if (product.stock != 0) {
									isAllSoldOut = false;
								}
							}
							if (isAllSoldOut) {
								participateButton.setEnabled(false);
							}
						}
						totalFeeText.setText(totalPrice().toPlainString());
						break;
					}
					// Status 12 tightens the participant picker to the server's per-user limit.
					case 12: {
						JsonObject result = data.getAsJsonObject("data");
						quantityPicker.setMaxQuantity(result.get("user_sign_up_limit").getAsInt());
						break;
					}
				}
			}
		}
				.setParams(params)
				.setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
					// Re-enables the quantity picker that was disabled while the request was
					// pending.
					@Override
					public void onStart() {
						loadingDialog.dismiss();
						quantityPicker.setEnabled(true);
					}

					@Override
					public void onSuccess(JsonObject response) {
						JsonObject data = response.getAsJsonObject("data");
						participationId = data.get("participate_id").getAsInt();
						if (paymentRequired) {
							// The checked radio button chooses the payment channel. If neither
							// button is checked, nothing further happens and `submitting` stays
							// true.
							switch (paymentGroup.getCheckedRadioButtonId()) {
								case R.id.rbAliPay:
									payWithAlipay();
									break;
								case R.id.rbWeChatPay:
									payWithWeChat();
									break;
							}
						} else {
							openDealActivity();
						}
					}

					@Override
					public void onError(VolleyError error) {
						submitting = false;
					}
				})
				.request(Request.Method.POST, endpoint);
	}

	/**
	 * Asks the server for a signed Alipay order string and passes it to the Alipay SDK on a
	 * background thread, since `PayTask.pay` blocks. The SDK's result string is not used; the
	 * outcome is confirmed by polling the server with payment type 1.
	 */
	private void payWithAlipay() {
		HashMap<String, String> params = new HashMap<>();
		params.put("participate_id", participationId + "");
		loadingDialog.show();
		new ApiRequest(this)
				.setParams(params)
				.setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
					@Override
					public void onStart() {
						loadingDialog.dismiss();
					}

					@Override
					public void onSuccess(JsonObject response) {
						new AsyncTask<String, Void, String>() {
							@Override
							protected String doInBackground(String... params) {
								PayTask alipay = new PayTask(ParticipationActivity.this);
								return alipay.pay(params[0], true);
							}

							@Override
							protected void onPostExecute(String s) {
								onPayFinished(s);
							}

							protected void onPayFinished(String result) {
								checkPaymentResult(1);
							}
						}.execute(response.get("data").getAsString());
					}

					@Override
					public void onError(VolleyError error) {
						submitting = false;
					}
				})
				.request(Request.Method.POST, "community/topic/paySign");
	}

	/**
	 * Builds a WeChat `PayReq` from the server's signed fields and hands it to the WeChat helper.
	 * The outcome comes back through `onPayResult`.
	 */
	private void payWithWeChat() {
		HashMap<String, String> params = new HashMap<>();
		params.put("participate_id", String.valueOf(participationId));
		loadingDialog.show();
		new ApiRequest(this)
				.setParams(params)
				.setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
					@Override
					public void onStart() {
						loadingDialog.dismiss();
					}

					@Override
					public void onSuccess(JsonObject response) {
						JsonObject data = response.getAsJsonObject("data");
						PayReq request = new PayReq();
						request.appId = data.get("appid").getAsString();
						request.partnerId = data.get("partnerid").getAsString();
						request.prepayId = data.get("prepayid").getAsString();
						request.packageValue = data.get("package").getAsString();
						request.nonceStr = data.get("noncestr").getAsString();
						request.timeStamp = data.get("timestamp").getAsString();
						request.sign = data.get("sign").getAsString();
						WeChatApiHelper.getInstance(ParticipationActivity.this).pay(request, ParticipationActivity
								.this);
					}

					@Override
					public void onError(VolleyError error) {
						submitting = false;
					}
				})
				.request(Request.Method.POST, "community/topic/wechatSign");
	}

	/**
	 * The response contents are ignored; the payment state is always confirmed with the server,
	 * using payment type 2.
	 */
	@Override
	public void onPayResult(BaseResp resp) {
		checkPaymentResult(2);
	}

	/**
	 * Polls the order state on a worker thread behind a non-cancelable dialog. Delays go 1, 1, 2,
	 * 3, 5, 8, 13, 21, 34 seconds, which is nine queries, before the next value of 55 ends the
	 * loop.
	 */
	private void checkPaymentResult(final int paymentType) {
		loadingDialog.showMessage(getString(R.string.participation_verify_payment_result_hint), true);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		// Polls the order state with Fibonacci-growing delays until it is settled or the delay exceeds 34 seconds
		new Thread() {
			private int delaySeconds = 1;
			private int previousDelay = 0;

			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<>();
				params.put("payment_type", String.valueOf(paymentType));
				params.put("participate_id", String.valueOf(participationId));
				do {
					try {
						Thread.sleep(delaySeconds * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						// The cached request yields a future, and this waits up to 34 seconds for
						// it. A timeout, interruption or parse failure is logged and counted as
						// one unsettled attempt.
						final int tradeState = ((JsonObject) new ApiRequest(ParticipationActivity.this)
								.setClearUserOnInvalid(false)
								.setRedirectToLogin(false)
								.setShowErrorToast(false)
								.setParams(params)
								.enableCache()
								.request(Request.Method.POST, "community/topic/paymentOrderQuery")
								.getCache()
								.get(34L, TimeUnit.SECONDS))
								.getAsJsonObject("data")
								.get("trade_state")
								.getAsInt();
						// Only trade states 0 (failed) and 1 (paid) end the polling; any other
						// value keeps waiting. UI changes are posted to the main thread.
						if (tradeState == 1 || tradeState == 0) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadingDialog.dismiss();
									loadingDialog.setCancelable(true);
									switch (tradeState) {
										case 0:
											showPayFailedDialog();
											break;
										case 1:
											participateButton.setEnabled(false);
											openDealActivity();
											break;
									}
								}
							});
							return;
						}
					} catch (InterruptedException | ExecutionException | TimeoutException | RuntimeException e) {
						e.printStackTrace();
					}
					// Advances the delay to the next value in the sequence while `previousDelay`
					// takes the old delay.
					delaySeconds += previousDelay;
					previousDelay = delaySeconds - previousDelay;
				} while (delaySeconds <= 34);
				// Reached when every attempt stayed unsettled, and treated the same as a failed
				// payment.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingDialog.dismiss();
						loadingDialog.setCancelable(true);
						showPayFailedDialog();
					}
				});
			}
		}.start();
	}

	/**
	 * Opens the deal screen for this participation and closes this screen with `RESULT_OK`.
	 */
	private void openDealActivity() {
		Intent intent = new Intent(this, DealActivity_.class);
		intent.putExtra("participation_id", participationId);
		intent.putExtra("history_deal_mark", false);
		intent.putExtra("activity_type", topic.subdivisionType);
		startActivity(intent);

		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Offers a retry with the currently selected channel. Cancelling, by the negative button or by
	 * dismissing the dialog, releases the reserved place.
	 */
	private void showPayFailedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.participation_pay_failed);
		builder.setPositiveButton(R.string.participation_pay_failed_dialog_positive_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (paymentGroup.getCheckedRadioButtonId()) {
					case R.id.rbAliPay:
						payWithAlipay();
						break;
					case R.id.rbWeChatPay:
						payWithWeChat();
						break;
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// Fires for the negative button and for back or outside touches alike, so every non-retry
		// exit cancels the reservation.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				submitting = false;
				cancelOccupiedSeat();
			}
		});
		builder.show();
	}

	/**
	 * Sends the cancellation without a listener, so its outcome is not reported to the user.
	 */
	private void cancelOccupiedSeat() {
		HashMap<String, String> params = new HashMap<>();
		params.put("participate_id", String.valueOf(participationId));
		new ApiRequest(this)
				.setParams(params)
				.request(Request.Method.POST, "community/topic/cancelOccupied");
	}

}
