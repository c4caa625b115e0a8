package com.velnotix.neighborhood.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the level-upgrade overlay and its close button, then calls initViews.
 */
public final class AccountLevelUpgradeHintActivity_ extends AccountLevelUpgradeHintActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The registration in init_ goes to this activity's notifier because it is made current
        // first; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_account_level_upgrade_hint);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        upgradeHintLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.llAccountLevelUpgradeHint));
        levelText = ((TextView) hasViews.internalFindViewById(R.id.tvAccountLevel));
        privilegeText = ((TextView) hasViews.internalFindViewById(R.id.tvPrivilege));
        View view_btnClose = hasViews.internalFindViewById(R.id.btnClose);
        if (view_btnClose != null) {
            view_btnClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AccountLevelUpgradeHintActivity_.this.onCloseClick();
                }

            });
        }
        initViews();
    }

}
