package com.velnotix.neighborhood.ui.activity;

import com.velnotix.neighborhood.R;

import org.androidannotations.annotations.EActivity;

/**
 * The user agreement page.
 */
@EActivity(R.layout.activity_agreement)
public class AgreementActivity extends BaseWebActivity {
}
