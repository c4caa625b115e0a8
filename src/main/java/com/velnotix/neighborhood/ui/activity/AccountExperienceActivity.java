/*
 * Shows the user's experience screen from values passed in the launching intent. The current and
 * required experience arrive as strings and are displayed exactly as given. They are also parsed
 * to numbers to compute how much experience is still missing. A level panel gets one entry per
 * threshold in the "exp_reg" array, and is then told the user's parsed experience and title.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.TextView;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.ExperienceLevelPanel;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import unnamed.ExperienceLevels;

@EActivity(R.layout.activity_account_experience)
public class AccountExperienceActivity extends BaseActivity2 {

  @ViewById(R.id.toolbarAccountExperience)
  protected Toolbar toolbar;
  @ViewById(R.id.tvExperience)
  protected TextView experienceText;
  @ViewById(R.id.tvRequiredExperience)
  protected TextView requiredExperienceText;
  @ViewById(R.id.experienceLevelPanel)
  protected ExperienceLevelPanel experienceLevelPanel;
  @ViewById(R.id.tvExperienceDifference)
  protected TextView experienceDifferenceText;

  @AfterViews
  protected void initViews() {
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    Intent intent = getIntent();
    String exp = intent.getStringExtra("exp");
    String requiredExp = intent.getStringExtra("required_exp");
    int[] expReg = intent.getIntArrayExtra("exp_reg");

    int exp2 = 0;
    // isDigitsOnly rejects signs and decimal points, so a value such as "-5" or "12.5" leaves exp2
    // at 0. A digit string beyond the int range would still reach parseInt and throw.
    if (!TextUtils.isEmpty(exp) && TextUtils.isDigitsOnly(exp)) {
      exp2 = Integer.parseInt(exp);
    }
    int requiredExp2 = 0;
    if (!TextUtils.isEmpty(requiredExp) && TextUtils.isDigitsOnly(requiredExp)) {
      requiredExp2 = Integer.parseInt(requiredExp);
    }

    // The raw strings are shown, so a non-numeric value still appears on screen even though it
    // counts as 0 in the arithmetic.
    experienceText.setText(exp);
    requiredExperienceText.setText(requiredExp);
    // With required 500 and exp 320 the text shows 180. With required 500 and exp 650 the
    // difference is -150, which is clamped to 0.
    int temp = requiredExp2 - exp2;
    experienceDifferenceText.setText(getString(R.string.account_detail_experience_difference, temp < 0 ? 0 : temp));

    // Levels are numbered from 1, so expReg[0] is the threshold for level 1. The "exp_reg" extra
    // must be present for this loop to run.
    for (int i = 1; i <= expReg.length; i++) {
      experienceLevelPanel.addLevel(i,
                                    expReg[i - 1],
                                    ExperienceLevels.getExperienceLevelIcon(i),
                                    ExperienceLevels.getExperienceLevelColor(this, i));
    }
    String title = intent.getStringExtra("title");
    // The panel receives the parsed number, not the raw string, and the title extra is passed as
    // read, possibly null.
    experienceLevelPanel.setExperience(exp2, title);
  }
}
