/*
 * Settings screen that connects a collection-agent switch, a vendor permission entry, a version
 * label and an update check to their handlers. initViews runs after the views are injected: it
 * reads the account type and the update flag from preferences, attaches AgentStatusManager
 * callbacks that set the switch from each result, and registers a local broadcast receiver for
 * update events. Clicking check-update starts UpdateService, and its completion broadcast stores
 * the new-update flag, then either offers a download dialog or reports that the app is current.
 * The receiver registered in initViews is unregistered in onDestroy.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.broadcast.UpdateReceiver;
import com.velnotix.neighborhood.service.UpdateService;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.AgentStatusManager;
import unnamed.SettingsPrefs;
import unnamed.UserPrefs;
import unnamed.VendorHelper;

@EActivity(R.layout.activity_settings)
public class SettingsBaseActivity extends BaseActivity2 {

    @ViewById(R.id.clRoot) protected CoordinatorLayout rootLayout;
    @ViewById(R.id.toolbarSettings) protected Toolbar toolbar;

    @ViewById(R.id.switchCollectionAgent) protected SwitchCompat collectionAgentSwitch;
    @ViewById(R.id.tvPermissionHint) protected TextView permissionHint;
    @ViewById(R.id.tvVersion) protected TextView versionText;
    @ViewById(R.id.ivUpdateMark) protected ImageView updateMarkView;

    @Pref protected SettingsPrefs updateMarkPref;
    @Pref protected UserPrefs settingsPref;

    private UpdateReceiver updateReceiver;
    private AgentStatusManager collectionAgentSwitcher;

    @AfterViews protected void initViews() {
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // The switch starts checked only when the stored account type equals 2, so any other value
        // leaves it off.
        collectionAgentSwitch.setChecked(settingsPref.accountType().get() == 2);
        collectionAgentSwitcher = new AgentStatusManager(this);
        collectionAgentSwitcher.setBecomeFetcherCallback(new AgentStatusManager.BecomeFetcherCallback() {
            @Override
            public void onResult(boolean success, String message) {
                // The switch follows the outcome rather than the user's tap, so a failed request
                // to become an agent turns it back off.
                collectionAgentSwitch.setChecked(success);
                if (!TextUtils.isEmpty(message)) {
                    Snackbar.make(rootLayout, message, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        collectionAgentSwitcher.setBeNormalUserCallback(new AgentStatusManager.BeNormalUserCallback() {
            @Override
            public void onResult(boolean success, String message) {
                // This is the inverse of the become-agent callback: success leaves the switch off,
                // and failure turns it back on.
                collectionAgentSwitch.setChecked(!success);
                if (!TextUtils.isEmpty(message)) {
                    Snackbar.make(rootLayout, message, Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        // The permission hint stays hidden unless VendorHelper reports a special brand.
        if (VendorHelper.isSpecialBrand()) {
            permissionHint.setVisibility(View.VISIBLE);
        }

        try {
            // If the package lookup throws NameNotFoundException, the exception is only printed
            // and versionText keeps its layout text.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            if (packageInfo != null) {
                versionText.setText(getString(R.string.settings_version, packageInfo.versionName));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Restores the update badge from the flag saved by the last completed check, so the badge
        // appears before any new broadcast arrives.
        if (updateMarkPref.hasUpdate().get()) {
            updateMarkView.setVisibility(View.VISIBLE);
        }
        updateReceiver = new UpdateReceiver() {
            @Override
            protected void onUpdateProgress(int progress, int total) {

            }

            @Override
            protected void onUpdateFailed() {

            }

            @Override
            protected void onUpdateCompleted(boolean hasNewVersion, String versionInfo) {
                // The flag is stored before branching, so the badge on the next start matches this
                // result whether or not a newer version exists.
                updateMarkPref.hasUpdate().put(hasNewVersion);
                if (hasNewVersion) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SettingsBaseActivity.this);
                    builder.setTitle(R.string.update_dialog_title);
                    builder.setMessage(versionInfo);
                    builder.setPositiveButton(R.string.update_dialog_positive_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Accepting starts the same UpdateService with the UPDATE action,
                            // unlike the CHECK_UPDATE action sent by onCheckUpdateClick.
                            startService(
                                    new Intent(SettingsBaseActivity.this, UpdateService.class)
                                            .setAction("com.velnotix.neighborhood.UPDATE")
                            );
                        }
                    });
                    builder.setNegativeButton(R.string.update_dialog_cancel_button, null);
                    builder.show();
                } else {
                    Snackbar.make(rootLayout, R.string.update_latest_version_hint, Snackbar.LENGTH_SHORT).show();
                }
            }
        };
        // The receiver only gets the actions listed here; progress and failure broadcasts arrive
        // but their handlers above do nothing.
        IntentFilter filter = new IntentFilter("com.velnotix.neighborhood.UPDATE_CHECK_COMPLETED");
        filter.addAction("com.velnotix.neighborhood.UPDATE_PROGRESS");
        filter.addAction("com.velnotix.neighborhood.UPDATE_FAILED");
        // Registered with LocalBroadcastManager, so only in-process broadcasts reach it; the
        // matching unregister is in onDestroy.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
    }

    @Click(R.id.switchCollectionAgent) protected void onCollectionAgentClick() {
        // SwitchCompat toggles itself before the click handler runs, so isChecked already holds
        // the new state. Turning the switch on shows the agent info dialog instead of changing
        // status at once, and turning it off requests the normal-user change.
        if (collectionAgentSwitch.isChecked()) {
            collectionAgentSwitcher.showAgentInfoDialog();
        } else {
            collectionAgentSwitcher.becomeNormalUser();
        }
    }

    @Click(R.id.llAllowPermission) protected void onPermissionClick() {
        VendorHelper.openVendorPage(this);
    }

    @Click(R.id.llFeedback) protected void onFeedbackClick() {
        startActivity(new Intent(this, FeedbackActivity_.class));
    }

    @Click(R.id.llModifyPassword) protected void onModifyPasswordClick() {
        startActivity(new Intent(this, ModifyPasswordActivity_.class));
    }

    @Click(R.id.llCheckUpdate) protected void onCheckUpdateClick() {
        startService(
                new Intent(SettingsBaseActivity.this, UpdateService.class)
                        .setAction("com.velnotix.neighborhood.CHECK_UPDATE")
        );
    }

    @Click(R.id.ivActionDone) protected void onDoneClick() {
        // RESULT_OK reaches the caller only through the done icon; leaving any other way keeps the
        // activity's default result.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The anonymous receiver holds a reference to this activity, so it must be unregistered
        // here to stop updates being delivered after destruction.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }
}
