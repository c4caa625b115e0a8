/*
 * Shows the account privileges screen, whose content comes from its layout; the only setup
 * installs the toolbar as the action bar and, when one exists, enables the up arrow.
 */
package com.velnotix.neighborhood.ui.activity;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.velnotix.neighborhood.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_account_privilege)
public class AccountPrivilegeActivity extends BaseActivity2 {

  @ViewById(R.id.toolbarAccountPrivilege)
  protected Toolbar toolbar;

  @AfterViews
  protected void initViews() {
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }
}
