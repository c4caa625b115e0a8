/*
 * Walks a new account through binding steps, each a fragment that reports back through onResponse
 * with its request code: 1 estate, 2 address, 3 telephone. The shared info map collects each
 * step's fields and is finally posted to "community/user/bindTelephone", whose "data" object is
 * handed to LoginManager. The flow starts at the telephone step when info already has an address
 * id, and skips that step when a telephone is already known.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.fragment.AddressFragment;
import com.velnotix.neighborhood.ui.fragment.BindTelephoneFragment;
import com.velnotix.neighborhood.ui.fragment.BindTelephoneFragmentViews;
import com.velnotix.neighborhood.ui.fragment.EstateFragment;
import com.velnotix.neighborhood.ui.fragment.EstateFragmentWithViews;
import com.velnotix.neighborhood.ui.view.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.ApiResultCallback;
import unnamed.BaseRequestBuilder;
import unnamed.LoginManager;

@EActivity(R.layout.activity_bind_account_info)
public class BindAccountInfoActivity extends BaseActivity2 implements ApiResultCallback {

	@ViewById(R.id.clRoot)
	protected CoordinatorLayout rootLayout;
	@ViewById(R.id.toolbarBindAccountInfo)
	protected Toolbar toolbar;
	private HashMap<String, String> info;
	private LoadingDialog loadingDialog;
	private LoginManager presenter;

	@AfterInject
	protected void restoreInfo() {
		// The caller's map is used as given; without one, the flow starts from an empty map.
		info = (HashMap<String, String>)getIntent().getSerializableExtra("info");
		if(info == null) info = new HashMap<String, String>();
	}
	
	@AfterViews
	protected void initViews() {
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

		loadingDialog = new LoadingDialog(this);
		presenter = new LoginManager(this);

		// A non-empty address id means the estate and address steps are already done, so only the
		// telephone step is added.
		if (info.containsKey("address_id") && !TextUtils.isEmpty(info.get("address_id"))) {
			BindTelephoneFragment telephoneFragment = new BindTelephoneFragmentViews();
			telephoneFragment.setCallback(this, 3, info);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.flContainer, telephoneFragment, telephoneFragment.getPageName()).commit();
		} else {
			EstateFragment estateFragment = new EstateFragmentWithViews();
			Bundle arguments = new Bundle(1);
			arguments.putString("header_content", getString(R.string.register_estate_introduction));
			estateFragment.setArguments(arguments);
			estateFragment.setSelectionListener(this, 1, info);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.flContainer, estateFragment, estateFragment.getFragmentName()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After super, isFinishing is true only when no fragment was left to pop, so leaving the
		// first step returns to the login screen.
		if(isFinishing()) {
			startActivity(new Intent(this, LoginActivity_.class));
		}
	}

	private void attachResult(JsonObject data) {
		presenter.handleLoginData(data);
	}

	@Override
	public void onResponse(ApiResponse response, int requestCode, Map<String, String> request) {
		// Each step's fields are merged into info, so later steps and the final request carry
		// everything gathered so far.
		if(!info.equals(request))
			info.putAll(request);
		switch (requestCode) {
			case 1:
				AddressFragment addressFragment = new AddressFragment();
				addressFragment.setCallback(this, 2, info);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.flContainer, addressFragment, addressFragment.getPageName())
						.addToBackStack(addressFragment.getPageName()).commit();
				break;
			case 2:
				// A telephone already in info skips its fragment and posts straight away.
				if (info.containsKey("telephone") && !TextUtils.isEmpty(info.get("telephone"))) {
					bindTelephone();
					break;
				}
				BindTelephoneFragment telephoneFragment = new BindTelephoneFragmentViews();
				telephoneFragment.setCallback(this, 3, info);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.flContainer, telephoneFragment, telephoneFragment.getPageName())
						.addToBackStack(telephoneFragment.getPageName()).commit();
				break;
			case 3:
				bindTelephone();
				break;
		}
	}

	private void bindTelephone() {
		loadingDialog.show();
		// Sent without a token and without redirecting to login, as the user is not signed in yet.
		new ApiRequest(this).setRedirectToLogin(false).setWithToken(false)
				.setParams(info).setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
					@Override
					public void onStart() {
						loadingDialog.dismiss();
					}

					@Override
					public void onSuccess(JsonObject result) {
						attachResult(result.getAsJsonObject("data"));
					}
				}).request(Request.Method.POST, "community/user/bindTelephone");
	}

	@Override
	public String getPageId() {
		return "10004";
	}

}
