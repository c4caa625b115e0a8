/*
 * Shows a level-up notice. The new level and title are read from the intent, and levels 1 to 5 are
 * mapped to a privilege description. Both values are formatted into two text views, and the card
 * is animated dropping in from the top. The close button finishes the activity with a fade instead
 * of the default transition.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Intent;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_account_level_upgrade_hint)
public class AccountLevelUpgradeHintActivity extends BaseActivity2 {

  @ViewById(R.id.llAccountLevelUpgradeHint)
  protected LinearLayout upgradeHintLayout;
  @ViewById(R.id.tvAccountLevel)
  protected TextView levelText;
  @ViewById(R.id.tvPrivilege)
  protected TextView privilegeText;

  @AfterViews
  protected void initViews() {
    Intent intent = getIntent();
    // A missing extra gives level 0, which falls to the default branch below.
    int level = intent.getIntExtra("level", 0);
    String title = intent.getStringExtra("title");

    String privilege;
    switch (level) {
      case 1:
        privilege = getString(R.string.account_detail_nameplate_privilege);
        break;
      case 2:
        privilege = getString(R.string.account_detail_share_privilege);
        break;
      case 3:
        privilege = getString(R.string.account_detail_birthday_privilege);
        break;
      case 4:
        privilege = getString(R.string.account_detail_discount_privilege);
        break;
      case 5:
        privilege = getString(R.string.account_detail_cash_privilege);
        break;
      // Any level outside 1 to 5, for example 0 or 6, gets an empty privilege, so the privilege
      // sentence is shown with a blank slot.
      default:
        privilege = "";
    }

    // A null title is replaced by an empty string so the formatted text never contains the word
    // "null".
    levelText.setText(getString(R.string.account_level_upgrade_hint_level, level, title == null ? "" : title));
    privilegeText.setText(getString(R.string.account_level_upgrade_hint_privilege, privilege));

    upgradeHintLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_drop_from_top));
  }

  @Click(R.id.btnClose)
  protected void onCloseClick() {
    finish();
    // Called right after finish() so the fade pair replaces the default exit animation.
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }
}
