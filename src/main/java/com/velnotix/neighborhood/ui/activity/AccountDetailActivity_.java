package com.velnotix.neighborhood.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnotix.neighborhood.R;
import com.android.volley.toolbox.NetworkImageView;
import com.velnotix.neighborhood.ui.view.ExperienceHint;
import com.velnotix.neighborhood.ui.view.ExperienceLevelPanel;
import com.velnotix.neighborhood.ui.view.ExperienceTaskPanel;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.UserPrefs;

/**
 * Binds the account level page's views and clicks, injects the prefs and routes the profile editor result.
 */
public final class AccountDetailActivity_ extends AccountDetailActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The registration in init_ goes to this activity's notifier because it is made current
        // first; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_account_detail);
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new UserPrefs(this);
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
        rootLayout = ((CoordinatorLayout) hasViews.internalFindViewById(R.id.clRoot));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbarAccountDetail));
        avatar = ((NetworkImageView) hasViews.internalFindViewById(R.id.nivAvatar));
        nameText = ((TextView) hasViews.internalFindViewById(R.id.tvName));
        titleText = ((TextView) hasViews.internalFindViewById(R.id.tvTitle));
        experienceText = ((TextView) hasViews.internalFindViewById(R.id.tvExperience));
        requiredExperienceText = ((TextView) hasViews.internalFindViewById(R.id.tvRequiredExperience));
        experienceLevelPanel = ((ExperienceLevelPanel) hasViews.internalFindViewById(R.id.experienceLevelPanel));
        experienceDifferenceText = ((TextView) hasViews.internalFindViewById(R.id.tvExperienceDifference));
        privilegeLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.llPrivilege));
        experienceTaskPanel = ((ExperienceTaskPanel) hasViews.internalFindViewById(R.id.experienceTaskPanel));
        experienceHint = ((ExperienceHint) hasViews.internalFindViewById(R.id.experienceHint));
        View view_llExperience = hasViews.internalFindViewById(R.id.llExperience);
        if (view_llExperience != null) {
            view_llExperience.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AccountDetailActivity_.this.openExperienceDetail();
                }

            });
        }
        View view_llPrivilegeHeader = hasViews.internalFindViewById(R.id.llPrivilegeHeader);
        if (view_llPrivilegeHeader != null) {
            view_llPrivilegeHeader.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AccountDetailActivity_.this.openPrivilegePage();
                }

            });
        }
        setupViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the profile editor, is routed. A result without extras gives 0.
        switch (requestCode) {
            case 1:
                Bundle extras_ = (data != null && data.getExtras() != null) ? data.getExtras() : new Bundle();
                onExperienceResult(resultCode, extras_.getInt("exp"));
                break;
        }
    }

}
